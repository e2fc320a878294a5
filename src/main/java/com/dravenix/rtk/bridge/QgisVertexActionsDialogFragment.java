/*
 * Lists the vertex action labels the caller supplies in an alert dialog. The tapped label goes out
 * as a qgis_vertex_action fragment result on the parent fragment manager. Cancel sends nothing.
 */
package com.dravenix.rtk.bridge;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class QgisVertexActionsDialogFragment extends DialogFragment {
    private static final String ARG_ACTIONS = "actions";

    public static QgisVertexActionsDialogFragment newInstance(@NonNull String[] actions) {
        QgisVertexActionsDialogFragment fragment = new QgisVertexActionsDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_ACTIONS, actions);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String[] actions = requireArguments().getStringArray(ARG_ACTIONS);
        // A missing array gives an empty list.
        if (actions == null) {
            actions = new String[0];
        }
        String[] finalActions = actions;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.gis_vertices)
                .setItems(finalActions, (dialog, which) -> {
                    // Ignores positions outside the array. The result carries the label text
                    // itself, so the receiver must compare it against the same strings it passed
                    // in.
                    if (which < 0 || which >= finalActions.length) {
                        return;
                    }
                    Bundle result = new Bundle();
                    result.putString("vertex_action", finalActions[which]);
                    getParentFragmentManager().setFragmentResult("qgis_vertex_action", result);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
