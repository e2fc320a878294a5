/*
 * Drives start-up jobs (J1-J4) and settings jobs (J51-J54) through MainActivity under Robolectric,
 * reading results from default SharedPreferences, app singletons and views. Each test starts the
 * activity through AppHost. Settings tests use openSettingsPage, which navigates to the settings
 * screen and turns its ViewPager2 to a page, then change controls and call leaveSettings before
 * reading preferences, because navigating away pauses the fragment that saves them. navigate
 * records the activity in current, which activityView and so switchPage depend on. Dialogs are
 * taken from ShadowDialog as the latest one shown.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Start-up (J1-J4) and settings (J51-J54) jobs, driven through MainActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupSettingsJobsTest {

    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new AppHost();
        // Reads the same default preferences the app writes, so a test can seed values before
        // start-up and check them afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void j1PermissionDialogRequestsMissingPermissions() {
        MainActivity activity = host.startMainActivity().get();
        // With permissions not yet granted in this environment, start-up opens the
        // runtime-permission dialog first.
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.runtime_permission_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS)));
        // Consumes the started activity that stands for the system permission request. The later
        // getNextStartedActivity then returns the app-settings intent.
        shadowOf(activity).getNextStartedActivity(); // the system's permission request
        // A denial without rationale leads to the app-settings dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void j2ExitStopsServiceAndFinishes() {
        MainActivity activity = host.startMainActivity().get();
        navigate(activity, R.id.app_exit);
        // Exit asks for confirmation first. The positive button must finish the activity and stop
        // SerialService.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf(host.app).getNextStoppedService();
        assertEquals(SerialService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void j3ToolbarShowsFixAndSatellites() throws Exception {
        // The toolbar status is shown only with this preference set, and it must be set before the
        // activity starts.
        prefs.edit().putBoolean("show_toolbar_status", true).apply();
        MainActivity activity = host.startMainActivity().get();
        host.connectReceiver(host.startReceiver("/receiver.nmea", "4000", "/dev/null"));
        TextView line1 = activity.findViewById(R.id.toolbar_status_line1);
        TextView line2 = activity.findViewById(R.id.toolbar_status_line2);
        host.waitFor(() -> "RTK Fixed".contentEquals(line1.getText()));

        assertEquals("Sat 4/4", line2.getText().toString());
        assertEquals(android.view.View.VISIBLE,
                activity.findViewById(R.id.toolbar_status_container).getVisibility());
    }

    @Test
    public void j4MockLocationCheckRunsOnlyWhenEnabled() {
        // Seeded before start-up, since the check runs only while this preference is on.
        prefs.edit().putBoolean("mock_location", true).apply();
        MainActivity activity = host.startMainActivity().get();
        // Under Robolectric the app may add a test provider, so the check passes: only the
        // permission dialog is shown.
        assertEquals(activity.getString(R.string.runtime_permission_title),
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }


    @Test
    public void j51LinkSettingsReachTheirReaders() {
        MainActivity activity = openSettingsPage(0);
        // Each click toggles the switch: DTR goes on and the BLE name filter goes off, as asserted
        // below.
        activity.findViewById(R.id.dtr_switch).performClick();
        activity.findViewById(R.id.filter_ble_name_switch).performClick();
        ((TextView) activity.findViewById(R.id.ble_connect_timeout_value)).setText("7");
        activity.findViewById(R.id.baud_rate_value).performClick();
        // The baud value opens a list dialog. The entry is picked by its text and confirmed with
        // OK.
        pickInDialog("115200");
        leaveSettings(activity);

        assertEquals(115200, prefs.getInt("baud_rate", 0));
        assertTrue(prefs.getBoolean("serial_dtr", false));
        assertEquals(false, prefs.getBoolean("filter_ble_name", true));
        // The timeout typed as text is stored as an int.
        assertEquals(7, prefs.getInt("ble_connect_timeout_sec", 0));
    }

    @Test
    public void j52StorageAndLoggingSettings() {
        prefs.edit().putString("save_log_path", "/tmp/elsewhere/raw").apply();
        MainActivity activity = openSettingsPage(1);
        // On opening, the page rewrites the stored path without the trailing "/raw":
        // "/tmp/elsewhere/raw" becomes "/tmp/elsewhere".
        assertEquals("/tmp/elsewhere", prefs.getString("save_log_path", null));
        activity.findViewById(R.id.save_log_switch).performClick();
        activity.findViewById(R.id.log4j_file_switch).performClick();
        activity.findViewById(R.id.record_raw_data_with_tag_switch).performClick();
        activity.findViewById(R.id.save_path_text).performClick();
        // The path field opens the tree picker. peek leaves the intent queued, and receiveResult
        // answers it.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(
                android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARTK")));
        host.idle();
        leaveSettings(activity);

        assertEquals(false, prefs.getBoolean("save_log", true));
        assertEquals(false, prefs.getBoolean("log4j_file_enabled", true));
        assertTrue(prefs.getBoolean(Constants.PREFS_RECORD_RAW_DATA_WITH_TAG, false));
        // The tree cannot be resolved to a directory here, so the private storage root is used.
        assertEquals(host.app.getExternalFilesDir(null).getAbsolutePath(),
                prefs.getString("save_log_path", null));
    }

    /**
     * An imported grid is selected; with the bundled EGM96 grid chosen again and the orthometric
     * reference, the map card shows the streamed fix (592.300 m ellipsoidal at 48.1173 N,
     * 11.5167 E) less EGM96's geoid separation there (45.570 m by PROJ's vgridshift on
     * proj-data's egm96_15.gtx): 546.730 m.
     */
    @Test
    public void j53MapUnitsAndGeoidSettings() throws Exception {
        host.createProject("Site", true);
        File grid = File.createTempFile("grid", ".gtx");
        java.nio.file.Files.write(grid.toPath(), new byte[64]);
        MainActivity activity = openSettingsPage(2);
        // Importing a grid sets its copy, prefixed "imported_", as the selected grid. The imported
        // file is 64 zero bytes.
        activity.findViewById(R.id.geoid_import_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(grid)));
        host.idle();
        com.dravenix.rtk.bridge.project.GeoidModelManager geoid =
                new com.dravenix.rtk.bridge.project.GeoidModelManager(host.app);
        assertTrue(geoid.getSelectedGridName(), geoid.getSelectedGridName().startsWith("imported_"));
        ((Spinner) activity.findViewById(R.id.geoid_model_spinner)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.map_base_layer_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.unit_length_spinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.map_height_reference_spinner)).setSelection(1);
        ((TextView) activity.findViewById(R.id.map_startup_zoom_value)).setText("35");
        host.idle();
        leaveSettings(activity);

        assertEquals("GRID", prefs.getString("map_base_layer", null));
        assertEquals("328.08 ft", new UnitSettings(host.app).formatLength(100, 2));
        assertTrue(new MapHeightManager(host.app).usesOrthometricHeight());
        assertEquals(29f, prefs.getFloat("map_startup_zoom", 0f), 0f);
        assertEquals("egm96_15.gtx", geoid.getSelectedGridName());

        navigate(activity, R.id.nav_gnss_map);
        host.connectReceiver(host.startReceiver("/receiver.nmea", "2000", "/dev/null"));
        View card = activity.findViewById(R.id.gnss_status_card_view);
        // Once the card draws "RTK Fixed", a further 300 ms lets it draw the height as well.
        host.waitFor(() -> AppHost.drawnText(card).contains("|RTK Fixed"));
        host.run(300);
        String shown = AppHost.drawnText(card);
        // 592.300 m ellipsoidal minus 45.570 m geoid separation gives 546.730 m.
        assertTrue(shown, shown.contains("|ALT H : |546.730 m"));
    }

    @Test
    public void j54GnssAndEngineOptions() {
        MainActivity activity = openSettingsPage(3);
        // Turning mock location on with no receiver connected shows the waiting-for-connection
        // toast and keeps the setting.
        activity.findViewById(R.id.mock_location_switch).performClick();
        host.idle();
        assertEquals(activity.getString(R.string.mock_location_status_waiting_for_connection),
                ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.gnss_debug_mode_switch).performClick();
        // The PPP options are on page 4.
        switchPage(4);
        activity.findViewById(R.id.ppp_enable_checkbox).performClick();
        activity.findViewById(R.id.ppp_pmode_value).performClick();
        pickInDialog("PPP Kinematic");
        leaveSettings(activity);

        assertTrue(prefs.getBoolean(Constants.PREFS_MOCK_LOCATION, false));
        assertTrue(prefs.getBoolean("gnss_debug_mode", false));
        assertTrue(RtkApplication.getInstance().getPPPEnabled());
        // Picking "PPP Kinematic" stores PPP mode 6 on the application instance.
        assertEquals(6, RtkApplication.getInstance().getPPPMode());
    }

    // ---- shared steps ----

    private MainActivity openSettingsPage(int page) {
        // Starts a fresh activity, opens settings and turns to the page. The navigate call also
        // sets current, which switchPage needs.
        MainActivity activity = host.startMainActivity().get();
        navigate(activity, R.id.nav_settings);
        switchPage(page);
        return activity;
    }

    private void switchPage(int page) {
        ViewPager2 pager = activityView(R.id.view_pager);
        // Switches without smooth scrolling. The idle then lets the page bind its views.
        pager.setCurrentItem(page, false);
        host.idle();
    }

    /**
     * Set by navigate. activityView reads views from it and throws a NullPointerException if
     * navigate has not run yet.
     */
    private MainActivity current;

    @SuppressWarnings("unchecked")
    private <T extends View> T activityView(int id) {
        return (T) current.findViewById(id);
    }

    /** Leaving the page pauses SettingsFragment, which saves every field. */
    private void leaveSettings(MainActivity activity) {
        // The About item is just a different destination. Any navigation away pauses the settings
        // fragment.
        navigate(activity, R.id.nav_about);
    }

    /** Picks the entry with the given text in a CustomSpinnerDialog and presses OK. */
    private void pickInDialog(String text) {
        AlertDialog dialog = latestDialog();
        // Searches the dialog's whole view tree for the first TextView whose text equals the
        // entry.
        View button = findByText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private static View findByText(View view, String text) {
        // Depth-first: a matching view is returned before its children are searched, and the first
        // match in child order wins. It returns null when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void navigate(MainActivity activity, int itemId) {
        current = activity;
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the drawer's selection handler directly with the menu item, as a tap on the drawer
        // would, then lets the looper run.
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        host.idle();
    }

    private static AlertDialog latestDialog() {
        // Fails if no dialog has been shown. The cast fails if the latest dialog is not an
        // AppCompat AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }
}
