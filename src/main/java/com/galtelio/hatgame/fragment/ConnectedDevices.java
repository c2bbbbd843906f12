/*
 * Lists the members of a Bluetooth group and lets the user add a device or leave the group. The
 * group arrives through setBluetoothGroup, which starts it listening and subscribes this fragment
 * to membership changes. Those changes reset the connect button. System broadcasts for scan-mode
 * and adapter-state changes update the discoverable toggle or stop the group. The instance is
 * retained. The broadcast receiver and membership listener are registered in onCreateView and
 * removed in onDestroyView, so they pair with each view.
 */
package com.galtelio.hatgame.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.activity.GameActivity;
import com.galtelio.hatgame.activity.Group;
import com.galtelio.hatgame.activity.VisibleDevices;
import com.galtelio.hatgame.network.BluetoothGroup;
import com.galtelio.hatgame.network.Node;

import java.io.IOException;
import java.util.ArrayList;

public final class ConnectedDevices extends SherlockListFragment
implements BluetoothGroup.MembershipChangeListener
{
    /**
     * Null until setBluetoothGroup is called, and then set only once.
     */
    BluetoothGroup group;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_connected_devices, container, false);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // the add device button
        Button connect = (Button) result.findViewById(R.id.add_device);
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Addresses already in the group go to the picker as "exclude_list", and its
                // choice returns to onActivityResult under req_connect_device.
                ArrayList<String> macs = group.getAllAddresses();
                Intent in = new Intent(v.getContext(), VisibleDevices.class);
                in.putStringArrayListExtra("exclude_list", macs);
                startActivityForResult(in, Group.req_connect_device);
            }
        });

        // the free notice
        if (GameActivity.isFullVersion(this.getActivity().getApplicationContext())) {
            result.findViewById(R.id.free).setVisibility(View.GONE);
            View share = result.findViewById(R.id.share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(GameActivity.getShareTrialIntent(getResources()));
                }
            });
            ToggleButton discoverableToggle = (ToggleButton) result.findViewById(R.id.allow_connect);
            discoverableToggle.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    CompoundButton cb = (CompoundButton) v;
                    // The toggle has already flipped when onClick runs, so it shows the wish.
                    boolean becomeDiscoverable = cb.isChecked();
                    final int maxDuration = 300; // seconds
                    final int noVisibilityDuration = 1; // second
                    // Asking for 300 seconds when turned on, or 1 second when turned off, makes
                    // visibility end almost at once. The system shows its own confirmation for the
                    // request.
                    final int timeout = becomeDiscoverable ? maxDuration : noVisibilityDuration;
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, timeout);
                    startActivity(discoverableIntent);
                }
            });
        } else {
            result.findViewById(R.id.visibility_row).setVisibility(View.GONE);
        }

        // the list view
        ListView list = (ListView) result.findViewById(android.R.id.list);
        // The header is added before any adapter is set, which older ListView versions require.
        TextView header = (TextView) inflater.inflate(android.R.layout.preference_category, null);
        header.setText(R.string.ConnectedDevices_group_members);
        list.addHeaderView(header);

        // With the instance retained, a recreated view may already have a group. It is filled in
        // here, and the fragment listens to it again, as onDestroyView stopped that.
        if (group != null) {
            group.addMembershipChangeListener(this);
            updateDiscoverableButton(result);
            updateMyName(result);
            setListAdapter(group.getPeersAdapter());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context. onDestroyView must unregister it from the same
        // context.
        getActivity().getApplicationContext().registerReceiver(rcvr, filter);

        return result;
    }

    @Override public void onDestroyView() {
        getActivity().getApplicationContext().unregisterReceiver(rcvr);
        if (group != null) {
            group.removeMembershipChangeListener(this);
        }
        super.onDestroyView();
    }

    @Override public  void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case Group.req_connect_device:
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen device as a serialized Node under "node".
                Node selected = (Node) data.getSerializableExtra("node");
                if (group != null) {
                    try {
                        // The connect button stays disabled, reading joining, until a membership
                        // callback resets it. If the attempt throws, the button is left as it was.
                        group.startConnectTo(selected);
                        Button connectButton = (Button) getView().findViewById(R.id.add_device);
                        connectButton.setEnabled(false);
                        connectButton.setText(R.string.ConnectedDevices_joining);
                    } catch (IOException e) {
                        // the connection attempt is dropped silently
                    }
                } else {
                    String name = this.getClass().getSimpleName();
                    Log.w(name, "onActivityResult got a connect_device request but there is no BluetoothGroup");
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.connected_devices, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.leave) {
            // Leaving is confirmed through LeaveGroupDialog, not done at once.
            new LeaveGroupDialog().show(getFragmentManager(), LeaveGroupDialog.class.getSimpleName());
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private final BroadcastReceiver rcvr = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // updateDiscoverableButton does nothing when the view is gone.
                updateDiscoverableButton(getView());
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // the local Bluetooth adapter changed state
                group.stop(false);
            }
        }
    };

    private void updateDiscoverableButton(View root)
    {
        if (root != null) {
            // The toggle is set from the adapter's real mode, so it flips back if the user
            // declined a visibility request.
            boolean isDiscoverable = group.isDiscoverable();
            ToggleButton discoverableToggle = (ToggleButton) root.findViewById(R.id.allow_connect);
            discoverableToggle.setChecked(isDiscoverable);
            TextView status = (TextView) root.findViewById(R.id.discoverable_status);
            status.setText(isDiscoverable ? R.string.ConnectedDevices_discoverable_on : R.string.ConnectedDevices_discoverable_off);
        }
    }

    private void updateMyName(View root) {
        if (root != null) {
            TextView view = (TextView) root.findViewById(R.id.device_name);
            view.setText(group.getMyName());
        }
    }

    public BluetoothGroup getBluetoothGroup() { return group; }
    /**
     * Passing the same group again does nothing. When no view exists yet, onCreateView fills in
     * the name, toggle and list once it runs.
     */
    public void setBluetoothGroup(BluetoothGroup bg) {
        if (group != bg) {
            assert group == null;
            group = bg;
            group.startListen();
            group.addMembershipChangeListener(this);
            if (getView() != null) {
                updateMyName(getView());
                updateDiscoverableButton(getView());
                setListAdapter(group.getPeersAdapter());
            }
        }
    }

    @Override public void onNewConnection(BluetoothDevice remote, int direction)
    {
        // reset the button's name
        Button button = (Button) getView().findViewById(R.id.add_device);
        // Each of the connect, fail and lose callbacks restores the connect button, ready for
        // another try.
        button.setText(R.string.connect);
        button.setEnabled(true);
    }

    @Override public void onFailConnect(BluetoothDevice remote)
    {
        Button button = (Button) getView().findViewById(R.id.add_device);
        button.setText(R.string.connect);
        button.setEnabled(true);
    }

    @Override public void onLoseConnection(BluetoothDevice remote)
    {
        Button button = (Button) getView().findViewById(R.id.add_device);
        button.setText(R.string.connect);
        button.setEnabled(true);
    }

    /**
     * A stopped network closes this screen through the host, which must implement Owner.
     */
    @Override public void onStopNetwork(boolean abandonGame) {
        ((Owner) getActivity()).hideConnectedDevices();
    }

    public interface Owner {
        void hideConnectedDevices();
    }
}
