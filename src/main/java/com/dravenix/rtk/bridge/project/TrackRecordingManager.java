/*
 * Turns position samples into a single polyline while a track is active, and keeps the timing and
 * filter settings that apply to that track. Every field is guarded by this object's monitor. start
 * and evaluateAutoRecord both go through begin, and the service feeds onTrackPointSample to append
 * filtered points. stop takes a snapshot under the lock, resets the state, then writes the
 * GeoPackage outside the lock. Each state change then calls notifyChanged.
 */
package com.dravenix.rtk.bridge.project;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dravenix.rtk.bridge.Constants;
import com.dravenix.rtk.bridge.MapHeightManager;
import com.dravenix.rtk.bridge.SerialService;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * Records one track at a time from the service's position samples. A sample is kept when its
 * quality rank reaches the minimum, at least minIntervalEpochs samples have passed since the last
 * kept one and it lies at least minDistanceMeters from it. stop() writes the kept points as one
 * rtk_track line into the project's GeoPackage. Listeners are called on the main thread.
 */
public class TrackRecordingManager {

    /**
     * Called with no arguments after any state change or kept point; listeners read the new state
     * through getStatus or the other getters.
     */
    public interface Listener {
        void onTrackRecordingChanged();
    }

    /** Snapshot of the recording state. */
    public static final class Status {
        /**
         * getStatus fills these in one synchronized call, so all values in one snapshot belong to
         * the same moment.
         */
        public final boolean recording;
        public final boolean paused;
        public final boolean autoStarted;
        public final String trackName;
        public final String trackRemark;
        public final double minDistanceMeters;
        public final int minIntervalEpochs;
        public final int minQualityRank;
        /**
         * Number of points kept so far, taken from coords.size() at snapshot time.
         */
        public final int pointCount;

        private Status(boolean recording, boolean paused, boolean autoStarted, String trackName,
                       String trackRemark, double minDistanceMeters, int minIntervalEpochs,
                       int minQualityRank, int pointCount) {
            this.recording = recording;
            this.paused = paused;
            this.autoStarted = autoStarted;
            this.trackName = trackName;
            this.trackRemark = trackRemark;
            this.minDistanceMeters = minDistanceMeters;
            this.minIntervalEpochs = minIntervalEpochs;
            this.minQualityRank = minQualityRank;
            this.pointCount = pointCount;
        }
    }

    private static final String TAG = "TrackRecordingManager";

    private final Context context;
    private final MapHeightManager mapHeightManager;
    /**
     * Used by notifyChanged to move callbacks from background threads onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets notifyChanged iterate while listeners are added or removed from a
     * callback or another thread.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Kept points as {lon, lat, ground ellipsoidal height}. */
    private final List<double[]> coords = new ArrayList<>();

    private RtkProject project;
    private boolean recording;
    private boolean paused;
    private boolean autoStarted;
    private String trackName = "";
    private String trackRemark = "";
    /**
     * Not reset by stop, so getColor keeps returning the last track's colour after recording ends.
     */
    private int color = Constants.DEFAULT_TRACK_REC_COLOR;
    private double minDistanceMeters;
    private int minIntervalEpochs = Constants.DEFAULT_TRACK_REC_MIN_INTERVAL_EPOCHS;
    private int minQualityRank;
    /**
     * Wall-clock start time, written as the track's created-at attribute.
     */
    private long startedAtMillis;
    /**
     * Monotonic start of the current unpaused span; elapsedRealtime is used so clock changes do
     * not affect the duration.
     */
    private long activeSinceElapsed;
    private long accumulatedMillis;
    /**
     * Samples seen since the last kept point; Integer.MAX_VALUE means none has been kept yet.
     */
    private int epochsSinceKept;

    public TrackRecordingManager(Context context) {
        // Holds the application context rather than whatever context the caller passed.
        this.context = context.getApplicationContext();
        this.mapHeightManager = new MapHeightManager(this.context);
    }

