/*
 * Manages the osmdroid overlays on one MapView, added in the constructor in this bottom-to-top
 * order: imported QGIS features, the live GNSS track, feature name labels, an edit layer, a COGO
 * preview and a tap-detection overlay. The track overlay pulls a fresh point snapshot from the
 * bound TrackGridView on every draw, so nothing is drawn for the track until setTrackGridView has
 * been called. drawQgisFeatures rebuilds gisLayer and copies its input into qgisRenderedFeatures,
 * which the label and tap overlays then read. The edit layer holds either a draft or the selection
 * highlight, and editLayerShowsHighlight records which one. renderSelectedQgisFeature leaves a
 * draft in place, while a tap on a feature replaces it.
 */
package com.dravenix.rtk.bridge.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.dravenix.rtk.bridge.project.GnssQualityColors;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.view.TrackGridView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * 地图覆盖层管理类
 * 负责管理地图上的各种图层：轨迹、QGIS 导入要素、编辑草稿、COGO 预览等
 */
public class MapOverlayManager implements QgisMapLayerRenderer {

    /**
     * Log tag, used for the timing line written by drawQgisFeatures.
     */
    private static final String TAG = "MapOverlayManager";

    // 定位质量等级
    public static final int QUALITY_SINGLE = 0;
    /**
     * These levels follow the same 0/1/2 scale that getColorForQuality passes on to
     * GnssQualityColors.
     */
    public static final int QUALITY_FLOAT = 1;
    public static final int QUALITY_FIXED = 2;

    /**
     * Every overlay is attached to this map. It is also passed to each Marker, Polyline and
     * Polygon, and receives the postInvalidate calls that trigger a redraw.
     */
    private final MapView mapView;
    /**
     * Display density factor that turns dp sizes into pixels. For example, at density 2 the 12f
     * label text size becomes 24 px. It is read once, in the constructor.
     */
    private final float density;

    // 图层覆盖物
    private FolderOverlay trackLayer;    // GNSS轨迹图层
    /**
     * The only child that initTrackLayer puts in trackLayer. It draws the trail line, the thinned
     * quality dots and the current-position dot.
     */
    private TrackPointsOverlay trackPointsOverlay;    // 当前轨迹线与轨迹点
    /**
     * Holds the latest track position: TrackPointsOverlay.draw moves it and getCurrentPosition
     * reads it. It is created disabled.
     */
    private Marker currentPositionMarker; // 当前位置标记点，使用Marker实现实时更新
    /**
     * Emptied and rebuilt in full on each drawQgisFeatures call.
     */
    private final FolderOverlay gisLayer;     // 外部QGIS导入要素
    /**
     * Draws names from qgisRenderedFeatures, not from the Marker titles in gisLayer.
     */
    private final Overlay qgisLabelOverlay;  // 白色名称标签文字（导入要素）
    /**
     * Holds either the active draft or the selection highlight. updateActiveDraft,
     * drawQgisHighlight and the clear methods empty it before refilling.
     */
    private final FolderOverlay editLayer;    // 草稿与当前编辑要素
    /**
     * Takes no part in drawing. It only turns single taps into feature hits against
     * qgisRenderedFeatures.
     */
    private final Overlay qgisTapOverlay;     // 导入要素点击识别

    /**
     * Emptied and refilled on each updateCogoPreview call.
     */
    private final FolderOverlay cogoPreviewLayer; // 坐标/距离方位预览图层

    /** 当前轨迹数据视图 */
    private TrackGridView trackGridView;

    // 图层显示控制
    private boolean showCurrentPositionMarker = true;
    /**
     * While this is null, QgisTapOverlay returns false at once, so taps pass on to the rest of the
     * map.
     */
    private OnQgisFeatureTapListener onQgisFeatureTapListener;
    /**
     * Set by a tap or by setSelectedQgisFeature. drawQgisFeatures re-resolves it against each new
     * feature list, so it points at the current record or becomes null.
     */
    private QgisFeatureRecord selectedQgisFeature;
    /**
     * Set true only by drawQgisHighlight and false by updateActiveDraft and by
     * renderSelectedQgisFeature when it removes a highlight. It lets renderSelectedQgisFeature
     * replace an old highlight without wiping a draft.
     */
    private boolean editLayerShowsHighlight; // 编辑图层当前内容为选中高亮（非草稿）

    // 导入QGIS标签
    private static final double POINT_LABEL_MIN_ZOOM = 18.0; // 点标注渲染最小缩放级别
    /**
     * Label text fill. It is drawn after the stroke paint so the text sits on top of its dark
     * outline.
     */
    private final android.graphics.Paint qgisLabelFillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * Dark outline drawn under each label so the text stays readable over any background.
     */
    private final android.graphics.Paint qgisLabelStrokePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * References to the records from the last drawQgisFeatures call. The tap hit test and the
     * label overlay iterate this list, so a feature that drew nothing can still be labelled or
     * hit.
     */
    private final List<QgisFeatureRecord> qgisRenderedFeatures = new ArrayList<>();

    // 颜色定义
    private static final int GIS_EDIT_COLOR = 0xFF00FFFF;

    private static final int TRACK_COLOR = 0xFFC0C0C0;

    /**
     * Used by startPointPaint for the start triangle.
     */
    private static final int START_POINT_COLOR = 0xFFC0C0C0;

    // 线：任意新样点均可；阈值低于点，否则无法看见每步曲折
    private static final float TRACK_SEGMENT_MIN_STEP_PX = 0.75f;
    // 点：沿线间距；过小会视觉落成一条粗线
    private static final float TRACK_POINT_MIN_STEP_PX = 7f;

    // 轨迹裁剪要纳入绘制的视口外扩（deg）；含 buffer、堆积与避免 bbox 边界误裁切
    private static final float TRACK_VIEWPORT_PADDING_DEG = 0.0002f;

