/*
 * Smoke test that inflates each file under src/main/res/layout with the activity's inflater. It
 * then shows each listed screen fragment in the main container and each listed dialog fragment.
 * Every failure is recorded instead of stopping at the first, and all of them come out in one
 * assertion message at the end. The layout path is relative, so the test must run with the module
 * directory as its working directory.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Every layout inflates in the app's theme, and every screen and dialog creates its view. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Failures are gathered as "name: exception" strings; only an empty list joins to the empty
     * string, which is the one passing result.
     */
    @Test
    public void everyScreenAndDialogCreatesItsView() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.startMainActivity().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failed = new ArrayList<>();
        // Each file name maps to an R.layout field once .xml is dropped. A file with no matching
        // field raises NoSuchFieldException, which is not a RuntimeException, so it aborts the
        // whole test instead of being listed. If the folder is not found, list() returns null and
        // the loop throws.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                // Inflating against a throwaway FrameLayout parent, without attaching, gives the
                // root view layout parameters of that parent's type.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        // The project screens are opened for a project.
        host.createProject("Site", false);
        List<Fragment> screens = Arrays.asList(new AboutFragment(), CogoPanelFragment.newInstance(),
                new DebugFragment(), new DevicesFragment(), new FirmwareUpgradeFragment(),
                new GnssConfigFragment(), new GnssMapFragment(), MacroEditFragment.newInstance(0),
                new MonitorFragment(), new NanoRtkFragment(), new NtripFragment(), new OutputFragment(),
                new ProjectManagerFragment(), new ProjectPropertiesFragment(),
                QgisFeatureAttributesPanelFragment.newInstance("Point", "Points", "Point", 1,
                        new QgisFeatureAttributes(), true),
                QgisFeatureManagerFragment.newInstance(null),
                new SatelliteFragment(), new SettingsFragment(), StakeOutFragment.newInstance(),
                TrackRecordingFragment.newInstance());
        // Each screen replaces the previous one in the same container; idling runs the commit so
        // that the view exists before the check.
        for (Fragment screen : screens) {
            try {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment, screen).commit();
                host.idle();
                assertNotNull(screen.getView());
            } catch (RuntimeException | AssertionError e) {
                failed.add(screen.getClass().getSimpleName() + ": " + e);
            }
        }
        List<DialogFragment> dialogs = Arrays.asList(ActionPickerDialogFragment.newInstance("Pick", "pick",
                        new String[]{"a"}, new CharSequence[]{"A"}, new int[]{0}, new boolean[]{true}),
                QgisSavedDataPickerDialogFragment.newInstance("pick", "Saved", RtkProjectLayer.GeometryType.POINT),
                QgisVertexActionsDialogFragment.newInstance(new String[]{"Move"}),
                QgisVertexPickerDialogFragment.newInstance(new String[]{"1", "2"}, 0));
        for (DialogFragment dialog : dialogs) {
            try {
                // showNow commits at once, so getDialog is already set when checked; each dialog
                // is dismissed before the next one is shown.
                dialog.showNow(activity.getSupportFragmentManager(), "dialog");
                host.idle();
                assertNotNull(dialog.getDialog());
                dialog.dismiss();
                host.idle();
            } catch (RuntimeException | AssertionError e) {
                failed.add(dialog.getClass().getSimpleName() + ": " + e);
            }
        }
        assertEquals("", String.join("\n", failed));
    }
}
