package com.galtelio.hatgame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.galtelio.hatgame.network.BluetoothGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The radio between two phones in one JVM, over Robolectric's Bluetooth shadows: devices, the
 * listening group's server socket, and a pump between the two ends of a connection.
 */
public final class Radio {
    public static final String A = "AA:AA:AA:AA:AA:AA";
    public static final String B = "BB:BB:BB:BB:BB:BB";

    private Radio() {}

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * The socket that a connection to {@code callee} will use (the shadows hand out one), which
     * knows whom it leads to, as a radio's socket does.
     */
    public static BluetoothSocket outgoingSocket(BluetoothDevice callee) throws Exception {
        BluetoothSocket socket = callee.createRfcommSocketToServiceRecord(null);
        ReflectionHelpers.setField(socket, "mDevice", callee);
        return socket;
    }

    /** {@code caller} reaches the listening group: its connection is accepted and pumped. */
    public static SocketPump connect(BluetoothGroup listening, BluetoothDevice caller, BluetoothDevice callee)
            throws Exception {
        BluetoothSocket outgoing = outgoingSocket(callee);
        Object listener = ReflectionHelpers.getField(listening, "listener");
        BluetoothServerSocket server = null;
        for (int i = 0; i < 1000 && server == null; i++) {
            server = ReflectionHelpers.getField(listener, "server");
            Thread.sleep(5);
        }
        ShadowBluetoothServerSocket shadow = Shadow.extract(server);
        return SocketPump.start(outgoing, shadow.deviceConnected(caller));
    }

    /** Runs the main looper until the condition holds, as the messages of the other phone come in. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(5);
        }
        fail("timed out");
    }
}
