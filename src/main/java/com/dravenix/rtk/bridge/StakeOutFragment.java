/*
 * Shows live stake-out guidance toward one target point given in UTM: distance, bearing,
 * easting/northing/height deltas, fix quality, HDOP, horizontal accuracy and a direction arrow.
 * The target is read from the argument bundle filled by the five-argument newInstance.
 * onViewCreated binds the target labels and stat views and marks every live value unavailable.
 * Each GNSS fix pushed through updateGnssPosition goes to StakeOutCalculator.fromWgs84, whose
 * result fills the views. The fix and the compass callback both redraw the arrow from the shared
 * targetBearingDegrees and compassHeadingDegrees fields; closing is confirmed in a dialog and
 * reported to the parent fragment manager.
 */
package com.dravenix.rtk.bridge;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.StakeOutCalculator;
import com.dravenix.rtk.bridge.sensor.CompassHeadingProvider;

import java.util.Locale;

public class StakeOutFragment extends Fragment {
    /**
     * Fragment-result key posted with an empty bundle when the user confirms closing; the listener
     * on the parent fragment manager must use the same string.
     */
    private static final String RESULT_CLOSE = "qgis_stake_out_close";

    private static final String ARG_TARGET_NAME = "target_name";
    private static final String ARG_TARGET_UTM_ZONE = "target_utm_zone";
    private static final String ARG_TARGET_UTM_EASTING = "target_utm_easting";
    private static final String ARG_TARGET_UTM_NORTHING = "target_utm_northing";
    private static final String ARG_TARGET_ALTITUDE = "target_altitude";

    private TextView distanceValue;
    private TextView bearingValue;
    private ImageView directionArrow;
    private TextView deltaEastingValue;
    private TextView deltaNorthingValue;
    private TextView deltaHeightValue;
    private TextView qualityValue;
    private TextView hdopValue;
    private TextView horizontalAccuracyValue;
    private UnitSettings unitSettings;
    private CompassHeadingProvider compassHeadingProvider;

    /**
     * NaN means no heading is known yet or the sensor is stopped; updateDirectionArrow then falls
     * back to the absolute bearing.
     */
    private float compassHeadingDegrees = Float.NaN;
    /**
     * NaN until a fix yields a result, and set back to NaN whenever resetLiveValues runs, which
     * makes the arrow show its neutral state.
     */
    private double targetBearingDegrees = Double.NaN;
    /**
     * Timestamp of the last fix handed to updateGnssPosition, used to drop a repeated delivery of
     * the same fix.
     */
    private long lastGnssTimestamp = Long.MIN_VALUE;

    public StakeOutFragment() {
        super(R.layout.fragment_stake_out);
    }

    /**
     * Builds the fragment with no arguments: no target is shown, and updateGnssPosition returns
     * before calculating, so the live values stay unavailable.
     */
    public static StakeOutFragment newInstance() {
        return new StakeOutFragment();
    }

    public static StakeOutFragment newInstance(
            String targetName,
            String utmZone,
            double utmEasting,
            double utmNorthing,
            double altitude
    ) {
        // Only the easting and northing keys decide whether bindTarget shows the target; the
        // altitude is stored as given, and NaN marks it as absent.
        StakeOutFragment fragment = new StakeOutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET_NAME, targetName);
        args.putString(ARG_TARGET_UTM_ZONE, utmZone);
        args.putDouble(ARG_TARGET_UTM_EASTING, utmEasting);
        args.putDouble(ARG_TARGET_UTM_NORTHING, utmNorthing);
        args.putDouble(ARG_TARGET_ALTITUDE, altitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // unitSettings must exist before any fix arrives, because setLength and setElevation
        // format finite values through it.
        unitSettings = new UnitSettings(requireContext());
        bindTarget(view);

        // Every view is bound before resetLiveValues so the placeholders land in all of them; any
        // lookup that returns null is skipped later by the null checks.
        distanceValue = view.findViewById(R.id.stake_out_distance_value);
        bearingValue = view.findViewById(R.id.stake_out_bearing_value);
        directionArrow = view.findViewById(R.id.stake_out_direction_arrow);
        deltaEastingValue = bindStat(view, R.id.stake_out_stat_de, R.string.stake_out_stat_de_label);
        deltaNorthingValue = bindStat(view, R.id.stake_out_stat_dn, R.string.stake_out_stat_dn_label);
        deltaHeightValue = bindStat(view, R.id.stake_out_stat_dh, R.string.stake_out_stat_dh_label);
        qualityValue = bindStat(view, R.id.stake_out_stat_quality, R.string.stake_out_stat_quality_label);
        hdopValue = bindStat(view, R.id.stake_out_stat_hdop, R.string.stake_out_stat_hdop_label);
        horizontalAccuracyValue = bindStat(view, R.id.stake_out_stat_hacc, R.string.stake_out_stat_hacc_label);
        resetLiveValues();

        // Created after directionArrow is bound because the callback redraws the arrow on each new
        // heading.
        compassHeadingProvider = new CompassHeadingProvider(requireContext(), heading -> {
            compassHeadingDegrees = heading;
            updateDirectionArrow();
        });
        // Without a compass the arrow starts dimmed to the same 0.45 alpha used for the fallback
        // states.
        if (!compassHeadingProvider.isAvailable() && directionArrow != null) {
            directionArrow.setAlpha(0.45f);
        }

        ImageButton closeButton = view.findViewById(R.id.stake_out_close_button);
        closeButton.setOnClickListener(v -> confirmClose());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Null when onStart runs before a view was created, since the provider is made only in
        // onViewCreated.
        if (compassHeadingProvider != null) {
            compassHeadingProvider.start();
        }
    }

