/*
 * Robolectric tests that work the setup screen as a person would, through the Screens helpers, and
 * then check both the views and the game machine that GameSetup returns from getMachine. Each test
 * opens a fresh setup screen with Screens.launchSetup, which starts Dispatcher and follows it to
 * GameSetup. Adding or editing a player opens the NameEntry fragment, and Done or a removal brings
 * back the GameEdit fragment; tests find each fragment by the simple name of its class. After a
 * tap or a selection the main looper is idled, so posted work has run before the asserts.
 */
package com.galtelio.hatgame.activity;

import static com.galtelio.hatgame.activity.Screens.click;
import static com.galtelio.hatgame.activity.Screens.clickAddPlayer;
import static com.galtelio.hatgame.activity.Screens.teamList;
import static com.galtelio.hatgame.activity.Screens.text;
import static com.galtelio.hatgame.activity.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.TeamsAdapter;
import com.galtelio.hatgame.fragment.GameEdit;
import com.galtelio.hatgame.fragment.HowToPlay;
import com.galtelio.hatgame.fragment.NameEntry;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.ConstTeam;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The setup screen's jobs: players, names, teams, start, help and share. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Joins the team's player names with commas, in team order, so one string can check both who
     * is on a team and their order (for example "Bob,Cid,Ann"); a team with no players gives "".
     */
    private static String playerNames(ConstTeam team) {
        StringBuilder names = new StringBuilder();
        // The builder's length decides the separator, so a comma comes before every name except
        // the first.
        for (ConstPlayer p : team.constPlayers())
            names.append(names.length() == 0 ? "" : ",").append(p.getName());
        return names.toString();
    }

    /**
     * The screens report rejected input in a popup window, with its text in R.id.message; this
     * returns the popup the application showed last.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void addPlayersWithNextAndDone() {
        ActivityController<GameSetup> controller = Screens.launchSetupController();
        GameSetup setup = controller.get();
        clickAddPlayer(setup, 1);

        // The add button at the foot of team 1's list opens NameEntry with that team already
        // chosen in the spinner and four empty name fields.
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag(NameEntry.class.getSimpleName()));
        assertEquals(1, ((Spinner) setup.findViewById(R.id.team_name)).getSelectedItemPosition());
        assertEquals(4, ((ViewGroup) setup.findViewById(R.id.names)).getChildCount());
        // Next starts disabled while nothing has been typed.
        assertFalse(setup.findViewById(R.id.NameEntry_next).isEnabled());
        click(setup, R.id.NameEntry_noob);
        // Ticking the beginner box brings up the hint.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.hint).getVisibility());

        // The player name is padded with spaces and one of the four name fields is left blank; the
        // asserts below expect the trimmed "Ann" and a count of 3, so the blank field is not
        // counted.
        type(setup, "  Ann  ", "Alan Turing", "Ada Lovelace", "", "Grace Hopper");
        // another app in front, and back: what was typed stays
        controller.pause().stop().restart().start().resume();
        // This check comes after the lifecycle round trip, so Next must also be enabled again once
        // the screen is restored.
        assertTrue(setup.findViewById(R.id.NameEntry_next).isEnabled());
        click(setup, R.id.NameEntry_next);

        // the next player is readied: fields cleared, the team with fewer players chosen
        assertEquals("", text(setup, R.id.player_name));
        assertFalse(((CheckBox) setup.findViewById(R.id.NameEntry_noob)).isChecked());
        // Ann went to team 1, so team 0, with no players, is the one with fewer players and is
        // chosen.
        assertEquals(0, ((Spinner) setup.findViewById(R.id.team_name)).getSelectedItemPosition());
        type(setup, "Bob", "Tom Cruise", "John Wayne", "Lady Gaga", "Sue Perkins");
        click(setup, R.id.NameEntry_done);

        // Done saves both players and returns to the GameEdit fragment.
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag(GameEdit.class.getSimpleName()));
        ConstGameMachine machine = setup.getMachine();
        ConstPlayer ann = machine.getTeam(1).getPlayer(0);
        assertEquals("Ann", ann.getName());
        assertTrue(ann.isNoob());
        assertEquals(3, ann.getNumberOfNames());
        assertEquals("Bob", playerNames(machine.getTeam(0)));

        // the team's list shows the player with the count of names
        ViewGroup row = Screens.row(setup, 1, 0);
        // In the row, child 0 shows the count of names and child 1 shows the player name.
        assertEquals("3", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Ann", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void duplicateOrBlankPlayerNameSavesNothing() {
        GameSetup setup = Screens.launchSetup();
        Screens.addPlayer(setup, 0, "Ann");

        clickAddPlayer(setup, 1);
        type(setup, "Ann", "Doctor Who");
        click(setup, R.id.NameEntry_done);
        // A name that another player already has is refused with a popup, and the screen stays on
        // NameEntry.
        assertTrue(latestPopup().isShowing());
        assertEquals(setup.getString(R.string.NameEntry_duplicate_player),
                text(latestPopup().getContentView(), R.id.message));
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag(NameEntry.class.getSimpleName()));
        // Ann is still the only player.
        assertEquals(1, setup.getMachine().getNumberOfPlayers());

        // With a blank player name, Done goes back to GameEdit but adds no player, even though a
        // name for the hat was typed.
        type(setup, "", "Doctor Who");
        click(setup, R.id.NameEntry_done);
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag(GameEdit.class.getSimpleName()));
        assertEquals(1, setup.getMachine().getNumberOfPlayers());
    }

    @Test
    public void editMoveAndRemoveAPlayer() {
        GameSetup setup = Screens.launchSetup();
        clickAddPlayer(setup, 0);
        type(setup, "Ann", "Alan Turing", "Ada Lovelace");
        click(setup, R.id.NameEntry_noob);
        click(setup, R.id.NameEntry_done);

        // Tapping the first row opens NameEntry filled with Ann's saved data.
        teamList(setup, 0).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", text(setup, R.id.player_name));
        assertTrue(((CheckBox) setup.findViewById(R.id.NameEntry_noob)).isChecked());
        // An existing player gets one field for each saved name, two here, instead of the four a
        // new player gets.
        assertEquals(2, ((ViewGroup) setup.findViewById(R.id.names)).getChildCount());

        type(setup, "Anna", "Isaac Newton");
        ((Spinner) setup.findViewById(R.id.team_name)).setSelection(1);
        // The looper is idled so the spinner's new team is handled before Done.
        ShadowLooper.idleMainLooper();
        click(setup, R.id.NameEntry_done);

        ConstGameMachine machine = setup.getMachine();
        // Saving with the other team chosen moves Ann, now Anna, out of team 0, so team 0 is left
        // empty ("").
        assertEquals("", playerNames(machine.getTeam(0)));
        assertEquals("Anna", playerNames(machine.getTeam(1)));
        assertEquals(3, machine.getTeam(1).getPlayer(0).getNumberOfNames());
        assertTrue(machine.getTeam(1).getPlayer(0).isNoob());

        // Ann is opened again, and the remove_player menu item deletes the player being edited and
        // returns to GameEdit.
        teamList(setup, 1).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Screens.menu(setup, R.id.remove_player);
        assertEquals(0, machine.getNumberOfPlayers());
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag(GameEdit.class.getSimpleName()));
    }

    @Test
    public void dropReordersTheTeam() {
        GameSetup setup = Screens.launchSetup();
        // Ann gets a single name, so she still owes names; Bob and Cid each get four through
        // addPlayer.
        clickAddPlayer(setup, 0);
        type(setup, "Ann", "Alan Turing");
        click(setup, R.id.NameEntry_done);
        Screens.addPlayer(setup, 0, "Bob");
        Screens.addPlayer(setup, 0, "Cid");

        DragSortListView list = (DragSortListView) teamList(setup, 0);
        // Moving position 0 to 2 changes Ann,Bob,Cid into Bob,Cid,Ann, in the machine and in the
        // list.
        list.moveItem(0, 2);
        ShadowLooper.idleMainLooper();

        assertEquals("Bob,Cid,Ann", playerNames(setup.getMachine().getTeam(0)));
        assertEquals("Ann", ((TextView) Screens.row(setup, 0, 2).getChildAt(1)).getText().toString());

        // Ann owes names and her count is red; her row, recycled for Bob, shows his count as a new row does
        ListAdapter adapter = list.getInputAdapter();
        ViewGroup ann = (ViewGroup) adapter.getView(2, null, list);
        // 0xffcc0000 is opaque red in ARGB, the colour Ann's count gets because she has one name
        // instead of four.
        assertEquals(0xffcc0000, ((TextView) ann.getChildAt(0)).getCurrentTextColor());
        int normal = ((TextView) ((ViewGroup) adapter.getView(0, null, list)).getChildAt(0)).getCurrentTextColor();
        // Ann's red row is passed back as the view to reuse for Bob; his count must return to the
        // normal colour, so the adapter has to reset the colour as well as set it.
        assertEquals(normal, ((TextView) ((ViewGroup) adapter.getView(0, ann, list)).getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void renameATeam() {
        GameSetup setup = Screens.launchSetup();
        // a team row of the spinner, shown for Red and then reused for Blue, follows Blue alone
        TeamsAdapter teams = setup.getMachine().getTeamsAdapter();
        ViewGroup parent = (ViewGroup) setup.findViewById(android.R.id.content);
        // The drop-down view made for team 0 is reused for team 1, so it now shows Blue; after
        // team 0 is renamed below, it must still say Blue.
        TextView reused = teams.getDropDownView(1, teams.getDropDownView(0, null, parent), parent);
        // The team 0 button opens a dialog whose text field holds the team's current name.
        click(setup, R.id.GameSetup_team0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = Screens.find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Red", field.getText().toString());

        // A name of only spaces is refused: a popup shows, and the dialog stays open.
        field.setText("  ");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertEquals(setup.getString(R.string.TeamEdit_bad_name), text(latestPopup().getContentView(), R.id.message));

        // The other team's name is refused as a duplicate.
        field.setText("Blue");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertEquals(setup.getString(R.string.TeamEdit_duplicate_team),
                text(latestPopup().getContentView(), R.id.message));

        // The double space is collapsed into one, so the team is saved as "The Reds" and the team
        // 0 button shows the new name.
        field.setText("The  Reds");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        assertEquals("The Reds", setup.getMachine().getTeam(0).getName());
        assertEquals("The Reds", text(setup.findViewById(android.R.id.content), R.id.GameSetup_team0));
        assertEquals("Blue", reused.getText().toString());
    }

    @Test
    public void startTheGameOnceEveryPlayerHasFourNames() {
        GameSetup setup = Screens.launchSetup();
        View start = setup.findViewById(R.id.start);
        // The prerequisites line is a heading string followed by the unmet need; with no players,
        // it names players.
        assertEquals(setup.getString(R.string.GameEdit_prerequisites) + setup.getString(R.string.GameEdit_prereq_players),
                text(setup, R.id.GameEdit_prerequisites));

        // Ann has four names but Bob has one, so there are enough players but names are still
        // missing.
        Screens.addPlayer(setup, 0, "Ann");
        clickAddPlayer(setup, 1);
        type(setup, "Bob", "Tom Cruise");
        click(setup, R.id.NameEntry_done);
        // The clock runs 300 ms before the prerequisites are read, so any work posted with a delay
        // up to that long has run.
        Screens.idle(300);
        assertEquals(setup.getString(R.string.GameEdit_prerequisites) + setup.getString(R.string.GameEdit_prereq_names),
                text(setup, R.id.GameEdit_prerequisites));
        assertFalse(start.isEnabled());

        teamList(setup, 1).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        type(setup, "Bob", "John Wayne", "Lady Gaga", "Sue Perkins");
        click(setup, R.id.NameEntry_done);
        Screens.idle(300);
        start = setup.findViewById(R.id.start);
        // Once every player has four names, the prerequisites line is hidden and start is enabled.
        assertEquals(View.GONE, setup.findViewById(R.id.GameEdit_prerequisites).getVisibility());
        assertTrue(start.isEnabled());

        click(start);
        // follow asserts that start launched GamePlay and builds it.
        GamePlay play = Screens.follow(setup, GamePlay.class);
        ConstPlayer first = play.getMachine().getRoundMachine().getCurrentPlayer();
        // The game opens in the describe round, and the bottom pane names the current player.
        assertEquals(ConstGameMachine.GameState.describe, play.getMachine().getRound());
        assertEquals(first.getName(), text(play.findViewById(R.id.bottom), R.id.player_name));
    }

    @Test
    public void startWithTooFewPlayersShowsTheMachinesMessage() {
        GameSetup setup = Screens.launchSetup();
        // The handler is called directly, so the disabled start button does not stop it, and the
        // machine's own refusal shows in a dialog.
        setup.clickStart(null);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared as English text, so this assert depends on the default locale.
        assertEquals("Must have at least 2 players to play", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void howToPlayAndShare() {
        GameSetup setup = Screens.launchSetup();
        // The menu item opens the HowToPlay fragment.
        Screens.menu(setup, R.id.menu_how_to_play);
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag(HowToPlay.class.getSimpleName()));
        String help = text(setup, R.id.help_view);
        assertTrue(help.startsWith("How to play"));
        // The help text is shown with its markup applied, so no literal <b> tag is left.
        assertFalse(help.contains("<b>"));

        // Up, the action bar's home button
        setup.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        // Up removes HowToPlay, and the setup views, such as the team 0 button, are back.
        assertNull(setup.getSupportFragmentManager().findFragmentByTag(HowToPlay.class.getSimpleName()));
        assertNotNull(setup.findViewById(R.id.GameSetup_team0));

        // Share starts a chooser that wraps a send intent carrying share_trial_message.
        Screens.menu(setup, R.id.share);
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(setup.getString(R.string.share_trial_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
