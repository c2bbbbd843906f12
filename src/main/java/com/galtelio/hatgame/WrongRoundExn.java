/*
 * Unchecked exception whose message names a game state that an operation cannot run in.
 */
package com.galtelio.hatgame;

import com.galtelio.hatgame.logic.ConstGameMachine;

public final class WrongRoundExn extends IllegalStateException {
    private static final long serialVersionUID = 1;

    public WrongRoundExn(ConstGameMachine.GameState state) {
        super("GameState " + state.name() + " is not appropriate");
    }
}
