/*
 * Shows and edits one feature of the current project, picked by the layer name and feature id
 * given as arguments. onCreate records the open project's path, and every action first calls
 * ensureCurrentProject, which leaves the screen if a different project, or none, is now open.
 * bindFeature loads the record through QgisFeatureEditor and fills the summary, name, extended
 * fields, colour, photo, coordinates and height, and precomputes polygon measurements. Name,
 * extended-field and colour edits stay in fields until saveFeature writes them. Geometry edit,
 * focus, stake-out, save and delete post fragment results on the activity's fragment manager;
 * track export picks formats, then a folder, then calls TrackFeatureExporter.
 */
package com.dravenix.rtk.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dravenix.rtk.bridge.project.EpsgTransform;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisGeometryMeasurement;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackFeatureExporter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * Each instance is tied to the project that was open when it was created; it never switches
 * project on its own, and falls back to the project manager instead.
 */
public class QgisFeaturePropertiesFragment extends Fragment {
    /**
     * These two keys are used for the creation arguments and also for the bundles that
     * requestGeometryEdit, requestFeatureFocus and requestStakeOut post. notifyFeatureChanged
     * writes the same strings as literals, so a rename must change both places.
     */
    private static final String ARG_LAYER_NAME = "layer_name";
    private static final String ARG_FEATURE_ID = "feature_id";

    private TextView summaryView;
    private TextView createdView;
    private EditText nameInput;
    private Button saveButton;
    private Button geometryButton;
    private Button stakeOutButton;
    private Button exportTrackButton;
    private Button deleteButton;
    private Button locateButton;
    private Button measurementButton;
    private TextView photoLabel;
    private ImageView photoThumbnail;
    private TextView orthometricHeightView;
    private TextView coordinatesView;
    private TextView extendedAttributesSummary;
    private View extendedAttributesRow;
    private View colorRow;
    private View colorSwatch;
    private TextView colorSummary;