    @Override
    public void onStop() {
        if (compassHeadingProvider != null) {
            compassHeadingProvider.stop();
            // The heading is also cleared to NaN so that, after a restart, a stale heading is not
            // combined with new fixes until the sensor reports again.
            compassHeadingProvider.reset();
        }
        compassHeadingDegrees = Float.NaN;
        super.onStop();
    }

    /**
     * Called by the host for each GNSS fix; the position is WGS84 latitude and longitude in
     * degrees and the height is in meters.
     */
    public void updateGnssPosition(
            double latitude,
            double longitude,
            double heightMeters,
            String qualityText,
            float hdop,
            float horizontalAccuracyMeters,
            long timestampMillis
    ) {
        // A timestamp of 0 is never treated as a duplicate; for example two calls both stamped
        // 1000 update the views once, while two stamped 0 both run.
        if (timestampMillis != 0 && timestampMillis == lastGnssTimestamp) {
            return;
        }
        // Recorded before the argument check, so the timestamp is tracked even when no target is
        // set.
        lastGnssTimestamp = timestampMillis;

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Missing altitude falls back to NaN, so the height delta can come back non-finite and be
        // shown as unavailable while the horizontal values still display.
        StakeOutCalculator.Result result = StakeOutCalculator.fromWgs84(
                args.getString(ARG_TARGET_UTM_ZONE, ""),
                args.getDouble(ARG_TARGET_UTM_EASTING),
                args.getDouble(ARG_TARGET_UTM_NORTHING),
                args.getDouble(ARG_TARGET_ALTITUDE, Double.NaN),
                latitude,
                longitude,
                heightMeters
        );

        // A null result clears every live value rather than leaving the figures of an earlier fix
        // on screen.
        if (result == null) {
            resetLiveValues();
            return;
        }

        targetBearingDegrees = result.getBearingDegrees();
        setLength(distanceValue, result.getHorizontalDistance(), 3);
        setLength(deltaEastingValue, result.getDeltaEasting(), 3);
        setLength(deltaNorthingValue, result.getDeltaNorthing(), 3);
        setElevation(deltaHeightValue, result.getDeltaHeight(), 3);
        if (bearingValue != null) {
            // Formatted with Locale.US so the decimal separator is always a dot; for example
            // 123.456 shows as "123.5°".
            bearingValue.setText(Double.isNaN(targetBearingDegrees) ? getString(R.string.stake_out_value_unavailable) :
                    String.format(Locale.US, "%.1f°", targetBearingDegrees));
        }
        if (qualityValue != null) {
            qualityValue.setText(qualityText);
        }
        if (hdopValue != null) {
            hdopValue.setText(Float.isNaN(hdop) ? getString(R.string.stake_out_value_unavailable) :
                    String.format(Locale.US, "%.1f", hdop));
        }
        // The accuracy passes through setLength so it uses the same length unit as the distance
        // and deltas.
        setLength(horizontalAccuracyValue, horizontalAccuracyMeters, 3);
        // Redrawn last so the arrow uses the bearing just stored above together with the latest
        // compass heading.
        updateDirectionArrow();
    }

