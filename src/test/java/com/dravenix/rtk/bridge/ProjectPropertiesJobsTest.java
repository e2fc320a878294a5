/*
 * Drives MainActivity's project properties screen under Robolectric, one test per job from J11 to
 * J17: editing fields, exporting, choosing a rover raw file, importing base RTCM3, processing PPK
 * and applying it to features, and converting base RTCM3 to RINEX. Each test first builds a
 * project with RtkProjectRepository and copies fixture files into its directory. Only then does
 * openProperties start the activity and tap the gear on the first project row, so the screen finds
 * those files when it opens. Document pickers are answered through pick. Stored results are read
 * from the project's SQLite data file through count.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureWriter;
import com.dravenix.rtk.bridge.project.QgisGeometryDraft;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.RtkProjectRepository;
import com.dravenix.rtk.bridge.project.RtkSurveyConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11-J17: the project properties screen, opened from the gear of a project row. */
@RunWith(RobolectricTestRunner.class)
public class ProjectPropertiesJobsTest {

    /** GPS time of week of the first of the 30 epochs (1 s apart) in rtcm/ppk-rover/-base.rtcm3. */
    private static final int FIRST_TOW = 105218;
    /**
     * Used both as the target name when copying the rover fixture into raw/ and as the exact text
     * expected on the first raw-file row.
     */
    private static final String ROVER = "ppkrov_2406100513.rtcm3";

    /**
     * Gives j14 a throwaway folder to serve as the document provider's root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created fresh in setUp and stopped in tearDown for every test. Every helper that needs the
     * app or the looper goes through it.
     */
    private AppHost host;
    /**
     * Stays null until openProperties runs. The view helpers text and pick depend on it.
     */
    private MainActivity activity;
    private RtkProjectRepository repository;

