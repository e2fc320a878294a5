/*
 * Builds and shows a single-choice dialog of radio buttons, one per predefined item plus, when
 * allowed, a "Custom" entry whose text box appears only while that entry is checked. The
 * constructor and setCustomValue fix the inputs, and each show() call builds a fresh view tree
 * from them. The initial check goes to selectedIndex when it is in range, otherwise to the custom
 * entry if a custom value was preset. Pressing OK reports either the index and text of the checked
 * item or a non-empty custom string to the listener; Cancel and an empty custom entry report
 * nothing.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

/**
 * 自定义下拉选择对话框（支持自定义输入）
 */
public class CustomSpinnerDialog {
	private Context context;
	private String title;
	private String[] items;
	/**
	 * Index into items to check when the dialog opens; any value outside 0..items.length-1 leaves
	 * no predefined item checked.
	 */
	private int selectedIndex;
	private boolean allowCustom;
	private OnItemSelectedListener listener;
	/**
	 * Preset text for the custom entry; null means none. Only setCustomValue writes it, so typing
	 * in the dialog does not change it.
	 */
	private String customValue;

	public CustomSpinnerDialog(Context context, String title, String[] items, 
			int selectedIndex, boolean allowCustom, OnItemSelectedListener listener) {
		this.context = context;
		this.title = title;
		this.items = items;
		this.selectedIndex = selectedIndex;
		this.allowCustom = allowCustom;
		this.listener = listener;
	}

