/*
 * Shows a single-choice dialog over the labels of a BphPreset and reports results through two
 * abstract callbacks that a subclass supplies. onBphChosen fires when a row is confirmed with Ok
 * or a number is typed through Add. onPresetChanged fires after a successful add or delete. The
 * list and button listeners share selectedIndex, which holds the last clicked row. While it is -1
 * (nothing clicked), Ok and Delete do nothing.
 */
package com.sydazo.pendulumtuner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

public abstract class FrequencySelectorDialog {
	private final String logTag = FrequencySelectorDialog.class.getSimpleName();
	private Context context;
	private BphPreset preset;
	/**
	 * Kept across calls to show, so the row clicked last time starts out checked the next time.
	 */
	private Integer selectedIndex = -1;

	void addBph(int bph) {
		if (preset.addBph(bph))
			onPresetChanged(preset);
	}

	void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Select Target BPH");
		builder.setSingleChoiceItems(preset.toLabels(), selectedIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				});
		builder.setNegativeButton("Delete",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedIndex < 0) {
							return;
						}
						// The value is looked up by the checked row in the preset's current order.
						// removeBph refuses 0, 14400 and absent values, which leads to the toast.
						if (preset.removeBph(preset.get(selectedIndex))) {
							onPresetChanged(preset);
							dialog.dismiss();
						} else {
							Toast.makeText(context, "Can't delete",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedIndex < 0) {
							return;
						}
						int bph = preset.get(selectedIndex);
						onBphChosen(bph);
						dialog.dismiss();
					}
				});
		builder.setNeutralButton("Add", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog1, int which) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Add custom target BPH");
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				builder.setView(input);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A blank or out-of-range entry makes parseInt throw. The empty
								// catch then skips both addBph and onBphChosen, and the inner
								// dialog is still dismissed.
								try {
									int bph = Integer.parseInt(input.getText()
											.toString());
									addBph(bph);
									// The typed value is reported as chosen even when addBph found
									// it already present and left the preset unchanged.
									onBphChosen(bph);
								} catch (Exception ex) {
								}
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		builder.show();
	}

	FrequencySelectorDialog(Context context, BphPreset preset) {
		this.context = context;
		this.preset = preset;
	}

	abstract void onBphChosen(int bph);

	abstract void onPresetChanged(BphPreset value);
}
