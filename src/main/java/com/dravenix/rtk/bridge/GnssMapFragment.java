/*
 * Hosts the main map screen: it shows live GNSS state from a bound SerialService, draws a local
 * track on one of three base maps (OSM, Google or an ENU grid), and runs capture and editing of
 * point, line and polygon features in the current QGIS project. Receiver data reaches the fragment
 * in two ways: a Timer polls the service's runtime state into the status card, the track and stake
 * out, and the service pushes updates into onGnssRuntimeStateUpdated, which feeds point averaging.
 * Capture state lives in QgisFeatureWorkflowController. Drawing goes through QgisLayerController
 * and the renderer and viewport registered per mode with BaseMapController. Other screens and
 * child panels talk back through fragment results registered in onCreate. The service is bound in
 * onAttach and synced in onServiceConnected and onResume; listeners are attached on resume and
 * removed on pause.
 */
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
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;
import com.dravenix.rtk.bridge.model.GnssEpochState;
import com.dravenix.rtk.bridge.model.gnss.GnssStateSnapshot;
import com.dravenix.rtk.bridge.utils.AppLogger;
import java.util.Map;
import java.util.TimerTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.lifecycle.Lifecycle;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.dravenix.rtk.bridge.project.QgisVertexCapture;
import org.osmdroid.util.GeoPoint;
import com.dravenix.rtk.bridge.project.QgisCaptureController;
import com.dravenix.rtk.bridge.project.RtkSurveyConstants;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.project.QgisGeometryDraft;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import com.dravenix.rtk.bridge.project.StakeOutSessionState;
import com.dravenix.rtk.bridge.utils.GeodesyUtils;
import com.google.android.gms.maps.model.LatLng;
import org.osmdroid.api.IGeoPoint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import java.io.FileOutputStream;
import android.text.SpannableString;
import android.text.Spanned;
import com.dravenix.rtk.bridge.project.GnssQualityColors;
import com.dravenix.rtk.bridge.project.GnssQualitySwatchSpan;
import com.dravenix.rtk.bridge.project.QgisFeatureInfoFormatter;
import android.view.ViewStub;
import com.dravenix.rtk.bridge.map.GoogleProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.GridProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.OsmProjectBaseMapViewport;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import com.dravenix.rtk.bridge.view.ConfigurableCardLayout;
import java.util.ArrayDeque;

/**
 * Implements the service connection, serial and runtime-state listeners, track recording listener
 * and COGO panel callback itself, so the bound service and the COGO child panel call straight into
 * this fragment; the listener registrations are added in syncStateWithService and removed in
 * onPause.
 */
