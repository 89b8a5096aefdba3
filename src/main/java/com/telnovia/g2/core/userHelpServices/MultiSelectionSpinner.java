package com.telnovia.g2.core.userHelpServices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that opens a multi-choice dialog instead of its popup. Its face shows the checked
 * items joined by ", ". Every change made in the dialog is reported to
 * preventiveScheduleFragment.updateSelectedClubContactTypes().
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

	public PreventiveScheduleFragment preventiveScheduleFragment;
	private String[] items = new String[0];
	private boolean[] selection = new boolean[0];
	private ArrayAdapter<String> faceAdapter;

	public MultiSelectionSpinner(Context context) {
		super(context);
		initFace(context);
	}

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFace(context);
	}

	private void initFace(Context context) {
		faceAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		super.setAdapter(faceAdapter);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selection[which] = isChecked;
		refreshFace();
		if (preventiveScheduleFragment != null)
			preventiveScheduleFragment.updateSelectedClubContactTypes();
	}

	@Override
	public boolean performClick() {
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items, selection, this)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return true;
	}

	/**
	 * Replaces the items and clears the checks. A null list gives an empty spinner.
	 */
	public void setItems(List<String> list) {
		items = list == null ? new String[0] : list.toArray(new String[list.size()]);
		selection = new boolean[items.length];
		refreshFace();
	}

	/**
	 * Checks the given item indexes; the others keep their state.
	 */
	public void setSelectionList(List<Integer> indexes) {
		for (Integer index : indexes)
			selection[index] = true;
		refreshFace();
	}

	/**
	 * Checks one item index. The face adapter holds one row, so nothing is passed to the super
	 * class.
	 */
	@Override
	public void setSelection(int index) {
		selection[index] = true;
		refreshFace();
	}

	/**
	 * Checked indexes in item order; empty when none is checked.
	 */
	public List<Integer> getSelectedIndicies() {
		List<Integer> selected = new ArrayList<Integer>();
		for (int i = 0; i < selection.length; i++)
			if (selection[i])
				selected.add(i);
		return selected;
	}

	private void refreshFace() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (selection[i]) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(items[i]);
			}
		}
		faceAdapter.clear();
		faceAdapter.add(sb.toString());
	}
}
