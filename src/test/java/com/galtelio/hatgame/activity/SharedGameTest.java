/*
 * Runs one shared game across two machines in one process: this app's screens stand for phone A,
 * and a BluetoothGroup with its own SharedGameMachine stands for phone B, joined through the Radio
 * helpers. Phone B listens with Ann in its game, and phone A joins from the setup screen through
 * the Group screen and then takes over that game. Players, team names, the start of the game and
 * B's turn then have to appear on the other phone. Radio.waitFor waits until each change has
 * crossed over. GameActivity.network is static and outlives the test, so tearDown stops and clears
 * it along with phone B's group and the socket pump.
 */
package com.galtelio.hatgame.activity;

import static com.galtelio.hatgame.activity.Screens.click;
import static com.galtelio.hatgame.activity.Screens.idle;
import static com.galtelio.hatgame.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.Radio;
import com.galtelio.hatgame.SocketPump;
import com.galtelio.hatgame.fragment.ObserverTurn;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.network.BluetoothGroup;
import com.galtelio.hatgame.network.Node;
import com.galtelio.hatgame.network.SharedGameMachine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Two phones keep one game: this app, a free edition, joins phone B, a full edition that listens,
 * played here by its own BluetoothGroup and SharedGameMachine.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedGameTest {
    /**
     * The emulated default adapter is shared by both phones; its address says which phone is
     * acting, A or B.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothGroup groupB;
    private SocketPump pump;

    @After
    public void tearDown() throws Exception {
        // network is static, so it is stopped and set to null, and a later test does not start
        // with this connection.
        if (GameActivity.network != null)
            GameActivity.network.stop(false);
        GameActivity.network = null;
        if (groupB != null)
            groupB.stop(false);
        if (pump != null)
            pump.stop();
    }

    @Test
    public void aJoiningPhoneTakesOverTheGameAndFollowsTheOthersTurn() throws Exception {
        // The test begins as phone A, with Bluetooth turned on.
        shadowOf(adapter).setAddress(Radio.A);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice phoneA = Radio.device(Radio.A, "Phone A");
        BluetoothDevice phoneB = Radio.device(Radio.B, "Phone B");

        SharedGameMachine gameB = Screens.game(false, "Ann");
        // Phone B's game is not started and holds only Ann, and its group accepts phones that
        // join.
        groupB = new BluetoothGroup(gameB, BluetoothGroup.Listen.allowed);
        groupB.startListen();

        // this app joins phone B from the setup screen
        ActivityController<GameSetup> setup = Screens.launchSetupController();
        Screens.menu(setup.get(), R.id.bluetooth);
        Group group = Screens.follow(setup.get(), Group.class);
        // The setup screen is paused while Group covers it, and resumed once Group finishes.
        setup.pause();
        click(group, R.id.add_device);
        // add_device starts a device picker for a result; the test answers it with a Node for
        // phone B.
        ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        // Phone B's outgoing socket is set up before the picked device is returned to Group.
        Radio.outgoingSocket(phoneB);
        shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("node", new Node(phoneB)));
        // The pump carries the connection between the two phones and is stopped in tearDown.
        pump = Radio.connect(groupB, phoneA, phoneB);
        Radio.waitFor(() -> group.isFinishing());
        setup.resume();
        GameSetup joined = Screens.follow(setup.get(), GameSetup.class);
        // After joining, a new setup screen opens on phone B's game, with Ann first on team 0.
        assertEquals("Ann", ((TextView) Screens.row(joined, 0, 0).getChildAt(1)).getText().toString());

        // players and team names made here show on phone B
        Screens.addPlayer(joined, 1, "Bob");
        // Bob, added here with four names, appears in phone B's game.
        Radio.waitFor(() -> gameB.getNumberOfPlayers() == 2);
        assertEquals(4, gameB.getPlayerByName("Bob").getNumberOfNames());
        click(joined, R.id.GameSetup_team0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screens.find(dialog.getWindow().getDecorView(), EditText.class).setText("Reds");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Radio.waitFor(() -> gameB.getTeam(0).getName().equals("Reds"));

        // the game starts on both phones, with the same player to go
        idle(300);
        // The clock runs 300 ms first, as in the setup test, before start is tapped.
        click(joined, R.id.start);
        Radio.waitFor(() -> gameB.getRound() == ConstGameMachine.GameState.describe);
        GamePlay play = Screens.follow(joined, GamePlay.class);
        ConstPlayer first = play.getMachine().getRoundMachine().getCurrentPlayer();
        // Both machines agree on who goes first.
        assertEquals(first.getName(), gameB.getRoundMachine().getCurrentPlayer().getName());

        // phone B's player takes the turn: this phone watches it
        shadowOf(adapter).setAddress(Radio.B);
        // The address is switched to B while phone B's player reports ready, then switched back to
        // A.
        gameB.handlePlayerReady();
        shadowOf(adapter).setAddress(Radio.A);
        // The turn is phone B's, so this phone shows it in the watching fragment.
        Radio.waitFor(() -> Screens.shows(play, ObserverTurn.class));
        assertEquals(first.getName(), text(play, R.id.Turn_field_player));
        gameB.getRoundMachine().getTurn().startTurn();
        gameB.getRoundMachine().getTurn().guessName();
        gameB.getRoundMachine().getTurn().guessName();
        // Two names guessed on phone B make a score of 2 on this phone.
        Radio.waitFor(() -> "2".equals(text(play, R.id.Turn_field_score)));
        gameB.getRoundMachine().getTurn().pause();
        // Phone B's pause reaches this phone's turn, and team scores match.
        Radio.waitFor(() -> play.getMachine().getRoundMachine().getTurn().getState() == ConstGameMachine.TurnState.pause);
        assertTrue(play.getMachine().getScore(first.getTeamIndex()) == 2);
    }
}
