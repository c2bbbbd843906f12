/*
 * Checks the turn tutorial from its two ways in: a new player's ready click and the help menu
 * item. Both tests restore a saved two-player game into a GamePlay controller through play, then
 * drive the TutorialActivity step by step. GamePlay is paused and stopped while the tutorial is in
 * front, as Android would do when another activity covers it. end presses the tutorial's end
 * button and restarts that controller, so the last assertions look at the play screen that opened
 * the tutorial.
 */
package com.galtelio.hatgame.activity;

import static com.galtelio.hatgame.activity.Screens.click;
import static com.galtelio.hatgame.activity.Screens.idle;
import static com.galtelio.hatgame.activity.Screens.shows;
import static com.galtelio.hatgame.activity.Screens.tap;
import static com.galtelio.hatgame.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.CallerTurn;
import com.galtelio.hatgame.fragment.FirstPlayer;
import com.galtelio.hatgame.fragment.TurnOver;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.Player;
import com.galtelio.hatgame.network.SharedGameMachine;
import com.galtelio.hatgame.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The tutorial that a new player's describe turn, or the help menu item, opens. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Builds an Ann-and-Bob game, marks each team's first player as new or not, and launches
     * GamePlay from the save, answering its dialog with the positive button.
     */
    private static ActivityController<GamePlay> play(boolean noob) throws Exception {
        SharedGameMachine machine = Screens.game(true, "Ann", "Bob");
        // Both teams get the flag, so it holds whichever team's first player is chosen to call.
        for (int team = 0; team < 2; team++)
            machine.getTeam(team).getPlayer(0).setNoob(noob);
        return Screens.followController(Screens.launchSaved(machine, DialogInterface.BUTTON_POSITIVE), GamePlay.class);
    }

    /** The step's text shows in one of the switcher's two views. */
    private static boolean says(TutorialActivity tutorial, int step) {
        // Expected text is the step-th entry of the TurnTutorial_text array, so step 0 is the
        // tutorial's opening text.
        String expected = tutorial.getResources().getStringArray(R.array.TurnTutorial_text)[step];
        TextSwitcher switcher = (TextSwitcher) tutorial.findViewById(R.id.text);
        // A TextSwitcher alternates its two children on each change of text, so both are checked
        // rather than relying on which one is in front.
        for (int i = 0; i < switcher.getChildCount(); i++)
            if (expected.equals(((TextView) switcher.getChildAt(i)).getText().toString()))
                return true;
        return false;
    }

    @Test
    public void aNewPlayersTurnGoesThroughTheTutorial() throws Exception {
        // A new player (noob true) is what sends the ready click to the tutorial instead of
        // straight into the turn.
        ActivityController<GamePlay> controller = play(true);
        GamePlay play = controller.get();
        // The caller is read before the click so the same name can be checked in the tutorial and
        // again on CallerTurn afterwards.
        String caller = play.getMachine().getRoundMachine().getCurrentPlayer().getName();
        click(play, R.id.ready);
        TutorialActivity tutorial = Screens.follow(play, TutorialActivity.class);
        // GamePlay is paused and stopped as it would be behind the tutorial; end restarts and
        // resumes it.
        controller.pause().stop();

        assertEquals(caller, text(tutorial, R.id.Turn_field_player));
        assertTrue(says(tutorial, 0));
        String easy = tutorial.getString(R.string.TurnTutorial_example_name_easy);
        String hard1 = tutorial.getString(R.string.TurnTutorial_example_name_hard1);
        String hard2 = tutorial.getString(R.string.TurnTutorial_example_name_hard2);

        // The first timer tap starts the tutorial's example turn: the easy example name appears
        // and step 1 shows.
        tap(tutorial, R.id.Turn_timer);
        assertEquals(easy, text(tutorial, R.id.Turn_field_name));
        assertTrue(says(tutorial, 1));
        tap(tutorial, R.id.Turn_button_guessed);
        assertEquals(hard1, text(tutorial, R.id.Turn_field_name));
        assertTrue(says(tutorial, 2));
        // The first pass parks hard1, which the pass button then shows, and brings up hard2.
        tap(tutorial, R.id.Turn_button_pass);
        assertEquals(hard2, text(tutorial, R.id.Turn_field_name));
        assertEquals(hard1, text(tutorial, R.id.Turn_button_pass));
        assertTrue(says(tutorial, 3));
        // A second pass swaps the two again, so the button always names whichever name is parked.
        tap(tutorial, R.id.Turn_button_pass);
        assertEquals(hard1, text(tutorial, R.id.Turn_field_name));
        assertEquals(hard2, text(tutorial, R.id.Turn_button_pass));
        assertTrue(says(tutorial, 4));
        // The second timer tap reaches step 5, where the easy name is back and the undo control is
        // visible.
        tap(tutorial, R.id.Turn_timer);
        assertTrue(says(tutorial, 5));
        assertEquals(easy, text(tutorial, R.id.Turn_field_name));
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.undo).getVisibility());
        // After 600 ms of idle time the pass button is disabled.
        idle(600);
        assertFalse(tutorial.findViewById(R.id.Turn_button_pass).isEnabled());

        // Ending the tutorial lands on CallerTurn with the same caller, so visiting it did not
        // change whose turn it is.
        end(tutorial, controller);
        assertTrue(shows(play, CallerTurn.class));
        assertEquals(caller, text(play, R.id.Turn_field_player));
    }

    /** The tutorial's end button, then back on the play screen that opened it. */
    private static void end(TutorialActivity tutorial, ActivityController<GamePlay> controller) {
        // The end button has no id here, so it is looked up by its TurnTutorial_end text under the
        // content view.
        click(Screens.find(tutorial.findViewById(android.R.id.content), android.widget.Button.class,
                tutorial.getString(R.string.TurnTutorial_end)));
        // The tutorial must finish itself; the restart and resume that follow bring the stopped
        // GamePlay back to the front.
        assertTrue(tutorial.isFinishing());
        controller.restart().resume();
        idle(0);
    }

    /** Help from the screen that shows, then the tutorial's end button, then back on that screen. */
    private static void help(ActivityController<GamePlay> controller) {
        // Robolectric records the started intent without launching it, so the tutorial is built by
        // hand from that intent. The check on the intent's serialized Player proves that help
        // passes the current caller.
        GamePlay play = controller.get();
        Screens.menu(play, R.id.turn_help);
        Intent intent = shadowOf(play).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        Player player = (Player) intent.getSerializableExtra(Player.class.getSimpleName());
        assertEquals(play.getMachine().getRoundMachine().getCurrentPlayer().getName(), player.getName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        controller.pause().stop();
        end(tutorial, controller);
    }

    @Test
    public void theHelpItemOpensTheTutorialAndLeavesTheScreenItCameFrom() throws Exception {
        // Not new (noob false), so ready clicks go straight to the turn and only the help item
        // opens the tutorial.
        ActivityController<GamePlay> controller = play(false);
        GamePlay play = controller.get();
        help(controller);
        // Help from FirstPlayer returns to FirstPlayer, not to a later screen.
        assertTrue(shows(play, FirstPlayer.class));
        click(play, R.id.ready);
        assertTrue(shows(play, CallerTurn.class));

        // The timer is started and 61 s of idle time let the turn run out, so help is then opened
        // from TurnOver.
        tap(play, R.id.Turn_timer);
        idle(61000);
        help(controller);
        assertTrue(shows(play, TurnOver.class));
        // The player announced after time-up must be the caller of the next CallerTurn.
        String next = play.getMachine().getRoundMachine().getCurrentPlayer().getName();
        click(play, R.id.ready);
        assertTrue(shows(play, CallerTurn.class));
        assertEquals(next, text(play, R.id.Turn_field_player));
        tap(play, R.id.Turn_timer);
        // The next turn still starts, so the help visit left the turn machine usable.
        assertEquals(ConstGameMachine.TurnState.play, play.getMachine().getRoundMachine().getTurn().getState());
    }
}
