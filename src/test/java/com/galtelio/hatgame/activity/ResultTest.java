/*
 * Covers the results screen and the game saved in the "game_state" file. A screen that pauses
 * writes the file, and a new Dispatcher then asks whether to continue. Positive restores the game,
 * negative deletes the file and starts fresh, and cancel continues the game. Recreated screens
 * must keep the game and open fragments, for example a paused turn or an unfinished name entry.
 */
package com.galtelio.hatgame.activity;

import static com.galtelio.hatgame.activity.Screens.click;
import static com.galtelio.hatgame.activity.Screens.idle;
import static com.galtelio.hatgame.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.CallerTurn;
import com.galtelio.hatgame.fragment.NameEntry;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstTeam;
import com.galtelio.hatgame.network.SharedGameMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The results screen, and the game saved and restored. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    private static File saved() {
        // The file the app writes when a screen pauses; the tests use its existence as "a game is
        // saved".
        return RuntimeEnvironment.getApplication().getFileStreamPath("game_state");
    }

    private static View page(GameResult result, int position) {
        // The tag has the form "android:switcher:<pager id>:<position>", the one
        // FragmentPagerAdapter gives its pages.
        Fragment page = result.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return page.getView();
    }

    @Test
    public void resultsPagesAndANewGame() throws Exception {
        SharedGameMachine game = new SharedGameMachine(RuntimeEnvironment.getApplication().getResources());
        game.fake(ConstGameMachine.GameState.finished);
        GameResult result = Screens.resume(game, GameResult.class);
        ConstGameMachine machine = result.getMachine();
        ActionBar bar = result.getSupportActionBar();
        ViewPager pager = (ViewPager) result.findViewById(R.id.pager);

        assertEquals(3, bar.getTabCount());
        assertEquals(result.getString(R.string.NameStats_title), bar.getTabAt(2).getText());
        View scores = page(result, 0);
        assertEquals("Sam's Demons", text(scores, R.id.Scores_field_team0));
        assertEquals(String.valueOf(machine.getScore(1)), text(scores, R.id.Scores_field_score1));
        View upgrade = scores.findViewById(R.id.upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        // The upgrade button opens the app's page in the store through a market: link.
        click(upgrade);
        Intent store = shadowOf(result).getNextStartedActivity();
        assertEquals("market://details?id=com.galtelio.hatgame", store.getDataString());

        // Selecting a tab moves the pager; below, moving the pager selects the tab, so the two
        // stay in step in both directions.
        bar.getTabAt(1).select();
        idle(0);
        assertEquals(1, pager.getCurrentItem());
        ViewGroup players = (ViewGroup) page(result, 1).findViewById(R.id.table);
        // a heading row, then each team's separator and players
        assertEquals(1 + 2 + machine.getNumberOfPlayers(), players.getChildCount());
        ConstTeam team0 = machine.getTeam(0);
        ConstPlayer first = team0.getPlayer(0);
        assertEquals(team0.getName(), text(players.getChildAt(1), R.id.team_name));
        assertEquals(first.getName(), text(players.getChildAt(2), R.id.player_name));
        assertEquals(String.valueOf(first.getStats().getSuccessfulNames()), text(players.getChildAt(2), R.id.score));
        // The expected text uses the same "%.1f" format, so a rate of 4.0 reads "4.0".
        assertEquals(String.format("%.1f", first.getStats().getNamesPerMinute()),
                text(players.getChildAt(2), R.id.names_per_minute));

        pager.setCurrentItem(2);
        idle(0);
        assertEquals(2, bar.getSelectedNavigationIndex());
        ViewGroup names = (ViewGroup) page(result, 2).findViewById(R.id.table);
        // One heading plus 24 name rows, ordered by total time with the longest first, as the
        // check on the first and last rows shows.
        assertEquals(1 + 24, names.getChildCount());
        int longest = Integer.parseInt(text(names.getChildAt(1), R.id.total_s));
        int shortest = Integer.parseInt(text(names.getChildAt(24), R.id.total_s));
        assertTrue(longest >= shortest);
        assertFalse(text(names.getChildAt(1), R.id.name).isEmpty());

        View newGame = result.findViewById(R.id.start);
        // The new-game button is disabled at first and becomes usable after a second of idle.
        assertFalse(newGame.isEnabled());
        idle(1000);
        click(newGame);
        GameSetup setup = Screens.follow(result, GameSetup.class);
        assertTrue(setup.getMachine().isFresh());
        // Starting a new game deletes the saved file.
        assertFalse(saved().exists());
    }

    @Test
    public void leavingAScreenSavesTheGameAndAFreshGameDeletesIt() throws Exception {
        ActivityController<GameSetup> controller = Screens.launchSetupController();
        Screens.addPlayer(controller.get(), 0, "Ann");
        // Pausing is enough to save the game.
        controller.pause();
        assertTrue(saved().exists());

        Dispatcher again = Robolectric.buildActivity(Dispatcher.class).setup().get();
        idle(0);
        // The saved file makes the Dispatcher ask; the positive answer restores the game.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        GameSetup restored = Screens.follow(again, GameSetup.class);
        assertEquals("Ann", restored.getMachine().getTeam(0).getPlayer(0).getName());
        // In a player row, child 1 holds the name text.
        assertEquals("Ann", ((android.widget.TextView) Screens.row(restored, 0, 0).getChildAt(1)).getText().toString());

        // The negative answer deletes the save and starts a fresh game.
        Dispatcher fresh = Screens.launchSaved((SharedGameMachine) restored.getMachine(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(saved().exists());
        GameSetup setup = Screens.follow(fresh, GameSetup.class);
        assertTrue(setup.getMachine().isFresh());
    }

    @Test
    public void cancellingTheQuestionContinuesTheGame() throws Exception {
        SharedGameMachine game = Screens.game(true, "Ann", "Bob");
        Screens.save(game);
        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
        idle(0);
        // Cancelling the question is treated like continuing: the saved game goes on in its
        // describe round.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        GamePlay play = Screens.follow(dispatcher, GamePlay.class);
        assertEquals(ConstGameMachine.GameState.describe, play.getMachine().getRound());
        assertEquals("Ann", play.getMachine().getTeam(0).getPlayer(0).getName());
    }

    @Test
    public void aRecreatedScreenKeepsItsGameAndFragments() throws Exception {
        SharedGameMachine game = Screens.game(true, "Ann", "Bob");
        ActivityController<GamePlay> controller = Screens.followController(
                Screens.launchSaved(game, DialogInterface.BUTTON_POSITIVE), GamePlay.class);
        // Ready, start, one guess, then pause: a paused turn with a score of 1.
        click(controller.get(), R.id.ready);
        Screens.tap(controller.get(), R.id.Turn_timer);
        Screens.tap(controller.get(), R.id.Turn_button_guessed);
        Screens.tap(controller.get(), R.id.Turn_timer);

        // After recreation the turn is still paused at 1, and play continues to 2.
        controller.recreate();
        GamePlay play = controller.get();
        idle(0);
        assertTrue(Screens.shows(play, CallerTurn.class));
        assertEquals(1, play.getMachine().getRoundMachine().getTurn().getScore());
        assertEquals("1", text(play, R.id.Turn_field_score));
        assertEquals(ConstGameMachine.TurnState.pause, play.getMachine().getRoundMachine().getTurn().getState());
        Screens.tap(play, R.id.Turn_timer);
        Screens.tap(play, R.id.Turn_button_guessed);
        assertEquals("2", text(play, R.id.Turn_field_score));

        // delete returns true only if the file existed, so this also checks that leaving the game
        // screens saved it.
        assertTrue(saved().delete());
        ActivityController<GameSetup> setup = Robolectric.buildActivity(GameSetup.class).setup();
        Screens.clickAddPlayer(setup.get(), 1);
        Screens.type(setup.get(), "Cid");
        // The name entry dialog, open with "Cid" typed, must survive recreation, because done then
        // adds "Cid" to team 1.
        setup.recreate();
        idle(0);
        assertNotNull(setup.get().getSupportFragmentManager().findFragmentByTag(NameEntry.class.getSimpleName()));
        click(setup.get(), R.id.NameEntry_done);
        assertEquals("Cid", setup.get().getMachine().getTeam(1).getPlayer(0).getName());
    }
}
