package com.galtelio.hatgame;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Joins two Robolectric shadow BluetoothSockets: what one writes to getOutputStream() comes out of the
 * other's getInputStream(). One thread per direction; it polls available() so that it never blocks on
 * (or breaks because of) the app's writer threads, and it is the long-lived writer of both inputs.
 */
public final class SocketPump {
    private final Thread[] threads;
    private final PipedOutputStream[] feeders;
    private volatile boolean running = true;

    private SocketPump(BluetoothSocket a, BluetoothSocket b) {
        ShadowBluetoothSocket sa = Shadow.extract(a);
        ShadowBluetoothSocket sb = Shadow.extract(b);
        feeders = new PipedOutputStream[] {sb.getInputStreamFeeder(), sa.getInputStreamFeeder()};
        threads = new Thread[] {
            new Thread(() -> copy(sa.getOutputStreamSink(), sb.getInputStreamFeeder()), "pump-a-to-b"),
            new Thread(() -> copy(sb.getOutputStreamSink(), sa.getInputStreamFeeder()), "pump-b-to-a"),
        };
    }

    public static SocketPump start(BluetoothSocket a, BluetoothSocket b) {
        SocketPump pump = new SocketPump(a, b);
        for (Thread t : pump.threads) {
            t.setDaemon(true);
            t.start();
        }
        return pump;
    }

    private void copy(PipedInputStream from, PipedOutputStream to) {
        byte[] buf = new byte[4096];
        try {
            while (running) {
                int n = from.available();
                if (n <= 0) {
                    Thread.sleep(1);
                    continue;
                }
                int r = from.read(buf, 0, Math.min(n, buf.length));
                to.write(buf, 0, r);
                to.flush();
            }
        } catch (IOException | InterruptedException e) {
            // a side went away: stop this direction
        } finally {
            try {
                to.close(); // the reader on the other side gets end of stream
            } catch (IOException ignored) {
            }
        }
    }

    public void stop() throws InterruptedException {
        running = false;
        for (Thread t : threads) {
            t.join(2000);
        }
    }
}
