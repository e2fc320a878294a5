package com.dravenix.rtk.bridge;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.dravenix.rtk.bridge.map.BaseMapController;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.view.GnssStatusCardView;
import com.dravenix.rtk.bridge.view.MainInfoToggleButton;
import com.dravenix.rtk.bridge.view.TrackGridView;

import java.io.File;
import org.osmdroid.views.MapView;

public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

    private MapView mapView;
    private View capsuleToolbar, recenterChip, gisToolbarToggleChip, cogoChip;
    private View cogoContainer, cogoMapAnchor;
    private View gisPointMapPickBar;
    private TextView gisPointMapPickStatus;
    private View btnGisMapPickGet, btnGisMapPickCancel;
    private View nmeaContainer;
    private View mainInfoCard;
    private TextView mainInfoCompactText;
    private MainInfoToggleButton mainInfoToggle;
    private TrackGridView trackGridView;
    private View googleMapContainer;
    private TextView osmAttribution;
    private ImageView recenterButton;
    private View gridZoomContainer;
    private ImageView gridZoomInButton, gridZoomOutButton;
    private TextView tvCoordOverlay;
    private View qgisFeatureAttributesContainer;
    private View stakeOutContainer;
    private MapHeightManager mapHeightManager;
    private UnitSettings unitSettings;

    /** Path of the last loaded QGIS project; null while no project is loaded. */
    private String lastLoadedQgisProjectPath;
    /** Incremented on each onCreateView. */
    private int mapViewGeneration;
    private View gisToolbar;
    private GnssStatusCardView gnssStatusCardView;
    private View gisCaptureDetailPanel;
    private TextView gisDetailLine1, gisDetailLine2, gisDetailLine2Quality, gisDetailLine3;
    private View gisContextActionsScroll;
    private Button btnGisStart, btnGisManage, btnGisCancel, btnGisAddPt, btnGisVertices, btnGisUndo;
    private AppCompatImageButton btnGisStartIcon, btnGisManageIcon;
    private android.view.View btnGisTypePoint, btnGisTypeLine, btnGisTypePolygon, btnGisTypeTrack, btnGisLayerVisibility, btnGisFeatureInfoClose;

    private boolean gisToolbarRevealed = false;

    // Keeps the grid scale indicator inset in sync with the position card's layout.
    private final View.OnLayoutChangeListener positionCardLayoutChangeListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateGridScaleIndicatorInset();

    private QgisFeatureWorkflowController qgisFeatureWorkflowController;
    private QgisProjectSessionManager qgisProjectSessionManager;
    private boolean gisCaptureDetailPanelExpanded = true;
    /** Whether feature info mode is active. */
    private boolean qgisFeatureInfoActive = false;
    // -------------------------------------------------------------------------
    // View lifecycle
    // -------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long t0 = System.nanoTime();
        mapViewGeneration++;
        View v = inflater.inflate(R.layout.fragment_gnss_map, container, false);
        long t1 = System.nanoTime();
        mapHeightManager = new MapHeightManager(requireContext());
        unitSettings = new UnitSettings(requireContext());
        nmeaContainer = v.findViewById(R.id.nmea_container);
        if (nmeaContainer != null) {
            // The position card's size drives the grid scale indicator inset. Each inflation
            // yields a new container, so the listener is not added twice to the same view.
            nmeaContainer.addOnLayoutChangeListener(positionCardLayoutChangeListener);
        }
        mainInfoCard = v.findViewById(R.id.main_info_card);
        gnssStatusCardView = v.findViewById(R.id.gnss_status_card_view);
        gnssStatusCardView.setOnPositionLongPressListener(null);
        mainInfoCompactText = v.findViewById(R.id.main_info_compact_text);
        mainInfoToggle = v.findViewById(R.id.main_info_toggle);
        trackGridView = v.findViewById(R.id.track_grid_view);
        // Cleared on every view creation so no reference to the previous view's map survives.
        mapView = null;
        googleMapContainer = v.findViewById(R.id.google_map_container);
        osmAttribution = v.findViewById(R.id.osm_attribution);
        capsuleToolbar = v.findViewById(R.id.capsule_toolbar);
        recenterChip = v.findViewById(R.id.recenter_chip);
        recenterButton = v.findViewById(R.id.recenter_button);
        gisToolbarToggleChip = v.findViewById(R.id.gis_toolbar_toggle_chip);
        cogoChip = v.findViewById(R.id.cogo_chip);
        cogoContainer = v.findViewById(R.id.cogo_container);
        cogoMapAnchor = v.findViewById(R.id.cogo_map_anchor);
        gisPointMapPickBar = v.findViewById(R.id.gis_point_map_pick_bar);
        gisPointMapPickStatus = v.findViewById(R.id.gis_point_map_pick_status);
        btnGisMapPickGet = v.findViewById(R.id.btn_gis_map_pick_get);
        btnGisMapPickCancel = v.findViewById(R.id.btn_gis_map_pick_cancel);
        btnGisMapPickGet.setOnClickListener(x -> captureQgisPointFromMap());
        btnGisMapPickCancel.setOnClickListener(x -> cancelQgisPointMapPick(true));
        // Restore visibility if the COGO panel fragment is already attached
        if (cogoContainer != null && getChildFragmentManager().findFragmentByTag("cogo_panel") != null) {
            cogoContainer.setVisibility(View.VISIBLE);
        }
        gridZoomContainer = v.findViewById(R.id.grid_zoom_container);
        gridZoomInButton = v.findViewById(R.id.grid_zoom_in_button);
        gridZoomOutButton = v.findViewById(R.id.grid_zoom_out_button);
        tvCoordOverlay = v.findViewById(R.id.tv_coord_overlay);
        gisToolbar = v.findViewById(R.id.gis_toolbar);

        // Restore attributes panel visibility if its fragment is already attached.
        qgisFeatureAttributesContainer = v.findViewById(R.id.qgis_feature_attributes_container);
        if (qgisFeatureAttributesContainer != null
                && getChildFragmentManager().findFragmentByTag("qgis_feature_attributes_dialog") != null) {
            qgisFeatureAttributesContainer.setVisibility(View.VISIBLE);
        }

        // Restore stakeout panel visibility if its fragment is already attached.
        stakeOutContainer = v.findViewById(R.id.stake_out_container);
        if (stakeOutContainer != null
                && getChildFragmentManager().findFragmentByTag("stake_out") != null) {
            stakeOutContainer.setVisibility(View.VISIBLE);
            // An attached stake-out panel starts with the capture detail panel collapsed.
            gisCaptureDetailPanelExpanded = false;
        }

        long t2 = System.nanoTime();
        setupMainInfoCard();
        long t3 = System.nanoTime();
        setupGridMap();
        long t4 = System.nanoTime();
        // Only the OSM and Google modes set up a map here; any other mode leaves the map
        // uninitialized.
        if (getCurrentBaseMapMode() == BaseMapController.Mode.OSM) {
            ensureOsmMapInitialized(v);
        } else if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE) {
            requestGoogleMapSetupDeferred(v);
        }
        long t5 = System.nanoTime();
        setupControlButtons();
        long t6 = System.nanoTime();
        setupGisUi(v);
        long t7 = System.nanoTime();

        updateTopInfoPanelVisibility();
        // INVISIBLE rather than GONE keeps the grid's layout space before the track panel
        // visibility is applied.
        trackGridView.setVisibility(View.INVISIBLE);
        updateTrackPanelVisibility();
        long t8 = System.nanoTime();

        // Start loading the QGIS project features asynchronously.
        loadQgisProjectFeaturesAsync();
        long t9 = System.nanoTime();
        restoreStakeOutPanel();
        long t10 = System.nanoTime();
        // Nanosecond deltas are divided down to whole milliseconds, so steps under 1 ms log as 0.
        AppLogger.d("GnssMapFragment", "onCreateView loadQgisAsyncKickoff=" + ((t9 - t8) / 1_000_000)
                + "ms restoreStakeOutPanel=" + ((t10 - t9) / 1_000_000) + "ms");

        AppLogger.d("GnssMapFragment", "onCreateView timing(ms): inflate=" + ((t1 - t0) / 1_000_000)
                + " findViews+misc=" + ((t2 - t1) / 1_000_000)
                + " mainInfoCard=" + ((t3 - t2) / 1_000_000)
                + " gridMap=" + ((t4 - t3) / 1_000_000)
                + " mapSdkInit=" + ((t5 - t4) / 1_000_000)
                + " controlButtons=" + ((t6 - t5) / 1_000_000)
                + " gisUi=" + ((t7 - t6) / 1_000_000)
                + " topPanel+trackPanel=" + ((t8 - t7) / 1_000_000)
                + " loadQgisAsyncKickoff+stakeOut=" + ((t10 - t8) / 1_000_000)
                + " total=" + ((t10 - t0) / 1_000_000));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the view lifecycle and active only while RESUMED, so re-adding it on every view
        // creation does not stack menu providers.
        requireActivity().addMenuProvider(terminalMenuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    private void setupGisUi(View v) {
        long t0 = System.nanoTime();
        btnGisTypePoint = v.findViewById(R.id.btn_gis_type_point);
        btnGisTypeLine = v.findViewById(R.id.btn_gis_type_line);
        btnGisTypePolygon = v.findViewById(R.id.btn_gis_type_polygon);
        btnGisTypeTrack = v.findViewById(R.id.btn_gis_type_track);
        btnGisLayerVisibility = v.findViewById(R.id.btn_gis_layer_visibility);
        gisCaptureDetailPanel = v.findViewById(R.id.gis_capture_detail_panel);
        gisDetailLine1 = v.findViewById(R.id.gis_detail_line1);
        gisDetailLine2 = v.findViewById(R.id.gis_detail_line2);
        gisDetailLine2Quality = v.findViewById(R.id.gis_detail_line2_quality);
        gisDetailLine3 = v.findViewById(R.id.gis_detail_line3);
        btnGisFeatureInfoClose = v.findViewById(R.id.btn_gis_feature_info_close);
        btnGisFeatureInfoClose.setOnClickListener(x -> clearQgisFeatureInfoSelection());
        btnGisStart = v.findViewById(R.id.btn_gis_start);
        btnGisManage = v.findViewById(R.id.btn_gis_manage);
        btnGisStartIcon = v.findViewById(R.id.btn_gis_start_icon);
        btnGisManageIcon = v.findViewById(R.id.btn_gis_manage_icon);
        btnGisCancel = v.findViewById(R.id.btn_gis_cancel);
        btnGisAddPt = v.findViewById(R.id.btn_gis_add_pt);
        btnGisVertices = v.findViewById(R.id.btn_gis_vertices);
        btnGisUndo = v.findViewById(R.id.btn_gis_undo);
        gisContextActionsScroll = v.findViewById(R.id.gis_context_actions_scroll);
        long t1 = System.nanoTime();

        // Runs before the listeners are wired so the restored layer sets the initial button state.
        // Listeners wired afterwards do not fire on restore.
        restoreSelectedQgisLayer();
        long t2 = System.nanoTime();

        // Geometry type cannot change while a capture workflow is active. Feature info and any
        // pending point-source choice are cleared before the new type is set, persisted and
        // reflected in the UI. The controller must be non-null at this point.
        btnGisTypePoint.setOnClickListener(x -> {
            if (isQgisWorkflowActive()) return;
            if (qgisFeatureInfoActive) clearQgisFeatureInfoSelection();
            cancelQgisPointSourceSelection();
            qgisFeatureWorkflowController.setSelectedGeometryType(RtkProjectLayer.GeometryType.POINT);
            persistSelectedQgisLayer();
            updateGisTypeButtons();
            updateGisModeControls();
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
        });
        btnGisTypeLine.setOnClickListener(x -> {
            if (isQgisWorkflowActive()) return;
            if (qgisFeatureInfoActive) clearQgisFeatureInfoSelection();
            cancelQgisPointSourceSelection();
            qgisFeatureWorkflowController.setSelectedGeometryType(RtkProjectLayer.GeometryType.LINESTRING);
            persistSelectedQgisLayer();
            updateGisTypeButtons();
            updateGisModeControls();
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
        });
        btnGisTypePolygon.setOnClickListener(x -> {
            if (isQgisWorkflowActive()) return;
            if (qgisFeatureInfoActive) clearQgisFeatureInfoSelection();
            cancelQgisPointSourceSelection();
            qgisFeatureWorkflowController.setSelectedGeometryType(RtkProjectLayer.GeometryType.POLYGON);
            persistSelectedQgisLayer();
            updateGisTypeButtons();
            updateGisModeControls();
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
        });
        // Track capture is modelled as the fixed "rtk_track" layer. Persisting the choice and
        // refreshing labels happen inside applyQgisLayerContext, and only in QGIS project mode.
        btnGisTypeTrack.setOnClickListener(x -> {
            if (isQgisWorkflowActive()) return;
            if (qgisFeatureInfoActive) clearQgisFeatureInfoSelection();
            cancelQgisPointSourceSelection();
            applyQgisLayerContext("rtk_track");
        });
        btnGisLayerVisibility.setOnClickListener(x -> showQgisLayerVisibilityDialog());
        btnGisStart.setOnClickListener(x -> toggleGisCollection());
        // The manage button opens either the workflow actions picker or the feature manager, with
        // the same choice as the icon variant below.
        btnGisManage.setOnClickListener(x -> {
            if (shouldUseQgisWorkflowActionsPicker()) {
                showQgisWorkflowActionsPickerDialog();
            } else {
                openQgisFeatureManager();
            }
        });
        // Icon variants are optional in the layout, so they are null-checked while the text
        // buttons are not.
        if (btnGisStartIcon != null) {
            btnGisStartIcon.setOnClickListener(x -> toggleGisCollection());
        }
        if (btnGisManageIcon != null) {
            btnGisManageIcon.setOnClickListener(x -> {
                if (shouldUseQgisWorkflowActionsPicker()) {
                    showQgisWorkflowActionsPickerDialog();
                } else {
                    openQgisFeatureManager();
                }
            });
        }
        btnGisCancel.setOnClickListener(x -> cancelQgisCollection());
        btnGisAddPt.setOnClickListener(x -> addGisPoint());
        btnGisVertices.setOnClickListener(x -> openQgisVertexMenu());
        btnGisUndo.setOnClickListener(x -> undoGisPoint());
        long t3 = System.nanoTime();

        updateGisTypeButtons();
        updateGisModeControls();
        updateGisUiVisibility();
        long t4 = System.nanoTime();

        // Refresh GIS controls when the connection state changes
        RtkApplication.getInstance().getIsConnected()
                .observe(getViewLifecycleOwner(), ok -> updateGisUiVisibility());

        // Fix quality changes also affect the GIS controls
        RtkApplication.getInstance().getQuality()
                .observe(getViewLifecycleOwner(), q -> updateGisUiVisibility());
        long t5 = System.nanoTime();

        AppLogger.d("GnssMapFragment", "setupGisUi timing(ms): findViews=" + ((t1 - t0) / 1_000_000)
                + " restoreSelectedQgisLayer=" + ((t2 - t1) / 1_000_000)
                + " listenerWiring=" + ((t3 - t2) / 1_000_000)
                + " initialCheck=" + ((t4 - t3) / 1_000_000)
                + " liveDataObserve=" + ((t5 - t4) / 1_000_000)
                + " total=" + ((t5 - t0) / 1_000_000));
    }

    private void restoreSelectedQgisLayer() {
        // No-op outside QGIS project mode or before the session manager exists.
        if (!isCurrentQgisProjectMode() || qgisProjectSessionManager == null) return;
        RtkProject project = qgisProjectSessionManager.getCurrentProject();
        applyQgisLayerContext(qgisProjectSessionManager.getSelectedLayerName(project));
    }

    private void persistSelectedQgisLayer() {
        if (!isCurrentQgisProjectMode() || qgisProjectSessionManager == null) return;
        qgisProjectSessionManager.setSelectedLayerName(qgisProjectSessionManager.getCurrentProject(), getSelectedQgisLayerName());
    }

    private void applyQgisLayerContext(String layerName) {
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.applyLayerContext(layerName);
        }
        updateGisTypeButtons();
        updateGisModeControls();
        // Outside QGIS project mode the layer context changes buttons only and nothing is
        // persisted.
        if (isCurrentQgisProjectMode()) {
            persistSelectedQgisLayer();
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
        }
    }

    private String getStorageRootPath() {
        String rawPath = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("save_log_path", getDefaultSavePath());
        return normalizeStorageRootPath(rawPath);
    }

    private String normalizeStorageRootPath(String rawPath) {
        // A null, empty or whitespace-only preference falls back to the default save path instead
        // of resolving to the working directory.
        if (rawPath == null || rawPath.trim().isEmpty()) {
            return getDefaultSavePath();
        }

        // The path is trimmed before use; a relative value is made absolute against the process
        // working directory.
        File path2 = new File(rawPath.trim());
        String leaf = path2.getName();
        // A configured path ending in a data subfolder name (RTKData, raw, log or trace, any case)
        // is lifted to its parent, so "/sdcard/GNSS/raw" becomes the root "/sdcard/GNSS". A bare
        // "raw" has no parent and stays as its own absolute path.
        if ("RTKData".equalsIgnoreCase(leaf) || "raw".equalsIgnoreCase(leaf) || "log".equalsIgnoreCase(leaf) || "trace".equalsIgnoreCase(leaf)) {
            File parent = path2.getParentFile();
            if (parent != null) {
                return parent.getAbsolutePath();
            }
        }
        return path2.getAbsolutePath();
    }

    // -------------------------------------------------------------------------
    // GIS toolbar visibility
    // -------------------------------------------------------------------------

    private void updateGisUiVisibility() {
        // Called from LiveData observers and layout events, so it must tolerate running after the
        // view is gone.
        if (!isFragmentUiActive()) return;
        // Skips calls made before setupGisUi has bound the buttons.
        if (btnGisStart == null || btnGisTypePoint == null) return;
        updateCapsuleToolbarVisibility();
        // GIS controls exist only while a QGIS project is loaded; with no project every capture
        // control is hidden in the else branch.
        if (lastLoadedQgisProjectPath != null) {
            boolean attrOpen = isQgisFeatureAttributesPanelVisible();
            if (gisToolbar != null) {
                // The toolbar shows only after the user reveals it, and never while the feature
                // attributes panel is open.
                gisToolbar.setVisibility(gisToolbarRevealed && !attrOpen ? View.VISIBLE : View.GONE);
            }
            boolean rtkReady = isQgisCaptureDeviceConnected();
            // Besides refreshing the cached position, this call's result is the fix-quality gate
            // for the detail panel and the primary action.
            boolean fixQualityOk = refreshCurrentGisPositionCache();
            int childVis = attrOpen ? View.GONE : View.VISIBLE;
            btnGisTypePoint.setVisibility(childVis);
            btnGisTypeLine.setVisibility(childVis);
            btnGisTypePolygon.setVisibility(childVis);
            if (btnGisTypeTrack != null) btnGisTypeTrack.setVisibility(childVis);
            if (btnGisLayerVisibility != null) btnGisLayerVisibility.setVisibility(childVis);
            // In project mode the text start button always stays hidden and only the icon variant
            // can show. Its enabled state below is still kept in step with the icon.
            btnGisStart.setVisibility(View.GONE);
            if (btnGisStartIcon != null) btnGisStartIcon.setVisibility(childVis);
            updateQgisCaptureActionLabels();
            updateGisModeControls();

            if (gisCaptureDetailPanel != null) {
                // The detail panel yields to the attributes panel; otherwise its content depends
                // on the current fix quality.
                if (attrOpen) {
                    gisCaptureDetailPanel.setVisibility(View.GONE);
                } else {
                    updateQgisCaptureDetailPanel(fixQualityOk);
                }
            }

            // Enabled state is applied even when the controls are hidden, so they are correct the
            // moment they reappear.
            boolean canCapture = shouldEnableQgisPrimaryAction(rtkReady, fixQualityOk);
            btnGisStart.setEnabled(canCapture);
            // Disabled capture is dimmed to 45% opacity, since a disabled icon alone gives little
            // visual cue.
            btnGisStart.setAlpha(canCapture ? 1.0f : 0.45f);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setEnabled(canCapture);
                btnGisStartIcon.setAlpha(canCapture ? 1.0f : 0.45f);
            }

            updateQgisPointCaptureSourceUi();
        } else {
            // The manage, cancel, vertex, add-point and undo controls are hidden here. In the
            // project branch they are not set directly and follow updateGisModeControls.
            if (gisToolbar != null) gisToolbar.setVisibility(View.GONE);
            btnGisTypePoint.setVisibility(View.GONE);
            btnGisTypeLine.setVisibility(View.GONE);
            btnGisTypePolygon.setVisibility(View.GONE);
            if (btnGisTypeTrack != null) btnGisTypeTrack.setVisibility(View.GONE);
            if (btnGisLayerVisibility != null) btnGisLayerVisibility.setVisibility(View.GONE);
            btnGisStart.setVisibility(View.GONE);
            if (btnGisStartIcon != null) btnGisStartIcon.setVisibility(View.GONE);
            if (btnGisManage != null) btnGisManage.setVisibility(View.GONE);
            if (btnGisManageIcon != null) btnGisManageIcon.setVisibility(View.GONE);
            if (btnGisCancel != null) btnGisCancel.setVisibility(View.GONE);
            if (btnGisVertices != null) btnGisVertices.setVisibility(View.GONE);
            btnGisAddPt.setVisibility(View.GONE);
            btnGisUndo.setVisibility(View.GONE);
        }
    }

}
