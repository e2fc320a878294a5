package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The aapt-built resource package loads: a string resolves and a layout inflates under the app theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePackageTest {
    @Test
    public void stringAndLayoutLoadFromTheResourcePackage() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertFalse(context.getString(R.string.app_name).trim().isEmpty());
        View card = LayoutInflater.from(context).inflate(R.layout.device_item, null);
        assertTrue(card instanceof MaterialCardView);
        assertTrue(card.findViewById(R.id.device_item_title) instanceof TextView);
    }
}
