package com.galtelio.hatgame.tutorial;

import android.content.res.Resources;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.TurnDriver;

import java.io.Serializable;

/**
 * A {@link TurnDriver} implementation, specific for the tutorial. It emulates the behavior of a
 * real {@link TurnDriver} where correct Hat Game rules are supposed to be used.
 */
final class FakeTurn implements TurnDriver, Serializable {
	/** An enumeration of the steps possible during the turn */
	public enum TutorialStep {
		/**
		 * The order is load-bearing. next() advances by ordinal, and TutorialText picks its text
		 * by the same ordinal, so reordering or inserting a constant changes both the flow and the
		 * text shown.
		 */
		intro, name, pass, pass_again, pause, turn_end
	}

	/** The values of the words used for the tutorial as hard names */
	private static final int HARD_NAME1 = R.string.TurnTutorial_example_name_hard1, HARD_NAME2 = R.string.TurnTutorial_example_name_hard2;
	/** The value of the word used for the tutorial as easy name */
	private static final int EASY_NAME = R.string.TurnTutorial_example_name_easy;

	/** The resources for the turn driver to access localized resources */
	transient Resources resources;

	/** The player whose turn it is */
	private ConstPlayer player;

	/** The current step in the turn. */
	private TutorialStep step;

	/**
	 * The text fragment notified about the progress of the turn; may be {@code null}.
	 * 
	 * @see #next()
	 */
	transient TutorialText text;

	/**
	 * A new turn driver for the given player, starting at the first step of the tutorial.
	 */
	FakeTurn(final ConstPlayer player, final Resources resources) {
		assert player != null;
		assert resources != null;

		step = TutorialStep.intro;

		this.player = player;
		this.resources = resources;
	}

	/**
	 * Proceeds the turn a step further giving the impression of an in-game time flow. If the
	 * {@linkplain #text} object is bound, also propagates the change in the state to the GUI.
	 */
	private void next() {
		// turn_end is the last constant, so this guard keeps the ordinal + 1 lookup inside
		// values(). Once the turn ends, further calls leave the step unchanged.
		if (step != TutorialStep.turn_end) {
			step = TutorialStep.values()[step.ordinal() + 1];
		}

		if (text != null) {
			text.setText(step);
		}
	}

	@Override
	public void addListener(final ConstGameMachine.TurnListener listener)
		  throws IllegalStateException {
		// listeners are not used in the tutorial
	}

	@Override
	public void removeListener(final ConstGameMachine.TurnListener listener)
		  throws IllegalStateException {
		// listeners are not used in the tutorial
	}

	/**
	 * Only intro reports ready and only turn_end reports finished; every step between them counts
	 * as play.
	 */
	@Override
	public ConstGameMachine.TurnState getState() {
		switch (step) {
			case intro:
				return ConstGameMachine.TurnState.ready;

			case turn_end:
				return ConstGameMachine.TurnState.finished;

			default:
				return ConstGameMachine.TurnState.play;
		}
	}

	@Override
	public ConstPlayer getPlayer() {
		return player;
	}

	@Override
	public String getPassedName() {
		if (step == TutorialStep.pass_again) {
			return resources.getString(HARD_NAME1);

		} else if (step == TutorialStep.pause) {
			return resources.getString(HARD_NAME2);

		} else {
			return null;
		}
	}

	@Override
	public String getPreviousGuessedName() {
		switch (step) {
			case intro:
			case name:
				return null;

			case pass:
				return resources.getString(EASY_NAME);

			case pass_again:
				return resources.getString(EASY_NAME);

			case pause:
				return resources.getString(EASY_NAME);

			case turn_end:
				return resources.getString(EASY_NAME);

			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * The value 60 * 1000 = 60000 is the same in every step, so the clock never runs down.
	 */
	@Override
	public long getTime()
		  throws IllegalStateException {
		return 60 * 1000;
	}

	@Override
	public int getScore() {
		switch (step) {
			case intro:
			case name:
				return 0;

			case pass:
			case pass_again:
			case pause:
			case turn_end:
				return 1;

			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public String startTurn()
		  throws IllegalStateException {
		if (step != TutorialStep.intro) {
			throw new IllegalStateException();
		}

		next();

		return resources.getString(EASY_NAME);
	}

	@Override
	public String guessName()
		  throws IllegalStateException {
		// Only the name step advances. Later steps return null and keep the score at 1.
		switch (step) {
			case intro:
				throw new IllegalStateException();

			case name:
				next();

				return resources.getString(HARD_NAME1);

			default:
				return null;
		}
	}

	@Override
	public void undoGuessName() {
	}

	@Override
	public boolean canPass() {
		return step != TutorialStep.turn_end;
	}

	@Override
	public String pass()
		  throws IllegalStateException {
		// At the name step the easy name is returned without advancing. At the pause step this
		// stays null.
		String name = null;

		switch (step) {
			case intro:
				throw new IllegalStateException();

			case name:
				name = resources.getString(EASY_NAME);
				break;

			case pass:
				next();

				name = resources.getString(HARD_NAME2);
				break;

			case pass_again:
				next();

				name = resources.getString(HARD_NAME1);
				break;

			case turn_end:
				throw new IllegalStateException();

			default:
		}

		return name;
	}

	@Override
	public void pause()
		  throws IllegalStateException {
		// Only the pause step advances; other play steps ignore the call.
		switch (step) {
			case intro:
			case turn_end:
				throw new IllegalStateException();

			case pause:
				next();
				break;

			default:
		}
	}
}
