/*
 * Shows live satellite status. While started, the fragment binds to SerialService and registers as
 * a GNSS runtime-state listener. When it connects, and on every update, it turns the state's
 * satellite snapshot into per-satellite info objects for a sky plot and an SNR plot, plus three
 * text statistics. onStop removes the listener before unbinding, and onDestroyView clears the view
 * fields, so every render path first checks that the fragment is attached and the views still
 * exist. Each per-band SNR float is rounded to an integer and filed under a signal id that depends
 * on the satellite system and the band slot.
 */
package com.dravenix.rtk.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.model.gnss.GnssStateSnapshot;
import com.dravenix.rtk.bridge.model.gnss.SatelliteSignal;
import com.dravenix.rtk.bridge.model.gnss.SatelliteStatusItem;
import com.dravenix.rtk.bridge.model.gnss.SatelliteStatusSnapshot;
import com.dravenix.rtk.bridge.view.SkyPlotView;
import com.dravenix.rtk.bridge.view.SnrPlotView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SatelliteFragment extends Fragment implements
        ServiceConnection, SerialService.GnssRuntimeStateListener {

    /**
     * Non-null only from onServiceConnected until onStop or onServiceDisconnected; it is the
     * reference used to remove the listener again.
     */
    private SerialService service;
    /**
     * Holds the result of bindService, so onStop unbinds only after a bind that succeeded.
     */
    private boolean serviceBound;

    private TextView satsInViewValue;
    private TextView satsInUseValue;
    private TextView avgSnrValue;

    private SkyPlotView skyPlotView;
    private SnrPlotView snrPlotView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_satellite, container, false);

        satsInViewValue = view.findViewById(R.id.satellite_info_in_view_value);
        satsInUseValue = view.findViewById(R.id.satellite_info_in_use_value);
        avgSnrValue = view.findViewById(R.id.satellite_info_avg_snr_value);

        skyPlotView = view.findViewById(R.id.sky_plot_view);
        snrPlotView = view.findViewById(R.id.snr_plot_view);

        // Fills the statistics from the empty snapshot so the text fields hold values before the
        // service delivers real data.
        showEmptySnapshot();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding once per start/stop cycle limits the listener registration to the time the
        // fragment is started; BIND_AUTO_CREATE creates the service if it is not running.
        serviceBound = requireContext().bindService(
                new Intent(requireContext(), SerialService.class),
                this,
                SerialService.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inside MainActivity the title comes from the activity's saved GNSS map preferences and
        // the project subtitle is cleared; any other host gets the fixed satellite title.
        if (requireActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) requireActivity();
            activity.updateGnssMapTitleFromPrefs();
            activity.clearProjectSubtitle();
        } else {
            requireActivity().setTitle(R.string.title_satellite);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        if (service != null) {
            // The listener is removed before unbinding so the service stops calling a fragment
            // that is letting go of it.
            service.removeGnssRuntimeStateListener(this);
        }
        if (serviceBound) {
            // If the system no longer holds the connection, unbindService throws
            // IllegalArgumentException; it is ignored because the fragment ends up unbound either
            // way.
            try {
                requireContext().unbindService(this);
            } catch (IllegalArgumentException ignored) {
            }
            serviceBound = false;
        }
        service = null;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // 释放视图引用
        satsInViewValue = null;
        satsInUseValue = null;
        avgSnrValue = null;
        skyPlotView = null;
        snrPlotView = null;
        super.onDestroyView();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((SerialService.SerialBinder) binder).getService();
        if (service != null) {
            service.addGnssRuntimeStateListener(this);
            // Renders the service's current state at once instead of waiting for the next update
            // callback.
            renderSnapshot(service.getGnssRuntimeState().getGnssStateSnapshot());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        // Only the statistics reset to the empty snapshot here; the plots keep their last
        // satellites because updateSatellites is not called.
        showEmptySnapshot();
    }

    @Override
    public void onGnssRuntimeStateUpdated(SerialService.GnssRuntimeState state) {
        renderSnapshot(state.getGnssStateSnapshot());
    }

    private void renderSnapshot(GnssStateSnapshot snapshot) {
        // Updates can arrive after the fragment is detached or its view is destroyed; rendering
        // then is skipped entirely.
        if (!isAdded() || getView() == null) {
            return;
        }
        SatelliteStatusSnapshot satelliteStatus = snapshot.getSatelliteStatus();
        // The plots take the GSV info map keyed by satellite key, so the snapshot items are
        // converted before both plots receive the same map.
        Map<String, GNSSData.GsvData.SatelliteInfo> satellites = convertSnapshotSatellites(satelliteStatus);
        updateStats(satelliteStatus);
        if (skyPlotView != null) {
            skyPlotView.updateSatellites(satellites);
        }
        if (snrPlotView != null) {
            snrPlotView.updateSatellites(satellites);
        }
    }

    private void showEmptySnapshot() {
        updateStats(SatelliteStatusSnapshot.EMPTY);
    }

    private void updateStats(SatelliteStatusSnapshot satelliteStatus) {
        if (satsInViewValue == null || satsInUseValue == null || avgSnrValue == null) {
            // 视图未创建时跳过，避免 NPE
            return;
        }
        satsInViewValue.setText(String.valueOf(satelliteStatus.getSatellitesInView()));
        satsInUseValue.setText(String.valueOf(satelliteStatus.getSatellitesInUse()));
        avgSnrValue.setText(formatAvgSnrInline(
                safeSnr(satelliteStatus.getAverageSnrL1()),
                safeSnr(satelliteStatus.getAverageSnrL2()),
                safeSnr(satelliteStatus.getAverageSnrL5()),
                safeSnr(satelliteStatus.getAverageSnrL6())));
    }

    /**
     * Entries are keyed by getKey() after normalizeSatelliteId, so two items with the same key
     * leave only the later one in the map; null items are skipped.
     */
    private Map<String, GNSSData.GsvData.SatelliteInfo> convertSnapshotSatellites(SatelliteStatusSnapshot status) {
        Map<String, GNSSData.GsvData.SatelliteInfo> satellites = new HashMap<>();
        for (SatelliteStatusItem item : status.getSatellites()) {
            if (item == null) {
                continue;
            }
            GNSSData.GsvData.SatelliteInfo satellite = new GNSSData.GsvData.SatelliteInfo();
            satellite.setSystem(item.getSystem());
            satellite.setSatelliteId(item.getSatelliteId());
            satellite.normalizeSatelliteId();
            // A missing elevation or azimuth leaves the info object's own value unchanged instead
            // of writing null.
            if (item.getElevationDeg() != null) {
                satellite.setElevation(item.getElevationDeg());
            }
            if (item.getAzimuthDeg() != null) {
                satellite.setAzimuth(item.getAzimuthDeg());
            }
            satellite.setUsedInFix(item.isUsedInFix());
            applySignal(satellite, item.getSignal());
            satellites.put(satellite.getKey(), satellite);
        }
        return satellites;
    }

    /**
     * Slots 0 to 3 stand for L1, L2, L5 and L6 in that order; each usable band is added under the
     * signal id for its slot.
     */
    private void applySignal(GNSSData.GsvData.SatelliteInfo satellite, SatelliteSignal signal) {
        Integer l1 = normalizeSnr(signal.getSnrL1());
        Integer l2 = normalizeSnr(signal.getSnrL2());
        Integer l5 = normalizeSnr(signal.getSnrL5());
        Integer l6 = normalizeSnr(signal.getSnrL6());

        if (l1 != null) {
            addSnrForSlot(satellite, 0, l1);
        }
        if (l2 != null) {
            addSnrForSlot(satellite, 1, l2);
        }
        if (l5 != null) {
            addSnrForSlot(satellite, 2, l5);
        }
        if (l6 != null) {
            addSnrForSlot(satellite, 3, l6);
        }

        // When no band has a usable reading, the primary SNR is set to 0 explicitly.
        if (l1 == null && l2 == null && l5 == null && l6 == null) {
            satellite.setPrimarySnr(0);
        }
    }

    /**
     * Example: a satellite with a null system and L1 = 42.6 gets id -1, so slot 0 falls back to
     * setPrimarySnr(43); the same satellite with only L2 gets nothing stored.
     */
    private void addSnrForSlot(GNSSData.GsvData.SatelliteInfo satellite, int slotIndex, int snr) {
        int signalId = representativeSignalId(satellite.getSystem(), slotIndex);
        if (signalId > 0) {
            satellite.addSnr(signalId, snr);
        } else if (slotIndex == 0) {
            satellite.setPrimarySnr(snr);
        }
    }

    /**
     * Returns -1 when the slot has no id for the system. Example: GLONASS slot 2 gives -1, so a
     * GLONASS L5 value is dropped, while GPS slot 2 gives 7.
     */
    private int representativeSignalId(GNSSData.GNSSSystem system, int slotIndex) {
        if (system == null) {
            return -1;
        }
        switch (system) {
            case GPS:
            case SBAS:
                if (slotIndex == 0) return 1;
                if (slotIndex == 1) return 5;
                if (slotIndex == 2) return 7;
                return -1;
            case GALILEO:
                if (slotIndex == 0) return 7;
                if (slotIndex == 1) return 2;
                if (slotIndex == 2) return 1;
                if (slotIndex == 3) return 5;
                return -1;
            case BEIDOU:
            case BDS:
                if (slotIndex == 0) return 1;
                if (slotIndex == 1) return 11;
                if (slotIndex == 2) return 5;
                if (slotIndex == 3) return 8;
                return -1;
            case GLONASS:
                if (slotIndex == 0) return 1;
                if (slotIndex == 1) return 3;
                return -1;
            case QZSS:
            case QZSS1:
                if (slotIndex == 0) return 1;
                if (slotIndex == 1) return 6;
                if (slotIndex == 2) return 8;
                if (slotIndex == 3) return 9;
                return -1;
            case IRNSS:
                return slotIndex == 0 ? 1 : -1;
            default:
                return -1;
        }
    }

    /**
     * Null, NaN, zero and negative readings count as absent; the others round to the nearest int,
     * e.g. 42.5 gives 43 and 0.4 gives 0.
     */
    private Integer normalizeSnr(Float snr) {
        if (snr == null || Float.isNaN(snr) || snr <= 0) {
            return null;
        }
        return Math.round(snr);
    }

    private float safeSnr(Float value) {
        // Null becomes NaN so that formatSnrItem treats the band as missing.
        return value == null ? Float.NaN : value;
    }

    /** 前两个有效项显示在第一行，其余有效项换行显示；全部无效时显示「L1: -」 */
    private CharSequence formatAvgSnrInline(float l1, float l2, float l5, float l6) {
        // Example: L1 = 42, L2 = NaN, L5 = 38.5 and L6 = 30 give "L1: 42.0  L5: 38.5" on the first
        // line and "L6: 30.0" on the second.
        String s1 = formatSnrItem("L1", l1);
        String s2 = formatSnrItem("L2", l2);
        String s5 = formatSnrItem("L5", l5);
        String s6 = formatSnrItem("L6", l6);
        String[] ordered = new String[]{s1, s2, s5, s6};
        StringBuilder topLine = new StringBuilder();
        StringBuilder secondLine = new StringBuilder();
        int nonEmpty = 0;
        for (String part : ordered) {
            if (part == null) {
                continue;
            }
            nonEmpty++;
            if (nonEmpty <= 2) {
                appendSnrPart(topLine, part);
            } else {
                appendSnrPart(secondLine, part);
            }
        }
        // When every band is absent, the text falls back to a placeholder for L1.
        if (nonEmpty == 0) {
            return "L1: -";
        }
        if (nonEmpty <= 2 || secondLine.length() == 0) {
            return topLine;
        }
        topLine.append('\n');
        topLine.append(secondLine);
        return topLine;
    }

    private String formatSnrValue(float snr) {
        if (Float.isNaN(snr) || snr <= 0) {
            return "-";
        }
        return String.format(Locale.US, "%.1f", snr);
    }

    private static String formatSnrItem(String label, float snr) {
        // Returns null rather than a placeholder so the caller can leave out missing bands and
        // count only the bands present.
        if (Float.isNaN(snr) || snr <= 0) {
            return null;
        }
        return label + ": " + String.format(Locale.US, "%.1f", snr);
    }

    private static void appendSnrPart(StringBuilder sb, String part) {
        // Parts on the same line are separated by two spaces; the first part gets no leading
        // separator.
        if (sb.length() > 0) {
            sb.append("  ");
        }
        sb.append(part);
    }
}
