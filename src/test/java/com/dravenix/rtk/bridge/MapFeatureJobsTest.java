/*
 * Drives the GNSS map screen end to end under Robolectric. setUp creates a project through AppHost
 * and writes one point and one three-vertex line with QgisFeatureWriter, then opens the map for
 * that project, so each test starts with one marker and one polyline. Tests click views by id and
 * answer dialogs through ShadowDialog. They check results by reading data.gpkg back with
 * QgisFeatureReader or by counting overlays inside the map's FolderOverlays. Tests that need
 * positions first call connect, which feeds an NMEA resource to the service over TCP and blocks
 * until a valid coordinate exists; host.idle after each UI step runs posted work before the next
 * assertion.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.dravenix.rtk.bridge.project.FeatureVisibilityPreferenceStore;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureReader;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisFeatureWriter;
import com.dravenix.rtk.bridge.project.QgisGeometryDraft;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J25-J30: the map screen of a project made as the project screen makes it, with features put in
 * by the app's writer; live fixes come from the receiver stand-in over TCP.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFeatureJobsTest {

    /**
     * Harness built fresh for each test in setUp and stopped in tearDown.
     */
    private AppHost host;
    private MainActivity activity;
    /**
     * Created in setUp; its file path opens the map and keys the visibility preferences, and its
     * data file path is where features are read back.
     */
    private RtkProject project;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        project = host.createProject("Site", false);
        // Features are written before the activity starts, so the map shows them when it opens the
        // project.
        write("P1", RtkProjectLayer.GeometryType.POINT, 48.1173, 11.5166);
        write("L1", RtkProjectLayer.GeometryType.LINESTRING, 48.10, 11.50, 48.11, 11.50, 48.11, 11.52);
        activity = host.startMainActivity().get();
        activity.openGnssMapForProject(project.getFilePath());
        host.idle();
    }

    @After
    public void tearDown() {
        // Runs after every test, failures included, so each host started in setUp is stopped.
        host.stop();
    }

    @Test
    public void j25CameraPhotoIsFramedAndSavedWithThePoint() throws Exception {
        // 2000 bytes per second is fast enough for the wait in connect to see a fix quickly.
        connect("receiver.nmea", 2000);
        click(R.id.btn_gis_type_point);
        click(R.id.btn_gis_start);
        // After start, an action picker asks for the position source; choosing the receiver makes
        // the new point take the live fix.
        pick(activity.getString(R.string.gis_rtk_receiver));
        click(R.id.qgis_feature_photo_button);
        // The camera intent is captured, not launched; its EXTRA_OUTPUT uri names the file the app
        // expects, and the test writes a 64x48 JPEG under photos/ beside data.gpkg, matched by the
        // uri's last path segment.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(new File(project.getDataFilePath()).getParentFile(), "photos/" + uri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK with no data intent is enough, because the app already knows the
        // output uri it passed.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        host.idle();
        click(R.id.btn_save_exit);
        click(R.id.qgis_feature_panel_save_button);

        // setUp's point is named P1, so the PT_ prefix selects only the point recorded in this
        // test; get() throws if none was saved.
        QgisFeatureRecord saved = features("rtk_points").stream()
                .filter(r -> r.getName().startsWith("PT_")).findFirst().get();
        assertEquals(photo.getAbsolutePath(), saved.getAttributes().get("photo_path"));
        // The GPS tags written into the photo must hold the fix, within 1e-4 degrees, the same
        // coordinates j28 expects from receiver.nmea.
        double[] latLon = new ExifInterface(photo.getAbsolutePath()).getLatLong();
        assertEquals(48.1173, latLon[0], 1e-4);
        assertEquals(11.516667, latLon[1], 1e-4);
    }

    @Test
    public void j26LayerVisibilityHidesPointsOnTheMap() {
        // The single marker is P1; L1 is drawn as a polyline.
        assertEquals(1, mapItems(Marker.class));
        click(R.id.btn_gis_layer_visibility);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking the first layer in the visibility dialog hides the marker while the polyline
        // stays, showing that only the points layer was hidden.
        shadowOf(list).performItemClick(0);
        host.idle();
        assertEquals(0, mapItems(Marker.class));
        assertEquals(1, mapItems(org.osmdroid.views.overlay.Polyline.class));
    }

    @Test
    public void j27FeatureManagerHidesAndFocusesFeatures() {
        // Selecting the point type first makes the feature manager list the points layer.
        click(R.id.btn_gis_type_point);
        ListView list = host.openFeatureManager(activity);
        // populateItems creates the row views so getChildAt can reach the first row.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.qgis_feature_row_visible_checkbox).performClick();
        host.idle();
        assertEquals(0, mapItems(Marker.class));
        // Tapping the row focuses the feature: the manager list leaves the layout and the detail
        // line shows P1.
        shadowOf(list).performItemClick(0);
        host.idle();
        assertEquals(null, activity.findViewById(R.id.qgis_feature_manager_list));
        assertEquals("P1 · Pt", ((TextView) activity.findViewById(R.id.gis_detail_line1)).getText().toString());
        // Hiding is persisted per project path under featureKey("rtk_points", 1), the id of the
        // point written first in setUp.
        assertTrue(new FeatureVisibilityPreferenceStore(host.app).hiddenFeatureKeys(project.getFilePath())
                .contains(FeatureVisibilityPreferenceStore.featureKey("rtk_points", 1)));
    }

    @Test
    public void j28VertexMovedToLiveFixUpdatesLineGeometry() throws Exception {
        connect("receiver.nmea", 2000);
        click(R.id.btn_gis_type_line);
        openProperties("L1");
        click(R.id.qgis_feature_edit_geometry_button);
        click(R.id.btn_gis_vertices);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The result below expects the second vertex to change while the third keeps 11.52.
        shadowOf(picker.getListView()).performItemClick(2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The menu entry at position 2 is checked to be the move action before it is clicked, so a
        // reordered menu fails here instead of running another action.
        assertEquals(activity.getString(R.string.gis_vertex_move_action), actions.getItemAtPosition(2));
        shadowOf(actions).performItemClick(2);
        host.idle();
        // Start applies the current live fix to the chosen vertex.
        click(R.id.btn_gis_start);
        List<GeoPoint> line = features("rtk_lines").get(0).getGeometry();
        // The count stays 3, so the vertex was moved, not inserted.
        assertEquals(3, line.size());
        assertEquals(48.1173, line.get(1).getLatitude(), 1e-7);
        assertEquals(11.516667, line.get(1).getLongitude(), 1e-6);
        assertEquals(11.52, line.get(2).getLongitude(), 1e-7);
    }

    @Test
    public void j29TrackRecordingKeepsFixesAtMinimumDistance() throws Exception {
        click(R.id.btn_gis_type_track);
        click(R.id.btn_gis_start);
        ((TextView) activity.findViewById(R.id.track_rec_min_distance_input)).setText("5");
        // Connecting after the minimum distance is set, at only 150 bytes per second, spreads the
        // epochs out so that several arrive while recording.
        connect("walk.nmea", 150);
        click(R.id.track_rec_start_stop_button);
        host.waitFor(() -> host.service.getTrackRecordingManager().getStatus().pointCount >= 3);
        // The live track is drawn on the map beside the project's line while recording.
        host.waitFor(() -> mapItems(org.osmdroid.views.overlay.Polyline.class) == 2);
        // Stopping the recording saves it as one feature in rtk_track.
        click(R.id.track_rec_start_stop_button);
        assertEquals(1, features("rtk_track").size());
        List<GeoPoint> track = features("rtk_track").get(0).getGeometry();
        assertTrue(track.size() >= 3);
        // walk.nmea steps 3.7 m north an epoch: with 5 m minimum every second fix is kept.
        assertEquals(0.004 / 60, track.get(1).getLatitude() - track.get(0).getLatitude(), 1e-7);
    }

    @Test
    public void j30StakeOutShowsDistanceToTarget() throws Exception {
        connect("receiver.nmea", 2000);
        click(R.id.btn_gis_type_point);
        openProperties("P1");
        assertTrue(activity.findViewById(R.id.qgis_feature_stake_out_button).isEnabled());
        click(R.id.qgis_feature_stake_out_button);
        host.run(500);
        assertEquals("Target: P1", text(R.id.stake_out_target_name));
        assertEquals("4.964 m", text(R.id.stake_out_distance_value));
        click(R.id.stake_out_close_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.stake_out_container).getVisibility());
    }

    /**
     * latLon holds latitude,longitude pairs, one vertex per pair, each at 500 m altitude; POINT
     * goes to rtk_points and every other type to rtk_lines, and the writer must return a positive
     * value.
     */
    private void write(String name, RtkProjectLayer.GeometryType type, double... latLon) {
        QgisGeometryDraft draft = new QgisGeometryDraft(type);
        for (int i = 0; i < latLon.length; i += 2) {
            draft.addVertex(new GeoPoint(latLon[i], latLon[i + 1], 500.0));
        }
        QgisFeatureAttributes attributes = new QgisFeatureAttributes();
        attributes.setName(name);
        String layer = type == RtkProjectLayer.GeometryType.POINT ? "rtk_points" : "rtk_lines";
        assertTrue(new QgisFeatureWriter(host.app).writeCurrentProjectFeature(layer, type, draft, attributes) > 0);
    }

    /** The features of the given layer in data.gpkg, in the order written. */
    private List<QgisFeatureRecord> features(String layer) {
        // Reads every feature of the project on each call and keeps only the given layer, so the
        // result is empty when the layer has none.
        List<QgisFeatureRecord> found = new ArrayList<>();
        for (QgisFeatureRecord record : new QgisFeatureReader(host.app)
                .readProjectFeatures(new File(project.getDataFilePath()), project.getCrs())) {
            if (layer.equals(record.getLayerName())) {
                found.add(record);
            }
        }
        return found;
    }

    /** Opens the properties of the named feature of the selected layer through the manager. */
    private void openProperties(String name) {
        ListView list = host.openFeatureManager(activity);
        // Only row views created by populateItems are searched; if no row has the name, the loop
        // ends in an AssertionError.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.qgis_feature_row_name)).getText())) {
                row.findViewById(R.id.qgis_feature_row_settings).performClick();
                host.idle();
                return;
            }
        }
        throw new AssertionError("no feature " + name);
    }

    /**
     * Counts matching items one level inside top-level FolderOverlays only; overlays added to the
     * map directly or nested deeper are not counted, e.g. setUp's data gives 1 Marker and 1
     * Polyline.
     */
    private int mapItems(Class<? extends Overlay> type) {
        MapView mapView = activity.findViewById(R.id.map_view);
        int count = 0;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof FolderOverlay) {
                for (Overlay item : ((FolderOverlay) overlay).getItems()) {
                    count += type.isInstance(item) ? 1 : 0;
                }
            }
        }
        return count;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        // The message names the resource entry of the missing id; performClick must return true,
        // meaning a click listener handled it.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        assertTrue(view.performClick());
        host.idle();
    }

    /** Clicks the item with the given label in the action picker shown last. */
    private void pick(String label) {
        // Searches the action_picker_grid of the newest dialog; labels are compared with
        // contentEquals because getText returns a CharSequence.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup grid = dialog.findViewById(R.id.action_picker_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (label.contentEquals(((TextView) item.findViewById(R.id.action_picker_item_label)).getText())) {
                item.performClick();
                host.idle();
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    /** Connects the service to the stand-in as DevicesFragment connects a TCP profile. */
    private void connect(String resource, int bytesPerSecond) throws Exception {
        // The resource is looked up from the classpath root, hence the leading slash; the wait
        // ends only when the position solution has a valid coordinate.
        host.connectReceiver(host.startReceiver("/" + resource, String.valueOf(bytesPerSecond), "/dev/null"));
        host.waitFor(() -> host.service.getGnssRuntimeState().getGnssStateSnapshot()
                .getPositionSolution().hasValidCoordinate());
    }
}