    /**
     * Builds every layer and both label paints, fills the track layer, and then adds overlays to
     * the map. osmdroid draws overlays in list order, so the order of the add calls below sets
     * their stacking.
     */
    public MapOverlayManager(MapView mapView) {
        this.mapView = mapView;
        // The density is read once here, and every later dp conversion multiplies by this stored
        // value.
        this.density = mapView.getContext().getResources().getDisplayMetrics().density;

        // 初始化图层
        trackLayer = new FolderOverlay();
        gisLayer = new FolderOverlay();
        editLayer = new FolderOverlay();
        cogoPreviewLayer = new FolderOverlay();
        qgisTapOverlay = new QgisTapOverlay();
        qgisLabelOverlay = new QgisLabelOverlay();

        // Centered alignment makes the x passed to drawText the horizontal middle of the label.
        qgisLabelFillPaint.setStyle(android.graphics.Paint.Style.FILL);
        qgisLabelFillPaint.setColor(0xFFFFFFFF);
        qgisLabelFillPaint.setTextSize(12f * density);
        qgisLabelFillPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        // Same text size and alignment as the fill paint, so the outline lines up exactly under
        // each glyph.
        qgisLabelStrokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        qgisLabelStrokePaint.setColor(0xCC000000);
        // The outline is at least 2 px wide. At density 1.5 it is 3 px, and below density 1 it
        // stays at 2 px.
        qgisLabelStrokePaint.setStrokeWidth(Math.max(2f, 2f * density));
        qgisLabelStrokePaint.setTextSize(12f * density);
        qgisLabelStrokePaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // A round join keeps the outline from forming sharp spikes at glyph corners.
        qgisLabelStrokePaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);

        // 初始化各图层
        initTrackLayer();

