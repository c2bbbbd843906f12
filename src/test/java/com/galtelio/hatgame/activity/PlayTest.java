/*
 * Drives GamePlay through the Screens helpers on a game built by Screens.game and resumed. The
 * first test plays one turn: ready, start on the timer, guesses, passes that swap names, a pause
 * with undo, a blocked back press, time running out, and TurnOver with its undo and highlighted
 * next player. The second test plays three rounds of eight guesses. It checks each RoundOver, the
 * round state set by ready, and the time left carried into the next round. The game then ends in
 * GameResult.
 */
package com.galtelio.hatgame.activity;

import static com.galtelio.hatgame.activity.Screens.click;
import static com.galtelio.hatgame.activity.Screens.idle;
import static com.galtelio.hatgame.activity.Screens.shows;
import static com.galtelio.hatgame.activity.Screens.tap;
import static com.galtelio.hatgame.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.galtelio.hatgame.PlayersAdapter;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.CallerTurn;
import com.galtelio.hatgame.fragment.FirstPlayer;
import com.galtelio.hatgame.fragment.PlayersList;
import com.galtelio.hatgame.fragment.RoundOver;
import com.galtelio.hatgame.fragment.TurnOver;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.network.SharedGameMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Playing turns and rounds until the game is over. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Team 0 reads the first score field; any other index reads team 1.
     */
    private static String score(GamePlay play, int team) {
        return text(play, team == 0 ? R.id.Scores_field_score0 : R.id.Scores_field_score1);
    }

    /** The round that RoundList shows: the text of a switcher child (Robolectric's shadow of the
     * switcher does not follow which one is current). */
    private static String round(GamePlay play) {
        TextSwitcher switcher = (TextSwitcher) play.findViewById(R.id.switcher);
        String shown = ((TextView) switcher.getChildAt(0)).getText().toString();
        // Child 0 is read first and child 1 is the fallback when child 0 is empty, since either
        // child may hold the shown text.
        return shown.isEmpty() ? ((TextView) switcher.getChildAt(1)).getText().toString() : shown;
    }

    @Test
    public void aTurnFromReadyToTimeUp() throws Exception {
        GamePlay play = Screens.resume(Screens.game(true, "Ann", "Bob", "Cid"), GamePlay.class);
        ConstGameMachine machine = play.getMachine();
        // The caller and team are captured before the turn, so the next player can later be
        // checked to be on the other team.
        ConstPlayer caller = machine.getRoundMachine().getCurrentPlayer();
        int team = caller.getTeamIndex();
        assertTrue(shows(play, FirstPlayer.class));
        assertEquals(caller.getName(), text(play, R.id.player_name));
        assertEquals(caller.getTeam().numberOfPlayers(),
                ((ListView) play.findViewById(R.id.player_list)).getAdapter().getCount());

        click(play, R.id.ready);
        assertTrue(shows(play, CallerTurn.class));
        assertFalse(play.findViewById(R.id.Turn_button_guessed).isEnabled());
        // The guessed button is disabled until the first tap on the timer starts the turn.
        tap(play, R.id.Turn_timer);
        String first = text(play, R.id.Turn_field_name);
        // The hat holds names made of a player name, a space and one digit, for example "Bob 3".
        assertTrue(first.matches("(Ann|Bob|Cid) \\d"));
        idle(1000);
        // compareTo is a string comparison; a display such as "59.0" after one second sorts below
        // "59.5".
        assertTrue(text(play, R.id.Turn_timer).compareTo("59.5") < 0);

        tap(play, R.id.Turn_button_guessed);
        assertEquals("1", text(play, R.id.Turn_field_score));
        assertEquals("1", score(play, team));
        String second = text(play, R.id.Turn_field_name);
        assertNotEquals(first, second);

        // A pass moves the shown name onto the pass button and draws a new one; a second pass
        // swaps them back.
        tap(play, R.id.Turn_button_pass);
        assertEquals(second, text(play, R.id.Turn_button_pass));
        String third = text(play, R.id.Turn_field_name);
        tap(play, R.id.Turn_button_pass);
        assertEquals(second, text(play, R.id.Turn_field_name));
        assertEquals(third, text(play, R.id.Turn_button_pass));

        // Tapping the running timer pauses the turn. The name field then shows the last guessed
        // name, and undo takes its point back.
        tap(play, R.id.Turn_timer);
        assertEquals(ConstGameMachine.TurnState.pause, machine.getRoundMachine().getTurn().getState());
        assertEquals(first, text(play, R.id.Turn_field_name));
        assertEquals(View.VISIBLE, play.findViewById(R.id.Turn_last_guessed).getVisibility());
        click(play, R.id.undo);
        assertEquals("0", score(play, team));
        assertEquals(View.GONE, play.findViewById(R.id.undo).getVisibility());

        tap(play, R.id.Turn_timer);
        // While the turn runs, back only shows a toast and the screen stays open.
        play.onBackPressed();
        assertEquals(play.getString(R.string.pause_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(play.isFinishing());

        tap(play, R.id.Turn_button_guessed);
        // 61 seconds of idle covers a whole turn, so time runs out and TurnOver shows.
        idle(61000);
        assertTrue(shows(play, TurnOver.class));
        ConstPlayer next = machine.getRoundMachine().getCurrentPlayer();
        assertNotEquals(team, next.getTeamIndex());
        assertEquals(play.getString(R.string.TurnOver_you_scored, 1), text(play, R.id.TurnOver_score));
        assertEquals(next.getName(), text(play, R.id.TurnOver_next));
        assertEquals(View.VISIBLE, play.findViewById(R.id.undo).getVisibility());
        PlayersList players = (PlayersList) play.getSupportFragmentManager()
                .findFragmentByTag(PlayersList.class.getSimpleName());
        PlayersAdapter adapter = (PlayersAdapter) players.getListAdapter();
        // Only the next player's row has a background, which is the highlight.
        View highlighted = adapter.getView(adapter.getPositionOf(next), null, players.getListView());
        assertNotNull(highlighted.getBackground());
        View other = adapter.getView(adapter.getPositionOf(caller), null, players.getListView());
        assertNull(other.getBackground());

        // Undo on TurnOver still takes back the turn's single point, and the scored text drops to
        // 0.
        click(play, R.id.undo);
        assertEquals("0", score(play, team));
        assertEquals(play.getString(R.string.TurnOver_you_scored, 0), text(play, R.id.TurnOver_score));

        click(play, R.id.ready);
        assertTrue(shows(play, CallerTurn.class));
        assertEquals(next.getName(), text(play, R.id.Turn_field_player));
        assertEquals(ConstGameMachine.TurnState.ready, machine.getRoundMachine().getTurn().getState());
    }

    @Test
    public void roundsFollowEachOtherUntilTheGameIsOver() throws Exception {
        // Two players are enough for the three rounds played below.
        SharedGameMachine saved = Screens.game(true, "Ann", "Bob");
        GamePlay play = Screens.resume(saved, GamePlay.class);
        ConstGameMachine machine = play.getMachine();
        assertEquals(play.getString(R.string.round_describe), round(play));
        // Parallel arrays indexed by round r: names[r] is the round shown on RoundOver after round
        // r, and states[r] is the machine state after ready.
        int[] names = {R.string.round_one_word, R.string.round_mime};
        ConstGameMachine.GameState[] states = {ConstGameMachine.GameState.one_word, ConstGameMachine.GameState.mime};

        click(play, R.id.ready);
        // r runs 0, 1, 2; each round ends after eight guesses, as RoundOver showing right after
        // proves.
        for (int r = 0; r < 3; r++) {
            tap(play, R.id.Turn_timer);
            for (int guess = 0; guess < 8; guess++)
                tap(play, R.id.Turn_button_guessed);
            // The third round ends the game, so there is no RoundOver to check.
            if (r == 2)
                break;
            assertTrue(shows(play, RoundOver.class));
            assertEquals("8", text(play, R.id.score));
            assertEquals(play.getString(names[r]), round(play));
            long left = machine.getRoundMachine().getTurn().getTime();
            assertTrue(left < 60000);
            click(play, R.id.ready);
            assertTrue(shows(play, CallerTurn.class));
            assertEquals(states[r], machine.getRound());
            // The next round continues with the time left from the turn that ended the previous
            // round.
            assertEquals(left, machine.getRoundMachine().getTurn().getTime());
        }
        assertEquals(ConstGameMachine.GameState.finished, machine.getRound());
        GameResult result = Screens.follow(play, GameResult.class);
        assertEquals(ConstGameMachine.GameState.finished, result.getMachine().getRound());
    }
}
