/*
 * Shows a panel where the user names and annotates a newly captured feature, seeded from the
 * arguments bundle that newInstance builds from the attributes plus the panel labels. Every
 * outcome leaves through the parent FragmentManager as a fragment result: save sends a freshly
 * built attributes bundle, while Cancel and back press send a cancel result. The photo and
 * averaging controls only post requests. The host pushes state back through updateAverageStatus
 * and updatePhotoPath, which null-check their views, so a call made before onCreateView only
 * stores the photo path. Description, surveyor and category live in fields, are edited in a
 * separate dialog and are read when Save is pressed.
 */
package com.dravenix.rtk.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;

import java.util.ArrayList;
import java.util.List;

public class QgisFeatureAttributesPanelFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_LAYER_LABEL = "layer_label";
    private static final String ARG_GEOMETRY_LABEL = "geometry_label";
    private static final String ARG_VERTEX_COUNT = "vertex_count";
    private static final String ARG_AVERAGE_ELIGIBLE = "average_eligible";

    private TextView averageStatusView;
    private Button saveButton;
    private ImageView photoThumbnail;
    private Button photoButton;
    /**
     * Starts empty, so a save made without any photo sends an empty path rather than null.
     */
    private String capturedPhotoPath = "";

    /**
     * Kept so onDestroyView can dismiss a dialog that is still open when the view is torn down.
     */
    private AlertDialog extendedAttributesDialog;
    private TextView extendedAttributesSummary;
    /**
     * The extended fields are never null: onCreateView maps null attributes to "" and the dialog
     * stores trimmed text, so the isEmpty checks in updateExtendedAttributesSummary are safe to
     * call.
     */
    private String extendedDescription = "";
    private String extendedSurveyor = "";
    private String extendedCategory = "";

    /**
     * Starts from attributes.toBundle() and adds the panel keys to that same bundle, so
     * onCreateView can rebuild the attributes with fromBundle from the arguments alone.
     */
    public static QgisFeatureAttributesPanelFragment newInstance(
            String title,
            String layerLabel,
            String geometryLabel,
            int vertexCount,
            QgisFeatureAttributes attributes,
            boolean averageEligible
    ) {
        QgisFeatureAttributesPanelFragment fragment = new QgisFeatureAttributesPanelFragment();
        Bundle args = attributes.toBundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_LAYER_LABEL, layerLabel);
        args.putString(ARG_GEOMETRY_LABEL, geometryLabel);
        args.putInt(ARG_VERTEX_COUNT, vertexCount);
        args.putBoolean(ARG_AVERAGE_ELIGIBLE, averageEligible);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_qgis_feature_attributes_panel, container, false);
        Bundle args = requireArguments();

        TextView titleView = root.findViewById(R.id.qgis_feature_panel_title);
        TextView layerView = root.findViewById(R.id.qgis_feature_dialog_layer_value);
        TextView geometryView = root.findViewById(R.id.qgis_feature_dialog_geometry_value);
        TextView verticesView = root.findViewById(R.id.qgis_feature_dialog_vertices_value);
        TextView gnssView = root.findViewById(R.id.qgis_feature_dialog_gnss_value);
        EditText nameView = root.findViewById(R.id.qgis_feature_dialog_name);
        View extendedAttributesRow = root.findViewById(R.id.qgis_feature_extended_attributes_row);
        extendedAttributesSummary = root.findViewById(R.id.qgis_feature_extended_attributes_summary);
        Button cancelButton = root.findViewById(R.id.qgis_feature_panel_cancel_button);
        CheckBox averageCheckbox = root.findViewById(R.id.qgis_feature_average_checkbox);
        Button averageStartButton = root.findViewById(R.id.qgis_feature_average_start_button);
        saveButton = root.findViewById(R.id.qgis_feature_panel_save_button);
        averageStatusView = root.findViewById(R.id.qgis_feature_average_status);
        photoThumbnail = root.findViewById(R.id.qgis_feature_photo_thumbnail);
        photoButton = root.findViewById(R.id.qgis_feature_photo_button);

        // Rebuilt from the same arguments bundle; this object supplies the GNSS values that Save
        // copies into the result.
        QgisFeatureAttributes attributes = QgisFeatureAttributes.fromBundle(args);

        // Missing keys fall back to the default title string, "-" for the labels and 0 vertices.
        titleView.setText(args.getString(ARG_TITLE, getString(R.string.qgis_feature_create_title)));
        layerView.setText(args.getString(ARG_LAYER_LABEL, "-"));
        geometryView.setText(args.getString(ARG_GEOMETRY_LABEL, "-"));
        verticesView.setText(String.valueOf(args.getInt(ARG_VERTEX_COUNT, 0)));
        gnssView.setText(buildGnssSummary(attributes));
        nameView.setText(attributes.getName());
        extendedDescription = attributes.getDescription() != null ? attributes.getDescription() : "";
        extendedSurveyor = attributes.getSurveyor() != null ? attributes.getSurveyor() : "";
        extendedCategory = attributes.getCategory() != null ? attributes.getCategory() : "";
        updateExtendedAttributesSummary();

        extendedAttributesRow.setOnClickListener(v -> showExtendedAttributesDialog());

        // A photo is shown only for a non-empty stored path, so with no photo the button keeps its
        // initial text.
        if (attributes.getPhotoPath() != null && !attributes.getPhotoPath().isEmpty()) {
            updatePhotoPath(attributes.getPhotoPath());
        }

        // The panel does not take the photo itself; it only posts a request, and a photo appears
        // once updatePhotoPath is called with a path.
        photoButton.setOnClickListener(v ->
                getParentFragmentManager().setFragmentResult("qgis_feature_take_photo", new Bundle()));

        saveButton.setOnClickListener(v -> {
            // The name is trimmed and required; empty or whitespace-only input puts an error on
            // the field and posts nothing.
            String name = nameView.getText() != null ? nameView.getText().toString().trim() : "";
            if (name.isEmpty()) {
                nameView.setError(getString(R.string.qgis_feature_name_required));
                return;
            }

            // A new object is built rather than editing the original. User fields come from the
            // form and the dialog fields, quality, HDOP, accuracy, sample count and timestamp are
            // carried over, and the photo path is the latest one stored.
            QgisFeatureAttributes updatedAttributes = new QgisFeatureAttributes();
            updatedAttributes.setUserFields(name, extendedDescription, extendedSurveyor, extendedCategory);
            updatedAttributes.setRtkQuality(attributes.getRtkQuality());
            updatedAttributes.setHdop(attributes.getHdop());
            updatedAttributes.setHorizontalAccuracy(attributes.getHorizontalAccuracy());
            updatedAttributes.setSampleCount(attributes.getSampleCount());
            updatedAttributes.setTimestamp(attributes.getTimestamp());
            updatedAttributes.setPhotoPath(capturedPhotoPath);
            getParentFragmentManager().setFragmentResult("qgis_feature_attributes_save", updatedAttributes.toBundle());
        });

        cancelButton.setOnClickListener(v -> notifyCancelled());

        // When the flag is false no listeners are attached, so the averaging checkbox and start
        // button post nothing.
        boolean averageEligible = args.getBoolean(ARG_AVERAGE_ELIGIBLE, false);
        if (averageEligible) {
            averageCheckbox.setVisibility(View.VISIBLE);
            // Each toggle posts the new state under "checked" and shows the start button only
            // while the box is checked.
            averageCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                averageStartButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                Bundle result = new Bundle();
                result.putBoolean("checked", isChecked);
                getParentFragmentManager().setFragmentResult("qgis_feature_average_toggle", result);
            });
            averageStartButton.setOnClickListener(v -> {
                // The button hides itself after a press, so one press posts a single start
                // request; unchecking and checking the box again shows it again.
                averageStartButton.setVisibility(View.GONE);
                getParentFragmentManager().setFragmentResult("qgis_feature_average_start", new Bundle());
            });
        }

        // Bound to the view lifecycle owner, so the callback is removed with the view. While it is
        // enabled it consumes back presses, so back only reports cancel and leaves closing the
        // panel to the host.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        notifyCancelled();
                    }
                });

        return root;
    }

    /**
     * A visible status shows progress text built from sampleCount and targetCount, disables Save
     * and dims it to 45% opacity. Hiding the status re-enables Save at full opacity, and with no
     * view yet the call does nothing.
     */
    public void updateAverageStatus(boolean visible, int sampleCount, int targetCount) {
        if (averageStatusView != null) {
            averageStatusView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                averageStatusView.setText(getString(R.string.qgis_feature_average_progress, sampleCount, targetCount));
            }
        }
        if (saveButton != null) {
            saveButton.setEnabled(!visible);
            saveButton.setAlpha(visible ? 0.45f : 1f);
        }
    }

    /**
     * The path is stored even when no view exists, and the button switches to the retake label on
     * every call. The thumbnail is replaced only when decoding succeeds; otherwise the previous
     * image stays.
     */
    public void updatePhotoPath(@Nullable String path) {
        capturedPhotoPath = path;
        if (photoButton != null) {
            photoButton.setText(R.string.qgis_feature_photo_retake);
        }
        if (photoThumbnail == null) return;
        Bitmap bitmap = decodeThumbnail(capturedPhotoPath, 200);
        if (bitmap != null) {
            photoThumbnail.setImageBitmap(bitmap);
            photoThumbnail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A bounds-only first pass reads the image size without allocating pixels. A missing or
     * unreadable file gives a non-positive size and the method returns null before the full
     * decode.
     */
    private Bitmap decodeThumbnail(String path, int maxEdge) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Double the sample size until the longest edge fits within maxEdge
        int sampleSize = 1;
        // Example: a 4000x3000 image with maxEdge 200 gives 4000/16 = 250, which is still above
        // 200, then 4000/32 = 125, so sampleSize is 32 and the decoded image is about 125x93.
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sampleSize > maxEdge) {
            sampleSize *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * The dialog is inflated fresh on each open and prefilled from the fields. Only Save writes
     * the trimmed values back and refreshes the summary; Cancel discards the edits.
     */
    private void showExtendedAttributesDialog() {
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_qgis_feature_extended_attributes, null, false);
        EditText descView = content.findViewById(R.id.qgis_feature_extended_description);
        EditText surveyorView = content.findViewById(R.id.qgis_feature_extended_surveyor);
        EditText categoryView = content.findViewById(R.id.qgis_feature_extended_category);
        descView.setText(extendedDescription);
        surveyorView.setText(extendedSurveyor);
        categoryView.setText(extendedCategory);

        extendedAttributesDialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_feature_extended_attributes_title)
                .setView(content)
                .setPositiveButton(R.string.save, (d, w) -> {
                    extendedDescription = descView.getText() != null ? descView.getText().toString().trim() : "";
                    extendedSurveyor = surveyorView.getText() != null ? surveyorView.getText().toString().trim() : "";
                    extendedCategory = categoryView.getText() != null ? categoryView.getText().toString().trim() : "";
                    updateExtendedAttributesSummary();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Joins the non-empty values with a middle dot in the order description, surveyor, category.
     * For example, "Curb" and "Road" with an empty surveyor give "Curb · Road", and when all three
     * are empty the summary falls back to the button label.
     */
    private void updateExtendedAttributesSummary() {
        if (extendedAttributesSummary == null) return;
        List<String> parts = new ArrayList<>();
        if (!extendedDescription.isEmpty()) parts.add(extendedDescription);
        if (!extendedSurveyor.isEmpty()) parts.add(extendedSurveyor);
        if (!extendedCategory.isEmpty()) parts.add(extendedCategory);
        if (parts.isEmpty()) {
            extendedAttributesSummary.setText(R.string.qgis_feature_extended_attributes_button);
        } else {
            extendedAttributesSummary.setText(TextUtils.join(" \u00b7 ", parts));
        }
    }

    /**
     * Blank quality shows "Unknown" and a missing accuracy shows "-". Accuracy is formatted in the
     * user's length unit to 3 decimals, and the height part is appended after a middle dot when
     * computeSelectedHeightSummary returns one.
     */
    private String buildGnssSummary(@NonNull QgisFeatureAttributes attributes) {
        UnitSettings units = new UnitSettings(requireContext());
        String quality = attributes.getRtkQuality() == null || attributes.getRtkQuality().trim().isEmpty()
                ? "Unknown"
                : attributes.getRtkQuality().trim();
        String accuracy = attributes.getHorizontalAccuracy() == null
                ? "-"
                : units.formatLength(attributes.getHorizontalAccuracy(), 3);
        String summary = getString(R.string.qgis_feature_dialog_gnss_summary, quality, accuracy);
        String selected = computeSelectedHeightSummary(attributes);
        return selected != null ? summary + " \u00b7 " + selected : summary;
    }

    @Nullable
    private String computeSelectedHeightSummary(@NonNull QgisFeatureAttributes attributes) {
        Double lon = attributes.getWgs84Lon();
        Double lat = attributes.getWgs84Lat();
        Double ellipsoidal = attributes.getWgs84EllipsoidalHeight();
        if (lon == null || lat == null || ellipsoidal == null) {
            return null;
        }

        MapHeightManager heightManager = new MapHeightManager(requireContext());
        UnitSettings units = new UnitSettings(requireContext());
        double selectedHeight = heightManager.toSelectedHeightFromGroundEllipsoidal(lon, lat, ellipsoidal);
        String prefix = heightManager.usesOrthometricHeight() ? "H" : "h";
        return getString(
                R.string.qgis_capture_height_formatted,
                prefix,
                units.formatElevation(selectedHeight, 2)
        );
    }

    /**
     * Shared by the Cancel button and back press; the panel does not remove itself.
     */
    private void notifyCancelled() {
        getParentFragmentManager().setFragmentResult("qgis_feature_attributes_cancel", new Bundle());
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view whose fields its Save handler
        // writes.
        if (extendedAttributesDialog != null) {
            extendedAttributesDialog.dismiss();
            extendedAttributesDialog = null;
        }
        super.onDestroyView();
    }
}
