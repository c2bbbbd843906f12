package com.galtelio.hatgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.hatgame.PlayerNameView;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TeamAdapter;
import com.galtelio.hatgame.activity.GamePlay;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.TurnDriver;

/**
 * The interface for the state of the game when a turn is over, showing
 * the previous turn's result and the next player.
 *
 */
public final class TurnOver extends SherlockFragment implements ConstGameMachine.TurnListener {
	//the previous turn
	private ConstGameMachine.ConstRoundMachine.ConstTurnMachine prev;
	/**
	 * Both fields must be set through setState before onStart.
	 */
	private ConstPlayer nextPlayer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_turn_over, container, false);
		
		// The click handler needs prev to be a TurnDriver whenever the undo button is visible.
		View undo = result.findViewById(R.id.undo);
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// take the last guessed name back
				((TurnDriver) prev).undoGuessName();
				//hide the undo button
				v.setVisibility(View.GONE);
				// The name and its label are hidden together with the button, matching the state
				// onStart sets when there is nothing to undo.
				View lastGuessed = getView().findViewById(R.id.TurnOver_last_guessed);
				TextView nameField = (TextView) getView().findViewById(R.id.TurnOver_field_name);
				lastGuessed.setVisibility(View.GONE);
				nameField.setVisibility(View.GONE);
			}
		});
		return result;
	}
	@Override
	public void onStart() {
		// The help menu appears only after a describe-round turn.
		setHasOptionsMenu(prev.getRound() == ConstGameMachine.GameState.describe);
		updateScore();
		PlayerNameView prevPlayer = (PlayerNameView) getView().findViewById(R.id.TurnOver_previous);
		prevPlayer.setPlayer(prev.getPlayer());
		PlayerNameView nextView = (PlayerNameView) getView().findViewById(R.id.TurnOver_next);
		nextView.setPlayer(nextPlayer);
		ListView playerList = (ListView) getView().findViewById(R.id.player_list);
		// The list shows the members of the next player's team.
		playerList.setAdapter(new TeamAdapter(nextPlayer.getTeam()));
		View lastGuessed = getView().findViewById(R.id.TurnOver_last_guessed);
		TextView nameField = (TextView) getView().findViewById(R.id.TurnOver_field_name);
		View undo = getView().findViewById(R.id.undo);
		String lastName = prev.getPreviousGuessedName();
		// The name, its label and undo are shown only for a local turn with a guessed name.
		// Otherwise all three are hidden.
		if (lastName != null && prev.isLocal())
			nameField.setText(lastName);
		else {
			lastGuessed.setVisibility(View.GONE);
			nameField.setVisibility(View.GONE);
			undo.setVisibility(View.GONE);
		}
		// Listening only while started keeps the score text current after an undo. The listener is
		// removed in onStop.
		prev.addListener(this);
		super.onStart();
	}
	
	@Override
    public void onStop() {
		prev.removeListener(this);
		super.onStop();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.turn_help) {
			GamePlay act = (GamePlay) getActivity();
			act.showTutorial();
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.next_player, menu);
	}

    /**
     * Updates the score field with the previous turn's score.
     * 
     * The field uses the 'you scored' phrasing if the turn was played
     * on this device and names the player otherwise.
     */
	private void updateScore() {
		TextView score = (TextView) getView().findViewById(R.id.TurnOver_score);
		// TurnOver_you_scored takes the score. TurnOver_he_scored takes the name, then the score.
		if (prev.isLocal())
			score.setText(
					this.getResources().getString(
							R.string.TurnOver_you_scored, 
							prev.getScore()));
		else
			score.setText(
						this.getResources().getString(
								R.string.TurnOver_he_scored,
								prev.getPlayer().getName(),
								prev.getScore()));
	}
	
	/**
	 * Sets the turn state this fragment shows
	 * @param constTurnMachine the turn struct this fragment is going to pull its values from
	 * @param next the next player
	 */
	public void setState(ConstGameMachine.ConstRoundMachine.ConstTurnMachine constTurnMachine, ConstPlayer next) {
		prev = constTurnMachine;
		nextPlayer = next;
	}

	@Override
	public void onTimerTick(int msRemaining) {}
	@Override
	public void onTurnPlay() {}
	@Override
	public void onTurnPause(long msRemaining) {}
	@Override
	public void onTurnFinish() {}
	@Override
	public void onPass() {}
	@Override
	public void onLastName() {}
	/**
	 * The text is rebuilt from prev rather than from newScore, so both phrasings stay correct.
	 */
	@Override
	public void onScorePoint(int newScore) {updateScore();}
	@Override
	public void onUndoScorePoint(int newScore) {updateScore();}
}
