/*
 * Builds a confirmation dialog for leaving a Bluetooth group. It offers two checkable options,
 * turning Bluetooth off and abandoning, and keeps the last choices in private shared preferences
 * named after this class. Staying only dismisses the dialog. Leaving saves both choices, stops the
 * group held by the ConnectedDevices fragment using the abandon choice, and disables the adapter
 * if that option is checked.
 */
package com.galtelio.hatgame.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.galtelio.hatgame.R;

public final class LeaveGroupDialog extends SherlockDialogFragment {
	
	SharedPreferences prefs;
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		prefs = getActivity().getSharedPreferences(LeaveGroupDialog.class.getName(), Context.MODE_PRIVATE);
		// Index 0 is disable_bluetooth and index 1 is abandon, matching the option array order and
		// the keys saved on leave.
		final boolean[] checked = new boolean[2];
		// Saved choices are restored only after Froyo; otherwise both options start unchecked.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			checked[0] = prefs.getBoolean("disable_bluetooth", false);
			checked[1] = prefs.getBoolean("abandon", false);
		}
		// The multi-choice listener is null because the dialog's list view tracks the checked
		// state itself, and it is read only when Leave is pressed.
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.LeaveGroupDialog_title)
			.setMultiChoiceItems(R.array.LeaveGroupDialog_options, checked, null)
			.setNegativeButton(R.string.LeaveGroupDialog_stay, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dismiss();
				}
			})
			.setPositiveButton(R.string.LeaveGroupDialog_leave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dlg, final int which) {
					//save [optional] decisions
					final SparseBooleanArray result = ((AlertDialog)dlg).getListView()
							.getCheckedItemPositions();
					
					// Positions that were never recorded in the SparseBooleanArray read as false.
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("disable_bluetooth", result.get(0));
					editor.putBoolean("abandon", result.get(1));
					editor.commit();

					dismiss();
					// A ConnectedDevices fragment must be registered under its simple class name
					// as its tag.
					final ConnectedDevices cd = (ConnectedDevices)getFragmentManager()
							.findFragmentByTag(ConnectedDevices.class.getSimpleName());
					cd.getBluetoothGroup().stop(result.get(1));
					if(result.get(0))
						BluetoothAdapter.getDefaultAdapter().disable();
				}
			})
			.create();
	}
}
