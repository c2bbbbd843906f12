/*
 * Hosts the ConnectedDevices fragment for the shared network group held in GameActivity.network.
 * It subscribes to that group's updates in onCreate and unsubscribes in onDestroy. The screen
 * finishes on up, when the fragment asks to be hidden, or when the group reports it has been
 * replaced.
 */
package com.galtelio.hatgame.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.fragment.ConnectedDevices;
import com.galtelio.hatgame.network.Syncable;

public final class Group extends SherlockFragmentActivity
implements ConnectedDevices.Owner, com.galtelio.hatgame.network.Group.UpdateListener
{
    /**
     * Request codes for started activities. ConnectedDevices starts the device picker with
     * req_connect_device and matches that code in its onActivityResult.
     */
    public static final int req_enable_bt = 1;
    public static final int req_connect_device = 2;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment must already exist from the layout, under its simple class name as tag,
        // when onCreate runs.
        ConnectedDevices cd = (ConnectedDevices) getSupportFragmentManager().findFragmentByTag(ConnectedDevices.class.getSimpleName());
        cd.setBluetoothGroup(GameActivity.network);
        GameActivity.network.addUpdateListener(this);
    }

    @Override protected void onDestroy()
    {
        // The shared network may have been cleared by the time this screen is destroyed.
        if (GameActivity.network != null) {
            GameActivity.network.removeUpdateListener(this);
        }
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void hideConnectedDevices() { finish(); }

    /**
     * Any replacement of the group closes this screen, whatever prev and next are.
     */
    public void onReplace(Syncable prev, Syncable next)
    {
        finish();
    }
}
