package com.dravenix.rtk.bridge;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import com.dravenix.rtk.bridge.project.FeatureVisibilityPreferenceStore;
import com.dravenix.rtk.bridge.project.QgisCaptureController;
import com.dravenix.rtk.bridge.project.QgisFeatureReader;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

    private SerialService service;

    // GNSS state (polled from SerialService)
    private SerialService.GnssRuntimeState latestGnssRuntimeState = SerialService.GnssRuntimeState.EMPTY;

    // GIS layer
    private QgisProjectSessionManager qgisProjectSessionManager;
    private QgisLayerController qgisLayerController;
    private QgisFeatureReader qgisFeatureReader;
    private FeatureVisibilityPreferenceStore featureVisibilityPreferenceStore;
    private View gisToolbar;
    private View gisContextActionsScroll;
    private View gisPointMapPickBar;
    private TextView gisPointMapPickStatus;
    private Button btnGisManage;
    private Button btnGisStart;
    private View btnGisTypePoint;
    private View btnGisTypeLine;
    private View btnGisTypePolygon;

    // Base station snapshot for GIS capture
    private SerialService.BaseStationPosition qgisCaptureBasePosition;
    private boolean qgisCaptureBasePositionLocked;
    private boolean qgisPointSourceChooserVisible;
    private boolean qgisPointMapPickActive;
    private QgisFeatureWorkflowController qgisFeatureWorkflowController;

    // Live track overlay
    private boolean liveTrackRedrawScheduled = false;
    private boolean liveTrackOverlayVisible = false;
    private boolean liveTrackRecordingObserved = false;
    private final Runnable liveTrackRedrawRunnable = this::performLiveTrackRedraw;

    // Attribute panel
    private boolean qgisFeatureInfoActive = false;
    private boolean qgisProjectFeaturesLoaded = false;
    // Track the last-loaded project path so we can detect project switches
    private String lastLoadedQgisProjectPath;
    private String lastLoadedQgisDataSignature;
    // Monotonic token incremented by each feature load, used to discard stale async results
    private long qgisFeatureLoadRequestToken = 0;

    private final Handler mainLooper = new Handler(Looper.getMainLooper());

    private void showQgisWorkflowActionsPickerDialog() {
        if (!shouldUseQgisWorkflowActionsPicker()) {
            return;
        }
        // ids, labels, icons and enabled are parallel arrays. Entries must stay at the same index
        // and the arrays at the same length.
        String[] ids = {
                "workflow_add_rtk",
                "workflow_map",
                "workflow_cogo",
                "workflow_vertices",
                "workflow_undo",
                "workflow_cancel"
        };
        CharSequence[] labels = {
                getCurrentQgisAddPointLabel(),
                getString(R.string.gis_choose_on_map),
                getString(R.string.cogo_title),
                getString(R.string.gis_vertices),
                getString(R.string.gis_undo),
                getString(R.string.cancel)
        };
        int[] icons = {
                R.drawable.ic_satellite,
                R.drawable.ic_cogo_anchor,
                R.drawable.ic_cogo,
                R.drawable.ic_gis_layers,
                R.drawable.ic_edit_24dp,
                R.drawable.ic_close
        };
        QgisFeatureWorkflowController controller = qgisFeatureWorkflowController;
        boolean canAddPoint = controller != null && controller.shouldShowAddPointAction();
        boolean canUndo = qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.shouldShowUndoAction();
        boolean canVertices = qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.shouldShowVerticesAction();
        // Adding from RTK also needs a connected capture device. COGO and cancel are always
        // enabled.
        boolean[] enabled = {
                canAddPoint && isQgisCaptureDeviceConnected(),
                canAddPoint,
                true,
                canVertices,
                canUndo,
                true
        };
        // Any picker already shown is dismissed first, so only one is open. Dismissing with state
        // loss avoids an exception after state has been saved.
        Fragment existing = getParentFragmentManager().findFragmentByTag("qgis_workflow_actions_picker");
        if (existing instanceof DialogFragment) {
            ((DialogFragment) existing).dismissAllowingStateLoss();
        }
        ActionPickerDialogFragment.newInstance(
                        getString(R.string.gis_capture_actions_prompt),
                        "qgis_workflow_action_pick",
                        ids,
                        labels,
                        icons,
                        enabled)
                .show(getParentFragmentManager(), "qgis_workflow_actions_picker");
    }

    private void updateQgisPointCaptureSourceUi() {
        boolean showPointSourceUi = isQgisFeatureAttributesPanelVisible();
        boolean showPointSourceControls = !isQgisWorkflowActive()
                && getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POINT;
        boolean showVertexControls = !isQgisWorkflowActive()
                && (getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.LINESTRING
                || getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POLYGON);
        boolean showWorkflowActions = isQgisWorkflowActive()
                && getSelectedQgisGeometryType() != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getGeometryDraft() != null;
        // The source chooser is shown only in project mode, with no attribute panel open, while
        // the chooser flag is set and no map pick is running.
        boolean showPointSourceUiForProject = isCurrentQgisProjectMode()
                && !showPointSourceUi
                && (showPointSourceControls || showVertexControls || showWorkflowActions)
                && qgisPointSourceChooserVisible
                && !qgisPointMapPickActive;
        boolean showWorkflowActionsPicker = shouldUseQgisWorkflowActionsPicker();

        if (gisContextActionsScroll != null) {
            gisContextActionsScroll.setVisibility(isQgisWorkflowActive() && !showWorkflowActionsPicker
                    && !showPointSourceUiForProject && !qgisPointMapPickActive
                    ? View.VISIBLE : View.GONE);
        }
        // Show the map-pick instruction bar only while waiting for a map tap
        if (gisPointMapPickBar != null) {
            gisPointMapPickBar.setVisibility(qgisPointMapPickActive ? View.VISIBLE : View.GONE);
        }
        // Hide the main toolbar while picking on map
        if (qgisPointMapPickActive) {
            // The toolbar is hidden during a map pick and is not restored here.
            if (gisToolbar != null) gisToolbar.setVisibility(View.GONE);
        }
        if (gisPointMapPickStatus != null) {
            // The vertex wording is used while a workflow is active or a line or polygon type is
            // selected.
            int statusRes = isQgisWorkflowActive() || showVertexControls
                    ? R.string.gis_vertex_map_pick_status
                    : R.string.gis_map_pick_status;
            gisPointMapPickStatus.setText(statusRes);
        }
        // Also hide the mode-selection row when showing point source options
        if (showPointSourceUiForProject && (showPointSourceControls || showVertexControls)) {
            btnGisStart.setVisibility(View.GONE);
            btnGisManage.setVisibility(View.GONE);
            btnGisTypePoint.setEnabled(false);
            btnGisTypeLine.setEnabled(false);
            btnGisTypePolygon.setEnabled(false);
            btnGisTypePoint.setAlpha(0.45f);
            btnGisTypeLine.setAlpha(0.45f);
            btnGisTypePolygon.setAlpha(0.45f);
        }
        updateMapPickAnchorVisibility();
    }

    /**
     * Only line and polygon workflows use the dialog picker. Point workflows keep the inline
     * actions.
     */
    private boolean shouldUseQgisWorkflowActionsPicker() {
        return isQgisWorkflowActive()
                && (getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.LINESTRING
                || getSelectedQgisGeometryType() == RtkProjectLayer.GeometryType.POLYGON);
    }

    /**
     * A selected vertex (index 0 or more) turns adding into inserting at that vertex.
     */
    private CharSequence getCurrentQgisAddPointLabel() {
        return qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0
                ? getString(R.string.gis_insert_point)
                : getString(R.string.gis_add_point);
    }

    private void addGisPoint() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        showQgisPointSourceChooser();
    }

    private String getQualityString(int quality) {
        // These are NMEA GGA fix-quality codes. 0, 3, 6 and any other value fall back to
        // "Unknown".
        switch (quality) {
            case 1: return "GPS";
            case 2: return "DGPS";
            case 4: return "RTK Fixed";
            case 5: return "RTK Float";
            default: return "Unknown";
        }
    }

    private void undoGisPoint() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        undoQgisPoint();
    }

    private void loadQgisProjectFeatures(boolean forceReload) {
        // Bumping the token here discards any async load still in flight.
        qgisFeatureLoadRequestToken++;
        String currentProjectPath = qgisProjectSessionManager != null && qgisProjectSessionManager.hasCurrentProject()
                ? (qgisProjectSessionManager.getCurrentProject() != null
                    ? qgisProjectSessionManager.getCurrentProject().getFilePath() : null)
                : null;
        // Only a change between two known paths counts as a switch. The first load after startup,
        // or after losing the project, does not reset the workflow.
        boolean projectChanged = currentProjectPath != null
                && lastLoadedQgisProjectPath != null
                && !currentProjectPath.equals(lastLoadedQgisProjectPath);
        if (qgisProjectSessionManager != null && qgisProjectSessionManager.hasCurrentProject()) {
            RtkProject project = qgisProjectSessionManager.getCurrentProject();
            if (projectChanged) {
                resetQgisWorkflowForProjectSwitch();
                updateGnssMapTitle();
            }
            this.lastLoadedQgisProjectPath = currentProjectPath;
            if (service != null) {
                service.getTrackRecordingManager().evaluateAutoRecord(project, service.isConnected());
            }
            if (qgisLayerController != null) {
                if (forceReload || projectChanged || !qgisProjectFeaturesLoaded) {
                    // A project without a CRS is read as EPSG:4326.
                    String crs = project != null && project.getCrs() != null ? project.getCrs() : "EPSG:4326";
                    qgisLayerController.setFeatures(qgisFeatureReader.readProjectFeatures(qgisProjectSessionManager.getCurrentDataFile(), crs));
                    applyFeatureVisibilityPreferences(currentProjectPath);
                    lastLoadedQgisDataSignature = qgisDataSignature(qgisProjectSessionManager.getCurrentDataFile());
                    qgisProjectFeaturesLoaded = true;
                }
                syncSelectedQgisFeatureFromController();
            }
        } else {
            // Clearing the remembered path makes isCurrentQgisProjectMode false once the session
            // has no project.
            lastLoadedQgisProjectPath = null;
            lastLoadedQgisDataSignature = null;
            qgisProjectFeaturesLoaded = false;
            if (service != null) {
                service.getTrackRecordingManager().evaluateAutoRecord(null, service.isConnected());
            }
            if (qgisLayerController != null) {
                qgisLayerController.clearFeatures();
                qgisLayerController.setHiddenFeatureKeys(new LinkedHashSet<>());
            }
            resetQgisWorkflowForMissingProject();
        }
        // During an active workflow the mode controls keep their workflow state.
        if (!isQgisWorkflowActive()) {
            updateGisModeControls();
        }
    }

    private void loadQgisProjectFeaturesAsync() {
        // With no project, the sync path does the clearing, which also bumps the token and voids
        // any pending async load.
        if (qgisProjectSessionManager == null || !qgisProjectSessionManager.hasCurrentProject()) {
            loadQgisProjectFeatures(false);
            return;
        }
        RtkProject project = qgisProjectSessionManager.getCurrentProject();
        String currentProjectPath = project != null ? project.getFilePath() : null;
        boolean projectChanged = currentProjectPath != null
                && lastLoadedQgisProjectPath != null
                && !currentProjectPath.equals(lastLoadedQgisProjectPath);
        // On a project switch, the old features are cleared at once so they are not shown while
        // the new project loads in the background.
        if (projectChanged) {
            resetQgisWorkflowForProjectSwitch();
            if (qgisLayerController != null) {
                qgisLayerController.clearFeatures();
            }
            qgisProjectFeaturesLoaded = false;
            updateGnssMapTitle();
        }
        lastLoadedQgisProjectPath = currentProjectPath;
        if (service != null) {
            service.getTrackRecordingManager().evaluateAutoRecord(project, service.isConnected());
        }
        if (qgisLayerController == null) return;

        String crs = project != null && project.getCrs() != null ? project.getCrs() : "EPSG:4326";
        File dataFile = qgisProjectSessionManager.getCurrentDataFile();
        boolean forceReload = projectChanged || !qgisProjectFeaturesLoaded;
        // These fields are snapshotted on the main thread. The worker reads only the captured
        // copies, never the live fields.
        String lastLoadedSignature = lastLoadedQgisDataSignature;
        final String projectPath = currentProjectPath;
        // The token is taken before the worker starts. The sync loader bumps it too, so any newer
        // load, sync or async, makes this result stale and it is dropped at the main-thread check
        // below.
        final long token = ++qgisFeatureLoadRequestToken;
        Thread t = new Thread(() -> {
            String dataSignature = qgisDataSignature(dataFile);
            // An unchanged signature on a non-forced load skips the read and the main-thread post
            // entirely. The features already shown and the loaded flag stay as they are.
            if (!forceReload && dataSignature.equals(lastLoadedSignature)) return;
            long loadStartTime = System.nanoTime();
            List features = qgisFeatureReader.readProjectFeatures(dataFile, crs);
            long loadElapsed = (System.nanoTime() - loadStartTime) / 1_000_000;
            AppLogger.d("GnssMapFragment", "readProjectFeatures: " + features.size() + " features in " + loadElapsed + "ms");
            runOnMainLooper(
                    () -> {
                        // The result is ignored once the fragment is detached or a newer load has
                        // started, so an old project's features never overwrite a newer set.
                        if (!isAdded() || token != qgisFeatureLoadRequestToken) return;
                        if (qgisLayerController != null) {
                            qgisLayerController.setFeatures(features);
                            applyFeatureVisibilityPreferences(projectPath);
                            lastLoadedQgisDataSignature = dataSignature;
                            qgisProjectFeaturesLoaded = true;
                            syncSelectedQgisFeatureFromController();
                            // Mode controls are refreshed only when the view is at least STARTED
                            // and no workflow is active, so an in-progress capture UI is not
                            // overwritten.
                            if (getView() != null
                                    && getViewLifecycleOwner().getLifecycle().getCurrentState()
                                    .isAtLeast(Lifecycle.State.STARTED)
                                    && !isQgisWorkflowActive()) {
                                updateGisModeControls();
                            }
                        }
                    });
        }, "QgisFeatureLoad");
        // As a daemon thread, the load never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    private void applyFeatureVisibilityPreferences(String currentProjectPath) {
        if (qgisLayerController != null && featureVisibilityPreferenceStore != null) {
            qgisLayerController.setHiddenFeatureKeys(
                    featureVisibilityPreferenceStore.hiddenFeatureKeys(currentProjectPath));
        }
    }

    void refreshProjectContext() {
        // This does nothing until the view exists and a session manager is set.
        if (!isAdded() || getView() == null || qgisProjectSessionManager == null) return;
        loadQgisProjectFeaturesAsync();
        updateGnssMapTitle();
    }

    /**
     * The signature is the path, then a block for the data file, its -wal file and its -journal
     * file. A write that only lands in a side file still changes the result. A null file gives the
     * fixed value "missing", so a null on both sides compares equal and is skipped.
     */
    private static String qgisDataSignature(File dataFile) {
        if (dataFile == null) return "missing";
        StringBuilder sb = new StringBuilder(dataFile.getAbsolutePath());
        appendFileSignature(sb, dataFile);
        appendFileSignature(sb, new File(dataFile.getAbsolutePath() + "-wal"));
        appendFileSignature(sb, new File(dataFile.getAbsolutePath() + "-journal"));
        return sb.toString();
    }

    private static void appendFileSignature(StringBuilder sb, File f) {
        // Each block is "|exists:length:lastModified". An absent side file yields "|0:0:0",
        // because File reports 0 for both its length and its timestamp.
        sb.append('|').append(f.exists() ? 1 : 0).append(':').append(f.length()).append(':').append(f.lastModified());
        if (!f.isFile()) return;
        // Append a hex digest of the first 32 bytes of the file
        final int HEAD_BYTES = 32;
        byte[] head = new byte[HEAD_BYTES];
        int read = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            int n;
            // read() may return fewer bytes than asked, so the loop fills up to 32 bytes and stops
            // at end of file (-1). A 10-byte file hashes only 10 bytes, giving 20 hex characters.
            while (read < HEAD_BYTES && (n = in.read(head, read, HEAD_BYTES - read)) >= 0) {
                read += n;
            }
        } catch (IOException e) {
            // An I/O failure still ends the block with a fixed marker, so the signature stays
            // comparable instead of throwing.
            sb.append(":unreadable");
            return;
        }
        sb.append(':');
        final char[] HEX = "0123456789abcdef".toCharArray();
        for (int i = 0; i < read; i++) {
            // The mask is needed because Java bytes are signed. Byte 0xAB is -85 unmasked; masked
            // it is 171, and 171 >>> 4 = 10 gives 'a' while 171 & 0x0F = 11 gives 'b'.
            int v = head[i] & 0xFF;
            sb.append(HEX[v >>> 4]).append(HEX[v & 0x0F]);
        }
    }

    @Override
    public void onTrackRecordingChanged() {
        // Posting to the main looper means the redraw flags and view checks are only touched on
        // the main thread, whatever thread reports the change.
        mainLooper.post(this::scheduleLiveTrackRedraw);
    }

    private void scheduleLiveTrackRedraw() {
        if (!isResumed() || isHidden() || service == null) return;
        boolean recording = service.getTrackRecordingManager().getStatus().recording;
        // While recording, redraws are throttled to one per second by the scheduled flag. When
        // recording stops after being seen, or while the overlay is showing, any pending delayed
        // redraw is replaced by an immediate one, so the saved track reloads without the
        // one-second wait.
        if (recording) {
            liveTrackRecordingObserved = true;
        } else if (liveTrackRecordingObserved || liveTrackOverlayVisible) {
            mainLooper.removeCallbacks(liveTrackRedrawRunnable);
            liveTrackRedrawScheduled = true;
            mainLooper.post(liveTrackRedrawRunnable);
            return;
        }
        if (liveTrackRedrawScheduled) return;
        liveTrackRedrawScheduled = true;
        mainLooper.postDelayed(liveTrackRedrawRunnable, 1000);
    }

    private void performLiveTrackRedraw() {
        // The flag is cleared first, so a later change can schedule again even if this run returns
        // early.
        liveTrackRedrawScheduled = false;
        if (!isResumed() || isHidden() || service == null || qgisLayerController == null) return;
        TrackRecordingManager.Status status = service.getTrackRecordingManager().getStatus();
        if (!status.recording) {
            if (shouldReloadPersistedTrack(liveTrackOverlayVisible, liveTrackRecordingObserved, status.recording)) {
                // Both flags are reset before reloading, so the persisted track is reloaded once
                // per stop, not on every later change.
                liveTrackOverlayVisible = false;
                liveTrackRecordingObserved = false;
                loadQgisProjectFeaturesAsync();
            }
            return;
        }
        liveTrackRecordingObserved = true;
        liveTrackOverlayVisible = true;
        // With fewer than two live coordinates there is no segment to draw yet.
        if (service.getTrackRecordingManager().getLiveCoordsSnapshot().size() < 2) return;
        qgisLayerController.drawTransientOverlay(Collections.emptyList());
    }

    private void resetQgisWorkflowForProjectSwitch() {
        // Unlike the missing-project reset, this also closes feature info and clears the selected
        // feature. Both resets drop the loaded flag and signature so the next load reads in full.
        qgisCaptureBasePosition = null;
        qgisCaptureBasePositionLocked = false;
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        qgisFeatureInfoActive = false;
        updateMapPickAnchorVisibility();
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.reset();
        }
        if (qgisLayerController != null) {
            qgisLayerController.clearLayerVisibilityOverrides();
            qgisLayerController.clearSelectedFeature();
            qgisLayerController.updateActiveDraft(null, null);
        }
        qgisProjectFeaturesLoaded = false;
        lastLoadedQgisDataSignature = null;
        dismissQgisFeatureAttributesPanel();
        updateQgisCaptureActionLabels();
        updateGisUiVisibility();
    }

    private void resetQgisWorkflowForMissingProject() {
        qgisCaptureBasePosition = null;
        qgisCaptureBasePositionLocked = false;
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        updateMapPickAnchorVisibility();
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.reset();
        }
        if (qgisLayerController != null) {
            qgisLayerController.clearLayerVisibilityOverrides();
            qgisLayerController.updateActiveDraft(null, null);
            qgisLayerController.clearFeatures();
        }
        qgisProjectFeaturesLoaded = false;
        lastLoadedQgisDataSignature = null;
        dismissQgisFeatureAttributesPanel();
        updateQgisCaptureActionLabels();
        updateGisUiVisibility();
    }

    private boolean isCurrentQgisProjectMode() {
        // This stays true while a previously loaded path is remembered, even if the session no
        // longer reports a project.
        return lastLoadedQgisProjectPath != null
                || (qgisProjectSessionManager != null && qgisProjectSessionManager.hasCurrentProject());
    }

    private boolean isQgisWorkflowActive() {
        return qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.isWorkflowActive();
    }

    private boolean isQgisGeometryEditing() {
        return qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.isGeometryEditing();
    }

    private QgisCaptureController getQgisCaptureController() {
        return qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getCaptureController() : null;
    }

    private SerialService.GnssRuntimeState getCurrentGnssRuntimeState() {
        // Without a service, the last cached state is returned, and null is returned if only EMPTY
        // was ever cached. With a service, the cache is refreshed on each call.
        if (service == null) {
            return latestGnssRuntimeState != SerialService.GnssRuntimeState.EMPTY
                    ? latestGnssRuntimeState
                    : null;
        }
        latestGnssRuntimeState = service.getGnssRuntimeState();
        return latestGnssRuntimeState;
    }

}
