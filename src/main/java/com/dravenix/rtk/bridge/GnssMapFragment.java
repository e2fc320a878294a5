package com.dravenix.rtk.bridge;

import android.content.ServiceConnection;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.map.BaseMapController;
import com.dravenix.rtk.bridge.map.GoogleMapOverlayManager;
import com.dravenix.rtk.bridge.map.GridCoordinateContext;
import com.dravenix.rtk.bridge.map.GridProjectionState;
import com.dravenix.rtk.bridge.map.GridViewportFollowState;
import com.dravenix.rtk.bridge.map.MapOverlayManager;
import com.dravenix.rtk.bridge.map.ProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.TrackGridQgisRenderer;
import com.dravenix.rtk.bridge.project.FeatureVisibilityPreferenceStore;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureReader;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisFeatureWriter;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.view.GnssStatusCardView;
import com.dravenix.rtk.bridge.view.MainInfoToggleButton;
import com.dravenix.rtk.bridge.view.TrackGridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.util.Timer;
import org.osmdroid.views.MapView;

/**
 * This map screen receives serial data, GNSS runtime state, track recording events and COGO panel
 * callbacks, and it binds to SerialService.
 */
public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

  // Position and fix state taken when a feature photo is requested
  private static final class QgisPhotoSnapshot {
    final double latitude;
    final double longitude;
    final double altitude;
    final int satellites;
    final int quality;
    final long timestampMillis;

    QgisPhotoSnapshot(double latitude, double longitude, double altitude, int satellites, int quality,
        long timestampMillis) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.altitude = altitude;
      this.satellites = satellites;
      this.quality = quality;
      this.timestampMillis = timestampMillis;
    }
  }

  private static final String TAG = "GnssMapFragment";
  private static final boolean outdebug = false;

  /**
   * The first-fix zoom is kept below the maximum zoom of 20.
   */
  private static final double FIRST_FIX_MAP_ZOOM = 19.5;
  private static final double MAX_MAP_ZOOM = 20.0;
  private static final long LIVE_TRACK_REDRAW_INTERVAL_MS = 1000L;
  /**
   * This id is negative, so it can never match an id the visibility listener accepts, because that
   * listener ignores ids below zero.
   */
  private static final long LIVE_TRACK_FEATURE_ID = Long.MIN_VALUE;
  private static final long QGIS_STATUS_MESSAGE_DURATION_MS = 2500L;

  private static final String ACTION_CAPTURE_SOURCE_COGO = "capture_source_cogo";
  private static final String ACTION_CAPTURE_SOURCE_MANUAL = "capture_source_manual";
  private static final String ACTION_CAPTURE_SOURCE_MAP = "capture_source_map";
  private static final String ACTION_CAPTURE_SOURCE_RTK = "capture_source_rtk";
  private static final String ACTION_WORKFLOW_ADD_RTK = "workflow_add_rtk";
  private static final String ACTION_WORKFLOW_CANCEL = "workflow_cancel";
  private static final String ACTION_WORKFLOW_COGO = "workflow_cogo";
  private static final String ACTION_WORKFLOW_MAP = "workflow_map";
  private static final String ACTION_WORKFLOW_UNDO = "workflow_undo";
  private static final String ACTION_WORKFLOW_VERTICES = "workflow_vertices";
  private static final String REQUEST_QGIS_CAPTURE_SOURCE_PICK = "qgis_capture_source_pick";
  private static final String REQUEST_QGIS_WORKFLOW_ACTION_PICK = "qgis_workflow_action_pick";

  /**
   * The ordinal of each constant is saved in the instance state bundle, so the declaration order
   * must stay fixed.
   */
  private enum Connected { False, Pending, True }

  // UI components - core NMEA display
  private SerialService service;
  private GnssStatusCardView gnssStatusCardView;
  private View nmeaContainer;
  private View mainInfoCard;
  private TextView mainInfoCompactText;
  private MainInfoToggleButton mainInfoToggle;
  private GNSSData gnssData;
  /**
   * The state starts as EMPTY rather than null, so it can be read before the first update.
   */
  private SerialService.GnssRuntimeState latestGnssRuntimeState = SerialService.GnssRuntimeState.EMPTY;
  private UnitSettings unitSettings;


  // Timers
  private Timer uiUpdateTimer;

  // Map-related UI elements
  private View googleMapContainer;
  private MapView mapView;
  private GoogleMap googleMap;
  private GoogleMapOverlayManager googleMapOverlayManager;
  private TrackGridQgisRenderer trackGridQgisRenderer;
  private MapHeightManager mapHeightManager;
  

  private TrackGridView trackGridView;
  private View gridZoomContainer;
  private ImageView gridZoomInButton;
  private ImageView gridZoomOutButton;

  private final GridProjectionState gridProjectionState = new GridProjectionState();

  private final GridViewportFollowState gridViewportFollowState = new GridViewportFollowState();

  private final GridCoordinateContext gridCoordinateContext = new GridCoordinateContext() {
    @Override
    public boolean hasTrackOrigin() {
      return hasTrackOrigin;
    }

    @Override
    public double[] getTrackOriginPos() {
      // A copy is returned so callers cannot alter the stored origin; with no origin the result is
      // null rather than a stale or zero array.
      return hasTrackOrigin ? trackOriginPos.clone() : null;
    }

    @Override
    public double[] getTrackOriginEcef() {
      // This is also a copy and also null when there is no origin, matching getTrackOriginPos.
      return hasTrackOrigin ? trackOriginEcef.clone() : null;
    }
  };

  private ProjectBaseMapViewport gridBaseMapViewport;
  private ProjectBaseMapViewport googleBaseMapViewport;
  private ProjectBaseMapViewport osmBaseMapViewport;
  private SupportMapFragment googleMapFragment;

  private boolean osmMapResumed;

  private BaseMapController baseMapController;

  private TextView osmAttribution;
  private ImageView recenterButton;
  private View recenterChip;
  
  private TextView tvCoordOverlay;

  // Log toggle button
  private View btnLogData;
  private View viewLogIndicator;

  // Data tracking variables
  private long lastReceive_forwardTime = 0;
  private boolean forwardOnly = false;

  private long lastHeartbeatRxCount = 0;
  private long lastHeartbeatPppReceivedAt = 0;
  private NtripConnectManager.NtripConfig ntripConfig = null;

  private Connected connected = Connected.False;
  private boolean initialStart = true;
  private boolean logEnabled = false;
  private boolean isLogging = false;

  private DeviceOperatingMode currentDeviceOperatingMode = DeviceOperatingMode.ROVER;

  private boolean hasTrackOrigin = false;

  /**
   * These are fixed three-element buffers that are reused in place; they hold meaningful values
   * only while hasTrackOrigin is true.
   */
  private final double[] trackOriginPos = new double[3];
  private final double[] trackOriginEcef = new double[3];

  private long lastTrackPointTime = 0;
  private long lastTrackHistoryTimestampLoaded = 0;

 
  private int lastKnownQuality = 0;
  private boolean mainInfoCollapsed = false;

  private MapOverlayManager mapOverlayManager;

  // Unix Socket data source
  private LocalSocket unixSocket = null;
  private boolean isUnixSocketConnected = false;

  private boolean pendingNewline = false;
  private String newline = "\r\n";

  private FeatureVisibilityPreferenceStore featureVisibilityPreferenceStore;

  private QgisProjectSessionManager qgisProjectSessionManager;

  private QgisFeatureReader qgisFeatureReader;

  private QgisFeatureEditor qgisFeatureEditor;

  private QgisFeatureWriter qgisFeatureWriter;

  private QgisFeatureWorkflowController qgisFeatureWorkflowController;

  private QgisLayerController qgisLayerController;

  private String lastLoadedQgisDataSignature;
  private String lastLoadedQgisProjectPath;
  private boolean qgisProjectFeaturesLoaded = false;
  private long qgisFeatureLoadRequestToken = 0L;
  private QgisFeatureRecord pendingQgisFeatureFocus;
  private boolean qgisFeatureInfoActive = false;

  private View capsuleToolbar;
  private View gisToolbarToggleChip;
  private View gisToolbar;
  private Button btnGisStart;
  private Button btnGisCancel;
  private Button btnGisUndo;

  private Button btnGisAddPt;

  private Button btnGisManage;
  private Button btnGisVertices;

  private View btnGisTypePoint;
  private View btnGisTypeLine;
  private View btnGisTypePolygon;
  private View btnGisTypeTrack;

  private View btnGisLayerVisibility;

  private AppCompatImageButton btnGisStartIcon;
  private AppCompatImageButton btnGisManageIcon;
  private View gisCaptureDetailPanel;
  private boolean gisCaptureDetailPanelExpanded = true;
  private View gisContextActionsScroll;
  private TextView gisDetailLine1;
  private TextView gisDetailLine2;
  private TextView gisDetailLine2Quality;
  private TextView gisDetailLine3;
  private View cogoContainer;
  private View cogoMapAnchor;
  private View cogoChip;
  private boolean cogoMapPickActive;
  private View gisPointMapPickBar;
  private TextView gisPointMapPickStatus;
  private View btnGisMapPickCancel;
  private View btnGisMapPickGet;
  private View btnGisFeatureInfoClose;
  private View qgisFeatureAttributesContainer;
  private View stakeOutContainer;

  private boolean gisToolbarRevealed = false;
  private boolean qgisPointMapPickActive;
  private boolean qgisPointSourceChooserVisible;
  private boolean qgisRestoreSourceChooserAfterCogoClose;
  private SerialService.BaseStationPosition qgisCaptureBasePosition;
  private boolean qgisCaptureBasePositionLocked;
  private String transientQgisStatusMessage;

  // Point averaging accumulators
  private boolean qgisAveragingActive = false;
  private int qgisAverageSampleCount = 0;
  private double qgisAverageLatSum = 0.0;
  private double qgisAverageLonSum = 0.0;
  private double qgisAverageAltSum = 0.0;

  private File pendingQgisPhotoFile;
  private QgisPhotoSnapshot pendingQgisPhotoSnapshot;

  /**
   * These values stay at zero until the first GNSS update arrives.
   */
  private double lastGnssLat = 0.0;
  private double lastGnssLon = 0.0;
  private double lastGnssAlt = 0.0;
  private int lastGnssQuality = 0;
  private float lastGnssHdop = 0.0f;
  private float lastGnssPdop = 0.0f;
  private int lastGnssNumSats = 0;
  private float lastGnssHorizontalAccuracy = 0.0f;
  private long lastGnssTimestamp = 0L;

  
  // live track redraw
  private boolean liveTrackRedrawScheduled = false;
  private boolean liveTrackOverlayVisible = false;
  private boolean liveTrackRecordingObserved = false;
  /**
   * The redraw is kept as a single Runnable instance so the same object can be both posted and
   * removed from a handler.
   */
  private final Runnable liveTrackRedrawRunnable = this::performLiveTrackRedraw;
  private boolean googleMapSetupRequested = false;
  private int mapViewGeneration = 0;

  /**
   * The listener is kept in a field so the same instance can be removed later; any layout change
   * of the position card recomputes the scale indicator inset.
   */
  private final View.OnLayoutChangeListener positionCardLayoutChangeListener =
      (View v, int left, int top, int right, int bottom,
       int oldLeft, int oldTop, int oldRight, int oldBottom) -> updateGridScaleIndicatorInset();

  // Camera result for a feature photo; the pending capture is cleared whether or not a picture was taken
  private final ActivityResultLauncher<Uri> takeQgisPhotoLauncher = registerForActivityResult(
      new ActivityResultContracts.TakePicture(), saved -> {
        // The photo is processed only when the camera reports a saved file and both the file and
        // the snapshot are still pending.
        if (saved && pendingQgisPhotoSnapshot != null && pendingQgisPhotoFile != null) {
          processCapturedQgisPhoto(pendingQgisPhotoFile, pendingQgisPhotoSnapshot);
        }
        clearPendingQgisPhotoCapture();
      });

  /**
   * The message is cleared before the status is refreshed, so the refresh shows the normal capture
   * status again.
   */
  private final Runnable clearTransientQgisStatusRunnable = () -> {
    transientQgisStatusMessage = null;
    updateQgisCaptureStatus();
  };

  private final MenuProvider terminalMenuProvider = new MenuProvider() {
    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_gnss_map, menu);
      MenuItem item = menu.findItem(R.id.action_log_data);
      // Without an action view the log button stays unbound and setupLogButton is not called.
      if (item != null && item.getActionView() != null) {
        btnLogData = item.getActionView().findViewById(R.id.btn_log_data);
        viewLogIndicator = item.getActionView().findViewById(R.id.view_log_indicator);
        setupLogButton();
      }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
      // Returning false leaves every item selection to other handlers.
      return false;
    }
  };

  /**
   * This handler is bound to the main looper, so work posted from any thread runs on the UI
   * thread.
   */
  private final Handler mainLooper = new Handler(Looper.getMainLooper());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updateGnssMapTitle();
    
    if (savedInstanceState != null) {
      // The state is stored and restored as an enum ordinal, so reordering or removing Connected
      // constants changes what a saved value means, and an index outside the array throws.
      int connectedIndex = savedInstanceState.getInt("connected", Connected.False.ordinal());
      connected = Connected.values()[connectedIndex];
    }

    // The forward-only preference is read once here; later changes take effect only on the next
    // creation.
    forwardOnly = PreferenceManager.getDefaultSharedPreferences(requireContext())
        .getBoolean("forward_only", false);
    // The forward timer starts at creation, so elapsed time is measured from this point and not
    // from zero.
    lastReceive_forwardTime = System.currentTimeMillis();
    qgisProjectSessionManager = new QgisProjectSessionManager(requireContext());
    qgisFeatureReader = new QgisFeatureReader(requireContext());
    qgisFeatureEditor = new QgisFeatureEditor(requireContext());
    qgisFeatureWriter = new QgisFeatureWriter(requireContext());
    qgisFeatureWorkflowController = new QgisFeatureWorkflowController();
    qgisLayerController = new QgisLayerController();
    featureVisibilityPreferenceStore = new FeatureVisibilityPreferenceStore(requireContext());
    // This must follow the creation of qgisLayerController, which the controller receives.
    baseMapController = new BaseMapController(qgisLayerController, loadSavedBaseMapMode());

    // These listeners use this fragment as lifecycle owner, so results are delivered only while it
    // is at least started. Results sent through the parent fragment manager are posted to the main
    // looper, while those from child fragments run directly.
    getParentFragmentManager().setFragmentResultListener(
        "qgis_edit_geometry", this, (requestKey, result) -> {
          String layerName = result.getString("layer_name");
          long featureId = result.getLong("feature_id", -1L);
          // Handling is posted to the main looper, so the UI and workflow state are changed only
          // on the main thread.
          runOnMainLooper(() -> {
            // A request that arrives during an active capture or edit is refused, so the
            // in-progress draft is never replaced.
            if (isQgisWorkflowActive()) {
              status("Finish or cancel current capture first");
              return;
            }
            QgisFeatureRecord feature = reloadCurrentQgisFeature(layerName, featureId);
            if (feature == null) {
              status("Feature not found for geometry edit");
              return;
            }
            // The layer context is switched before the edit, focus or stake out starts, so that
            // step runs against the feature's own layer.
            applyQgisLayerContext(layerName);
            beginQgisGeometryEdit(feature);
          });
        });

    getParentFragmentManager().setFragmentResultListener(
        "qgis_focus_feature", this, (requestKey, result) -> {
          String layerName = result.getString("layer_name");
          long featureId = result.getLong("feature_id", -1L);
          runOnMainLooper(() -> {
            if (isQgisWorkflowActive()) {
              status("Finish or cancel current capture first");
              return;
            }
            QgisFeatureRecord feature = reloadCurrentQgisFeature(layerName, featureId);
            if (feature == null) {
              status("Feature not found on map");
              return;
            }
            applyQgisLayerContext(layerName);
            focusQgisFeatureOnMap(feature);
          });
        });

    getParentFragmentManager().setFragmentResultListener(
        "qgis_stake_out", this, (requestKey, result) -> {
          String layerName = result.getString("layer_name");
          long featureId = result.getLong("feature_id", -1L);
          runOnMainLooper(() -> {
            if (isQgisWorkflowActive()) {
              status("Finish or cancel current capture first");
              return;
            }
            // The receiver check runs before the feature lookup, so stake out fails early when no
            // GNSS device is connected.
            if (!isQgisCaptureDeviceConnected()) {
              status("Connect a GNSS receiver to stake out");
              return;
            }
            QgisFeatureRecord feature = reloadCurrentQgisFeature(layerName, featureId);
            if (feature == null) {
              status("Feature not found for stake out");
              return;
            }
            applyQgisLayerContext(layerName);
            showStakeOutPanel(feature);
          });
        });

    getParentFragmentManager().setFragmentResultListener(
        "qgis_feature_changed", this, (requestKey, result) -> {
          String layerName = result.getString("layer_name");
          long featureId = result.getLong("feature_id", -1L);
          boolean deleted = result.getBoolean("feature_deleted", false);
          runOnMainLooper(() -> {
            if (isQgisWorkflowActive()) {
              status("Finish or cancel current capture first");
              return;
            }
            // With no layer name the current layer context is kept and only the reload happens.
            if (layerName != null) {
              applyQgisLayerContext(layerName);
            }
            // Features are reloaded before the lookup so the changed feature is found in the fresh
            // data rather than the old copy.
            loadQgisProjectFeatures(true);
            // A deleted feature is not looked up, so the map is not focused on it.
            if (!deleted) {
              QgisFeatureRecord feature = findCurrentQgisFeature(layerName, featureId);
              if (feature != null) {
                focusQgisFeatureOnMap(feature);
              }
            }
            updateQgisCaptureStatus();
          });
        });

    getParentFragmentManager().setFragmentResultListener(
        "qgis_feature_visibility_changed", this, (requestKey, result) -> {
          String layerName = result.getString("layer_name");
          long featureId = result.getLong("feature_id", -1L);
          boolean visible = result.getBoolean("feature_visible", true);
          runOnMainLooper(() -> {
            // A missing layer name or an absent id, which defaults to -1, leaves visibility
            // unchanged.
            if (layerName == null || featureId < 0 || qgisLayerController == null) {
              return;
            }
            qgisLayerController.setFeatureVisible(layerName, featureId, visible);
          });
        });

    getChildFragmentManager().setFragmentResultListener(
        "qgis_feature_attributes_save", this, (requestKey, result) -> {
          // A save with no geometry draft resets the capture UI instead of writing a feature
          // without geometry.
          if (qgisFeatureWorkflowController == null
              || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            resetQgisCaptureUi();
            return;
          }
          saveCurrentQgisFeature(QgisFeatureAttributes.fromBundle(result));
        });

    getChildFragmentManager().setFragmentResultListener(
        "qgis_feature_attributes_cancel", this, (requestKey, result) -> resetQgisCaptureUi());

    getParentFragmentManager().setFragmentResultListener(
        REQUEST_QGIS_CAPTURE_SOURCE_PICK, this, (requestKey, result) -> {
          // A cancelled pick ends the point source selection without capturing a point.
          if (result.getBoolean("cancelled", false)) {
            cancelQgisPointSourceSelection();
            return;
          }
          String actionId = result.getString("action_id");
          // The chooser is marked hidden before the chosen action runs, so the action and any UI
          // refresh it triggers see the chooser as closed.
          qgisPointSourceChooserVisible = false;
          if (ACTION_CAPTURE_SOURCE_RTK.equals(actionId)) {
            captureQgisPointFromRtk();
          } else if (ACTION_CAPTURE_SOURCE_MAP.equals(actionId)) {
            beginQgisPointMapPick();
          } else if (ACTION_CAPTURE_SOURCE_COGO.equals(actionId)) {
            openCogoPanel(true);
          } else if (ACTION_CAPTURE_SOURCE_MANUAL.equals(actionId)) {
            showQgisManualPointInputDialog();
          } else {
            updateGisUiVisibility();
          }
        });

    getParentFragmentManager().setFragmentResultListener(
        REQUEST_QGIS_WORKFLOW_ACTION_PICK, this, (requestKey, result) -> {
          // Cancelling the workflow menu only refreshes the UI, while cancelling the source
          // chooser also cancels the source selection.
          if (result.getBoolean("cancelled", false)) {
            updateGisUiVisibility();
            return;
          }
          String actionId = result.getString("action_id");
          if (ACTION_WORKFLOW_ADD_RTK.equals(actionId)) {
            captureQgisPointFromRtk();
          } else if (ACTION_WORKFLOW_MAP.equals(actionId)) {
            beginQgisPointMapPick();
          } else if (ACTION_WORKFLOW_COGO.equals(actionId)) {
            openCogoPanel(false);
          } else if (ACTION_WORKFLOW_VERTICES.equals(actionId)) {
            openQgisVertexMenu();
          } else if (ACTION_WORKFLOW_UNDO.equals(actionId)) {
            undoGisPoint();
          } else if (ACTION_WORKFLOW_CANCEL.equals(actionId)) {
            cancelQgisCollection();
          } else {
            updateGisUiVisibility();
          }
        });

    getChildFragmentManager().setFragmentResultListener(
        "qgis_stake_out_close", this, (requestKey, result) -> dismissStakeOutPanel());

    getChildFragmentManager().setFragmentResultListener(
        "qgis_feature_average_toggle", this, (requestKey, result) -> {
          boolean checked = result.getBoolean("checked", false);
          // Unchecking clears any averaging state. Checking starts nothing, because sampling
          // begins only on the separate start request.
          if (!checked) {
            resetQgisPointAveraging();
          }
        });
    getChildFragmentManager().setFragmentResultListener(
        "qgis_feature_average_start", this, (requestKey, result) ->
            startQgisPointAveraging());
    getChildFragmentManager().setFragmentResultListener(
        "qgis_feature_take_photo", this, (requestKey, result) ->
            startQgisFeaturePhotoCapture());
    getChildFragmentManager().setFragmentResultListener(
        "qgis_photo_captured", this, (requestKey, result) -> {
          String photoPath = result.getString("photo_path");
          if (photoPath != null) {
            updateQgisFeaturePhotoUi(photoPath);
          }
        });

    getParentFragmentManager().setFragmentResultListener(
        "qgis_vertex_pick", this, (requestKey, result) ->
            runOnMainLooper(() -> {
              // Vertex results are valid only while a geometry edit is open and holds a draft.
              if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null
                  || qgisFeatureWorkflowController.getGeometryDraft() == null) {
                status("Open geometry edit first");
                return;
              }
              // A missing index reaches openQgisVertexActions as -1.
              openQgisVertexActions(result.getInt("vertex_index", -1));
            }));

    getParentFragmentManager().setFragmentResultListener(
        "qgis_vertex_action", this, (requestKey, result) ->
            runOnMainLooper(() -> {
              if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null
                  || qgisFeatureWorkflowController.getGeometryDraft() == null) {
                status("Open geometry edit first");
                return;
              }
              String vertexAction = result.getString("vertex_action");
              // The action is applied to the vertex currently selected in the controller, not to
              // an index carried in the result.
              int selectedIndex = qgisFeatureWorkflowController.getSelectedVertexIndex();
              handleQgisVertexAction(vertexAction, selectedIndex);
            }));
  }

}
