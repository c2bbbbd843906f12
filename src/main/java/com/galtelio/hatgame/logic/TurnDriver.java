package com.galtelio.hatgame.logic;

/**
 * A subclass of ConstTurnDriver which allows control over the state of the game. This is the
 * context in which a TurnMachine has to work. To the outside, it appears that mutation is
 * effectively possible at any point in the turn state machine's life cycle, but what really
 * happens to change a type-state from one to another is made external (so cyclic dependencies can
 * be broken).
 * 
 * TL;DR the player changing state without the machine changing type-state is NOT data corruption.
 */
public interface TurnDriver extends ConstTurnDriver {
	/**
	 * Starts the turn
	 * 
	 * @require The turn is in one of two states, pause and ready. 
	 * @ensure getState() == TurnState.play
	 * @return The first name that the player is to guess
	 */
	String startTurn() throws IllegalStateException;
	
	/**
	 * Pauses the turn.
	 * 
	 * @require state is TurnState.play
	 * @ensure getState() == TurnState.pause
	 */
	void pause() throws IllegalStateException;
	
	/**
	 * Moves beyond the current name. This causes the current name to be pushed either to the
	 * deck, or to the passedName set, depending on if there is a passedName.
	 * 
	 * 	@return The next name that should be displayed
	 */
	public String pass() throws IllegalStateException;
	
	/**
	 * Guesses the name on the top of the display, and removes it from the active name (as well as
	 * any other data that needs to make this change).
	 * 
	 * @require getState() == TurnState.play
	 * 
	 * @return The next name that should be displayed
	 */
	String guessName() throws IllegalStateException;
	
	/**
	 * Undoes the last name guessed. Puts the name that is currently on the screen onto unguessedNames,
	 * and puts the last guessed name (lastName) back onto the display
	 * 
	 * @require lastName != null
	 */
	void undoGuessName() throws IllegalStateException;
}
