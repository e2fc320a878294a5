/*
 * Supplies rows for a list of feature records, showing a name (or "#id" when the name is blank), a
 * meta line of description and creation time, and a geometry label. An optional map-visibility
 * checkbox and settings button report through the two listener interfaces. The constructor keeps
 * the caller's list reference, so count and items reflect that list each time the adapter is
 * queried.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiContext;

import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class QgisFeatureListAdapter extends BaseAdapter {
    /**
     * Used only for string lookups in formatGeometryLabel; rows are inflated with the parent's
     * context.
     */
    @UiContext
    private final Context context;
    private final List<QgisFeatureRecord> features;
    private final boolean showSettings;
    @Nullable
    private final OnSettingsClickListener settingsClickListener;
    @Nullable
    private final OnVisibilityCheckedChangeListener visibilityCheckedChangeListener;

    public QgisFeatureListAdapter(@UiContext Context context,
                                  List<QgisFeatureRecord> features,
                                  boolean showSettings,
                                  @Nullable OnSettingsClickListener settingsClickListener,
                                  @Nullable OnVisibilityCheckedChangeListener visibilityCheckedChangeListener) {
        this.context = context;
        this.features = features;
        this.showSettings = showSettings;
        this.settingsClickListener = settingsClickListener;
        this.visibilityCheckedChangeListener = visibilityCheckedChangeListener;
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public QgisFeatureRecord getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are record ids, so an id follows the record rather than its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows carry the previous record's state, so every view below is reset on each
        // call, including visibility and listeners.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_qgis_feature_row, parent, false);
        }

        final QgisFeatureRecord record = getItem(position);
        TextView nameView = row.findViewById(R.id.qgis_feature_row_name);
        TextView metaView = row.findViewById(R.id.qgis_feature_row_meta);
        TextView typeView = row.findViewById(R.id.qgis_feature_row_type);
        CheckBox visibilityCheckbox = row.findViewById(R.id.qgis_feature_row_visible_checkbox);
        ImageButton settingsButton = row.findViewById(R.id.qgis_feature_row_settings);

        String name = record.getName();
        // Locale.US keeps the digits ASCII, so id 42 shows as "#42".
        nameView.setText(name == null || name.trim().isEmpty()
                ? String.format(Locale.US, "#%d", record.getId())
                : name);
        metaView.setText(formatMeta(record));
        typeView.setText(formatGeometryLabel(record.getGeometryType()));

        // The checkbox appears only when a listener was given and the record is an editable survey
        // feature.
        boolean showVisibility = visibilityCheckedChangeListener != null && record.isEditableSurveyFeature();
        // The listener is cleared before setChecked, so restoring a recycled row's checked state
        // doesn't fire a callback for this or the previous record.
        visibilityCheckbox.setOnCheckedChangeListener(null);
        visibilityCheckbox.setVisibility(showVisibility ? View.VISIBLE : View.GONE);
        if (showVisibility) {
            visibilityCheckbox.setChecked(record.isVisibleOnMap());
            visibilityCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                    visibilityCheckedChangeListener.onVisibilityChanged(record, isChecked));
        }

        settingsButton.setVisibility(showSettings ? View.VISIBLE : View.GONE);
        // Set to null when hidden or unwired, so a recycled row never keeps a click target for an
        // earlier record.
        settingsButton.setOnClickListener(showSettings && settingsClickListener != null
                ? v -> settingsClickListener.onSettingsClick(record)
                : null);

        return row;
    }

    private String formatMeta(QgisFeatureRecord record) {
        // A missing or unparseable created_at shows as "-"; otherwise the time is formatted in the
        // device's default date-time style.
        Long createdAtMillis = QgisFeatureAttributes.parseCreatedAt(record.getAttributes().get("created_at"));
        String dateText = createdAtMillis != null
                ? DateFormat.getDateTimeInstance().format(createdAtMillis)
                : "-";
        String description = record.getDescription();
        if (description == null || description.trim().isEmpty()) {
            return dateText;
        }
        // With a description the line reads, for example, "Manhole · " followed by the date text.
        return description.trim() + " \u00b7 " + dateText;
    }

    /**
     * Only LINESTRING and POLYGON get their own labels; any other value, including null, shows the
     * point label.
     */
    private String formatGeometryLabel(RtkProjectLayer.GeometryType geometryType) {
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING) {
            return context.getString(R.string.gis_type_line);
        }
        if (geometryType == RtkProjectLayer.GeometryType.POLYGON) {
            return context.getString(R.string.gis_type_polygon);
        }
        return context.getString(R.string.gis_type_point);
    }

    public interface OnSettingsClickListener {
        void onSettingsClick(QgisFeatureRecord record);
    }

    public interface OnVisibilityCheckedChangeListener {
        void onVisibilityChanged(QgisFeatureRecord record, boolean visible);
    }
}
