package com.galtelio.hatgame.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtelio.hatgame.PlayerNameView;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TimeView;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstTurnDriver;

/**
 * The infrastructure common to each turn play cycle
 */
public abstract class Turn extends SherlockFragment
	implements ConstGameMachine.TurnListener {
	
	private TextView scoreField;
	private PlayerNameView playerField;
	protected TimeView timeField;
	
	protected SoundPool sounds;
	private int passSound;
	private int guessSound;
	private int timeUpSound;
	private int roundOverSound;
	private int pauseSound;
	private int playSound;
	
	/**
	 * Updates the visual state to accommodate to the current turn machine
	 * 
	 * Called when a new turn is set or at other times depending on specific fragment
	 * implementation. Performs various ConstTurnMachine related textbox changes
	 * and draws interface elements according to the newly read turn machine's state.
	 * 
	 * @param newTurn the turn machine to based on which onscreen in-turn data is updated
	 */
	protected void handleNewTurn(ConstTurnDriver newTurn) {
		// Detaches from whatever getTurn() returns at the time of the call.
		ConstTurnDriver old = getTurn();
		if (old != null)
			old.removeListener(this);
		if (newTurn != null) {
			// Listen only while a view exists. Otherwise onViewCreated registers and onDestroyView
			// unregisters.
			if (getView() != null)
				newTurn.addListener(this);
			updatePlayPauseButton(newTurn.getState());
			// The fields are null before onViewCreated and after onDestroyView.
			if (playerField != null)
				playerField.setPlayer(newTurn.getPlayer());
			if (scoreField != null)
				scoreField.setText( String.valueOf( newTurn.getScore() ) );
			if (timeField != null)
				timeField.setTime(newTurn.getTime());
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A turn may not be set yet. In that case handleNewTurn registers the listener later.
		ConstTurnDriver turn = getTurn();
		if (turn != null) {
			turn.addListener(this);
		}
		playerField = (PlayerNameView) view.findViewById(R.id.Turn_field_player);
		assert(playerField != null);
		if (turn != null) {
			playerField.setPlayer(turn.getPlayer());
		}
		scoreField = (TextView) view.findViewById(R.id.Turn_field_score);
		assert(scoreField != null);
		timeField = (TimeView) view.findViewById(R.id.Turn_timer);
		if (turn != null) {
			timeField.setTime(turn.getTime());
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Returns the turn related to this Fragment
	 * 
	 * Implemented by classes deriving Turn to return the actual type of turn instance
	 * they use.
	 * 
	 * @return the turn whose actions this Turn object tracks
	 */
	protected abstract ConstTurnDriver getTurn();
	
	@Override
	public void onDestroyView() {
		// Requires a turn to be set by the time the view is destroyed.
		getTurn().removeListener(this);
		playerField = null;
		scoreField = null;
		timeField = null;
		super.onDestroyView();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Up to 4 sounds play at once. The pool lives from attach to detach.
		sounds = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		Context ctx = activity.getApplicationContext();
		// Loading is asynchronous, so a sound played before it finishes loading is not heard.
		passSound = sounds.load(ctx, R.raw.pass, 1);
		guessSound = sounds.load(ctx, R.raw.guess, 1);
		timeUpSound = sounds.load(ctx, R.raw.time_up, 1);
		roundOverSound = sounds.load(ctx, R.raw.round_over, 1);
		//play and pause share one sound
		pauseSound = sounds.load(ctx, R.raw.pause_play, 1);
		// Both ids point to the same loaded sample.
		playSound = pauseSound;
	}
	@Override
	public void onDetach() {
		// After detach the pool is released, so playSound must not be called.
		sounds.release();
		sounds = null;
		passSound = -1;
		guessSound = -1;
		timeUpSound = -1;
		roundOverSound = -1;
		pauseSound = -1;
		playSound = -1;
		super.onDetach();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs after onViewCreated, so scoreField is set. A turn must be set by now.
		scoreField.setText(String.valueOf(getTurn().getScore()));
		updatePlayPauseButton(getTurn().getState());
	}
	
	@Override
	public void onTimerTick(int remainingMS) {
		timeField.setTime(remainingMS);
	}

	@Override
	public void onTurnPlay() {
		updatePlayPauseButton(ConstGameMachine.TurnState.play);
		playSound(playSound);
	}
	
	@Override
	public void onTurnPause(long msRemaining) {
		updatePlayPauseButton(ConstGameMachine.TurnState.pause);
		timeField.setTime(msRemaining);
		playSound(pauseSound);
	}
	@Override
	public void onTurnFinish() {
		timeField.setTime(0L);
		updatePlayPauseButton(ConstGameMachine.TurnState.finished);
		playSound(timeUpSound);
	}

	@Override
	public void onPass() {
		playSound(passSound);
	}

	@Override
	public void onLastName() {}

	@Override
	public void onScorePoint(int newScore) {
		scoreField.setText( String.valueOf( newScore ) );
		// A point counted once the turn has finished plays the round-over sound instead of the
		// guess sound.
		if (getTurn().getState() == ConstGameMachine.TurnState.finished)
			playSound(roundOverSound);
		else
			playSound(guessSound);
	}

	@Override
	public void onUndoScorePoint(int newScore) {
		scoreField.setText( String.valueOf( newScore ) );
	}
	
	/**
	 * Shows the correct play/pause button and animates it for different turn states
	 */
	protected void updatePlayPauseButton(ConstGameMachine.TurnState ts) {
		// timeField is null without a view.
		if (getView() == null)
			return;
		LevelListDrawable ld = timeField.getPlayPause();
		// Except for ready, the drawable level equals the TurnState ordinal, so the levels must
		// follow the enum order. Ready uses a level chosen by the subclass.
		if (ts == ConstGameMachine.TurnState.ready) {
			ld.setLevel(getReadyLevel());
		}
		else
			ld.setLevel(ts.ordinal());
		//start the selected frame if it is animated
		Drawable child = ld.getCurrent();
		if (child instanceof AnimationDrawable) {
			AnimationDrawable ad = (AnimationDrawable) child;
			ad.start();
		}
	}
	
	private void playSound(int soundId) {
		// Full volume on both channels, priority 1, no loop, normal rate.
		sounds.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}
	
	/**
	 * Sets the turn this widget represents
	 * @param turn the turn to set
	 */
	public abstract void setTurn(ConstTurnDriver turn);
	
	/**
	 * Gets the play/pause view drawable level indicating the turn is not yet started
	 * @return the level of the drawable showing the "ready to start" state of the turn
	 */
	protected abstract int getReadyLevel();
}