        // Added first, so imported features are drawn beneath everything else.
        mapView.getOverlays().add(gisLayer);      // 最底层，QGIS 导入要素
        mapView.getOverlays().add(trackLayer);      // 实时轨迹
        mapView.getOverlays().add(qgisLabelOverlay);// 导入要素白色名称标签
        mapView.getOverlays().add(editLayer);       // 草稿与选中高亮
        mapView.getOverlays().add(cogoPreviewLayer); // 坐标预览
        // Added last, so it sits at the top of the overlay stack.
        mapView.getOverlays().add(qgisTapOverlay); // 最上层，交互识别用
    }
    
    /**
     * 初始化GNSS轨迹图层
     */
    private void initTrackLayer() {
        // The track overlay lives inside the folder, so setTrackLayerVisible hides and shows it
        // through the folder's enabled flag.
        trackPointsOverlay = new TrackPointsOverlay();
        trackLayer.add(trackPointsOverlay);

        // 初始化当前位置标记点
        currentPositionMarker = new Marker(mapView);
        // Centers the marker on its position rather than at the icon's bottom edge.
        currentPositionMarker.setAnchor(0.5f, 0.5f);
        currentPositionMarker.setTitle("Current Position");

        // 默认禁用位置标记
        currentPositionMarker.setEnabled(false);
    }

    /**
     * 绑定轨迹数据视图，轨迹 Overlay 绘制时从中读取点快照。
     */
    public void setTrackGridView(TrackGridView trackGridView) {
        // destroy sets this back to null. While it is null the track overlay returns before
        // drawing, and clearTrack only requests a redraw.
        this.trackGridView = trackGridView;
    }

    /**
     * 清空轨迹数据
     */
    public void clearTrack() {
        // Empties the data source. The next draw then reads an empty snapshot and draws no track.
        if (trackGridView != null) {
            trackGridView.clear();
        }
        // postInvalidate only queues a redraw, so it can also be called off the UI thread.
        mapView.postInvalidate();
    }
    
    /**
     * 获取当前位置点
     */
    public GeoPoint getCurrentPosition() {
        // The position only changes when the track overlay draws a snapshot of at least two
        // points. Until then the marker keeps whatever position it was created with.
        return currentPositionMarker == null ? null : currentPositionMarker.getPosition();
    }
    /**
     * Creates a new square bitmap on each call, with a ring and a cross in the given color. The
     * side is 24 dp but at least 20 px. At density 2 the side is 48, center 24, ring radius
     * 24-4=20, stroke 2.5 and cross arm 20*0.52=10.4.
     */
    private Drawable gisPointIcon(int color) {
        int size = Math.max(20, Math.round(24 * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        // The ring is inset by at least 2 px so its stroke is not clipped at the bitmap edge.
        float radius = center - Math.max(2f, 2f * density);
        float stroke = Math.max(1.25f, 1.25f * density);
        float crossRadius = radius * 0.52f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);

        canvas.drawCircle(center, center, radius, paint);
        canvas.drawLine(center, center - crossRadius, center, center + crossRadius, paint);
        canvas.drawLine(center - crossRadius, center, center + crossRadius, center, paint);

        // Passing Resources gives the drawable the display density for its bitmap.
        return new BitmapDrawable(mapView.getContext().getResources(), bitmap);
    }

    /**
     * 绘制外部导入的 QGIS 要素（按要素颜色绘制空心十字圆点、线、填充面）
     * 
     * @param features QGIS 要素列表（支持点、线、面）
     */
    @Override
    public void drawQgisFeatures(List<com.dravenix.rtk.bridge.project.QgisFeatureRecord> features) {
        // Only used for the elapsed time written to the log at the end.
        long startTime = System.nanoTime();
        // Old markers, lines and polygons are dropped, and the whole layer is rebuilt from the new
        // list.
        gisLayer.getItems().clear();
        // The selection is matched by id and layer name. If it is missing from the new list it
        // becomes null, and renderSelectedQgisFeature below then removes the stale highlight.
        QgisFeatureRecord resolvedSelection = resolveSelectedFeature(features, selectedQgisFeature);
        selectedQgisFeature = resolvedSelection;
        qgisRenderedFeatures.clear();
        // Every feature is kept for hit testing and labels, including ones whose type or empty
        // geometry makes them draw nothing here.
        qgisRenderedFeatures.addAll(features);
        for (QgisFeatureRecord feature : features) {
            // Point features with no coordinates are skipped. Only the first coordinate of a point
            // is used.
            if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POINT && !feature.getGeometry().isEmpty()) {
                // 点：空心十字圆点
                Marker marker = new Marker(mapView);
                marker.setPosition(feature.getGeometry().get(0));
                marker.setAnchor(0.5f, 0.5f);
                marker.setTitle(feature.getName());
                marker.setSubDescription(feature.getDescription());
                // Each point feature gets its own freshly built icon bitmap.
                marker.setIcon(gisPointIcon(feature.getColor())); // 点用要素颜色
                gisLayer.add(marker);
            } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.LINESTRING) {
                // 线：实线
                Polyline polyline = new Polyline(mapView);
                polyline.setPoints(feature.getGeometry());
                polyline.getOutlinePaint().setColor(feature.getColor());
                // The feature's stroke width is in dp. For example, width 1.5 at density 2 gives a
                // 3 px line.
                polyline.getOutlinePaint().setStrokeWidth(feature.getStrokeWidth() * density);
                gisLayer.add(polyline);
            } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON) {
                // 面：要素颜色填充 + 外轮廓线
                Polygon polygon = new Polygon(mapView);
                polygon.setPoints(feature.getGeometry());
                // The fill uses the feature color with its own alpha. The outline uses the same
                // RGB, made more opaque by adjustOutlineColor.
                polygon.getFillPaint().setColor(feature.getColor());
                polygon.getOutlinePaint().setColor(adjustOutlineColor(feature.getColor()));
                polygon.getOutlinePaint().setStrokeWidth(feature.getStrokeWidth() * density);
                gisLayer.add(polygon);
            }
        }
        // Redraws the highlight from the re-resolved record, so it follows the feature's new
        // geometry. If a draft is shown, the highlight is held back.
        renderSelectedQgisFeature();
        mapView.postInvalidate();

        // Integer division truncates to whole milliseconds, so a 0.9 ms build is logged as 0ms.
        long elapsed = (System.nanoTime() - startTime) / 1_000_000;
        AppLogger.d(TAG, "drawQgisFeatures: " + features.size() + " features in " + elapsed + "ms");
    }

    /**
     * Returns the record from the new list whose id and layer name equal those of the current
     * selection, or null when there is no selection or no match. The first match wins.
     */
    private QgisFeatureRecord resolveSelectedFeature(List<QgisFeatureRecord> features,
                                                    QgisFeatureRecord currentSelection) {
        if (currentSelection == null) {
            return null;
        }
        for (QgisFeatureRecord feature : features) {
            if (feature.getId() == currentSelection.getId()
                    && feature.getLayerName().equals(currentSelection.getLayerName())) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Passing null turns tap identification off, because QgisTapOverlay checks for a listener
     * before any hit test.
     */
    public void setOnQgisFeatureTapListener(OnQgisFeatureTapListener listener) {
        onQgisFeatureTapListener = listener;
    }

    @Override
    public void clearSelectedQgisFeature() {
        // Only the highlight is removed. renderSelectedQgisFeature leaves a draft in the edit
        // layer alone.
        selectedQgisFeature = null;
        renderSelectedQgisFeature();
    }

    @Override
    public void setSelectedQgisFeature(QgisFeatureRecord feature) {
        // A null feature is treated the same as clearSelectedQgisFeature.
        if (feature == null) {
            clearSelectedQgisFeature();
            return;
        }
        // The record is stored as given, without checking it against qgisRenderedFeatures. If a
        // draft is showing, the highlight waits until the draft is cleared.
        selectedQgisFeature = feature;
        renderSelectedQgisFeature();
    }

    @Override
    public void updateActiveDraft(RtkProjectLayer.GeometryType geometryType,
                                  List<GeoPoint> points) {
        // A draft replaces whatever the edit layer held, including a selection highlight. The flag
        // is reset so the layer is no longer treated as a highlight.
        editLayer.getItems().clear();
        editLayerShowsHighlight = false;
        if (geometryType == null || points == null || points.isEmpty()) {
            // With no draft to show, the layer is empty, so the stored selection, if any, can be
            // highlighted again.
            renderSelectedQgisFeature();
            mapView.postInvalidate();
            return;
        }

        // Line and polygon drafts also get a dot at every vertex through VertexOverlay.
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING) {
            Polyline draft = new Polyline(mapView);
            draft.setPoints(points);
            draft.getOutlinePaint().setColor(GIS_EDIT_COLOR);
            // The line width is 3 dp, so 6 px at density 2.
            draft.getOutlinePaint().setStrokeWidth(3f * density);
            editLayer.add(draft);
            editLayer.add(new VertexOverlay(points));
        } else if (geometryType == RtkProjectLayer.GeometryType.POLYGON) {
            Polygon draft = new Polygon(mapView);
            draft.setPoints(points);
            // An alpha of 50 out of 255 gives a fill of about 20% opacity, so features underneath
            // stay visible.
            draft.getFillPaint().setColor(Color.argb(50, 0, 255, 255));
            draft.getOutlinePaint().setColor(GIS_EDIT_COLOR);
            editLayer.add(draft);
            editLayer.add(new VertexOverlay(points));
        } else if (geometryType == RtkProjectLayer.GeometryType.POINT) {
            Marker draft = new Marker(mapView);
            // A point draft uses only the first entry, and any further points are ignored. An
            // unrecognised geometry type leaves the layer empty.
            draft.setPosition(points.get(0));
            draft.setAnchor(0.5f, 0.5f);
            draft.setIcon(gisPointIcon(GIS_EDIT_COLOR)); // 草稿点用高对比颜色
            editLayer.add(draft);
        }
        mapView.postInvalidate();
    }

    @Override
    public void updateCogoPreview(CogoEngine.Result result) {
        // Without an item list there is nothing to clear, and the method returns without
        // requesting a redraw.
        if (cogoPreviewLayer.getItems() == null) {
            return;
        }
        cogoPreviewLayer.getItems().clear();
        // A null or invalid result leaves the preview empty and still redraws, which removes the
        // previous preview.
        if (result == null || !result.isValid()) {
            mapView.postInvalidate();
            return;
        }

        for (List<GeoPoint> lineGeometry : result.getPreviewLines()) {
            // A polyline needs at least two points, so shorter entries are skipped.
            if (lineGeometry.size() < 2) {
                continue;
            }
            Polyline previewLine = new Polyline(mapView);
            previewLine.setPoints(lineGeometry);
            previewLine.getOutlinePaint().setColor(0xFF7A7A7A);
            previewLine.getOutlinePaint().setStrokeWidth(2f * density);
            // Dashes are 6 dp on and 5 dp off, and the pattern starts at phase 0.
            previewLine.getOutlinePaint().setPathEffect(new android.graphics.DashPathEffect(
                    new float[]{6f * density, 5f * density}, 0));
            cogoPreviewLayer.add(previewLine);
        }

        // Added after the lines, so the preview dots draw on top of the dashed lines. With no
        // points, this overlay draws nothing.
        cogoPreviewLayer.add(new CogoPointOverlay(result.getPreviewPoints()));
        mapView.postInvalidate();
    }

    @Override
    public void clearQgisFeatures() {
        // Drops the selection together with the features. Because editLayer is cleared too, any
        // active draft is removed as well.
        selectedQgisFeature = null;
        qgisRenderedFeatures.clear();
        gisLayer.getItems().clear();
        editLayer.getItems().clear();
        cogoPreviewLayer.getItems().clear();
        mapView.postInvalidate();
    }

    /**
     * A highlight is drawn only when the edit layer is empty or holds the previous highlight, so
     * an active draft always keeps priority over the selection highlight.
     */
    private void renderSelectedQgisFeature() {
        // With no selection, only a highlight is removed. A draft in the edit layer stays.
        if (selectedQgisFeature == null) {
            if (editLayerShowsHighlight) {
                editLayer.getItems().clear();
                editLayerShowsHighlight = false;
            }
            // A redraw is requested only when the layer ended up empty. If a draft remains,
            // nothing visible changed.
            if (editLayer.getItems().isEmpty()) {
                mapView.postInvalidate();
            }
            return;
        }
        // A draft has priority. The selection stays stored and is drawn once updateActiveDraft is
        // called with no points.
        if (!editLayer.getItems().isEmpty() && !editLayerShowsHighlight) {
            return;
        }
        // Reached when the edit layer is empty or holds an older highlight.
        drawQgisHighlight(selectedQgisFeature);
    }

    /**
     * Clears the edit layer without checking for a draft. renderSelectedQgisFeature guards this,
     * but the tap overlay calls it directly, so a tap replaces a draft.
     */
    private void drawQgisHighlight(QgisFeatureRecord feature) {
        editLayer.getItems().clear();
        editLayerShowsHighlight = true;
        if (feature.getGeometryType() == RtkProjectLayer.GeometryType.LINESTRING) {
            Polyline selected = new Polyline(mapView);
            selected.setPoints(feature.getGeometry());
            selected.getOutlinePaint().setColor(selectedOverlayColor(feature));
            // The highlight is the feature width plus 1.5 px, but at least 4 px. Width 2 at
            // density 2 gives 5.5 px, and width 1 at density 1 gives 4 px.
            selected.getOutlinePaint().setStrokeWidth(Math.max(4f, feature.getStrokeWidth() * density + 1.5f));
            editLayer.add(selected);
            // Generated PPK track lines are highlighted in their own color and get no vertex dots.
            if (!isGeneratedPpkTrackFeature(feature)) {
                editLayer.add(new VertexOverlay(feature.getGeometry(), selectedOverlayColor(feature)));
            }
        } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON) {
            Polygon selected = new Polygon(mapView);
            selected.setPoints(feature.getGeometry());
            // Polygon highlights use the edit color and a light fill whatever the feature's own
            // color.
            selected.getFillPaint().setColor(Color.argb(40, 0, 255, 255));
            selected.getOutlinePaint().setColor(GIS_EDIT_COLOR);
            selected.getOutlinePaint().setStrokeWidth(Math.max(3f, feature.getStrokeWidth() * density + 1.5f));
            editLayer.add(selected);
            editLayer.add(new VertexOverlay(feature.getGeometry()));
        } else if (!feature.getGeometry().isEmpty()) {
            Marker selected = new Marker(mapView);
            selected.setPosition(feature.getGeometry().get(0));
            selected.setAnchor(0.5f, 0.5f);
            selected.setIcon(gisPointIcon(selectedOverlayColor(feature))); // 选中点用高亮色
            editLayer.add(selected);
        }
        mapView.postInvalidate();
    }

    /**
     * Generated PPK tracks keep their own color when selected. Every other feature is highlighted
     * in GIS_EDIT_COLOR.
     */
    private int selectedOverlayColor(QgisFeatureRecord feature) {
        return isGeneratedPpkTrackFeature(feature) ? feature.getColor() : GIS_EDIT_COLOR;
    }

    /**
     * True only for the "rtk_track" layer, and only when the name starts with "ppk_track_" or the
     * description starts with "PPK result:".
     */
    private boolean isGeneratedPpkTrackFeature(QgisFeatureRecord feature) {
        if (!"rtk_track".equals(feature.getLayerName())) {
            return false;
        }
        String name = feature.getName();
        if (name != null && name.startsWith("ppk_track_")) {
            return true;
        }
        String description = feature.getDescription();
        return description != null && description.startsWith("PPK result:");
    }
    
    /**
     * 设置轨迹图层显示/隐藏
     */
    public void setTrackLayerVisible(boolean visible) {
        // Disabling the folder hides the trail, the dots and the current-position dot together.
        // The data is kept.
        trackLayer.setEnabled(visible);
        mapView.postInvalidate();
    }

    /**
     * 设置当前位置标记显示/隐藏
     */
    public void setShowCurrentPositionMarker(boolean show) {
        // Only the current-position dot depends on this flag. The marker position is still updated
        // on each draw.
        this.showCurrentPositionMarker = show;
        mapView.postInvalidate();
    }

    /**
     * 获取当前位置标记显示状态
     */
    public boolean isShowCurrentPositionMarker() {
        return showCurrentPositionMarker;
    }
    
    /**
     * 清理所有图层资源
     */
    public void destroy() {
        // Empties each layer but leaves the overlays in the MapView's list. The null checks let
        // this run more than once.
        if (trackLayer != null && trackLayer.getItems() != null) {
            trackLayer.getItems().clear();
        }
        if (gisLayer != null && gisLayer.getItems() != null) {
            gisLayer.getItems().clear();
        }
        if (editLayer != null && editLayer.getItems() != null) {
            editLayer.getItems().clear();
        }
        if (cogoPreviewLayer != null && cogoPreviewLayer.getItems() != null) {
            cogoPreviewLayer.getItems().clear();
        }
        // After this, the track overlay draws nothing, and taps are no longer handled because the
        // listener is null.
        trackGridView = null;
        qgisRenderedFeatures.clear();
        selectedQgisFeature = null;
        onQgisFeatureTapListener = null;
    }

    /**
     * 根据定位质量等级获取对应的颜色
     * quality_level: 0=单点, 1=浮点, 2=固定
     */
    private int getColorForQuality(int qualityLevel) {
        // The level is passed through unchanged, so the caller must already use the 0/1/2 scale.
        return GnssQualityColors.forNormalizedQuality(qualityLevel);
    }

    /**
     * 调整轮廓线颜色（更不透明）
     */
    private int adjustOutlineColor(int fillColor) {
        // Adds 90 to the fill alpha and clamps the result to 140–255. Alpha 60 gives 150, alpha 20
        // gives 140, and alpha 200 gives 255.
        int alpha = Math.min(255, Math.max(140, android.graphics.Color.alpha(fillColor) + 90));
        int red = android.graphics.Color.red(fillColor);
        int green = android.graphics.Color.green(fillColor);
        int blue = android.graphics.Color.blue(fillColor);
        return android.graphics.Color.argb(alpha, red, green, blue);
    }

    /**
     * 判断屏幕坐标是否在多边形内
     */
    private boolean isPointInPolygon(List<Point> polygon, float x, float y) {
        // Even-odd ray casting: every polygon edge crossed by a ray going right from (x, y) flips
        // the result, so an odd count means inside. A tap inside a square crosses one edge.
        boolean inside = false;
        int j = polygon.size() - 1;
        for (int i = 0; i < polygon.size(); i++) {
            Point pi = polygon.get(i);
            Point pj = polygon.get(j);
            // The first test requires the edge to straddle y, which also means pj.y differs from
            // pi.y, so the division cannot be by zero.
            boolean intersects = ((pi.y > y) != (pj.y > y))
                    && (x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y) + pi.x);
            if (intersects) {
                inside = !inside;
            }
            // j trails i, so the first pass pairs the last vertex with the first and closes the
            // ring.
            j = i;
        }
        return inside;
    }

    /**
     * 点到线段的像素距离
     */
    private double distanceToSegment(float px, float py, float x1, float y1, float x2, float y2) {
        // Projects the point onto the segment and clamps the parameter t to 0–1 so the nearest
        // point stays on the segment. For (0,0)–(10,0) and point (15,3), t=1.5 is clamped to 1,
        // and the distance is hypot(5,3)≈5.83.
        float dx = x2 - x1;
        float dy = y2 - y1;
        // A zero-length segment would divide by zero, so the distance to its single endpoint is
        // returned.
        if (dx == 0 && dy == 0) {
            return Math.hypot(px - x1, py - y1);
        }
        float t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);
        t = Math.max(0f, Math.min(1f, t));
        double projX = x1 + t * dx;
        double projY = y1 + t * dy;
        return Math.hypot(px - projX, py - projY);
    }

    /** 编辑草稿与选中要素的节点标记。 */
    private class VertexOverlay extends Overlay {
        private final List<GeoPoint> points;
        private final Paint paint;
        /**
         * The dot radius is 4 dp, so 8 px at density 2.
         */
        private final float radius = 4f * density;

        public VertexOverlay(List<GeoPoint> points) {
            this(points, GIS_EDIT_COLOR);
        }

        public VertexOverlay(List<GeoPoint> points, int color) {
            this.points = new ArrayList<>(points);
            this.paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Nothing is drawn on the shadow pass or for an empty list.
            if (shadow || points.isEmpty()) return;
            Projection projection = mapView.getProjection();
            Point point = new Point();
            for (GeoPoint geoPoint : points) {
                projection.toPixels(geoPoint, point);
                canvas.drawCircle(point.x, point.y, radius, paint);
            }
        }
    }

    /**
     * Draws each COGO preview point as a filled dot with a white ring.
     */
    private final class CogoPointOverlay extends Overlay {
        private final List<GeoPoint> points;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

        private CogoPointOverlay(List<GeoPoint> points) {
            // Works on a copy of the preview points taken when the overlay is built.
            this.points = new ArrayList<>(points);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF29A36A);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(2f * density);
            outline.setColor(0xFFFFFFFF);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (shadow) {
                return;
            }
            Projection projection = mapView.getProjection();
            Point point = new Point();
            float radius = 6f * density;
            for (GeoPoint preview : points) {
                projection.toPixels(preview, point);
                // The white ring is drawn first at radius + density with a 2·density stroke, and
                // the fill then covers its inner part. The ring shows from about radius to radius
                // + 2·density.
                canvas.drawCircle(point.x, point.y, radius + density, outline);
                canvas.drawCircle(point.x, point.y, radius, fill);
            }
        }
    }

    /**
     * GNSS轨迹图层覆盖物
     */
    private class TrackPointsOverlay extends Overlay {
        private final Paint pointPaint = new Paint();
        private final Paint currentPointPaint = new Paint();
        private final Paint startPointPaint = new Paint(); // 起点灰色三角形箭头画笔
        private final Paint trailPaint = new Paint();      // 轨迹连线画笔
        /**
         * Unlike the triangle size, the dot radii are raw pixels and are not scaled by density.
         */
        private final float POINT_RADIUS = 3.36f;          // 历史点半径（像素）
        /**
         * 7.14 / 3.36 = 2.125, which matches the ratio given in the comment.
         */
        private final float CURRENT_POINT_RADIUS = 7.14f; // 当前点半径为历史点的 2.125 倍
        private final float START_TRIANGLE_SIZE = 6f * density; // 起点三角形大小（像素）
        private final android.graphics.Path trailPath = new android.graphics.Path();
        
        TrackPointsOverlay() {
            pointPaint.setStyle(Paint.Style.FILL);
            pointPaint.setAntiAlias(true);
            
            currentPointPaint.setStyle(Paint.Style.FILL);
            currentPointPaint.setAntiAlias(true);
            currentPointPaint.setStrokeWidth(2f * density); // 加粗边框效果
            
            // 初始化起点三角形箭头画笔
            startPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            startPointPaint.setAntiAlias(true);
            // The start color comes from START_POINT_COLOR.
            startPointPaint.setColor(START_POINT_COLOR); // 起点恒定为灰色

            // 定位点间连线：浅灰细线，以免压过点簇
            trailPaint.setStyle(Paint.Style.STROKE);
            trailPaint.setAntiAlias(true);
            trailPaint.setColor(0xFFD6D6D6);
            // The trail width is 0.55 dp but at least 1 px, so 1.65 px at density 3.
            trailPaint.setStrokeWidth(Math.max(1f, density * 0.55f));
            trailPaint.setStrokeJoin(Paint.Join.ROUND);
            trailPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Shadow passes and an unbound data view draw nothing.
            if (shadow || trackGridView == null) return;

            // A new snapshot is taken on each draw. latLonPoints is interleaved as lat, lon pairs,
            // and qualities has one entry per point index.
            TrackGridView.PointsSnapshot snapshot = trackGridView.snapshotPoints();
            double[] gridLatLon = snapshot.latLonPoints;
            int[] gridQuality = snapshot.qualities;
            // Fewer than two doubles means no complete point. A single point passes this check but
            // leaves only a moveTo, no dots and no current dot.
            if (gridLatLon.length < 2) return;
            
            Projection projection = mapView.getProjection();
            int viewWidth = mapView.getWidth();
            int viewHeight = mapView.getHeight();
            
            Point point = new Point();

            // 用地图对角点经纬度裁剪；点数组按 (纬, 经) 排列。
            GeoPoint topLeft = (GeoPoint) projection.fromPixels(0, 0);
            GeoPoint bottomRight = (GeoPoint) projection.fromPixels(viewWidth, viewHeight);

            double minLon, maxLon, minLat, maxLat;
            // If a corner cannot be resolved, the bounds become infinite and no point is clipped.
            if (topLeft != null && bottomRight != null) {
                minLon = Math.min(topLeft.getLongitude(), bottomRight.getLongitude());
                maxLon = Math.max(topLeft.getLongitude(), bottomRight.getLongitude());
                minLat = Math.min(topLeft.getLatitude(),  bottomRight.getLatitude());
                maxLat = Math.max(topLeft.getLatitude(),  bottomRight.getLatitude());
            } else {
                minLat = minLon = Double.NEGATIVE_INFINITY;
                maxLat = maxLon = Double.POSITIVE_INFINITY;
            }
            // The padding keeps points just outside the view from being dropped. 0.0002° of
            // latitude is about 22 m.
            double padDeg = TRACK_VIEWPORT_PADDING_DEG;
            minLon -= padDeg;
            maxLon += padDeg;
            minLat -= padDeg;
            maxLat += padDeg;

            // 先画连线再画彩点：点画在线上层；连线用屏点步长，点簇间距用更大阈值，避免糊成宽线
            trailPath.reset();
            float lastSegmentX = 0f;
            float lastSegmentY = 0f;
            // Starting true makes the first visible sample a moveTo rather than a line from (0,0).
            boolean segmentPathStarted = true;
            for (int i = 0; i < gridLatLon.length / 2; i++) {
                int coordIndex = i * 2;
                final double lat = gridLatLon[coordIndex];
                final double lon = gridLatLon[coordIndex + 1];
                // A point outside the bounds breaks the path, so the next visible point starts a
                // new subpath instead of joining across the gap.
                if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) {
                    segmentPathStarted = true;
                    continue;
                }
                GeoPoint geoPoint = new GeoPoint(lat, lon);
                projection.toPixels(geoPoint, point);
                if (segmentPathStarted) {
                    trailPath.moveTo(point.x, point.y);
                    lastSegmentX = point.x;
                    lastSegmentY = point.y;
                    segmentPathStarted = false;
                } else {
                    float segmentDx = point.x - lastSegmentX;
                    float segmentDy = point.y - lastSegmentY;
                    float minSegmentStepSquared = TRACK_SEGMENT_MIN_STEP_PX * TRACK_SEGMENT_MIN_STEP_PX;
                    // 步长过小的点跳过，末点始终连入路径
                    if (!(segmentDx * segmentDx + segmentDy * segmentDy < minSegmentStepSquared) || i >= gridLatLon.length / 2 - 1) {
                        // Points that moved less than 0.75 px from the last joined point are
                        // dropped. With minSegmentStepSquared = 0.5625, a step of 0.5 px right and 0.5 px down
                        // (0.5 squared) is skipped, while a step of 1 px is kept. The distance is
                        // measured from the last point actually joined, not from the previous
                        // sample.
                        trailPath.lineTo(point.x, point.y);
                        lastSegmentX = point.x;
                        lastSegmentY = point.y;
                    }
                }
            }
            // The whole trail is drawn in one call, before the dots, so the dots sit above the
            // line.
            canvas.drawPath(trailPath, trailPaint);

            // 2. 绘制轨迹点 (Draw trajectory points)
            float lastPointX = 0;
            float lastPointY = 0;
            boolean firstDrawnPoint = true;

            // Indices run from 1 to count-2. The first sample gets no dot, and the last is drawn
            // separately as the current point. With 5 points, indices 1–3 are considered.
            for (int i = 1; i < gridLatLon.length / 2 - 1; i++) {
                int coordIndex = i * 2;
                final double lat = gridLatLon[coordIndex];
                final double lon = gridLatLon[coordIndex + 1];
                
                // Uses the same bounds test as the trail, so clipped points get no dot either.
                if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) {
                    continue;
                }

                // The quality for point i sits at index i, not at the coordinate index i*2.
                int qualityLevel = gridQuality[i];
                GeoPoint geoPoint = new GeoPoint(lat, lon);
                projection.toPixels(geoPoint, point);

                // The first visible dot is always drawn. Each later dot is compared with the last
                // dot actually drawn.
                if (!firstDrawnPoint) {
                    float dx = point.x - lastPointX;
                    float dy = point.y - lastPointY;
                    float minPointStepSquared = TRACK_POINT_MIN_STEP_PX * TRACK_POINT_MIN_STEP_PX;
                    // Dots are thinned against the last drawn dot with squared distances. With
                    // minPointStepSquared = 49, a dot 5 px right and 4 px down (41) is skipped, and one 7 px
                    // away (49) is drawn.
                    if (dx * dx + dy * dy < minPointStepSquared) {
                        continue;
                    }
                }
                
                // One paint is reused, with its color reset for each dot from that point's
                // quality.
                pointPaint.setColor(getColorForQuality(qualityLevel));
                canvas.drawCircle(point.x, point.y, POINT_RADIUS, pointPaint);
                lastPointX = point.x;
                lastPointY = point.y;
                firstDrawnPoint = false;
            }
            
            // 3. 绘制当前位置点 (Draw current position)
            if (gridLatLon.length >= 4) {
                // With 10 doubles there are 5 points, so lastIdx is 4, and its lat and lon are at
                // indices 8 and 9.
                int lastIdx = gridLatLon.length / 2 - 1;
                int qualityLevel = gridQuality[lastIdx];
                final double lat = gridLatLon[lastIdx * 2];
                final double lon = gridLatLon[lastIdx * 2 + 1];
                GeoPoint currentGeoPoint = new GeoPoint(lat, lon);

                // 在最顶层绘制当前位置点
                projection.toPixels(currentGeoPoint, point);
                // The marker follows the newest sample even when it is off screen or the dot is
                // hidden.
                if (currentPositionMarker != null) {
                    currentPositionMarker.setPosition(currentGeoPoint);
                }
                // 当前位置点（白色边框 + 定位等级颜色）
                if (showCurrentPositionMarker
                        && lon >= minLon && lon <= maxLon
                        && lat >= minLat && lat <= maxLat) {
                    // 外圈白色边框
                    currentPointPaint.setColor(0xFFFFFFFF);
                    // The white ring has radius 8.19 px. The quality-colored disc drawn next
                    // covers all but an outer 1.05 px band.
                    canvas.drawCircle(point.x, point.y, CURRENT_POINT_RADIUS + 1.05f, currentPointPaint);

                    // 内圈定位等级颜色
                    currentPointPaint.setColor(getColorForQuality(qualityLevel));
                    canvas.drawCircle(point.x, point.y, CURRENT_POINT_RADIUS, currentPointPaint);
                }

            }
        }
        
        /**
         * 绘制起点三角形箭头
         */
        private void drawStartTriangle(Canvas canvas, float x, float y) {
            // 创建一个三角形路径
            float size = START_TRIANGLE_SIZE;
            
            // 绘制三角形（顶点在上方，底边在下方）
            android.graphics.Path trianglePath = new android.graphics.Path();
            // The apex is size above (x, y), and the base corners are 0.8·size below and to either
            // side. For size 12 at (100,100), the points are (100,88), (90.4,109.6) and
            // (109.6,109.6).
            trianglePath.moveTo(x, y - size);        // 顶点
            trianglePath.lineTo(x - size * 0.8f, y + size * 0.8f);  // 左下角
            trianglePath.lineTo(x + size * 0.8f, y + size * 0.8f);  // 右下角
            trianglePath.close();
            
            canvas.drawPath(trianglePath, startPointPaint);
        }
    }
    
    /**
     * 点击识别外部 QGIS 导入要素的回调。
     */
    public interface OnQgisFeatureTapListener {
        /**
         * Called after the tapped feature is stored as the selection and its highlight is drawn.
         */
        void onQgisFeatureTapped(QgisFeatureRecord feature);
    }

    /** 只负责地图触控命中，不参与绘制。 */
    private class QgisTapOverlay extends Overlay {
        /**
         * The tolerance is 28 dp around point features and 18 dp from line and polygon edges.
         */
        private static final float POINT_TAP_RADIUS_DP = 28f;
        private static final float LINE_TAP_DISTANCE_DP = 18f;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
            // Returning false lets the tap fall through to other overlays and the map.
            if (onQgisFeatureTapListener == null || qgisRenderedFeatures.isEmpty()) {
                return false;
            }

            QgisFeatureRecord hit = findFeatureAt(e.getX(), e.getY(), mapView.getProjection());
            if (hit == null) {
                return false;
            }
            // The selection is set and drawn before the listener runs. drawQgisHighlight replaces
            // any draft in the edit layer.
            selectedQgisFeature = hit;
            drawQgisHighlight(hit);
            onQgisFeatureTapListener.onQgisFeatureTapped(hit);
            return true;
        }

        /**
         * Returns the hit with the smallest pixel distance. A tap inside a polygon scores 0, so it
         * wins over nearby points. On equal distances the earlier feature in the list is kept,
         * because the test is strictly less-than.
         */
        private QgisFeatureRecord findFeatureAt(float x, float y, Projection projection) {
            float pointThreshold = POINT_TAP_RADIUS_DP * density;
            float lineThreshold = LINE_TAP_DISTANCE_DP * density;
            Point projected = new Point();
            QgisFeatureRecord bestFeature = null;
            double bestDistance = Double.MAX_VALUE;

            for (QgisFeatureRecord feature : qgisRenderedFeatures) {
                double distance = hitDistance(feature, x, y, projection, projected,
                        pointThreshold, lineThreshold);
                if (distance >= 0 && distance < bestDistance) {
                    bestDistance = distance;
                    bestFeature = feature;
                }
            }
            return bestFeature;
        }

        private double hitDistance(QgisFeatureRecord feature, float tapX, float tapY,
                                   Projection projection, Point projected,
                                   float pointThreshold, float lineThreshold) {
            // A feature without coordinates can never be hit.
            if (feature.getGeometry().isEmpty()) {
                return -1;
            }
            if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POINT) {
                projection.toPixels(feature.getGeometry().get(0), projected);
                double distance = Math.hypot(projected.x - tapX, projected.y - tapY);
                // For points, the distance is the straight pixel distance to the projected
                // coordinate, counted only within pointThreshold.
                return distance <= pointThreshold ? distance : -1;
            }

            // Every vertex is projected to screen pixels on each tap, so the cost grows with the
            // number of vertices.
            List<Point> lineGeometry = new ArrayList<>(feature.getGeometry().size());
            for (GeoPoint geoPoint : feature.getGeometry()) {
                Point screenPoint = new Point();
                projection.toPixels(geoPoint, screenPoint);
                lineGeometry.add(screenPoint);
            }
            // The interior test applies only to polygons. Lines, and taps outside a polygon, fall
            // through to the edge-distance check.
            if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON
                    && isPointInPolygon(lineGeometry, tapX, tapY)) {
                return 0;
            }

            double nearestDistance = Double.MAX_VALUE;
            // A geometry with one vertex has no segment, so the distance stays at MAX_VALUE and
            // counts as a miss.
            for (int i = 1; i < lineGeometry.size(); i++) {
                Point start = lineGeometry.get(i - 1);
                Point end = lineGeometry.get(i);
                nearestDistance = Math.min(nearestDistance,
                        distanceToSegment(tapX, tapY, start.x, start.y, end.x, end.y));
            }
            return nearestDistance <= lineThreshold ? nearestDistance : -1;
        }
    }

    /**
     * Draws trimmed, non-empty names of point features from qgisRenderedFeatures above their
     * symbols.
     */
    private class QgisLabelOverlay extends Overlay {
        private final Point point = new Point();

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (shadow) return;
            // Below zoom 18 no labels are drawn.
            if (mapView.getZoomLevelDouble() < POINT_LABEL_MIN_ZOOM) return;
            Projection projection = mapView.getProjection();

            // The metrics come from the fill paint. The stroke paint has the same text size, so
            // both paints give the same baseline.
            android.graphics.Paint.FontMetrics fontMetrics = qgisLabelFillPaint.getFontMetrics();
            for (QgisFeatureRecord feature : qgisRenderedFeatures) {
                if (feature.getGeometryType() != RtkProjectLayer.GeometryType.POINT || feature.getGeometry().isEmpty()) {
                    continue;
                }
                String label = feature.getName();
                if (label == null) {
                    continue;
                }
                label = label.trim();
                if (label.isEmpty()) {
                    continue;
                }
                projection.toPixels(feature.getGeometry().get(0), point);
                // The text bottom, meaning the baseline plus descent, sits 14 dp above the point.
                // At density 2 with a point at y=500 and a descent of 6, the baseline is at 466.
                float baselineY = point.y - (14f * density) - fontMetrics.descent;
                // The outline is drawn first and the fill second, giving white text with a dark
                // halo.
                canvas.drawText(label, point.x, baselineY, qgisLabelStrokePaint);
                canvas.drawText(label, point.x, baselineY, qgisLabelFillPaint);
            }
        }
    }
}
