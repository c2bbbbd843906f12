/*
 * Tests the turn and round rules of GameMachine: the order of callers, passing, guessing and undo
 * within a turn, time-up, the describe, one_word, mime sequence of rounds, and the statistics kept
 * per name and per player. recorder turns transit callbacks into strings in events, so tests can
 * assert their order. readyTurn builds a one-against-one game and readies its first turn. Tests
 * then drive the TurnMachine directly and set package fields (unguessedNames, clock, msRemaining)
 * to control time without waiting.
 */
package com.galtelio.hatgame.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galtelio.hatgame.WrongRoundExn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The rules of turns and rounds, and the statistics they keep. */
@RunWith(RobolectricTestRunner.class)
public class RoundRulesTest {
    private GameMachine machine;
    private final List<String> events = new ArrayList<>();
    /**
     * Every transit callback except onPlayerListChanged adds a line such as "finish Ann next Bob"
     * to events.
     */
    private final ConstGameMachine.TransitListener recorder = new ConstGameMachine.TransitListener() {
        public void onRoundFinish(ConstGameMachine.ConstRoundMachine rounds, ConstGameMachine.GameState next) {
            events.add("round " + next);
        }
        public void onTurnReady(ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn) {
            events.add("ready " + turn.getPlayer());
        }
        public void onPlayerListChanged() {}
        public void onGameStart(ConstPlayer firstPlayer) {
            events.add("start " + firstPlayer);
        }
        public void onGameOver(ConstGameMachine game) {
            events.add("over");
        }
        public void onTurnFinish(ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn, ConstPlayer next) {
            events.add("finish " + turn.getPlayer() + " next " + next);
        }
    };

    @Before
    public void setUp() throws Exception {
        machine = new GameMachine(RuntimeEnvironment.getApplication().getResources());
        machine.addTransitListener(recorder);
    }

    /**
     * Each player gets four names, "Ann 1" to "Ann 4", which is enough to let the game start.
     */
    private void players(int team, String... names) throws Exception {
        for (String name : names) {
            Player p = new Player(team, machine.getTeam(team));
            machine.renamePlayer(p, name);
            machine.addNames(p, new String[] {name + " 1", name + " 2", name + " 3", name + " 4"});
            machine.addPlayer(p);
        }
    }

    /** A started game of Ann against Bob (8 names), and its first turn readied. */
    private GameMachine.RoundMachine.TurnMachine readyTurn() throws Exception {
        players(0, "Ann");
        players(1, "Bob");
        machine.handleNoMorePlayers();
        machine.handlePlayerReady();
        return machine.getRoundMachine().getTurn();
    }

    /**
     * Counts only the names still in the hat, not the current name or the parked one.
     */
    private int namesInHat() {
        return machine.getRoundMachine().unguessedNames.size();
    }

    /**
     * Fails the test with the missing text if no name in the machine matches.
     */
    private Name name(String text) {
        List<Name> names = new ArrayList<>();
        machine.getNames(names);
        for (Name n : names)
            if (n.getName().equals(text))
                return n;
        throw new AssertionError(text);
    }

    /**
     * Cancels the real clock so it cannot fire later, sets the remaining time to zero, and ends
     * the turn at once.
     */
    private void timeUp(GameMachine.RoundMachine.TurnMachine turn) {
        turn.clock.cancel();
        turn.msRemaining = 0;
        turn.handleTimeUp();
    }

    @Test
    public void playerSelectorAlternatesTeamsAndWrapsEachTeam() throws Exception {
        players(0, "A0", "A1", "A2");
        players(1, "B0");
        // team 0 starts with its player 2, whom team 1 cannot match: team 1 starts at 0
        Random start = new Random() {
            private int calls;
            @Override public int nextInt(int bound) {
                // The first call returns 0 and every later call returns 2.
                return calls++ == 0 ? 0 : 2;
            }
        };
        ConstGameMachine.PlayerSelector selector = machine.new PlayerSelector(start);
        List<String> order = new ArrayList<>();
        order.add(selector.get().getName());
        for (int i = 0; i < 6; i++)
            order.add(selector.advance().getName());
        // Teams alternate; team 0 cycles 2, 0, 1, 2, and team 1's only player comes back each
        // time.
        assertEquals(List.of("A2", "B0", "A0", "B0", "A1", "B0", "A2"), order);
    }

