/*
 * Tests GameMachine's setup rules with real application resources: adding, renaming, moving and
 * removing players, putting names in the hat, renaming teams, and when a game may start. setUp
 * gives each test a fresh machine. The player helper renames, fills and adds a player in that
 * order, so later assertions start from a registered player with a known number of names. The last
 * test covers Text.normalize's whitespace and Unicode rules.
 */
package com.galtelio.hatgame.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galtelio.Text;
import com.galtelio.hatgame.WrongRoundExn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The setup rules that the setup screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class GameMachineTest {
    private GameMachine machine;

    @Before
    public void setUp() {
        machine = new GameMachine(RuntimeEnvironment.getApplication().getResources());
    }

    /**
     * Example: player(0, "Ann", 4) adds Ann to team 0 with the names "Ann 0" to "Ann 3". The
     * rename and the names are applied before addPlayer, while the player is still outside the
     * machine.
     */
    private Player player(int team, String name, int names) throws Exception {
        Player p = new Player(team, machine.getTeam(team));
        machine.renamePlayer(p, name);
        String[] hat = new String[names];
        for (int i = 0; i < names; i++)
            hat[i] = name + " " + i;
        machine.addNames(p, hat);
        machine.addPlayer(p);
        return p;
    }

    @Test
    public void addPlayerRejectsDuplicatesTooManyNamesAndLateJoiners() throws Exception {
        Player ann = player(0, "Ann", 4);
        // Adding the same player again returns false instead of throwing.
        assertFalse(machine.addPlayer(ann));

        Player twin = new Player(1, machine.getTeam(1));
        twin.setName("Ann");
        // A different player with an existing name throws DuplicateNameExn, even on the other
        // team.
        assertThrows(GameMachine.DuplicateNameExn.class, () -> machine.addPlayer(twin));

        Player greedy = new Player(1, machine.getTeam(1));
        greedy.setName("Bob");
        // The five names go straight into greedy's own list, bypassing addNames, so only
        // addPlayer's own limit check can reject them.
        for (int i = 0; i < 5; i++)
            greedy.getNames().add(new Name(greedy, "n" + i));
        assertThrows(GameMachine.TooManyNamesExn.class, () -> machine.addPlayer(greedy));
        // Both rejected players were left out, so the count is still just Ann.
        assertEquals(1, machine.getNumberOfPlayers());

        player(1, "Cid", 4);
        // Once handleNoMorePlayers ends setup, adding and removing players both throw
        // WrongRoundExn.
        machine.handleNoMorePlayers();
        Player late = new Player(1, machine.getTeam(1));
        late.setName("Dee");
        assertThrows(WrongRoundExn.class, () -> machine.addPlayer(late));
        assertThrows(WrongRoundExn.class, () -> machine.removePlayer(ann));
    }

    @Test
    public void renamePlayerNormalizesAndRejectsBadNames() throws Exception {
        Player ann = player(0, "Ann", 0);
        player(1, "Bob", 0);
        // Surrounding whitespace is trimmed and the inner run of spaces and tab becomes one space;
        // true means the name changed.
        assertTrue(machine.renamePlayer(ann, "  Anna \t Maria "));
        assertEquals("Anna Maria", ann.getName());
        // The same name after normalizing returns false.
        assertFalse(machine.renamePlayer(ann, "Anna Maria"));
        // " Bob" normalizes to Bob, which clashes with the player on team 1.
        assertThrows(GameMachine.DuplicateNameExn.class, () -> machine.renamePlayer(ann, " Bob"));
        // A blank name throws BadNameExn, and the earlier name is kept.
        assertThrows(Player.BadNameExn.class, () -> machine.renamePlayer(ann, "   "));
        assertEquals("Anna Maria", ann.getName());

        Player outside = new Player(0, machine.getTeam(0));
        // A player the machine does not hold is still renamed, but the call returns false.
        assertFalse(machine.renamePlayer(outside, "Cid"));
        assertEquals("Cid", outside.getName());
    }

    @Test
    public void addNamesSkipsBlanksAndCountsEveryField() throws Exception {
        Player ann = player(0, "Ann", 0);
        // The empty string and null are skipped, and true reports that at least one name went in.
        assertTrue(machine.addNames(ann, new String[] {"Alan Turing", "", null}));
        assertEquals(1, ann.getNumberOfNames());
        assertFalse(machine.addNames(ann, new String[] {"", ""}));
        // Blank fields count toward the limit: one name plus four fields makes five, which is
        // rejected even though only "a" has text.
        assertThrows(GameMachine.TooManyNamesExn.class,
                () -> machine.addNames(ann, new String[] {"a", "", "", ""}));
        // Nothing was added by the rejected call: 3 left with 1 name shows a limit of four per
        // player.
        assertEquals(3, machine.getNamesLeftFor(ann));

        Player outside = new Player(1, machine.getTeam(1));
        // An outside player gets the name, but the call returns false.
        assertFalse(machine.addNames(outside, new String[] {"Lady Gaga"}));
        assertEquals(1, outside.getNumberOfNames());
    }

    @Test
    public void changeReorderAndRemovePlayers() throws Exception {
        Player ann = player(0, "Ann", 4);
        Player bob = player(0, "Bob", 4);
        Player cid = player(0, "Cid", 4);

        // Moving index 0 to index 2 puts Ann last, and Bob and Cid each shift up one place.
        machine.reorderPlayer(machine.getTeam(0), 0, 2);
        assertSame(bob, machine.getTeam(0).getPlayer(0));
        assertSame(cid, machine.getTeam(0).getPlayer(1));
        assertSame(ann, machine.getTeam(0).getPlayer(2));

        // Moving a player to the team it is already on returns false.
        assertFalse(machine.changePlayerTeam(ann, machine.getTeam(0)));
        assertTrue(machine.changePlayerTeam(ann, machine.getTeam(1)));
        assertSame(machine.getTeam(1), ann.getTeam());
        assertEquals(1, ann.getTeamIndex());
        assertEquals(2, machine.getTeam(0).numberOfPlayers());
        assertSame(ann, machine.getTeam(1).getPlayer(0));

        Player outside = new Player(0, machine.getTeam(0));
        // For an outside player the team reference still changes, but the call returns false and
        // team 1's player count stays 1.
        assertFalse(machine.changePlayerTeam(outside, machine.getTeam(1)));
        assertSame(machine.getTeam(1), outside.getTeam());
        assertEquals(1, machine.getTeam(1).numberOfPlayers());

        machine.removePlayer(bob);
        assertEquals(2, machine.getNumberOfPlayers());
        assertFalse(machine.contains(bob));
    }

    @Test
    public void renameTeamNormalizesAndRejectsEmptyAndDuplicates() throws Exception {
        Team red = machine.getTeam(0);
        // Team names are normalized the same way as player names.
        machine.renameTeam(red, "  The   Reds ");
        assertEquals("The Reds", red.getName());
        // "Blue" is team 1's name, so taking it throws DuplicateNameExn.
        assertThrows(GameMachine.DuplicateNameExn.class, () -> machine.renameTeam(red, "Blue"));
        assertThrows(Team.BadNameExn.class, () -> machine.renameTeam(red, " "));
        assertEquals("The Reds", red.getName());
    }

    @Test
    public void gameCanStartOnceEachTeamHasPlayersWithFourNames() throws Exception {
        assertFalse(machine.canGameStart());
        // With no players, both teams count as empty and nobody counts as unready.
        assertEquals(2, machine.countEmptyTeams());
        assertEquals(0, machine.countUnreadyPlayers());
        assertThrows(GameMachine.NotEnoughPlayersExn.class, () -> machine.handleNoMorePlayers());

        Player ann = player(0, "Ann", 4);
        Player bob = player(1, "Bob", 3);
        assertEquals(0, machine.countEmptyTeams());
        // Bob, with three of four names, is the one unready player that blocks the start.
        assertEquals(1, machine.countUnreadyPlayers());
        assertFalse(machine.canGameStart());

        machine.addNames(bob, new String[] {"Sue Perkins"});
        assertTrue(machine.canGameStart());
        // Emptying team 0 blocks the start again.
        machine.removePlayer(ann);
        assertFalse(machine.canGameStart());
        assertEquals(1, machine.countEmptyTeams());

        player(0, "Cid", 4);
        machine.handleNoMorePlayers();
        assertEquals(GameMachine.GameState.describe, machine.getRound());
        // After the start, asking whether the game can start is itself a round error.
        assertThrows(WrongRoundExn.class, () -> machine.canGameStart());
    }

    @Test
    public void newPlayerJoinsTheTeamWithFewerPlayers() throws Exception {
        // Each new player goes to the team with fewer players, and a tie goes to team 0.
        assertEquals(0, machine.newPlayer().getTeamIndex());
        player(0, "Ann", 4);
        assertEquals(1, machine.newPlayer().getTeamIndex());
        player(1, "Bob", 4);
        assertEquals(0, machine.newPlayer().getTeamIndex());
        player(1, "Cid", 4);
        assertSame(machine.getTeam(0), machine.newPlayer().getTeam());
    }

    @Test
    public void normalizeCollapsesSpaceRunsAndTrims() {
        assertEquals("a b", Text.normalize("  a\t\tb "));
        // A single tab is left alone, while the run of two tabs at 309 became one space.
        assertEquals("a\tb", Text.normalize("a\tb"));
        assertEquals("", Text.normalize(" \n "));
        // The precomposed é comes back decomposed into e plus a combining acute accent (Unicode
        // NFD form).
        assertEquals("e\u0301", Text.normalize("\u00e9"));
    }
}
