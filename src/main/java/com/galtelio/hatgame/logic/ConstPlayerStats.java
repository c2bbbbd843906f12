/*
 * Tracks a player's guessed-name count and playing time, and derives a per-minute rate from them.
 */
package com.galtelio.hatgame.logic;

import java.io.Serializable;

public abstract class ConstPlayerStats implements Serializable {
	long timePlayedMS = 0;
	ConstPlayerStats() {}
	ConstPlayerStats(ConstPlayerStats copyFrom) {
		timePlayedMS = copyFrom.timePlayedMS;
		guessedNames = copyFrom.guessedNames;
	}
	int guessedNames = 0;
	public float getNamesPerMinute() {
		if (timePlayedMS == 0)
			return Float.NaN;
		else {
			// For example, 5 names in 120000 ms gives 2.5. Zero playing time yields NaN rather
			// than dividing by zero.
			return (float) guessedNames * 60000 / (float) timePlayedMS;
		}
	}
	public int getSuccessfulNames() {
		return guessedNames;
	}
}
