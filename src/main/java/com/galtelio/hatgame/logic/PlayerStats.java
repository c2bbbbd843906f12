/*
 * Mutable per-player stats: each guess or undo moves the guessed-name count by one, and each turn
 * end adds the milliseconds played.
 */
package com.galtelio.hatgame.logic;

import java.io.Serializable;

final class PlayerStats extends ConstPlayerStats implements Serializable {
	PlayerStats() {}
	
	PlayerStats(ConstPlayerStats player) {
		super(player);
	}
	
	
	void handleGuessName() {
		++guessedNames;
	}
	
	void undoGuessName() {
		--guessedNames;
	}
	
	void handleTurnEnd(long msPlayed) {
		timePlayedMS += msPlayed;
	}
}
