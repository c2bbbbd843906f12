/*
 * Tests two SharedGameMachine copies wired to each other through Link objects, so a change made on
 * one copy is replayed on the other within the same call. Each Link records every Update its copy
 * shares, sends it through a serialization round trip and applies the result to the other copy.
 * setUp builds the second copy by serializing the first after forcing the setup state, so both
 * start with equal content. The tests check that replayed updates are not shared back, that a turn
 * played on one copy is followed by the other, and that sharing goes on after an apply has failed.
 */
package com.galtelio.hatgame.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.GameMachine;
import com.galtelio.hatgame.logic.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Two copies of one game kept in step by the Updates that each shares. */
@RunWith(RobolectricTestRunner.class)
public class SharedGameMachineTest {
    /** Delivers what one copy shares to the other, through serialization as the radio does. */
    private static final class Link implements Group {
        /**
         * Every Update handed to share, in order; tests count it, or check that the receiving
         * copy's list stays empty.
         */
        final List<Update> shared = new ArrayList<>();
        final Node node;
        /**
         * The copy this link delivers to; setUp sets it before any change is made.
         */
        SharedGameMachine other;

        Link(String address) {
            node = new Node(address, address);
        }

        /**
         * Records the update, then applies a deserialized copy of it, so the receiving machine
         * never holds the sender's instances; any Exception from copying or applying becomes an
         * AssertionError that fails the test.
         */
        @Override public void share(Update u) {
            shared.add(u);
            try {
                other.applyUpdate((Update) copy(u));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        /**
         * Runs the action at once on the calling thread, without any lock.
         */
        @Override public void withLock(Runnable r) {
            r.run();
        }
        @Override public Node thisNode() {
            return node;
        }
        /**
         * Listeners are not kept; the other copy learns of changes only through share.
         */
        @Override public void addUpdateListener(UpdateListener l) {}
        @Override public void removeUpdateListener(UpdateListener l) {}
    }

    /**
     * Writes the object into an in-memory buffer and reads back a new object graph; the output
     * stream is closed first so all its bytes are in the buffer before reading.
     */
    private static Object copy(Serializable object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    private SharedGameMachine a;
    private SharedGameMachine b;
    private Link linkA;
    private Link linkB;

    @Before
    public void setUp() throws Exception {
        a = new SharedGameMachine(RuntimeEnvironment.getApplication().getResources());
        a.fake(ConstGameMachine.GameState.setup);
        // Copied after fake so that b starts in the same setup state with its own objects.
        b = (SharedGameMachine) copy(a);
        linkA = new Link("A");
        linkB = new Link("B");
        // The links cross: what a shares is applied to b, and what b shares to a; groups are set
        // only after copying, so each copy gets its own link.
        linkA.other = b;
        linkB.other = a;
        a.setGroup(linkA);
        b.setGroup(linkB);
    }

    @Test
    public void setupChangesReachTheOtherCopyAndAreNotSharedBack() throws Exception {
        Player dee = a.newPlayer();
        a.renamePlayer(dee, "Dee");
        a.addNames(dee, new String[] {"Doctor Who", "Tom Daley"});
        a.addPlayer(dee);
        a.addNames(dee, new String[] {"Lady Gaga"});
        a.renamePlayer(dee, "Deedee");
        a.changePlayerTeam(dee, a.getTeam(1));
        a.reorderPlayer(1, 3, 0);
        a.renameTeam(a.getTeam(0), "Reds");
        a.removePlayer(a.getPlayerByName("Alex"));

        // The ten calls on a produce seven Updates, while b, which only applies them, shares none.
        assertEquals(7, linkA.shared.size());
        assertTrue(linkB.shared.isEmpty());
        assertEquals("Deedee", b.getTeam(1).getPlayer(0).getName());
        assertEquals(3, b.getPlayerByName("Deedee").getNumberOfNames());
        assertEquals("Reds", b.getTeam(0).getName());
        assertEquals(null, b.getPlayerByName("Alex"));
        assertEquals(a.getNumberOfPlayers(), b.getNumberOfPlayers());
    }

    @Test
    public void theTurnOfOneCopyIsFollowedByTheOther() throws Exception {
        // Ending setup on a moves b into describe as well, with the same current player.
        a.handleNoMorePlayers();
        assertEquals(ConstGameMachine.GameState.describe, b.getRound());
        assertEquals(a.getRoundMachine().getCurrentPlayer().getName(), b.getRoundMachine().getCurrentPlayer().getName());

        a.handlePlayerReady();
        GameMachine.RoundMachine.TurnMachine mine = a.getRoundMachine().getTurn();
        GameMachine.RoundMachine.TurnMachine watched = b.getRoundMachine().getTurn();
        // Only the copy that called handlePlayerReady runs the turn; b's turn mirrors it.
        assertTrue(mine.isLocal());
        assertFalse(watched.isLocal());

        mine.startTurn();
        mine.guessName();
        mine.guessName();
        mine.pass();
        mine.undoGuessName();
        mine.pause();
        assertEquals(ConstGameMachine.TurnState.pause, watched.getState());
        assertEquals(mine.getScore(), watched.getScore());
        assertEquals(mine.getCurrentName(), watched.getCurrentName());
        assertEquals(mine.getPassedName(), watched.getPassedName());
        assertEquals(mine.getTime(), watched.getTime());
        int team = mine.getPlayer().getTeamIndex();
        // Two guesses, a pass and an undo of a guess leave the team at 2 - 1 = 1 point on b.
        assertEquals(1, b.getScore(team));

        // time is up on the phone whose turn it is; the other ends the turn with its figures
        mine.startTurn();
        // Runs 61 seconds of the main looper's delayed work so that a's turn runs out of time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ConstGameMachine.TurnState.finished, watched.getState());
        assertEquals(mine.getPlayer().getStats().getNamesPerMinute(),
                watched.getPlayer().getStats().getNamesPerMinute(), 0);
        assertEquals(a.getRoundMachine().getCurrentPlayer().getName(), b.getRoundMachine().getCurrentPlayer().getName());
        // Even after finishing the turn, b has shared nothing.
        assertTrue(linkB.shared.isEmpty());
    }

    @Test
    public void changesAfterAnUpdateThatFailedAreStillShared() throws Exception {
        // An update that b cannot apply throws OutOfSync, yet b's next own change still reaches a.
        assertThrows(OutOfSync.class, () -> b.applyUpdate(new GroupTest.Unappliable()));
        b.renameTeam(b.getTeam(0), "Reds");
        assertEquals("Reds", a.getTeam(0).getName());
    }
}
