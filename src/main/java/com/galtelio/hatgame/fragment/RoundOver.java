package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.ConstGameMachine;

/**
 * @brief The screen shown to the user after a round of game completes
 * 
 * Shows the turn's score and, if the player is not local, a message
 * naming the player instead of the ready button
 *
 */
public class RoundOver extends SherlockFragment {
	/**
	 * Must be set through setTurn before onStart, which reads it without a null check.
	 */
	ConstGameMachine.ConstRoundMachine.ConstTurnMachine tm;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_round_over, container, false);
		return result;
	}
	/**
	 * Sets the turn whose results are shown
	 * @param tm the turn to take info from
	 */
	public void setTurn(ConstGameMachine.ConstRoundMachine.ConstTurnMachine tm) {
		this.tm = tm;
	}

	@Override
	public void onStart() {
		// In onStart the view from onCreateView exists, so getView() is non-null here.
		TextView scoreField = (TextView) getView().findViewById(R.id.score);
		scoreField.setText(String.valueOf(tm.getScore()));
		// For a turn not played on this device, the message names the player and the ready button
		// is removed.
		if (!tm.isLocal()) {
			TextView message = (TextView) getView().findViewById(R.id.RoundOver_you_scored);
			message.setText(getResources().getString(
					R.string.RoundOver_he_scored,
					tm.getPlayer().getName()));
			getView().findViewById(R.id.ready).setVisibility(View.GONE);
		}
		super.onStart();
	}
}