    public void addListener(Listener listener) {
        // Null and already-registered listeners are ignored, so each listener is called once per
        // change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns false when a track is already recording or the project has no GeoPackage.
     * minQualityRank: 0 any, 1 GPS, 2 DGPS, 3 RTK float, 4 RTK fixed.
     */
    public boolean start(RtkProject project, String trackName, String trackRemark, int color,
                         double minDistanceMeters, int minIntervalEpochs, int minQualityRank) {
        // When begin refuses, nothing changed, so listeners are not notified.
        if (!begin(project, trackName, trackRemark, color, minDistanceMeters, minIntervalEpochs,
                minQualityRank, false)) {
            return false;
        }
        notifyChanged();
        return true;
    }

    private synchronized boolean begin(RtkProject project, String trackName, String trackRemark,
                                       int color, double minDistanceMeters, int minIntervalEpochs,
                                       int minQualityRank, boolean auto) {
        // The project's data file must already exist as a regular file; begin does not create it.
        if (recording || project == null || project.getDataFilePath() == null
                || !new File(project.getDataFilePath()).isFile()) {
            return false;
        }
        this.project = project;
        this.trackName = trackName != null ? trackName : "";
        this.trackRemark = trackRemark != null ? trackRemark : "";
        this.color = color;
        // Out-of-range settings are clamped, so a negative distance becomes 0, an interval of 0
        // becomes 1 (every sample eligible) and a negative rank becomes 0.
        this.minDistanceMeters = Math.max(0d, minDistanceMeters);
        this.minIntervalEpochs = Math.max(1, minIntervalEpochs);
        this.minQualityRank = Math.max(0, minQualityRank);
        // Points from an earlier track are cleared before the new one starts.
        coords.clear();
        recording = true;
        paused = false;
        autoStarted = auto;
        startedAtMillis = System.currentTimeMillis();
        activeSinceElapsed = SystemClock.elapsedRealtime();
        accumulatedMillis = 0L;
        // The first qualifying sample is always kept.
        epochsSinceKept = Integer.MAX_VALUE;
        return true;
    }

    public boolean pause() {
        synchronized (this) {
            if (!recording || paused) {
                return false;
            }
            // Closes the active span into the total. For example, starting at 0 s and pausing at
            // 10 s adds 10000 ms.
            accumulatedMillis += SystemClock.elapsedRealtime() - activeSinceElapsed;
            paused = true;
        }
        notifyChanged();
        return true;
    }

    public boolean resume() {
        synchronized (this) {
            if (!recording || !paused) {
                return false;
            }
            // A new span starts here, so time spent paused is never counted.
            activeSinceElapsed = SystemClock.elapsedRealtime();
            paused = false;
        }
        notifyChanged();
        return true;
    }

    /**
     * Ends the recording and saves it as a track feature; a track of fewer than two points is
     * dropped.
     */
    public void stop() {
        RtkProject target;
        List<double[]> points;
        Map<String, Object> attributes = new LinkedHashMap<>();
        synchronized (this) {
            if (!recording) {
                return;
            }
            target = project;
            // The points are copied because coords is cleared below, before the write happens.
            points = new ArrayList<>(coords);
            attributes.put(RtkSurveyConstants.FIELD_NAME, trackName);
            attributes.put(RtkSurveyConstants.FIELD_DESCRIPTION, trackRemark);
            // The ARGB colour is written as eight upper-case hex digits, so 0xFF00FF00 becomes
            // "#FF00FF00".
            attributes.put(RtkSurveyConstants.FIELD_COLOR, String.format(Locale.US, "#%08X", color));
            attributes.put(RtkSurveyConstants.FIELD_SAMPLE_COUNT, points.size());
            attributes.put(RtkSurveyConstants.FIELD_CREATED_AT, startedAtMillis);
            // The surveyor attribute is added only when the project has a non-empty surveyor.
            if (target.getSurveyor() != null && !target.getSurveyor().isEmpty()) {
                attributes.put(RtkSurveyConstants.FIELD_SURVEYOR, target.getSurveyor());
            }
            recording = false;
            paused = false;
            autoStarted = false;
            project = null;
            coords.clear();
        }
        // The write runs outside the lock so samples and getters are not blocked by GeoPackage
        // I/O. A line needs at least two points.
        if (points.size() >= 2) {
            saveTrack(target, points, attributes);
        } else {
            AppLogger.w(TAG, "Track discarded, points=" + points.size());
        }
        // Listeners are notified whether the track was saved or discarded.
        notifyChanged();
    }

    /**
     * Starts a track for a project with auto-record on while a device is connected, and stops
     * an auto-started track when that no longer holds. Any track stops when the open project
     * changes or closes.
     */
    public void evaluateAutoRecord(RtkProject currentProject, boolean connected) {
        boolean wanted = currentProject != null && currentProject.isAutoRecordTrack() && connected;
        boolean stop;
        synchronized (this) {
            // Projects are compared by file path. project is non-null while recording because
            // begin sets it.
            boolean sameProject = recording && currentProject != null
                    && project.getFilePath() != null
                    && project.getFilePath().equals(currentProject.getFilePath());
            // A manually started track keeps running on the same project even after disconnection
            // or with auto-record off. Only a change or close of the project stops it.
            stop = recording && (!sameProject || (autoStarted && !wanted));
        }
        if (stop) {
            stop();
        }
        // begin checks recording again under the lock, so if start wins a race here, begin just
        // returns false.
        if (wanted && !isRecording()) {
            // Gives a name of the form Track_yyyyMMdd_HHmmss in the device's local time.
            String name = new SimpleDateFormat("'Track_'yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // Auto tracks use the default colour and interval, with no distance filter and no
            // quality minimum.
            if (begin(currentProject, name, "", Constants.DEFAULT_TRACK_REC_COLOR, 0d,
                    Constants.DEFAULT_TRACK_REC_MIN_INTERVAL_EPOCHS, 0, true)) {
                notifyChanged();
            }
        }
    }

    /** Takes one position epoch from the service. */
    public void onTrackPointSample(SerialService.TrackPointSample sample) {
        if (sample == null) {
            return;
        }
        synchronized (this) {
            if (!recording || paused) {
                return;
            }
            // Every sample counts toward the interval, rejected ones too, while the sentinel is
            // left alone so it cannot overflow. With an interval of 3, the two samples after a
            // kept point are skipped and the third is eligible.
            if (epochsSinceKept != Integer.MAX_VALUE) {
                epochsSinceKept++;
            }
            // A quality of 0 or less is always rejected, even when the minimum rank is 0.
            if (sample.quality <= 0 || qualityRank(sample.quality) < minQualityRank
                    || epochsSinceKept < minIntervalEpochs) {
                return;
            }
            // The distance is measured from the last kept point. A rejection here does not reset
            // the counter, so the next sample is checked again at once.
            if (!coords.isEmpty()) {
                double[] last = coords.get(coords.size() - 1);
                // GeoPoint takes latitude first, hence the index order last[1], last[0].
                if (new GeoPoint(last[1], last[0]).distanceToAsDouble(
                        new GeoPoint(sample.latitude, sample.longitude)) < minDistanceMeters) {
                    return;
                }
            }
            // Altitude is converted to ground ellipsoidal height before storing, in lon, lat,
            // height order.
            coords.add(new double[]{sample.longitude, sample.latitude,
                    mapHeightManager.toGroundEllipsoidalHeight(sample.altitude)});
            epochsSinceKept = 0;
        }
        // Listeners are notified only when a point was actually kept.
        notifyChanged();
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized Status getStatus() {
        return new Status(recording, paused, autoStarted, trackName, trackRemark,
                minDistanceMeters, minIntervalEpochs, minQualityRank, coords.size());
    }

    /** Recording time without the paused spans; 0 when not recording. */
    public synchronized long getElapsedRecordingMillis() {
        if (!recording) {
            return 0L;
        }
        // Adds the running span unless paused. For example, 10000 ms accumulated and resumed 5 s
        // ago gives 15000.
        return accumulatedMillis + (paused ? 0L : SystemClock.elapsedRealtime() - activeSinceElapsed);
    }

    public synchronized int getColor() {
        return color;
    }

    /** A copy of the list of kept points, {lon, lat, height} each. */
    public synchronized List<double[]> getLiveCoordsSnapshot() {
        // Only the list is copied; the double arrays are shared with coords, so callers must not
        // modify them.
        return new ArrayList<>(coords);
    }

    /** GGA fix quality to the panel's rank: 1 GPS, 2 DGPS, 5 RTK float, 4 RTK fixed, else 0. */
    private static int qualityRank(int ggaQuality) {
        // Since GGA value 5 is float and 4 is fixed, a minimum rank of 3 accepts both. Values such
        // as 6 rank 0 and pass only when the minimum is 0.
        switch (ggaQuality) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 5:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    private void saveTrack(RtkProject target, List<double[]> points, Map<String, Object> attributes) {
        // A fresh store is opened for each save and is closed in finally, even when opening fails.
        RtkGeoPackageStore store = new RtkGeoPackageStore(context);
        try {
            if (!store.open(new File(target.getDataFilePath()), target.getCrs())) {
                AppLogger.e(TAG, "Cannot open GeoPackage for track: " + target.getDataFilePath());
                return;
            }
            long id = store.insertLineString(RtkSurveyConstants.LAYER_TRACK, points, attributes);
            AppLogger.i(TAG, "Track saved id=" + id + " points=" + points.size());
        } catch (RuntimeException e) {
            AppLogger.e(TAG, "Failed to save track", e);
        } finally {
            store.close();
        }
    }

    private void notifyChanged() {
        // On the main thread listeners are called directly; otherwise this method is re-posted and
        // runs again on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (Listener listener : listeners) {
                listener.onTrackRecordingChanged();
            }
        } else {
            mainHandler.post(this::notifyChanged);
        }
    }
}
