package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the project manager without a project, the last project's map when asked. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void startsToProjectManagerWithoutProject() {
        AppHost host = new AppHost();
        MainActivity activity = host.startMainActivity().get();
        assertTrue(shownFragment(activity) instanceof ProjectManagerFragment);
    }

    @Test
    public void startsToLastProjectMapWhenOpenLastIsSet() {
        AppHost host = new AppHost();
        RtkProject project = new RtkProjectRepository(host.app)
                .createProject("Site", "", "Ann", false, "EPSG:32632");
        new QgisProjectSessionManager(host.app).setLastProject(project);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(Constants.PREFS_QGIS_OPEN_LAST_PROJECT, true).commit();
        MainActivity activity = host.startMainActivity().get();
        assertTrue(shownFragment(activity) instanceof GnssMapFragment);
    }
}
