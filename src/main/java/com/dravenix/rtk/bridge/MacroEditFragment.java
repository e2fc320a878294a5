/*
 * Edits one stored macro, chosen by its index in the list that MacroUtils.loadMacros returns. When
 * the view is created, the name, value, comment, text or hex mode, send or insert action and
 * repeat flag are filled in from that macro. The Save menu action builds a new MacroCommand from
 * the current widget state, writes it back through MacroUtils.updateMacro at the same index and
 * then pops this fragment off the back stack.
 */
package com.dravenix.rtk.bridge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.utils.MacroUtils;
import com.dravenix.rtk.bridge.utils.MacroUtils.MacroCommand;

import java.util.List;

public class MacroEditFragment extends Fragment {
    private static final String ARG_BUTTON_INDEX = "button_index";
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int buttonIndex;

    private TextView commentEdit;
    private EditText nameEdit;
    private EditText valueEdit;
    private RadioGroup editModeGroup;
    private RadioGroup actionGroup;
    private CheckBox repeatCheck;

    /**
     * The index is stored in the arguments Bundle rather than passed to a constructor, so it is
     * still available when the fragment is recreated.
     */
    public static MacroEditFragment newInstance(int buttonIndex) {
        MacroEditFragment fragment = new MacroEditFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BUTTON_INDEX, buttonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            buttonIndex = getArguments().getInt(ARG_BUTTON_INDEX);
        }
        setHasOptionsMenu(true);
        requireActivity().setTitle(R.string.title_macro_edit);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_macro_edit, container, false);

        commentEdit = view.findViewById(R.id.macro_comment);
        nameEdit = view.findViewById(R.id.macro_name);
        valueEdit = view.findViewById(R.id.macro_value);
        editModeGroup = view.findViewById(R.id.edit_mode_group);
        actionGroup = view.findViewById(R.id.action_group);
        repeatCheck = view.findViewById(R.id.repeat_check);

        // Runs only after every widget above has been looked up, because loadMacro writes into all
        // of them.
        loadMacro();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the host, leaving Save as the only action.
        menu.clear();
        menu.add(Menu.NONE, R.id.macro_save, 0, "Save")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.macro_save) {
            // saveMacro reads the widgets, so it runs before popBackStack removes this fragment.
            saveMacro();
            getParentFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadMacro() {
        List<MacroCommand> macros = MacroUtils.loadMacros(requireContext());
        // An index outside the loaded list leaves the form as the layout supplied it, yet Save
        // still calls updateMacro with that index.
        if (buttonIndex < 0 || buttonIndex >= macros.size())
            return;

        MacroCommand cmd = macros.get(buttonIndex);
        nameEdit.setText(cmd.getName());
        valueEdit.setText(cmd.getCmd());
        commentEdit.setText(cmd.getComment());

        // Exactly one radio in each group is checked from the macro, so saveMacro later reads a
        // definite choice.
        if (cmd.isHex()) {
            editModeGroup.check(R.id.radio_hex);
        } else {
            editModeGroup.check(R.id.radio_text);
        }

        if (cmd.isSend()) {
            actionGroup.check(R.id.radio_send);
        } else {
            actionGroup.check(R.id.radio_insert);
        }

        repeatCheck.setChecked(cmd.isRepeat());
    }

    private void saveMacro() {
        // Hex mode is saved only when the hex radio is checked; any other state, including none
        // checked, saves as text. The send action likewise needs radio_send to be checked.
        MacroCommand updated = new MacroCommand(
                nameEdit.getText().toString(),
                editModeGroup.getCheckedRadioButtonId() == R.id.radio_hex,
                valueEdit.getText().toString(),
                commentEdit.getText().toString());
        updated.setSend(actionGroup.getCheckedRadioButtonId() == R.id.radio_send);
        updated.setRepeat(repeatCheck.isChecked());

        MacroUtils.updateMacro(requireContext(), buttonIndex, updated);
    }
}