    private void confirmClose() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.stake_out_exit_title)
                .setMessage(R.string.stake_out_exit_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> requestClose())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Posting an empty bundle under RESULT_CLOSE is the whole close signal; removing the fragment
     * is left to whoever listens for that key.
     */
    private void requestClose() {
        getParentFragmentManager().setFragmentResult(RESULT_CLOSE, new Bundle());
    }

    private void bindTarget(View root) {
        Bundle args = getArguments();
        // Without both coordinates the target views keep their layout text, because nothing here
        // can be formatted.
        if (args == null || !args.containsKey(ARG_TARGET_UTM_EASTING)
                || !args.containsKey(ARG_TARGET_UTM_NORTHING)) {
            return;
        }
        String targetName = args.getString(ARG_TARGET_NAME, "");
        String utmZone = args.getString(ARG_TARGET_UTM_ZONE, "");
        double easting = args.getDouble(ARG_TARGET_UTM_EASTING);
        double northing = args.getDouble(ARG_TARGET_UTM_NORTHING);

        TextView nameView = root.findViewById(R.id.stake_out_target_name);
        if (nameView != null) {
            nameView.setText(getString(R.string.stake_out_target_name_format, targetName));
        }
        TextView coordsView = root.findViewById(R.id.stake_out_target_coords);
        if (coordsView != null) {
            coordsView.setText(getString(R.string.stake_out_target_coords_format, utmZone, easting, northing));
        }
    }

    /**
     * Each stat is an included layout with a shared label/value pair; this sets the label text and
     * returns the value view, or null when the include is absent.
     */
    private TextView bindStat(View root, int includeId, int labelResId) {
        View include = root.findViewById(includeId);
        if (include == null) {
            return null;
        }
        TextView label = include.findViewById(R.id.stake_out_stat_label);
        TextView value = include.findViewById(R.id.stake_out_stat_value);
        if (label != null) {
            label.setText(labelResId);
        }
        return value;
    }

    private void updateDirectionArrow() {
        if (directionArrow == null) {
            return;
        }
        // No bearing: the arrow is reset to point up and dimmed.
        if (Double.isNaN(targetBearingDegrees)) {
            directionArrow.setRotation(0.0f);
            directionArrow.setAlpha(0.45f);
            return;
        }

        float relativeDegrees = StakeOutCalculator.relativeDirectionDegrees(
                targetBearingDegrees,
                compassHeadingDegrees
        );
        // A NaN relative angle, such as when compassHeadingDegrees is still NaN, makes the arrow
        // show the absolute grid bearing, dimmed to mark that it is not turned to the device's
        // heading.
        if (Float.isNaN(relativeDegrees)) {
            directionArrow.setRotation((float) targetBearingDegrees);
            directionArrow.setAlpha(0.45f);
        } else {
            directionArrow.setRotation(relativeDegrees);
            directionArrow.setAlpha(1.0f);
        }
    }

    /**
     * Clears the bearing first so the closing updateDirectionArrow call draws the neutral arrow.
     */
    private void resetLiveValues() {
        targetBearingDegrees = Double.NaN;
        setLength(distanceValue, Double.NaN, 3);
        setLength(deltaEastingValue, Double.NaN, 3);
        setLength(deltaNorthingValue, Double.NaN, 3);
        setElevation(deltaHeightValue, Double.NaN, 3);
        setLength(horizontalAccuracyValue, Double.NaN, 3);
        if (bearingValue != null) {
            bearingValue.setText(R.string.stake_out_value_unavailable);
        }
        if (qualityValue != null) {
            qualityValue.setText(R.string.stake_out_value_unavailable);
        }
        if (hdopValue != null) {
            hdopValue.setText(R.string.stake_out_value_unavailable);
        }
        updateDirectionArrow();
    }

    private void setLength(TextView target, double meters, int decimals) {
        if (target == null) {
            return;
        }
        // Infinite distances are rejected along with NaN, so only finite meters reach
        // unitSettings.
        if (Double.isNaN(meters) || Double.isInfinite(meters)) {
            target.setText(R.string.stake_out_value_unavailable);
            return;
        }
        target.setText(unitSettings.formatLength(meters, decimals));
    }

    private void setElevation(TextView target, double meters, int decimals) {
        if (target == null) {
            return;
        }
        if (!Double.isFinite(meters)) {
            target.setText(R.string.stake_out_value_unavailable);
            return;
        }
        target.setText(unitSettings.formatElevation(meters, decimals));
    }
}
