/*
 * Drives the setup and group screens with Robolectric's adapter shadow playing phone A. Radio
 * supplies the other phone's sockets and waits while the group works on its own threads.
 * GameActivity.network is a static field, so tearDown stops and clears it; otherwise a group from
 * one test would leak into the next. Connections finish off the main thread, so each connect is
 * followed by Radio.waitFor on the group size and then idle(0), which lets the posted screen
 * updates run before the assertions.
 */
package com.galtelio.hatgame.activity;

import static com.galtelio.hatgame.activity.Screens.click;
import static com.galtelio.hatgame.activity.Screens.idle;
import static com.galtelio.hatgame.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.Radio;
import com.galtelio.hatgame.fragment.LeaveGroupDialog;
import com.galtelio.hatgame.network.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/** Bluetooth play from the setup screen: the group screen, the device picker, connections, leaving. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<GameSetup> setup;

    @Before
    public void setUp() {
        // The address and name are set before the setup screen launches; the group screen later
        // shows this name as "Phone A".
        shadowOf(adapter).setAddress(Radio.A);
        adapter.setName("Phone A");
        setup = Screens.launchSetupController();
    }

    @After
    public void tearDown() {
        // Any group still running is stopped before the static field is cleared.
        if (GameActivity.network != null)
            GameActivity.network.stop(false);
        GameActivity.network = null;
    }

    /** The level of the menu's Bluetooth icon, as the action bar shows it. */
    private int bluetoothLevel() {
        // Pending main-looper work runs first, so the icon shows the group's latest state.
        idle(0);
        TextView item = (TextView) setup.get().getWindow().getDecorView().findViewById(R.id.bluetooth);
        // Returns the level of the first non-null compound drawable. The tests expect 0 with no
        // peer and 2 once one peer has joined.
        for (Drawable d : item.getCompoundDrawables())
            if (d != null)
                return d.getLevel();
        throw new AssertionError("no icon");
    }

    /** Answers the request to turn Bluetooth on. */
    private void answerEnable(int result) {
        ShadowActivity shadow = shadowOf(setup.get());
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        // The enable request must be the next activity started for a result; any other launch
        // fails here.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is switched on only for RESULT_OK, as the system does when the user agrees;
        // any other answer leaves it off.
        if (result == Activity.RESULT_OK)
            shadowOf(adapter).setEnabled(true);
        shadow.receiveResult(ask.intent, result, null);
        idle(0);
    }

    private ActivityController<Group> openGroup() {
        ActivityController<Group> group = Screens.followController(setup.get(), Group.class);
        // The setup screen is paused, as it would be when the group screen covers it.
        setup.pause();
        return group;
    }

    /** Connect on the group screen, and the choice of a device in the picker. */
    private ArrayList<String> pick(Group group, BluetoothDevice choice) {
        click(group, R.id.add_device);
        ShadowActivity.IntentForResult request = shadowOf(group).getNextStartedActivityForResult();
        // The picker gets the group's own request intent, so its exclude_list reaches
        // VisibleDevices.
        ActivityController<VisibleDevices> picker = Robolectric.buildActivity(VisibleDevices.class, request.intent).setup();
        ListView list = picker.get().getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (((Node) list.getItemAtPosition(i)).getAddress().equals(choice.getAddress()))
                shadowOf(list).performItemClick(i);
        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // The picker's result intent goes back to the group, as the system does when the picker
        // finishes.
        shadowOf(group).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        // The exclusion list that the group sent is returned so callers can check it.
        return request.intent.getStringArrayListExtra("exclude_list");
    }

    @Test
    public void connectFailAndLoseFromTheGroupScreen() throws Exception {
        BluetoothDevice phoneB = Radio.device(Radio.B, "Phone B");
        BluetoothDevice phoneC = Radio.device("CC:CC:CC:CC:CC:CC", "Phone C");
        shadowOf(adapter).setBondedDevices(Set.of(phoneB));

        Screens.menu(setup.get(), R.id.bluetooth);
        // The first answer, RESULT_FIRST_USER, is a refusal: a toast and no network. The second
        // try, through add_device, is accepted.
        answerEnable(Activity.RESULT_FIRST_USER);
        assertEquals(setup.get().getString(R.string.enable_bluetooth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(GameActivity.network);
        click(setup.get(), R.id.add_device);
        answerEnable(Activity.RESULT_OK);
        assertNotNull(GameActivity.network);
        assertEquals(0, bluetoothLevel());

        Group group = openGroup().get();
        assertEquals("Phone A", text(group, R.id.device_name));
        assertEquals(View.VISIBLE, group.findViewById(R.id.free).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.visibility_row).getVisibility());

        // The socket is taken before the pick, so the test keeps the socket that the connection
        // will use and can later close its input.
        BluetoothSocket socket = Radio.outgoingSocket(phoneB);
        // Nobody has joined yet, so nothing is excluded.
        assertTrue(pick(group, phoneB).isEmpty());
        // The button reads "joining" while the connection is pending and returns to "connect" once
        // the group size reaches 2.
        assertEquals(group.getString(R.string.ConnectedDevices_joining), text(group, R.id.add_device));
        Radio.waitFor(() -> GameActivity.network.getGroupSize() == 2);
        idle(0);
        assertEquals(group.getString(R.string.connect), text(group, R.id.add_device));
        ListView members = (ListView) group.findViewById(android.R.id.list);
        assertEquals("Phone B", ((TextView) members.getAdapter().getView(1, null, members)).getText().toString());

        // the picker leaves the member out and offers what discovery finds
        click(group, R.id.add_device);
        Intent again = shadowOf(group).getNextStartedActivityForResult().intent;
        assertEquals(Radio.B, again.getStringArrayListExtra("exclude_list").get(0));
        ActivityController<VisibleDevices> picker = Robolectric.buildActivity(VisibleDevices.class, again).setup();
        // The only bonded device is phone B, which is now excluded, so the picker starts empty.
        assertEquals(0, picker.get().getListView().getCount());
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phoneC);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        // The same device is reported twice; a count of 1 shows the duplicate check in addDevice.
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        idle(0);
        assertEquals(1, picker.get().getListView().getCount());
        // destroy cancels discovery and unregisters the picker's receiver.
        picker.destroy();

        // back on the setup screen, which toasts what happens and shows the group's size
        group.finish();
        setup.resume();
        assertEquals(2, bluetoothLevel());
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        // Closing the feeder gives the reading side end of stream. The test expects that to drop
        // the group to size 0, with a connection_lost toast naming phone B.
        shadow.getInputStreamFeeder().close();
        Radio.waitFor(() -> GameActivity.network.getGroupSize() == 0);
        idle(0);
        assertEquals(setup.get().getString(R.string.connection_lost, "Phone B"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, bluetoothLevel());

        // the phone is out of reach: its socket cannot connect
        socket.close();
        // The next connect attempt on this socket throws, so startConnectTo fails and produces a
        // toast starting with "Could not join".
        shadow.setConnectException(new IOException("out of reach"));
        GameActivity.network.startConnectTo(new Node(phoneB));
        Radio.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not join"));
    }

    @Test
    public void leaveTheGroupRemembersTheChoices() throws Exception {
        // With the adapter already on, no enable request has to be answered before the group
        // screen opens.
        shadowOf(adapter).setEnabled(true);
        Screens.menu(setup.get(), R.id.bluetooth);
        ActivityController<Group> group = openGroup();
        Screens.menu(group.get(), R.id.leave);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(group.get().getSupportFragmentManager().findFragmentByTag(LeaveGroupDialog.class.getSimpleName()));
        // Both choices of the leave dialog are checked. The assertions below show the effects: the
        // network is cleared, the adapter is off and "abandon" is stored.
        dialog.getListView().setItemChecked(0, true);
        dialog.getListView().setItemChecked(1, true);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertNull(GameActivity.network);
        assertTrue(group.get().isFinishing());
        assertFalse(adapter.isEnabled());
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences(LeaveGroupDialog.class.getName(), 0).getBoolean("abandon", false));
        // abandoning the game starts a fresh setup
        Screens.follow(setup.get(), GameSetup.class);
    }

    @Test
    public void aRecreatedGroupScreenStillFollowsTheGroup() throws Exception {
        BluetoothDevice phoneB = Radio.device(Radio.B, "Phone B");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(phoneB));
        Screens.menu(setup.get(), R.id.bluetooth);
        // The group screen is recreated before any connection. The button later returning to
        // "connect" shows that the new instance still gets the group's events.
        ActivityController<Group> group = openGroup().recreate();

        // The return value is not kept; the call still prepares the socket that the connection to
        // phone B uses.
        Radio.outgoingSocket(phoneB);
        pick(group.get(), phoneB);
        Radio.waitFor(() -> GameActivity.network.getGroupSize() == 2);
        idle(0);
        assertEquals(group.get().getString(R.string.connect), text(group.get(), R.id.add_device));

        Screens.menu(group.get(), R.id.leave);
        // Leaving with no choice checked still finishes the group screen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(group.get().isFinishing());
    }
}
