/*
 * Shows a searchable dialog list of the current project's saved features, limited to the geometry
 * types the caller allows. The picked feature's layer name and id go back as a fragment result
 * under the caller's request key. onCreateDialog builds the views, reads the allowed types and
 * builds the type spinner. loadFeatures then fills allFeatures once, sorted newest first.
 * applyFilter rebuilds visibleFeatures, the list the adapter reads, each time the search text or
 * the spinner choice changes. Geometry types use three slots: 0 point, 1 line, 2 polygon.
 */
package com.dravenix.rtk.bridge;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class QgisSavedDataPickerDialogFragment extends DialogFragment {
    /**
     * Bundle keys of the result set by returnSelection; callers read the picked feature with
     * these.
     */
    public static final String RESULT_LAYER_NAME = "layer_name";
    public static final String RESULT_FEATURE_ID = "feature_id";
    private static final String ARG_REQUEST_KEY = "request_key";
    private static final String ARG_TITLE = "title";
    private static final String ARG_ALLOWED_TYPES = "allowed_types";

    /**
     * Every loaded feature of an allowed type, sorted. loadFeatures fills it once.
     */
    private final List<QgisFeatureRecord> allFeatures = new ArrayList<>();
    /**
     * The filtered subset on screen. The adapter and the row-click handler both index into this
     * list, so their positions match.
     */
    private final List<QgisFeatureRecord> visibleFeatures = new ArrayList<>();
    private QgisFeatureListAdapter adapter;
    private EditText searchView;
    private Spinner typeSpinner;
    private TextView emptyView;
    /**
     * One flag per type slot: point, line, polygon. All stay true unless the arguments name at
     * least one type.
     */
    private boolean[] allowedTypes = new boolean[]{true, true, true};
    /**
     * Maps each spinner position to a type slot, with -1 for the leading all-types entry. It is
     * rebuilt together with the labels so the two stay aligned.
     */
    private final List<Integer> typeFilters = new ArrayList<>();

    /**
     * Types are stored by enum name so the arguments carry plain strings; passing no types leaves
     * every type allowed.
     */
    public static QgisSavedDataPickerDialogFragment newInstance(@NonNull String requestKey,
                                                                @NonNull String title,
                                                                @NonNull RtkProjectLayer.GeometryType... allowedGeometryTypes) {
        QgisSavedDataPickerDialogFragment fragment = new QgisSavedDataPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_REQUEST_KEY, requestKey);
        args.putString(ARG_TITLE, title);
        String[] names = new String[allowedGeometryTypes.length];
        for (int i = 0; i < allowedGeometryTypes.length; i++) {
            names[i] = allowedGeometryTypes[i].name();
        }
        args.putStringArray(ARG_ALLOWED_TYPES, names);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_qgis_saved_data_picker, null, false);
        dialog.setContentView(root);

        TextView titleView = root.findViewById(R.id.qgis_saved_data_picker_title);
        searchView = root.findViewById(R.id.qgis_saved_data_picker_search);
        typeSpinner = root.findViewById(R.id.qgis_saved_data_picker_type);
        emptyView = root.findViewById(R.id.qgis_saved_data_picker_empty);
        ListView listView = root.findViewById(R.id.qgis_saved_data_picker_list);
        // Falls back to the default picker title when no title argument is present.
        titleView.setText(requireArguments().getString(ARG_TITLE, getString(R.string.qgis_saved_data_picker_title)));
        // Must run before the spinner labels and loadFeatures, since both read allowedTypes.
        readAllowedTypes();
        adapter = new QgisFeatureListAdapter(requireContext(), visibleFeatures, false, null, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> returnSelection(visibleFeatures.get(position)));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item,
                buildTypeFilterLabels());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerAdapter);
        // With one allowed type, the spinner is hidden and gets no listener. applyFilter then
        // ignores it, because it reads only a visible spinner, and allFeatures already holds just
        // that type.
        if (allowedTypeCount() == 1) {
            typeSpinner.setVisibility(View.GONE);
        } else {
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    applyFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        root.findViewById(R.id.qgis_saved_data_picker_cancel).setOnClickListener(view -> dismiss());
        // Loaded last so applyFilter finds the adapter and both input views in place.
        loadFeatures();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = requireDialog().getWindow();
        if (window != null) {
            // Height is 82% of the screen height, so 2000 px gives 1640 px; the width fills the
            // screen.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
        }
    }

    /**
     * Replaces the all-true default with a fresh all-false array, then sets the slot of each named
     * type. Names that are not GeometryType constants are skipped, so arguments naming only
     * unknown types leave the list empty. An absent or empty array keeps every type allowed.
     */
    private void readAllowedTypes() {
        String[] names = requireArguments().getStringArray(ARG_ALLOWED_TYPES);
        if (names == null || names.length == 0) {
            return;
        }
        allowedTypes = new boolean[3];
        for (String name : names) {
            try {
                RtkProjectLayer.GeometryType type = RtkProjectLayer.GeometryType.valueOf(name);
                allowedTypes[typeIndex(type)] = true;
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void loadFeatures() {
        allFeatures.clear();
        QgisFeatureEditor featureEditor = new QgisFeatureEditor(requireContext());
        List<QgisFeatureRecord> features = featureEditor.listCurrentProjectFeatures();
        for (QgisFeatureRecord feature : features) {
            // The allowed-type check happens once here; the spinner only narrows further within
            // these features.
            if (allowedTypes[typeIndex(feature.getGeometryType())]) {
                allFeatures.add(feature);
            }
        }
        // Newest first by created_at, falling back to the id when created_at is missing.
        Collections.sort(allFeatures, Comparator.comparingLong(this::createdAtOrId).reversed());
        applyFilter();
    }

    private long createdAtOrId(QgisFeatureRecord feature) {
        Long createdAt = QgisFeatureAttributes.parseCreatedAt(feature.getAttributes().get("created_at"));
        return createdAt != null ? createdAt : feature.getId();
    }

    private void applyFilter() {
        // Returns when called before the adapter and the input views exist.
        if (adapter == null || searchView == null || typeSpinner == null) {
            return;
        }
        // Trims the query and lowercases it with Locale.US, the same as searchText, so matching
        // ignores case whatever the device locale.
        String query = searchView.getText().toString().trim().toLowerCase(Locale.US);
        int selectedTypeIndex = -1;
        // Type filtering applies only while the spinner is visible and its position maps into
        // typeFilters. Position 0 maps to -1, which means no type filter.
        if (typeSpinner.getVisibility() == View.VISIBLE
                && typeSpinner.getSelectedItemPosition() >= 0
                && typeSpinner.getSelectedItemPosition() < typeFilters.size()) {
            selectedTypeIndex = typeFilters.get(typeSpinner.getSelectedItemPosition());
        }
        visibleFeatures.clear();
        for (QgisFeatureRecord feature : allFeatures) {
            if (selectedTypeIndex >= 0 && typeIndex(feature.getGeometryType()) != selectedTypeIndex) {
                continue;
            }
            // A feature matches when the query is a substring of its name, description, layer name
            // and id joined by spaces. For example, query "42" matches id 42 or any name
            // containing 42. An empty query matches everything.
            String searchText = (feature.getName() + " "
                    + feature.getDescription() + " "
                    + feature.getLayerName() + " "
                    + feature.getId()).toLowerCase(Locale.US);
            if (!query.isEmpty() && !searchText.contains(query)) {
                continue;
            }
            visibleFeatures.add(feature);
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(visibleFeatures.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private int allowedTypeCount() {
        int count = 0;
        for (boolean allowed : allowedTypes) {
            if (allowed) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: allowing point and polygon gives labels [all, point, polygon] and typeFilters [-1,
     * 0, 2], so picking the third entry filters to slot 2.
     */
    private List<String> buildTypeFilterLabels() {
        typeFilters.clear();
        List<String> labels = new ArrayList<>();
        typeFilters.add(-1);
        labels.add(getString(R.string.qgis_saved_data_all));
        for (int i = 0; i < allowedTypes.length; i++) {
            if (!allowedTypes[i]) {
                continue;
            }
            typeFilters.add(i);
            int labelRes;
            // The slot numbers here must match typeIndex.
            if (i == 0) {
                labelRes = R.string.gis_type_point;
            } else if (i == 1) {
                labelRes = R.string.gis_type_line;
            } else {
                labelRes = R.string.gis_type_polygon;
            }
            labels.add(getString(labelRes));
        }
        return labels;
    }

    /**
     * LINESTRING maps to 1 and POLYGON to 2. Every other geometry type falls into slot 0 and is
     * treated as a point for filtering and labels.
     */
    private int typeIndex(@NonNull RtkProjectLayer.GeometryType type) {
        if (type == RtkProjectLayer.GeometryType.LINESTRING) {
            return 1;
        }
        if (type == RtkProjectLayer.GeometryType.POLYGON) {
            return 2;
        }
        return 0;
    }

    /**
     * Posts on the parent fragment manager under the request key given to newInstance, then closes
     * the dialog. The caller must listen on that manager with that key.
     */
    private void returnSelection(@NonNull QgisFeatureRecord feature) {
        Bundle result = new Bundle();
        result.putString(RESULT_LAYER_NAME, feature.getLayerName());
        result.putLong(RESULT_FEATURE_ID, feature.getId());
        getParentFragmentManager().setFragmentResult(requireArguments().getString(ARG_REQUEST_KEY), result);
        dismiss();
    }
}
