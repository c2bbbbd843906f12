/*
 * Shows a pick list of Bluetooth devices: the bonded ones at creation, then each device that a
 * discovery broadcast reports, with both going through addDevice. addDevice drops excluded
 * addresses and entries already listed. The receiver is registered and discovery started in
 * onCreate, and both are undone in onDestroy, so broadcasts reach the list only while the activity
 * exists. Tapping a row puts that Node into the result intent and finishes.
 */
package com.galtelio.hatgame.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.network.Node;

import java.util.ArrayList;

/**
 * Device picker: lists the devices that the adapter knows and those its discovery finds, less the
 * addresses of the "exclude_list" extra. A tap returns the device as a Node under "node".
 */
public final class VisibleDevices extends SherlockListActivity {
    /**
     * One adapter serves the bonded-device listing, the discovery start and its cancel.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ArrayList<String> excluded;
    private ArrayAdapter<Node> devices;

    /**
     * Registered in onCreate for ACTION_FOUND, so a found device takes the same path through
     * addDevice as a bonded one.
     */
    private final BroadcastReceiver found = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Addresses to leave out, compared as strings with Node.getAddress(); the group screen
        // fills it with its current members.
        excluded = getIntent().getStringArrayListExtra("exclude_list");
        devices = new ArrayAdapter<Node>(this, R.layout.view_device_name);
        setListAdapter(devices);

        for (BluetoothDevice device : adapter.getBondedDevices())
            addDevice(device);
        registerReceiver(found, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        // Discovery is cancelled before the receiver is unregistered.
        adapter.cancelDiscovery();
        unregisterReceiver(found);
        super.onDestroy();
    }

    private void addDevice(BluetoothDevice device) {
        // A new Node is built on each call, so the check below relies on ArrayAdapter.getPosition,
        // which compares with equals, and not on identity.
        final Node node = new Node(device);
        // A device found again by discovery is listed once.
        if (!excluded.contains(node.getAddress()) && devices.getPosition(node) < 0)
            devices.add(node);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent result = new Intent();
        // The caller reads the chosen device back from the result under "node".
        result.putExtra("node", devices.getItem(position));
        setResult(RESULT_OK, result);
        finish();
    }
}
