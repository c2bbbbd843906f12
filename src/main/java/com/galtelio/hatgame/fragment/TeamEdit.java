package com.galtelio.hatgame.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.galtelio.ClearableEditText;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.Team;

/**
 * Dialog to rename the team that its arguments hold under "Team". OK hands the name field to the
 * owner, which dismisses the dialog or shows the error on the field.
 */
public final class TeamEdit extends SherlockDialogFragment {
	public interface Owner {
		void saveTeamChange(Team team, TextView nameField, DialogFragment caller);
	}

	private Team team;
	private ClearableEditText nameField;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		team = (Team) getArguments().getSerializable(Team.class.getSimpleName());
		nameField = new ClearableEditText(getActivity());
		nameField.setText(team.getName());
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.TeamEdit_title)
			.setView(nameField)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set here rather than in the builder, so that OK does not close the dialog by itself.
		final AlertDialog dialog = (AlertDialog) getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((Owner) getActivity()).saveTeamChange(team, nameField, TeamEdit.this);
			}
		});
	}
}
