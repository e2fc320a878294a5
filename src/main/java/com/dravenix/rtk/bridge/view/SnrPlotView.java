/*
 * Draws a horizontally scrollable bar chart of satellite signal strength over a fixed 5 to 55
 * dB-Hz scale, with one group of up to four bars per satellite and its ID underneath. Two update
 * paths feed it: one reads per-satellite SNR slots, the other reads per-band epoch state. Both
 * turn their input into SatelliteSnr records and pass them to applySnrList, which groups them by
 * satellite, drops stale data and orders the groups by system and number. It then replaces, merges
 * into or keeps the snrGroups list that onDraw renders, using the time windows tracked in
 * lastFullSnapshotTimestampMs and lastFullSnapshotCount. A GestureDetector and a Scroller move
 * scrollX, which shifts the grid lines and bars but not the scale labels.
 */
package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.dravenix.rtk.bridge.Constants;
import com.dravenix.rtk.bridge.GNSSData;
import com.dravenix.rtk.bridge.model.GnssEpochState;
import com.dravenix.rtk.bridge.utils.AlsSignalTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 卫星信噪比（SNR）柱状图视图
 * 按卫星显示SNR值，分组展示，并显示卫星ID标签。
 * 支持：
 * - 静默状态保留（超时时间内）
 * - 单系统缩写（卫星ID显示时移除系统前缀）
 * - 多路系统拖动支持
 *
 */
public class SnrPlotView extends View {

    // SNR显示范围常量
    private static final int RESIDUAL_BAR_SIZE = 6;
    private static final int SNR_BAR_SPACING = 3;
    private static final double RESIDUAL_THRES = 0.02;
    private static final double RESIDUAL_P_THRES = 5;
    private static final int MIN_SVS_ID_MASK = 25;  /// NOTE: Modify MIN_SVS_ID as needed
    private static final int MIN_SNR_SHOW = 30;
    private static final boolean NEED_DRAW_MIN_RTK_SNR = false;
    private static final int MIN_SNR = 20;
    private static final int MAX_SNR = 55;      ///  max Y value of composite SNR view
    /**
     * Together with MIN_SVS_SNR_VAL this fixes the vertical scale: a bar rises (snr - 5) / 50 of
     * the plot height, so 5 dB-Hz sits on the baseline and 55 at the top.
     */
    private static final int EFFECTIVE_RANGE = 50;
    private static final int MIN_SNR_MASK = 35;

    // 低于此值的信噪比不绘制
    private static final int MIN_SVS_SNR_VAL = 5;

    /**
     * Text sizes, the bar gap and the bar width are in dp and are multiplied by density where
     * used; at density 2 a bar is 15 px wide.
     */
    private static final int SAT_ID_TEXT_SIZE = 11;
    private static final int SNR_TEXT_SIZE = 7;
    private static final float SUB_BAR_GAP_DP = 1f;
    private static final float SNR_BAR_WIDTH = 7.5f;
    /**
     * Bars after the first in a group have each RGB channel scaled by this factor, so a channel of
     * 200 becomes 160.
     */
    private static final float SECONDARY_SLOT_DARKEN = 0.8f;

    // 参考刻度值
    private static final int[] referenceValues = {55, 50, 45, 40, 35, 30, 25, 20, 15, 10,5};

    // 静默/保持状态相关
    private final List<SatelliteGroup> snrGroups = new ArrayList<>();
    /**
     * A group counts as stale once its newest slot timestamp is more than this many milliseconds
     * old. The same window also sets how long an empty update leaves the previous chart on screen.
     */
    private static final long STALE_THRESHOLD_MS = 5000;   ///  stale threshold：occlusion time
    /**
     * Within this many milliseconds after the last full replacement, an update carrying fewer
     * satellites is merged into the shown list instead of replacing it.
     */
    private static final long PARTIAL_SUPPRESS_WINDOW_MS = 1500;
    /**
     * Time and group count of the last update that replaced snrGroups outright; merges leave both
     * unchanged, and a count of 0 makes applySnrList use the current list size instead.
     */
    private long lastFullSnapshotTimestampMs = 0;
    private int lastFullSnapshotCount = 0;

    // 网格文字
    private static final int GRID_TEXT_SIZE = 7;   ///  网格文字大小
    private static final int GRID_TEXT_COLOR = Color.GRAY;     ///  主网格线和文字颜色
    private static final float REF_LEFT_PADDING_DP = 12f;
    private static final float REF_TEXT_PADDING_DP = 2f;