    private QgisFeatureEditor featureEditor;
    private QgisProjectSessionManager sessionManager;
    private MapHeightManager mapHeightManager;
    private String layerName;
    /**
     * Set to -1 when no argument was given; the lookup in bindFeature then finds no feature and
     * the screen falls back.
     */
    private long featureId;
    /**
     * File path of the project open in onCreate. ensureCurrentProject compares against it; if it
     * was null there, the first successful check adopts the project open at that moment.
     */
    private String expectedProjectPath;
    /**
     * The record last loaded by bindFeature, or null when the lookup failed. Every action returns
     * early while it is null.
     */
    private QgisFeatureRecord feature;
    private AlertDialog measurementDialog;
    private AlertDialog extendedAttributesDialog;
    private UnitSettings unitSettings;
    /**
     * UTM CRS chosen for this feature's measurements. Null means no measurement is possible, and
     * the measurement dialog then shows the unavailable text.
     */
    private String measurementUtmCrs;
    /**
     * Computed only for polygons in prepareGeometryMeasurement. Line lengths are computed when the
     * dialog opens instead.
     */
    private QgisGeometryMeasurement.PolygonMeasurement polygonMeasurement;
    /**
     * The three extended values and the colour below hold edits not saved yet. They are never
     * null, an empty string means the value is unset, and only saveFeature writes them to the
     * project.
     */
    private String extendedDescription = "";
    private String extendedSurveyor = "";
    private String extendedCategory = "";
    /**
     * Either empty, meaning the feature follows its layer colour, or an upper-case "#RRGGBB"
     * string produced by normalizeStoredColor or taken from the colour dialog's list.
     */
    private String selectedFeatureColor = "";
    /**
     * Set at the end of onCreateView and cleared by the next onResume, so the record is not loaded
     * twice in a row.
     */
    private boolean viewJustBound;
    /**
     * Check state of the GPX, GeoJSON and KML choices, with only GPX checked at first. The export
     * dialog maps index i to TrackFeatureExporter.Format.values()[i], so this order must match the
     * enum's declaration order. The array is reused by every export dialog, so the last choice
     * stays checked while this instance lives.
     */
    private final boolean[] trackExportFormatChecked = new boolean[]{true, false, false};
    /**
     * The three pending fields carry the export request from the format dialog to the folder
     * picker's callback. The dialog sets them just before the picker is launched.
     */
    private QgisFeatureRecord pendingTrackExportFeature;
    private RtkProject pendingTrackExportProject;
    private EnumSet<TrackFeatureExporter.Format> pendingTrackExportFormats;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches the STARTED state. The callback exports only when a folder was picked
     * and all pending values are present with at least one format.
     */
    private final ActivityResultLauncher<Uri> trackExportFolderLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> {
                if (uri != null
                        && pendingTrackExportFeature != null
                        && pendingTrackExportProject != null
                        && pendingTrackExportFormats != null
                        && !pendingTrackExportFormats.isEmpty()) {
                    handleTrackExportToFolder(uri, pendingTrackExportProject, pendingTrackExportFeature, pendingTrackExportFormats);
                }
                // Cleared in every case, including a cancelled picker (null uri), so a later pick
                // cannot reuse an earlier request.
                pendingTrackExportFeature = null;
                pendingTrackExportProject = null;
                pendingTrackExportFormats = null;
            });

    /**
     * Passes the layer name and id as arguments, so they survive the fragment being re-created by
     * the system.
     */
    public static QgisFeaturePropertiesFragment newInstance(String layerName, long featureId) {
        QgisFeaturePropertiesFragment fragment = new QgisFeaturePropertiesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LAYER_NAME, layerName);
        args.putLong(ARG_FEATURE_ID, featureId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the layer name is null and the id -1, so bindFeature skips the lookup
        // and shows the not-found message.
        layerName = args != null ? args.getString(ARG_LAYER_NAME) : null;
        featureId = args != null ? args.getLong(ARG_FEATURE_ID, -1L) : -1L;
        featureEditor = new QgisFeatureEditor(requireContext());
        sessionManager = new QgisProjectSessionManager(requireContext());
        mapHeightManager = new MapHeightManager(requireContext());
        unitSettings = new UnitSettings(requireContext());
        // Records which project this screen belongs to. A null project leaves expectedProjectPath
        // null, to be adopted later by ensureCurrentProject.
        RtkProject project = sessionManager.getCurrentProject();
        expectedProjectPath = project != null ? project.getFilePath() : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qgis_feature_properties, container, false);
        summaryView = view.findViewById(R.id.qgis_feature_properties_summary);
        createdView = view.findViewById(R.id.qgis_feature_created);
        nameInput = view.findViewById(R.id.qgis_feature_name_input);
        saveButton = view.findViewById(R.id.qgis_feature_save_button);
        geometryButton = view.findViewById(R.id.qgis_feature_edit_geometry_button);
        stakeOutButton = view.findViewById(R.id.qgis_feature_stake_out_button);
        measurementButton = view.findViewById(R.id.qgis_feature_measurement_button);
        exportTrackButton = view.findViewById(R.id.qgis_feature_export_track_button);
        locateButton = view.findViewById(R.id.qgis_feature_locate_button);
        deleteButton = view.findViewById(R.id.qgis_feature_delete_button);
        photoLabel = view.findViewById(R.id.qgis_feature_photo_label);
        photoThumbnail = view.findViewById(R.id.qgis_feature_photo_thumbnail);
        orthometricHeightView = view.findViewById(R.id.qgis_feature_orthometric_height);
        coordinatesView = view.findViewById(R.id.qgis_feature_coordinates);
        extendedAttributesSummary = view.findViewById(R.id.qgis_feature_extended_attributes_summary);
        extendedAttributesRow = view.findViewById(R.id.qgis_feature_extended_attributes_row);
        colorRow = view.findViewById(R.id.qgis_feature_color_row);
        colorSwatch = view.findViewById(R.id.qgis_feature_color_swatch);
        colorSummary = view.findViewById(R.id.qgis_feature_color_summary);
        // Both rows open dialogs. bindFeature disables and dims them for features that cannot be
        // edited, and showFeatureColorDialog checks editability again itself.
        extendedAttributesRow.setOnClickListener(v -> showExtendedAttributesDialog());
        colorRow.setOnClickListener(v -> showFeatureColorDialog());

        // Pops only the top back-stack entry. The action buttons use popBackToLayerContext
        // instead, which can pop several entries.
        view.findViewById(R.id.qgis_feature_back_button).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().popBackStack());
        saveButton.setOnClickListener(v -> saveFeature());
        geometryButton.setOnClickListener(v -> requestGeometryEdit());
        stakeOutButton.setOnClickListener(v -> requestStakeOut());
        measurementButton.setOnClickListener(v -> showGeometryMeasurement());
        exportTrackButton.setOnClickListener(v -> showTrackExportFormatDialog());
        locateButton.setOnClickListener(v -> requestFeatureFocus());
        deleteButton.setOnClickListener(v -> confirmDelete());

        // bindFeature needs every view looked up above. It may leave this screen already, through
        // fallbackToProjectContext, if the project changed or the feature is gone.
        bindFeature();
        viewJustBound = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The feature is reloaded on every resume, so changes made on other screens show up. The
        // first resume after onCreateView is skipped, since onCreateView has just bound it.
        if (viewJustBound) {
            viewJustBound = false;
            return;
        }
        // Name, extended fields and colour not saved yet are kept over the reload.
        String editedName = String.valueOf(nameInput.getText());
        String editedDescription = extendedDescription;
        String editedSurveyor = extendedSurveyor;
        String editedCategory = extendedCategory;
        String editedColor = selectedFeatureColor;
        // bindFeature overwrites the name field and the pending fields with the stored values,
        // which is why they were copied out first.
        bindFeature();
        // The lookup failed and bindFeature has already left the screen, so the saved edits are
        // dropped.
        if (feature == null) {
            return;
        }
        nameInput.setText(editedName);
        extendedDescription = editedDescription;
        extendedSurveyor = editedSurveyor;
        extendedCategory = editedCategory;
        selectedFeatureColor = editedColor;
        // The summaries were drawn from the stored values inside bindFeature. They are redrawn
        // here from the restored edits.
        updateExtendedAttributesSummary();
        updateColorSummary();
    }

    @Override
    public void onDestroyView() {
        // Only these two dialogs are kept in fields. Dismissing them here stops them from
        // outliving the view they were built for.
        if (measurementDialog != null) {
            measurementDialog.dismiss();
            measurementDialog = null;
        }
        if (extendedAttributesDialog != null) {
            extendedAttributesDialog.dismiss();
            extendedAttributesDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Loads the feature and fills every view from it. It is called from onCreateView, from each
     * later onResume and after a successful save, so everything it sets must be safe to repeat.
     */
    private void bindFeature() {
        // The project check comes first, so a feature is never looked up in a project other than
        // the one this screen was opened for.
        if (!ensureCurrentProject()) {
            return;
        }

        // Cleared first, so a failed lookup cannot leave the previous record in place for the
        // action buttons.
        feature = null;
        if (layerName != null) {
            feature = featureEditor.findCurrentFeature(layerName, featureId);
        }
        if (feature == null) {
            Toast.makeText(requireContext(), R.string.qgis_feature_not_found, Toast.LENGTH_SHORT).show();
            fallbackToProjectContext();
            return;
        }

        RtkProject project = sessionManager.getCurrentProject();
        // With no current project the map title string stands in for the project name.
        // ensureCurrentProject above normally rules this case out.
        String projectName = project != null ? project.getName() : getString(R.string.title_gnss_map);
        requireActivity().setTitle(R.string.qgis_feature_properties_title);
        summaryView.setText(buildSummary(projectName, feature));
        createdView.setText(buildCreatedText(feature));

        QgisFeatureAttributes attributes = QgisFeatureAttributes.fromFeatureRecord(feature);
        nameInput.setText(attributes.getName());
        extendedDescription = attributes.getDescription() != null ? attributes.getDescription() : "";
        extendedSurveyor = attributes.getSurveyor() != null ? attributes.getSurveyor() : "";
        extendedCategory = attributes.getCategory() != null ? attributes.getCategory() : "";
        selectedFeatureColor = normalizeStoredColor(attributes.getColor());
        updateExtendedAttributesSummary();
        updateColorSummary();
        // Features that cannot be edited still show their name, fields and colour, but these are
        // disabled and dimmed, and save and delete are hidden.
        boolean editableSurveyFeature = feature.isEditableSurveyFeature();
        nameInput.setEnabled(editableSurveyFeature);
        saveButton.setVisibility(editableSurveyFeature ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(editableSurveyFeature ? View.VISIBLE : View.GONE);
        extendedAttributesRow.setEnabled(editableSurveyFeature);
        extendedAttributesRow.setAlpha(editableSurveyFeature ? 1f : 0.55f);
        colorRow.setEnabled(editableSurveyFeature);
        colorRow.setAlpha(editableSurveyFeature ? 1f : 0.55f);
        // Geometry editing is offered only for editable non-point features. Measurement, on the
        // next line, is shown for any non-point feature, editable or not.
        geometryButton.setVisibility(editableSurveyFeature && feature.getGeometryType() != RtkProjectLayer.GeometryType.POINT ? View.VISIBLE : View.GONE);
        measurementButton.setVisibility(feature.getGeometryType() != RtkProjectLayer.GeometryType.POINT ? View.VISIBLE : View.GONE);
        // Track export is offered only for features of the layer named exactly "rtk_track".
        exportTrackButton.setVisibility("rtk_track".equals(feature.getLayerName()) ? View.VISIBLE : View.GONE);
        // The connection state is read only at bind time. Because every resume rebinds, returning
        // to this screen updates the stake-out button.
        boolean connected = RtkApplication.getInstance().isConnectedValue();
        stakeOutButton.setEnabled(connected);
        stakeOutButton.setAlpha(connected ? 1f : 0.45f);
        bindPhoto(attributes.getPhotoPath());
        bindCoordinates(feature, project);
        bindOrthometricHeight(feature);
        // Runs last because it reads the freshly loaded feature, and it may write a corrected area
        // back to the project.
        prepareGeometryMeasurement();
    }

    /**
     * Chooses the measurement CRS and, for polygons, computes perimeter and area once, so the
     * dialog can open without recomputing. It also keeps the stored area_m2 attribute in step with
     * the geometry.
     */
    private void prepareGeometryMeasurement() {
        measurementUtmCrs = feature != null ? QgisGeometryMeasurement.resolveMeasurementUtmCrs(feature) : null;
        polygonMeasurement = null;
        // With no usable CRS both fields stay null, and the dialog then reports the measurement as
        // unavailable.
        if (feature == null || measurementUtmCrs == null) {
            return;
        }
        // Only polygons are measured here. Line lengths are computed in showGeometryMeasurement
        // when the dialog opens.
        if (feature.getGeometryType() != RtkProjectLayer.GeometryType.POLYGON) {
            return;
        }
        polygonMeasurement = QgisGeometryMeasurement.computePolygonMeasurement(
                feature.getGeometry(),
                measurementUtmCrs
        );
        if (polygonMeasurement == null) {
            return;
        }
        // Persist the computed area when the stored value is missing or out of tolerance.
        Object storedAreaValue = feature.getAttributes().get("area_m2");
        double measuredAreaSquareMeters = polygonMeasurement.getAreaSquareMeters();
        // The tolerance is 0.001 m² or one part in a billion of the area, whichever is larger. For
        // 5000 m² that is 0.001 m², so a stored 4999.9 differs by 0.1 and is rewritten. For 1e7 m²
        // the tolerance grows to 0.01 m². A missing or non-numeric value is always rewritten.
        if (!(storedAreaValue instanceof Number)
                || Math.abs(((Number) storedAreaValue).doubleValue() - measuredAreaSquareMeters)
                > Math.max(0.001d, measuredAreaSquareMeters * 1.0e-9d)) {
            // Only editable survey features get the area written back. Others are measured, but
            // their stored attribute is left as it is.
            if (feature.isEditableSurveyFeature()) {
                Map<String, Object> attributes = Collections.singletonMap(
                        "area_m2",
                        measuredAreaSquareMeters
                );
                // The in-memory record is changed only when the editor reports success, so it
                // never shows an area that was not stored.
                if (featureEditor.updateCurrentFeatureComputedAttributes(feature, attributes)) {
                    feature.getAttributes().put(
                            "area_m2",
                            measuredAreaSquareMeters
                    );
                }
            }
        }
    }

    /**
     * Builds the measurement dialog from the state prepared in prepareGeometryMeasurement. It has
     * three outcomes: line length, polygon perimeter with area, or the unavailable text.
     */
    private void showGeometryMeasurement() {
        if (!ensureCurrentProject() || feature == null) {
            return;
        }

        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_qgis_geometry_measurement, null, false);
        TextView primaryValue = dialogView.findViewById(R.id.qgis_measurement_primary_value);
        View areaGroup = dialogView.findViewById(R.id.qgis_measurement_area_group);
        TextView areaValue = dialogView.findViewById(R.id.qgis_measurement_area_value);
        Spinner areaUnitSpinner = dialogView.findViewById(R.id.qgis_measurement_area_unit_spinner);
        TextView crsValue = dialogView.findViewById(R.id.qgis_measurement_crs_value);

        // No CRS could be resolved, so there is nothing to show for any geometry type.
        if (measurementUtmCrs == null) {
            primaryValue.setText(R.string.qgis_feature_measurement_unavailable);
            areaGroup.setVisibility(View.GONE);
            crsValue.setVisibility(View.GONE);
        } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.LINESTRING) {
            // A null length means the geometry could not be measured in that CRS. The CRS line is
            // then hidden rather than left blank.
            Double lengthMeters = QgisGeometryMeasurement.computeLengthMeters(
                    feature.getGeometry(),
                    measurementUtmCrs
            );
            if (lengthMeters != null) {
                primaryValue.setText(getString(
                        R.string.qgis_feature_measurement_length_formatted,
                        unitSettings.formatLength(lengthMeters, 3)
                ));
                crsValue.setText(getString(R.string.qgis_feature_measurement_crs, measurementUtmCrs));
            } else {
                primaryValue.setText(R.string.qgis_feature_measurement_unavailable);
                crsValue.setVisibility(View.GONE);
            }
            // Area applies only to polygons, so the area group is hidden for lines in both
            // branches above.
            areaGroup.setVisibility(View.GONE);
        } else if (feature.getGeometryType() == RtkProjectLayer.GeometryType.POLYGON
                && polygonMeasurement != null) {
            QgisGeometryMeasurement.PolygonMeasurement measurement = polygonMeasurement;
            primaryValue.setText(getString(
                    R.string.qgis_feature_measurement_perimeter_formatted,
                    unitSettings.formatLength(measurement.getPerimeterMeters(), 3)
            ));
            crsValue.setText(getString(R.string.qgis_feature_measurement_crs, measurementUtmCrs));

            ArrayAdapter<CharSequence> areaUnitAdapter = ArrayAdapter.createFromResource(
                    requireContext(),
                    R.array.qgis_feature_measurement_area_units,
                    android.R.layout.simple_spinner_item
            );
            areaUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            areaUnitSpinner.setAdapter(areaUnitAdapter);

            String[] unitSymbols = getResources().getStringArray(R.array.qgis_feature_measurement_area_unit_symbols);
            // Shows square metres with the first symbol straight away. The listener below replaces
            // this once the spinner reports its selection.
            updateDisplayedArea(areaValue, measurement, QgisGeometryMeasurement.AreaUnit.SQUARE_METERS, unitSymbols[0]);
            areaUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A spinner position is used as an index into the AreaUnit declaration order
                    // and into the symbol array. The bounds check keeps a shorter array from
                    // causing an index error, but both arrays must list units in the same order as
                    // the spinner entries.
                    QgisGeometryMeasurement.AreaUnit[] units = QgisGeometryMeasurement.AreaUnit.values();
                    if (position >= 0 && position < units.length && position < unitSymbols.length) {
                        updateDisplayedArea(areaValue, measurement, units[position], unitSymbols[position]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Selects the unit stored in the settings; the listener then shows the area in that
            // unit. Position 0, square metres, is used for any value it does not recognise.
            areaUnitSpinner.setSelection(resolveAreaUnitPosition(unitSettings.areaUnit()));
        } else {
            primaryValue.setText(R.string.qgis_feature_measurement_unavailable);
            areaGroup.setVisibility(View.GONE);
            crsValue.setVisibility(View.GONE);
        }

        // Kept in a field so onDestroyView can dismiss it. Opening the dialog again replaces the
        // reference with the new dialog.
        measurementDialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_feature_measurement_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void updateDisplayedArea(TextView areaValue, QgisGeometryMeasurement.PolygonMeasurement measurement,
                                     QgisGeometryMeasurement.AreaUnit unit, String unitSymbol) {
        // The unit enum does the conversion from square metres; the text is built from that number
        // and the symbol passed in, which comes from the same spinner position.
        double convertedArea = unit.fromSquareMeters(measurement.getAreaSquareMeters());
        areaValue.setText(getString(R.string.qgis_feature_measurement_area, convertedArea, unitSymbol));
    }

    /**
     * Turns a stored area-unit name into a spinner position, matched case-sensitively. For example
     * "ACRES" gives 4, while null, "SQUARE_METERS" or any unknown name gives 0. These positions
     * must match the order of the area-unit arrays.
     */
    private int resolveAreaUnitPosition(String rawUnit) {
        if ("HECTARES".equals(rawUnit)) {
            return 1;
        }
        if ("SQUARE_KILOMETERS".equals(rawUnit)) {
            return 2;
        }
        if ("SQUARE_FEET".equals(rawUnit)) {
            return 3;
        }
        if ("ACRES".equals(rawUnit)) {
            return 4;
        }
        return 0;
    }

    /**
     * Edits the three extended values in a dialog pre-filled with the pending values. Save only
     * trims and stores them in fields and redraws the summary; nothing reaches the project until
     * saveFeature. Cancel leaves the fields unchanged.
     */
    private void showExtendedAttributesDialog() {
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_qgis_feature_extended_attributes, null, false);
        EditText descriptionInput = dialogView.findViewById(R.id.qgis_feature_extended_description);
        EditText surveyorInput = dialogView.findViewById(R.id.qgis_feature_extended_surveyor);
        EditText categoryInput = dialogView.findViewById(R.id.qgis_feature_extended_category);
        descriptionInput.setText(extendedDescription);
        surveyorInput.setText(extendedSurveyor);
        categoryInput.setText(extendedCategory);

        extendedAttributesDialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_feature_extended_attributes_title)
                .setView(dialogView)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    extendedDescription = descriptionInput.getText() != null
                            ? descriptionInput.getText().toString().trim()
                            : "";
                    extendedSurveyor = surveyorInput.getText() != null
                            ? surveyorInput.getText().toString().trim()
                            : "";
                    extendedCategory = categoryInput.getText() != null
                            ? categoryInput.getText().toString().trim()
                            : "";
                    updateExtendedAttributesSummary();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Returns early when the view is not there yet, so it can be called before onCreateView
     * without failing.
     */
    private void updateExtendedAttributesSummary() {
        if (extendedAttributesSummary == null) {
            return;
        }
        // Non-empty values are joined in a fixed order. For example, description "Fence", an empty
        // surveyor and category "Boundary" give "Fence · Boundary". When all three are empty, the
        // row shows its plain button label instead.
        List<String> parts = new ArrayList<>();
        if (!extendedDescription.isEmpty()) {
            parts.add(extendedDescription);
        }
        if (!extendedSurveyor.isEmpty()) {
            parts.add(extendedSurveyor);
        }
        if (!extendedCategory.isEmpty()) {
            parts.add(extendedCategory);
        }
        if (parts.isEmpty()) {
            extendedAttributesSummary.setText(R.string.qgis_feature_extended_attributes_button);
        } else {
            extendedAttributesSummary.setText(TextUtils.join(" · ", parts));
        }
    }

    private void showFeatureColorDialog() {
        // Checked here as well as through the disabled row, so a read-only feature never gets a
        // custom colour chosen.
        if (feature == null || !feature.isEditableSurveyFeature()) {
            return;
        }
        // The labels and the values below are parallel arrays: the entry chosen at index i in the
        // dialog stores values[i].
        String[] labels = new String[]{
                getString(R.string.qgis_feature_color_layer_option),
                getString(R.string.qgis_feature_color_green),
                getString(R.string.qgis_feature_color_orange),
                getString(R.string.qgis_feature_color_blue),
                getString(R.string.qgis_feature_color_red),
                getString(R.string.qgis_feature_color_cyan),
                getString(R.string.qgis_feature_color_magenta),
                getString(R.string.qgis_feature_color_gray)
        };
        // An empty value means the feature follows the layer colour.
        String[] values = new String[]{
                "",
                "#008000",
                "#FFA500",
                "#0000FF",
                "#FF0000",
                "#00BCD4",
                "#FF00FF",
                "#808080"
        };
        // The search starts at 1 so that an empty colour keeps index 0, the layer option. A colour
        // not in the list also highlights index 0, while selectedFeatureColor keeps its value
        // until the user picks another entry.
        int selectedIndex = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(selectedFeatureColor)) {
                selectedIndex = i;
                break;
            }
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_feature_color_title)
                .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                    // The chosen colour is only held and shown here. saveFeature writes it, and
                    // the dialog closes on the first tap.
                    selectedFeatureColor = values[which];
                    updateColorSummary();
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Draws the colour row from selectedFeatureColor, falling back to the record's own colour. It
     * needs the loaded feature for that fallback, so it does nothing before bindFeature succeeds.
     */
    private void updateColorSummary() {
        if (colorSummary == null || colorSwatch == null || feature == null) {
            return;
        }
        int displayColor = feature.getColor();
        if (selectedFeatureColor.isEmpty()) {
            colorSummary.setText(R.string.qgis_feature_color_layer);
        } else {
            try {
                // If the held value cannot be parsed, the swatch falls back to the record's colour
                // while the label still shows the held text.
                displayColor = Color.parseColor(selectedFeatureColor);
            } catch (IllegalArgumentException ignored) {
                displayColor = feature.getColor();
            }
            colorSummary.setText(getString(R.string.qgis_feature_color_custom, selectedFeatureColor));
        }
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(displayColor);
        // The outline is one density-independent pixel rounded to whole pixels, and at least 1:
        // density 2.75 gives 3 px, and density 0.75 gives 1 px. The outline colour is black at
        // partial opacity.
        swatch.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), 0x66000000);
        colorSwatch.setBackground(swatch);
    }

    /**
     * Turns a stored colour into "#RRGGBB" or "". For example, " #80ff8800 " becomes "80ff8800"
     * after trimming and stripping "#", then "ff8800" after dropping the first pair, and finally
     * "#FF8800". Null, blank, "abc" and "#GGGGGG" all give "", the layer-colour setting.
     */
    @NonNull
    private String normalizeStoredColor(@Nullable String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.startsWith("#")) {
            trimmed = trimmed.substring(1);
        }
        // Drop the alpha component of #AARRGGBB values.
        if (trimmed.length() == 8) {
            trimmed = trimmed.substring(2);
        }
        if (trimmed.length() != 6) {
            return "";
        }
        try {
            // Run only as a check: parseColor throws IllegalArgumentException for characters that
            // are not hex, and the value is then dropped.
            Color.parseColor("#" + trimmed);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
        return "#" + trimmed.toUpperCase(Locale.US);
    }

    /**
     * Shows the coordinates of point features in the project CRS, or in EPSG:4326 when the project
     * has none. Other geometry types and empty geometries hide the row.
     */
    private void bindCoordinates(QgisFeatureRecord feature, @Nullable RtkProject project) {
        if (coordinatesView == null) {
            return;
        }
        if (feature.getGeometryType() != RtkProjectLayer.GeometryType.POINT) {
            coordinatesView.setVisibility(View.GONE);
            return;
        }
        List<GeoPoint> geometry = feature.getGeometry();
        if (geometry.isEmpty()) {
            coordinatesView.setVisibility(View.GONE);
            return;
        }
        GeoPoint point = geometry.get(0);
        String targetCrs = project != null && project.getCrs() != null
                ? project.getCrs()
                : "EPSG:4326";
        // The array is filled as longitude then latitude, the x, y order of the transform. It is
        // read back afterwards, so the converted values must be written into this same array.
        double[] coords = {point.getLongitude(), point.getLatitude()};
        EpsgTransform.wgs84ToCrs(targetCrs, coords, 1);
        coordinatesView.setVisibility(View.VISIBLE);
        // Geographic results go through the unit settings' latitude and longitude formatting.
        // Projected values are passed as raw numbers for the string resource to format.
        if (EpsgTransform.isGeographicCrs(targetCrs)) {
            coordinatesView.setText(getString(
                    R.string.qgis_feature_coordinates_geographic_formatted,
                    targetCrs,
                    unitSettings.formatLongitude(coords[0]),
                    unitSettings.formatLatitude(coords[1])
            ));
        } else {
            coordinatesView.setText(getString(
                    R.string.qgis_feature_coordinates_projected,
                    targetCrs,
                    coords[0],
                    coords[1]
            ));
        }
    }

    /**
     * Shows the height of a point feature in the height system chosen in the settings, converted
     * from the stored WGS84 position and ellipsoidal height. The label names whichever system
     * mapHeightManager reports, orthometric or ellipsoidal.
     */
    private void bindOrthometricHeight(QgisFeatureRecord feature) {
        if (orthometricHeightView == null) {
            return;
        }
        if (feature.getGeometryType() != RtkProjectLayer.GeometryType.POINT) {
            orthometricHeightView.setVisibility(View.GONE);
            return;
        }
        Map<String, Object> attributes = feature.getAttributes();
        Object lon = attributes != null ? attributes.get("wgs84_lon") : null;
        Object lat = attributes != null ? attributes.get("wgs84_lat") : null;
        Object ellipsoidalHeight = attributes != null ? attributes.get("wgs84_ellipsoidal_height") : null;
        // All three attributes must be present and numeric. Any gap, including a null attribute
        // map, hides the row instead of showing a partial value.
        if (!(lon instanceof Number) || !(lat instanceof Number) || !(ellipsoidalHeight instanceof Number) || mapHeightManager == null) {
            orthometricHeightView.setVisibility(View.GONE);
            return;
        }
        double displayedHeight = mapHeightManager.toSelectedHeightFromGroundEllipsoidal(
                ((Number) lon).doubleValue(),
                ((Number) lat).doubleValue(),
                ((Number) ellipsoidalHeight).doubleValue()
        );
        orthometricHeightView.setVisibility(View.VISIBLE);
        orthometricHeightView.setText(getString(
                R.string.qgis_feature_height_formatted,
                getString(mapHeightManager.usesOrthometricHeight()
                        ? R.string.map_height_orthometric_short
                        : R.string.map_height_ellipsoidal_short),
                unitSettings.formatElevation(displayedHeight, 2)
        ));
    }

    /**
     * Each failure path hides both views and clears the click listener, so a rebind never leaves
     * the previous photo or its tap action behind.
     */
    private void bindPhoto(@Nullable String photoPath) {
        if (photoLabel == null || photoThumbnail == null) {
            return;
        }
        if (photoPath == null || photoPath.isEmpty()) {
            photoLabel.setVisibility(View.GONE);
            photoThumbnail.setVisibility(View.GONE);
            photoThumbnail.setOnClickListener(null);
            return;
        }

        File photoFile = new File(photoPath);
        if (!photoFile.exists()) {
            photoLabel.setVisibility(View.GONE);
            photoThumbnail.setVisibility(View.GONE);
            photoThumbnail.setOnClickListener(null);
            return;
        }

        // Decoded at roughly 300 px on its longer side. This keeps large camera images from being
        // loaded into memory at full size.
        Bitmap thumbnail = decodeThumbnail(photoFile, 300);
        if (thumbnail == null) {
            photoLabel.setVisibility(View.GONE);
            photoThumbnail.setVisibility(View.GONE);
            photoThumbnail.setOnClickListener(null);
            return;
        }

        photoLabel.setVisibility(View.VISIBLE);
        photoThumbnail.setVisibility(View.VISIBLE);
        photoThumbnail.setImageBitmap(thumbnail);
        photoThumbnail.setOnClickListener(v -> openPhotoFullscreen(photoFile));
    }

    /**
     * Reads only the image size first, then decodes with the smallest power-of-two sample size
     * that brings the longer side to 300 px or less. A 4000×3000 photo gives 4000, 2000, 1000, 500
     * and 250 for sizes 1, 2, 4, 8 and 16, so it is decoded with sample size 16, at about 250 px
     * wide. A file that is not a readable image reports no size and returns null.
     */
    @Nullable
    private Bitmap decodeThumbnail(File photoFile, int targetSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int inSampleSize = 1;
        int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
        while (maxDim / inSampleSize > targetSize) {
            inSampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(photoFile.getAbsolutePath(), decodeOptions);
    }

    private void openPhotoFullscreen(File photoFile) {
        try {
            // The authority must match the FileProvider entry declared for the package plus
            // ".provider". getUriForFile throws for files outside that provider's configured
            // paths.
            Uri photoUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".provider",
                    photoFile
            );
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(photoUri, "image/jpeg");
            // The grant lets the viewer app read the content URI. The catch below also covers the
            // case where no app can show the image, which ends in a toast instead of a crash.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(viewIntent);
        } catch (Exception ignored) {
            Toast.makeText(requireContext(), R.string.capture_photo_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @NonNull
    private CharSequence buildSummary(@NonNull String projectName, @NonNull QgisFeatureRecord feature) {
        // The last value is the number of vertices in the geometry, which is 1 for a point.
        return getString(
                R.string.qgis_feature_properties_summary,
                projectName,
                feature.getLayerName(),
                feature.getGeometry().size()
        );
    }

    @NonNull
    private CharSequence buildCreatedText(@NonNull QgisFeatureRecord feature) {
        // A missing or unparseable value gives null and the text "-". DateFormat.format treats a
        // Number as milliseconds since the epoch and shows it in the device's default locale and
        // time zone.
        Long createdAt = QgisFeatureAttributes.parseCreatedAt(feature.getAttributes().get("created_at"));
        String createdText = createdAt != null
                ? DateFormat.getDateTimeInstance().format(createdAt)
                : "-";
        return getString(R.string.qgis_feature_properties_created, createdText);
    }

    /**
     * Writes the name and the pending extended fields and colour to the project. Attributes are
     * rebuilt from the loaded record, so stored values not edited here are carried over. An empty
     * name is rejected with a field error, and a failed write keeps the edits on screen.
     */
    private void saveFeature() {
        if (!ensureCurrentProject()) {
            return;
        }
        if (feature == null) {
            return;
        }

        String normalizedName = nameInput.getText() != null
                ? nameInput.getText().toString().trim()
                : "";
        if (normalizedName.isEmpty()) {
            nameInput.setError(getString(R.string.qgis_feature_name_required));
            return;
        }

        QgisFeatureAttributes attributes = QgisFeatureAttributes.fromFeatureRecord(feature);
        attributes.setUserFields(normalizedName, extendedDescription, extendedSurveyor, extendedCategory);
        attributes.setColor(selectedFeatureColor);
        if (!featureEditor.updateCurrentFeatureAttributes(feature, attributes)) {
            Toast.makeText(requireContext(), R.string.qgis_feature_update_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Listeners hear of the change before the screen rebinds, and the rebind reloads what was
        // actually stored.
        notifyFeatureChanged(false);
        Toast.makeText(
                requireContext(),
                getString(R.string.qgis_feature_update_success, normalizedName),
                Toast.LENGTH_SHORT
        ).show();
        bindFeature();
    }

    /**
     * Asks which formats to export, then opens the system folder picker. The multi-choice list
     * writes straight into trackExportFormatChecked, so ticks stay even when the dialog is
     * cancelled.
     */
    private void showTrackExportFormatDialog() {
        if (!ensureCurrentProject() || feature == null) {
            return;
        }
        RtkProject project = sessionManager.getCurrentProject();
        if (project == null) {
            Toast.makeText(requireContext(), R.string.track_export_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = new String[]{
                getString(R.string.track_export_gpx),
                getString(R.string.track_export_geojson),
                getString(R.string.track_export_kml)
        };
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.track_export_title)
                .setMultiChoiceItems(items, trackExportFormatChecked, (dialog, which, isChecked) ->
                        trackExportFormatChecked[which] = isChecked)
                .setPositiveButton(R.string.qgis_export_choose_folder, (dialog, which) -> {
                    EnumSet<TrackFeatureExporter.Format> formats = EnumSet.noneOf(TrackFeatureExporter.Format.class);
                    TrackFeatureExporter.Format[] options = TrackFeatureExporter.Format.values();
                    // Index i of the check array becomes Format.values()[i], which is why the list
                    // labels must follow the enum order.
                    for (int i = 0; i < trackExportFormatChecked.length; i++) {
                        if (trackExportFormatChecked[i]) {
                            formats.add(options[i]);
                        }
                    }
                    // The dialog has already closed when this runs, so an empty choice only shows
                    // a toast and the user has to reopen it.
                    if (formats.isEmpty()) {
                        Toast.makeText(requireContext(), R.string.qgis_export_no_format_selected, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Set just before launching, so the launcher callback can find what to export
                    // when the picker returns.
                    pendingTrackExportProject = project;
                    pendingTrackExportFeature = feature;
                    pendingTrackExportFormats = formats;
                    trackExportFolderLauncher.launch(null);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks to keep access to the chosen folder, turns the tree URI into a file path, and has
     * TrackFeatureExporter write the selected formats there through the File API. Only IOException
     * from the export becomes a failure toast.
     */
    private void handleTrackExportToFolder(@NonNull Uri treeUri,
                                           @NonNull RtkProject project,
                                           @NonNull QgisFeatureRecord selectedTrack,
                                           @NonNull EnumSet<TrackFeatureExporter.Format> selectedFormats) {
        try {
            // Failure to keep access is ignored. The export goes on with the grant the picker has
            // just given.
            requireContext().getContentResolver().takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        } catch (Exception ignored) {
        }

        String path = getPathFromExportTreeUri(treeUri);
        // An empty path means the folder could not be mapped to a file system location, and
        // nothing is written.
        if (path.isEmpty()) {
            Toast.makeText(requireContext(), R.string.track_export_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            File outputFile = new TrackFeatureExporter()
                    .exportSelected(project, selectedTrack, new File(path), selectedFormats);
            Toast.makeText(
                    requireContext(),
                    getString(R.string.track_export_success, outputFile.getAbsolutePath()),
                    Toast.LENGTH_LONG
            ).show();
        } catch (IOException e) {
            Toast.makeText(requireContext(), R.string.track_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // Maps a document tree URI path such as "/tree/primary:Folder" to a path under external storage.
    @NonNull
    private String getPathFromExportTreeUri(@NonNull Uri treeUri) {
        // Any exception while mapping gives an empty path, which the caller treats as a failed
        // export.
        try {
            String uriPath = treeUri.getPath();
            if (uriPath != null && uriPath.contains(":")) {
                // The text after the first colon is kept under the root of the volume named before
                // it; a volume that cannot be found gives an empty path. For example,
                // "/tree/primary:Download/Tracks" becomes <external root>/Download/Tracks, and
                // "/tree/primary:" becomes the root itself. A path with no colon is returned
                // unchanged.
                File dir = SettingsFragment.resolveVolumePath(requireContext(), uriPath);
                return dir != null ? dir.getAbsolutePath() : "";
            }
            return uriPath != null ? uriPath : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Geometry edit, focus and stake-out share one pattern: select the feature's layer in the
     * session, post the layer name and id under a request key, and pop back. A listener for that
     * key on the activity's fragment manager receives the bundle.
     */
    private void requestGeometryEdit() {
        if (!ensureCurrentProject()) {
            return;
        }
        if (feature == null) {
            return;
        }
        // Selecting the layer first means the screen that handles the request finds this feature's
        // layer already active.
        syncSelectedLayer(feature.getLayerName());
        Bundle result = new Bundle();
        result.putString(ARG_LAYER_NAME, feature.getLayerName());
        result.putLong(ARG_FEATURE_ID, feature.getId());
        requireActivity().getSupportFragmentManager().setFragmentResult("qgis_edit_geometry", result);
        popBackToLayerContext();
    }

    private void requestFeatureFocus() {
        if (!ensureCurrentProject()) {
            return;
        }
        if (feature == null) {
            return;
        }
        syncSelectedLayer(feature.getLayerName());
        Bundle result = new Bundle();
        result.putString(ARG_LAYER_NAME, feature.getLayerName());
        result.putLong(ARG_FEATURE_ID, feature.getId());
        requireActivity().getSupportFragmentManager().setFragmentResult("qgis_focus_feature", result);
        popBackToLayerContext();
    }

    private void requestStakeOut() {
        if (!ensureCurrentProject()) {
            return;
        }
        if (feature == null) {
            return;
        }
        syncSelectedLayer(feature.getLayerName());
        Bundle result = new Bundle();
        result.putString(ARG_LAYER_NAME, feature.getLayerName());
        result.putLong(ARG_FEATURE_ID, feature.getId());
        requireActivity().getSupportFragmentManager().setFragmentResult("qgis_stake_out", result);
        popBackToLayerContext();
    }

    private void confirmDelete() {
        if (!ensureCurrentProject()) {
            return;
        }
        if (feature == null) {
            return;
        }
        // Falls back to "#" plus the id when the name is null or blank, so id 42 is shown as "#42"
        // in the dialog and toasts.
        String featureName = feature.getName() != null && !feature.getName().trim().isEmpty()
                ? feature.getName().trim()
                : "#" + feature.getId();
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_feature_delete_title)
                .setMessage(getString(R.string.qgis_feature_delete_message, featureName))
                .setPositiveButton(R.string.qgis_feature_delete_action, (dialog, which) -> deleteFeature(featureName))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The project is checked again because the confirmation can be answered after the open project
     * has changed.
     */
    private void deleteFeature(String featureName) {
        if (!ensureCurrentProject()) {
            return;
        }
        if (feature == null) {
            return;
        }
        if (!featureEditor.deleteCurrentFeature(feature)) {
            Toast.makeText(requireContext(), R.string.qgis_feature_delete_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(
                requireContext(),
                getString(R.string.qgis_feature_delete_success, featureName),
                Toast.LENGTH_SHORT
        ).show();
        // Deletion is reported with the deleted flag set before leaving, so listeners can drop the
        // feature from their lists.
        notifyFeatureChanged(true);
        popBackToLayerContext();
    }

    /**
     * Posts the layer name, id and a deleted flag under "qgis_feature_changed". Saves send false
     * and deletes send true.
     */
    private void notifyFeatureChanged(boolean deleted) {
        if (feature == null) {
            return;
        }
        Bundle result = new Bundle();
        result.putString("layer_name", feature.getLayerName());
        result.putLong("feature_id", feature.getId());
        result.putBoolean("feature_deleted", deleted);
        requireActivity().getSupportFragmentManager().setFragmentResult("qgis_feature_changed", result);
    }

    /**
     * If an entry named "qgis_feature_manager" is on the back stack, that entry and everything
     * above it are popped, returning to the state before the manager was opened. Otherwise only
     * the top entry is popped.
     */
    private void popBackToLayerContext() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        for (int index = 0; index < fragmentManager.getBackStackEntryCount(); index++) {
            if ("qgis_feature_manager".equals(fragmentManager.getBackStackEntryAt(index).getName())) {
                fragmentManager.popBackStack("qgis_feature_manager", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }
        fragmentManager.popBackStack();
    }

    /**
     * Does nothing without a layer name or a current project, so posting a request never fails for
     * want of a selected layer.
     */
    private void syncSelectedLayer(@Nullable String layerName) {
        if (layerName == null || sessionManager == null) {
            return;
        }
        RtkProject project = sessionManager.getCurrentProject();
        if (project == null) {
            return;
        }
        sessionManager.setSelectedLayerName(project, layerName);
    }

    /**
     * Returns true only while the current project is the one this screen belongs to. If no project
     * is open, the session manager is missing, or another project's path is current, it falls back
     * and returns false. For example, a screen opened on project A finds B open after resume, and
     * leaves.
     */
    private boolean ensureCurrentProject() {
        if (sessionManager == null) {
            fallbackToProjectContext();
            return false;
        }
        RtkProject currentProject = sessionManager.getCurrentProject();
        if (currentProject == null) {
            fallbackToProjectContext();
            return false;
        }
        String currentPath = currentProject.getFilePath();
        // No project was open in onCreate, so the first project found is adopted as this screen's
        // project.
        if (expectedProjectPath == null) {
            expectedProjectPath = currentPath;
            return true;
        }
        if (!expectedProjectPath.equals(currentPath)) {
            fallbackToProjectContext();
            return false;
        }
        return true;
    }

    /**
     * In MainActivity the project manager root takes over. Elsewhere the screen pops one entry, or
     * removes itself when the back stack is empty. A detached fragment has no activity, so it
     * passes both checks and does nothing.
     */
    private void fallbackToProjectContext() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showProjectManagerRoot();
            return;
        }
        if (!isAdded()) {
            return;
        }
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            // commitAllowingStateLoss lets the removal go through even when it runs after the
            // activity's state has been saved.
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
