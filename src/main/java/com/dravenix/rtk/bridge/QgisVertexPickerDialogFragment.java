/*
 * Shows vertex labels as a single-choice alert dialog, preselected at the given position. On OK it
 * posts the choice as a qgis_vertex_pick fragment result on the parent fragment manager. Tapping a
 * row only updates the held choice, and Cancel posts nothing.
 */
package com.dravenix.rtk.bridge;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class QgisVertexPickerDialogFragment extends DialogFragment {
    private static final String ARG_LABELS = "labels";
    private static final String ARG_SELECTED_INDEX = "selected_index";

    /**
     * selectedIndex is a row position in labels, the scale the dialog preselects with, not the
     * value sent back.
     */
    public static QgisVertexPickerDialogFragment newInstance(@NonNull String[] labels, int selectedIndex) {
        QgisVertexPickerDialogFragment fragment = new QgisVertexPickerDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_LABELS, labels);
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] labels = args.getStringArray(ARG_LABELS);
        // A missing labels array gives an empty list.
        if (labels == null) {
            labels = new String[0];
        }
        String[] finalLabels = labels;
        // Mutable holder so the click listeners can share the current choice
        int[] selectedHolder = new int[]{args.getInt(ARG_SELECTED_INDEX, 0)};
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.gis_vertices)
                .setSingleChoiceItems(finalLabels, selectedHolder[0], (dialog, which) -> selectedHolder[0] = which)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Bundle result = new Bundle();
                    // Sends one less than the chosen row position: confirming the first row sends
                    // -1 and confirming the third sends 2.
                    result.putInt("vertex_index", selectedHolder[0] - 1);
                    getParentFragmentManager().setFragmentResult("qgis_vertex_pick", result);
                })
                .create();
    }
}