    ///  系统的展示顺序
    private static final java.util.List<GNSSData.GNSSSystem> SYSTEM_ORDER =
            java.util.Arrays.asList(
                    GNSSData.GNSSSystem.GPS,
                    GNSSData.GNSSSystem.BEIDOU,
                    GNSSData.GNSSSystem.BDS,
                    GNSSData.GNSSSystem.GALILEO,
                    GNSSData.GNSSSystem.GLONASS,
                    GNSSData.GNSSSystem.QZSS,
                    GNSSData.GNSSSystem.QZSS1);

    /**
     * Band order used by the epoch path: a satellite's bands are sorted by their position here,
     * and the sorted position becomes the slot index, so the first listed band present is drawn as
     * the primary bar.
     */
    private static final java.util.EnumMap<GNSSData.GNSSSystem, GnssEpochState.SignalBand[]> BAND_PRIORITY =
            new java.util.EnumMap<>(GNSSData.GNSSSystem.class);

    static {
        BAND_PRIORITY.put(GNSSData.GNSSSystem.GPS,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.L1,
                        GnssEpochState.SignalBand.L2,
                        GnssEpochState.SignalBand.L5});
        BAND_PRIORITY.put(GNSSData.GNSSSystem.GALILEO,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.E1,
                        GnssEpochState.SignalBand.E5,
                        GnssEpochState.SignalBand.E6});
        BAND_PRIORITY.put(GNSSData.GNSSSystem.GLONASS,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.G1,
                        GnssEpochState.SignalBand.G2});
        BAND_PRIORITY.put(GNSSData.GNSSSystem.BEIDOU,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.B1,
                        GnssEpochState.SignalBand.B2,
                        GnssEpochState.SignalBand.B3});
        BAND_PRIORITY.put(GNSSData.GNSSSystem.BDS,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.B1,
                        GnssEpochState.SignalBand.B2,
                        GnssEpochState.SignalBand.B3});
        BAND_PRIORITY.put(GNSSData.GNSSSystem.QZSS,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.L1,
                        GnssEpochState.SignalBand.L5,
                        GnssEpochState.SignalBand.L6});
        BAND_PRIORITY.put(GNSSData.GNSSSystem.QZSS1,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.L1,
                        GnssEpochState.SignalBand.L5,
                        GnssEpochState.SignalBand.L6});
        BAND_PRIORITY.put(GNSSData.GNSSSystem.IRNSS,
                new GnssEpochState.SignalBand[]{GnssEpochState.SignalBand.L5,
                        GnssEpochState.SignalBand.L1});
    }

    // 绘制相关
    private Paint barPaint;
    private Paint secondaryBarPaint;
    private Paint textPaint;
    private Paint referencePaint;
    private Paint referenceTextPaint;
    private float density;
    private float barWidth;
    private float barSpacing;

    // 滚动相关
    private GestureDetector gestureDetector;
    private Scroller scroller;
    /**
     * Horizontal offset in pixels; onScroll clamps it between 0 and content width minus view
     * width, and computeScroll sets it from the Scroller during flings.
     */
    private float scrollX = 0f;

    public SnrPlotView(Context context) {
        super(context);
        init(context);
    }

    public SnrPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        // 设置背景色为主题背景色
        android.util.TypedValue typedValue = new android.util.TypedValue();
        getContext().getTheme().resolveAttribute(
                android.R.attr.windowBackground,
                typedValue,
                true
        );
        setBackgroundColor(typedValue.data);

        // 从系统主题获取文字颜色
        int textColor = ThemeColors.textColor(getContext(), GRID_TEXT_COLOR);

        // 初始化柱状画笔
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(Constants.SNR_COLORS[0]);

        // 初始化文字画笔
        textPaint = new Paint();
        textPaint.setColor(textColor);
        // This 30dp size is only a starting value; onDraw and drawSnrBar each set their own size
        // before drawing text with this shared paint.
        textPaint.setTextSize(30f * density );
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 初始化参考线画笔
        referencePaint = new Paint();
        referencePaint.setAntiAlias(true);
        referencePaint.setStyle(Paint.Style.STROKE);
        referencePaint.setStrokeWidth(0.5f * density);
        referencePaint.setColor(textColor);
        referencePaint.setAlpha(80);

        referenceTextPaint = new Paint();
        referenceTextPaint.setColor(Color.LTGRAY);
        referenceTextPaint.setTextSize(GRID_TEXT_SIZE * density);
        referenceTextPaint.setTextAlign(Paint.Align.RIGHT);

        setClickable(true);
        setFocusable(true);
        barWidth = SNR_BAR_WIDTH * density;
        barSpacing = SNR_BAR_SPACING * density;

        gestureDetector = new GestureDetector(context, new GestureListener());
        scroller = new Scroller(context);
        setHorizontalScrollBarEnabled(true);
        barPaint.setAntiAlias(true);
        // Copied after anti-aliasing was enabled on barPaint, so secondary bars share its fill
        // style and anti-aliasing and differ only in the color set for each bar.
        secondaryBarPaint = new Paint(barPaint);
    }

    // 绘制主逻辑
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 计算各元素尺寸和坐标
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float topRatio = 0.85f;
        float availableHeight = viewHeight * topRatio;
        float contentTopMargin = getPaddingTop() + viewHeight * 0.012f;
        float startX = REF_LEFT_PADDING_DP * density;
        // Grid lines span the wider of the view and the content, so they continue under bars that
        // have been scrolled into view.
        float contentWidth = Math.max(getWidth(), getContentWidth());

        // 绘制主网格线和SNR值
        for (int snrValue : referenceValues) {
            // Worked example: snr 30 with availableHeight 425 lands (30 - 5) * 425 / 50 = 212.5 px
            // above the baseline.
            float y = contentTopMargin + availableHeight -
                    ((snrValue - MIN_SVS_SNR_VAL) * availableHeight / EFFECTIVE_RANGE);
            if (snrValue == 30) {
                referencePaint.setColor(GRID_TEXT_COLOR );
            } else {
                referencePaint.setColor(GRID_TEXT_COLOR);
            }
            // Only the line is shifted by scrollX inside save/restore; the value label is drawn
            // untranslated, so the scale stays pinned at the left while the bars move.
            canvas.save();
            canvas.translate(-scrollX, 0);
            canvas.drawLine(0, y, contentWidth, y, referencePaint);
            canvas.restore();
            canvas.drawText(String.valueOf(snrValue),
                    (startX - REF_TEXT_PADDING_DP * density), y + referenceTextPaint.getTextSize() + 2f * density, referenceTextPaint);
        }
        // 绘制柱状图和卫星ID
        canvas.translate(-scrollX, 0);

        float currentX = startX;
        float systemGap = SUB_BAR_GAP_DP * density;
        // Every satellite of a system gets as many bar positions as the fullest satellite of that
        // system, so groups within one system have equal width even when some of them have fewer
        // bands.
        Map<GNSSData.GNSSSystem, Integer> slotsPerSystem = computeSystemSlotCounts();
        for (SatelliteGroup sat : snrGroups) {
            List<SatelliteSnr> populatedSlots = sat.getPopulatedSlots();
            int expectedBars = slotsPerSystem.getOrDefault(sat.system, populatedSlots.size());
            float groupWidth = groupWidthForBarCount(expectedBars, systemGap);
            float satX = currentX + groupWidth / 2;

            // Bars are placed by their position in the compacted populated list, not by slotIndex.
            // An empty slot between two bands therefore leaves no gap, and the first present band
            // is the one treated as primary.
            for (int barIndex = 0; barIndex < expectedBars && barIndex < populatedSlots.size(); barIndex++) {
                SatelliteSnr s = populatedSlots.get(barIndex);
                // A skipped bar keeps its position, which leaves a blank where it would have been
                // drawn.
                if (s.snr < MIN_SVS_SNR_VAL) {
                    continue;
                }
                float barX = currentX + barIndex * (barWidth + systemGap);
                drawSnrBar(canvas, s, barX, barWidth, contentTopMargin,
                        availableHeight, barIndex == 0);
            }
            textPaint.setTextSize(SAT_ID_TEXT_SIZE * density );
            // The ID is centered under the group, 15dp below the baseline, with its first
            // character removed by displayId.
            canvas.drawText(displayId(sat.svid), satX, contentTopMargin + availableHeight + 15 * density, textPaint );
            currentX += groupWidth + barSpacing;
        }
    }

    /**
     * Returns, for each system, the largest populated-slot count among its groups; a system whose
     * groups are all empty gets no entry.
     */
    private Map<GNSSData.GNSSSystem, Integer> computeSystemSlotCounts() {
        Map<GNSSData.GNSSSystem, Integer> counts = new EnumMap<>(GNSSData.GNSSSystem.class);
        for (SatelliteGroup sat : snrGroups) {
            int size = sat.getPopulatedSlots().size();
            if (size <= 0) {
                continue;
            }
            Integer existing = counts.get(sat.system);
            if (existing == null || size > existing) {
                counts.put(sat.system, size);
            }
        }
        return counts;
    }

    /**
     * Example at density 2: three bars take 3 * 15 + 2 * 2 = 49 px, while a count of zero or less
     * still reserves one bar width.
     */
    private float groupWidthForBarCount(int barCount, float systemGap) {
        if (barCount <= 0) {
            return barWidth;
        }
        return barCount * barWidth + systemGap * (barCount - 1);
    }

    /**
     * Mirrors the x advance in onDraw plus the right padding. Groups stored in snrGroups come from
     * applySnrList with at least one populated slot, so every system there has a count entry.
     */
    private float getContentWidth() {
        float totalWidth = REF_LEFT_PADDING_DP * density;
        float systemGap = SUB_BAR_GAP_DP * density;
        Map<GNSSData.GNSSSystem, Integer> counts = computeSystemSlotCounts();
        for (SatelliteGroup sat : snrGroups) {
            int barCount = counts.getOrDefault(sat.system, 0);
            totalWidth += groupWidthForBarCount(barCount, systemGap) + barSpacing;
        }
        return totalWidth + getPaddingRight();
    }

    /**
     * The result is rebuilt with Color.rgb, so any alpha in the input is dropped and the color
     * comes out opaque.
     */
    private static int darkenColor(int color, float factor) {
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.rgb(r, g, b);
    }

     @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the detector; onDown returning true keeps the rest of the
        // gesture coming to it.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // While a fling runs, this copies the Scroller's position into scrollX and redraws, and it
        // repeats until computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            invalidate();
        }
    }

    // SNR值更新入口
    public void updateSatellites(Map<String, GNSSData.GsvData.SatelliteInfo> satellites) {
        // Null or empty input does not clear the chart; it only removes groups older than the
        // stale threshold.
        if (satellites == null || satellites.isEmpty()) {
            pruneStaleSatellites(System.currentTimeMillis());
            return;
        }
        List<SatelliteSnr> snrList = new ArrayList<>();
        // A single timestamp is shared by every record built from this call.
        long timestamp = System.currentTimeMillis();
        for (GNSSData.GsvData.SatelliteInfo info : satellites.values()) {
            // Satellites with non-positive azimuth or elevation, or with no signal at all, are
            // skipped entirely.
            if (info.getAzimuth() <= 0 || info.getElevation() <= 0 || !info.hasAnySignal()) {
                continue;
            }
            // Each of the four slots maps to a band by index alone (0 L1, 1 L2, 2 L5, 3 L6)
            // whatever the system, and slots under 5 dB-Hz are left empty.
            for (int slot = 0; slot < SatelliteGroup.SLOT_COUNT; slot++) {
                int snr = info.getSnrAt(slot);
                if (snr < MIN_SVS_SNR_VAL) {
                    continue;
                }
                snrList.add(new SatelliteSnr(
                        info.getKey(),
                        info.getSystem(),
                        snr,
                        fixedSlotBand(slot),
                        timestamp,
                        slot,
                        info.isUsedInFix()));
            }
        }
        applySnrList(snrList);
    }

    public void updateSatellitesFromEpoch(Map<GnssEpochState.SatelliteKey, GnssEpochState.SatelliteState> satellites) {
        if (satellites == null || satellites.isEmpty()) {
            pruneStaleSatellites(System.currentTimeMillis());
            return;
        }
        List<SatelliteSnr> snrList = new ArrayList<>();
        for (GnssEpochState.SatelliteState state : satellites.values()) {
            Map<GnssEpochState.SignalBand, GnssEpochState.SnrInfo> bands = state.getSnrByBand();
            if (bands.isEmpty()) {
                continue;
            }
            String svid = state.getKey().getFormattedId();
            GNSSData.GNSSSystem system = state.getKey().getSystem();
            List<Map.Entry<GnssEpochState.SignalBand, GnssEpochState.SnrInfo>> entries = new ArrayList<>(bands.entrySet());
            // Sorts the bands by BAND_PRIORITY; for example, a GPS satellite reporting L5 and L1
            // gets L1 in slot 0 and L5 in slot 1.
            entries.sort((a, b) -> compareBands(system, a.getKey(), b.getKey()));
            // Only the first four sorted bands are kept. A band below 5 dB-Hz still uses up its
            // slot position, so that slot stays empty.
            int limit = Math.min(entries.size(), SatelliteGroup.SLOT_COUNT);
            for (int slot = 0; slot < limit; slot++) {
                Map.Entry<GnssEpochState.SignalBand, GnssEpochState.SnrInfo> entry = entries.get(slot);
                GnssEpochState.SnrInfo info = entry.getValue();
                if (info == null || info.getSnrDbHz() < MIN_SVS_SNR_VAL) {
                    continue;
                }
                // The timestamp comes from the epoch data; if it is not positive, the constructor
                // uses the current time. Anything older than the stale threshold is dropped later
                // in applySnrList.
                snrList.add(new SatelliteSnr(
                        svid,
                        system,
                        info.getSnrDbHz(),
                        entry.getKey(),
                         info.getTimestampMillis(),
                        slot,
                        state.isUsedInFix()));
            }
        }
        applySnrList(snrList);
    }

    /// 移除超时的卫星
    private void pruneStaleSatellites(long now) {
        boolean removedAny = false;
        java.util.Iterator<SatelliteGroup> iterator = snrGroups.iterator();
        while (iterator.hasNext()) {
            SatelliteGroup group = iterator.next();
            // Example: at now = 10000, a group whose newest slot dates from 4000 is 6000 ms old
            // and is removed; a group with no slots has timestamp 0 and is removed as well.
            if (now - group.latestTimestamp() > STALE_THRESHOLD_MS) {
                iterator.remove();
                removedAny = true;
            }
        }
        if (removedAny) {
            invalidate();
        }
    }

    private void applySnrList(Collection<SatelliteSnr> snrList) {
        // Records are grouped by svid alone, and the group takes the system of the first record it
        // sees. A later record with the same slot index overwrites the earlier one.
        Map<String, SatelliteGroup> aggregated = new HashMap<>();
        for (SatelliteSnr satellite : snrList) {
            if (satellite == null) continue;
            SatelliteGroup group = aggregated.computeIfAbsent(satellite.svid, id -> new SatelliteGroup(satellite.svid, satellite.system));
            group.put(satellite);
        }

        Map<GNSSData.GNSSSystem, List<SatelliteGroup>> buckets = new java.util.EnumMap<>(GNSSData.GNSSSystem.class);
        long now = System.currentTimeMillis();
        for (SatelliteGroup group : aggregated.values()) {
            if (group.getPopulatedSlots().isEmpty()) continue;
            // The staleness is measured from each record's own timestamp, so epoch data carrying
            // old times can be dropped here even though it just arrived.
            if (now - group.latestTimestamp() > STALE_THRESHOLD_MS) continue;
            buckets.computeIfAbsent(group.system, key -> new ArrayList<>()).add(group);
        }

        List<SatelliteGroup> ordered = orderGroupsFromBuckets(buckets);
        // This is the satellite count that a new update is compared against when deciding whether
        // it is partial.
        int expectedCount = lastFullSnapshotCount > 0 ? lastFullSnapshotCount : snrGroups.size();

        /// 若当前数据为空，且保留期内，不更新
        if (ordered.isEmpty()) {
            // Keeps the old chart unchanged when nothing usable arrived, as long as the last full
            // replacement is less than 5000 ms old.
            if (!snrGroups.isEmpty() && (now - lastFullSnapshotTimestampMs) < STALE_THRESHOLD_MS) {
                return;
            }
            // Once that window has passed, the chart is cleared, and the empty state is recorded
            // as the latest full snapshot.
            snrGroups.clear();
            lastFullSnapshotTimestampMs = now;
            lastFullSnapshotCount = 0;
            invalidate();
            return;
        }

        /// 短时间内卫星数目变少时，合并到现有数据
        if (expectedCount > 0 && !ordered.isEmpty() && ordered.size() < expectedCount &&
                (now - lastFullSnapshotTimestampMs) < PARTIAL_SUPPRESS_WINDOW_MS) {
            // Worked example: 12 satellites are shown from a full update at t = 0. At t = 800 only
            // 9 arrive, so they are merged into the 12. At t = 1600 another 9 would replace the
            // list and set the count to 9.
            mergePartialSnapshot(ordered);
            return;
        }

        // This is a full replacement, which also restarts both time windows from now.
        snrGroups.clear();
        snrGroups.addAll(ordered);
        lastFullSnapshotTimestampMs = now;
        lastFullSnapshotCount = snrGroups.size();
        invalidate();
    }

    ///  按系统顺序对卫星进行排序
    private List<SatelliteGroup> orderGroupsFromBuckets(Map<GNSSData.GNSSSystem, List<SatelliteGroup>> buckets) {
        List<SatelliteGroup> ordered = new ArrayList<>();
        for (GNSSData.GNSSSystem system : SYSTEM_ORDER) {
            // Entries are removed from the passed map, so after this loop it holds only systems
            // outside SYSTEM_ORDER. Because callers pass an EnumMap, those remaining systems are
            // appended in enum order.
            List<SatelliteGroup> sats = buckets.remove(system);
            if (sats != null && !sats.isEmpty()) {
                sortSatelliteGroups(sats);
                ordered.addAll(sats);
            }
        }
        for (List<SatelliteGroup> sats : buckets.values()) {
            if (sats == null || sats.isEmpty()) continue;
            sortSatelliteGroups(sats);
            ordered.addAll(sats);
        }
        return ordered;
    }

    private void mergePartialSnapshot(List<SatelliteGroup> partial) {
        // Existing groups are keyed by groupKey in insertion order, and partial groups with the
        // same key replace them. Groups missing from the partial update keep their earlier data,
        // and the result is re-bucketed and re-sorted.
        Map<String, SatelliteGroup> merged = new LinkedHashMap<>();
        for (SatelliteGroup group : snrGroups) {
            if (group == null) continue;
            merged.put(groupKey(group), group);
        }
        for (SatelliteGroup group : partial) {
            if (group == null) continue;
            merged.put(groupKey(group), group);
        }
        Map<GNSSData.GNSSSystem, List<SatelliteGroup>> buckets = new java.util.EnumMap<>(GNSSData.GNSSSystem.class);
        for (SatelliteGroup group : merged.values()) {
            if (group == null) continue;
            buckets.computeIfAbsent(group.system, key -> new ArrayList<>()).add(group);
        }
        snrGroups.clear();
        snrGroups.addAll(orderGroupsFromBuckets(buckets));
        invalidate();
    }

    private static String groupKey(SatelliteGroup group) {
        // Keys combine system name and svid, so the same number under two systems stays separate;
        // a null system becomes UNKNOWN.
        String system = group.system != null ? group.system.name() : "UNKNOWN";
        return system + ":" + group.svid;
    }

    private static GnssEpochState.SignalBand mapSignalIdToBand(GNSSData.GNSSSystem system, int signalId) {
        // Any frequency index outside 0 to 3 yields UNKNOWN; an index inside that range maps to
        // the same fixed band as slot numbers do.
        int freqIdx = AlsSignalTable.freqIndex(system, signalId);
        if (freqIdx < 0 || freqIdx >= SatelliteGroup.SLOT_COUNT) {
            return GnssEpochState.SignalBand.UNKNOWN;
        }
        return fixedSlotBand(freqIdx);
    }

    private static GnssEpochState.SignalBand fixedSlotBand(int slot) {
        switch (slot) {
            case 0: return GnssEpochState.SignalBand.L1;
            case 1: return GnssEpochState.SignalBand.L2;
            case 2: return GnssEpochState.SignalBand.L5;
            case 3: return GnssEpochState.SignalBand.L6;
            default: return GnssEpochState.SignalBand.UNKNOWN;
        }
    }

    private int compareBands(GNSSData.GNSSSystem system,
                             GnssEpochState.SignalBand a,
                             GnssEpochState.SignalBand b) {
        // Bands are compared by position in the system's priority list. Bands that are not listed,
        // or that belong to a system without a list, rank after all listed ones.
        if (a == b) {
            return 0;
        }
        GnssEpochState.SignalBand[] priority = BAND_PRIORITY.get(system);
        int indexA = priorityIndex(priority, a);
        int indexB = priorityIndex(priority, b);
        if (indexA != indexB) {
            return Integer.compare(indexA, indexB);
        }
        // Ties here mean both bands are unlisted, as with L1 and L5 for Galileo, and they fall
        // back to enum declaration order.
        return a.ordinal() - b.ordinal();
    }

    private int priorityIndex(GnssEpochState.SignalBand[] priority, GnssEpochState.SignalBand band) {
        if (priority == null) {
            return Integer.MAX_VALUE;
        }
        for (int i = 0; i < priority.length; i++) {
            if (priority[i] == band) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    private void drawSnrBar(Canvas canvas, SatelliteSnr sat, float barX, float barWidthValue,
                            float contentTopMargin, float availableHeight, boolean isPrimary) {
        if (sat.snr < MIN_SVS_SNR_VAL) {
            return;
        }
        // The height uses the same scale as the grid, so the bar top meets the grid line with the
        // same value.
        float barHeight = (sat.snr - MIN_SVS_SNR_VAL) * availableHeight / EFFECTIVE_RANGE;
        int baseColor = Constants.getSystemColor(sat.system);
        Paint paint = isPrimary ? barPaint : secondaryBarPaint;
        if (isPrimary) {
            // The primary bar uses the system color when the satellite is used in the fix, and a
            // dimmed version of that color otherwise.
            int color = sat.usedInFix ? baseColor : applyDimColor(baseColor);
            barPaint.setColor(color);
            paint = barPaint;
        } else {
            // Secondary bars are darkened first and then dimmed as well if the satellite is not
            // used in the fix.
            int color = darkenColor(baseColor, SECONDARY_SLOT_DARKEN);
            if (!sat.usedInFix) {
                color = applyDimColor(color);
            }
            secondaryBarPaint.setColor(color);
            paint = secondaryBarPaint;
        }

        float left = barX;
        float top = contentTopMargin + availableHeight - barHeight;
        float right = barX + barWidthValue;
        float bottom = contentTopMargin + availableHeight;

        canvas.drawRect(left, top, right, bottom, paint);

        // The shared textPaint is resized here because onDraw sets it to the larger ID size.
        textPaint.setTextSize(SNR_TEXT_SIZE * density);
        String text = String.valueOf(Math.round(sat.snr));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.bottom - fm.top;
        // The label sits 2dp above the bar top but is clamped so that it never rises above
        // contentTopMargin plus one text height, which keeps the labels of tall bars inside the
        // view.
        float textBottom = Math.max(top - 2 * density,
                contentTopMargin + textHeight);
        float x = barX + barWidthValue / 2;
        canvas.drawText(text, x, textBottom, textPaint);
    }

    private static void sortSatelliteGroups(List<SatelliteGroup> sats) {
        // Sorts by the number after the first character, and ties fall back to a string
        // comparison. For example, G5 and G05 both give 5, and G05 sorts first.
        Collections.sort(sats, (a, b) -> {
            int idA = extractNumericId(a.svid);
            int idB = extractNumericId(b.svid);
            if (idA != idB) {
                return Integer.compare(idA, idB);
            }
            return a.svid.compareTo(b.svid);
        });
    }

    private static String displayId(String svid) {
        // Removes the first character, so an svid like G12 is shown as 12; null or
        // single-character ids are returned unchanged.
        if (svid == null || svid.length() <= 1) {
            return svid;
        }
        return svid.substring(1);
    }

    private static int extractNumericId(String svid) {
        // Ids that are too short or that have a non-numeric tail get Integer.MAX_VALUE, which
        // places them last in their system.
        if (svid == null || svid.length() < 2) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(svid.substring(1));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private int applyDimColor(int color) {
        // Example: an opaque channel of 200 becomes 90, and alpha is set to 130 whatever the input
        // alpha was.
        float factor = 0.45f;
        return Color.argb(130,
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }

    private static String bandLabel(GnssEpochState.SignalBand band) {
        // Returns the two-character band name used in getDisplayLabel, or UNK for any band not
        // listed here.
        switch (band) {
            case L1: return "L1";
            case L2: return "L2";
            case L5: return "L5";
            case L6: return "L6";
            case G1: return "G1";
            case G2: return "G2";
            case E1: return "E1";
            case E5: return "E5";
            case E6: return "E6";
            case B1: return "B1";
            case B2: return "B2";
            case B3: return "B3";
            default: return "UNK";
        }
    }

    private void drawReferenceLines(Canvas canvas) {
        // Builds a new Paint on each call and draws lines across the view without the scroll
        // offset, at SNR values 0, 10, 20, 30, 40 and 50.
        Paint scalePaint = new Paint();
        scalePaint.setColor(GRID_TEXT_COLOR);
        scalePaint.setStrokeWidth(1f);
        scalePaint.setTextSize(GRID_TEXT_SIZE * density);
        scalePaint.setTextAlign(Paint.Align.RIGHT);

        float startX = REF_LEFT_PADDING_DP * density;
        float endX = getWidth() - getPaddingRight();

        ///  NOTE:  绘制灰色的参考线
        for (int i = 0; i <= 55; i += 10) {
            // Value 0 lies below the 5 dB-Hz baseline, at 5 / 50 of the plot height under it.
            float y = getYForSnr(i);
            canvas.drawLine(startX, y, endX, y, scalePaint);
            canvas.drawText(String.valueOf(i), startX - 5f, y + (GRID_TEXT_SIZE * density), scalePaint);
        }
    }

    private float getYForSnr(int snr) {
        // Uses the same geometry as onDraw, so the positions it returns match the grid drawn
        // there.
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float topRatio = 0.85f;
        float availableHeight = viewHeight * topRatio;
        float contentTopMargin = getPaddingTop() + viewHeight * 0.012f;

        return contentTopMargin + availableHeight -
                ((snr - MIN_SVS_SNR_VAL) * availableHeight / EFFECTIVE_RANGE);
    }

    /**
     * Holds one SNR reading for one band slot of one satellite; instances are never changed after
     * construction.
     */
    static final class SatelliteSnr {
        final String svid;
        final GNSSData.GNSSSystem system;
        final float snr;
        final GnssEpochState.SignalBand band;
        final long lastUpdateTime;
        final int slotIndex;
        final boolean usedInFix;

        SatelliteSnr(String svid,
                     GNSSData.GNSSSystem system,
                     float snr,
                     GnssEpochState.SignalBand band,
                     long lastUpdateTime,
                     int slotIndex,
                     boolean usedInFix) {
            this.svid = svid;
            this.system = system;
            this.snr = snr;
            this.band = band;
            // A timestamp that is not positive is replaced with the current time, so the reading
            // counts as fresh.
            this.lastUpdateTime = lastUpdateTime > 0 ? lastUpdateTime : System.currentTimeMillis();
            this.slotIndex = slotIndex;
            this.usedInFix = usedInFix;
        }

        SatelliteSnr(String svid, GNSSData.GNSSSystem system, float snr, int signalId, int slotIndex) {
            // Maps a signal id to a band through its frequency index, stamps the reading with the
            // current time and marks it as used in the fix.
            this(svid, system, snr, mapSignalIdToBand(system, signalId), System.currentTimeMillis(), slotIndex, true);
        }

        String getDisplayLabel() {
            // Returns the svid alone when the band is null or UNKNOWN, and otherwise the svid and
            // band label joined by a slash, such as G12/L1.
            if (band == null || band == GnssEpochState.SignalBand.UNKNOWN) {
                return svid;
            }
            return String.format(Locale.US, "%s/%s", svid, bandLabel(band));
        }
    }

    /**
     * Holds up to SLOT_COUNT readings of one satellite, indexed by slot; the index decides their
     * order, and a new reading in a slot overwrites the old one.
     */
    static final class SatelliteGroup {
        static final int SLOT_COUNT = 4;
        final String svid;
        final GNSSData.GNSSSystem system;
        final SatelliteSnr[] slots = new SatelliteSnr[SLOT_COUNT];

        SatelliteGroup(String svid, GNSSData.GNSSSystem system) {
            this.svid = svid;
            this.system = system;
        }

        void put(SatelliteSnr snr) {
            // A reading whose slot index is outside 0 to 3 is ignored without any error.
            if (snr.slotIndex >= 0 && snr.slotIndex < slots.length) {
                slots[snr.slotIndex] = snr;
            }
        }

        /**
         * Returns a new list of the non-null slots in index order, so callers may change it
         * freely.
         */
        List<SatelliteSnr> getPopulatedSlots() {
            List<SatelliteSnr> result = new ArrayList<>(slots.length);
            for (SatelliteSnr slot : slots) {
                if (slot != null) {
                    result.add(slot);
                }
            }
            return result;
        }

        long latestTimestamp() {
            // Returns 0 for a group with no readings, which the staleness checks then treat as
            // very old.
            long latest = 0L;
            for (SatelliteSnr slot : slots) {
                if (slot != null) {
                    latest = Math.max(latest, slot.lastUpdateTime);
                }
            }
            return latest;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any running fling, so a touch freezes the chart in place.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // dx is positive when the finger moves left, which moves the view toward later
            // satellites; the result is clamped to the scrollable range.
            scrollX += dx;
            float maxScroll = Math.max(0, getContentWidth() - getWidth());
            scrollX = Math.min(Math.max(0, scrollX), maxScroll);
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int maxScroll = (int) (getContentWidth() - getWidth());
            // The velocity is negated because the fling moves scrollX, and the final position is
            // limited to between 0 and maxScroll.
            scroller.fling((int)scrollX, 0, -(int)velocityX, 0, 0, maxScroll, 0, 0);
            postInvalidateOnAnimation();
            return true;
        }
    }
}
