/*
 * Runs the project map screen against a receiver streamed over TCP, checking what the screen shows
 * and what lands in the project's data file. setUp makes a project. Each test then calls open,
 * usually connect, and waits for fixes before tapping through the GIS toolbar, the capture source
 * pickers and the attribute panel with the click, pick and saveAttributes helpers. Saved features
 * are read back by name through rows. Positions are compared as latitudes rounded to 1e-7° against
 * LATS, because any of the three streamed fixes may be current at a tap. tearDown stops the host
 * after each test.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureReader;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.view.TrackGridView;

import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J18-J24: the map screen of a project made as the project screen makes it, fed by the receiver
 * stand-in over TCP (map_track.nmea: RTK-fixed epochs at 4807.0380, 4807.0400 and 4807.0460 N,
 * 01131.0000 E, in turn).
 */
@RunWith(RobolectricTestRunner.class)
public class MapCaptureJobsTest {

    private AppHost host;
    /**
     * Set only by open, so a test must call open before touching any view.
     */
    private MainActivity activity;
    private RtkProject project;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        project = host.createProject("Site", false);
    }

    /** Starts the app and opens the project's map, as the project list does on a tap. */
    private void open() {
        activity = host.startMainActivity().get();
        activity.openGnssMapForProject(project.getFilePath());
        host.idle();
        // Fails early unless the project opened on the map screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof GnssMapFragment);
    }

    @After
    public void tearDown() {
        // Runs after each test, including failed ones.
        host.stop();
    }

    @Test
    public void j18PositionCardAndTrackFollowReceiver() throws Exception {
        open();
        connect();
        TrackGridView grid = activity.findViewById(R.id.track_grid_view);
        // Waits until the grid holds at least three track points, as many as the streamed file has
        // epochs.
        host.waitFor(() -> grid.getTrackMeta().pointCount >= 3);
        String card = AppHost.drawnText(activity.findViewById(R.id.gnss_status_card_view));
        // 01131.0000 E is 11° 31′, and 11 + 31/60 is 11.51666667° to eight decimals; the card must
        // also show the fix quality and the height 592.300 m.
        assertTrue(card, card.contains("|11.51666667°") && card.contains("|RTK Fixed")
                && card.contains("|592.300 m"));
        // latLonPoints interleaves latitude and longitude, so the last two entries are the newest
        // point's latitude and longitude.
        double[] latLon = grid.snapshotPoints().latLonPoints;
        // The newest point may come from any of the three epochs, so its rounded latitude only
        // needs to be one of LATS.
        assertTrue(LATS.contains(round(latLon[latLon.length - 2])));
        assertEquals(11.516666667, latLon[latLon.length - 1], 1e-8);
    }

    @Test
    public void j19GridZoomAndRecenter() throws Exception {
        // The base layer preference is written before open so that the map starts on the grid
        // view.
        prefs().edit().putString("map_base_layer", "GRID").commit();
        open();
        connect();
        TrackGridView grid = activity.findViewById(R.id.track_grid_view);
        host.waitFor(() -> grid.getTrackMeta().pointCount >= 3);
        assertEquals(View.VISIBLE, grid.getVisibility());
        float metersPerPixel = grid.getMetersPerPixel();
        click(R.id.grid_zoom_out_button);
        // Zoom out multiplies meters per pixel by 1.5 and zoom in undoes it; for example, 2.0
        // becomes 3.0 and then 2.0 again.
        assertEquals(metersPerPixel * 1.5f, grid.getMetersPerPixel(), 1e-6f);
        click(R.id.grid_zoom_in_button);
        assertEquals(metersPerPixel, grid.getMetersPerPixel(), 1e-6f);

        float east = grid.getViewportCenterEast();
        long t = android.os.SystemClock.uptimeMillis();
        // A drag of 200 px right and 200 px down, with every event carrying the same time.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100f, 100f, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 300f, 300f, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 300f, 300f, 0));
        // Dragging the content right moves the viewport center west by the dragged pixels times
        // the scale; for example, 200 px at 0.5 m/px is 100 m.
        assertEquals(east - 200f * metersPerPixel, grid.getViewportCenterEast(), 1e-3f);
        activity.findViewById(R.id.recenter_button).performClick();
        // points holds projected east, north pairs, so the last two entries are the newest point,
        // and recenter must put the viewport center on them.
        float[] points = grid.snapshotPoints().points;
        assertEquals(points[points.length - 2], grid.getViewportCenterEast(), 1e-4f);
        assertEquals(points[points.length - 1], grid.getViewportCenterNorth(), 1e-4f);
    }

    /**
     * The device's raw-logging setting for the project's template is on, so connecting writes the
     * stream to the project's raw folder; the toolbar log button stops and restarts it.
     */
    @Test
    public void j20RawLogButtonWritesProjectRawFile() throws Exception {
        // Selects link type 2 with TCP profile p1 and turns raw logging on under that profile's
        // default device key, before the app starts.
        prefs().edit().putInt("link_type", 2).putString("tcp_profile_selected_id", "p1")
                .putBoolean("device_raw_logging_enabled_tcp:p1_default", true).commit();
        open();
        connect();
        // The raw folder sits beside the project file.
        File raw = new File(new File(project.getFilePath()).getParentFile(), "raw");
        // Waits for exactly one raw file larger than 300 bytes, showing that the stream is being
        // written.
        host.waitFor(() -> raw.listFiles() != null && raw.listFiles().length == 1 && raw.listFiles()[0].length() > 300);
        View button = activity.findViewById(R.id.btn_log_data);
        assertTrue(button.isSelected());

        click(R.id.btn_log_data);
        assertFalse(host.service.getGnssRuntimeState().isRawLoggingActive());
        assertFalse(button.isSelected());
        // Stopping also stores false in save_log; the read defaults to true, so a missing key
        // fails the check.
        assertFalse(prefs().getBoolean("save_log", true));
        long length = raw.listFiles()[0].length();
        // Runs the host for 500 ms; an unchanged file length shows that nothing more is written
        // while logging is off.
        host.run(500);
        assertEquals(length, raw.listFiles()[0].length());

        // A second tap restarts logging on the same connection.
        click(R.id.btn_log_data);
        assertTrue(host.service.getGnssRuntimeState().isRawLoggingActive());
        assertTrue(button.isSelected());
    }

    @Test
    public void j21CapturesPointLineAndPolygonFromRtkMapAndManualEntry() throws Exception {
        openConnectedWithFix();
        // Point from the RTK fix.
        click(R.id.btn_gis_type_point);
        // Capture source 0 takes the position from the RTK fix.
        click(R.id.btn_gis_start_icon);
        pick("qgis_capture_source_picker", 0);
        saveAttributes("P1");
        // Line: first vertex picked on the map, second from RTK, then finished.
        click(R.id.btn_gis_type_line);
        click(R.id.btn_gis_start_icon);
        // Source 1 picks on the map, and the get button then takes the map's chosen point as the
        // first vertex.
        pick("qgis_capture_source_picker", 1);
        click(R.id.btn_gis_map_pick_get);
        click(R.id.btn_gis_manage_icon);
        // Workflow action 0 adds the second vertex; tapping start again finishes the line.
        pick("qgis_workflow_actions_picker", 0);
        click(R.id.btn_gis_start_icon);
        saveAttributes("L1");
        // Polygon: three RTK vertices.
        click(R.id.btn_gis_type_polygon);
        click(R.id.btn_gis_start_icon);
        pick("qgis_capture_source_picker", 0);
        for (int i = 0; i < 2; i++) {
            // Each vertex takes a new fix, so no two vertices repeat a position.
            double lat = latitude();
            // lat holds the reading taken before the wait, so the lambda compares each later
            // reading to it.
            host.waitFor(() -> latitude() != lat);
            host.idle();
            click(R.id.btn_gis_manage_icon);
            pick("qgis_workflow_actions_picker", 0);
        }
        // The first pick and the two loop passes have supplied vertices, and start now finishes
        // the polygon.
        click(R.id.btn_gis_start_icon);
        saveAttributes("A1");
        // Point typed in by hand.
        click(R.id.btn_gis_type_point);
        click(R.id.btn_gis_start_icon);
        // Source 3 opens the manual entry dialog.
        pick("qgis_capture_source_picker", 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.qgis_manual_point_name)).setText("M1");
        ((EditText) dialog.findViewById(R.id.qgis_manual_point_lat)).setText("48.2");
        ((EditText) dialog.findViewById(R.id.qgis_manual_point_lon)).setText("11.6");
        ((EditText) dialog.findViewById(R.id.qgis_manual_point_height)).setText("500");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        Map<String, QgisFeatureRecord> rows = rows();
        // Four differently named features are expected; rows keys features by name, so duplicate
        // names would merge and lower this count.
        assertEquals(4, rows.size());
        assertEquals("rtk_points", rows.get("P1").getLayerName());
        assertEquals("RTK Fixed", rows.get("P1").getAttributes().get("rtk_quality"));
        assertTrue(LATS.contains(round(rows.get("P1").getGeometry().get(0).getLatitude())));
        assertEquals("rtk_lines", rows.get("L1").getLayerName());
        assertEquals(2, rows.get("L1").getGeometry().size());
        assertEquals("rtk_polygons", rows.get("A1").getLayerName());
        assertTrue(rows.get("A1").getGeometry().size() >= 3);
        GeoPoint manual = rows.get("M1").getGeometry().get(0);
        assertEquals(48.2, manual.getLatitude(), 1e-9);
        assertEquals(11.6, manual.getLongitude(), 1e-9);
        assertEquals(500.0, manual.getAltitude(), 1e-9);
        // A hand-entered point is tagged "Manual" instead of carrying a fix quality.
        assertEquals("Manual", rows.get("M1").getAttributes().get("rtk_quality"));
    }

    /** Bearing 90° and 10 m from the RTK fix gives a COGO point 10 m east of it, saved at once. */
    @Test
    public void j22CogoBearingAndDistanceSavesPoint() throws Exception {
        openConnectedWithFix();
        click(R.id.btn_gis_type_point);
        click(R.id.btn_gis_start_icon);
        // Source 2 opens the COGO panel, and spinner position 1 selects the operation whose two
        // values are bearing and distance.
        pick("qgis_capture_source_picker", 2);
        ((Spinner) activity.findViewById(R.id.cogo_operation_spinner)).setSelection(1);
        host.idle();
        // Point A is taken with the map button, then bearing 90 and distance 10 are entered.
        click(R.id.cogo_point_a_map_button);
        ((EditText) activity.findViewById(R.id.cogo_value_1_input)).setText("90");
        ((EditText) activity.findViewById(R.id.cogo_value_2_input)).setText("10");
        click(R.id.cogo_apply_button);

        Map<String, QgisFeatureRecord> rows = rows();
        assertEquals(1, rows.size());
        QgisFeatureRecord cogo = rows.values().iterator().next();
        assertTrue(cogo.getName(), cogo.getName().startsWith("CGO_"));
        // Bearings are grid bearings of the project's UTM zone, 1.87° off true north here.
        GeoPoint point = cogo.getGeometry().get(0);
        // Offsets use a sphere of radius 6378137 m; east comes from the longitude difference
        // scaled by cos(latitude).
        double east = Math.toRadians(point.getLongitude() - 11.516666667) * 6378137.0
                * Math.cos(Math.toRadians(point.getLatitude()));
        boolean tenMetresFromAFix = false;
        // Point A may be any of the three fixes, so the check passes if the point lies 10 m from
        // one of them within 2 cm.
        for (long lat : LATS) {
            double north = Math.toRadians(point.getLatitude() - lat / 1e7) * 6378137.0;
            tenMetresFromAFix |= Math.abs(Math.hypot(east, north) - 10.0) < 0.02;
        }
        // With the grid 1.87° off true north, a 10 m step to grid east is about 10 × cos 1.87° ≈
        // 9.995 m east and about 0.33 m north or south, so east stays above 9.9.
        assertTrue(point.toString(), tenMetresFromAFix && east > 9.9);
        assertEquals(View.GONE, activity.findViewById(R.id.cogo_container).getVisibility());
    }

    /**
     * A blank name blocks the save; the extended attributes reach the row with the name. A new
     * fix lands at each toolbar title update while the point is captured, yet its time and HDOP
     * are those of the fix whose position it took.
     */
    @Test
    public void j23AttributesAreCheckedAndSaved() throws Exception {
        openConnectedWithFix();
        click(R.id.btn_gis_type_point);
        click(R.id.btn_gis_start_icon);
        TextView title = toolbarTitle();
        // Each change of the toolbar title waits for the next fix, so the fix moves on during the
        // capture, and a time or HDOP taken from a later fix would show up in the checks.
        android.text.TextWatcher nextFix = new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The receiver's thread updates the fix; the main looper is not run here.
                Long time = fixTime();
                // Waits at most 5 s, parking 5 ms between checks; Objects.equals also copes with a
                // null time.
                long deadline = System.currentTimeMillis() + 5_000L;
                while (java.util.Objects.equals(time, fixTime()) && System.currentTimeMillis() < deadline) {
                    java.util.concurrent.locks.LockSupport.parkNanos(5_000_000L);
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        };
        title.addTextChangedListener(nextFix);
        pick("qgis_capture_source_picker", 0);
        // Removed right after the pick so that later title changes do not stall the test.
        title.removeTextChangedListener(nextFix);
        EditText name = activity.findViewById(R.id.qgis_feature_dialog_name);
        // A single space counts as blank, so the save must set an error and write nothing.
        name.setText(" ");
        click(R.id.qgis_feature_panel_save_button);
        assertNotNull(name.getError());
        assertTrue(rows().isEmpty());

        click(R.id.qgis_feature_extended_attributes_row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.qgis_feature_extended_description)).setText("Kerb");
        ((EditText) dialog.findViewById(R.id.qgis_feature_extended_category)).setText("Road");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // "Ann" is not entered in this dialog; the summary joins description, surveyor and
        // category with " · ".
        assertEquals("Kerb · Ann · Road", ((TextView) activity.findViewById(
                R.id.qgis_feature_extended_attributes_summary)).getText().toString());
        saveAttributes("K1");

        QgisFeatureRecord point = rows().get("K1");
        // The stored latitude shows which fix supplied the position, and its index selects the
        // expected time and HDOP.
        int fix = LATS.indexOf(round(point.getGeometry().get(0).getLatitude()));
        QgisFeatureAttributes saved = QgisFeatureAttributes.fromFeatureRecord(point);
        // Time of day in milliseconds: fix 0 is 12:35:19, or 45319 s, which gives 45,319,000; each
        // later fix adds one second.
        assertEquals((12 * 3600 + 35 * 60 + 19 + fix) * 1000L, saved.getTimestamp() % 86_400_000L);
        assertEquals(HDOPS[fix], saved.getHdop(), 1e-6);
        Map<String, Object> row = point.getAttributes();
        assertEquals("Kerb", row.get("description"));
        assertEquals("Ann", row.get("surveyor"));
        assertEquals("Road", row.get("category"));
        // A successful save hides the attribute panel.
        assertEquals(View.GONE, activity.findViewById(R.id.qgis_feature_attributes_container).getVisibility());
    }

    /** Averaging holds the save until five epochs are in and moves the point to their mean. */
    @Test
    public void j24AveragingMovesPointToMeanOfFiveEpochs() throws Exception {
        openConnectedWithFix();
        click(R.id.btn_gis_type_point);
        click(R.id.btn_gis_start_icon);
        pick("qgis_capture_source_picker", 0);
        click(R.id.qgis_feature_average_checkbox);
        java.util.List<Double> epochs = new java.util.ArrayList<>();
        // Records the latitude at each state update; it is registered before averaging starts, so
        // the first five entries are meant to be the averaged epochs.
        host.service.addGnssRuntimeStateListener(state ->
                epochs.add(state.getGnssStateSnapshot().getPositionSolution().getLatitude()));
        click(R.id.qgis_feature_average_start_button);
        View save = activity.findViewById(R.id.qgis_feature_panel_save_button);
        // Save stays disabled until the five epochs are in.
        assertFalse(save.isEnabled());
        host.waitFor(save::isEnabled);
        saveAttributes("AV");

        // The saved latitude must equal the plain mean of the first five recorded latitudes to
        // within 1e-9°.
        double mean = epochs.subList(0, 5).stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        assertEquals(mean, rows().get("AV").getGeometry().get(0).getLatitude(), 1e-9);
    }

    private void openConnectedWithFix() throws Exception {
        open();
        connect();
        // Waits for a valid coordinate before tapping the toolbar toggle chip, which the capture
        // tests do before using the GIS buttons.
        host.waitFor(() -> host.service.getGnssRuntimeState().getGnssStateSnapshot().getPositionSolution()
                .hasValidCoordinate());
        click(R.id.gis_toolbar_toggle_chip);
    }

    private double latitude() {
        return host.service.getGnssRuntimeState().getGnssStateSnapshot().getPositionSolution().getLatitude();
    }

    /** The streamed latitudes (4807.0380, 4807.0400, 4807.0460 N) rounded to 1e-7 degree. */
    private static final java.util.List<Long> LATS = java.util.List.of(round(48 + 7.038 / 60),
            round(48 + 7.040 / 60), round(48 + 7.046 / 60));
    /** The HDOP of each of those fixes (12:35:19, :20 and :21 UTC). */
    private static final double[] HDOPS = {0.8, 0.9, 1.1};

    /**
     * Time of the current position solution, boxed so that a missing value can be compared as
     * null.
     */
    private Long fixTime() {
        return host.service.getGnssRuntimeState().getGnssStateSnapshot().getPositionSolution().getTimeMillis();
    }

    /** The toolbar's title view; the map screen updates it as a capture goes on. */
    private TextView toolbarTitle() {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Picks the child TextView whose text equals the toolbar title, and throws
            // AssertionError if none matches.
            if (child instanceof TextView && toolbar.getTitle().toString().contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        throw new AssertionError("no toolbar title");
    }

    private static long round(double degrees) {
        // Scales to units of 1e-7° and rounds; for example, 48 + 7.038/60 = 48.1173 becomes
        // 481173000, so latitudes compare as exact longs.
        return Math.round(degrees * 1e7);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        // performClick's result is not checked, so a view with no click listener passes silently.
        view.performClick();
        host.idle();
    }

    /** Taps the item at index in the action picker shown under tag. */
    private void pick(String tag, int index) {
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, picker);
        // The picker's items sit in action_picker_grid, and the chosen item must be enabled before
        // it is tapped.
        ViewGroup grid = picker.getDialog().findViewById(R.id.action_picker_grid);
        assertTrue(grid.getChildAt(index).isEnabled());
        grid.getChildAt(index).performClick();
        host.idle();
    }

    private void saveAttributes(String name) {
        ((EditText) activity.findViewById(R.id.qgis_feature_dialog_name)).setText(name);
        click(R.id.qgis_feature_panel_save_button);
    }

    /** The project's features by name, read from data.gpkg. */
    private Map<String, QgisFeatureRecord> rows() {
        // Keyed by name, so when two features share a name only the last one read is kept.
        Map<String, QgisFeatureRecord> rows = new HashMap<>();
        for (QgisFeatureRecord r : new QgisFeatureReader(host.app)
                .readProjectFeatures(new File(project.getDataFilePath()), project.getCrs())) {
            rows.put(r.getName(), r);
        }
        return rows;
    }

    /** Connects the service to the stand-in as DevicesFragment connects a TCP profile. */
    private void connect() throws Exception {
        // Streams map_track.nmea from a receiver started by the host and connects the service to
        // it.
        host.connectReceiver(host.startReceiver("/map_track.nmea", "2000", "/dev/null"));
    }
}
