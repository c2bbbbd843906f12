/*
 * Tests that a SharedGameMachine keeps its state through Java serialization in setup, mid-turn and
 * finished states, and when a game counts as fresh. readBack writes the machine to a byte array
 * and reads a new object back. Each test then checks the copy, including that a copy can go on
 * running: listeners can be added, the game can start, and a turn's clock runs again once a
 * listener is attached.
 */
package com.galtelio.hatgame.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;

import com.galtelio.hatgame.network.SharedGameMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;

/** What a saved game keeps, in each of its states. */
@RunWith(RobolectricTestRunner.class)
public class SavedGameTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Each call returns a new object read from the bytes, so changes to the copy leave the
     * original untouched.
     */
    private static SharedGameMachine readBack(SharedGameMachine machine) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(machine);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (SharedGameMachine) in.readObject();
        }
    }

    @Test
    public void aGameIsFreshUntilATeamIsRenamedOrHasPlayers() throws Exception {
        SharedGameMachine machine = new SharedGameMachine(res);
        assertTrue(machine.isFresh());
        // newPlayer does not make the game non-fresh, and neither does renaming that player before
        // it is added.
        Player ann = machine.newPlayer();
        machine.renamePlayer(ann, "Ann");
        assertTrue(machine.isFresh());
        machine.addPlayer(ann);
        assertFalse(machine.isFresh());
        machine.removePlayer(ann);
        // Removing the only player makes the game fresh again.
        assertTrue(machine.isFresh());
        machine.renameTeam(machine.getTeam(1), "Blues");
        // Renaming a team also ends freshness, with no players at all.
        assertFalse(machine.isFresh());
    }

    @Test
    public void aSavedSetupKeepsPlayersNamesAndWhetherItCanStart() throws Exception {
        SharedGameMachine machine = new SharedGameMachine(res);
        // Fills the machine with the setup-state game that fake builds for setup; the copy is
        // compared against its team name, player count and readiness.
        machine.fake(ConstGameMachine.GameState.setup);
        SharedGameMachine back = readBack(machine);
        assertEquals(ConstGameMachine.GameState.setup, back.getRound());
        assertEquals("Sam's Demons", back.getTeam(0).getName());
        assertEquals(6, back.getNumberOfPlayers());
        assertTrue(back.canGameStart());
        // the listener lists are there again, empty
        ConstTeam.ChangeListener listener = team -> { };
        back.getTeam(0).addChangeListener(listener);
        // The copy can still leave setup and start the describe round.
        back.handleNoMorePlayers();
        assertEquals(ConstGameMachine.GameState.describe, back.getRound());
    }

    @Test
    public void aSavedTurnInPlayRunsOnOnceListenedTo() throws Exception {
        SharedGameMachine machine = new SharedGameMachine(res);
        machine.fake(ConstGameMachine.GameState.setup);
        machine.handleNoMorePlayers();
        machine.handlePlayerReady();
        GameMachine.RoundMachine.TurnMachine turn = machine.getRoundMachine().getTurn();
        turn.startTurn();
        turn.guessName();
        // The original's clock is cancelled so that only the restored turn's timer runs while the
        // looper idles below.
        turn.clock.cancel();

        SharedGameMachine back = readBack(machine);
        GameMachine.RoundMachine.TurnMachine restored = back.getRoundMachine().getTurn();
        assertEquals(ConstGameMachine.TurnState.play, restored.getState());
        assertEquals(1, restored.getScore());
        assertEquals(1, back.getScore(restored.getPlayer().getTeamIndex()));
        // The six players hold four names each, 24 in all; the guessed name and the new current
        // name leave 22 in the hat.
        assertEquals(22, back.getRoundMachine().unguessedNames.size());
        ConstGameMachine.TurnListener listener = new ConstGameMachine.TurnListener() {
            public void onTimerTick(int msRemaining) {}
            public void onTurnFinish() {}
            public void onTurnPlay() {}
            public void onTurnPause(long msRemaining) {}
            public void onPass() {}
            public void onLastName() {}
            public void onScorePoint(int newScore) {}
            public void onUndoScorePoint(int newScore) {}
        };
        restored.addListener(listener);
        // After a listener is added the restored turn has a clock again, and 61 s of main-looper
        // time runs the turn out.
        assertNotNull(restored.clock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ConstGameMachine.TurnState.finished, restored.getState());
    }

    @Test
    public void aSavedFinishedGameKeepsScoresAndStatistics() throws Exception {
        SharedGameMachine machine = new SharedGameMachine(res);
        machine.fake(ConstGameMachine.GameState.finished);
        SharedGameMachine back = readBack(machine);
        assertEquals(ConstGameMachine.GameState.finished, back.getRound());
        assertFalse(back.isInProgress());
        assertEquals(machine.getScore(0), back.getScore(0));
        // The copy keeps the finished scores, 72 between the two teams, and Alex's statistics.
        assertEquals(72, back.getScore(0) + back.getScore(1));
        ConstPlayer alex = back.getPlayerByName("Alex");
        assertEquals(machine.getPlayerByName("Alex").getStats().getSuccessfulNames(),
                alex.getStats().getSuccessfulNames());
        assertEquals(machine.getPlayerByName("Alex").getStats().getNamesPerMinute(),
                alex.getStats().getNamesPerMinute(), 0);
    }
}
