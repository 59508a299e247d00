/*
 * Shows a titled dialog of colour swatches built in code. newInstance packs every setting into the
 * fragment's arguments, and onCreateDialog sizes and lays out the swatches from them. Each swatch
 * reports its tap back here, and the dialog passes it on to the listener set through
 * setOnColorSelectedListener.
 */
package com.elnerix.askapp.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.GridLayout;

/**
 * A grid of colour swatches; a tap hands the colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

	public static final int SIZE_LARGE = 1;

	private static final String KEY_TITLE_ID = "title_id";
	private static final String KEY_COLORS = "colors";
	private static final String KEY_SELECTED_COLOR = "selected_color";
	private static final String KEY_COLUMNS = "columns";
	private static final String KEY_SIZE = "size";

	private ColorPickerSwatch.OnColorSelectedListener mListener;

	/**
	 * The settings go in the arguments so the platform can rebuild the dialog with them. The
	 * listener is not among them and has to be set again on a rebuilt dialog.
	 */
	public static ColorPickerDialog newInstance(int titleResId, int[] colors,
			int selectedColor, int columns, int size) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt(KEY_TITLE_ID, titleResId);
		args.putIntArray(KEY_COLORS, colors);
		args.putInt(KEY_SELECTED_COLOR, selectedColor);
		args.putInt(KEY_COLUMNS, columns);
		args.putInt(KEY_SIZE, size);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int columns = args.getInt(KEY_COLUMNS);
		// Each column takes a swatch and two margins of an eighth of it, and the grid's padding
		// two more; the swatches shrink so that all columns fit in four fifths of the screen's
		// width, which the dialog's frame leaves free.
		int swatchSize = (int) Math.min(
				metrics.density * (args.getInt(KEY_SIZE) == SIZE_LARGE ? 64 : 48),
				metrics.widthPixels * 0.8f / (columns * 1.25f + 0.25f));
		// For a screen 1080 px wide at density 3 with four large columns, min(192, 864 / 5.25 =
		// 164.6) gives 164 and margins of 20; 4 × 204 + 40 = 856, which fits in 864.
		int margin = swatchSize / 8;

		GridLayout grid = new GridLayout(getActivity());
		grid.setColumnCount(columns);
		grid.setPadding(margin, margin, margin, margin);
		for (int color : args.getIntArray(KEY_COLORS)) {
			ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color,
					color == args.getInt(KEY_SELECTED_COLOR), this);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = swatchSize;
			params.height = swatchSize;
			params.setMargins(margin, margin, margin, margin);
			grid.addView(swatch, params);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt(KEY_TITLE_ID)).setView(grid).create();
	}

	@Override
	public void onColorSelected(int color) {
		if (mListener != null) {
			mListener.onColorSelected(color);
		}
		// The dialog closes even when no listener is set.
		dismiss();
	}
}
