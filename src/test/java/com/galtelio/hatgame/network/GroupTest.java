/*
 * Tests two BluetoothGroups linked through Robolectric's Bluetooth shadows and the Radio helper.
 * join connects phone A, which does not listen, to phone B, which does, and waits until both count
 * two members and A holds B's six-player game. The tests then check how the master lock passes
 * between nodes, that an update A cannot apply brings the whole game again, that a peer sending a
 * foreign object is dropped, and that a stopped group stays stopped. leave stops both groups and
 * the socket pump after each test.
 */
package com.galtelio.hatgame.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galtelio.hatgame.Radio;
import com.galtelio.hatgame.SocketPump;
import com.galtelio.hatgame.logic.ConstGameMachine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Two BluetoothGroups joined over the radio: the master lock and the resend of the game. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    private final List<String> ran = new ArrayList<>();
    private BluetoothGroup groupA;
    private BluetoothGroup groupB;
    private SharedGameMachine gameB;
    private SocketPump pump;

    /** Phone A, which does not listen, joins phone B, which does. */
    @Before
    public void join() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The local adapter takes phone A's address.
        shadowOf(adapter).setAddress(Radio.A);
        BluetoothDevice phoneA = Radio.device(Radio.A, "Phone A");
        BluetoothDevice phoneB = Radio.device(Radio.B, "Phone B");
        gameB = new SharedGameMachine(RuntimeEnvironment.getApplication().getResources());
        gameB.fake(ConstGameMachine.GameState.setup);
        groupB = new BluetoothGroup(gameB, BluetoothGroup.Listen.allowed);
        groupB.startListen();
        groupA = new BluetoothGroup(new SharedGameMachine(RuntimeEnvironment.getApplication().getResources()),
                BluetoothGroup.Listen.not_allowed);
        groupA.startListen();

        // B's outgoing socket is set up before A starts connecting to it.
        Radio.outgoingSocket(phoneB);
        groupA.startConnectTo(new Node(phoneB));
        pump = Radio.connect(groupB, phoneA, phoneB);
        // Six players on A's side show that B's setup game has arrived, not just that the link is
        // up.
        Radio.waitFor(() -> groupA.getGroupSize() == 2 && groupB.getGroupSize() == 2
                && groupA.getSyncable() instanceof SharedGameMachine
                && ((SharedGameMachine) groupA.getSyncable()).getNumberOfPlayers() == 6);
    }

    @After
    public void leave() throws Exception {
        groupA.stop(false);
        groupB.stop(false);
        pump.stop();
    }

    /**
     * Each task records its name in ran, so the order of runs shows which node held the lock.
     */
    private Runnable task(final String name) {
        return () -> ran.add(name);
    }

    @Test
    public void aNodeThatIsNotMasterQueuesUntilTheMasterHandsOver() throws Exception {
        // the joined phone holds the lock
        assertTrue(groupB.isMaster());
        assertFalse(groupA.isMaster());
        groupB.withLock(task("B1"));
        assertEquals(List.of("B1"), ran);

        // A is not master, so its task waits for the lock instead of running at once.
        groupA.withLock(task("A1"));
        assertEquals(List.of("B1"), ran);
        Radio.waitFor(() -> ran.size() == 2);
        assertEquals("A1", ran.get(1));

        // A holds the lock now: its next task runs at once, B's waits for A to hand over
        assertTrue(groupA.isMaster());
        groupA.withLock(task("A2"));
        assertEquals("A2", ran.get(2));
        // B's task waits in turn until A hands the lock back, after which B is master again.
        groupB.withLock(task("B2"));
        assertEquals(3, ran.size());
        Radio.waitFor(() -> ran.size() == 4);
        assertEquals("B2", ran.get(3));
        assertTrue(groupB.isMaster());
    }

    /** An update that no phone can apply. */
    static final class Unappliable extends Update {
        /**
         * performLocally always throws, so no receiving phone can apply this update.
         */
        @Override
        public void performLocally(SharedGameMachine target) throws Exception {
            throw new IllegalStateException("out of step");
        }

        @Override
        public Class<?> getApplicableClass() {
            return SharedGameMachine.class;
        }
    }

    @Test
    public void anUpdateThatCannotApplyBringsTheWholeGameAgain() throws Exception {
        final Syncable before = groupA.getSyncable();
        final List<Syncable> replaced = new ArrayList<>();
        Group.UpdateListener listener = (prev, next) -> replaced.add(next);
        groupA.addUpdateListener(listener);
        // a change that phone A missed
        gameB.setGroup(null);
        gameB.renameTeam(gameB.getTeam(1), "Missed");
        gameB.setGroup(groupB);
        groupB.share(new Unappliable());

        // A's failure to apply the update makes it receive the whole game, which replaces its
        // syncable once with a new copy that has the missed name.
        Radio.waitFor(() -> groupA.getSyncable() != before);
        assertEquals(1, replaced.size());
        assertNotSame(gameB, groupA.getSyncable());
        assertEquals("Missed", ((SharedGameMachine) groupA.getSyncable()).getTeam(1).getName());
    }

    @Test
    public void aPeerThatSendsWhatIsNoPartOfTheGameIsDropped() throws Exception {
        // A Date is not part of the game, so phone A drops phone B and its group shrinks.
        groupB.writeAll(new java.util.Date());
        Radio.waitFor(() -> groupA.getGroupSize() < 2);
    }

    @Test
    public void aStoppedGroupStaysStoppedWhenItsConnectionsEnd() throws Exception {
        // The connection threads are copied before stop, so they can still be joined after the
        // group has ended them.
        List<Thread> syncers = new ArrayList<>(ReflectionHelpers.<List<Thread>>getField(groupB, "connections"));
        groupB.stop(false);
        pump.stop();
        // Each thread gets up to 5 s to end before the group's state is checked.
        for (Thread t : syncers)
            t.join(5000);
        assertFalse(groupB.isActive());
        assertEquals(0, groupB.getGroupSize());
    }
}
