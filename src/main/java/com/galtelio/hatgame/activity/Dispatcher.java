/*
 * Sends the app to the screen that matches the current game's round, and acts as the entry screen
 * that does this on launch. When the game was restored from the saved file, a dialog first asks
 * whether to keep it; otherwise it forwards at once with no animation. GameActivity also calls the
 * static dispatchMachine after game transitions.
 */
package com.galtelio.hatgame.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galtelio.hatgame.R;

public final class Dispatcher extends GameActivity {

	/**
	 * Picks the target from the round: setup goes to GameSetup, finished to GameResult, and any
	 * other round to GamePlay. Clearing the caller's machine first detaches its transit listener.
	 * The intent carries no machine, so the new screen loads it again from the Bluetooth group or
	 * the saved file.
	 */
	public static void dispatchMachine(GameActivity caller, int flags) {
		Class<?> target;
		switch (caller.getMachine().getRound()) {
		case setup:
			target = GameSetup.class;
			break;
		case finished:
			target = GameResult.class;
			break;
		default:
			target = GamePlay.class;
		}

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(caller.getApplicationContext(), target);
		intent.addFlags(flags);
		caller.setMachine(null, null);
		caller.finish();
		caller.startActivity(intent);
	}

	public static void dispatchMachine(GameActivity caller) {
		dispatchMachine(caller, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager brings back a dialog that was showing, so the choice
		// is only offered on first creation.
		if (savedInstanceState == null) {
			if (getSource() == Source.file) {
				DialogFragment dialog = new RestoreConfirmation();
				dialog.show(getSupportFragmentManager(), null);
			} else {
				dispatch(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
		}
	}

	final void dispatch() {
		dispatchMachine(this);
	}

	final void dispatch(int intentFlags) {
		dispatchMachine(this, intentFlags);
	}

	public static class RestoreConfirmation extends DialogFragment {

		final Dispatcher getDispatcher() {
			return (Dispatcher) getActivity();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.GameActivity_restore_title)
					.setMessage(R.string.GameActivity_restore_confirmation)
					.setNegativeButton(R.string.GameActivity_dont_restore, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							Dispatcher dispatcher = getDispatcher();
							// With a Bluetooth group the game is shared, so the group is stopped
							// with the game-over flag instead of abandoning and dispatching here.
							if (network != null) {
								network.stop(true);
								network = null;
							} else {
								dispatcher.abandon();
								dispatcher.dispatch();
							}
						}
					})
					.setPositiveButton(R.string.GameActivity_continue, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							getDispatcher().dispatch(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						}
					})
					.create();
		}

		// The DialogFragment is the dialog's cancel listener, so the cancel is handled here.
		// Cancelling keeps the restored game, as continuing does, but with the default animation.
		@Override public void onCancel(DialogInterface dialog) {
			getDispatcher().dispatch();
		}
	}
}
