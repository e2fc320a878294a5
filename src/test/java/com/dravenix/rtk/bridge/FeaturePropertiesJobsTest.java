/*
 * Drives the feature properties screen end to end under Robolectric. setUp creates a project
 * through AppHost and writes a JPEG photo beside its data file. It then stores one point, one
 * polygon and one track with QgisFeatureWriter, starts MainActivity and opens the project's map.
 * Each test reaches the screen through openProperties, which picks a layer on the map and taps the
 * settings control of the manager's first row. Results are checked by reading features back with
 * QgisFeatureReader. Only the point carries the photo path, so the photo checks use the point
 * layer.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureReader;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisFeatureWriter;
import com.dravenix.rtk.bridge.project.QgisGeometryDraft;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J31-J34: the properties screen of a feature, opened from the map's feature manager, in a project
 * made as the project screen makes it with features put in by the app's writer.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturePropertiesJobsTest {

    private AppHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RtkProject project;
    /**
     * JPEG in the project's photos folder; its absolute path is stored on the point feature only.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        project = host.createProject("Site", false);
        // The photos folder sits beside the data file; the folder must not exist yet, since mkdirs
        // returns false when it already does and the assertion would fail setUp.
        photo = new File(new File(project.getDataFilePath()).getParentFile(), "photos/p1.jpg");
        assertTrue(photo.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 64×48 bitmap, encoded as JPEG at quality 90, into the photo file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        write("rtk_points", "P1", RtkProjectLayer.GeometryType.POINT, 48.1173, 11.5166);
        // Three vertices 0.001° apart in latitude and longitude form a right triangle; at about
        // 48.1° N its legs are roughly 111.2 m and 74.4 m, the figures j32 checks the area
        // against.
        write("rtk_polygons", "A1", RtkProjectLayer.GeometryType.POLYGON, 48.100, 11.500, 48.101, 11.500, 48.101, 11.501);
        // Two vertices; the second, at latitude 48.101, is what j33 looks for in the exported GPX.
        write("rtk_track", "T1", RtkProjectLayer.GeometryType.LINESTRING, 48.100, 11.500, 48.101, 11.500);
        controller = host.startMainActivity();
        activity = controller.get();
        // Opening the map needs the project file path; idling lets the fragment transaction finish
        // before any test taps a view.
        activity.openGnssMapForProject(project.getFilePath());
        host.idle();
    }

    @Test
    public void j31EditedNameIsSaved() {
        openProperties(R.id.btn_gis_type_point);
        ((EditText) activity.findViewById(R.id.qgis_feature_name_input)).setText("Well 7");
        // The photo viewer opens over the app and is closed again: the unsaved name stays.
        click(R.id.qgis_feature_photo_thumbnail);
        // Taking the activity through pause and stop and back to resume mirrors it being covered
        // and shown again; the name field must keep its text across this for the save to store
        // "Well 7".
        controller.pause().stop().restart().start().resume();
        host.idle();
        click(R.id.qgis_feature_save_button);
        // The toast echoes the saved name, and reading the point layer back confirms the name
        // reached the data file.
        assertEquals("Feature updated: Well 7", ShadowToast.getTextOfLatestToast());
        assertEquals("Well 7", feature("rtk_points").getName());
    }

    @Test
    public void j32PolygonMeasureShowsPerimeterAndArea() {
        openProperties(R.id.btn_gis_type_polygon);
        click(R.id.qgis_feature_measurement_button);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The stored area_m2 attribute must lie within 40 m² of half of 111.2 m × 74.4 m, about
        // 4137 m², the triangle's area.
        double area = ((Number) feature("rtk_polygons").getAttributes().get("area_m2")).doubleValue();
        assertEquals(0.5 * 111.2 * 74.4, area, 40.0);
        // The dialog prints the area with two decimals, so formatting the stored value the same
        // way must match its text exactly.
        assertEquals(String.format("Area: %.2f m²", area),
                ((TextView) dialog.findViewById(R.id.qgis_measurement_area_value)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.qgis_measurement_primary_value)).getText().toString()
                .startsWith("Perimeter: "));
    }

    @Test
    public void j33TrackExportWritesChosenFormatsToPickedFolder() throws Exception {
        openProperties(R.id.btn_gis_type_track);
        click(R.id.qgis_feature_export_track_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks the list's items 1 and 2; the bundle checked below must then hold three files:
        // GeoJSON, GPX and KML.
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Confirming the formats starts a folder picker for a result; the test answers it directly
        // with a document tree URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The tree URI names an Exports folder on primary storage, and the files are then looked
        // for in Exports under the external storage directory.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AExports")));
        host.idle();

        File[] bundles = new File(Environment.getExternalStorageDirectory(), "Exports").listFiles();
        // One export must create exactly one bundle folder inside the picked folder.
        assertEquals(1, bundles.length);
        String[] files = bundles[0].list();
        // Sorted by name; the next check expects the order .geojson, .gpx, .kml, so files[1] is
        // the GPX.
        Arrays.sort(files);
        assertEquals(3, files.length);
        assertTrue(files[0].endsWith(".geojson") && files[1].endsWith(".gpx") && files[2].endsWith(".kml"));
        // The GPX must carry a track point at the second vertex's latitude, 48.101.
        assertTrue(new String(Files.readAllBytes(new File(bundles[0], files[1]).toPath()))
                .contains("<trkpt lat=\"48.101"));
    }

    @Test
    public void j34ViewPhotoLocateAndDelete() {
        openProperties(R.id.btn_gis_type_point);
        click(R.id.qgis_feature_photo_thumbnail);
        // The thumbnail tap starts an ACTION_VIEW intent whose content URI uses the app's provider
        // authority and ends with the photo's path below the project folder.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("content://com.dravenix.rtk.bridge.provider/"));
        assertTrue(view.getData().toString().endsWith("/photos/p1.jpg"));

        // Locate shows the point on the map; the detail line should read the name followed by the
        // "Pt" tag, and waitFor allows for the update not being immediate.
        click(R.id.qgis_feature_locate_button);
        TextView detail = activity.findViewById(R.id.gis_detail_line1);
        host.waitFor(() -> "P1 · Pt".equals(detail.getText().toString()));

        // The properties screen is opened again from the map for the delete step.
        openProperties(R.id.btn_gis_type_point);
        click(R.id.qgis_feature_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // After the confirmation, the point layer must read back empty and the map fragment must
        // be visible again.
        assertEquals(null, feature("rtk_points"));
        assertTrue(map() != null && map().isVisible());
    }

    /**
     * Returns the fragment in the main container cast to the map screen; a different screen there
     * would make the cast throw rather than return null.
     */
    private GnssMapFragment map() {
        return (GnssMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Coordinates come as latitude, longitude pairs, and each vertex is placed at 500 m altitude;
     * an odd count would index past the end of the array on the last pair.
     */
    private void write(String layer, String name, RtkProjectLayer.GeometryType type, double... latLon) {
        QgisGeometryDraft draft = new QgisGeometryDraft(type);
        for (int i = 0; i < latLon.length; i += 2) {
            draft.addVertex(new GeoPoint(latLon[i], latLon[i + 1], 500.0));
        }
        QgisFeatureAttributes attributes = new QgisFeatureAttributes();
        attributes.setName(name);
        // Only points get the photo path; the other layers get an empty one.
        attributes.setPhotoPath(type == RtkProjectLayer.GeometryType.POINT ? photo.getAbsolutePath() : "");
        // The test requires the writer to return a positive value for each feature.
        assertTrue(new QgisFeatureWriter(host.app).writeCurrentProjectFeature(layer, type, draft, attributes) > 0);
    }

    /**
     * Reads every feature of the project's data file afresh and returns the first one in the given
     * layer, or null if that layer has none, so each call sees the file's current content.
     */
    private QgisFeatureRecord feature(String layer) {
        List<QgisFeatureRecord> records = new QgisFeatureReader(host.app)
                .readProjectFeatures(new File(project.getDataFilePath()), project.getCrs());
        for (QgisFeatureRecord record : records) {
            if (layer.equals(record.getLayerName())) {
                return record;
            }
        }
        return null;
    }

    /** Picks the layer on the map and opens its first feature's properties from the manager. */
    private void openProperties(int layerButton) {
        click(layerButton);
        ListView list = host.openFeatureManager(activity);
        // The manager's adapter may not be set or filled at once, so the test waits for at least
        // one row.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // A Robolectric ListView has no child views until populateItems lays them out, so
        // getChildAt(0) would return null without this call.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.qgis_feature_row_settings).performClick();
        host.idle();
    }

    /**
     * Fails with the view's resource name when the view is missing, and also when performClick
     * returns false, meaning no click listener handled it.
     */
    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        assertTrue(view.performClick());
        host.idle();
    }
}