public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

  // Position and fix state taken when a feature photo is requested
  private static final class QgisPhotoSnapshot {
    final double latitude;
    final double longitude;
    /**
     * Holds the selected display height from selectedDisplayHeight, so it is NaN when the fix has
     * no altitude; the footer prints whatever this holds.
     */
    final double altitude;
    final int satellites;
    final int quality;
    /**
     * Fix time when the receiver reported one, otherwise the wall clock when the photo was
     * requested; it names the photo file and is printed in the footer.
     */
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

  private static final double FIRST_FIX_MAP_ZOOM = 19.5;
  private static final double MAX_MAP_ZOOM = 20.0;
  /**
   * Delay of a scheduled live-track redraw while recording; repeated recording-change
   * notifications inside this window share one redraw because scheduleLiveTrackRedraw posts only
   * while no redraw is pending.
   */
  private static final long LIVE_TRACK_REDRAW_INTERVAL_MS = 1000L;
  /**
   * Id of the synthetic live-track record built in performLiveTrackRedraw; Long.MIN_VALUE keeps it
   * apart from the positive ids returned when features are saved, and handleQgisFeatureTap ignores
   * taps on it.
   */
  private static final long LIVE_TRACK_FEATURE_ID = Long.MIN_VALUE;
  private static final long QGIS_STATUS_MESSAGE_DURATION_MS = 2500L;

  /**
   * Action ids exchanged with ActionPickerDialogFragment; the picker builders write the same
   * literal strings as keys, so a rename must change both places or the result listeners in
   * onCreate will fall through to their default branch.
   */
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
  /**
   * Request keys under which the picker dialogs report back; each result carries either
   * cancelled=true or an action_id matching one of the constants above.
   */
  private static final String REQUEST_QGIS_CAPTURE_SOURCE_PICK = "qgis_capture_source_pick";
  private static final String REQUEST_QGIS_WORKFLOW_ACTION_PICK = "qgis_workflow_action_pick";

  /**
   * Connection state, saved by ordinal in onSaveInstanceState and restored in onCreate; only True
   * counts as connected in the capture, logging and command checks below.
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
   * Last runtime state pulled from or pushed by the service; it starts as EMPTY, which
   * getCurrentGnssRuntimeState treats as no data when the service is unbound.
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

  /**
   * Shared by the grid renderer and grid viewport created in setupGridMap; its reference is
   * cleared when the view is destroyed and when the track history is reset.
   */
  private final GridProjectionState gridProjectionState = new GridProjectionState();

  /**
   * Decides whether the grid view keeps recentering on the newest fix; focusing a feature pauses
   * following, and the recenter button resumes it.
   */
  private final GridViewportFollowState gridViewportFollowState = new GridViewportFollowState();

  /**
   * Gives the grid renderer and viewport read access to the track origin; both getters return
   * clones so callers cannot move the fragment's origin, and both return null until appendPoint
   * has set an origin.
   */
  private final GridCoordinateContext gridCoordinateContext = new GridCoordinateContext() {
    @Override
    public boolean hasTrackOrigin() {
      return hasTrackOrigin;
    }

    @Override
    public double[] getTrackOriginPos() {
      return hasTrackOrigin ? trackOriginPos.clone() : null;
    }

    @Override
    public double[] getTrackOriginEcef() {
      return hasTrackOrigin ? trackOriginEcef.clone() : null;
    }
  };

  /**
   * One viewport per base-map mode; each is registered with baseMapController when its map is
   * created and dropped again in onDestroyView.
   */
  private ProjectBaseMapViewport gridBaseMapViewport;
  private ProjectBaseMapViewport googleBaseMapViewport;
  private ProjectBaseMapViewport osmBaseMapViewport;
  private SupportMapFragment googleMapFragment;

  /**
   * Mirrors whether mapView.onResume has been called without a matching onPause, so the osmdroid
   * view's resume and pause calls stay paired across mode switches and lifecycle events.
   */
  private boolean osmMapResumed;

  /**
   * Holds the current base-map mode and the renderer and viewport registered for each mode; zoom,
   * recenter and feature focus all go through its active viewport.
   */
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
  private long lastHeartbeatSnapshotMs = 0;
  private NtripConnectManager.NtripConfig ntripConfig = null;

  private Connected connected = Connected.False;
  private boolean initialStart = true;
  private boolean logEnabled = false;
  private boolean isLogging = false;

  private DeviceOperatingMode currentDeviceOperatingMode = DeviceOperatingMode.ROVER;

  /**
   * False until the first valid position arrives; appendPoint then fixes the origin, and the east
   * and north offsets of later points are measured from it.
   */
  private boolean hasTrackOrigin = false;

  /**
   * Origin as latitude, longitude and ground ellipsoidal height, with its ECEF copy below;
   * setTrackOrigin fills both and resetTrackHistory zeroes them.
   */
  private final double[] trackOriginPos = new double[3];
  private final double[] trackOriginEcef = new double[3];

  /**
   * Timestamp of the last appended track point; a new point with the same non-zero timestamp is
   * dropped so one fix is not drawn twice.
   */
  private long lastTrackPointTime = 0;
  /**
   * High-water mark for restoreTrackHistoryFromService; only samples newer than this are replayed,
   * so calling the restore again does not duplicate points.
   */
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

  /**
   * Signature of the data file when features were last read; the async loader compares against it
   * to skip a reread when nothing on disk changed.
   */
  private String lastLoadedQgisDataSignature;
  /**
   * Path of the project whose features are loaded; a non-null value also counts as QGIS project
   * mode in isCurrentQgisProjectMode.
   */
  private String lastLoadedQgisProjectPath;
  private boolean qgisProjectFeaturesLoaded = false;
  /**
   * Bumped on every load request; an async load whose captured token no longer matches has been
   * superseded and its result is discarded.
   */
  private long qgisFeatureLoadRequestToken = 0L;
  /**
   * Feature waiting to be focused because no map viewport was ready; onMapReady focuses it once
   * the Google map arrives.
   */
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
  /**
   * Set to false while the stake out panel is shown, which hides the capture detail panel so the
   * two do not overlap.
   */
  private boolean gisCaptureDetailPanelExpanded = true;
  private View gisContextActionsScroll;
  private TextView gisDetailLine1;
  private TextView gisDetailLine2;
  private TextView gisDetailLine2Quality;
  private TextView gisDetailLine3;
  private View cogoContainer;
  private View cogoMapAnchor;
  private View cogoChip;
  /**
   * Set by the COGO panel through onCogoMapPickModeChanged; together with qgisPointMapPickActive
   * it controls the map-center anchor.
   */
  private boolean cogoMapPickActive;
  private View gisPointMapPickBar;
  private TextView gisPointMapPickStatus;
  private View btnGisMapPickCancel;
  private View btnGisMapPickGet;
  private View btnGisFeatureInfoClose;
  private View qgisFeatureAttributesContainer;
  private View stakeOutContainer;

  private boolean gisToolbarRevealed = false;
  /**
   * True while the user is aiming the map center to place a point or vertex; it shows the pick bar
   * and anchor and hides the toolbar and position card.
   */
  private boolean qgisPointMapPickActive;
  /**
   * True while the capture source picker is meant to be open; map pick and COGO clear it, and
   * cancel paths reopen or clear it.
   */
  private boolean qgisPointSourceChooserVisible;
  /**
   * Remembers whether closing COGO without applying should reopen the source picker; set when COGO
   * is opened from that picker.
   */
  private boolean qgisRestoreSourceChooserAfterCogoClose;
  /**
   * Base station position taken when the first vertex of a capture is added;
   * saveCurrentQgisFeature copies it into the feature attributes.
   */
  private SerialService.BaseStationPosition qgisCaptureBasePosition;
  /**
   * Prevents a later vertex from replacing the base position locked by the first one; cleared
   * whenever a new capture begins.
   */
  private boolean qgisCaptureBasePositionLocked;
  /**
   * Short status text shown in the detail panel's last-action slot until
   * clearTransientQgisStatusRunnable removes it.
   */
  private String transientQgisStatusMessage;

  // Point averaging accumulators
  private boolean qgisAveragingActive = false;
  /**
   * Sums since averaging started; latitude and longitude are summed in degrees and height after
   * groundEllipsoidalHeight, and the count is compared with the minimum-samples preference.
   */
  private int qgisAverageSampleCount = 0;
  private double qgisAverageLatSum = 0.0;
  private double qgisAverageLonSum = 0.0;
  private double qgisAverageAltSum = 0.0;

  /**
   * Photo file and position snapshot kept between launching the camera and its result; both are
   * set together and cleared together.
   */
  private File pendingQgisPhotoFile;
  private QgisPhotoSnapshot pendingQgisPhotoSnapshot;

  /**
   * Cache of the latest usable fix, filled by refreshCurrentGisPositionCache and the
   * appendPointFrom methods; vertices and default attributes are built from it, and a 0,0 position
   * counts as no fix in isCoordinateValid.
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
  /**
   * Records that the live overlay has been drawn or that recording was seen, so the persisted
   * track is reloaded once recording stops.
   */
  private boolean liveTrackOverlayVisible = false;
  private boolean liveTrackRecordingObserved = false;
  private final Runnable liveTrackRedrawRunnable = this::performLiveTrackRedraw;
  /**
   * Guards against creating a second SupportMapFragment while a setup request is pending or done;
   * onDestroyView clears it.
   */
  private boolean googleMapSetupRequested = false;
  /**
   * Incremented on each view creation and destruction; a Google map callback compares it with the
   * value it captured to ignore maps requested for an older view.
   */
  private int mapViewGeneration = 0;

  /**
   * Keeps the grid scale indicator above the position card as the card's height changes.
   */
  private final View.OnLayoutChangeListener positionCardLayoutChangeListener =
      (View v, int left, int top, int right, int bottom,
       int oldLeft, int oldTop, int oldRight, int oldBottom) -> updateGridScaleIndicatorInset();

  // Camera result for a feature photo; the pending capture is cleared whether or not a picture was taken
  private final ActivityResultLauncher<Uri> takeQgisPhotoLauncher = registerForActivityResult(
      new ActivityResultContracts.TakePicture(), saved -> {
        // Both values must be present; they are set together in startQgisFeaturePhotoCapture just
        // before the camera is launched.
        if (saved && pendingQgisPhotoSnapshot != null && pendingQgisPhotoFile != null) {
          processCapturedQgisPhoto(pendingQgisPhotoFile, pendingQgisPhotoSnapshot);
        }
        clearPendingQgisPhotoCapture();
      });

  /**
   * Posted by showTransientQgisStatus; clearing the message and refreshing lets the detail panel
   * fall back to its ready text.
   */
  private final Runnable clearTransientQgisStatusRunnable = () -> {
    transientQgisStatusMessage = null;
    updateQgisCaptureStatus();
  };

  /**
   * Inflates the map menu and wires the log toggle inside its action view; it is added in
   * onViewCreated tied to the view lifecycle, so it is active only while the view is resumed.
   */
  private final MenuProvider terminalMenuProvider = new MenuProvider() {
    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_gnss_map, menu);
      MenuItem item = menu.findItem(R.id.action_log_data);
      if (item != null && item.getActionView() != null) {
        btnLogData = item.getActionView().findViewById(R.id.btn_log_data);
        viewLogIndicator = item.getActionView().findViewById(R.id.view_log_indicator);
        setupLogButton();
      }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
      // Returning false leaves menu item handling to other providers or the activity.
      return false;
    }
  };

  /**
   * Main-thread handler for every delayed or cross-thread post in this fragment; its pending
   * callbacks are removed in onPause and onDestroyView.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Preference key for the number of samples point averaging collects before it finishes.
     */
    private static final String PREF_QGIS_AVERAGE_MIN_SAMPLES = "qgis_average_min_samples";
    private static final int QGIS_TRANSIENT_STATUS_DURATION_MS = 2500;
    private static final String QGIS_QUALITY_GPS = "GPS";
    private static final String QGIS_QUALITY_RTK_FLOAT = "RTK Float";
    private static final String QGIS_QUALITY_RTK_FIXED = "RTK Fixed";

  /**
   * Builds the QGIS helpers and base-map controller once per fragment instance, so they survive
   * view recreation, then registers result listeners; those on the parent manager receive results
   * from sibling screens, those on the child manager from panels hosted inside this fragment.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updateGnssMapTitle();
    
    if (savedInstanceState != null) {
      // The saved value is an ordinal of Connected; without saved state the field keeps its False
      // default.
      int connectedIndex = savedInstanceState.getInt("connected", Connected.False.ordinal());
      connected = Connected.values()[connectedIndex];
    }

    forwardOnly = PreferenceManager.getDefaultSharedPreferences(requireContext())
        .getBoolean("forward_only", false);
    lastReceive_forwardTime = System.currentTimeMillis();
    qgisProjectSessionManager = new QgisProjectSessionManager(requireContext());
    qgisFeatureReader = new QgisFeatureReader(requireContext());
    qgisFeatureEditor = new QgisFeatureEditor(requireContext());
    qgisFeatureWriter = new QgisFeatureWriter(requireContext());
    qgisFeatureWorkflowController = new QgisFeatureWorkflowController();
    qgisLayerController = new QgisLayerController();
    featureVisibilityPreferenceStore = new FeatureVisibilityPreferenceStore(requireContext());
    // Constructed with the saved mode so onCreateView already knows which map to initialize.
    baseMapController = new BaseMapController(qgisLayerController, loadSavedBaseMapMode());

    // The next handlers refuse to act while a capture is open, reload features from disk so the
    // record matches the latest saved version, and select the feature's layer before acting on it.
    getParentFragmentManager().setFragmentResultListener(
        "qgis_edit_geometry", this, (requestKey, result) -> {
          String layerName = result.getString("layer_name");
          long featureId = result.getLong("feature_id", -1L);
          // Ensures views and controllers are touched on the main thread whatever thread delivers
          // the result.
          runOnMainLooper(() -> {
            if (isQgisWorkflowActive()) {
              status("Finish or cancel current capture first");
              return;
            }
            QgisFeatureRecord feature = reloadCurrentQgisFeature(layerName, featureId);
            if (feature == null) {
              status("Feature not found for geometry edit");
              return;
            }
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
            // Stake out needs live positions, so it is refused without a connected receiver.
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

    // Sent after a feature was edited or deleted elsewhere; a missing layer name skips the layer
    // switch, and a deleted feature is not focused because it no longer exists.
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
            if (layerName != null) {
              applyQgisLayerContext(layerName);
            }
            // Forced reload so the map shows the change before the feature is looked up for focus.
            loadQgisProjectFeatures(true);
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
            // A missing name or a negative id, including the -1 default, means no usable feature,
            // so nothing changes.
            if (layerName == null || featureId < 0 || qgisLayerController == null) {
              return;
            }
            qgisLayerController.setFeatureVisible(layerName, featureId, visible);
          });
        });

    getChildFragmentManager().setFragmentResultListener(
        "qgis_feature_attributes_save", this, (requestKey, result) -> {
          // If the draft was already discarded, the UI is reset instead of writing a feature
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

    // Source picker result: cancelling clears the chooser; otherwise the chooser flag is cleared
    // before dispatch so the chosen path redraws without it, and an unknown id only refreshes the
    // toolbar.
    getParentFragmentManager().setFragmentResultListener(
        REQUEST_QGIS_CAPTURE_SOURCE_PICK, this, (requestKey, result) -> {
          if (result.getBoolean("cancelled", false)) {
            cancelQgisPointSourceSelection();
            return;
          }
          String actionId = result.getString("action_id");
          qgisPointSourceChooserVisible = false;
          if (ACTION_CAPTURE_SOURCE_RTK.equals(actionId)) {
            captureQgisPointFromRtk();
          } else if (ACTION_CAPTURE_SOURCE_MAP.equals(actionId)) {
            beginQgisPointMapPick();
          } else if (ACTION_CAPTURE_SOURCE_COGO.equals(actionId)) {
            // True so that closing COGO without applying reopens this picker.
            openCogoPanel(true);
          } else if (ACTION_CAPTURE_SOURCE_MANUAL.equals(actionId)) {
            showQgisManualPointInputDialog();
          } else {
            updateGisUiVisibility();
          }
        });

    // Workflow picker result for line and polygon captures; cancelling only refreshes the toolbar
    // and leaves the draft as it was.
    getParentFragmentManager().setFragmentResultListener(
        REQUEST_QGIS_WORKFLOW_ACTION_PICK, this, (requestKey, result) -> {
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
            // False because the workflow picker is not a source chooser, so there is nothing to
            // reopen after COGO closes.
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

    // Unchecking stops and clears averaging; checking alone changes nothing, since averaging
    // starts only on qgis_feature_average_start.
    getChildFragmentManager().setFragmentResultListener(
        "qgis_feature_average_toggle", this, (requestKey, result) -> {
          boolean checked = result.getBoolean("checked", false);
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

    // Selecting a vertex from the vertex picker opens the actions for that index; the result's -1
    // default means no vertex, which openQgisVertexActions treats as appending.
    getParentFragmentManager().setFragmentResultListener(
        "qgis_vertex_pick", this, (requestKey, result) ->
            runOnMainLooper(() -> {
              if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null
                  || qgisFeatureWorkflowController.getGeometryDraft() == null) {
                status("Open geometry edit first");
                return;
              }
              openQgisVertexActions(result.getInt("vertex_index", -1));
            }));

    // Applies the chosen action to the vertex index that openQgisVertexActions stored in the
    // controller.
    getParentFragmentManager().setFragmentResultListener(
        "qgis_vertex_action", this, (requestKey, result) ->
            runOnMainLooper(() -> {
              if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null
                  || qgisFeatureWorkflowController.getGeometryDraft() == null) {
                status("Open geometry edit first");
                return;
              }
              String vertexAction = result.getString("vertex_action");
              int selectedIndex = qgisFeatureWorkflowController.getSelectedVertexIndex();
              handleQgisVertexAction(vertexAction, selectedIndex);
            }));
  }

    /**
     * Prefers the selected profile saved as JSON; when it is empty or fails to parse, the config
     * is rebuilt from the older per-field keys, with port 2101 as default.
     */
    private void updateNtripConfig() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext());

        String selectedProfileJson = sharedPref.getString("ntrip_config_selected", "");
        if (!TextUtils.isEmpty(selectedProfileJson)) {
            try {
                ntripConfig =
                        new NtripConnectManager.NtripConfig(selectedProfileJson);
                return;
            } catch (IllegalArgumentException parseEx) {
                AppLogger.w("GnssMapFragment",
                               "Failed to parse selected correction profile, fallback to legacy prefs",
                               parseEx);
            }
        }

        String profileName = sharedPref.getString("ntrip_profile_name_selected", "");
        String host = sharedPref.getString("ntrip_host_selected", "");
        int port = sharedPref.getInt("ntrip_port_selected", 2101);
        String mountPoint = sharedPref.getString("ntrip_mount_selected", "");
        String username = sharedPref.getString("ntrip_username_selected", "");
        String password = sharedPref.getString("ntrip_password_selected", "");

        // A mount point of "TCP" in any letter case marks a raw TCP correction source; for example
        // mount "tcp" yields type TCP with an empty mount, while "RTCM3" yields type NTRIP with
        // mount "RTCM3".
        NtripConnectManager.CorrectionProfileType profileType =
            "TCP".equalsIgnoreCase(mountPoint) ? NtripConnectManager.CorrectionProfileType.TCP :
                NtripConnectManager.CorrectionProfileType.NTRIP;
        ntripConfig = new NtripConnectManager.NtripConfig(profileType,
                                                          profileName,
                                                          host,
                                                          port,
                                                                                                                    "TCP".equalsIgnoreCase(mountPoint) ? "" : mountPoint,
                                                          username,
                                                          password,
                                                          false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored by ordinal, matching the lookup in onCreate.
        savedInstanceState.putInt("connected", connected.ordinal());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Tears down everything tied to this view while keeping the fragment-level controllers; the
     * generation bump comes first so a Google map callback still pending for this view is ignored.
     */
    @Override
    public void onDestroyView() {
        mapViewGeneration++;
        if (qgisLayerController != null) {
            // Clears any COGO preview so it is not drawn by renderers about to be dropped.
            qgisLayerController.updateCogoPreview(null);
        }
        if (nmeaContainer != null) {
            nmeaContainer.removeOnLayoutChangeListener(positionCardLayoutChangeListener);
        }
        if (trackGridView != null) {
            trackGridView.setScaleIndicatorBottomInsetPx(0f);
        }
        super.onDestroyView();
        // The clear runnable touches views, so it must not run after the view is gone.
        mainHandler.removeCallbacks(clearTransientQgisStatusRunnable);
        transientQgisStatusMessage = null;
        if (mapOverlayManager != null) {
            // The OSM renderer is unregistered before its overlay manager is destroyed so the
            // controller does not keep drawing into it.
            if (baseMapController != null) {
                baseMapController.unregisterRenderer(BaseMapController.Mode.OSM);
            }
            mapOverlayManager.destroy();
            mapOverlayManager = null;
        }
        if (baseMapController != null) {
            baseMapController.unregisterViewport(BaseMapController.Mode.OSM);
        }
        osmBaseMapViewport = null;
        if (baseMapController != null) {
            baseMapController.unregisterRenderer(BaseMapController.Mode.GRID);
            baseMapController.unregisterViewport(BaseMapController.Mode.GRID);
        }
        trackGridQgisRenderer = null;
        gridBaseMapViewport = null;
        gridProjectionState.clearReference();
        if (mapView != null) {
            mapView.onDetach();
        }
        osmMapResumed = false;
        if (baseMapController != null) {
            baseMapController.unregisterRenderer(BaseMapController.Mode.GOOGLE);
            baseMapController.unregisterViewport(BaseMapController.Mode.GOOGLE);
        }
        // Removal may happen after state was saved, so state loss is allowed instead of throwing.
        if (googleMapFragment != null) {
            getChildFragmentManager()
                .beginTransaction()
                .remove(googleMapFragment)
                .commitAllowingStateLoss();
        }
        googleMapOverlayManager = null;
        googleMap = null;
        googleMapFragment = null;
        googleMapSetupRequested = false;
        googleBaseMapViewport = null;
        // The next view starts without an origin and reloads all service history from the
        // beginning.
        hasTrackOrigin = false;
        lastTrackHistoryTimestampLoaded = 0;
    }

    @Override
    public void onDestroy() {
        // The service is stopped only when the activity is finishing, so a configuration change
        // keeps it running.
        if (getActivity().isFinishing()) {
            getActivity().stopService(new Intent(getActivity(), SerialService.class));
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateGnssMapTitle();
        updateNtripConfig();
        // Already bound: listeners are attached again; otherwise the service is also started so it
        // is not tied only to this binding.
        if (service != null) {
            service.attach(this);
            service.addGnssRuntimeStateListener(this);
        } else {
            requireActivity().startService(new Intent(getActivity(), SerialService.class));
        }
        syncUiUpdateTimerState();
    }

    /**
     * Cancels any running timer first so only one polling loop exists, then polls from time zero
     * at Constants.UI_UPDATE_INTERVAL.
     */
    private void startUiUpdateTimer() {
        if (uiUpdateTimer != null) {
            uiUpdateTimer.cancel();
        }
        
        uiUpdateTimer = new Timer();
        uiUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, where the fragment may already be detached.
                if (getActivity() == null) return;
                
                getActivity().runOnUiThread(() -> {
                    // Checked again on the UI thread because the view may have been destroyed
                    // after the post.
                    if (!isFragmentUiActive()) {
                        return;
                    }

                    if (service != null) {
                        // The pulled state is cached so other methods can use it between ticks.
                        SerialService.GnssRuntimeState runtimeState = service.getGnssRuntimeState();
                        latestGnssRuntimeState = runtimeState;
                        GnssStateSnapshot gnssStateSnapshot = runtimeState.getGnssStateSnapshot();
                        GnssEpochState epochState = gnssStateSnapshot.getDiagnostics().getEpochState();
                        gnssStatusCardView.updateEpochState(epochState);
                        gnssStatusCardView.updateGnssStateSnapshot(gnssStateSnapshot);
                        // The status card shows the height chosen by mapHeightManager and is told
                        // whether that height is orthometric.
                        gnssStatusCardView.setDisplayedAltitudeOverride(selectedDisplayHeight(runtimeState),
                                mapHeightManager != null && mapHeightManager.usesOrthometricHeight());
                        gnssStatusCardView.setElapsedMs(runtimeState.getFixElapsedMs());
                        gnssStatusCardView.setRawLoggingActive(runtimeState.isRawLoggingActive());
                        updateMainCompactInfo(gnssStateSnapshot);
                        updateTrackWithCurrentLocation(runtimeState);
                        updateStakeOutWithCurrentLocation(runtimeState);

                        // New received bytes mark the link as alive even when no new position
                        // snapshot was built.
                        long rxCount = runtimeState.getRxBytes();
                        if (rxCount > lastHeartbeatRxCount) {
                            lastHeartbeatRxCount = rxCount;
                            if (gnssStatusCardView != null) {
                                gnssStatusCardView.markHeartbeatDataSeen();
                            }
                        }
                        
                        // 使用快照中的消息统计更新状态卡
                        Map<String, Integer> snapshotMessageCounts =
                                gnssStateSnapshot.getDiagnostics().getMessageCounters();
                        if (snapshotMessageCounts != null) {
                            gnssStatusCardView.updateMessageCounts(snapshotMessageCounts);
                        }

                        // 心跳二级依据：出现新的接收快照
                        Long snapshotMs = gnssStateSnapshot != null
                                ? gnssStateSnapshot.getSnapshotTimeMillis()
                                : null;
                        if (snapshotMs != null && snapshotMs > lastHeartbeatSnapshotMs) {
                            lastHeartbeatSnapshotMs = snapshotMs;
                            if (gnssStatusCardView != null) {
                                gnssStatusCardView.markHeartbeatDataSeen();
                            }
                        }
                    }
                });
            }
        }, 0, Constants.UI_UPDATE_INTERVAL);
    }

    /**
     * MainActivity builds the title from preferences and the subtitle is refreshed from the
     * capture state; any other host gets the fixed map title.
     */
    private void updateGnssMapTitle() {
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).updateGnssMapTitleFromPrefs();
            updateTerminalProjectSubtitle();
        } else {
            requireActivity().setTitle(R.string.title_gnss_map);
        }
    }

    private void stopUiUpdateTimer() {
        if (uiUpdateTimer != null) {
            uiUpdateTimer.cancel();
            uiUpdateTimer = null;
        }
    }

    /**
     * Polling runs only while the service reports a live connection, so the card is not refreshed
     * from a dead link.
     */
    private void syncUiUpdateTimerState() {
        if (service != null && service.isConnected()) {
            startUiUpdateTimer();
        } else {
            stopUiUpdateTimer();
        }
    }

    /** 返回串口服务当前是否已连接 */
    public boolean isSerialConnected() {
        AppLogger.d("GnssMapFragment", String.format("isSerialConnected(): connected=%s, service=%s", connected, service));
        if (service != null) {
            boolean serviceConnected = service.isConnected();
            AppLogger.d("GnssMapFragment", String.format("isSerialConnected(): service.isConnected()=%b", serviceConnected));
            return serviceConnected;
        }
        return false;
    }

    @Override
    public void onStop() {
        // Stops polling while the fragment is not visible.
        stopUiUpdateTimer();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected later delivers the
        // instance.
        requireActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // unbindService throws if this connection was never registered, so the error is swallowed
        // to let detach finish.
        try { requireActivity().unbindService(this); } catch (Exception ignored) {}
        super.onDetach();
    }

    /**
     * Runs in dependency order: the base-map mode is synced from settings changed while away,
     * Google setup is requested for that mode, the map panels and OSM lifecycle follow, and the
     * service state is synced last; each stage is timed for the debug log.
     */
    @Override
    public void onResume() {
        long startNs = System.nanoTime();
        super.onResume();
        updateGnssMapTitle();
        long afterTitleNs = System.nanoTime();
        syncBaseMapModeWithPrefs();
        applyGoogleMapType();
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap == null) {
            requestGoogleMapSetupDeferred();
        }
        long afterBaseMapNs = System.nanoTime();
        updateTrackPanelVisibility();
        long afterTrackPanelNs = System.nanoTime();
        syncOsmMapLifecycle();
        long afterOsmLifecycleNs = System.nanoTime();
        requireActivity().invalidateOptionsMenu();
        long afterInvalidateMenuNs = System.nanoTime();
        syncStateWithService();
        long afterSyncStateNs = System.nanoTime();
        AppLogger.d("GnssMapFragment", "onResume timing(ms): "
            + "title=" + ((afterTitleNs - startNs) / 1_000_000L)
            + " baseMap=" + ((afterBaseMapNs - afterTitleNs) / 1_000_000L)
            + " trackPanel=" + ((afterTrackPanelNs - afterBaseMapNs) / 1_000_000L)
            + " osmLifecycle=" + ((afterOsmLifecycleNs - afterTrackPanelNs) / 1_000_000L)
            + " invalidateMenu=" + ((afterInvalidateMenuNs - afterOsmLifecycleNs) / 1_000_000L)
            + " syncStateWithService=" + ((afterSyncStateNs - afterInvalidateMenuNs) / 1_000_000L)
            + " total=" + ((afterSyncStateNs - startNs) / 1_000_000L));
    }

    /**
     * Re-registers this fragment with the service and brings every connection-dependent part of
     * the UI in line with it; the listener additions here pair with the removals in onPause.
     */
    private void syncStateWithService() {
        if (service != null) {
            boolean serviceConnected = service.isConnected();
            connected = serviceConnected ? Connected.True : Connected.False;
            // Logging defaults to on when the preference was never saved.
            isLogging = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("save_log", true);
            AppLogger.d("GnssMapFragment", "syncStateWithService: connected=" + connected + ", isLogging=" + isLogging);
            service.attach(this);
            service.addGnssRuntimeStateListener(this);
            service.getTrackRecordingManager().addListener(this);
            latestGnssRuntimeState = service.getGnssRuntimeState();
            long step1Ns = System.nanoTime();
            // Draws the live track or reloads the persisted one straight away instead of waiting
            // for a recording notification.
            performLiveTrackRedraw();
            long step2Ns = System.nanoTime();
            if (serviceConnected) {
                updateNtripConfig();
            }
            long step3Ns = System.nanoTime();
            if (gnssStatusCardView != null) {
                gnssStatusCardView.setDeviceConnected(serviceConnected);
                // -1 tells the card there is no elapsed fix time to show.
                gnssStatusCardView.setElapsedMs(serviceConnected ? latestGnssRuntimeState.getFixElapsedMs() : -1L);
                gnssStatusCardView.setRawLoggingActive(serviceConnected && latestGnssRuntimeState.isRawLoggingActive());
            }
            syncPositionCardMode();
            long step4Ns = System.nanoTime();
            if (serviceConnected) {
                // Only a connected service has a session whose history belongs on the map.
                restoreTrackHistoryFromService();
            }
            long step5Ns = System.nanoTime();
            updateLogButtonState();
            syncUiUpdateTimerState();
            long step6Ns = System.nanoTime();
            AppLogger.d("GnssMapFragment", "syncStateWithService timing(ms): "
                + "liveTrackRedraw=" + ((step2Ns - step1Ns) / 1_000_000L)
                + " ntripConfig=" + ((step3Ns - step2Ns) / 1_000_000L)
                + " gnssStatusCardView+posCardMode=" + ((step4Ns - step3Ns) / 1_000_000L)
                + " restoreTrackHistory=" + ((step5Ns - step4Ns) / 1_000_000L)
                + " logButtonState+uiTimer=" + ((step6Ns - step5Ns) / 1_000_000L));
        } else {
            connected = Connected.False;
            if (gnssStatusCardView != null) {
                gnssStatusCardView.setDeviceConnected(false);
                gnssStatusCardView.setElapsedMs(-1L);
                gnssStatusCardView.setRawLoggingActive(false);
            }
            syncPositionCardMode();
            updateLogButtonState();
            syncUiUpdateTimerState();
        }
    }

    @Override
    public void onPause() {
        // Stops polling and pauses the OSM view if it was resumed, then detaches all service
        // listeners and cancels a pending live-track redraw so nothing touches the paused view.
        stopUiUpdateTimer();
        if (mapView != null && osmMapResumed) {
            mapView.onPause();
            osmMapResumed = false;
        }
        if (service != null) {
            service.detach(this);
            service.removeGnssRuntimeStateListener(this);
            service.getTrackRecordingManager().removeListener(this);
        }
        liveTrackRedrawScheduled = false;
        mainHandler.removeCallbacks(liveTrackRedrawRunnable);
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is the service's own SerialBinder, so the service instance is taken directly
        // and synced at once.
        service = ((SerialService.SerialBinder) binder).getService();
        syncStateWithService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service process went away; everything connection-dependent is set to disconnected.
        service = null;
        connected = Connected.False;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.setDeviceConnected(false);
        }
        syncPositionCardMode();
        syncUiUpdateTimerState();
    }
    // -------------------------------------------------------------------------
    // View lifecycle
    // -------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, finds views, restores the visibility of child panels whose
        // fragments survived recreation, initializes only the map for the current mode and starts
        // the async feature load; each stage is timed.
        long t0 = System.nanoTime();
        // Marks a new view generation so map callbacks from a previous view are recognized as
        // stale.
        mapViewGeneration++;
        View v = inflater.inflate(R.layout.fragment_gnss_map, container, false);
        long t1 = System.nanoTime();
        mapHeightManager = new MapHeightManager(requireContext());
        unitSettings = new UnitSettings(requireContext());
        nmeaContainer = v.findViewById(R.id.nmea_container);
        if (nmeaContainer != null) {
            nmeaContainer.addOnLayoutChangeListener(positionCardLayoutChangeListener);
        }
        mainInfoCard = v.findViewById(R.id.main_info_card);
        gnssStatusCardView = v.findViewById(R.id.gnss_status_card_view);
        // No long-press action on the position readout in this screen.
        gnssStatusCardView.setOnPositionLongPressListener(null);
        mainInfoCompactText = v.findViewById(R.id.main_info_compact_text);
        mainInfoToggle = v.findViewById(R.id.main_info_toggle);
        trackGridView = v.findViewById(R.id.track_grid_view);
        // Cleared so ensureOsmMapInitialized binds the MapView of this new layout rather than
        // keeping one from the destroyed view.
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
        // Takes the point under the current map center.
        btnGisMapPickGet.setOnClickListener(x -> captureQgisPointFromMap());
        // true reopens the source picker after the pick is cancelled.
        btnGisMapPickCancel.setOnClickListener(x -> cancelQgisPointMapPick(true));
        // Restore visibility if the COGO panel fragment is already attached
        if (cogoContainer != null && getChildFragmentManager().findFragmentByTag("cogo_panel") != null) {
            // Child fragments are restored by the manager but their container's visibility is not,
            // so it is set here.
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
            // With stake out shown, the capture detail panel starts collapsed.
            gisCaptureDetailPanelExpanded = false;
        }

        long t2 = System.nanoTime();
        setupMainInfoCard();
        long t3 = System.nanoTime();
        setupGridMap();
        long t4 = System.nanoTime();
        // Only the current mode's map is built now; the others are built when the mode is
        // switched.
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
        // Hidden until updateTrackPanelVisibility shows the panel matching the mode.
        trackGridView.setVisibility(View.INVISIBLE);
        updateTrackPanelVisibility();
        long t8 = System.nanoTime();

        // Start loading the QGIS project features asynchronously.
        loadQgisProjectFeaturesAsync();
        long t9 = System.nanoTime();
        // Puts back a stake out session kept by the activity for this project.
        restoreStakeOutPanel();
        long t10 = System.nanoTime();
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
        // Tied to the view lifecycle so the provider is removed with the view, and limited to
        // RESUMED.
        requireActivity().addMenuProvider(terminalMenuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Binds the GIS toolbar views, restores the persisted layer before wiring listeners so the
     * first state drawn is the saved one, then observes connection and fix quality so the toolbar
     * follows the receiver.
     */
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

        restoreSelectedQgisLayer();
        long t2 = System.nanoTime();

        // Each geometry-type button is ignored during a capture; otherwise it closes feature info
        // and any open source picker, sets the geometry type, persists the layer choice and
        // refreshes buttons, labels and status.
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
        // The track button goes through the layer context instead of setting a geometry type
        // directly, so the track layer's own context applies.
        btnGisTypeTrack.setOnClickListener(x -> {
            if (isQgisWorkflowActive()) return;
            if (qgisFeatureInfoActive) clearQgisFeatureInfoSelection();
            cancelQgisPointSourceSelection();
            applyQgisLayerContext("rtk_track");
        });
        btnGisLayerVisibility.setOnClickListener(x -> showQgisLayerVisibilityDialog());
        btnGisStart.setOnClickListener(x -> toggleGisCollection());
        // During a line or polygon capture this opens the workflow actions picker; otherwise it
        // opens the feature manager for the selected layer.
        btnGisManage.setOnClickListener(x -> {
            if (shouldUseQgisWorkflowActionsPicker()) {
                showQgisWorkflowActionsPickerDialog();
            } else {
                openQgisFeatureManager();
            }
        });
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

    /**
     * Applies the layer saved for the current project, but only when a project is open.
     */
    private void restoreSelectedQgisLayer() {
        if (!isCurrentQgisProjectMode() || qgisProjectSessionManager == null) return;
        RtkProject project = qgisProjectSessionManager.getCurrentProject();
        applyQgisLayerContext(qgisProjectSessionManager.getSelectedLayerName(project));
    }

    /**
     * Saves the selected layer name against the current project so the next view restores it.
     */
    private void persistSelectedQgisLayer() {
        if (!isCurrentQgisProjectMode() || qgisProjectSessionManager == null) return;
        qgisProjectSessionManager.setSelectedLayerName(qgisProjectSessionManager.getCurrentProject(), getSelectedQgisLayerName());
    }

    /**
     * The controller applies the layer context first because the button state, labels and status
     * below read the selected layer and geometry type from it.
     */
    private void applyQgisLayerContext(String layerName) {
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.applyLayerContext(layerName);
        }
        updateGisTypeButtons();
        updateGisModeControls();
        if (isCurrentQgisProjectMode()) {
            persistSelectedQgisLayer();
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
        }
    }

    /**
     * Reads the configured log path, falling back to the default path.
     */
    private String getStorageRootPath() {
        String rawPath = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("save_log_path", getDefaultSavePath());
        return normalizeStorageRootPath(rawPath);
    }

    /**
     * Accepts either the storage root or one of its known subfolders and returns the root; for
     * example "/x/app/raw" or "/x/app/RTKData" gives "/x/app", while "/x/app/other" is kept as
     * given and a blank value gives the default path.
     */
    private String normalizeStorageRootPath(String rawPath) {
        if (rawPath == null || rawPath.trim().isEmpty()) {
            return getDefaultSavePath();
        }

        File dir = new File(rawPath.trim());
        String leaf = dir.getName();
        if ("RTKData".equalsIgnoreCase(leaf) || "raw".equalsIgnoreCase(leaf) || "log".equalsIgnoreCase(leaf) || "trace".equalsIgnoreCase(leaf)) {
            File parent = dir.getParentFile();
            if (parent != null) {
                return parent.getAbsolutePath();
            }
        }
        return dir.getAbsolutePath();
    }

    // -------------------------------------------------------------------------
    // GIS toolbar visibility
    // -------------------------------------------------------------------------

    private void updateGisUiVisibility() {
        if (!isFragmentUiActive()) return;
        if (btnGisStart == null || btnGisTypePoint == null) return;
        updateCapsuleToolbarVisibility();
        if (lastLoadedQgisProjectPath != null) {
            boolean attrOpen = isQgisFeatureAttributesPanelVisible();
            if (gisToolbar != null) {
                // The toolbar appears only after the chip reveals it, and it is hidden while the
                // attributes panel is open.
                gisToolbar.setVisibility(gisToolbarRevealed && !attrOpen ? View.VISIBLE : View.GONE);
            }
            boolean rtkReady = isQgisCaptureDeviceConnected();
            // Besides its result, this call copies the newest fix into the cached lastGnss fields
            // used below.
            boolean fixQualityOk = refreshCurrentGisPositionCache();
            int childVis = attrOpen ? View.GONE : View.VISIBLE;
            btnGisTypePoint.setVisibility(childVis);
            btnGisTypeLine.setVisibility(childVis);
            btnGisTypePolygon.setVisibility(childVis);
            if (btnGisTypeTrack != null) btnGisTypeTrack.setVisibility(childVis);
            if (btnGisLayerVisibility != null) btnGisLayerVisibility.setVisibility(childVis);
            btnGisStart.setVisibility(View.GONE);
            if (btnGisStartIcon != null) btnGisStartIcon.setVisibility(childVis);
            updateQgisCaptureActionLabels();
            updateGisModeControls();

            if (gisCaptureDetailPanel != null) {
                if (attrOpen) {
                    gisCaptureDetailPanel.setVisibility(View.GONE);
                } else {
                    updateQgisCaptureDetailPanel(fixQualityOk);
                }
            }

            boolean canCapture = shouldEnableQgisPrimaryAction(rtkReady, fixQualityOk);
            btnGisStart.setEnabled(canCapture);
            btnGisStart.setAlpha(canCapture ? 1.0f : 0.45f);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setEnabled(canCapture);
                btnGisStartIcon.setAlpha(canCapture ? 1.0f : 0.45f);
            }

            updateQgisPointCaptureSourceUi();
        } else {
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

    /**
     * Point is selected for the points layer or, except for the track layer, any point-type layer;
     * Line only for the rtk_lines layer; Polygon for any polygon-type layer; Track only for the
     * track layer.
     */
    private void updateGisTypeButtons() {
        if (btnGisTypePoint == null || btnGisTypeLine == null || btnGisTypePolygon == null) {
            return;
        }
        String layerName = getSelectedQgisLayerName();
        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        boolean trackSelected = "rtk_track".equals(layerName);
        btnGisTypePoint.setSelected("rtk_points".equals(layerName)
                || (!trackSelected && geometryType == RtkProjectLayer.GeometryType.POINT));
        btnGisTypeLine.setSelected("rtk_lines".equals(layerName));
        btnGisTypePolygon.setSelected(geometryType == RtkProjectLayer.GeometryType.POLYGON);
        if (btnGisTypeTrack != null) {
            btnGisTypeTrack.setSelected(trackSelected);
        }
    }

    /**
     * Sets which capture controls are shown and enabled from the controller's current permissions;
     * outside project mode all of them are hidden.
     */
    private void updateGisModeControls() {
        if (btnGisStart == null || btnGisManage == null || btnGisCancel == null
                || btnGisAddPt == null || btnGisVertices == null || btnGisUndo == null) {
            return;
        }
        if (!isCurrentQgisProjectMode()) {
            btnGisManage.setVisibility(View.GONE);
            if (btnGisManageIcon != null) {
                btnGisManageIcon.setVisibility(View.GONE);
            }
            btnGisCancel.setVisibility(View.GONE);
            btnGisAddPt.setVisibility(View.GONE);
            btnGisVertices.setVisibility(View.GONE);
            btnGisUndo.setVisibility(View.GONE);
            updateQgisPrimaryActionEnabled();
            return;
        }

        boolean workflowActive = isQgisWorkflowActive();
        isQgisCaptureDeviceConnected();
        boolean hasFeatures = hasFeaturesInLayer(getSelectedQgisLayerName());
        boolean useWorkflowActionsPicker = shouldUseQgisWorkflowActionsPicker();
        // Without a controller, selection and manage are allowed while cancel, add, undo and
        // vertices are not.
        boolean canSelectGeometryType = qgisFeatureWorkflowController == null
                || qgisFeatureWorkflowController.isLayerSelectionEnabled();
        boolean canManage = qgisFeatureWorkflowController == null
                || qgisFeatureWorkflowController.shouldShowManageAction();
        boolean canCancel = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowCancelAction();
        boolean canAddPoint = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowAddPointAction();
        boolean canUndo = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowUndoAction();
        boolean canViewVertices = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowVerticesAction();
        if (btnGisTypePoint != null) {
            btnGisTypePoint.setEnabled(canSelectGeometryType);
            btnGisTypePoint.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisTypeLine != null) {
            btnGisTypeLine.setEnabled(canSelectGeometryType);
            btnGisTypeLine.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisTypePolygon != null) {
            btnGisTypePolygon.setEnabled(canSelectGeometryType);
            btnGisTypePolygon.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisTypeTrack != null) {
            btnGisTypeTrack.setEnabled(canSelectGeometryType);
            btnGisTypeTrack.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisLayerVisibility != null) {
            btnGisLayerVisibility.setEnabled(!workflowActive);
            btnGisLayerVisibility.setAlpha(workflowActive ? 0.45f : 1f);
        }
        // The manage icon is shown when it can open something, but enabled only for the actions
        // picker or when the selected layer has features to manage.
        boolean iconVisible = useWorkflowActionsPicker || canManage;
        boolean manageEnabled = useWorkflowActionsPicker || (canManage && hasFeatures);
        btnGisManage.setVisibility(View.GONE);
        btnGisManage.setEnabled(manageEnabled);
        btnGisManage.setAlpha(manageEnabled ? 1f : 0.45f);
        if (btnGisManageIcon != null) {
            btnGisManageIcon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
            btnGisManageIcon.setEnabled(manageEnabled);
            btnGisManageIcon.setAlpha(manageEnabled ? 1f : 0.45f);
        }
        // Inline buttons are hidden whenever the actions picker offers the same actions.
        btnGisCancel.setVisibility(useWorkflowActionsPicker || !canCancel ? View.GONE : View.VISIBLE);

        // No capture running: the add, vertices and undo buttons have nothing to act on.
        if (!workflowActive) {
            btnGisAddPt.setVisibility(View.GONE);
            btnGisVertices.setVisibility(View.GONE);
            btnGisUndo.setVisibility(View.GONE);
            updateQgisPointCaptureSourceUi();
            updateQgisPrimaryActionEnabled();
            return;
        }
        btnGisAddPt.setVisibility(useWorkflowActionsPicker || !canAddPoint ? View.GONE : View.VISIBLE);
        btnGisVertices.setVisibility(useWorkflowActionsPicker || !canViewVertices ? View.GONE : View.VISIBLE);
        btnGisUndo.setVisibility(useWorkflowActionsPicker || !canUndo ? View.GONE : View.VISIBLE);

        btnGisAddPt.setEnabled(canAddPoint);
        btnGisAddPt.setAlpha(canAddPoint ? 1f : 0.45f);
        btnGisUndo.setEnabled(canUndo);
        btnGisUndo.setAlpha(canUndo ? 1f : 0.45f);
        btnGisVertices.setEnabled(canViewVertices);
        btnGisVertices.setAlpha(canViewVertices ? 1f : 0.45f);
        updateQgisPointCaptureSourceUi();
        updateQgisPrimaryActionEnabled();
    }

    /**
     * Re-evaluates the primary button from the current connection and fix.
     */
    private void updateQgisPrimaryActionEnabled() {
        if (btnGisStart == null) {
            return;
        }

        boolean enabled = shouldEnableQgisPrimaryAction(isQgisCaptureDeviceConnected(), refreshCurrentGisPositionCache());
        btnGisStart.setEnabled(enabled);
        btnGisStart.setAlpha(enabled ? 1f : 0.45f);
        if (btnGisStartIcon != null) {
            btnGisStartIcon.setEnabled(enabled);
            btnGisStartIcon.setAlpha(enabled ? 1f : 0.45f);
        }
    }

    /**
     * During a capture the primary action finishes, so it needs a finishable geometry; outside a
     * capture only the track layer needs a connected receiver, since other layers can also use
     * map, COGO or manual sources.
     */
    private boolean shouldEnableQgisPrimaryAction(boolean captureConnected, boolean hasPosition) {
        if (!isCurrentQgisProjectMode()) {
            return false;
        }
        if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.isWorkflowActive()) {
            return qgisFeatureWorkflowController.canFinishGeometry();
        }
        return isTrackLayerSelected() ? captureConnected : true;
    }

    /**
     * The primary button starts or finishes: with no capture it opens track recording for the
     * track layer or the source picker for point, line and polygon layers, and during a capture it
     * finishes.
     */
    private void toggleGisCollection() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        if (!isQgisWorkflowActive()) {
            if (isTrackLayerSelected()) {
                openTrackRecording();
                return;
            }
            if (qgisFeatureInfoActive) {
                clearQgisFeatureInfoSelection();
            }
            RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
            if (geometryType == RtkProjectLayer.GeometryType.POINT
                    || geometryType == RtkProjectLayer.GeometryType.LINESTRING
                    || geometryType == RtkProjectLayer.GeometryType.POLYGON) {
                showQgisPointSourceChooser();
            } else {
                startQgisCollection();
            }
            return;
        }
        finishQgisCollection();
    }

    /**
     * Closes COGO first so the picker and the COGO panel are not open together.
     */
    private void showQgisPointSourceChooser() {
        if (isCogoPanelVisible()) {
            closeCogoPanel();
        }
        qgisPointMapPickActive = false;
        qgisPointSourceChooserVisible = true;
        showQgisCaptureSourcePickerDialog();
        updateGisUiVisibility();
    }

    /**
     * Clears the chooser and map-pick flags and dismisses any picker dialog still on screen, found
     * by its tag.
     */
    private void cancelQgisPointSourceSelection() {
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        String pickerTag = "qgis_capture_source_picker";
        Fragment picker = getParentFragmentManager().findFragmentByTag(pickerTag);
        if (picker instanceof DialogFragment) {
            ((DialogFragment) picker).dismissAllowingStateLoss();
        }
        updateMapPickAnchorVisibility();
        updateGisUiVisibility();
    }

    /**
     * During a capture this adds a GNSS vertex and closes the picker only if the add succeeded;
     * otherwise lines and polygons start with the current fix as first vertex and points go
     * through startQgisCollection.
     */
    private void captureQgisPointFromRtk() {
        if (isQgisWorkflowActive()) {
            if (addQgisPoint()) {
                cancelQgisPointSourceSelection();
            }
            return;
        }

        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON) {
            startQgisCollectionWithCurrentGnssVertex();
        } else {
            startQgisCollection();
        }
    }

    /**
     * Map picking is allowed for starting a point, starting a line or polygon, or adding a vertex
     * to an open line or polygon draft; for example an open point capture matches none of these,
     * so the call returns without changes.
     */
    private void beginQgisPointMapPick() {
        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        boolean pointActive = !isQgisWorkflowActive() && geometryType == RtkProjectLayer.GeometryType.POINT;
        boolean lineActive = !isQgisWorkflowActive()
                && (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON);
        boolean draftVertexActive = isQgisWorkflowActive()
                && geometryType != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getGeometryDraft() != null;
        if (!isCurrentQgisProjectMode() || (!pointActive && !lineActive && !draftVertexActive)) {
            return;
        }
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = true;
        updateMapPickAnchorVisibility();
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
    }

    /**
     * Leaves map-pick mode; the flag passed in decides whether the source picker comes back.
     */
    private void cancelQgisPointMapPick(boolean showChooser) {
        qgisPointMapPickActive = false;
        qgisPointSourceChooserVisible = showChooser;
        updateMapPickAnchorVisibility();
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
        if (showChooser) {
            showQgisCaptureSourcePickerDialog();
        }
    }

    private void captureQgisPointFromMap() {
        GeoPoint point = getCogoMapCenter();
        captureQgisPointFromMapPoint(point);
    }

    /**
     * Three paths: an open line or polygon draft gets one more vertex; a line or polygon with no
     * capture starts one with this point as vertex 1; otherwise a point feature is created and its
     * attributes panel opened.
     */
    private void captureQgisPointFromMapPoint(GeoPoint point) {
        if (point == null) {
            status(getString(R.string.cogo_source_unavailable));
            return;
        }

        String layerName = getSelectedQgisLayerName();
        if (layerName == null || qgisFeatureWorkflowController == null) {
            status("QGIS capture unavailable");
            return;
        }

        if (isQgisWorkflowActive()
                && getSelectedQgisGeometryType() != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController.getGeometryDraft() != null) {
            int previousCount = qgisFeatureWorkflowController.getVertexCount();
            qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, createVertexCapture("MAP", null));
            // previousCount is the vertex count before the add, so the base position is locked
            // only if this was the draft's first vertex.
            lockQgisBasePositionForFirstVertex(previousCount);
            renderActiveQgisDraft();
            vibrateForPointCapture();
            cancelQgisPointMapPick(false);
            updateQgisCaptureStatus();
            status("Map vertex added: " + qgisFeatureWorkflowController.getVertexCount());
            updateGisUiVisibility();
            return;
        }

        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON) {
            beginQgisCapture(layerName, geometryType);
            qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, createVertexCapture("MAP", null));
            lockQgisBasePositionForFirstVertex(0);
            renderActiveQgisDraft();
            vibrateForPointCapture();
            cancelQgisPointMapPick(false);
            updateGisModeControls();
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
            status("Map vertex added: 1");
            updateGisUiVisibility();
            return;
        }

        beginQgisCapture(layerName, RtkProjectLayer.GeometryType.POINT);
        qgisFeatureWorkflowController.addVertex(point);
        lockQgisBasePositionForFirstVertex(0);
        renderActiveQgisDraft();
        vibrateForPointCapture();
        // The point is complete with one vertex, so the workflow moves on to attributes.
        qgisFeatureWorkflowController.moveToAttributeEditing();
        cancelQgisPointMapPick(false);
        updateQgisCaptureStatus();
        // true marks a map source, so the attributes carry the map label and no HDOP or accuracy.
        showQgisFeatureAttributesPanel(buildInitialQgisFeatureAttributes(point, true));
    }

    /**
     * Collects name, latitude, longitude, height and remark for a point layer and saves the
     * feature directly, without the attributes panel.
     */
    private void showQgisManualPointInputDialog() {
        if (!isCurrentQgisProjectMode() || getSelectedQgisGeometryType() != RtkProjectLayer.GeometryType.POINT) {
            return;
        }
        String layerName = getSelectedQgisLayerName();
        if (layerName == null || qgisFeatureWorkflowController == null) {
            status("QGIS capture unavailable");
            return;
        }

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_qgis_manual_point_input, null, false);
        EditText nameInput = dialogView.findViewById(R.id.qgis_manual_point_name);
        EditText latInput = dialogView.findViewById(R.id.qgis_manual_point_lat);
        EditText lonInput = dialogView.findViewById(R.id.qgis_manual_point_lon);
        EditText heightInput = dialogView.findViewById(R.id.qgis_manual_point_height);
        EditText remarkInput = dialogView.findViewById(R.id.qgis_manual_point_remark);
        nameInput.setText(buildDefaultQgisFeatureName());

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_manual_point_title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // The positive button's listener is replaced after the dialog is shown because the
        // builder's listener would close the dialog even on invalid input; here it closes only
        // after a successful save.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = getTrimmedText(nameInput);
            if (name.isEmpty()) {
                nameInput.setError(getString(R.string.qgis_feature_name_required));
                return;
            }
            // Validation stops at the first bad field, in the order name, latitude within -90 to
            // 90, longitude within -180 to 180, then height.
            Double lat = parseManualPointCoordinate(latInput,
                    R.string.qgis_manual_point_lat_invalid, -90.0d, 90.0d);
            if (lat == null) {
                return;
            }
            Double lon = parseManualPointCoordinate(lonInput,
                    R.string.qgis_manual_point_lon_invalid, -180.0d, 180.0d);
            if (lon == null) {
                return;
            }
            Double height = parseManualPointValue(heightInput, R.string.qgis_manual_point_height_invalid);
            if (height == null) {
                return;
            }
            GeoPoint point = new GeoPoint(lat, lon, height);
            beginQgisCapture(layerName, RtkProjectLayer.GeometryType.POINT);
            qgisPointSourceChooserVisible = false;
            // Stored with a manual capture record stamped with the wall clock.
            qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, QgisVertexCapture.manual(System.currentTimeMillis()));
            lockQgisBasePositionForFirstVertex(0);
            renderActiveQgisDraft();
            QgisFeatureAttributes attributes = buildInitialQgisFeatureAttributes(point, true);
            attributes.setName(name);
            attributes.setDescription(getTrimmedText(remarkInput));
            attributes.setRtkQuality(getString(R.string.gis_source_manual));
            attributes.setTimestamp(System.currentTimeMillis());
            // If saving fails, the dialog stays open so the input is not lost.
            if (saveCurrentQgisFeature(attributes)) {
                vibrateForPointCapture();
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    /**
     * Builds the source picker: lines, polygons and open drafts get receiver, map and COGO; a new
     * point also gets manual input; the receiver choice is enabled only while a receiver is
     * connected, and the picker is not shown when none of the three capture cases holds.
     */
    private void showQgisCaptureSourcePickerDialog() {
        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        boolean pointActive = !isQgisWorkflowActive() && geometryType == RtkProjectLayer.GeometryType.POINT;
        boolean lineActive = !isQgisWorkflowActive()
                && (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON);
        boolean draftVertexActive = isQgisWorkflowActive()
                && geometryType != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getGeometryDraft() != null;
        if (!isCurrentQgisProjectMode() || (!pointActive && !lineActive && !draftVertexActive)) {
            return;
        }

        String pickTag = "qgis_capture_source_pick";
        String pickerTag = "qgis_capture_source_picker";
        String[] keys;
        CharSequence[] labels;
        int[] iconRes;
        boolean[] enabled;
        if (draftVertexActive || lineActive) {
            keys = new String[]{
                    "capture_source_rtk",
                    "capture_source_map",
                    "capture_source_cogo"
            };
            labels = new CharSequence[]{
                    getString(R.string.gis_rtk_receiver),
                    getString(R.string.gis_choose_on_map),
                    getString(R.string.cogo_title)
            };
            iconRes = new int[]{
                    R.drawable.ic_satellite,
                    R.drawable.ic_cogo_anchor,
                    R.drawable.ic_cogo
            };
            enabled = new boolean[]{
                    isQgisCaptureDeviceConnected(),
                    true,
                    true
            };
        } else {
            keys = new String[]{
                    "capture_source_rtk",
                    "capture_source_map",
                    "capture_source_cogo",
                    "capture_source_manual"
            };
            labels = new CharSequence[]{
                    getString(R.string.gis_rtk_receiver),
                    getString(R.string.gis_choose_on_map),
                    getString(R.string.cogo_title),
                    getString(R.string.gis_manual_input)
            };
            iconRes = new int[]{
                    R.drawable.ic_satellite,
                    R.drawable.ic_cogo_anchor,
                    R.drawable.ic_cogo,
                    R.drawable.ic_edit_24dp
            };
            enabled = new boolean[]{
                    isQgisCaptureDeviceConnected(),
                    true,
                    true,
                    true
            };
        }
        // An older picker under the same tag is dismissed first so two pickers never stack.
        Fragment picker = getParentFragmentManager().findFragmentByTag(pickerTag);
        if (picker instanceof DialogFragment) {
            ((DialogFragment) picker).dismissAllowingStateLoss();
        }
        ActionPickerDialogFragment.newInstance(
                getString(draftVertexActive || lineActive
                        ? R.string.gis_vertex_source_prompt
                        : R.string.gis_point_source_prompt),
                pickTag,
                keys,
                labels,
                iconRes,
                enabled
        ).show(getParentFragmentManager(), pickerTag);
    }

    /**
     * Offers the six line and polygon capture actions in one dialog; labels, icons and enabled
     * flags are kept in the same order as the ids.
     */
    private void showQgisWorkflowActionsPickerDialog() {
        if (!shouldUseQgisWorkflowActionsPicker()) {
            return;
        }
        String[] ids = {
                "workflow_add_rtk",
                "workflow_map",
                "workflow_cogo",
                "workflow_vertices",
                "workflow_undo",
                "workflow_cancel"
        };
        CharSequence[] labels = {
                getCurrentQgisAddPointLabel(),
                getString(R.string.gis_choose_on_map),
                getString(R.string.cogo_title),
                getString(R.string.gis_vertices),
                getString(R.string.gis_undo),
                getString(R.string.cancel)
        };
        int[] icons = {
                R.drawable.ic_satellite,
                R.drawable.ic_cogo_anchor,
                R.drawable.ic_cogo,
                R.drawable.ic_gis_layers,
                R.drawable.ic_edit_24dp,
                R.drawable.ic_close
        };
        boolean canAddPoint = qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.shouldShowAddPointAction();
        boolean canUndo = qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.shouldShowUndoAction();
        boolean canVertices = qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.shouldShowVerticesAction();
        // Adding from the receiver also needs a connection; COGO and cancel stay enabled.
        boolean[] enabled = {
                canAddPoint && isQgisCaptureDeviceConnected(),
                canAddPoint,
                true,
                canVertices,
                canUndo,
                true
        };
        Fragment existing = getParentFragmentManager().findFragmentByTag("qgis_workflow_actions_picker");
        if (existing instanceof DialogFragment) {
            ((DialogFragment) existing).dismissAllowingStateLoss();
        }
        ActionPickerDialogFragment.newInstance(
                        getString(R.string.gis_capture_actions_prompt),
                        "qgis_workflow_action_pick",
                        ids,
                        labels,
                        icons,
                        enabled)
                .show(getParentFragmentManager(), "qgis_workflow_actions_picker");
    }

    /**
     * Applies the visibility rules for the capture source and map-pick UI; the picker counts as
     * showing only in project mode, with the attributes panel closed, a source applicable, the
     * chooser flag set and no map pick running.
     */
    private void updateQgisPointCaptureSourceUi() {
        boolean showPointSourceUi = isQgisFeatureAttributesPanelVisible();
        boolean showPointSourceControls = !isQgisWorkflowActive()
                && getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POINT;
        boolean showVertexControls = !isQgisWorkflowActive()
                && (getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.LINESTRING
                || getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POLYGON);
        boolean showWorkflowActions = isQgisWorkflowActive()
                && getSelectedQgisGeometryType() != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getGeometryDraft() != null;
        boolean showPointSourceUiForProject = isCurrentQgisProjectMode()
                && !showPointSourceUi
                && (showPointSourceControls || showVertexControls || showWorkflowActions)
                && qgisPointSourceChooserVisible
                && !qgisPointMapPickActive;
        boolean showWorkflowActionsPicker = shouldUseQgisWorkflowActionsPicker();

        if (gisContextActionsScroll != null) {
            // Inline capture actions appear only during a capture that is not using the actions
            // picker, the source picker or a map pick.
            gisContextActionsScroll.setVisibility(isQgisWorkflowActive() && !showWorkflowActionsPicker
                    && !showPointSourceUiForProject && !qgisPointMapPickActive
                    ? View.VISIBLE : View.GONE);
        }
        // Show the map-pick instruction bar only while waiting for a map tap
        if (gisPointMapPickBar != null) {
            gisPointMapPickBar.setVisibility(qgisPointMapPickActive ? View.VISIBLE : View.GONE);
        }
        // Hide the main toolbar while picking on map
        if (qgisPointMapPickActive) {
            if (gisToolbar != null) gisToolbar.setVisibility(View.GONE);
        }
        if (gisPointMapPickStatus != null) {
            // The bar's text speaks of vertices for open captures and for new lines or polygons,
            // and of points otherwise.
            int statusRes = isQgisWorkflowActive() || showVertexControls
                    ? R.string.gis_vertex_map_pick_status
                    : R.string.gis_map_pick_status;
            gisPointMapPickStatus.setText(statusRes);
        }
        // Also hide the mode-selection row when showing point source options
        if (showPointSourceUiForProject && (showPointSourceControls || showVertexControls)) {
            btnGisStart.setVisibility(View.GONE);
            btnGisManage.setVisibility(View.GONE);
            btnGisTypePoint.setEnabled(false);
            btnGisTypeLine.setEnabled(false);
            btnGisTypePolygon.setEnabled(false);
            btnGisTypePoint.setAlpha(0.45f);
            btnGisTypeLine.setAlpha(0.45f);
            btnGisTypePolygon.setAlpha(0.45f);
        }
        updateMapPickAnchorVisibility();
    }

    /**
     * Line and polygon captures use one actions dialog instead of inline buttons.
     */
    private boolean shouldUseQgisWorkflowActionsPicker() {
        return isQgisWorkflowActive()
                && (getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.LINESTRING
                || getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POLYGON);
    }

    /**
     * With a vertex selected, the new vertex is inserted after it rather than appended.
     */
    private CharSequence getCurrentQgisAddPointLabel() {
        return qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0
                ? getString(R.string.gis_insert_point)
                : getString(R.string.gis_add_point);
    }

    private void addGisPoint() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        showQgisPointSourceChooser();
    }

    /**
     * Maps fix quality codes to the labels stored in attributes, shown in the status and printed
     * on photos; any other code gives "Unknown", which qualityLabelRank ranks below every known
     * label.
     */
    private String getQualityString(int quality) {
        switch (quality) {
            case 1: return "GPS";
            case 2: return "DGPS";
            case 4: return "RTK Fixed";
            case 5: return "RTK Float";
            default: return "Unknown";
        }
    }

    private void undoGisPoint() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        undoQgisPoint();
    }

    /**
     * Reads features synchronously when forced, when the project changed or when nothing is loaded
     * yet; bumping the token first makes any async load still running drop its result.
     */
    private void loadQgisProjectFeatures(boolean forceReload) {
        qgisFeatureLoadRequestToken++;
        String currentProjectPath = qgisProjectSessionManager != null && qgisProjectSessionManager.hasCurrentProject()
                ? (qgisProjectSessionManager.getCurrentProject() != null
                    ? qgisProjectSessionManager.getCurrentProject().getFilePath() : null)
                : null;
        // A change counts only when both the old and the new path are known and differ.
        boolean projectChanged = currentProjectPath != null
                && lastLoadedQgisProjectPath != null
                && !currentProjectPath.equals(lastLoadedQgisProjectPath);
        if (qgisProjectSessionManager != null && qgisProjectSessionManager.hasCurrentProject()) {
            RtkProject project = qgisProjectSessionManager.getCurrentProject();
            if (projectChanged) {
                resetQgisWorkflowForProjectSwitch();
                updateGnssMapTitle();
            }
            this.lastLoadedQgisProjectPath = currentProjectPath;
            if (service != null) {
                // Lets the recording manager decide auto-recording for the loaded project and
                // current connection.
                service.getTrackRecordingManager().evaluateAutoRecord(project, service.isConnected());
            }
            if (qgisLayerController != null) {
                if (forceReload || projectChanged || !qgisProjectFeaturesLoaded) {
                    // A project without a CRS is read as EPSG:4326.
                    String crs = project != null && project.getCrs() != null ? project.getCrs() : "EPSG:4326";
                    qgisLayerController.setFeatures(qgisFeatureReader.readProjectFeatures(qgisProjectSessionManager.getCurrentDataFile(), crs));
                    applyFeatureVisibilityPreferences(currentProjectPath);
                    lastLoadedQgisDataSignature = qgisDataSignature(qgisProjectSessionManager.getCurrentDataFile());
                    qgisProjectFeaturesLoaded = true;
                }
                syncSelectedQgisFeatureFromController();
            }
        } else {
            lastLoadedQgisProjectPath = null;
            lastLoadedQgisDataSignature = null;
            qgisProjectFeaturesLoaded = false;
            if (service != null) {
                service.getTrackRecordingManager().evaluateAutoRecord(null, service.isConnected());
            }
            if (qgisLayerController != null) {
                qgisLayerController.clearFeatures();
                qgisLayerController.setHiddenFeatureKeys(new LinkedHashSet<>());
            }
            // No project: features, hidden keys and capture state are all cleared.
            resetQgisWorkflowForMissingProject();
        }
        // Mode controls are refreshed here only when no capture is active.
        if (!isQgisWorkflowActive()) {
            updateGisModeControls();
        }
    }

    /**
     * Same job as loadQgisProjectFeatures but reads on a background thread; a project switch
     * clears the old features on the caller's thread at once, and without a project it falls back
     * to the synchronous path, which clears state.
     */
    private void loadQgisProjectFeaturesAsync() {
        if (qgisProjectSessionManager == null || !qgisProjectSessionManager.hasCurrentProject()) {
            loadQgisProjectFeatures(false);
            return;
        }
        RtkProject project = qgisProjectSessionManager.getCurrentProject();
        String currentProjectPath = project != null ? project.getFilePath() : null;
        boolean projectChanged = currentProjectPath != null
                && lastLoadedQgisProjectPath != null
                && !currentProjectPath.equals(lastLoadedQgisProjectPath);
        if (projectChanged) {
            resetQgisWorkflowForProjectSwitch();
            if (qgisLayerController != null) {
                qgisLayerController.clearFeatures();
            }
            qgisProjectFeaturesLoaded = false;
            updateGnssMapTitle();
        }
        lastLoadedQgisProjectPath = currentProjectPath;
        if (service != null) {
            service.getTrackRecordingManager().evaluateAutoRecord(project, service.isConnected());
        }
        if (qgisLayerController == null) return;

        String crs = project != null && project.getCrs() != null ? project.getCrs() : "EPSG:4326";
        File dataFile = qgisProjectSessionManager.getCurrentDataFile();
        boolean forceReload = projectChanged || !qgisProjectFeaturesLoaded;
        String lastLoadedSignature = lastLoadedQgisDataSignature;
        final String projectPath = currentProjectPath;
        // The token is taken after the bump so only the newest request may apply its result.
        final long token = ++qgisFeatureLoadRequestToken;
        Thread t = new Thread(() -> {
            String dataSignature = qgisDataSignature(dataFile);
            // Unless forced, an unchanged signature means the file is as last read, so the thread
            // ends without posting anything.
            if (!forceReload && dataSignature.equals(lastLoadedSignature)) return;
            long loadStartTime = System.nanoTime();
            List features = qgisFeatureReader.readProjectFeatures(dataFile, crs);
            long loadElapsed = (System.nanoTime() - loadStartTime) / 1_000_000;
            AppLogger.d("GnssMapFragment", "readProjectFeatures: " + features.size() + " features in " + loadElapsed + "ms");
            runOnMainLooper(
                    () -> {
                        // The result is applied only if the fragment is still attached and no
                        // newer load was requested since.
                        if (!isAdded() || token != qgisFeatureLoadRequestToken) return;
                        if (qgisLayerController != null) {
                            qgisLayerController.setFeatures(features);
                            applyFeatureVisibilityPreferences(projectPath);
                            lastLoadedQgisDataSignature = dataSignature;
                            qgisProjectFeaturesLoaded = true;
                            syncSelectedQgisFeatureFromController();
                            // Controls are refreshed only when the view has at least started and
                            // no capture is open.
                            if (getView() != null
                                    && getViewLifecycleOwner().getLifecycle().getCurrentState()
                                    .isAtLeast(Lifecycle.State.STARTED)
                                    && !isQgisWorkflowActive()) {
                                updateGisModeControls();
                            }
                        }
                    });
        }, "QgisFeatureLoad");
        // Marked daemon so this loader thread does not hold up process shutdown.
        t.setDaemon(true);
        t.start();
    }

    private void applyFeatureVisibilityPreferences(String currentProjectPath) {
        if (qgisLayerController != null && featureVisibilityPreferenceStore != null) {
            qgisLayerController.setHiddenFeatureKeys(
                    featureVisibilityPreferenceStore.hiddenFeatureKeys(currentProjectPath));
        }
    }

    /**
     * Called by the host when the project may have changed; without a view there is nothing to
     * refresh.
     */
    void refreshProjectContext() {
        if (!isAdded() || getView() == null || qgisProjectSessionManager == null) return;
        loadQgisProjectFeaturesAsync();
        updateGnssMapTitle();
    }

    /**
     * Combines the data file's path with the size, modification time and leading bytes of the file
     * and its -wal and -journal sidecars, so a write that touches any of them changes the result;
     * a null file gives "missing".
     */
    private static String qgisDataSignature(File dataFile) {
        if (dataFile == null) return "missing";
        StringBuilder sb = new StringBuilder(dataFile.getAbsolutePath());
        appendFileSignature(sb, dataFile);
        appendFileSignature(sb, new File(dataFile.getAbsolutePath() + "-wal"));
        appendFileSignature(sb, new File(dataFile.getAbsolutePath() + "-journal"));
        return sb.toString();
    }

    private static void appendFileSignature(StringBuilder sb, File f) {
        // Appends "|exists:length:mtime", with exists as 1 or 0; missing files and directories
        // stop here.
        sb.append('|').append(f.exists() ? 1 : 0).append(':').append(f.length()).append(':').append(f.lastModified());
        if (!f.isFile()) return;
        // Append a hex digest of the first 32 bytes of the file
        final int HEAD_BYTES = 32;
        byte[] head = new byte[HEAD_BYTES];
        int read = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            int n;
            // read() may return fewer bytes than asked, so it loops until 32 bytes are read or the
            // stream ends with -1.
            while (read < HEAD_BYTES && (n = in.read(head, read, HEAD_BYTES - read)) >= 0) {
                read += n;
            }
        } catch (IOException e) {
            // An unreadable file still gives a stable marker instead of failing the signature.
            sb.append(":unreadable");
            return;
        }
        sb.append(':');
        final char[] HEX = "0123456789abcdef".toCharArray();
        for (int i = 0; i < read; i++) {
            // Each byte becomes two lowercase hex digits, high half first; bytes 0x0A, 0xFF give
            // "0aff".
            int v = head[i] & 0xFF;
            sb.append(HEX[v >>> 4]).append(HEX[v & 0x0F]);
        }
    }

    @Override
    public void onTrackRecordingChanged() {
        // Posted so the scheduling runs on the main thread whichever thread sends the
        // notification.
        mainHandler.post(this::scheduleLiveTrackRedraw);
    }

    /**
     * While recording, posts at most one redraw per interval; once recording stops after the
     * overlay was shown or recording was seen, the pending redraw is replaced by an immediate one
     * so the persisted track replaces the live overlay at once.
     */
    private void scheduleLiveTrackRedraw() {
        if (!isResumed() || isHidden() || service == null) return;
        boolean recording = service.getTrackRecordingManager().getStatus().recording;
        if (recording) {
            liveTrackRecordingObserved = true;
        } else if (liveTrackRecordingObserved || liveTrackOverlayVisible) {
            mainHandler.removeCallbacks(liveTrackRedrawRunnable);
            liveTrackRedrawScheduled = true;
            mainHandler.post(liveTrackRedrawRunnable);
            return;
        }
        if (liveTrackRedrawScheduled) return;
        liveTrackRedrawScheduled = true;
        mainHandler.postDelayed(liveTrackRedrawRunnable, LIVE_TRACK_REDRAW_INTERVAL_MS);
    }

    /**
     * Clears the scheduled flag first so the next notification can post again, then either draws
     * the live track or, after recording stopped, reloads the saved features once.
     */
    private void performLiveTrackRedraw() {
        liveTrackRedrawScheduled = false;
        if (!isResumed() || isHidden() || service == null || qgisLayerController == null) return;
        TrackRecordingManager.Status status = service.getTrackRecordingManager().getStatus();
        if (!status.recording) {
            if (shouldReloadPersistedTrack(liveTrackOverlayVisible, liveTrackRecordingObserved, status.recording)) {
                liveTrackOverlayVisible = false;
                liveTrackRecordingObserved = false;
                loadQgisProjectFeaturesAsync();
            }
            return;
        }
        liveTrackRecordingObserved = true;
        liveTrackOverlayVisible = true;
        List<double[]> liveCoords = service.getTrackRecordingManager().getLiveCoordsSnapshot();
        // A line needs at least two points, so fewer draw nothing.
        if (liveCoords.size() < 2) return;
        QgisFeatureRecord liveTrack = new QgisFeatureRecord(LIVE_TRACK_FEATURE_ID, RtkSurveyConstants.LAYER_TRACK,
                RtkProjectLayer.GeometryType.LINESTRING, new HashMap<>(),
                service.getTrackRecordingManager().getColor(), 1.5f);
        for (double[] coord : liveCoords) {
            // Live coordinates are stored as longitude, latitude, height, while GeoPoint takes
            // latitude first.
            liveTrack.getGeometry().add(new GeoPoint(coord[1], coord[0], coord[2]));
        }
        qgisLayerController.drawTransientOverlay(Collections.singletonList(liveTrack));
    }

    /**
     * Drops all capture and selection state of the previous project so nothing carries into the
     * new one; features are reloaded by the caller.
     */
    private void resetQgisWorkflowForProjectSwitch() {
        qgisCaptureBasePosition = null;
        qgisCaptureBasePositionLocked = false;
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        qgisFeatureInfoActive = false;
        updateMapPickAnchorVisibility();
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.reset();
        }
        if (qgisLayerController != null) {
            qgisLayerController.clearLayerVisibilityOverrides();
            qgisLayerController.clearSelectedFeature();
            qgisLayerController.updateActiveDraft(null, null);
        }
        qgisProjectFeaturesLoaded = false;
        lastLoadedQgisDataSignature = null;
        dismissQgisFeatureAttributesPanel();
        updateQgisCaptureActionLabels();
        updateGisUiVisibility();
    }

    /**
     * Like the project-switch reset, but also removes the features, since no project remains to
     * draw.
     */
    private void resetQgisWorkflowForMissingProject() {
        qgisCaptureBasePosition = null;
        qgisCaptureBasePositionLocked = false;
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        updateMapPickAnchorVisibility();
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.reset();
        }
        if (qgisLayerController != null) {
            qgisLayerController.clearLayerVisibilityOverrides();
            qgisLayerController.updateActiveDraft(null, null);
            qgisLayerController.clearFeatures();
        }
        qgisProjectFeaturesLoaded = false;
        lastLoadedQgisDataSignature = null;
        dismissQgisFeatureAttributesPanel();
        updateQgisCaptureActionLabels();
        updateGisUiVisibility();
    }

    /**
     * Project mode holds while features of a project are loaded or the session has a project, so
     * it lasts until a load finds no project and clears the path.
     */
    private boolean isCurrentQgisProjectMode() {
        return lastLoadedQgisProjectPath != null
                || (qgisProjectSessionManager != null && qgisProjectSessionManager.hasCurrentProject());
    }

    private boolean isQgisWorkflowActive() {
        return qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.isWorkflowActive();
    }

    private boolean isQgisGeometryEditing() {
        return qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.isGeometryEditing();
    }

    private QgisCaptureController getQgisCaptureController() {
        return qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getCaptureController() : null;
    }

    /**
     * With a bound service, pulls and caches its current state; unbound, returns the last cached
     * state, or null if nothing beyond EMPTY was ever cached.
     */
    private SerialService.GnssRuntimeState getCurrentGnssRuntimeState() {
        if (service == null) {
            return latestGnssRuntimeState != SerialService.GnssRuntimeState.EMPTY
                    ? latestGnssRuntimeState
                    : null;
        }
        latestGnssRuntimeState = service.getGnssRuntimeState();
        return latestGnssRuntimeState;
    }

  /**
   * Returns whether a usable fix exists and copies it into the lastGnss cache; with no runtime
   * state it only re-checks the cached coordinates, and missing HDOP, accuracy or time are stored
   * as 0.
   */
  private boolean refreshCurrentGisPositionCache() {
    SerialService.GnssRuntimeState runtimeState = getCurrentGnssRuntimeState();
    if (runtimeState == null) {
      return isCoordinateValid(lastGnssLat, lastGnssLon);
    }
    PositionSolution position =
        runtimeState.getGnssStateSnapshot().getPositionSolution();
    if (!position.hasValidCoordinate()) {
      return false;
    }
    lastGnssLat = position.getLatitude();
    lastGnssLon = position.getLongitude();
    // The receiver height is converted to ground ellipsoidal height, so vertices carry the same
    // height as the track.
    lastGnssAlt = groundEllipsoidalHeight(position.getAltitude());
    lastGnssQuality = position.getQuality();
    lastGnssNumSats = position.getSatellitesUsed();
    Float hdop = runtimeState.getGnssStateSnapshot().getDiagnostics().getHdop();
    lastGnssHdop = hdop != null ? hdop.floatValue() : 0f;
    Float horizontalAccuracy = position.getHorizontalAccuracy();
    lastGnssHorizontalAccuracy = horizontalAccuracy != null ? horizontalAccuracy.floatValue() : 0f;
    Long timeMillis = position.getTimeMillis();
    lastGnssTimestamp = timeMillis != null ? timeMillis.longValue() : 0L;
    return true;
  }

  /**
   * Without a controller the defaults are the point geometry and the rtk_points layer.
   */
  private com.dravenix.rtk.bridge.project.RtkProjectLayer.GeometryType getSelectedQgisGeometryType() {
    return qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getSelectedGeometryType() : com.dravenix.rtk.bridge.project.RtkProjectLayer.GeometryType.POINT;
  }

  private String getSelectedQgisLayerName() {
    return qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getSelectedLayerName() : "rtk_points";
  }

  private boolean isTrackLayerSelected() {
    return "rtk_track".equals(getSelectedQgisLayerName());
  }

  /**
   * A point capture needs a connected receiver and a fix and completes at once with that fix; a
   * line or polygon starts with an empty draft that the user fills afterwards.
   */
  private void startQgisCollection() {
    String layer = getSelectedQgisLayerName();
    RtkProjectLayer.GeometryType geometry = getSelectedQgisGeometryType();
    if (geometry == null || geometry == RtkProjectLayer.GeometryType.POINT) {
      if (!isQgisCaptureDeviceConnected()) {
        status("Device not connected");
        return;
      }
      if (!refreshCurrentGisPositionCache()) {
        status("No GNSS Position");
        return;
      }
    }
    if (layer == null || geometry == null || qgisFeatureWorkflowController == null) {
      status("QGIS capture unavailable");
      return;
    }
    qgisPointSourceChooserVisible = false;
    beginQgisCapture(layer, geometry);
    if (geometry == RtkProjectLayer.GeometryType.POINT) {
      qgisFeatureWorkflowController.addVertex(new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt));
      // Built from the fix the vertex came from; the status refresh below may take the next one.
      QgisFeatureAttributes capturedAttributes = buildInitialQgisFeatureAttributes();
      lockQgisBasePositionForFirstVertex(0);
      renderActiveQgisDraft();
      qgisFeatureWorkflowController.moveToAttributeEditing();
      updateQgisCaptureStatus();
      showQgisFeatureAttributesPanel(capturedAttributes);
      return;
    }
    updateGisModeControls();
    renderActiveQgisDraft();
    updateQgisCaptureActionLabels();
    updateQgisCaptureStatus();
    status("Capture started: " + layer);
    updateGisUiVisibility();
  }

  /**
   * Starts a line or polygon with the current fix as its first vertex, stamped with the fix time
   * and rover file tag.
   */
  private void startQgisCollectionWithCurrentGnssVertex() {
    if (!isQgisCaptureDeviceConnected()) {
      status("Device not connected");
      return;
    }
    if (!refreshCurrentGisPositionCache()) {
      status("No GNSS Position");
      return;
    }
    String layer = getSelectedQgisLayerName();
    RtkProjectLayer.GeometryType geometry = getSelectedQgisGeometryType();
    if (layer == null || geometry == null || qgisFeatureWorkflowController == null) {
      status("QGIS capture unavailable");
      return;
    }
    qgisPointSourceChooserVisible = false;
    beginQgisCapture(layer, geometry);
    qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(
        new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt),
        createGnssVertexCapture());
    lockQgisBasePositionForFirstVertex(0);
    renderActiveQgisDraft();
    updateGisModeControls();
    updateQgisCaptureActionLabels();
    updateQgisCaptureStatus();
    status("Capture started: " + layer);
    updateGisUiVisibility();
  }

  /**
   * Clears the base lock so the new capture takes the base position again at its first vertex.
   */
  private void beginQgisCapture(String layer, RtkProjectLayer.GeometryType geometry) {
    qgisCaptureBasePosition = null;
    qgisCaptureBasePositionLocked = false;
    qgisFeatureWorkflowController.beginCapture(layer, geometry);
  }

  /**
   * Locks the base position only when the draft was empty before the add, no lock exists yet and
   * the draft now has a vertex; for example COGO adding three points to an empty draft passes 0
   * and locks once, while adding to a two-vertex draft passes 2 and does nothing.
   */
  private void lockQgisBasePositionForFirstVertex(int vertexIndexBeforeAdd) {
    if (vertexIndexBeforeAdd != 0 || qgisCaptureBasePositionLocked
        || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getVertexCount() == 0) {
      return;
    }
    qgisCaptureBasePositionLocked = true;
    // The service's latest base position is also recorded against the current project.
    qgisCaptureBasePosition = service != null ? service.getLatestBaseStationPosition() : null;
    if (qgisCaptureBasePosition != null && qgisFeatureWriter != null) {
      qgisFeatureWriter.recordCurrentProjectBaseStation(
          qgisCaptureBasePosition.latitude,
          qgisCaptureBasePosition.longitude,
          qgisCaptureBasePosition.ellipsoidalHeight,
          qgisCaptureBasePosition.receivedAt);
    }
  }

  /**
   * Locks late when the draft already has vertices but no lock was taken, as in a geometry edit,
   * which loads vertices without calling the lock; attributes get the base only if one is known.
   */
  private void applyCapturedBasePosition(QgisFeatureAttributes attributes) {
    if (!qgisCaptureBasePositionLocked && qgisFeatureWorkflowController != null
        && qgisFeatureWorkflowController.getVertexCount() > 0) {
      lockQgisBasePositionForFirstVertex(0);
    }
    if (qgisCaptureBasePosition != null) {
      attributes.setBasePosition(
          qgisCaptureBasePosition.latitude,
          qgisCaptureBasePosition.longitude,
          qgisCaptureBasePosition.ellipsoidalHeight);
    }
  }

  /**
   * Used for COGO points written without a draft; takes the service's latest base for the
   * attributes and records it in the project.
   */
  private void applyLatestBasePosition(QgisFeatureAttributes attributes) {
    if (service == null) {
      return;
    }
    SerialService.BaseStationPosition base = service.getLatestBaseStationPosition();
    if (base == null) {
      return;
    }
    attributes.setBasePosition(base.latitude, base.longitude, base.ellipsoidalHeight);
    if (qgisFeatureWriter != null) {
      qgisFeatureWriter.recordCurrentProjectBaseStation(
          base.latitude, base.longitude, base.ellipsoidalHeight, base.receivedAt);
    }
  }

  /**
   * For a new feature, finishing opens the attributes panel; for an existing feature in geometry
   * edit, the draft geometry is written straight away and the layer reloaded.
   */
  private void finishQgisCollection() {
    if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
      resetQgisCaptureUi();
      return;
    }
    if (!qgisFeatureWorkflowController.canFinishGeometry()) {
      status("Not enough vertices");
      return;
    }
    QgisFeatureRecord selectedFeature = qgisFeatureWorkflowController.getSelectedFeature();
    if (selectedFeature == null) {
      qgisFeatureWorkflowController.moveToAttributeEditing();
      showQgisFeatureAttributesPanel();
      return;
    }
    if (qgisFeatureEditor == null
        || !qgisFeatureEditor.updateCurrentFeatureGeometry(selectedFeature,
            qgisFeatureWorkflowController.getGeometryDraft())) {
      status("Failed to update geometry");
      return;
    }
    loadQgisProjectFeatures(true);
    // Unnamed features are shown by their id, as "#12" for id 12.
    status("Geometry updated: " + (selectedFeature.getName().isEmpty() ? "#" + selectedFeature.getId() : selectedFeature.getName()));
    resetQgisCaptureUi();
  }

  /**
   * Adds the current fix as a vertex at the selection or the end; returns false when there is no
   * receiver, no fix or no open draft, so the caller keeps the picker open.
   */
  private boolean addQgisPoint() {
    if (!isQgisCaptureDeviceConnected()) {
      status("Device not connected");
      return false;
    }
    if (!refreshCurrentGisPositionCache()) {
      status("No GNSS Position");
      return false;
    }
    if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
      status("Start capture first");
      return false;
    }
    GeoPoint point = new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
    int vertexIndexBeforeAdd = qgisFeatureWorkflowController.getVertexCount();
    qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, createGnssVertexCapture());
    lockQgisBasePositionForFirstVertex(vertexIndexBeforeAdd);
    renderActiveQgisDraft();
    updateQgisCaptureStatus();
    vibrateForPointCapture();
    status("Vertex added: " + qgisFeatureWorkflowController.getVertexCount() + " (" + getQualityString(lastGnssQuality) + ")");
    updateGisUiVisibility();
    return true;
  }

  /**
   * A zero fix time is stored as null; the rover raw file name, if the service has one, links the
   * vertex to its observations.
   */
  private QgisVertexCapture createGnssVertexCapture() {
    Long timestamp = lastGnssTimestamp > 0 ? Long.valueOf(lastGnssTimestamp) : null;
    String roverFile = service != null ? service.getCurrentProjectTaggedRawFileName() : null;
    return new QgisVertexCapture(timestamp, "GNSS", roverFile);
  }

  /**
   * Non-GNSS sources are stamped with the wall clock and the given source label.
   */
  private QgisVertexCapture createVertexCapture(String sourceLabel, String capturedObsUri) {
    return new QgisVertexCapture(System.currentTimeMillis(), sourceLabel, capturedObsUri);
  }

  /**
   * A 50 ms pulse; from Android 12 the vibrator comes from VibratorManager and from Android 8 a
   * VibrationEffect is used.
   */
  private void vibrateForPointCapture() {
    Context context = getContext();
    if (context == null) {
      return;
    }
    Vibrator vibrator;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      vibrator = manager != null ? manager.getDefaultVibrator() : null;
    } else {
      vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    if (vibrator == null || !vibrator.hasVibrator()) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      vibrator.vibrate(50);
    }
  }

  /**
   * On success, redraws and reports the remaining vertex count; otherwise reports that there was
   * nothing to undo.
   */
  private void undoQgisPoint() {
    if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.undoLastVertex()) {
      int current = qgisFeatureWorkflowController.getVertexCount();
      renderActiveQgisDraft();
      updateQgisCaptureStatus();
      status("Undo. Remaining: " + current);
      updateGisUiVisibility();
    } else {
      status("No vertex to undo");
    }
  }

  /**
   * Draws the controller's draft, or clears the draft overlay when there is none.
   */
  private void renderActiveQgisDraft() {
    QgisGeometryDraft draft = qgisFeatureWorkflowController != null
        ? qgisFeatureWorkflowController.getGeometryDraft() : null;
    if (qgisLayerController == null) {
      return;
    }
    if (draft == null) {
      qgisLayerController.updateActiveDraft(null, null);
    } else {
      qgisLayerController.updateActiveDraft(draft.getGeometryType(), draft.getVertices());
    }
  }

  // -------------------- COGO Panel --------------------

  private void openCogoPanel(boolean restoreSourceChooserAfterClose) {
    if (!isCurrentQgisProjectMode() || cogoContainer == null) {
      status("Open a QGIS project first");
      return;
    }
    if (isStakeOutPanelVisible()) {
      status("Close Stake Out before opening COGO");
      return;
    }
    qgisRestoreSourceChooserAfterCogoClose = restoreSourceChooserAfterClose;
    cancelQgisPointSourceSelection();
    cogoContainer.setVisibility(View.VISIBLE);
    getChildFragmentManager()
        .beginTransaction()
        .replace(R.id.cogo_container, CogoPanelFragment.newInstance(), "cogo_panel")
        .commitAllowingStateLoss();
    getChildFragmentManager().executePendingTransactions();
    updateCapsuleToolbarVisibility();
    updateTopInfoPanelVisibility();
  }

  private boolean isCogoPanelVisible() {
    return cogoContainer != null && cogoContainer.getVisibility() == View.VISIBLE;
  }

  /**
   * The preview is cleared before the panel goes so no computed point stays drawn.
   */
  private void closeCogoPanel() {
    if (qgisLayerController != null) {
      qgisLayerController.updateCogoPreview(null);
    }
    if (cogoContainer != null) {
      cogoContainer.setVisibility(View.GONE);
    }
    cogoMapPickActive = false;
    updateMapPickAnchorVisibility();
    Fragment f = getChildFragmentManager().findFragmentByTag("cogo_panel");
    if (f != null) {
      getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }
    updateCapsuleToolbarVisibility();
    updateTopInfoPanelVisibility();
  }

  @Override
  public void onCogoPreviewChanged(CogoEngine.Result cogoPreviewResult) {
    if (qgisLayerController != null) {
      qgisLayerController.updateCogoPreview(cogoPreviewResult);
    }
  }

  @Override
  public void onCogoApply(CogoEngine.Result cogoPreviewResult) {
    if (cogoPreviewResult.isValid() && qgisFeatureWorkflowController != null) {
      List<GeoPoint> computedPoints = cogoPreviewResult.getOutputPoints();
      if (isQgisWorkflowActive()) {
        int vertexIndexBeforeAdd = qgisFeatureWorkflowController.getVertexCount();
        for (GeoPoint gp : computedPoints) {
          qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(
              gp, createVertexCapture("COGO", null));
        }
        // The count from before the loop decides whether this batch started the draft and so locks
        // the base position.
        lockQgisBasePositionForFirstVertex(vertexIndexBeforeAdd);
        renderActiveQgisDraft();
        updateQgisCaptureStatus();
        qgisRestoreSourceChooserAfterCogoClose = false;
        closeCogoPanel();
        status(getString(R.string.cogo_result_added));
        return;
      }
      RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
      String selectedLayer = getSelectedQgisLayerName();
      if (geometryType == RtkProjectLayer.GeometryType.POINT) {
        QgisFeatureAttributes attributes = new QgisFeatureAttributes();
        attributes.setTimestamp(System.currentTimeMillis());
        applyLatestBasePosition(attributes);
        String cogoName = "CGO_" + new SimpleDateFormat("yyMMddHHmmss",
            Locale.US).format(new Date());
        int inserted = qgisFeatureWriter != null
            ? qgisFeatureWriter.writeCurrentProjectPoints(selectedLayer, computedPoints, cogoName, attributes)
            : 0;
        // A partial save is reported with both counts, as "Saved 2 of 3 COGO points"; when nothing
        // was saved the panel stays open.
        if (inserted != computedPoints.size()) {
          status("Saved " + inserted + " of " + computedPoints.size() + " COGO points");
          if (inserted == 0) {
            return;
          }
        } else {
          status(getString(R.string.cogo_saved_points, inserted));
        }
        qgisRestoreSourceChooserAfterCogoClose = false;
        closeCogoPanel();
        loadQgisProjectFeatures(true);
      } else {
        beginQgisCapture(selectedLayer, geometryType);
        for (GeoPoint gp : computedPoints) {
          qgisFeatureWorkflowController.addVertex(gp, createVertexCapture("COGO", null));
        }
        lockQgisBasePositionForFirstVertex(0);
        qgisRestoreSourceChooserAfterCogoClose = false;
        closeCogoPanel();
        renderActiveQgisDraft();
        updateGisModeControls();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        // A line with enough vertices goes straight to attributes; a polygon stays in capture for
        // more vertices or a finish.
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING
            && qgisFeatureWorkflowController.canFinishGeometry()) {
          qgisFeatureWorkflowController.moveToAttributeEditing();
          showQgisFeatureAttributesPanel();
        } else {
          status(getString(R.string.cogo_result_added));
        }
      }
    }
  }

  @Override
  public void onCogoClose() {
    boolean restoreSourceChooser = qgisRestoreSourceChooserAfterCogoClose;
    qgisRestoreSourceChooserAfterCogoClose = false;
    closeCogoPanel();
    if (restoreSourceChooser && isCurrentQgisProjectMode()) {
      showQgisPointSourceChooser();
    }
  }

  @Override
  public void onCogoMapPickModeChanged(boolean active) {
    cogoMapPickActive = active;
    updateMapPickAnchorVisibility();
  }

  /**
   * The anchor marks the map center for both COGO and point map picking.
   */
  private void updateMapPickAnchorVisibility() {
    if (cogoMapAnchor != null) {
      cogoMapAnchor.setVisibility(cogoMapPickActive || qgisPointMapPickActive ? View.VISIBLE : View.GONE);
    }
  }

    @Override
    public GeoPoint getCogoMapCenter() {
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap != null) {
            LatLng c = googleMap.getCameraPosition().target;
            return new GeoPoint(c.latitude, c.longitude);
        }
        if (getCurrentBaseMapMode() == BaseMapController.Mode.OSM && mapView != null) {
            IGeoPoint c = mapView.getMapCenter();
            if (c != null) {
                return new GeoPoint(c.getLatitude(), c.getLongitude());
            }
        }
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID && trackGridView != null && hasTrackOrigin) {
            // Up offset 0 puts the grid center on the origin's height plane.
            double[] centerEcef = GeodesyUtils.enuToEcef(trackOriginPos, trackOriginEcef,
                    trackGridView.getViewportCenterEast(), trackGridView.getViewportCenterNorth(), 0.0);
            double[] centerPos = GeodesyUtils.ecefToPos(centerEcef[0], centerEcef[1], centerEcef[2]);
            return new GeoPoint(centerPos[0], centerPos[1], centerPos[2]);
        }
        if (isCoordinateValid(lastGnssLat, lastGnssLon)) {
            return new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
        }
        return null;
    }

    @Override
    public GeoPoint getCogoCurrentGnss() {
        if (service == null || !service.isConnected()) {
            return null;
        }
        if (!refreshCurrentGisPositionCache()) {
            return null;
        }
        if (isCoordinateValid(lastGnssLat, lastGnssLon)) {
            return new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
        }
        return null;
    }

    /**
     * Ends any capture: clears picker, map-pick, base and info state, closes COGO, cancels the
     * workflow, removes draft and selection overlays and closes the attributes panel.
     */
    private void resetQgisCaptureUi() {
        qgisCaptureBasePosition = null;
        qgisCaptureBasePositionLocked = false;
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        qgisRestoreSourceChooserAfterCogoClose = false;
        qgisFeatureInfoActive = false;
        updateMapPickAnchorVisibility();
        if (isCogoPanelVisible()) {
            closeCogoPanel();
        }
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.cancel();
        }
        if (qgisLayerController != null) {
            qgisLayerController.updateActiveDraft(null, null);
            qgisLayerController.clearSelectedFeature();
        }
        dismissQgisFeatureAttributesPanel();
        updateGisModeControls();
        updateQgisCaptureActionLabels();
        updateGisUiVisibility();
    }

    private void showQgisFeatureAttributesPanel() {
        showQgisFeatureAttributesPanel(null);
    }

    /**
     * Opens the attributes panel for the current draft; point captures pass attributes built from
     * the fix the vertex came from, others build them now, and averaging restarts for the new
     * panel.
     */
    private void showQgisFeatureAttributesPanel(@Nullable QgisFeatureAttributes seededAttributes) {
        if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            resetQgisCaptureUi();
            return;
        }
        QgisFeatureAttributes initialAttributes = seededAttributes != null
                ? seededAttributes
                : buildInitialQgisFeatureAttributes();
        applyCapturedBasePosition(initialAttributes);
        qgisFeatureWorkflowController.setPendingAttributesDraft(initialAttributes);
        resetQgisPointAveraging();
        if (qgisFeatureAttributesContainer != null) {
            qgisFeatureAttributesContainer.setVisibility(View.VISIBLE);
        }
        // Only point features whose source is not the map
        boolean showLiveButtons = qgisFeatureWorkflowController.getGeometryType() == RtkProjectLayer.GeometryType.POINT
                && !getString(R.string.gis_source_map).equals(initialAttributes.getRtkQuality());
        getChildFragmentManager().beginTransaction()
                .replace(R.id.qgis_feature_attributes_container, QgisFeatureAttributesPanelFragment.newInstance(
                        getString(R.string.qgis_feature_create_title),
                        buildQgisLayerLabel(qgisFeatureWorkflowController.getLayerName()),
                        formatQgisGeometryLabel(qgisFeatureWorkflowController.getGeometryType()),
                        qgisFeatureWorkflowController.getVertexCount(),
                        initialAttributes,
                        showLiveButtons), "qgis_feature_attributes_dialog")
                .commitAllowingStateLoss();
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
    }

    /**
     * Pending transactions are executed so the old panel fragment is gone before a new one may be
     * added under the same tag.
     */
    private void dismissQgisFeatureAttributesPanel() {
        resetQgisPointAveraging();
        if (qgisFeatureAttributesContainer != null) {
            qgisFeatureAttributesContainer.setVisibility(View.GONE);
        }
        Fragment existingFragment = getChildFragmentManager().findFragmentByTag("qgis_feature_attributes_dialog");
        if (existingFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(existingFragment)
                    .commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
    }

    /**
     * Writes the draft with the given attributes; a failure, with fid 0 or below, keeps the panel
     * and draft so the user can retry, while success closes the panel, reloads features and resets
     * the capture.
     */
    private boolean saveCurrentQgisFeature(QgisFeatureAttributes attributes) {
        if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            resetQgisCaptureUi();
            return false;
        }
        // Apply the captured base position before saving
        applyCapturedBasePosition(attributes);
        qgisFeatureWorkflowController.setPendingAttributesDraft(attributes);
        // Read before the reset at the end, which clears the workflow.
        String layerName = qgisFeatureWorkflowController.getLayerName();
        long fid = qgisFeatureWriter != null
                ? qgisFeatureWriter.writeCurrentProjectFeature(
                qgisFeatureWorkflowController.getLayerName(),
                qgisFeatureWorkflowController.getGeometryType(),
                qgisFeatureWorkflowController.getGeometryDraft(),
                attributes)
                : -1L;
        if (fid <= 0) {
            status("Failed to save feature");
            return false;
        }
        dismissQgisFeatureAttributesPanel();
        qgisFeatureWorkflowController.completeSave();
        loadQgisProjectFeatures(true);
        status("Saved to " + layerName + ": " + attributes.getName());
        resetQgisCaptureUi();
        return true;
    }

    private String getTrimmedText(EditText editText) {
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    @Nullable
    private Double parseManualPointCoordinate(EditText editText, int errorMessageRes, double min, double max) {
        Double value = parseManualPointValue(editText, errorMessageRes);
        if (value == null) {
            return null;
        }
        if (value < min || value > max) {
            editText.setError(getString(errorMessageRes));
            return null;
        }
        return value;
    }

    @Nullable
    private Double parseManualPointValue(EditText editText, int errorMessageRes) {
        String text = getTrimmedText(editText);
        if (text.isEmpty()) {
            editText.setError(getString(errorMessageRes));
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            editText.setError(getString(errorMessageRes));
            return null;
        }
    }

    private boolean isQgisFeatureAttributesPanelVisible() {
        return qgisFeatureAttributesContainer != null
                && qgisFeatureAttributesContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Stake out needs a UTM zone and numeric easting and northing in the feature attributes; the
     * stored ellipsoidal height is optional and stays NaN without it.
     */
    private void showStakeOutPanel(QgisFeatureRecord record) {
        // Read the stored UTM position from the feature attributes
        String utmZone = null;
        double easting = Double.NaN;
        double northing = Double.NaN;
        double altitude = Double.NaN;
        boolean hasEasting = false;
        boolean hasNorthing = false;

        Map<String, Object> attrs = record.getAttributes();
        if (attrs != null) {
            Object z = attrs.get("utm_zone");
            if (z instanceof String) {
                utmZone = (String) z;
            }
            Object easting_attr = attrs.get("utm_easting");
            if (easting_attr instanceof Number) {
                easting = ((Number) easting_attr).doubleValue();
                hasEasting = true;
            }
            Object northing_attr = attrs.get("utm_northing");
            if (northing_attr instanceof Number) {
                northing = ((Number) northing_attr).doubleValue();
                hasNorthing = true;
            }
            Object altitude_attr = attrs.get("wgs84_ellipsoidal_height");
            if (altitude_attr instanceof Number) {
                altitude = ((Number) altitude_attr).doubleValue();
            }
        }

        if (utmZone == null || utmZone.isEmpty() || !hasEasting || !hasNorthing) {
            status("No UTM position stored for this feature yet");
            return;
        }

        // The feature name is preferred; an unnamed feature is shown by its layer name.
        String targetName = record.getName() != null && !record.getName().isEmpty()
                ? record.getName() : record.getLayerName();
        RtkProject project = qgisProjectSessionManager != null ? qgisProjectSessionManager.getCurrentProject() : null;
        if (project == null || project.getFilePath() == null) {
            status("Open a QGIS project first");
            return;
        }

        StakeOutSessionState.Target target = new StakeOutSessionState.Target(
                project.getFilePath(),
                targetName,
                utmZone,
                easting,
                northing,
                altitude);
        // The activity keeps the session so restoreStakeOutPanel can rebuild the panel after view
        // recreation.
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).startStakeOutSession(target);
        }
        renderStakeOutPanel(target);
    }

    /**
     * Rebuilds the stake out panel for a session kept by the activity for this project; if the
     * panel fragment still exists, only its container and the position feed are restored.
     */
    private void restoreStakeOutPanel() {
        if (!(requireActivity() instanceof MainActivity)
                || qgisProjectSessionManager == null) {
            return;
        }
        RtkProject project = qgisProjectSessionManager.getCurrentProject();
        StakeOutSessionState.Target target = ((MainActivity) requireActivity())
                .getStakeOutTargetForProject(project != null ? project.getFilePath() : null);
        if (target == null) {
            return;
        }
        if (getChildFragmentManager().findFragmentByTag("stake_out") == null) {
            renderStakeOutPanel(target);
        } else {
            if (stakeOutContainer != null) {
                stakeOutContainer.setVisibility(View.VISIBLE);
            }
            setGisCaptureDetailPanelExpanded(false);
            updateStakeOutWithCurrentLocation(getCurrentGnssRuntimeState());
        }
    }

    /**
     * The target height is converted by mapHeightManager into the height the user selected, so
     * target and live positions use the same height type; the transaction is executed at once so
     * the fragment can receive a position straight away.
     */
    private void renderStakeOutPanel(StakeOutSessionState.Target target) {
        if (stakeOutContainer != null) {
            stakeOutContainer.setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction
                .replace(R.id.stake_out_container, StakeOutFragment.newInstance(
                        target.getName(),
                        target.getUtmZone(),
                        target.getEasting(),
                        target.getNorthing(),
                        mapHeightManager != null
                                ? mapHeightManager.toSelectedStakeOutTargetHeight(
                                target.getUtmZone(), target.getEasting(), target.getNorthing(), target.getAltitude())
                                : target.getAltitude()), "stake_out")
                .commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
        setGisCaptureDetailPanelExpanded(false);
        updateStakeOutWithCurrentLocation(getCurrentGnssRuntimeState());
    }

    /**
     * Ends the session in the activity as well, so it is not restored later, and expands the
     * detail panel again.
     */
    private void dismissStakeOutPanel() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).clearStakeOutSession();
        }
        if (stakeOutContainer != null) {
            stakeOutContainer.setVisibility(View.GONE);
        }
        Fragment existing = getChildFragmentManager().findFragmentByTag("stake_out");
        if (existing != null) {
            getChildFragmentManager().beginTransaction().remove(existing).commitAllowingStateLoss();
        }
        setGisCaptureDetailPanelExpanded(true);
    }

    private boolean isStakeOutPanelVisible() {
        return stakeOutContainer != null && stakeOutContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Feeds the live fix to the stake out panel; a null state maps to EMPTY, so beyond the check
     * below the state is known non-null.
     */
    private void updateStakeOutWithCurrentLocation(@Nullable SerialService.GnssRuntimeState state) {
        PositionSolution currentPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        if (!isStakeOutPanelVisible() || !currentPosition.hasValidCoordinate()) {
            return;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag("stake_out");
        if (!(fragment instanceof StakeOutFragment)) {
            return;
        }
        Float hdop = state.getGnssStateSnapshot().getDiagnostics().getHdop();
        Float accuracy = currentPosition.getHorizontalAccuracy();
        Long timeMillis = currentPosition.getTimeMillis();
        ((StakeOutFragment) fragment).updateGnssPosition(
                currentPosition.getLongitude(),
                currentPosition.getLatitude(),
                selectedDisplayHeight(state),
                getQualityString(currentPosition.getQuality()),
                hdop != null ? hdop : Float.NaN,
                accuracy != null ? accuracy : Float.NaN,
                timeMillis != null ? timeMillis : 0L);
    }

    /**
     * Starts averaging from empty sums; samples then arrive through onGnssRuntimeStateUpdated.
     */
    private void startQgisPointAveraging() {
        qgisAveragingActive = true;
        qgisAverageSampleCount = 0;
        qgisAverageLatSum = 0.0;
        qgisAverageLonSum = 0.0;
        qgisAverageAltSum = 0.0;
        updateQgisAverageStatusUi();
    }

    private void resetQgisPointAveraging() {
        qgisAveragingActive = false;
        qgisAverageSampleCount = 0;
        qgisAverageLatSum = 0.0;
        qgisAverageLonSum = 0.0;
        qgisAverageAltSum = 0.0;
        updateQgisAverageStatusUi();
    }

    private int getQgisAverageMinSamples() {
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getInt(PREF_QGIS_AVERAGE_MIN_SAMPLES, Constants.DEFAULT_QGIS_AVERAGE_MIN_SAMPLES);
    }

    /**
     * Without a height manager the raw height is used as is.
     */
    private double groundEllipsoidalHeight(double rawAltitude) {
        return mapHeightManager != null
                ? mapHeightManager.toGroundEllipsoidalHeight(rawAltitude)
                : rawAltitude;
    }

    /**
     * Gives NaN without a valid fix or altitude; otherwise the height converted to the selected
     * type at this position.
     */
    private double selectedDisplayHeight(@Nullable SerialService.GnssRuntimeState state) {
        PositionSolution currentPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        if (!currentPosition.hasValidCoordinate() || Double.isNaN(currentPosition.getAltitude())) {
            return Double.NaN;
        }
        return mapHeightManager != null
                ? mapHeightManager.toSelectedHeight(
                        currentPosition.getLongitude(),
                        currentPosition.getLatitude(),
                        currentPosition.getAltitude())
                : currentPosition.getAltitude();
    }

    /**
     * Adds each valid fix while averaging is active and finishes once the count reaches the
     * minimum; for example with a minimum of 5, the fifth valid sample moves the point to the mean
     * of the five.
     */
    private void accumulateQgisAverageSample(@Nullable SerialService.GnssRuntimeState state) {
        PositionSolution currentPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        if (!qgisAveragingActive || !currentPosition.hasValidCoordinate()) {
            return;
        }
        qgisAverageLatSum += currentPosition.getLatitude();
        qgisAverageLonSum += currentPosition.getLongitude();
        qgisAverageAltSum += groundEllipsoidalHeight(currentPosition.getAltitude());
        qgisAverageSampleCount++;
        int minSamples = getQgisAverageMinSamples();
        if (qgisAverageSampleCount >= minSamples) {
            finishQgisPointAveraging(minSamples);
        } else {
            updateQgisAverageStatusUi();
        }
    }

    /**
     * Divides the sums by the sample count and moves vertex 0 there; a count of 0 or less only
     * stops averaging.
     */
    private void finishQgisPointAveraging(int sampleCount) {
        if (sampleCount > 0 && qgisFeatureWorkflowController != null) {
            double avgLat = qgisAverageLatSum / sampleCount;
            double avgLon = qgisAverageLonSum / sampleCount;
            double avgAlt = qgisAverageAltSum / sampleCount;
            qgisFeatureWorkflowController.moveVertex(0, new GeoPoint(avgLat, avgLon, avgAlt));
            renderActiveQgisDraft();
            status("Averaged " + sampleCount + " samples");
        }
        qgisAveragingActive = false;
        qgisAverageSampleCount = 0;
        updateQgisAverageStatusUi();
    }

    private void updateQgisAverageStatusUi() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("qgis_feature_attributes_dialog");
        if (fragment instanceof QgisFeatureAttributesPanelFragment) {
            ((QgisFeatureAttributesPanelFragment) fragment)
                    .updateAverageStatus(qgisAveragingActive, qgisAverageSampleCount, getQgisAverageMinSamples());
        }
    }

    @Nullable
    private QgisPhotoSnapshot captureQgisPhotoSnapshot() {
        SerialService.GnssRuntimeState state = getCurrentGnssRuntimeState();
        if (state == null) {
            return null;
        }
        PositionSolution currentPosition = state.getGnssStateSnapshot().getPositionSolution();
        if (!currentPosition.hasValidCoordinate()) {
            return null;
        }
        Long timeMillis = currentPosition.getTimeMillis();
        return new QgisPhotoSnapshot(
                currentPosition.getLatitude(),
                currentPosition.getLongitude(),
                selectedDisplayHeight(state),
                currentPosition.getSatellitesUsed(),
                currentPosition.getQuality(),
                timeMillis != null ? timeMillis : System.currentTimeMillis());
    }

    /**
     * Needs a current fix and a photos folder next to the project data file, then launches the
     * camera with a FileProvider URI; the file is named from the cleaned layer name and the fix
     * time.
     */
    private void startQgisFeaturePhotoCapture() {
        QgisPhotoSnapshot snapshot = captureQgisPhotoSnapshot();
        if (snapshot == null) {
            status("No GNSS Position");
            return;
        }
        File photoDir = getQgisPhotoDirectory();
        if (photoDir == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_dir_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!photoDir.exists() && !photoDir.mkdirs()) {
            Toast.makeText(requireContext(), R.string.capture_photo_dir_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String timestamp = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date(snapshot.timestampMillis));
        String layerName = qgisFeatureWorkflowController != null
                ? qgisFeatureWorkflowController.getLayerName()
                : null;
        String photoName = sanitizeQgisFileName(layerName == null ? "photo" : layerName) + "_" + timestamp + ".jpg";
        File photoFile = new File(photoDir, photoName);
        Uri capturedPhotoUri;
        try {
            // The authority must match the provider the app declares as its package name plus
            // ".provider"; an unknown path makes this throw.
            capturedPhotoUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".provider",
                    photoFile);
        } catch (IllegalArgumentException e) {
            AppLogger.e("GnssMapFragment", "Failed to create camera uri", e);
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        pendingQgisPhotoSnapshot = snapshot;
        pendingQgisPhotoFile = photoFile;
        takeQgisPhotoLauncher.launch(capturedPhotoUri);
    }

    private File getQgisPhotoDirectory() {
        if (qgisProjectSessionManager == null) {
            return null;
        }
        File dataFile = qgisProjectSessionManager.getCurrentDataFile();
        if (dataFile == null || dataFile.getParentFile() == null) {
            return null;
        }
        return new File(dataFile.getParentFile(), "photos");
    }

    private void clearPendingQgisPhotoCapture() {
        pendingQgisPhotoSnapshot = null;
        pendingQgisPhotoFile = null;
    }

    /**
     * Builds the preview: decodes a downsampled copy, applies the EXIF rotation, adds the footer
     * and saves it as JPEG at quality 85 in the cache; intermediate bitmaps are recycled as soon
     * as they are no longer needed.
     */
    private void processCapturedQgisPhoto(File photoFile, QgisPhotoSnapshot snapshot) {
        Bitmap source = decodeDownsampledQgisBitmap(photoFile, 1920);
        if (source == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap oriented = applyQgisExifOrientation(photoFile, source);
        if (oriented != source) {
            source.recycle();
        }
        // Height of the oriented photo before the footer; the preview uses it to tell photo from
        // footer.
        int imageHeight = oriented.getHeight();
        Bitmap rendered = renderQgisPhotoFooter(oriented, snapshot);
        oriented.recycle();
        if (rendered == null) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        File previewDir = new File(requireContext().getCacheDir(), "qgis_photo_preview");
        if (!previewDir.exists() && !previewDir.mkdirs()) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            rendered.recycle();
            return;
        }
        File previewFile = new File(previewDir, photoFile.getName() + ".preview.jpg");
        if (!saveQgisBitmapJpeg(rendered, previewFile, 85)) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
            rendered.recycle();
            return;
        }
        rendered.recycle();
        openQgisPhotoPreview(previewFile, photoFile, snapshot, imageHeight);
    }

    /**
     * Reads only the bounds first, then doubles the sample size until the longer side fits; for
     * example 4032x3024 with limit 1920 goes 1, 2, 4 and decodes at about 1008x756.
     */
    private Bitmap decodeDownsampledQgisBitmap(File photoFile, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int sampleSize = 1;
        int largest = Math.max(width, height);
        while ((largest / sampleSize) > maxDimension) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = Math.max(1, sampleSize);
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(photoFile.getAbsolutePath(), decodeOptions);
    }

    /**
     * Only the three pure rotations are handled; every other orientation value is treated as
     * upright, and if rotating fails the unrotated bitmap is returned.
     */
    private Bitmap applyQgisExifOrientation(File photoFile, Bitmap source) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            AppLogger.w("GnssMapFragment", "read exif orientation failed", e);
        }
        int rotationDegrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
            default:
                rotationDegrees = 0;
                break;
        }
        if (rotationDegrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        try {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
            AppLogger.w("GnssMapFragment", "apply orientation rotate failed", e);
            return source;
        }
    }

    /**
     * Draws the photo inside a 10 px white frame with a footer below holding the app icon and
     * coordinates on the first line and satellites, state and time on the second; padding and text
     * sizes scale with screen density.
     */
    private Bitmap renderQgisPhotoFooter(Bitmap source, QgisPhotoSnapshot snapshot) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }
        float density = requireContext().getResources().getDisplayMetrics().density;
        int sidePadding = Math.round(16f * density);
        int topPadding = Math.round(12f * density);
        int bottomPadding = Math.round(14f * density);
        float lineGap = 7f * density;
        int lineGapPx = Math.round(lineGap);
        float minTextSize = 10f * density;
        float logoSize = 15f * density;
        int framePadding = Math.round(10f);
        int captionOuterPadding = Math.round(minTextSize);
        Paint topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        topPaint.setColor(0xff1a237e);
        topPaint.setTextSize(13f * density);
        Typeface primaryTypeface = ResourcesCompat.getFont(requireContext(), R.font.b612_mono_bold);
        if (primaryTypeface != null) {
            topPaint.setTypeface(primaryTypeface);
        }
        Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailPaint.setColor(0xff111111);
        detailPaint.setTextSize(13f * density);
        Typeface secondaryTypeface = ResourcesCompat.getFont(requireContext(), R.font.barlow_condensed_semibold);
        if (secondaryTypeface != null) {
            detailPaint.setTypeface(secondaryTypeface);
        }
        String topLine = unitSettings.formatLatitude(snapshot.latitude)
                + ", " + unitSettings.formatLongitude(snapshot.longitude)
                + ", " + unitSettings.formatElevation(snapshot.altitude, 2);
        String detailLine = String.format(Locale.US,
                "Sat: %d  State: %s  Time: %s",
                snapshot.satellites,
                getQualityString(snapshot.quality),
                formatQgisPhotoTimestamp(snapshot.timestampMillis));
        // Scale the text down (not below the minimum size) so each line fits the available width
        float availableWidth = sourceWidth - sidePadding * 2f;
        float logoAndGap = logoSize + lineGap;
        float topTextWidth = topPaint.measureText(topLine);
        if (logoAndGap + topTextWidth > availableWidth && topTextWidth > 0f) {
            topPaint.setTextSize(Math.max(minTextSize,
                    topPaint.getTextSize() * (Math.max(1f, availableWidth - logoSize - lineGap) / topTextWidth)));
            topTextWidth = topPaint.measureText(topLine);
        }
        float detailTextWidth = detailPaint.measureText(detailLine);
        if (detailTextWidth > availableWidth && detailTextWidth > 0f) {
            detailPaint.setTextSize(Math.max(minTextSize,
                    detailPaint.getTextSize() * (availableWidth / detailTextWidth)));
        }

        Paint.FontMetrics topFontMetrics = topPaint.getFontMetrics();
        Paint.FontMetrics detailFontMetrics = detailPaint.getFontMetrics();
        int topLineHeight = Math.round(topFontMetrics.descent - topFontMetrics.ascent);
        int detailLineHeight = Math.round(detailFontMetrics.descent - detailFontMetrics.ascent);
        // Footer height is the two line heights plus the top, gap and bottom padding.
        int footerHeight = topPadding + topLineHeight + lineGapPx + detailLineHeight + bottomPadding;
        Bitmap rendered = Bitmap.createBitmap(
                sourceWidth + (framePadding * 2),
                sourceHeight + footerHeight + (framePadding * 2),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rendered);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, framePadding, framePadding, null);

        Paint footerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerBgPaint.setColor(Color.WHITE);
        canvas.drawRect(framePadding,
                sourceHeight + framePadding,
                sourceWidth + framePadding,
                sourceHeight + framePadding + footerHeight,
                footerBgPaint);

        Paint footerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerLinePaint.setColor(0xffe0e0e0);
        footerLinePaint.setStrokeWidth(Math.max(1f, density));
        canvas.drawLine(framePadding,
                sourceHeight + framePadding,
                sourceWidth + framePadding,
                sourceHeight + framePadding,
                footerLinePaint);

        float contentWidth = logoAndGap + topTextWidth;
        // Logo and top text are centered together; the detail line is centered on its own.
        float startX = ((sourceWidth - contentWidth) * 0.5f) + framePadding;
        float topY = sourceHeight + framePadding + topPadding;
        float logoTop = topY + ((topLineHeight - logoSize) * 0.5f);
        drawQgisAppLogo(canvas, startX, logoTop, logoSize);
        // Ascent is negative, so subtracting it moves the baseline down by the text's ascent.
        float topBaseline = topY - topFontMetrics.ascent;
        canvas.drawText(topLine, startX + logoSize + lineGap, topBaseline, topPaint);

        float detailStartX = ((sourceWidth - detailPaint.measureText(detailLine)) * 0.5f) + framePadding;
        // The detail baseline sits one top-line height plus the gap below the top baseline.
        float detailY = topBaseline + (topLineHeight + lineGapPx);
        canvas.drawText(detailLine, detailStartX, detailY, detailPaint);
        return rendered;
    }

    private void drawQgisAppLogo(Canvas canvas, float left, float top, float size) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.mipmap.ic_launcher);
        if (drawable == null || size <= 0f) {
            return;
        }
        int l = Math.round(left);
        int t = Math.round(top);
        int r = Math.round(left + size);
        int b = Math.round(top + size);
        // Slightly transparent so the icon blends into the footer.
        drawable.setAlpha(235);
        drawable.setBounds(l, t, r, b);
        drawable.draw(canvas);
    }

    private String formatQgisPhotoTimestamp(long timestampMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestampMillis));
    }

    private boolean saveQgisBitmapJpeg(Bitmap bitmap, File targetFile, int quality) {
        // false overwrites any earlier preview for the same photo.
        try (FileOutputStream outputStream = new FileOutputStream(targetFile, false)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        } catch (IOException e) {
            AppLogger.e("GnssMapFragment", "saveQgisBitmapJpeg failed", e);
            return false;
        }
    }

    /**
     * Added over the attributes container with a back-stack entry so Back closes only the preview;
     * the frame padding passed matches the 10 px used in the footer renderer.
     */
    private void openQgisPhotoPreview(File previewFile, File originalFile, QgisPhotoSnapshot snapshot, int imageHeight) {
        if (!isAdded()) {
            return;
        }
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.qgis_feature_attributes_container,
                        PhotoPreviewFragment.newInstance(
                                previewFile.getAbsolutePath(),
                                originalFile.getAbsolutePath(),
                                snapshot.latitude,
                                snapshot.longitude,
                                imageHeight,
                                Math.round(10f)),
                        "qgis_photo_preview")
                .addToBackStack("qgis_photo_preview")
                .commitAllowingStateLoss();
    }

    private void updateQgisFeaturePhotoUi(String photoPath) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("qgis_feature_attributes_dialog");
        if (fragment instanceof QgisFeatureAttributesPanelFragment) {
            ((QgisFeatureAttributesPanelFragment) fragment).updatePhotoPath(photoPath);
        }
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with "_", so
     * "rtk points" becomes "rtk_points"; an empty result falls back to "photo".
     */
    private String sanitizeQgisFileName(String value) {
        return value.replaceAll("[^a-zA-Z0-9._-]", "_").isEmpty()
                ? "photo"
                : value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private QgisFeatureAttributes buildInitialQgisFeatureAttributes() {
        return buildInitialQgisFeatureAttributes(null, false);
    }

    /**
     * Fills default attributes for a new feature: a generated name, the project's surveyor,
     * quality, HDOP and accuracy from the cached fix unless it is a map capture, and coordinates
     * from the override point or else the cached fix.
     */
    private QgisFeatureAttributes buildInitialQgisFeatureAttributes(GeoPoint pointOverride, boolean isMapCapture) {
        RtkProject project = qgisProjectSessionManager != null ? qgisProjectSessionManager.getCurrentProject() : null;
        String name = buildDefaultQgisFeatureName();
        QgisFeatureAttributes attrs = new QgisFeatureAttributes();
        if (project != null && project.getSurveyor() != null) {
            attrs.setSurveyor(project.getSurveyor());
        }
        attrs.setName(name);
        attrs.setDescription("");
        attrs.setCategory("");
        attrs.setRtkQuality(isMapCapture ? getString(R.string.gis_source_map) : getQualityString(lastGnssQuality));
        if (!isMapCapture) {
            attrs.setHdop((double) lastGnssHdop);
            attrs.setHorizontalAccuracy((double) lastGnssHorizontalAccuracy);
        }
        attrs.setSampleCount(qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getVertexCount() : 0);
        // Map captures use the current time; GNSS captures use the fix time, or the current time
        // when the fix had none.
        attrs.setTimestamp(isMapCapture ? System.currentTimeMillis() : (lastGnssTimestamp != 0 ? lastGnssTimestamp : System.currentTimeMillis()));
        GeoPoint initialPoint = pointOverride;
        if (initialPoint == null && isCoordinateValid(lastGnssLat, lastGnssLon)) {
            initialPoint = new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
        }
        if (initialPoint != null) {
            attrs.setWgs84Lon(initialPoint.getLongitude());
            attrs.setWgs84Lat(initialPoint.getLatitude());
            attrs.setWgs84EllipsoidalHeight(initialPoint.getAltitude());
        }
        return attrs;
    }

    private String buildQgisLayerLabel(String layerName) {
        if ("rtk_lines".equals(layerName)) {
            return getString(R.string.gis_type_line);
        }
        if ("rtk_polygons".equals(layerName)) {
            return getString(R.string.gis_type_polygon);
        }
        if ("rtk_points".equals(layerName)) {
            return getString(R.string.gis_type_point);
        }
        return layerName != null ? layerName : "-";
    }

    private String formatQgisGeometryLabel(RtkProjectLayer.GeometryType type) {
        if (type == RtkProjectLayer.GeometryType.LINESTRING) {
            return getString(R.string.gis_type_line);
        }
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            return getString(R.string.gis_type_polygon);
        }
        return getString(R.string.gis_type_point);
    }

    /**
     * Returns "Track" whenever the track layer is selected, whatever type is passed.
     */
    private String formatQgisGeometryShortLabel(RtkProjectLayer.GeometryType type) {
        if (isTrackLayerSelected()) {
            return "Track";
        }
        if (type == RtkProjectLayer.GeometryType.LINESTRING) {
            return getString(R.string.gis_type_line_short);
        }
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            return getString(R.string.gis_type_polygon_short);
        }
        return getString(R.string.gis_type_point_short);
    }

    /**
     * Name prefix by geometry, PT, LN or PG, followed by the local time as yyMMddHHmmss.
     */
    private String buildDefaultQgisFeatureName() {
        RtkProjectLayer.GeometryType type = getSelectedQgisGeometryType();
        String prefix = type == RtkProjectLayer.GeometryType.LINESTRING
                ? "LN"
                : type == RtkProjectLayer.GeometryType.POLYGON ? "PG" : "PT";
        return prefix + "_" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
    }

    private void cancelQgisCollection() {
        if (!isCurrentQgisProjectMode()) {
            return;
        }
        resetQgisCaptureUi();
        status("Capture cancelled");
    }

    /**
     * Sets labels and icons for the current state: save or finish during a capture, start or stop
     * for the track layer, capture for points and start for lines and polygons.
     */
    private void updateQgisCaptureActionLabels() {
        if (!isCurrentQgisProjectMode() || btnGisStart == null) {
            return;
        }
        if (btnGisManage != null) {
            int resId = shouldUseQgisWorkflowActionsPicker() ? R.string.gis_actions : R.string.gis_manage;
            btnGisManage.setText(resId);
        }
        if (btnGisManageIcon != null) {
            int resId = shouldUseQgisWorkflowActionsPicker()
                    ? R.drawable.ic_gis_action_picker
                    : R.drawable.ic_gis_action_manage;
            btnGisManageIcon.setImageResource(resId);
            btnGisManageIcon.setContentDescription(getString(
                    shouldUseQgisWorkflowActionsPicker() ? R.string.gis_actions : R.string.gis_manage));
        }
        if (isQgisWorkflowActive()) {
            // The controller decides whether the primary action reads Save or Finish.
            boolean useSave = qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.shouldUseSavePrimaryAction();
            btnGisStart.setText(useSave ? R.string.save : R.string.gis_finish);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(useSave ? R.drawable.ic_gis_primary_save : R.drawable.ic_gis_primary_finish);
                btnGisStartIcon.setContentDescription(getString(useSave ? R.string.save : R.string.gis_finish));
            }
            if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0) {
                btnGisAddPt.setText(R.string.gis_insert_point);
            } else {
                btnGisAddPt.setText(R.string.gis_add_point);
            }
            return;
        }
        if (isTrackLayerSelected()) {
            boolean recording = service != null && service.getTrackRecordingManager().getStatus().recording;
            btnGisStart.setText(recording ? R.string.track_stop : R.string.track_start);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(recording ? R.drawable.ic_gis_primary_stop : R.drawable.ic_gis_primary_start);
                btnGisStartIcon.setContentDescription(getString(recording ? R.string.track_stop : R.string.track_start));
            }
            return;
        }
        if (getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POINT) {
            btnGisStart.setText(R.string.gis_capture);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(R.drawable.ic_gis_primary_capture);
                btnGisStartIcon.setContentDescription(getString(R.string.gis_capture));
            }
        } else {
            btnGisStart.setText(R.string.gis_start);
            if (btnGisStartIcon != null) {
                btnGisStartIcon.setImageResource(R.drawable.ic_gis_primary_start);
                btnGisStartIcon.setContentDescription(getString(R.string.gis_start));
            }
        }
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    private void runOnMainLooper(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Builds the detail line's status text: the short geometry label, plus the vertex count for
     * lines and polygons and the selected vertex during a capture; for example a line with three
     * vertices and the second selected ends in " · V2".
     */
    private String buildQgisCaptureStatus(boolean hasFix, boolean hasGnss) {
        if (!isAdded()) {
            return "";
        }

        RtkProjectLayer.GeometryType geomType = qgisFeatureWorkflowController != null
            ? qgisFeatureWorkflowController.getGeometryType()
            : null;
        if (geomType == null) {
            geomType = getSelectedQgisGeometryType();
        }
        String geomLabel = formatQgisGeometryShortLabel(geomType);

        int vertexCount = qgisFeatureWorkflowController != null
            ? qgisFeatureWorkflowController.getVertexCount()
            : 0;

        if (!isQgisWorkflowActive()) {
            return geomLabel;
        }

        // Vertex count (LINE/POLYGON only)
        if (geomType != RtkProjectLayer.GeometryType.POINT && vertexCount > 0) {
            geomLabel = getString(R.string.gis_status_vertices, geomLabel, vertexCount);
        }

        // Selected vertex as V:n
        if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0) {
            geomLabel += " · V" + (qgisFeatureWorkflowController.getSelectedVertexIndex() + 1);
        }

        return geomLabel;
    }

    /**
     * Updates the subtitle, then refreshes the detail panel with a fresh fix only in project mode.
     */
    private void updateQgisCaptureStatus() {
        if (!isFragmentUiActive()) {
            return;
        }
        updateTerminalProjectSubtitle();
        if (!isCurrentQgisProjectMode()) {
            return;
        }
        updateQgisCaptureDetailPanel(refreshCurrentGisPositionCache());
    }

    /**
     * Chooses between capture status and feature info; the panel is hidden when collapsed, while a
     * source is being chosen, or when neither a capture nor feature info is active.
     */
    private void updateQgisCaptureDetailPanel(boolean hasGnss) {
        if (gisCaptureDetailPanel == null) {
            return;
        }

        boolean pointSourceSelectionShowing = qgisPointSourceChooserVisible || qgisPointMapPickActive;
        boolean qgisWorkflowVisible = isQgisWorkflowActive();
        if (!gisCaptureDetailPanelExpanded || pointSourceSelectionShowing
                || (!qgisWorkflowVisible && !qgisFeatureInfoActive)) {
            gisCaptureDetailPanel.setVisibility(View.GONE);
            return;
        }

        if (qgisWorkflowVisible) {
            gisCaptureDetailPanel.setVisibility(View.VISIBLE);
            if (gisDetailLine2Quality != null) {
                gisDetailLine2Quality.setVisibility(View.GONE);
            }
            if (gisDetailLine3 != null) {
                gisDetailLine3.setVisibility(View.GONE);
            }
            if (btnGisFeatureInfoClose != null) {
                btnGisFeatureInfoClose.setVisibility(View.GONE);
            }
            if (gisDetailLine1 != null) {
                // Line one joins status and quality, with a colored swatch after the quality
                // label.
                String statusLine = buildQgisCaptureStatus(isQgisCaptureDeviceConnected(), hasGnss);
                String qualityLabel = resolveQgisDetailQualityLabel();
                String qualityLine = getString(
                    R.string.gis_detail_quality,
                    qualityLabel,
                    lastGnssHdop,
                    lastGnssNumSats);
                gisDetailLine1.setText(buildQgisDetailLineWithQualitySwatch(statusLine, qualityLine, qualityLabel));
            }
            if (gisDetailLine2 != null) {
                String accuracyLine = getString(R.string.gis_detail_haccuracy, lastGnssHorizontalAccuracy);
                // A blank transient message falls back to the ready text.
                String actionLine = transientQgisStatusMessage != null && !transientQgisStatusMessage.trim().isEmpty()
                    ? transientQgisStatusMessage
                    : getString(R.string.gis_detail_ready);
                gisDetailLine2.setText(accuracyLine + " · " + getString(R.string.gis_detail_last_action, actionLine));
            }
            return;
        }

        // The workflow controller's selection is preferred; the layer controller's selection is
        // used otherwise.
        QgisFeatureRecord selectedFeature = qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getSelectedFeature() : null;
        if (selectedFeature == null && qgisLayerController != null) {
            selectedFeature = qgisLayerController.getSelectedFeature();
        }

        if (selectedFeature == null) {
            // Feature info is switched off once no feature is selected.
            qgisFeatureInfoActive = false;
            gisCaptureDetailPanel.setVisibility(View.GONE);
            return;
        }

        gisCaptureDetailPanel.setVisibility(View.VISIBLE);
        if (gisDetailLine3 != null) {
            gisDetailLine3.setVisibility(View.VISIBLE);
        }
        if (btnGisFeatureInfoClose != null) {
            btnGisFeatureInfoClose.setVisibility(View.VISIBLE);
        }
        if (gisDetailLine1 != null && gisDetailLine2 != null && gisDetailLine2Quality != null && gisDetailLine3 != null) {
            // The formatter fills all four lines from the feature, project, unit settings and
            // height manager.
            QgisFeatureInfoFormatter.bind(
                gisDetailLine1,
                gisDetailLine2,
                gisDetailLine2Quality,
                gisDetailLine3,
                selectedFeature,
                qgisProjectSessionManager != null ? qgisProjectSessionManager.getCurrentProject() : null,
                formatQgisGeometryShortLabel(selectedFeature.getGeometryType()),
                readFeatureQualityLabel(selectedFeature),
                unitSettings,
                mapHeightManager,
                requireContext());
        }
    }

    /**
     * Clears the selection in both controllers so they agree.
     */
    private void clearQgisFeatureInfoSelection() {
        qgisFeatureInfoActive = false;
        if (qgisLayerController != null) {
            qgisLayerController.clearSelectedFeature();
        }
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.clearSelectedFeature();
        }
        updateQgisCaptureStatus();
        updateGisUiVisibility();
    }

    private void setGisCaptureDetailPanelExpanded(boolean expanded) {
        gisCaptureDetailPanelExpanded = expanded;
        updateGisUiVisibility();
    }

    /**
     * During a capture shows the live fix quality; otherwise the selected feature's stored
     * quality, then the best quality stored in the selected layer, then the live quality.
     */
    private String resolveQgisDetailQualityLabel() {
        if (isQgisWorkflowActive()) {
            return getQualityString(lastGnssQuality);
        }

        QgisFeatureRecord selectedFeature = qgisFeatureWorkflowController != null
            ? qgisFeatureWorkflowController.getSelectedFeature()
            : null;
        if (selectedFeature == null && qgisLayerController != null) {
            selectedFeature = qgisLayerController.getSelectedFeature();
        }
        if (selectedFeature != null) {
            String featureQualityLabel = readFeatureQualityLabel(selectedFeature);
            if (featureQualityLabel != null) {
                return featureQualityLabel;
            }
        }

        String selectedLayerQualityLabel = resolveSelectedLayerQualityLabel();
        if (selectedLayerQualityLabel != null) {
            return selectedLayerQualityLabel;
        }

        return getQualityString(lastGnssQuality);
    }

    /**
     * Returns the best stored quality among the selected layer's features, or among all features
     * when no layer name is known; for example "RTK Float" and "GPS" give "RTK Float", and null is
     * returned when none is recognized.
     */
    private String resolveSelectedLayerQualityLabel() {
        if (qgisLayerController == null) {
            return null;
        }
        String selectedLayerName = getSelectedQgisLayerName();
        int bestRank = -1;
        for (QgisFeatureRecord feature : qgisLayerController.getFeatures()) {
            if (selectedLayerName != null && !selectedLayerName.equals(feature.getLayerName())) {
                continue;
            }
            bestRank = Math.max(bestRank, qualityLabelRank(readFeatureQualityLabel(feature)));
        }
        switch (bestRank) {
            case 2:
                return QGIS_QUALITY_RTK_FIXED;
            case 1:
                return QGIS_QUALITY_RTK_FLOAT;
            case 0:
                return QGIS_QUALITY_GPS;
            default:
                return null;
        }
    }

    /**
     * Reads the stored rtk_quality attribute; missing or blank values give null.
     */
    private String readFeatureQualityLabel(QgisFeatureRecord feature) {
        Object value = feature.getAttributes().get("rtk_quality");
        if (value == null) {
            return null;
        }
        String label = String.valueOf(value).trim();
        return label.isEmpty() ? null : label;
    }

    /**
     * Ranks a stored label: fixed as 2, float as 1, GPS, single or DGPS as 0, and unknown, map or
     * anything else as -1; "fixed" is tested before "gps", so "RTK Fixed" ranks 2 and "DGPS" ranks
     * 0.
     */
    private int qualityLabelRank(String qualityLabel) {
        if (qualityLabel == null) {
            return -1;
        }
        String normalized = qualityLabel.trim().toLowerCase(Locale.US);
        if (normalized.isEmpty() || "unknown".equals(normalized) || "map".equals(normalized)) {
            return -1;
        }
        if (normalized.contains("fixed") || "fix".equals(normalized)) {
            return 2;
        }
        if (normalized.contains("float")) {
            return 1;
        }
        if (normalized.contains("gps") || normalized.contains("single") || normalized.contains("dgps")) {
            return 0;
        }
        return -1;
    }

    /**
     * Adds a colored swatch after the quality label when it has a known color; 0 means no color,
     * and the text is returned plain then or when the label is not found.
     */
    private CharSequence buildQgisDetailLineWithQualitySwatch(
        String prefixLine,
        String qualityLine,
        String qualityLabel) {
        int qualityColor = GnssQualityColors.forQualityLabelOrDefault(qualityLabel, 0);
        if (qualityColor == 0) {
            return prefixLine + " · " + qualityLine;
        }

        String combinedLine = prefixLine + " · " + qualityLine;
        int labelIndex = combinedLine.indexOf(qualityLabel);
        if (labelIndex < 0) {
            return combinedLine;
        }

        // The label is followed by a space and an object-replacement character; the span covers
        // only that character, so with the label ending at index k the space is at k and the
        // swatch at k+1.
        int labelEndExclusive = labelIndex + qualityLabel.length();
        // Insert an object-replacement placeholder right after the label for the color swatch
        SpannableString spannable = new SpannableString(
            combinedLine.substring(0, labelEndExclusive) + " \uFFFC" + combinedLine.substring(labelEndExclusive));
        spannable.setSpan(
            new GnssQualitySwatchSpan(qualityColor),
            labelEndExclusive + 1,
            labelEndExclusive + 2,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Blank messages are ignored; a new message replaces the previous one and restarts its 2.5 s
     * timer.
     */
    private void showTransientQgisStatus(String message) {
        if (message.trim().isEmpty()) {
            return;
        }
        transientQgisStatusMessage = message;
        mainHandler.removeCallbacks(clearTransientQgisStatusRunnable);
        updateQgisCaptureStatus();
        mainHandler.postDelayed(clearTransientQgisStatusRunnable, QGIS_TRANSIENT_STATUS_DURATION_MS);
    }

    /**
     * Sets the activity subtitle in project mode and clears it otherwise; only MainActivity
     * supports it.
     */
    private void updateTerminalProjectSubtitle() {
        if (!isAdded() || !(requireActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity activity = (MainActivity) requireActivity();
        if (!isCurrentQgisProjectMode()) {
            activity.clearProjectSubtitle();
            return;
        }
        activity.setProjectSubtitle(buildTerminalProjectSubtitle());
    }

    /**
     * A base-mode receiver shows the base label; otherwise the geometry label and capture state,
     * joined by " · ".
     */
    private String buildTerminalProjectSubtitle() {
        if (currentDeviceOperatingMode == DeviceOperatingMode.BASE) {
            return getString(R.string.device_mode_base);
        }
        return formatQgisGeometryShortLabel(getSelectedQgisGeometryType()) + " · " + buildQgisStateLabel();
    }

    private String buildQgisStateLabel() {
        if (qgisFeatureWorkflowController == null) {
            return getString(R.string.gis_state_idle);
        }
        switch (qgisFeatureWorkflowController.getState()) {
            case CapturingPoint:
                return getString(R.string.gis_state_capturing_point);
            case CapturingLine:
                return getString(R.string.gis_state_capturing_line);
            case CapturingPolygon:
                return getString(R.string.gis_state_capturing_polygon);
            case EditingGeometry:
                return getString(R.string.gis_state_editing_geometry);
            case EditingAttributes:
                return getString(R.string.gis_state_editing_attributes);
            default:
                return getString(R.string.gis_state_idle);
        }
    }

    /**
     * Requires both the local state and the service to report a connection.
     */
    private boolean isQgisCaptureDeviceConnected() {
        return connected == Connected.True && service != null && service.isConnected();
    }

    /**
     * True only while attached to an activity and holding a view, which every view update needs.
     */
    private boolean isFragmentUiActive() {
        return isAdded() && getActivity() != null && getView() != null;
    }

    /**
     * Lists the draft vertices for a geometry edit; entry 0 is append-at-end, so vertex i appears
     * as entry i+1, and the checked entry is the selected vertex plus one, or 0 when none is
     * selected.
     */
    private void openQgisVertexMenu() {
        if (!isCurrentQgisProjectMode() || !isQgisGeometryEditing() || qgisFeatureWorkflowController == null
            || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            if (isCurrentQgisProjectMode() && !isQgisGeometryEditing()) {
                status("Open geometry edit first");
            }
            return;
        }

        List<GeoPoint> vertices = qgisFeatureWorkflowController.getGeometryDraft().getVertices();
        if (vertices.isEmpty()) {
            status("No vertices in draft");
            return;
        }

        String[] items = new String[vertices.size() + 1];
        items[0] = getString(R.string.gis_vertex_append_end);
        for (int i = 0; i < vertices.size(); i++) {
            GeoPoint vertex = vertices.get(i);
            items[i + 1] = String.format(Locale.US, "V%d  %.8f, %.8f", i + 1, vertex.getLatitude(), vertex.getLongitude());
        }
        int checkedIndex = qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0 ? qgisFeatureWorkflowController.getSelectedVertexIndex() + 1 : 0;
        QgisVertexPickerDialogFragment
            .newInstance(items, checkedIndex)
            .show(getParentFragmentManager(), "qgis_vertex_picker");
    }

    /**
     * Offers actions for the chosen vertex; with a fix they are use, insert, move and delete,
     * without one only use and delete, and appending (index -1) needs a fix.
     */
    private void openQgisVertexActions(int vertexIndex) {
        if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("Open geometry edit first");
            return;
        }
        qgisFeatureWorkflowController.setSelectedVertexIndex(vertexIndex);
        boolean hasGnssPosition = isQgisCaptureDeviceConnected() && refreshCurrentGisPositionCache();
        String[] actions;
        if (vertexIndex >= 0) {
            actions = hasGnssPosition
                ? new String[] {
                    getString(R.string.gis_vertex_use_action),
                    getString(R.string.gis_vertex_insert_action),
                    getString(R.string.gis_vertex_move_action),
                    getString(R.string.gis_vertex_delete_action)
                }
                : new String[] {
                    getString(R.string.gis_vertex_use_action),
                    getString(R.string.gis_vertex_delete_action)
                };
        } else if (hasGnssPosition) {
            actions = new String[] {
                getString(R.string.gis_vertex_use_action),
                getString(R.string.gis_vertex_insert_action)
            };
        } else {
            status("GNSS required to append vertex");
            return;
        }
        QgisVertexActionsDialogFragment
            .newInstance(actions)
            .show(getParentFragmentManager(), "qgis_vertex_actions");
    }

    /**
     * Identifies the action by comparing its label with the same localized strings used to build
     * the dialog.
     */
    private void handleQgisVertexAction(String selectedAction, int selectedIndex) {
        if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("Open geometry edit first");
            return;
        }
        if (selectedAction == null) {
            return;
        }
        if (getString(R.string.gis_vertex_use_action).equals(selectedAction)) {
            qgisFeatureWorkflowController.setSelectedVertexIndex(selectedIndex);
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
            return;
        }
        if (getString(R.string.gis_vertex_insert_action).equals(selectedAction)) {
            insertSelectedQgisVertexWithCurrentPosition(selectedIndex);
            return;
        }
        if (getString(R.string.gis_vertex_move_action).equals(selectedAction)) {
            moveSelectedQgisVertexToCurrentPosition(selectedIndex);
            return;
        }
        if (getString(R.string.gis_vertex_delete_action).equals(selectedAction)) {
            deleteSelectedQgisVertex(selectedIndex);
        }
    }

    /**
     * Inserts the current fix after the given index; the controller then points the selection at
     * the new vertex, which the message reports.
     */
    private void insertSelectedQgisVertexWithCurrentPosition(int insertAfterIndex) {
        if (!refreshCurrentGisPositionCache() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("No GNSS Position");
            return;
        }
        boolean inserted = qgisFeatureWorkflowController.insertVertexAfter(
            insertAfterIndex,
            new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt));
        if (!inserted) {
            status("Failed to insert vertex");
            return;
        }
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        status("Vertex inserted: V" + (qgisFeatureWorkflowController.getSelectedVertexIndex() + 1));
    }

    /**
     * Moves the vertex to the current fix; a negative index or no fix stops with a matching
     * message.
     */
    private void moveSelectedQgisVertexToCurrentPosition(int vertexIndex) {
        if (vertexIndex < 0 || !refreshCurrentGisPositionCache() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status(vertexIndex < 0 ? "Select a vertex first" : "No GNSS Position");
            return;
        }
        boolean moved = qgisFeatureWorkflowController.moveVertex(vertexIndex, new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt));
        if (!moved) {
            status("Failed to move vertex");
            return;
        }
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        status("Vertex moved: V" + (vertexIndex + 1));
    }

    /**
     * Deletes the vertex and reports how many remain.
     */
    private void deleteSelectedQgisVertex(int vertexIndex) {
        if (vertexIndex < 0 || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("Select a vertex first");
            return;
        }
        boolean deleted = qgisFeatureWorkflowController.deleteVertex(vertexIndex);
        if (!deleted) {
            status("Failed to delete vertex");
            return;
        }
        int remaining = qgisFeatureWorkflowController.getVertexCount();
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        status("Vertex deleted. Remaining: " + remaining);
    }

    /**
     * Opens the recording screen over the activity's main container with a back-stack entry.
     */
    private void openTrackRecording() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        if (isQgisWorkflowActive()) {
            status("Finish or cancel current capture first");
            return;
        }
        requireActivity()
            .getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.fragment, TrackRecordingFragment.newInstance(), "track_recording")
            .addToBackStack("track_recording")
            .commitAllowingStateLoss();

        requireActivity().setTitle(R.string.track_recording_title);
    }

    /**
     * Opens the manager only when the selected layer has features and no capture is open.
     */
    private void openQgisFeatureManager() {
        if (!isCurrentQgisProjectMode() || qgisFeatureEditor == null) {
            return;
        }
        if (isQgisWorkflowActive()) {
            status("Finish or cancel current capture first");
            return;
        }
        String layerName = getSelectedQgisLayerName();
        if (!hasFeaturesInLayer(layerName)) {
            status("No features in current layer");
            return;
        }
        if (qgisFeatureInfoActive) {
            clearQgisFeatureInfoSelection();
        }
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment, QgisFeatureManagerFragment.newInstance(layerName),
                        "qgis_feature_manager")
                .addToBackStack("qgis_feature_manager")
                .commitAllowingStateLoss();
        requireActivity().setTitle(R.string.qgis_feature_manager_title);
    }

    /**
     * Lists the four built-in layers with their current visibility; each toggle applies at once.
     */
    private void showQgisLayerVisibilityDialog() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        if (isQgisWorkflowActive()) {
            status("Finish or cancel current capture first");
            return;
        }
        if (qgisLayerController == null) {
            status("Layer visibility unavailable");
            return;
        }
        final String[] layerNames = new String[]{
                "rtk_points", "rtk_lines", "rtk_polygons", "rtk_track"
        };
        final CharSequence[] labels = new CharSequence[]{
                "Points", "Lines", "Polygons", "Tracks"
        };
        final boolean[] checked = new boolean[layerNames.length];
        for (int i = 0; i < layerNames.length; i++) {
            checked[i] = qgisLayerController.isLayerVisible(layerNames[i]);
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.gis_layer_visibility_title)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                    qgisLayerController.setLayerVisible(layerNames[which], isChecked);
                    updateGisModeControls();
                    updateQgisCaptureStatus();
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Linear scan of the loaded features.
     */
    private boolean hasFeaturesInLayer(String layerName) {
        if (layerName == null || qgisLayerController == null) {
            return false;
        }
        for (QgisFeatureRecord feature : qgisLayerController.getFeatures()) {
            if (layerName.equals(feature.getLayerName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps on the live track are ignored since it is not a stored feature; other features are
     * selected, focused and their properties opened.
     */
    private void handleQgisFeatureTap(QgisFeatureRecord feature) {
        if (feature.getId() == LIVE_TRACK_FEATURE_ID) {
            return;
        }
        applyQgisLayerContext(feature.getLayerName());
        focusQgisFeatureOnMap(feature);
        openQgisFeatureProperties(feature);
    }

    /**
     * Looks in the loaded features first and falls back to the editor's lookup; a null layer or
     * negative id finds nothing.
     */
    private QgisFeatureRecord findCurrentQgisFeature(String layerName, long featureId) {
        if (layerName == null || featureId < 0) {
            return null;
        }
        if (qgisLayerController != null) {
            for (QgisFeatureRecord feature : qgisLayerController.getFeatures()) {
                if (featureId == feature.getId()
                        && layerName.equals(feature.getLayerName())) {
                    return feature;
                }
            }
        }
        return qgisFeatureEditor == null
                ? null : qgisFeatureEditor.findCurrentFeature(layerName, featureId);
    }

    /**
     * Forces a synchronous reload so the lookup sees features saved by other screens.
     */
    private QgisFeatureRecord reloadCurrentQgisFeature(String layerName, long featureId) {
        if (layerName == null || featureId < 0) {
            return null;
        }
        loadQgisProjectFeatures(true);
        return findCurrentQgisFeature(layerName, featureId);
    }

    /**
     * Switches to the preferred base map, selects the feature in both controllers, turns on
     * feature info and zooms to it; if the map or viewport is not ready the feature is kept as
     * pending focus.
     */
    private void focusQgisFeatureOnMap(QgisFeatureRecord feature) {
        AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:start mode=" + getCurrentBaseMapMode()
                + " googleReady=" + (googleMap != null)
                + " feature=" + feature.getLayerName() + "#" + feature.getId()
                + " geom=" + feature.getGeometry().size());
        syncBaseMapModeWithPrefs();
        ensureMapVisibleForQgisFeatureFocus();
        updateTrackPanelVisibility();
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.setSelectedFeature(feature);
        }
        if (qgisLayerController != null) {
            qgisLayerController.setSelectedFeature(feature);
        }
        qgisFeatureInfoActive = true;
        updateQgisCaptureStatus();
        updateGisUiVisibility();
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID) {
            // Pausing follow keeps new fixes from pulling the grid view away from the feature.
            gridViewportFollowState.pauseForFeatureFocus();
        }

        // Google map not ready yet: focus is applied once onMapReady fires
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap == null) {
            pendingQgisFeatureFocus = feature;
            AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:googlePending");
            return;
        }

        ProjectBaseMapViewport viewport = resolveProjectBaseMapViewportForQgisFocus();
        if (viewport == null) {
            pendingQgisFeatureFocus = feature;
            AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:viewport=null pending focus saved");
            return;
        }
        pendingQgisFeatureFocus = null;
        AppLogger.d("GnssMapFragment", "focusQgisFeatureOnMap:viewport=" + viewport.getClass().getSimpleName());
        viewport.focusOnFeature(feature, 19.0);
    }

    /**
     * Starts Google map setup at once when Google mode has no map yet.
     */
    private void ensureMapVisibleForQgisFeatureFocus() {
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap == null) {
            setupGoogleMap();
        }
    }

    /**
     * Copies the layer controller's selection, which survives a reload, into the workflow
     * controller.
     */
    private void syncSelectedQgisFeatureFromController() {
        if (qgisFeatureWorkflowController == null || qgisLayerController == null) {
            return;
        }
        QgisFeatureRecord selectedFeature = qgisLayerController.getSelectedFeature();
        if (selectedFeature != null) {
            qgisFeatureWorkflowController.setSelectedFeature(selectedFeature);
        } else {
            qgisFeatureWorkflowController.clearSelectedFeature();
        }
    }

    /**
     * Opens the properties screen over the activity's main container with a back-stack entry.
     */
    private void openQgisFeatureProperties(QgisFeatureRecord feature) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment, QgisFeaturePropertiesFragment.newInstance(
                        feature.getLayerName(), feature.getId()), "qgis_feature_properties")
                .addToBackStack("qgis_feature_properties")
                .commitAllowingStateLoss();
        requireActivity().setTitle(R.string.qgis_feature_properties_title);
    }

    /**
     * Copies the feature's vertices into a new edit draft so editing does not change the loaded
     * feature; only lines and polygons can be edited this way.
     */
    private void beginQgisGeometryEdit(QgisFeatureRecord feature) {
        if (feature.getGeometryType() != RtkProjectLayer.GeometryType.LINESTRING
                && feature.getGeometryType() != RtkProjectLayer.GeometryType.POLYGON) {
            status("Vertex editing not supported for this feature");
            return;
        }
        if (qgisFeatureWorkflowController == null) {
            status("QGIS capture unavailable");
            return;
        }

        List<GeoPoint> vertices = new ArrayList<>();
        List<GeoPoint> geometry = feature.getGeometry();
        int count = geometry.size();
        // Closed polygon rings repeat the first vertex at the end; skip the duplicate
        if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON
                && geometry.size() > 1 && isSameCoordinate(geometry.get(0), geometry.get(geometry.size() - 1))) {
            count = geometry.size() - 1;
        }
        for (int i = 0; i < count; i++) {
            GeoPoint point = geometry.get(i);
            vertices.add(new GeoPoint(point.getLatitude(), point.getLongitude(), point.getAltitude()));
        }
        List vertexCaptureContexts = qgisFeatureEditor != null
                ? qgisFeatureEditor.listCurrentFeatureVertexCaptures(feature)
                : Collections.emptyList();
        qgisFeatureWorkflowController.beginGeometryEdit(feature, vertices, vertexCaptureContexts);
        updateGisModeControls();
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        String label = feature.getName().isEmpty()
                ? "#" + feature.getId()
                : feature.getName();
        status("Editing geometry: " + label);
    }

    /**
     * Compares latitude and longitude only, within 1e-9 degrees, about 0.1 mm.
     */
    private boolean isSameCoordinate(GeoPoint first, GeoPoint second) {
        return Math.abs(first.getLatitude() - second.getLatitude()) < 1.0e-9
                && Math.abs(first.getLongitude() - second.getLongitude()) < 1.0e-9;
    }

    private void ensureOsmMapInitialized() {
        ensureOsmMapInitialized(getView());
    }

    /**
     * Binds a MapView already in the layout or inflates it from its stub, sets osmdroid's user
     * agent before the map loads, configures the map and syncs its lifecycle; an existing map or
     * no root view makes it return early.
     */
    private void ensureOsmMapInitialized(View root) {
        if (mapView != null || root == null) {
            return;
        }
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());
        View mapChild = root.findViewById(R.id.map_view);
        if (mapChild instanceof MapView) {
            mapView = (MapView) mapChild;
        } else {
            ViewStub mapStub = root.findViewById(R.id.map_view_stub);
            if (mapStub == null) {
                return;
            }
            mapView = (MapView) mapStub.inflate();
        }
        setupMapView();
        syncOsmMapLifecycle();
    }

    /**
     * The OSM view runs only while the fragment is resumed, visible and in OSM mode; the flag
     * keeps resume and pause paired.
     */
    private void syncOsmMapLifecycle() {
        if (mapView == null) {
            return;
        }
        boolean active = isResumed() && !isHidden() && getCurrentBaseMapMode() == BaseMapController.Mode.OSM;
        if (active && !osmMapResumed) {
            mapView.onResume();
            osmMapResumed = true;
        } else if (!active && osmMapResumed) {
            mapView.onPause();
            osmMapResumed = false;
        }
    }

    /**
     * Creates the grid renderer and viewport once per view; both share the fragment's coordinate
     * context and projection state.
     */
    private void setupGridMap() {
        if (trackGridView == null || trackGridQgisRenderer != null) {
            return;
        }
        trackGridQgisRenderer = new TrackGridQgisRenderer(trackGridView, gridCoordinateContext, gridProjectionState);
        gridBaseMapViewport = new GridProjectBaseMapViewport(trackGridView, gridCoordinateContext, gridProjectionState);
        if (baseMapController != null) {
            baseMapController.registerRenderer(BaseMapController.Mode.GRID, "grid", trackGridQgisRenderer);
            baseMapController.registerViewport(BaseMapController.Mode.GRID, gridBaseMapViewport);
        }
    }

    /**
     * Configures tiles, zoom and a fixed starting center, then creates the overlay manager and
     * viewport and registers them for OSM mode.
     */
    private void setupMapView() {
        if (mapView == null) return;
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.setMaxZoomLevel(29.0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        float startupZoom = prefs.getFloat("map_startup_zoom", Constants.DEFAULT_MAP_STARTUP_ZOOM);
        mapView.getController().setZoom(startupZoom);
        mapView.getController().setCenter(new GeoPoint(34.65, 135.45));

        mapOverlayManager = new MapOverlayManager(mapView);
        mapOverlayManager.setTrackGridView(trackGridView);
        // Taps are ignored outside project mode and during a capture so they cannot change the
        // selection mid-capture.
        mapOverlayManager.setOnQgisFeatureTapListener(feature -> {
            if (!isCurrentQgisProjectMode() || isQgisWorkflowActive()) {
                return;
            }
            handleQgisFeatureTap(feature);
        });
        osmBaseMapViewport = new OsmProjectBaseMapViewport(mapView, mapOverlayManager);
        if (baseMapController != null) {
            baseMapController.registerRenderer(BaseMapController.Mode.OSM, "osm", mapOverlayManager);
            baseMapController.registerViewport(BaseMapController.Mode.OSM, osmBaseMapViewport);
        }

        // Both handlers return false, so scroll and zoom events are not consumed.
        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        });
    }

    /**
     * Immediate setup, guarded by the request flag.
     */
    private void setupGoogleMap() {
        if (googleMapContainer == null || googleMapSetupRequested) {
            return;
        }
        googleMapSetupRequested = true;
        performGoogleMapSetup();
    }

    private void requestGoogleMapSetupDeferred() {
        requestGoogleMapSetupDeferred(getView());
    }

    /**
     * Posts setup to the view's message queue so it runs after the current work; if the fragment
     * has left Google mode or stopped by then, the flag is cleared so a later request can try
     * again.
     */
    private void requestGoogleMapSetupDeferred(View root) {
        if (googleMapContainer == null || googleMapSetupRequested) {
            return;
        }
        googleMapSetupRequested = true;
        if (root == null) {
            performGoogleMapSetup();
            return;
        }
        root.post(() -> {
            if (!isAdded() || !isResumed() || isHidden()
                    || getCurrentBaseMapMode() != BaseMapController.Mode.GOOGLE) {
                googleMapSetupRequested = false;
                return;
            }
            performGoogleMapSetup();
        });
    }

    /**
     * Replaces the map container's fragment with a new SupportMapFragment and finishes setup when
     * its map is ready; the generation and fragment instance are captured to spot stale callbacks.
     */
    private void performGoogleMapSetup() {
        final int requestGeneration = mapViewGeneration;
        final SupportMapFragment requestedFragment = SupportMapFragment.newInstance();
        googleMapFragment = requestedFragment;
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        tx.replace(R.id.google_map_container, requestedFragment, "google_map");
        tx.commitAllowingStateLoss();
        requestedFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Ignore callbacks from a stale map fragment or a destroyed view
                if (!isAdded() || getView() == null
                        || requestGeneration != mapViewGeneration
                        || googleMapFragment != requestedFragment) {
                    return;
                }
                googleMap = map;
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                applyGoogleMapType();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
                float startupZoom = prefs.getFloat("map_startup_zoom", Constants.DEFAULT_MAP_STARTUP_ZOOM);

                googleMapOverlayManager = new GoogleMapOverlayManager(map, requireContext());
                googleMapOverlayManager.setTrackGridView(trackGridView);
                googleMapOverlayManager.setOnQgisFeatureTapListener(feature -> {
                    if (!isCurrentQgisProjectMode() || isQgisWorkflowActive()) {
                        return;
                    }
                    handleQgisFeatureTap(feature);
                });
                googleBaseMapViewport = new GoogleProjectBaseMapViewport(map, googleMapOverlayManager);
                if (baseMapController != null) {
                    baseMapController.registerRenderer(BaseMapController.Mode.GOOGLE, "google",
                            googleMapOverlayManager);
                    baseMapController.registerViewport(BaseMapController.Mode.GOOGLE, googleBaseMapViewport);
                }
                if (qgisLayerController != null) {
                    googleMapOverlayManager.drawQgisFeatures(qgisLayerController.getFeatures());
                    QgisFeatureRecord selectedFeature = qgisLayerController.getSelectedFeature();
                    if (selectedFeature != null) {
                        googleMapOverlayManager.setSelectedQgisFeature(selectedFeature);
                    }
                }
                if (baseMapController != null) {
                    baseMapController.refreshActiveTrack();
                }

                // Focuses the last fix, or a fixed default center when there is none.
                if (lastGnssLat != 0) {
                    googleBaseMapViewport.focusOnLocation(lastGnssLat, lastGnssLon, startupZoom, false);
                } else {
                    googleBaseMapViewport.focusOnLocation(34.65, 135.45, startupZoom, false);
                }
                // Applies a focus that was requested before the map was ready.
                if (pendingQgisFeatureFocus != null
                        && getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE) {
                    googleBaseMapViewport.focusOnFeature(pendingQgisFeatureFocus, 19.0);
                    pendingQgisFeatureFocus = null;
                }
                updateTrackPanelVisibility();
            }
        });
    }

    /**
     * 更新地图控制按钮状态
     */
    private void updateControlButtons() {
        if (recenterButton != null) {
            recenterButton.setEnabled(true);
            recenterButton.setAlpha(1.0f);
            recenterButton.setImageResource(isQgisCaptureDeviceConnected()
                    ? R.drawable.ic_my_location
                    : R.drawable.ic_my_location_no_fix);
        }
        if (gridZoomInButton != null) {
            ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
            boolean canZoomIn = viewport != null && viewport.canZoomIn();
            gridZoomInButton.setEnabled(canZoomIn);
            gridZoomInButton.setAlpha(canZoomIn ? 1.0f : 0.4f);
        }
        if (gridZoomOutButton != null) {
            ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
            boolean canZoomOut = viewport != null && viewport.canZoomOut();
            gridZoomOutButton.setEnabled(canZoomOut);
            gridZoomOutButton.setAlpha(canZoomOut ? 1.0f : 0.4f);
        }
    }

    /**
     * Wires the GIS chip, recenter and zoom buttons; zoom acts on the active viewport and the
     * buttons refresh only when the zoom changed.
     */
    private void setupControlButtons() {
        // GIS 工具按钮：切换 GIS 工具栏的显示
        if (gisToolbarToggleChip != null) {
            gisToolbarToggleChip.setOnClickListener(v -> {
                gisToolbarRevealed = !gisToolbarRevealed;
                gisToolbarToggleChip.setSelected(gisToolbarRevealed);
                updateGisUiVisibility();
            });
        }

        // 回正按钮 - 点击回到最新 GNSS 点；未连接设备时打开设备页
        if (recenterButton != null) {
            // Without a receiver, recenter opens the devices screen; in grid mode it resumes
            // following and recenters on the newest point, elsewhere it focuses the last fix at
            // zoom 20.
            recenterButton.setOnClickListener(v -> {
                if (!isQgisCaptureDeviceConnected()) {
                    if (requireActivity() instanceof MainActivity) {
                        ((MainActivity) requireActivity()).openDevicesDestination();
                    }
                    return;
                }
                if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID && trackGridView != null) {
                    gridViewportFollowState.resumeForPositionFocus();
                    trackGridView.recenterToLatestPoint();
                    updateControlButtons();
                } else if (lastGnssLat != 0.0) {
                    ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
                    if (viewport != null) {
                        viewport.focusOnLocation(lastGnssLat, lastGnssLon,
                                20.0f, true);
                    }
                }
            });
            // Long press in grid mode fits the whole track; other modes leave the event
            // unconsumed.
            recenterButton.setOnLongClickListener(v -> {
                if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID && trackGridView != null) {
                    gridViewportFollowState.resumeForPositionFocus();
                    trackGridView.fitToData();
                    updateControlButtons();
                    return true;
                }
                return false;
            });
        }

        // 缩放按钮 - 作用于当前激活的地图视图
        if (gridZoomInButton != null) {
            gridZoomInButton.setOnClickListener(v -> {
                ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
                if (viewport != null && viewport.zoomIn()) {
                    updateControlButtons();
                }
            });
        }
        if (gridZoomOutButton != null) {
            gridZoomOutButton.setOnClickListener(v -> {
                ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
                if (viewport != null && viewport.zoomOut()) {
                    updateControlButtons();
                }
            });
        }
        updateControlButtons();
    }

    private void setupMainInfoCard() {
        if (mainInfoToggle != null) {
            mainInfoToggle.setOnClickListener(v -> {
                mainInfoCollapsed = !mainInfoCollapsed;
                updateTopInfoPanelVisibility();
            });
        }
    }

    /**
     * Shows the panel for the current mode; the grid is made INVISIBLE rather than GONE, so it
     * keeps its place in the layout.
     */
    private void updateTrackPanelVisibility() {
        updateTopInfoPanelVisibility();
        if (mapView != null) {
            mapView.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.OSM ? View.VISIBLE : View.GONE);
        }
        if (googleMapContainer != null) {
            googleMapContainer.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE ? View.VISIBLE : View.GONE);
        }
        if (trackGridView != null) {
            trackGridView.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.GRID ? View.VISIBLE : View.INVISIBLE);
        }
        updateCapsuleToolbarVisibility();
        if (gridZoomContainer != null) {
            gridZoomContainer.setVisibility(getActiveProjectBaseMapViewport() != null ? View.VISIBLE : View.GONE);
        }
        updateBaseMapUi();
        updateControlButtons();
    }

    // ==================== BaseMap 模式管理 ====================

    /**
     * 获取当前地图模式
     */
    private BaseMapController.Mode getCurrentBaseMapMode() {
        // Without a controller the mode is treated as OSM.
        return baseMapController != null ? baseMapController.getMode() : BaseMapController.Mode.OSM;
    }

    /**
     * 从 SharedPreferences 读取上次保存的地图模式
     */
    private BaseMapController.Mode loadSavedBaseMapMode() {
        // An unknown stored value falls back to OSM.
        String saved = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("map_base_layer", BaseMapController.Mode.OSM.name());
        try {
            return BaseMapController.Mode.valueOf(saved);
        } catch (IllegalArgumentException e) {
            return BaseMapController.Mode.OSM;
        }
    }

    /**
     * 保存地图模式到 SharedPreferences
     */
    private void saveBaseMapMode(BaseMapController.Mode mode) {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit().putString("map_base_layer", mode.name()).apply();
    }

    /**
     * 从 SharedPreferences 同步地图模式
     */
    private void syncBaseMapModeWithPrefs() {
        // Applies the saved mode only when it differs, so repeated calls on resume are cheap.
        BaseMapController.Mode saved = loadSavedBaseMapMode();
        if (saved != getCurrentBaseMapMode()) {
            applyBaseMapMode(saved, false);
        }
    }

    /**
     * 应用地图模式：初始化对应地图并显示
     */
    private void applyBaseMapMode(BaseMapController.Mode mode, boolean applyDefaultForNewMap) {
        // The OSM map is created before the mode is set so its viewport is already registered when
        // it becomes active.
        if (mode == BaseMapController.Mode.OSM) {
            ensureOsmMapInitialized();
        }
        if (baseMapController != null) {
            baseMapController.setMode(mode);
        }
        saveBaseMapMode(mode);
        syncOsmMapLifecycle();

        if (mapView != null) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.invalidate();
        }
        if (trackGridView != null) {
            trackGridView.setBackgroundColor(mode == BaseMapController.Mode.GRID ? Color.WHITE : Color.TRANSPARENT);
        }
        // The toast appears only for a user-requested switch to a Google map that is not yet
        // ready.
        if (mode == BaseMapController.Mode.GOOGLE
                && applyDefaultForNewMap
                && googleMap == null
                && isAdded()) {
            Toast.makeText(requireContext(), R.string.map_base_google, Toast.LENGTH_SHORT).show();
        }
        if (mode == BaseMapController.Mode.GOOGLE && googleMap == null) {
            setupGoogleMap();
        }
        applyGoogleMapType();
        // In Google mode the track is redrawn and, with a fix, the view moves to it at the startup
        // zoom.
        if (mode == BaseMapController.Mode.GOOGLE && baseMapController != null) {
            baseMapController.refreshActiveTrack();
            if (lastGnssLat != 0.0) {
                float startupZoom = PreferenceManager.getDefaultSharedPreferences(requireContext()).getFloat("map_startup_zoom", Constants.DEFAULT_MAP_STARTUP_ZOOM);
                ProjectBaseMapViewport viewport = baseMapController.getActiveViewport();
                if (viewport != null) {
                    viewport.focusOnLocation(lastGnssLat, lastGnssLon, startupZoom, false);
                }
            }
        }

        updateTrackPanelVisibility();
        updateBaseMapUi();
    }

    /**
     * Shows OSM attribution in OSM mode and gives the position card a thin translucent border on
     * the white grid.
     */
    private void updateBaseMapUi() {
        if (osmAttribution != null) {
            osmAttribution.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.OSM ? View.VISIBLE : View.GONE);
        }
        if (mainInfoCard instanceof ConfigurableCardLayout) {
            ConfigurableCardLayout cardLayout = (ConfigurableCardLayout) mainInfoCard;
            if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID) {
                cardLayout.setCardStroke(0x33000000,
                        Math.max(1, Math.round(getResources().getDisplayMetrics().density)));
            } else {
                cardLayout.setCardStroke(0, 0);
            }
        }
    }

    /**
     * The capsule and recenter chip are always shown; the GIS chip only with a loaded project, and
     * COGO is closed if the project is gone.
     */
    private void updateCapsuleToolbarVisibility() {
        if (capsuleToolbar == null) {
            return;
        }
        boolean qgisProjectLoaded = lastLoadedQgisProjectPath != null;
        if (!qgisProjectLoaded && isCogoPanelVisible()) {
            closeCogoPanel();
        }
        capsuleToolbar.setVisibility(View.VISIBLE);
        if (recenterChip != null) {
            recenterChip.setVisibility(View.VISIBLE);
        }
        if (gisToolbarToggleChip != null) {
            gisToolbarToggleChip.setVisibility(qgisProjectLoaded ? View.VISIBLE : View.GONE);
        }
        if (cogoChip != null) {
            cogoChip.setVisibility(View.GONE);
            cogoChip.setSelected(false);
        }
    }

    // ==================== 日志记录功能 ====================

    /**
     * 设置数据记录按钮
     */
    private void setupLogButton() {
        // Logging starts as on when the preference was never set.
        if (btnLogData == null) return;

        // 初始化日志状态
        isLogging = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("save_log", true);
        updateLogButtonState();

        btnLogData.setOnClickListener(v -> toggleLogging());
    }

    /**
     * 切换日志记录状态
     */
    private void toggleLogging() {
        setLogging(!isLogging);
    }

    /**
     * 设置日志记录状态
     */
    private void setLogging(boolean shouldLog) {
        // Ignores a request for the current state; otherwise saves the choice and tells the
        // service through a SAVE_LOG intent carrying the flag and the storage root.
        if (isLogging == shouldLog) return;

        isLogging = shouldLog;
        updateLogButtonState();

        // 保存状态到偏好设置
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit().putBoolean("save_log", isLogging).apply();

        // 通知 SerialService 开始或停止日志记录
        Intent intent = new Intent(requireContext(), SerialService.class);
        intent.setAction("com.dravenix.rtk.bridge.SAVE_LOG");
        intent.putExtra("save_log_enabled", isLogging);
        intent.putExtra("save_log_path", getStorageRootPath());
        requireActivity().startService(intent);

        AppLogger.d("GnssMapFragment", "setLogging: " + (isLogging ? "Logging started" : "Logging stopped"));
    }

    /**
     * 更新日志按钮UI状态
     */
    private void updateLogButtonState() {
        // The log button counts as active only while connected and logging, and is disabled while
        // disconnected.
        if (btnLogData == null) return;

        boolean isConnected = connected == Connected.True;
        boolean isActive = isConnected && isLogging;

        // 更新按钮选中状态（触发 selector 背景）
        btnLogData.setSelected(isActive);

        // 更新状态指示器（仅连接且记录时选中）
        if (viewLogIndicator != null) {
            viewLogIndicator.setSelected(isActive);
        }

        // 根据连接状态禁用按钮
        btnLogData.setEnabled(isConnected);
        btnLogData.setAlpha(isConnected ? 1.0f : 0.5f);

        AppLogger.d("GnssMapFragment", String.format("updateLogButtonState: isConnected=%b, isLogging=%b, selected=%b",
                isConnected, isLogging, isActive));
    }

    // ==================== PPP 功能 ====================

    /**
     * 启动或停止 PPP（仅在偏好设置启用 PPP 时）
     */
    private void handlePPP(boolean isStart) {
        // Sends a PPP start or stop to the service only when PPP is enabled in preferences.
        AppLogger.d("GnssMapFragment", "handlePPP()");

        boolean pppEnabled = RtkApplication.getInstance().getPrefs().getBoolean("ppp_enabled", false);
        AppLogger.d("GnssMapFragment", "pppEnabled: " + pppEnabled);
        if (!pppEnabled) {
            return;
        }
        Intent intent = new Intent(requireContext(), SerialService.class);
        intent.setAction(isStart ? "com.dravenix.rtk.bridge.PPP_START" : "com.dravenix.rtk.bridge.PPP_STOP");
        requireActivity().startService(intent);

    }

    // ==================== 工具方法 ====================

    /**
     * 获取默认保存路径（应用专属的外部存储目录）
     */
    private String getDefaultSavePath() {
        // Uses the first available external media folder, then the app's external files folder,
        // and an empty path if neither exists.
        AppLogger.d("GnssMapFragment", "getDefaultSavePath()");
        File[] externalMediaDirs = requireContext().getExternalMediaDirs();
        if (externalMediaDirs != null) {
            for (File dir : externalMediaDirs) {
                if (dir != null) {
                    String path = dir.getAbsolutePath();
                    AppLogger.d("GnssMapFragment", "storage root path: " + path);
                    return path;
                }
            }
        }
        File appDir = requireContext().getExternalFilesDir(null);
        AppLogger.d("GnssMapFragment", "appDir: " + appDir);
        if (appDir != null) {
            return appDir.getAbsolutePath();
        }
        AppLogger.e("GnssMapFragment", "Failed to get application private directory");
        return "";
    }

    // ==================== 串口服务操作 ====================

    public SerialService getSerialService() {
        return service;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (service != null) service.disconnect();
    }

    /**
     * 发送自定义命令
     */
    public void sendCommand(String command, boolean isHex) throws IOException {
        // Refused with a toast while not connected.
        if (connected != Connected.True) {
            Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        send(command, isHex);
    }

    /**
     * 发送输入命令
     */
    private void send(String str, boolean isHex) {
        // Appends CR LF to the command; in hex mode the text is parsed to bytes by TextUtil and CR
        // LF bytes are added; a write failure is handled as an I/O error, which disconnects.
        if (service != null) {
            try {
                byte[] data;
                if (isHex) {
                    StringBuilder sb = new StringBuilder();
                    TextUtil.toHexString(sb, TextUtil.fromHexString(str));
                    TextUtil.toHexString(sb, "\r\n".getBytes());
                    data = TextUtil.fromHexString(sb.toString());
                } else {
                    data = (str + "\r\n").getBytes();
                }
                service.write(data);
            } catch (Exception e) {
                onSerialIoError(e);
            }
        }
    }

    /**
     * 状态打印
     */
    private void status(String str) {
        // Logs every message and shows it in the detail panel only in project mode.
        if (isAdded() && getActivity() != null) {
            AppLogger.d("GnssMapFragment", "Status: " + str);
            if (isCurrentQgisProjectMode()) {
                showTransientQgisStatus(str);
            }
        }
    }

    private void updateStatusbar(String str) {
        if (isAdded() && getActivity() != null) {
            AppLogger.d("GnssMapFragment", "Status: " + str);
        }
    }

    // ==================== 设备初始化 ====================

    /**
     * 设备初始化流程
     * 连接后延时1秒发送初始命令
     */
    private void device_init() {
        // Waits one second after connecting, then sends the start-up commands unless the link
        // dropped meanwhile.
        AppLogger.d("GnssMapFragment", "Starting device initialization with 1s delay...");
        mainHandler.postDelayed(() -> {
            if (connected != Connected.True) {
                AppLogger.w("GnssMapFragment", "Device disconnected during init delay, aborting");
                return;
            }
            init_cmds();
        }, 1000);
    }

    /**
     * 发送初始化命令
     */
    private void init_cmds() {
        // Sends the two configuration commands built by ALS; no service means nothing to send.
        AppLogger.d("GnssMapFragment", "Sending initial configuration commands...");

        // 发送 NAV-PVT 使能命令
        if (service == null) {
            return;
        }
        byte[] cmd = ALS.enableNavPvt();
        service.sendSingleCmd(cmd);

        AppLogger.d("GnssMapFragment", "Sending enableNavPosLlax command...");
        byte[] llaxCmd = ALS.enableNavPosLlax();
        service.sendSingleCmd(llaxCmd);
    }

    /**
     * 初始化设备命令（从保存的配置恢复）
     */
    private void init_commands() {
        // Restores saved commands, one hex string per line with blank lines skipped, and sends
        // them one after another.
        AppLogger.d("GnssMapFragment", "Initializing device commands...");
        String commands = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("last_gnss_commands", "");
        if (commands.isEmpty()) {
            AppLogger.d("GnssMapFragment", "No saved commands found");
            return;
        }

        String[] cmds = commands.split("\n");
        AppLogger.d("GnssMapFragment", String.format("Found %d commands to execute", cmds.length));

        // 转换为 Queue 以便顺序执行
        ArrayDeque<String> cmdQueue = new ArrayDeque<>();
        for (String cmd : cmds) {
            if (!cmd.trim().isEmpty()) {
                cmdQueue.add(cmd.trim());
            }
        }

        if (cmdQueue.isEmpty()) return;

        int total = cmdQueue.size();
        // 显示初始化状态
        status("Restoring " + total + " configs...");
        processNextInitCommand(cmdQueue, total);
    }

    /**
     * Sends the next command and waits for its ACK, NAK or timeout before sending the one after,
     * so at most one command is outstanding; a lost service stops the chain.
     */
    private void processNextInitCommand(ArrayDeque<String> queue, int total) {
        if (queue.isEmpty()) {
            AppLogger.d("GnssMapFragment", "Device initialization completed");
            status("Config restored");
            return;
        }

        if (service == null) {
            AppLogger.e("GnssMapFragment", "Service lost during init");
            return;
        }

        String cmdHex = queue.poll(); // 取出下一条命令

        // 发送单条命令并注册回调
        byte[] bytes = TextUtil.fromHexString(cmdHex);
        service.sendSingleCmd(bytes, new SerialService.CommandCallback() {
            @Override
            public void onAck(int cls, int id) {
                // ACK 收到，继续下一条
                processNextInitCommand(queue, total);
            }

            @Override
            public void onNak(int cls, int id) {
                // NAK 收到，记录并继续
                AppLogger.w("GnssMapFragment", "Init cmd NAK: " + cmdHex);
                processNextInitCommand(queue, total);
            }

            @Override
            public void onTimeout(int cls, int id) {
                // 超时，记录并继续
                AppLogger.w("GnssMapFragment", "Init cmd Timeout: " + cmdHex);
                processNextInitCommand(queue, total);
            }
        });
    }

    // ==================== 串口监听器实现 ====================

    @Override
    public void onSerialConnect(boolean connect) {
        // Service callbacks may come from another thread, so all work runs on the UI thread.
        if (!isAdded() || getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            if (connect) {
                connected = Connected.True;
                if (gnssStatusCardView != null) {
                    gnssStatusCardView.setDeviceConnected(true);
                    syncPositionCardMode();
                }
                status("connected");
                AppLogger.d("GnssMapFragment", "onSerialConnect(): connected");
                updateStatusbar("connected");

                // 重置轨迹历史
                resetTrackHistory();

                // 启动设备初始化流程
                device_init();

                // 更新日志按钮状态
                updateLogButtonState();

                // 同步 UI 刷新定时器
                syncUiUpdateTimerState();
            } else {
                // 更新连接状态和 UI
                if (connected != Connected.False) status("disconnected");
                connected = Connected.False;
                if (gnssStatusCardView != null) {
                    gnssStatusCardView.setDeviceConnected(false);
                }
                syncPositionCardMode();

                // 重置心跳状态
                lastHeartbeatRxCount = 0;
                lastHeartbeatSnapshotMs = 0L;

                AppLogger.d("GnssMapFragment", "onSerialConnect(): disconnected");

                // 处理断开后的逻辑
                handleDisconnect();
                // Stake out needs live positions, so its panel is closed when the link drops.
                if (isStakeOutPanelVisible()) {
                    dismissStakeOutPanel();
                }

                updateStatusbar("disconnected");
                updateLogButtonState();

                // 同步 UI 刷新定时器
                syncUiUpdateTimerState();
            }
        });
    }

    @Override
    public void onSerialConnectError(Exception e) {
        if (!isAdded() || getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            status("connection failed: " + e.getMessage());
            disconnect();
            connected = Connected.False;
            if (gnssStatusCardView != null) {
                gnssStatusCardView.setDeviceConnected(false);
            }
            updateLogButtonState();
        });
    }

    /**
     * Reads the operating mode from the service, defaulting to rover, and refreshes everything
     * that depends on it.
     */
    private void syncPositionCardMode() {
        SerialService.ConnectionInfo info = service != null ? service.getConnectionInfo() : null;
        currentDeviceOperatingMode = info != null ? info.operatingMode : DeviceOperatingMode.ROVER;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.setOperatingMode(currentDeviceOperatingMode);
        }
        updateCapsuleToolbarVisibility();
        updateTerminalProjectSubtitle();
        updateTopInfoPanelVisibility();
    }

    @Override
    public void onSerialIoError(Exception e) {
        // Any I/O error ends the connection.
        if (!isAdded() || getActivity() == null) return;
        status("connection lost: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onNtripConnect() {
        if (isAdded() && getActivity() != null) status("NTRIP connected");
    }

    @Override
    public void onNtripDisconnect() {
        if (isAdded() && getActivity() != null) status("NTRIP disconnected");
    }

    @Override
    public void onNtripError(Exception e) {
        if (isAdded() && getActivity() != null) status("NTRIP error: " + e.getMessage());
    }

    @Override
    public void onGnssRuntimeStateUpdated(SerialService.GnssRuntimeState state) {
        if (!isAdded()) {
            return;
        }
        latestGnssRuntimeState = state;
        accumulateQgisAverageSample(latestGnssRuntimeState);
    }

    public void updateStatistics(Map<String, Integer> counts) {
        if (!isAdded() || getActivity() == null) return;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.updateMessageCounts(counts);
        }
    }

    public void updateNMEAInfo(GNSSData.NmeaData data) {
        if (!isAdded() || getActivity() == null) return;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.updateEpochState(
                    latestGnssRuntimeState.getGnssStateSnapshot().getDiagnostics().getEpochState());
        }
    }

    /**
     * After a new point is drawn, controls and GIS state are refreshed, since both depend on the
     * fix.
     */
    private void updateTrackWithCurrentLocation(SerialService.GnssRuntimeState state) {
        if (trackGridView == null) {
            return;
        }
        if (appendPointFromCurrentLocation(state)) {
            updateControlButtons();
            updateGisUiVisibility();
        }
    }

    /**
     * Replays the service's track history newer than the loaded mark; history points skip the
     * per-point refresh and the map is refreshed once at the end.
     */
    private void restoreTrackHistoryFromService() {
        if (service == null || !service.isConnected() || trackGridView == null) {
            return;
        }
        List<SerialService.TrackPointSample> history = service.getTrackHistorySnapshot();
        if (history == null || history.isEmpty()) {
            return;
        }
        int restored = 0;
        for (SerialService.TrackPointSample sample : history) {
            if (sample == null || sample.timestampMillis <= lastTrackHistoryTimestampLoaded) {
                continue;
            }
            appendPoint(sample.latitude, sample.longitude, groundEllipsoidalHeight(sample.altitude),
                    sample.timestampMillis, sample.quality, true);
            lastTrackHistoryTimestampLoaded = sample.timestampMillis;
            restored++;
        }
        if (restored > 0) {
            if (baseMapController != null) {
                baseMapController.refreshActiveTrack();
            }
            if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID
                    && gridViewportFollowState.shouldFollowLatestPosition()) {
                trackGridView.recenterToLatestPoint();
                updateControlButtons();
            }
            if (hasTrackOrigin && (getCurrentBaseMapMode() != BaseMapController.Mode.GRID
                    || gridViewportFollowState.shouldFollowLatestPosition())) {
                trackGridView.fitToData();
            }
        }
    }

    /**
     * Copies the fix into the cache and appends it to the track; without a valid fix the cache is
     * left unchanged.
     */
    private boolean appendPointFromCurrentLocation(SerialService.GnssRuntimeState state) {
        PositionSolution srcPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        if (!srcPosition.hasValidCoordinate()) {
            return false;
        }
        double lat = srcPosition.getLatitude();
        double lon = srcPosition.getLongitude();
        if (!isCoordinateValid(lat, lon)) {
            return false;
        }
        lastKnownQuality = srcPosition.getQuality();
        lastGnssLat = lat;
        lastGnssLon = lon;
        lastGnssAlt = groundEllipsoidalHeight(srcPosition.getAltitude());
        lastGnssQuality = srcPosition.getQuality();
        lastGnssNumSats = srcPosition.getSatellitesUsed();
        Float hdop = state.getGnssStateSnapshot().getDiagnostics().getHdop();
        lastGnssHdop = hdop != null ? hdop : 0f;
        Float horizontalAccuracy = srcPosition.getHorizontalAccuracy();
        lastGnssHorizontalAccuracy = horizontalAccuracy != null ? horizontalAccuracy : 0f;
        Long timeMillis = srcPosition.getTimeMillis();
        lastGnssTimestamp = timeMillis != null ? timeMillis : 0L;
        return appendPoint(lat, lon, lastGnssAlt, lastGnssTimestamp, lastKnownQuality);
    }

    private boolean appendPointFromGga(GNSSData.GgaData gga) {
        if (gga == null || !gga.isValid()) {
            return false;
        }

        lastKnownQuality = gga.getQuality();
        lastGnssAlt = groundEllipsoidalHeight(gga.getAltitude());
        lastGnssQuality = gga.getQuality();
        lastGnssHdop = (float) gga.getHdop();
        lastGnssNumSats = gga.getNumSatellites();
        lastGnssTimestamp = gga.getLastUpdateTime();

        return appendPoint(gga.getLatitude(), gga.getLongitude(), lastGnssAlt, gga.getLastUpdateTime(), lastKnownQuality);
    }

    /**
     * The sentence has no height or quality, so the last known values are reused.
     */
    private boolean appendPointFromRmc(GNSSData.RmcData rmc) {
        if (rmc == null || !rmc.isValid()) {
            return false;
        }
        lastGnssTimestamp = rmc.getLastUpdateTime();
        return appendPoint(rmc.getLatitude(), rmc.getLongitude(), lastGnssAlt, rmc.getLastUpdateTime(), lastKnownQuality);
    }

    private boolean appendPoint(double lat, double lon, double alt, long timestamp, int quality) {
        return appendPoint(lat, lon, alt, timestamp, quality, false);
    }

    /**
     * Sets the origin from the first valid point, drops a repeated non-zero timestamp, converts
     * the point to east and north metres from the origin and adds it; for example a point 10 m
     * east of the origin gives x 10 and y about 0.
     */
    private boolean appendPoint(double lat, double lon, double alt, long timestamp, int quality, boolean historyReplay) {
        if (trackGridView == null) {
            return false;
        }
        if (!isCoordinateValid(lat, lon)) {
            return false;
        }
        if (!hasTrackOrigin) {
            setTrackOrigin(lat, lon, alt);
        }

        // A zero timestamp is never matched here, so fixes without time are all kept.
        if (timestamp != 0 && timestamp == lastTrackPointTime) {
            return false;
        }

        double[] current = GeodesyUtils.posToEcef(lat, lon, alt);
        double[] relEnu = GeodesyUtils.ecefToEnu(trackOriginPos, trackOriginEcef, current);

        float xMeters = (float) relEnu[0];
        float yMeters = (float) relEnu[1];

        trackGridView.addPoint(xMeters, yMeters, lat, lon, current[0], current[1], current[2], quality);
        // Live points refresh the track and follow the newest point in grid mode; history replay
        // leaves that to the caller.
        if (!historyReplay && baseMapController != null) {
            baseMapController.refreshActiveTrack();
            if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID
                    && gridViewportFollowState.shouldFollowLatestPosition()) {
                trackGridView.recenterToLatestPoint();
                updateControlButtons();
            }
        }
        lastTrackPointTime = timestamp;
        lastGnssLat = lat;
        lastGnssLon = lon;
        return true;
    }

    private void updateCoordOverlay(double lat, double lon, double alt) {
        if (tvCoordOverlay == null) return;
        String text = "Lat " + unitSettings.formatLatitude(lat) + "\n"
                + "Lon " + unitSettings.formatLongitude(lon) + "\n"
                + "H   " + unitSettings.formatElevation(alt, 3);
        tvCoordOverlay.setText(text);
        tvCoordOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the position card only when enabled in settings, connected, and not covered by the
     * attributes panel, COGO or map picking; the card mode follows the collapsed flag.
     */
    private void updateTopInfoPanelVisibility() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean shouldShow = shouldShowTopInfoPanel(
                prefs.getBoolean("map_show_position_card", true),
                isQgisCaptureDeviceConnected(),
                isQgisFeatureAttributesPanelVisible(),
                isCogoPanelVisible(),
                qgisPointMapPickActive);
        if (nmeaContainer != null) {
            nmeaContainer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }

        if (mainInfoToggle != null) {
            mainInfoToggle.setVisibility(View.GONE);
            mainInfoToggle.setCollapsed(mainInfoCollapsed);
        }
        if (mainInfoCard != null) {
            mainInfoCard.setAlpha(1f);
        }
        if (gnssStatusCardView != null) {
            gnssStatusCardView.setDisplayMode(mainInfoCollapsed
                    ? GnssStatusCardView.DisplayMode.COMPACT
                    : GnssStatusCardView.DisplayMode.EXPANDED);
            gnssStatusCardView.setVisibility(View.VISIBLE);
        }
        if (mainInfoCompactText != null) {
            mainInfoCompactText.setVisibility(View.GONE);
        }
        updateGridScaleIndicatorInset();
    }

    /**
     * In grid mode with the card visible, the scale indicator is raised by the card height plus 5
     * dp; at density 2 with a 300 px card that is 310 px, otherwise 0.
     */
    private void updateGridScaleIndicatorInset() {
        if (trackGridView == null) {
            return;
        }
        if (getCurrentBaseMapMode() != BaseMapController.Mode.GRID) {
            trackGridView.setScaleIndicatorBottomInsetPx(0f);
            return;
        }
        if (nmeaContainer == null || nmeaContainer.getVisibility() != View.VISIBLE) {
            trackGridView.setScaleIndicatorBottomInsetPx(0f);
            return;
        }
        float gapPx = 5f * getResources().getDisplayMetrics().density;
        trackGridView.setScaleIndicatorBottomInsetPx(nmeaContainer.getHeight() + gapPx);
    }

    /**
     * Builds "quality | lat, lon | n sats" with six decimals, or "--, --" without a valid
     * position.
     */
    private void updateMainCompactInfo(GnssStateSnapshot stateSnapshot) {
        if (mainInfoCompactText == null) return;
        PositionSolution position = stateSnapshot != null ? stateSnapshot.getPositionSolution() : null;

        boolean hasPosition = position != null;
        double lat = hasPosition ? position.getLatitude() : Double.NaN;
        double lon = hasPosition ? position.getLongitude() : Double.NaN;
        int quality = hasPosition ? position.getQuality() : 0;
        int sats = hasPosition ? Math.max(0, position.getSatellitesUsed()) : 0;

        String coordText = isCoordinateValid(lat, lon)
                ? String.format(Locale.US, "%.6f, %.6f", lat, lon)
                : "--, --";
        String compact = String.format(Locale.US, "%s | %s | %d sats",
                getQualityString(quality), coordText, Math.max(0, sats));
        mainInfoCompactText.setText(compact);
    }

    private ProjectBaseMapViewport getActiveProjectBaseMapViewport() {
        return baseMapController != null ? baseMapController.getActiveViewport() : null;
    }

    /**
     * Uses the active viewport if there is one; in Google mode it starts map setup and returns the
     * Google viewport, which is null until the map is ready.
     */
    private ProjectBaseMapViewport resolveProjectBaseMapViewportForQgisFocus() {
        ProjectBaseMapViewport active = getActiveProjectBaseMapViewport();
        if (active != null) {
            return active;
        }
        if (baseMapController == null) {
            return null;
        }
        BaseMapController.Mode mode = getCurrentBaseMapMode();
        if (mode == BaseMapController.Mode.GOOGLE) {
            setupGoogleMap();
            return baseMapController.getViewport(BaseMapController.Mode.GOOGLE);
        }
        return baseMapController.getViewport(mode);
    }

    /**
     * Sets a new origin and clears all drawn tracks, since their offsets refer to the old origin,
     * then moves the view to it at zoom 19.5 unless grid following is paused.
     */
    private void setTrackOrigin(double lat, double lon, double alt) {
        hasTrackOrigin = true;
        trackOriginPos[0] = lat;
        trackOriginPos[1] = lon;
        trackOriginPos[2] = alt;

        double[] originEcef = GeodesyUtils.posToEcef(lat, lon, alt);
        trackOriginEcef[0] = originEcef[0];
        trackOriginEcef[1] = originEcef[1];
        trackOriginEcef[2] = originEcef[2];

        lastTrackPointTime = 0;

        if (trackGridView != null) {
            trackGridView.clear();
            trackGridView.setBackgroundColor(getCurrentBaseMapMode() == BaseMapController.Mode.GRID
                    ? android.graphics.Color.WHITE : android.graphics.Color.TRANSPARENT);
        }
        if (baseMapController != null) {
            baseMapController.clearAllTracks();
        }
        if (qgisLayerController != null) {
            qgisLayerController.refreshRenderers();
        }

        // 将当前视图移动到新的轨迹原点
        ProjectBaseMapViewport activeViewport = getActiveProjectBaseMapViewport();
        if (activeViewport != null
                && (getCurrentBaseMapMode() != BaseMapController.Mode.GRID
                || gridViewportFollowState.shouldFollowLatestPosition())) {
            activeViewport.focusOnLocation(lat, lon, 19.5f, false);
        }
    }

    /**
     * Rejects NaN, out-of-range values and positions within 1e-7 degrees of 0,0 on both axes,
     * which is treated as no fix.
     */
    private boolean isCoordinateValid(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) return false;
        return !(Math.abs(lat) < 1e-7 && Math.abs(lon) < 1e-7);
    }

    /**
     * Clears the origin, history marks, drawn tracks and grid state so the next fix starts a new
     * track.
     */
    private void resetTrackHistory() {
        hasTrackOrigin = false;
        trackOriginPos[0] = 0;
        trackOriginPos[1] = 0;
        trackOriginPos[2] = 0;
        trackOriginEcef[0] = 0;
        trackOriginEcef[1] = 0;
        trackOriginEcef[2] = 0;
        lastTrackPointTime = 0;
        lastTrackHistoryTimestampLoaded = 0;
        if (trackGridView != null) {
            trackGridView.clear();
        }
        if (baseMapController != null) {
            baseMapController.clearAllTracks();
        }
        gridProjectionState.clearReference();
        gridViewportFollowState.reset();
        if (qgisLayerController != null) {
            qgisLayerController.refreshRenderers();
        }
        updateControlButtons();
    }

    /**
     * "SATELLITE" selects satellite tiles; any other value gives the normal map.
     */
    private void applyGoogleMapType() {
        if (googleMap == null || !isAdded()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String mapType = prefs.getString("google_map_type", "DEFAULT");
        if ("SATELLITE".equals(mapType)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    public boolean isConnected() {
        if (service == null) return false;
        return service.isConnected();
    }

    private void handleDisconnect() {
        resetTrackHistory();
    }

    static boolean shouldReloadPersistedTrack(boolean overlayVisible,
                                              boolean recordingObserved,
                                              boolean recording) {
        // Reload the persisted track only when recording is not running and the live overlay was
        // showing or recording was seen earlier. While recording, the live overlay is drawn
        // instead.
        return (overlayVisible || recordingObserved) && !recording;
    }

    /**
     * Stateless so the visibility rule can be checked without a fragment; every condition must
     * hold for the card to show.
     */
    static boolean shouldShowTopInfoPanel(boolean latestPositionPanelEnabled,
                                          boolean qgisCaptureDeviceConnected,
                                          boolean qgisFeatureAttributesVisible,
                                          boolean cogoPanelVisible,
                                          boolean qgisPointMapPickActive) {
        return latestPositionPanelEnabled
                && qgisCaptureDeviceConnected
                && !qgisFeatureAttributesVisible
                && !cogoPanelVisible
                && !qgisPointMapPickActive;
    }

    /**
     * Raw serial data is not used here; positions arrive through the runtime state polled by the
     * timer and pushed to onGnssRuntimeStateUpdated.
     */
    @Override
    public void onSerialRead(String data) {
    }

    @Override
    public void onSerialRead(java.util.ArrayDeque<byte[]> datas) {
    }

    @Override
    public void onSerialRead(byte[] data) {
    }

}
