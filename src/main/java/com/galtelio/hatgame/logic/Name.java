package com.galtelio.hatgame.logic;

import java.io.Serializable;

/**
 * Stores statistics about a name's performance in the game.
 */
public class Name implements Serializable {
	/**
	 * The number of times this name was passed.
	 */
	private int nPasses;
	/**
	 * The number of turns in which this name was guessed or ran out of time.
	 */
	private int nTurns;
	
	private final ConstPlayer owner;
	private final String name;
	
	/**
	 * The number of milliseconds wasted on this name.
	 */
	private int msWasted;
	/**
	 * The total number of milliseconds spent guessing this name.
	 */
	private int msGuess;
	/**
	 * Keeps track of the last correctly guessed name's duration on screen so we can undo things
	 * if we need to.
	 */
	private int lastGuessTime;
	
	
	public Name(ConstPlayer _owner, String _name) {
		owner = _owner;
		name  = _name;
	}
	
	public String getName() {
		return name;
	}
	
	public ConstPlayer getOwner() {
		return owner;
	}
	
	void handleGuess(int ms) {
		// Only the most recent guess time is kept, so undoGuess can only reverse the last guess.
		lastGuessTime = ms;
		msGuess += ms;
		nTurns++;
	}
	
	int undoGuess() {
		nTurns--;
		msGuess -= lastGuessTime;
		return lastGuessTime;
		
	}
	
	void handlePass() {
		nPasses++;
	}
	
	/**
	 * A timed-out name counts as a turn, but its time goes to msWasted rather than msGuess.
	 */
	void handleTimeUp(int msElapsed) {
		nTurns++;
		msWasted += msElapsed;
	}
	
	public int getTurns() {
		return nTurns;
	}
	
	public int getPasses() {
		return nPasses;
	}
	
	public float getSecondsPerGuess() {
		return (msGuess / 3000f);
	}
	
	public int getTotalSeconds() {
		// Integer division truncates, for example 2999 ms gives 2 seconds.
		return (msGuess + msWasted) / 1000;
	}
}
