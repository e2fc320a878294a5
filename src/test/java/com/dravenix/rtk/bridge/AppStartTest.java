/*
 * Checks that a fresh start with no current project shows the project manager with its title. Each
 * test builds its own AppHost, so a real service is bound before MainActivity starts.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the project manager without a project (the last project's map: j7). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static Fragment shownFragment(MainActivity activity) {
        // The fragment shown in the main container, which is what the user currently sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void startsToProjectManagerWithoutProject() {
        AppHost host = new AppHost();
        MainActivity activity = host.startMainActivity().get();
        // startMainActivity idles the looper, so the first fragment transaction has already run
        // here.
        assertTrue(shownFragment(activity) instanceof ProjectManagerFragment);
        assertEquals(activity.getString(R.string.title_qgis_projects), activity.getTitle().toString());
    }
}
