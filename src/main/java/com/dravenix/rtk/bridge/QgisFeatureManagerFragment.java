/*
 * Lists the current project's features, newest first, and can limit them to one layer. From this
 * list the user can open a feature's properties, focus it on the map or switch its map visibility.
 * onCreate records the project path that is open at creation. Each refresh and each action first
 * calls ensureCurrentProject, which closes this screen once that project is gone or has changed.
 * refreshFeatures refills the shared features list in place, and the list adapter reads that list
 * directly. Focus and visibility changes go to the activity's fragment manager as fragment
 * results; they are not handled here.
 */
package com.dravenix.rtk.bridge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dravenix.rtk.bridge.project.FeatureVisibilityPreferenceStore;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QgisFeatureManagerFragment extends Fragment {
    private static final String ARG_LAYER_NAME = "layer_name";

    /**
     * Backing list handed to the adapter. It is cleared and refilled in place, so the adapter
     * keeps the same reference and only needs notifyDataSetChanged.
     */
    private final List<QgisFeatureRecord> features = new ArrayList<>();
    private QgisFeatureEditor featureEditor;
    private QgisProjectSessionManager sessionManager;
    private FeatureVisibilityPreferenceStore featureVisibilityPreferenceStore;
    private QgisFeatureListAdapter adapter;
    /**
     * Path of the project open at creation. ensureCurrentProject compares the session's current
     * path with it, and adopts the first path it sees if this started null.
     */
    private String expectedProjectPath;
    /**
     * Layer to show; null lists features from every layer.
     */
    private String layerName;
    private TextView projectLabelView;
    private TextView emptyView;

    /**
     * Keeps the optional layer filter in the arguments so it survives fragment recreation; passing
     * null lists all layers.
     */
    public static QgisFeatureManagerFragment newInstance(@Nullable String layerName) {
        QgisFeatureManagerFragment fragment = new QgisFeatureManagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LAYER_NAME, layerName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        layerName = args != null ? args.getString(ARG_LAYER_NAME) : null;
        featureEditor = new QgisFeatureEditor(requireContext());
        sessionManager = new QgisProjectSessionManager(requireContext());
        featureVisibilityPreferenceStore = new FeatureVisibilityPreferenceStore(requireContext());
        RtkProject currentProject = sessionManager.getCurrentProject();
        // Captured once here, so a later project switch makes ensureCurrentProject close this
        // screen instead of listing another project's data.
        expectedProjectPath = currentProject != null ? currentProject.getFilePath() : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_qgis_feature_manager, container, false);
        projectLabelView = root.findViewById(R.id.qgis_feature_manager_project);
        emptyView = root.findViewById(R.id.qgis_feature_manager_empty);
        ListView listView = root.findViewById(R.id.qgis_feature_manager_list);
        // The adapter shares the features list. Its open callback maps a record back to a position
        // with indexOf, and a record no longer in the list gives -1, which openFeature ignores.
        adapter = new QgisFeatureListAdapter(
                requireContext(),
                features,
                true,
                featureRecord -> openFeature(features.indexOf(featureRecord)),
                this::toggleFeatureVisibility);
        listView.setAdapter(adapter);
        // A plain row tap focuses the feature on the map; opening its properties goes through the
        // adapter's own callback.
        listView.setOnItemClickListener((parent, view, position, id) -> focusFeature(position));
        root.findViewById(R.id.qgis_feature_manager_close).setOnClickListener(view ->
                requireActivity().getSupportFragmentManager().popBackStack());
        // Runs after the label views and adapter are assigned, so the first fill can also update
        // the header and empty label.
        refreshFeatures();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.qgis_feature_manager_title);
        // Reloading on resume picks up feature and visibility changes made while another screen
        // was on top.
        refreshFeatures();
    }

    private void refreshFeatures() {
        // Stops before touching the list when the project changed, because ensureCurrentProject
        // has already started closing this screen.
        if (!ensureCurrentProject()) {
            return;
        }
        features.clear();
        RtkProject currentProject = sessionManager.getCurrentProject();
        String projectPath = currentProject != null ? currentProject.getFilePath() : null;
        List<QgisFeatureRecord> allFeatures = featureEditor.listCurrentProjectFeatures();
        for (QgisFeatureRecord feature : allFeatures) {
            if (layerName != null && !layerName.equals(feature.getLayerName())) {
                continue;
            }
            // Visibility comes from the preference store, keyed by project path, layer name and
            // feature id. toggleFeatureVisibility writes the same key.
            feature.setVisibleOnMap(featureVisibilityPreferenceStore.isVisible(
                    projectPath,
                    feature.getLayerName(),
                    feature.getId()));
            features.add(feature);
        }
        // Descending by created_at, or by id when there is none. For example, keys 1700, 1200 and
        // a record without created_at whose id is 42 sort as 1700, 1200, 42.
        Collections.sort(features, Comparator.comparingLong(this::createdAtOrId).reversed());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Without a current project, the header falls back to the map title string.
        String projectName = currentProject != null ? currentProject.getName() : getString(R.string.title_gnss_map);
        String layerLabel = formatLayerLabel(layerName);
        if (projectLabelView != null) {
            projectLabelView.setText(getString(R.string.qgis_feature_manager_project_value, projectName, layerLabel));
        }
        if (emptyView != null) {
            emptyView.setVisibility(features.isEmpty() ? View.VISIBLE : View.GONE);
            emptyView.setText(getString(R.string.qgis_feature_manager_empty, layerLabel));
        }
    }

    /**
     * Sort key: the parsed created_at attribute when parseCreatedAt returns a value, otherwise the
     * feature id.
     */
    private long createdAtOrId(QgisFeatureRecord feature) {
        Long createdAt = QgisFeatureAttributes.parseCreatedAt(feature.getAttributes().get("created_at"));
        return createdAt != null ? createdAt : feature.getId();
    }

    /**
     * Returns true only while the session's current project has the captured path; if no path was
     * captured, it adopts the current one. Otherwise it navigates away and returns false so the
     * caller stops. MainActivity is asked to show its project manager root. Any other host pops
     * its back stack, or removes this fragment directly when the stack is empty.
     */
    private boolean ensureCurrentProject() {
        if (sessionManager != null) {
            RtkProject currentProject = sessionManager.getCurrentProject();
            if (currentProject != null) {
                String currentPath = currentProject.getFilePath();
                if (expectedProjectPath == null) {
                    expectedProjectPath = currentPath;
                    return true;
                }
                if (expectedProjectPath.equals(currentPath)) {
                    return true;
                }
            }
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showProjectManagerRoot();
        } else if (isAdded()) {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                // commitAllowingStateLoss lets the removal go through even when the host's state
                // has already been saved.
                fragmentManager.beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            }
        }
        return false;
    }

    /**
     * The index is bounds-checked because the adapter callback can pass -1 from indexOf. The
     * feature's layer becomes the session's selected layer first. The properties fragment is then
     * added over this one with a back stack entry, so Back returns here and onResume reloads the
     * list.
     */
    private void openFeature(int index) {
        if (!ensureCurrentProject()) {
            return;
        }
        if (index < 0 || index >= features.size()) {
            return;
        }
        QgisFeatureRecord feature = features.get(index);
        syncSelectedLayer(feature.getLayerName());
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment, QgisFeaturePropertiesFragment.newInstance(feature.getLayerName(), feature.getId()), "qgis_feature_properties")
                .addToBackStack("qgis_feature_properties")
                .commitAllowingStateLoss();
        requireActivity().setTitle(R.string.qgis_feature_properties_title);
    }

    /**
     * Posts the row's layer name and id as a qgis_focus_feature result for whoever listens on the
     * activity's fragment manager, then pops this screen. The selected layer is synced first.
     */
    private void focusFeature(int index) {
        if (!ensureCurrentProject()) {
            return;
        }
        if (index < 0 || index >= features.size()) {
            return;
        }
        QgisFeatureRecord feature = features.get(index);
        syncSelectedLayer(feature.getLayerName());
        Bundle result = new Bundle();
        result.putString("layer_name", feature.getLayerName());
        result.putLong("feature_id", feature.getId());
        requireActivity().getSupportFragmentManager().setFragmentResult("qgis_focus_feature", result);
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Stores the feature's layer as the current project's selected layer. It does nothing when the
     * layer name, the session manager or the current project is missing.
     */
    private void syncSelectedLayer(@Nullable String featureLayerName) {
        if (featureLayerName == null || sessionManager == null) {
            return;
        }
        RtkProject currentProject = sessionManager.getCurrentProject();
        if (currentProject == null) {
            return;
        }
        sessionManager.setSelectedLayerName(currentProject, featureLayerName);
    }

    /**
     * Saves the new visibility for this project, layer and feature, and keeps the in-memory record
     * in step with the store. It then announces the change as a qgis_feature_visibility_changed
     * result carrying the layer name, id and new state.
     */
    private void toggleFeatureVisibility(@NonNull QgisFeatureRecord feature, boolean visible) {
        if (!ensureCurrentProject()) {
            return;
        }
        RtkProject currentProject = sessionManager.getCurrentProject();
        String projectPath = currentProject != null ? currentProject.getFilePath() : null;
        featureVisibilityPreferenceStore.setVisible(
                projectPath,
                feature.getLayerName(),
                feature.getId(),
                visible);
        feature.setVisibleOnMap(visible);
        Bundle result = new Bundle();
        result.putString("layer_name", feature.getLayerName());
        result.putLong("feature_id", feature.getId());
        result.putBoolean("feature_visible", visible);
        requireActivity().getSupportFragmentManager().setFragmentResult("qgis_feature_visibility_changed", result);
    }

    /**
     * Maps the four built-in layer names to their geometry-type labels. Null or any other name
     * gets the all-layers label.
     */
    private String formatLayerLabel(@Nullable String currentLayerName) {
        if ("rtk_lines".equals(currentLayerName)) {
            return getString(R.string.gis_type_line);
        }
        if ("rtk_polygons".equals(currentLayerName)) {
            return getString(R.string.gis_type_polygon);
        }
        if ("rtk_points".equals(currentLayerName)) {
            return getString(R.string.gis_type_point);
        }
        if ("rtk_track".equals(currentLayerName)) {
            return getString(R.string.gis_type_track);
        }
        return getString(R.string.qgis_feature_layer_all);
    }
}
