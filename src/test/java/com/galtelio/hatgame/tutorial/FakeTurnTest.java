/*
 * Walks the tutorial's FakeTurn through its scripted steps, checking at each step which actions
 * are refused, which are ignored and which move it on. The expected names are read from string
 * resources, so the test holds whatever their text is.
 */
package com.galtelio.hatgame.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.ConstGameMachine.TurnState;
import com.galtelio.hatgame.network.SharedGameMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tutorial's scripted turn: which action moves it to which step. */
@RunWith(RobolectricTestRunner.class)
public class FakeTurnTest {
    @Test
    public void eachStepAdvancesOnlyOnItsOwnAction() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        SharedGameMachine game = new SharedGameMachine(res);
        // FakeTurn needs a player, taken from a new game that is not used otherwise.
        FakeTurn turn = new FakeTurn(game.newPlayer(), res);
        String easy = res.getString(R.string.TurnTutorial_example_name_easy);
        String hard1 = res.getString(R.string.TurnTutorial_example_name_hard1);
        String hard2 = res.getString(R.string.TurnTutorial_example_name_hard2);

        // intro: only the start is allowed
        assertEquals(TurnState.ready, turn.getState());
        // Before the start, guess, pass and pause each throw IllegalStateException.
        assertThrows(IllegalStateException.class, turn::guessName);
        assertThrows(IllegalStateException.class, turn::pass);
        assertThrows(IllegalStateException.class, turn::pause);
        assertEquals(easy, turn.startTurn());

        // name: pass and pause keep the step, a guess moves on
        assertEquals(TurnState.play, turn.getState());
        // Passing returns the same easy name, and pausing does not end the turn; the score stays 0
        // until the guess, which brings up hard1.
        assertEquals(easy, turn.pass());
        turn.pause();
        assertNull(turn.getPreviousGuessedName());
        assertEquals(0, turn.getScore());
        assertEquals(hard1, turn.guessName());

        // pass: a guess is ignored, the pass parks the hard name
        assertNull(turn.guessName());
        assertEquals(1, turn.getScore());
        assertEquals(easy, turn.getPreviousGuessedName());
        assertEquals(hard2, turn.pass());
        assertEquals(hard1, turn.getPassedName());

        // pass_again swaps; pause ends the turn
        assertEquals(hard1, turn.pass());
        assertEquals(hard2, turn.getPassedName());
        assertNull(turn.pass());
        turn.pause();
        assertEquals(TurnState.finished, turn.getState());
        assertFalse(turn.canPass());
        // Once finished, pass, pause and startTurn all throw again.
        assertThrows(IllegalStateException.class, turn::pass);
        assertThrows(IllegalStateException.class, turn::pause);
        assertThrows(IllegalStateException.class, turn::startTurn);
        // Time reads 60000 after the turn has ended.
        assertEquals(60000, turn.getTime());
    }
}
