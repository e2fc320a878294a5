/*
 * Configures the shared monitor screen with the debug layout and title, and turns on command
 * input.
 */
package com.dravenix.rtk.bridge;

public class DebugFragment extends MonitorFragment
{
    @Override
    protected int getLayoutResource()
    {
        return R.layout.fragment_debug;
    }

    @Override
    protected int getTitleResource()
    {
        return R.string.title_debug;
    }

    @Override
    protected boolean isCommandInputEnabled()
    {
        return true;
    }
}