    @Test
    public void passParksANameSwapsItAndGivesItBackLast() throws Exception {
        GameMachine.RoundMachine.TurnMachine turn = readyTurn();
        String first = turn.startTurn();
        // The pass parks the first name and shows a new one.
        String second = turn.pass();
        assertNotEquals(first, second);
        assertEquals(first, turn.getPassedName());
        // Passing again swaps the two, so the first name returns and the second is parked.
        assertEquals(first, turn.pass());
        assertEquals(second, turn.getPassedName());

        // Of the eight names, one is parked and seven are guessed: the current one, then each of
        // the six left in the hat.
        for (int i = 0; i < 7; i++)
            turn.guessName();
        // the hat is empty: the parked name is back, and passing keeps it
        assertEquals(second, turn.getCurrentName());
        assertNull(turn.getPassedName());
        assertFalse(turn.canPass());
        assertEquals(second, turn.pass());
        // The three pass calls leave two passes recorded across these two names.
        assertEquals(2, name(first).getPasses() + name(second).getPasses());
    }

    @Test
    public void undoTakesBackTheLastGuessOnce() throws Exception {
        GameMachine.RoundMachine.TurnMachine turn = readyTurn();
        int team = turn.getPlayer().getTeamIndex();
        String first = turn.startTurn();
        turn.guessName();
        // One guess gives the caller's team one point.
        assertEquals(1, machine.getScore(team));
        turn.undoGuessName();
        assertEquals(0, turn.getScore());
        assertEquals(0, machine.getScore(team));
        assertEquals(first, turn.getCurrentName());
        assertEquals(0, turn.getPlayer().getStats().getSuccessfulNames());
        // Only one step of undo is allowed; a second undo throws.
        assertThrows(IllegalStateException.class, turn::undoGuessName);
    }

    @Test
    public void timeUpPutsTheNamesBackAndUndoAfterItToo() throws Exception {
        GameMachine.RoundMachine.TurnMachine turn = readyTurn();
        ConstPlayer caller = turn.getPlayer();
        turn.startTurn();
        turn.guessName();
        turn.pass();
        // 8 names, minus the one drawn at the start, the one guessed and the one drawn by the
        // pass, leaves 5 in the hat.
        assertEquals(5, namesInHat());

        timeUp(turn);
        assertEquals(ConstGameMachine.TurnState.finished, turn.getState());
        // Time-up returns both the current and the parked name: 5 + 2 = 7.
        assertEquals(7, namesInHat());
        assertNull(turn.getCurrentName());
        assertNull(turn.getPassedName());
        // The round stays in play and the next caller is someone else, matching the last finish
        // event.
        assertEquals(ConstGameMachine.RoundState.play, machine.getRoundMachine().getState());
        ConstPlayer next = machine.getRoundMachine().getCurrentPlayer();
        assertNotEquals(caller, next);
        assertEquals("finish " + caller + " next " + next, events.get(events.size() - 1));

        turn.undoGuessName();
        // Undo still works after time-up and puts the guessed name back too: 8 in the hat and the
        // team's score back to 0.
        assertEquals(8, namesInHat());
        assertEquals(0, machine.getScore(caller.getTeamIndex()));
    }

