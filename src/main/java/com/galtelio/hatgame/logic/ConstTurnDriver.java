/*
 * Lists the read-only operations of a running turn: attaching TurnListeners and querying its
 * state, player, passed and previous names, score and remaining time.
 */
package com.galtelio.hatgame.logic;

import com.galtelio.hatgame.logic.ConstGameMachine.TurnListener;
import com.galtelio.hatgame.logic.ConstGameMachine.TurnState;

public interface ConstTurnDriver {
    void addListener(TurnListener l) throws IllegalStateException;
    void removeListener(TurnListener l) throws IllegalStateException;
    TurnState getState();
    ConstPlayer getPlayer();
    String getPassedName();
    boolean canPass();

    int getScore();
    long getTime() throws IllegalStateException;

    String getPreviousGuessedName();
}
