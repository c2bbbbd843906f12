package com.galtelio.hatgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.Player;
import com.galtelio.hatgame.network.SharedGameMachine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ObjectOutputStream;
import java.time.Duration;

/**
 * Drives the app's screens as a person does: follows the activity that a screen starts, taps
 * views and menu items, and fills in the setup screen.
 */
final class Screens {
    private Screens() {}

    /**
     * Lets posted work run, then builds the activity that {@code from} started; its controller
     * drives it on through its lifecycle.
     */
    static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> expected) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return followController(from, expected).get();
    }

    static ActivityController<GameSetup> launchSetupController() {
        return followController(Robolectric.buildActivity(Dispatcher.class).setup().get(), GameSetup.class);
    }

    static GameSetup launchSetup() {
        return launchSetupController().get();
    }

    /** A game whose players join the teams in turn, each with four names; started if asked. */
    static SharedGameMachine game(boolean start, String... players) throws Exception {
        SharedGameMachine machine = new SharedGameMachine(RuntimeEnvironment.getApplication().getResources());
        for (int i = 0; i < players.length; i++) {
            Player p = new Player(i % 2, machine.getTeam(i % 2));
            machine.renamePlayer(p, players[i]);
            machine.addNames(p, new String[] {players[i] + " 1", players[i] + " 2", players[i] + " 3", players[i] + " 4"});
            machine.addPlayer(p);
        }
        if (start)
            machine.handleNoMorePlayers();
        return machine;
    }

    /** Saves the game where the app keeps it, as a pause does. */
    static void save(SharedGameMachine machine) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput("game_state", 0))) {
            out.writeObject(machine);
        }
    }

    /** Launches the app on a saved game and answers its question with the given button. */
    static Dispatcher launchSaved(SharedGameMachine machine, int button) throws Exception {
        save(machine);
        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
        ShadowLooper.idleMainLooper();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
        return dispatcher;
    }

    /** Launches the app on a saved game, continues it and returns the screen it opens. */
    static <T extends Activity> T resume(SharedGameMachine machine, Class<T> expected) throws Exception {
        return follow(launchSaved(machine, DialogInterface.BUTTON_POSITIVE), expected);
    }

    /** A tap on the options menu's item. */
    static void menu(Activity activity, int id) {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Whether the play screen's bottom pane holds a fragment of that class. */
    static boolean shows(GamePlay play, Class<?> fragment) {
        return fragment.isInstance(play.getSupportFragmentManager().findFragmentById(R.id.bottom));
    }

    /** A tap on a turn's button once its double-tap guard has passed. */
    static void tap(Activity activity, int id) {
        idle(600);
        click(activity, id);
    }

    /** Lets the main looper's clock run on. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A tap, which a person can give only to an enabled view. */
    static void click(View view) {
        assertTrue(view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The first view of the given type in the tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The first view of the given type with the given text. */
    static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString()))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static ListView teamList(Activity setup, int team) {
        return (ListView) setup.findViewById(team == 0 ? R.id.GameSetup_players0 : R.id.GameSetup_players1);
    }

    /** The row that the team's list shows for its player; DragSortListView wraps each row. */
    static ViewGroup row(Activity setup, int team, int position) {
        ListView list = teamList(setup, team);
        return (ViewGroup) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
    }

    /** The add-player button, the footer of the team's list. */
    static void clickAddPlayer(Activity setup, int team) {
        ListView list = teamList(setup, team);
        ListAdapter adapter = list.getAdapter();
        ViewGroup footer = (ViewGroup) adapter.getView(adapter.getCount() - 1, null, list);
        click(footer.getChildAt(0));
    }

    /** Types into the name entry screen: the player's name and the names for the hat. */
    static void type(Activity setup, String player, String... names) {
        ((EditText) setup.findViewById(R.id.player_name)).setText(player);
        ViewGroup fields = (ViewGroup) setup.findViewById(R.id.names);
        for (int i = 0; i < names.length; i++)
            ((EditText) fields.getChildAt(i)).setText(names[i]);
    }

    /** Adds a player with four names through the add-player button, and goes back with Done. */
    static void addPlayer(Activity setup, int team, String player) {
        clickAddPlayer(setup, team);
        type(setup, player, player + " 1", player + " 2", player + " 3", player + " 4");
        click(setup, R.id.NameEntry_done);
    }
}
