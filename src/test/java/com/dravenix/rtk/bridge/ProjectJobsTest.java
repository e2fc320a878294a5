/*
 * Exercises the project list screen as a user reaches it from app start. Each test builds an
 * AppHost and RtkProjectRepository, seeds projects through the repository, then starts
 * MainActivity and taps the list, the properties form and the import and delete dialogs. Results
 * are checked through the repository, files on disk, the default SharedPreferences keys
 * qgis_current_project_path and qgis_last_project_path, the fragment shown in R.id.fragment, and
 * toasts. Imports go through the Docs provider under authority test.docs, with input streams
 * registered per uri on the shadow content resolver, so picker results resolve to files in a
 * temporary folder.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5-J10: the project list as a user drives it from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; j9 builds its import sources
     * there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private MainActivity activity;
    /**
     * Used to seed projects before the activity starts and to check its results afterwards.
     */
    private RtkProjectRepository repository;

    @Before
    public void setUp() {
        host = new AppHost();
        repository = new RtkProjectRepository(host.app);
    }

    @Test
    public void j5ListsProjectsAndShowsTheSelectedOne() {
        repository.createProject("North", "Road survey", "Ann", false, "EPSG:32632");
        start();
        ListView list = activity.findViewById(R.id.project_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("North", text(list.getChildAt(0), R.id.project_row_name));
        // The meta line joins description and surveyor with " · ".
        assertEquals("Road survey · Ann", text(list.getChildAt(0), R.id.project_row_meta));
        String info = text(activity.getWindow().getDecorView(), R.id.project_info);
        // Passing info as the message puts the actual text in the failure report; the project file
        // is named project.qgs.
        assertTrue(info, info.startsWith("Name: North\nDescription: Road survey\nSurveyor: Ann\nProject: project.qgs"));
    }

    @Test
    public void j6OpensTappedProjectOnTheMap() {
        RtkProject project = repository.createProject("North", "", "", false, "EPSG:4326");
        start();
        ListView list = activity.findViewById(R.id.project_list);
        // Tapping a row opens the map and records the project under both the current and the last
        // path keys.
        list.getChildAt(0).performClick();
        host.idle();
        assertTrue(current() instanceof GnssMapFragment);
        assertEquals(project.getFilePath(), prefs("qgis_current_project_path"));
        assertEquals(project.getFilePath(), prefs("qgis_last_project_path"));
    }

    @Test
    public void j7ReopensLastProjectAtStart() {
        RtkProject project = repository.createProject("North", "", "", false, "EPSG:4326");
        start();
        // Ticking the checkbox before opening makes the app remember the project; the second start
        // below must then go straight to the map.
        activity.findViewById(R.id.open_last_project_checkbox).performClick();
        ((ListView) activity.findViewById(R.id.project_list)).getChildAt(0).performClick();
        host.idle();
        activity.finish();

        start();
        assertTrue(current() instanceof GnssMapFragment);
        assertEquals(project.getFilePath(), prefs("qgis_current_project_path"));
    }

    @Test
    public void j8CreatesProjectWithEpsgCrsAndTemplate() {
        start();
        activity.findViewById(R.id.new_project_button).performClick();
        host.idle();
        assertTrue(current() instanceof ProjectPropertiesFragment);
        ((EditText) activity.findViewById(R.id.project_name_input)).setText("Site A");
        EditText crs = activity.findViewById(R.id.project_crs_input);
        // 99999 fails the EPSG check, 4978 is rejected as geocentric, and 32633 is accepted and
        // stored with the EPSG: prefix; the rejection toasts are asserted with no idle, so they
        // appear during the click.
        crs.setText("99999");
        activity.findViewById(R.id.project_save_button).performClick();
        assertEquals(activity.getString(R.string.qgis_project_crs_invalid), ShadowToast.getTextOfLatestToast());
        crs.setText("4978");
        activity.findViewById(R.id.project_save_button).performClick();
        assertEquals("EPSG:4978 is a GEOCENTRIC CRS, which is not supported for survey",
                ShadowToast.getTextOfLatestToast());

        crs.setText("32633");
        ((Spinner) activity.findViewById(R.id.project_template_spinner)).setSelection(2);
        activity.findViewById(R.id.project_save_button).performClick();
        host.idle();

        assertTrue(current() instanceof ProjectManagerFragment);
        List<RtkProject> projects = repository.listProjects();
        assertEquals(1, projects.size());
        RtkProject created = projects.get(0);
        assertEquals("Site A", created.getName());
        assertEquals("EPSG:32633", created.getCrs());
        assertEquals(RtkProject.Template.PPK_ROVER, created.getTemplate());
        // A non-empty data file shows that the template's GeoPackage was written.
        assertTrue(new File(created.getDataFilePath()).length() > 0);
        assertEquals("Site A", text(((ListView) activity.findViewById(R.id.project_list)).getChildAt(0),
                R.id.project_row_name));
    }

    @Test
    public void j9ImportsZipGeoPackageAndFolder() throws Exception {
        // A real project supplies project.qgs and data.gpkg; they are copied into docs/site and
        // zipped under a site/ prefix, and the source is then deleted so only imported projects
        // are counted.
        RtkProject source = repository.createProject("Source", "", "", false, "EPSG:32632");
        File docs = tmp.newFolder("docs");
        File site = new File(docs, "site");
        assertTrue(site.mkdir());
        Files.copy(new File(source.getFilePath()).toPath(), new File(site, "project.qgs").toPath());
        Files.copy(new File(source.getDataFilePath()).toPath(), new File(site, "data.gpkg").toPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(docs, "site.zip")))) {
            for (String name : new String[] {"project.qgs", "data.gpkg"}) {
                zip.putNextEntry(new ZipEntry("site/" + name));
                zip.write(Files.readAllBytes(new File(site, name).toPath()));
            }
        }
        repository.deleteProject(source);
        // root must be set before the provider is set up and queried.
        Docs.root = docs;
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        // Document ids are paths relative to root, so site/data.gpkg names the copy inside the
        // site folder.
        Uri zip = DocumentsContract.buildDocumentUri("test.docs", "site.zip");
        Uri gpkg = DocumentsContract.buildDocumentUri("test.docs", "site/data.gpkg");
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.docs", "site");
        // Each uri the app opens needs its own stream; the tree import reaches its files through
        // document uris built under the tree.
        serve(zip, "site.zip");
        serve(gpkg, "site/data.gpkg");
        serve(DocumentsContract.buildDocumentUriUsingTree(tree, "site/data.gpkg"), "site/data.gpkg");
        serve(DocumentsContract.buildDocumentUriUsingTree(tree, "site/project.qgs"), "site/project.qgs");
        start();

        // Import option 1 given the zip fails with the file-type error; option 0 takes the zip, 1
        // the GeoPackage and 2 the folder tree.
        assertEquals(activity.getString(R.string.qgis_project_import_error_file_type), importThrough(1, zip));
        assertTrue(importThrough(0, zip).startsWith("Project imported"));
        assertTrue(importThrough(1, gpkg).startsWith("Project imported"));
        assertTrue(importThrough(2, tree).startsWith("Project imported"));

        List<RtkProject> projects = repository.listProjects();
        // Three projects, so the rejected attempt created none.
        assertEquals(3, projects.size());
        for (RtkProject imported : projects) {
            // Every import keeps the source's EPSG:32632.
            assertEquals("EPSG:32632", imported.getCrs());
            assertTrue(new File(imported.getDataFilePath()).length() > 0);
        }
        assertEquals(3, ((ListView) activity.findViewById(R.id.project_list)).getAdapter().getCount());
    }

    @Test
    public void j10DeletesLongPressedProject() {
        RtkProject project = repository.createProject("North", "", "", false, "EPSG:4326");
        // The last-project key is seeded so that deletion has to clear it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("qgis_last_project_path", project.getFilePath()).apply();
        start();
        ListView list = activity.findViewById(R.id.project_list);
        longPress(list.getChildAt(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Confirming the long-press dialog removes the project directory, empties the list and
        // clears the last-project key.
        assertFalse(new File(project.getProjectDirPath()).exists());
        assertEquals(0, list.getAdapter().getCount());
        assertNull(prefs("qgis_last_project_path"));
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private void longPress(android.view.View view) {
        long down = android.os.SystemClock.uptimeMillis();
        // Both events share one down time; idling the main looper for the long-press timeout plus
        // 200 ms lets the posted long-press callback fire before the finger lifts.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                android.view.ViewConfiguration.getLongPressTimeout() + 200L));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, 5f, 5f, 0));
        host.idle();
    }

    /** The picker host's streams (a ParcelFileDescriptor cannot be closed on this JVM). */
    private void serve(Uri uri, String path) {
        // The supplier opens a new FileInputStream on every call, so each read starts at the
        // file's start; a missing file becomes an AssertionError.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(new File(Docs.root, path));
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    private String importThrough(int option, Uri picked) {
        // Clicks import and picks the option by position in the list dialog; idle lets the app
        // start the picker, whose intent is intercepted and answered with the picked uri as data.
        activity.findViewById(R.id.import_project_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        host.idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        // The toast count is taken before waiting, so the text returned comes from this import,
        // not an earlier toast.
        int shown = ShadowToast.shownToastCount();
        host.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private void start() {
        // Each call starts a new MainActivity; j7 relies on this to check what a restart opens.
        activity = host.startMainActivity().get();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private String prefs(String key) {
        // Returns null when the key is absent, which j10 asserts after deletion.
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString(key, null);
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A document provider (the picker's host) serving the files under root; document id = path. */
    public static class Docs extends ContentProvider {
        /**
         * Static so the provider instance made by Robolectric sees the folder the test set.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> segments = uri.getPathSegments();
            String id = segments.get(segments.lastIndexOf("document") + 1);
            File file = new File(root, id);
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME});
            File[] rows = uri.getPath().endsWith("/children") ? file.listFiles() : new File[] {file};
            for (File row : rows) {
                // Relativizing docs/site/data.gpkg against docs gives the id site/data.gpkg, the
                // same form the test's uris use.
                String rowId = root.toPath().relativize(row.toPath()).toString();
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    String column = cursor.getColumnName(i);
                    values[i] = column.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? rowId
                            : column.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? row.getName()
                            : column.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)
                                    ? (row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream")
                            : column.equals(DocumentsContract.Document.COLUMN_SIZE) ? row.length()
                            : column.equals(DocumentsContract.Document.COLUMN_LAST_MODIFIED) ? row.lastModified() : 0;
                }
                if (row.exists()) {
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        /**
         * Only query serves the imports; this and the other overrides below change nothing and
         * return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
