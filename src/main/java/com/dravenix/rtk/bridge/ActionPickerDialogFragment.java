/*
 * Shows a titled dialog with one icon-and-label button per action, built from parallel arrays kept
 * in the argument bundle. The choice is reported to the parent fragment manager as a fragment
 * result under the caller's request key. Tapping an enabled button sends its action id and
 * dismisses the dialog. The Cancel button or cancelling the dialog sends a cancelled flag instead,
 * and the resultDispatched flag keeps a cancel from following a result that was already sent.
 */
package com.dravenix.rtk.bridge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ActionPickerDialogFragment extends DialogFragment {
    /**
     * A result bundle holds either an action id, on selection, or a true boolean under
     * RESULT_CANCELLED, so a listener can tell the outcomes apart by which key is present.
     */
    public static final String RESULT_ACTION_ID = "action_id";
    public static final String RESULT_CANCELLED = "cancelled";

    private static final String ARG_TITLE = "title";
    private static final String ARG_REQUEST_KEY = "request_key";
    private static final String ARG_ACTION_IDS = "action_ids";
    private static final String ARG_LABELS = "labels";
    private static final String ARG_ICONS = "icons";
    private static final String ARG_ENABLED = "enabled";

    /**
     * Set once any result has gone out. The cancel path can be reached from both the Cancel button
     * and onCancel, and this flag makes it send nothing after a selection or an earlier cancel.
     */
    private boolean resultDispatched;

    public static ActionPickerDialogFragment newInstance(
            String title,
            String requestKey,
            String[] actionIds,
            CharSequence[] labels,
            int[] iconResIds,
            boolean[] enabled
    ) {
        // The arrays are matched by index, so actionIds[i], labels[i], iconResIds[i] and
        // enabled[i] describe one button. Keeping them in the arguments lets the fragment rebuild
        // the dialog after it is recreated.
        ActionPickerDialogFragment fragment = new ActionPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_REQUEST_KEY, requestKey);
        args.putStringArray(ARG_ACTION_IDS, actionIds);
        args.putCharSequenceArray(ARG_LABELS, labels);
        args.putIntArray(ARG_ICONS, iconResIds);
        args.putBooleanArray(ARG_ENABLED, enabled);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String title = args.getString(ARG_TITLE, "");
        String requestKey = args.getString(ARG_REQUEST_KEY, "");
        String[] actionIds = args.getStringArray(ARG_ACTION_IDS);
        CharSequence[] labels = args.getCharSequenceArray(ARG_LABELS);
        int[] iconResIds = args.getIntArray(ARG_ICONS);
        boolean[] enabled = args.getBooleanArray(ARG_ENABLED);

        // A missing array becomes an empty one, which gives a dialog with no buttons instead of a
        // crash.
        if (actionIds == null) {
            actionIds = new String[0];
        }
        if (labels == null) {
            labels = new CharSequence[0];
        }
        if (iconResIds == null) {
            iconResIds = new int[0];
        }
        if (enabled == null) {
            enabled = new boolean[0];
        }

        View content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_action_picker, null, false);
        LinearLayout grid = content.findViewById(R.id.action_picker_grid);
        // The shortest array sets the button count, and extra entries in longer arrays are
        // ignored. For example, 4 ids, 4 labels, 3 icons and 4 flags give 3 buttons.
        int count = Math.min(
                Math.min(actionIds.length, labels.length),
                Math.min(iconResIds.length, enabled.length)
        );

        for (int i = 0; i < count; i++) {
            View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_action_picker_button, grid, false);
            ImageView icon = item.findViewById(R.id.action_picker_item_icon);
            TextView label = item.findViewById(R.id.action_picker_item_label);
            icon.setImageResource(iconResIds[i]);
            label.setText(labels[i]);

            boolean itemEnabled = enabled[i];
            item.setEnabled(itemEnabled);
            // Disabled items stay visible but are dimmed to 45% opacity and get no click listener.
            item.setAlpha(itemEnabled ? 1f : 0.45f);
            if (itemEnabled) {
                final String actionId = actionIds[i];
                item.setOnClickListener(v -> {
                    // Marked before the result is sent, so any later cancel path sends nothing.
                    resultDispatched = true;
                    Bundle result = new Bundle();
                    result.putString(RESULT_ACTION_ID, actionId);
                    getParentFragmentManager().setFragmentResult(requestKey, result);
                    dismissAllowingStateLoss();
                });
            }
            grid.addView(item);
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(content)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dispatchCancelledResult())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Sets the width to two thirds of the screen and keeps the current height; for example, a
        // 1080 px wide display gives 720. This is done in onStart because the dialog's window
        // exists only by then.
        int width = requireContext().getResources().getDisplayMetrics().widthPixels * 2 / 3;
        window.setLayout(width, window.getAttributes().height);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Covers cancelling by back press or an outside touch, which do not go through the
        // negative button.
        dispatchCancelledResult();
    }

    private void dispatchCancelledResult() {
        if (resultDispatched) {
            return;
        }
        resultDispatched = true;
        // With no arguments or an empty request key, the flag is still set but no result is sent.
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String requestKey = args.getString(ARG_REQUEST_KEY, "");
        if (requestKey.isEmpty()) {
            return;
        }
        Bundle result = new Bundle();
        result.putBoolean(RESULT_CANCELLED, true);
        getParentFragmentManager().setFragmentResult(requestKey, result);
    }
}