    @Before
    public void setUp() {
        host = new AppHost();
        // Built on the same application context the activity uses, so projects created here appear
        // in its project list.
        repository = new RtkProjectRepository(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void j11EditsDescriptionSurveyorAndTrackOption() {
        // Arguments follow the order name, description, surveyor, auto-record-track, CRS. The
        // description "old" and surveyor "Ann" are overwritten below.
        RtkProject project = repository.createProject("North", "old", "Ann", false, "EPSG:32632");
        openProperties();
        // The CRS is only displayed on this screen, not edited, so it must echo the creation
        // argument.
        assertEquals("EPSG:32632", text(R.id.project_crs_readonly));
        ((EditText) activity.findViewById(R.id.project_description_input)).setText("Road survey");
        ((EditText) activity.findViewById(R.id.project_surveyor_input)).setText("Bob");
        ((CheckBox) activity.findViewById(R.id.project_auto_record_track_checkbox)).setChecked(true);
        // Saving writes the fields back to the project. The idle lets the list row refresh before
        // it is read.
        activity.findViewById(R.id.project_save_button).performClick();
        host.idle();

        RtkProject saved = repository.getProjectByPath(project.getFilePath());
        assertEquals("Road survey", saved.getDescription());
        assertEquals("Bob", saved.getSurveyor());
        assertTrue(saved.isAutoRecordTrack());
        // The row's meta line joins description and surveyor with a middle dot. With "Road survey"
        // and "Bob" it reads "Road survey · Bob".
        assertEquals("Road survey · Bob", text(R.id.project_row_meta));
    }

    @Test
    public void j12ExportsGpkgGeoJsonAndKml() throws Exception {
        RtkProject project = repository.createProject("North", "", "", false, "EPSG:32632");
        // One feature is needed so the export has something to write. The quality and time do not
        // matter here.
        writePoint(project, 48.1, 11.5, "RTK Fixed", System.currentTimeMillis());
        openProperties();
        // The export button first shows a dialog. Its positive button leads on to the directory
        // picker that pick answers.
        activity.findViewById(R.id.project_export_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // The tree URI names the Export folder on primary storage. The export maps it to
        // Environment's external storage directory plus "Export", as the toast check below shows.
        pick(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AExport"));

        File exportRoot = new File(Environment.getExternalStorageDirectory(), "Export");
        // The toast names the export root followed by "/North_", the project name and an
        // underscore. The toast itself is the failure message, so a wrong text is visible when the
        // assertion fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith("Exported to " + exportRoot.getAbsolutePath() + "/North_"));
        String files;
        // Walks the tree recursively, so the files are found whether they sit directly in Export
        // or under the North_ entry. The stream is closed by try-with-resources.
        try (Stream<Path> walk = Files.walk(exportRoot.toPath())) {
            files = walk.map(Path::toString).collect(Collectors.joining(" "));
        }
        // Checks all three formats by file extension against the space-joined path list.
        assertTrue(files, files.contains(".gpkg") && files.contains(".geojson") && files.contains(".kml"));
    }

    @Test
    public void j13PicksRoverRawFile() throws Exception {
        RtkProject project = repository.createProject("Rover", "", "", false, "EPSG:4326",
                RtkProject.Template.PPK_ROVER);
        // The fixture has to be in raw/ before the screen opens, since the rows are built on open.
        copy("ppk-rover.rtcm3", new File(project.getProjectDirPath(), "raw/" + ROVER));
        openProperties();
        LinearLayout rawFiles = activity.findViewById(R.id.project_raw_data_files);
        assertEquals(ROVER, ((TextView) rawFiles.getChildAt(0)).getText().toString());
        // Processing is disabled until a rover file is chosen.
        assertTrue(!activity.findViewById(R.id.project_process_ppk_button).isEnabled());
        // Tapping the first row chooses it. This enables processing and fills the status line.
        rawFiles.getChildAt(0).performClick();
        assertTrue(activity.findViewById(R.id.project_process_ppk_button).isEnabled());
        assertEquals("Rover file: " + ROVER, text(R.id.project_process_ppk_status));

        // Refused while a receiver is connected.
        host.connectReceiver(host.startReceiver("/receiver.nmea", "2000", "/dev/null"));
        host.idle();
        activity.findViewById(R.id.project_process_ppk_button).performClick();
        // The refusal shows as a toast. The status still names the chosen file, so the earlier
        // choice survives the refusal.
        assertEquals(host.app.getString(R.string.qgis_project_process_ppk_disconnect),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Rover file: " + ROVER, text(R.id.project_process_ppk_status));
    }

    @Test
    public void j14ImportsBaseRtcm3() throws Exception {
        RtkProject project = repository.createProject("Rover", "", "", false, "EPSG:4326",
                RtkProject.Template.PPK_ROVER);
        File docs = tmp.newFolder("docs");
        File picked = copy("ppk-base.rtcm3", new File(docs, "base_2406100513.rtcm3"));
        // Points the static root of ProjectJobsTest's document provider at this folder. It must be
        // set before the provider is registered under the "test.docs" authority.
        ProjectJobsTest.Docs.root = docs;
        Robolectric.setupContentProvider(ProjectJobsTest.Docs.class, "test.docs");
        Uri uri = DocumentsContract.buildDocumentUri("test.docs", picked.getName());
        // Makes the content resolver return the picked file's bytes for this document URI. The
        // open helper turns a missing file into an assertion error, because the supplier cannot
        // throw checked exceptions.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> open(picked));
        openProperties();
        // The import button starts a document picker. pick then delivers the URI as its result.
        activity.findViewById(R.id.project_import_base_rtcm_button).performClick();
        host.idle();
        pick(uri);

        // Waits up to 60 s for the toast that names the imported file, which reports that the
        // import finished.
        host.waitFor(60_000L,
                () -> ("Base data imported: " + picked.getName()).equals(ShadowToast.getTextOfLatestToast()));
        // The copy in the project's Base/ folder must match the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(
                new File(project.getProjectDirPath(), "Base/" + picked.getName()).toPath()));
    }

    @Test
    public void j15j16ProcessesPpkAndAppliesItToFeatures() throws Exception {
        RtkProject project = repository.createProject("Rover", "", "", false, "EPSG:4326",
                RtkProject.Template.PPK_ROVER);
        // Finds the GPS week nearest the clock for FIRST_TOW. 315964800 s separates the Unix and
        // GPS epochs and 18 s is the leap-second offset. For example, if GPS time now is 2400
        // weeks plus 105218 s, subtracting FIRST_TOW leaves exactly 2400 weeks, which rounds to
        // 2400.
        long week = Math.round((System.currentTimeMillis() / 1000 - 315964800L + 18 - FIRST_TOW) / 604800.0);
        // Both fixtures are rewritten into that week so their ephemerides agree with how rtklib
        // dates the observations.
        copyInWeek("ppk-rover.rtcm3", new File(project.getProjectDirPath(), "raw/" + ROVER), week);
        copyInWeek("ppk-base.rtcm3", new File(project.getProjectDirPath(), "Base/base_2406100513.rtcm3"), week);
        // Converts GPS time back to Unix milliseconds for an instant 10 s after the first epoch.
        // This places the "Single" point inside the 30 s of rover data that PPK can correct.
        writePoint(project, 35.0, 139.0, "Single", (week * 604800 + FIRST_TOW + 10 + 315964800L - 18) * 1000);
        openProperties();
        ((LinearLayout) activity.findViewById(R.id.project_raw_data_files)).getChildAt(0).performClick();
        activity.findViewById(R.id.project_process_ppk_button).performClick();
        // Stops waiting on either outcome. A failure then ends the wait early and shows up in the
        // status text used as the assertion message.
        host.waitFor(60_000L, () -> text(R.id.project_process_ppk_status).contains("tracks generated")
                || text(R.id.project_process_ppk_status).contains("failed"));

        // The processing output is expected as this .pos file in raw/. A length of 0 also covers a
        // file that does not exist.
        File result = new File(project.getProjectDirPath(), "raw/ppkresule_2406100513.pos");
        assertTrue(text(R.id.project_process_ppk_status), result.length() > 0);
        // The update button becomes enabled only after a successful processing run.
        assertTrue(activity.findViewById(R.id.project_update_ppk_features_button).isEnabled());
        // Processing also generates track features in the project's track layer.
        assertTrue(count(project, "SELECT COUNT(*) FROM " + RtkSurveyConstants.LAYER_TRACK) > 0);

        activity.findViewById(R.id.project_update_ppk_features_button).performClick();
        host.waitFor(60_000L, () -> text(R.id.project_process_ppk_status).contains("features updated")
                || text(R.id.project_process_ppk_status).contains("failed"));
        // The status must report one updated point.
        assertTrue(text(R.id.project_process_ppk_status),
                text(R.id.project_process_ppk_status).contains("features updated (points 1,"));
        // After the update, no point may keep the "Single" quality written by writePoint.
        assertEquals(0, count(project, "SELECT COUNT(*) FROM " + RtkSurveyConstants.LAYER_POINTS
                + " WHERE rtk_quality = 'Single'"));
    }

    @Test
    public void j17ConvertsBaseRtcm3ToRinex() throws Exception {
        RtkProject project = repository.createProject("Base", "", "", false, "EPSG:4326",
                RtkProject.Template.RTK_BASE);
        // The base template converts files found in raw/. The output is written beside the input
        // as a file with the .obs extension.
        copy("ppk-base.rtcm3", new File(project.getProjectDirPath(), "raw/base_2406100513.rtcm3"));
        openProperties();
        activity.findViewById(R.id.project_convert_base_rtcm_button).performClick();
        host.waitFor(60_000L, () -> text(R.id.project_convert_base_rtcm_status).contains("converted")
                || text(R.id.project_convert_base_rtcm_status).contains("failed"));

        assertTrue(text(R.id.project_convert_base_rtcm_status),
                text(R.id.project_convert_base_rtcm_status).startsWith("base_2406100513.rtcm3 converted"));
        File obs = new File(project.getProjectDirPath(), "raw/base_2406100513.obs");
        // "RINEX VERSION" is the label of a RINEX header's first line, so finding it shows the
        // output is a RINEX observation file.
        assertTrue(new String(Files.readAllBytes(obs.toPath())).contains("RINEX VERSION"));
    }

    private void openProperties() {
        // Starts the activity only after the test has created its project and files. The project
        // list is filled on start.
        activity = host.startMainActivity().get();
        ((ListView) activity.findViewById(R.id.project_list)).getChildAt(0)
                .findViewById(R.id.project_row_settings).performClick();
        host.idle();
    }

    private void pick(Uri uri) {
        // Takes the picker intent the screen started for a result and answers it with RESULT_OK
        // and the given URI. It fails if no activity was started for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        host.idle();
    }

    private void writePoint(RtkProject project, double lat, double lon, String quality, long createdAt) {
        // QgisFeatureWriter writes into the current project, so the project is made current for
        // the write.
        new QgisProjectSessionManager(host.app).setCurrentProject(project);
        QgisGeometryDraft draft = new QgisGeometryDraft(RtkProjectLayer.GeometryType.POINT);
        // The vertex is given as latitude, longitude and 40 m altitude.
        draft.addVertex(new GeoPoint(lat, lon, 40.0));
        QgisFeatureAttributes attributes = new QgisFeatureAttributes();
        attributes.setName("P1");
        attributes.setRtkQuality(quality);
        attributes.setTimestamp(createdAt);
        // A positive return value from the writer means the feature was stored.
        assertTrue(new QgisFeatureWriter(host.app).writeCurrentProjectFeature(RtkSurveyConstants.LAYER_POINTS,
                RtkProjectLayer.GeometryType.POINT, draft, attributes) > 0);
        // Clears the current project again so the activity starts without one.
        new QgisProjectSessionManager(host.app).clearCurrentProject();
    }

    private static long count(RtkProject project, String sql) {
        // Opens the data file read-only and returns the first column of the first row, the value
        // of a COUNT(*) query. Both handles are closed by try-with-resources.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(project.getDataFilePath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private File copy(String resource, File target) throws Exception {
        // Copies a classpath resource from /rtcm/ into place. Files.copy fails if the target
        // already exists, so each target is written once.
        Files.copy(new File(getClass().getResource("/rtcm/" + resource).toURI()).toPath(), target.toPath());
        return target;
    }

    /**
     * rtklib places an RTCM3 time of week in the GPS week nearest to the clock, so the fixture's
     * ephemerides (1019, 10-bit week after type and PRN) are moved to that week, CRC24Q renewed.
     */
    private void copyInWeek(String resource, File target, long week) throws Exception {
        // Walks consecutive RTCM3 frames: 3 header bytes, a payload of len bytes from i+3, then 3
        // CRC bytes, hence the step 6+len. The preamble byte is not checked, so the file must
        // consist of back-to-back frames only.
        byte[] b = Files.readAllBytes(new File(getClass().getResource("/rtcm/" + resource).toURI()).toPath());
        for (int i = 0, len; i + 6 < b.length; i += 6 + len) {
            // The payload length is the 10 bits formed by the low 2 bits of byte i+1 and all of
            // byte i+2.
            len = ((b[i + 1] & 3) << 8) | (b[i + 2] & 0xff);
            // The message type is the first 12 payload bits. Frames other than 1019 are left
            // unchanged.
            if ((((b[i + 3] & 0xff) << 4) | ((b[i + 4] & 0xff) >> 4)) != 1019) {
                continue;
            }
            // Writes the 10-bit week most significant bit first, from payload bit 18 onward. Only
            // the low 10 bits are written, so week 2400 is stored as 2400 - 2048 = 352.
            for (int k = 0; k < 10; k++) {
                int bit = (i + 3) * 8 + 18 + k;
                // Clears the target bit in its byte, then ORs in the week bit shifted into the
                // same position.
                b[bit / 8] = (byte) ((b[bit / 8] & ~(0x80 >> bit % 8)) | (((week >> (9 - k)) & 1) << 7 >> bit % 8));
            }
            // Recomputes the CRC-24Q bit by bit over header and payload, bytes i to i+2+len, using
            // polynomial 0x1864CFB. The three bytes after the payload are overwritten with it,
            // most significant byte first.
            int crc = 0;
            for (int j = i; j < i + 3 + len; j++) {
                crc ^= (b[j] & 0xff) << 16;
                for (int m = 0; m < 8; m++) {
                    crc = (crc << 1) ^ ((crc & 0x800000) != 0 ? 0x1864CFB : 0);
                }
            }
            b[i + 3 + len] = (byte) (crc >> 16);
            b[i + 4 + len] = (byte) (crc >> 8);
            b[i + 5 + len] = (byte) crc;
        }
        Files.write(target.toPath(), b);
    }

    /**
     * Turns FileNotFoundException into AssertionError so the stream supplier in j14 can be a plain
     * lambda.
     */
    private static FileInputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a TextView's current text. It fails with a cast or null error if the id is not a
     * TextView on the current screen.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