    @Test
    public void turnAndRoundStates() throws Exception {
        players(0, "Ann");
        players(1, "Bob");
        // Readying a player before setup has ended throws.
        assertThrows(IllegalStateException.class, () -> machine.handlePlayerReady());
        machine.handleNoMorePlayers();
        assertEquals(ConstGameMachine.RoundState.ready, machine.getRoundMachine().getState());

        machine.handlePlayerReady();
        GameMachine.RoundMachine.TurnMachine turn = machine.getRoundMachine().getTurn();
        assertEquals(ConstGameMachine.TurnState.ready, turn.getState());
        assertEquals(ConstGameMachine.RoundState.play, machine.getRoundMachine().getState());
        // Before startTurn, a ready turn cannot guess or pause.
        assertThrows(IllegalStateException.class, turn::guessName);
        assertThrows(IllegalStateException.class, turn::pause);

        turn.startTurn();
        assertEquals(ConstGameMachine.TurnState.play, turn.getState());
        assertThrows(IllegalStateException.class, turn::startTurn);
        assertThrows(IllegalStateException.class, () -> machine.handlePlayerReady());
        // pause, then startTurn, resumes the turn.
        turn.pause();
        assertEquals(ConstGameMachine.TurnState.pause, turn.getState());
        turn.startTurn();

        // With 20 s left, guessing all 8 names empties the hat, which finishes the turn and the
        // round and moves the game to one_word.
        turn.msRemaining = 20000;
        for (int i = 0; i < 8; i++)
            turn.guessName();
        assertEquals(ConstGameMachine.TurnState.finished, turn.getState());
        assertEquals(ConstGameMachine.RoundState.finished, machine.getRoundMachine().getState());
        assertEquals(ConstGameMachine.GameState.one_word, machine.getRound());

        ConstPlayer caller = turn.getPlayer();
        // The caller who emptied the hat starts the next round with the 20 s that were left, and
        // the hat is full again.
        machine.handlePlayerReady();
        GameMachine.RoundMachine.TurnMachine nextRound = machine.getRoundMachine().getTurn();
        assertEquals(caller, nextRound.getPlayer());
        assertEquals(20000, nextRound.getTime());
        assertEquals(8, namesInHat());
    }

    @Test
    public void roundsGoDescribeOneWordMimeThenTheGameIsOver() throws Exception {
        players(0, "Ann");
        players(1, "Bob");
        ConstGameMachine.PlayerSelector selector = machine.new PlayerSelector(new Random(1));
        // Ending a round before setup has ended is a round error.
        assertThrows(WrongRoundExn.class, () -> machine.handleNoMoreNames(0, selector));

        machine.handleNoMorePlayers();
        // The start events are cleared so only the round transitions are compared.
        events.clear();
        machine.handleNoMoreNames(0, selector);
        machine.handleNoMoreNames(0, selector);
        assertEquals(ConstGameMachine.GameState.mime, machine.getRound());
        machine.handleNoMoreNames(0, selector);
        assertEquals(ConstGameMachine.GameState.finished, machine.getRound());
        assertNull(machine.getRoundMachine());
        // Each call finishes one round, and the third ends the game and drops the round machine.
        assertEquals(List.of("round one_word", "round mime", "over"), events);
        assertThrows(WrongRoundExn.class, () -> machine.handleNoMoreNames(0, selector));
    }

    @Test
    public void statisticsOfPlayersAndNames() throws Exception {
        GameMachine.RoundMachine.TurnMachine turn = readyTurn();
        ConstPlayer caller = turn.getPlayer();
        // With no time played, names per minute is 0/0, which is NaN.
        assertTrue(Float.isNaN(caller.getStats().getNamesPerMinute()));
        String first = turn.startTurn();
        // The first name is on show from the turn's start until 50 s remain, which gives it 10 s.
        turn.msRemaining = 50000;
        String second = turn.guessName();
        turn.msRemaining = 45000;
        // The second name is passed after 5 s, from 50 s to 45 s remaining, and the third is shown
        // until time-up, 45 s later.
        String third = turn.pass();
        timeUp(turn);

        assertEquals(1, name(first).getTurns());
        assertEquals(10, name(first).getTotalSeconds());
        assertEquals(10 / 3f, name(first).getSecondsPerGuess(), 0.001);
        assertEquals(1, name(second).getPasses());
        assertEquals(5, name(second).getTotalSeconds());
        assertEquals(0f, name(second).getSecondsPerGuess(), 0);
        assertEquals(1, name(third).getTurns());
        assertEquals(45, name(third).getTotalSeconds());
        assertEquals(1, caller.getStats().getSuccessfulNames());
        // One success over the 10 + 5 + 45 = 60 s turn is 1 name per minute.
        assertEquals(1f, caller.getStats().getNamesPerMinute(), 0.001);
    }
}