	/**
	 * Receives the OK result: at most one of the two methods is called per confirmation, and
	 * neither is called if nothing is checked or the custom text is empty.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(int position, String value);
		void onCustomValueSelected(String value);
	}

	public void show() {
		// Load custom fonts
		Typeface semiboldFont = ResourcesCompat.getFont(context, R.font.barlow_semibold);
		Typeface regularFont = ResourcesCompat.getFont(context, R.font.barlow_regular);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		// Create layout with RadioButtons
		android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
		layout.setOrientation(android.widget.LinearLayout.VERTICAL);
		// This padding and the 24 margins below are in pixels, while setTextSize(16) is in sp, its
		// default unit.
		layout.setPadding(32, 16, 32, 16);

		// Create RadioGroup
		android.widget.RadioGroup radioGroup = new android.widget.RadioGroup(context);
		android.widget.LinearLayout.LayoutParams radioGroupParams = 
			new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		radioGroup.setLayoutParams(radioGroupParams);

		// Add predefined options
		int[] radioButtonIds = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			android.widget.RadioButton radioButton = new android.widget.RadioButton(context);
			radioButton.setText(items[i]);
			radioButton.setTextSize(16);
			if (regularFont != null) {
				radioButton.setTypeface(regularFont);
			}
			// Generated IDs are recorded by position so the OK handler can map the checked ID back
			// to its index in items.
			radioButtonIds[i] = View.generateViewId();
			radioButton.setId(radioButtonIds[i]);
			
			// Add vertical spacing between radio buttons
			android.widget.RadioGroup.LayoutParams rbParams = 
				new android.widget.RadioGroup.LayoutParams(
					android.widget.RadioGroup.LayoutParams.MATCH_PARENT,
					android.widget.RadioGroup.LayoutParams.WRAP_CONTENT);
			rbParams.setMargins(0, 24, 0, 24); // left, top, right, bottom margins
			radioButton.setLayoutParams(rbParams);
			
			radioGroup.addView(radioButton);
		}

		// Add custom option (RadioButton + EditText)
		int customRadioButtonId = -1;
		EditText customValueEditText = null;
		// A one-element array lets the anonymous TextWatcher below reach the button, because an
		// inner class can only capture effectively final locals.
		final android.widget.RadioButton[] customRadioButton = new android.widget.RadioButton[1];
		if (allowCustom) {
			customRadioButton[0] = new android.widget.RadioButton(context);
			customRadioButtonId = View.generateViewId();
			customRadioButton[0].setId(customRadioButtonId);
			customRadioButton[0].setText("Custom");
			customRadioButton[0].setTextSize(16);
			if (regularFont != null) {
				customRadioButton[0].setTypeface(regularFont);
			}
			
			// Add vertical spacing for custom radio button
			android.widget.RadioGroup.LayoutParams customRbParams = 
				new android.widget.RadioGroup.LayoutParams(
					android.widget.RadioGroup.LayoutParams.MATCH_PARENT,
					android.widget.RadioGroup.LayoutParams.WRAP_CONTENT);
			customRbParams.setMargins(0, 24, 0, 24); // left, top, right, bottom margins
			customRadioButton[0].setLayoutParams(customRbParams);
			
			radioGroup.addView(customRadioButton[0]);

			// Add custom value input (initially hidden)
			customValueEditText = new EditText(context);
			android.widget.LinearLayout.LayoutParams editTextParams = 
				new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			customValueEditText.setLayoutParams(editTextParams);
			// Stays hidden until the custom entry is checked; the checked-change listener below
			// toggles it.
			customValueEditText.setVisibility(View.GONE);
			if (regularFont != null) {
				customValueEditText.setTypeface(regularFont);
			}
			layout.addView(customValueEditText);

			// Show/hide custom input based on selection
			final EditText finalCustomValueEditText = customValueEditText;
			final int finalCustomRadioButtonId = customRadioButtonId;
			// This listener is installed only when a custom entry exists; otherwise checking a
			// predefined item has no extra effect.
			radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
				if (checkedId == finalCustomRadioButtonId) {
					finalCustomValueEditText.setVisibility(View.VISIBLE);
					finalCustomValueEditText.setEnabled(true);
				finalCustomValueEditText.requestFocus();
					// Restore custom value if exists
					if (customValue != null) {
						finalCustomValueEditText.setText(customValue);
					}
				} else {
					finalCustomValueEditText.setVisibility(View.GONE);
					finalCustomValueEditText.setEnabled(false);
				}
			});
			
			// Update RadioButton text to show custom value
			customValueEditText.addTextChangedListener(new android.text.TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void afterTextChanged(android.text.Editable s) {
					// Update RadioButton text to show entered value
					if (!s.toString().isEmpty()) {
						customRadioButton[0].setText("Custom: " + s.toString());
					} else {
						customRadioButton[0].setText("Custom");
					}
				}
			});
		}

		// Add RadioGroup as first child
		layout.addView(radioGroup, 0);

		// Select the appropriate item
		if (selectedIndex >= 0 && selectedIndex < items.length) {
			radioGroup.check(radioButtonIds[selectedIndex]);
		} else if (allowCustom && customValue != null) {
			radioGroup.check(customRadioButtonId);
			if (customValueEditText != null) {
				customValueEditText.setVisibility(View.VISIBLE);
				customValueEditText.setEnabled(true);
				customValueEditText.setText(customValue);
			}
		}

		// Store references for use in button handlers
		final EditText finalCustomValueEditText = customValueEditText;
		final int finalCustomRadioButtonId = customRadioButtonId;
		
		builder.setView(layout)
			.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
				int checkedId = radioGroup.getCheckedRadioButtonId();
				// The allowCustom test matters because without a custom entry its ID is -1. That
				// is also what getCheckedRadioButtonId returns when nothing is checked, and the
				// EditText would then be null.
				if (checkedId == finalCustomRadioButtonId && allowCustom) {
					String value = finalCustomValueEditText.getText().toString();
					if (!value.isEmpty()) {
						listener.onCustomValueSelected(value);
					}
				} else {
					// Find predefined item
					for (int i = 0; i < radioButtonIds.length; i++) {
						if (radioButtonIds[i] == checkedId) {
							listener.onItemSelected(i, items[i]);
							break;
						}
					}
				}
			})
			.setNegativeButton(context.getString(R.string.cancel), null);

		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Set fonts on the dialog views after show()
		if (semiboldFont != null) {
			// Set title font
			android.widget.TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
			if (titleView != null) {
				titleView.setTypeface(semiboldFont);
			}
			
			// Set button fonts (semibold)
			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setTypeface(semiboldFont);
			}
			Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setTypeface(semiboldFont);
			}
		}
	}

	/**
	 * Takes effect on the next show(). The value is read when show() picks the initial check and
	 * again each time the custom entry gets checked.
	 */
	public void setCustomValue(String customValue) {
		this.customValue = customValue;
	}
}
