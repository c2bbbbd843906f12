/*
 * Base for the game screens, keeping one shared game machine per activity and moving between
 * screens as the game advances. onCreate takes the machine from the saved bundle, the intent
 * extra, the static Bluetooth group, the private save file, or a fresh one, in that order, and
 * records which one in source. The activity listens to the machine's transitions and to the
 * group's updates. On game start, game over or a replaced machine it saves and posts Dispatcher,
 * which finishes this screen and opens the one for the current round. Each pause writes the
 * machine to the save file.
 */
package com.galtelio.hatgame.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtelio.hatgame.R;
import com.galtelio.hatgame.logic.ConstGameMachine;
import com.galtelio.hatgame.logic.ConstPlayer;
import com.galtelio.hatgame.logic.GameMachine;
import com.galtelio.hatgame.network.BluetoothGroup;
import com.galtelio.hatgame.network.SharedGameMachine;
import com.galtelio.hatgame.network.Syncable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class GameActivity extends SherlockFragmentActivity
		implements ConstGameMachine.TransitListener, com.galtelio.hatgame.network.Group.UpdateListener,
		BluetoothGroup.MembershipChangeListener {
	
	/**
	 * One private file, read by onCreate, written by trySave and deleted by abandon or a failed
	 * restore.
	 */
	private static final String filename = "game_state";
	
	/**
	 * Only the exact package name counts as the full version; it decides whether startBluetooth
	 * lets the group listen.
	 */
	public static boolean isFullVersion(Context context) {
		String pname = context.getPackageName();
		return pname.equals("com.galtelio.hatgame");
	}
	
	public static Intent getShareTrialIntent(Resources resources) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "The Hat Game");
		intent.putExtra(Intent.EXTRA_TEXT, resources.getText(R.string.share_trial_message));
		return Intent.createChooser(intent, resources.getText(R.string.share_trial_chooser_title));
	}
	
	private SharedGameMachine machine;
	private Source source;

	/**
	 * True only between onResume and onPause, so connection toasts appear only while this screen
	 * is in front.
	 */
	private boolean isReallyResumed = false;

	protected ConstGameMachine getMachine() {
		return machine;
	}

	/**
	 * Does nothing when given the same reference, so the source is then left unchanged. The
	 * transit listener moves from the old machine to the new one, and a running group is pointed
	 * at the new machine. Null is allowed and detaches the activity, as Dispatcher does before
	 * finishing it.
	 */
	protected void setMachine(SharedGameMachine machine, Source source) {
		if (this.machine != machine) {
			if (this.machine != null) {
				this.machine.removeTransitListener(this);
			}
			this.machine = machine;
			if (this.machine != null) {
				this.machine.addTransitListener(this);
				if (network != null) {
					network.setSyncable(this.machine);
				}
			}
			this.source = source;
		}
	}

	protected Source getSource() {
		return source;
	}

	/**
	 * Static so that the group outlives each screen across dispatches; each activity registers its
	 * listeners in onCreate and removes them in onDestroy.
	 */
	protected static BluetoothGroup network;
	/**
	 * Created with the activity, so it posts to the main thread's looper.
	 */
	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// first try bundle
		if (savedInstanceState != null) {
			machine = (SharedGameMachine) savedInstanceState.getSerializable(GameMachine.class.getSimpleName());
			source = Source.bundle;
		} else {
			// then try intent
			Intent intent = getIntent();
			if (intent != null) {
				machine = (SharedGameMachine) intent.getSerializableExtra(GameMachine.class.getSimpleName());
				source = Source.intent;
			}
			
			// Dispatcher's intents carry no machine, so a dispatched screen always reaches this
			// step.
			if (machine == null) {
				// then try network
				if (network != null) {
					machine = (SharedGameMachine) network.getSyncable();
					source = Source.network;
				}
				
				if (machine == null) {
					// finally, try restoring saved state
					try (FileInputStream fin = openFileInput(filename)) {
						BufferedInputStream bfin = new BufferedInputStream(fin);
						ObjectInputStream oin = new ObjectInputStream(bfin);
						machine = (SharedGameMachine) oin.readObject();
						oin.close();
						source = Source.file;
					} catch (FileNotFoundException e) {
						// this is okay, initialize stuff anyway
					} catch (Exception e) {
						Log.w(GameActivity.class.getSimpleName(), "Caught exception restoring GameMachine", e);
						deleteFile(filename);
					}
				}
			}
		}
		
		// if all fails, init
		if (machine == null) {
			machine = new SharedGameMachine(getResources());
			source = Source.fresh;
		}
		
		// register
		machine.addTransitListener(this);
		if (network != null) {
			network.addUpdateListener(this);
			network.addMembershipChangeListener(this);
			// Makes the group sync this activity's machine rather than the one from the previous
			// screen.
			network.setSyncable(machine);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		isReallyResumed = true;
	}

	@Override
	protected void onPause() {
		isReallyResumed = false;
		
		super.onPause();
		
		// Saving after every pause lets the next screen or launch restore the game from the file.
		trySave();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The machine is null once Dispatcher has cleared it on the way out.
		if (machine != null) {
			outState.putSerializable(GameMachine.class.getSimpleName(), machine);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if (machine != null) {
			machine.removeTransitListener(this);
		}
		if (network != null) {
			network.removeMembershipChangeListener(this);
			network.removeUpdateListener(this);
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.activity_game_activity, menu);

		if (network != null) {
			updateBluetoothIndicator(menu, network.getGroupSize());
		}

		return true;
	}

	/**
	 * The icon's drawable level is set to the group size, so each size can show its own picture.
	 */
	private void updateBluetoothIndicator(Menu menu, int groupSize) {
		MenuItem item = menu.findItem(R.id.bluetooth);
		LevelListDrawable levels = (LevelListDrawable) item.getIcon();
		levels.setLevel(groupSize);
	}

	@Override
	public void onTurnFinish(ConstGameMachine.ConstRoundMachine.ConstTurnMachine prev, ConstPlayer nextPlayer) {
		// empty
	}

	@Override
	public void onTurnReady(ConstGameMachine.ConstRoundMachine.ConstTurnMachine turn) {
		// empty
	}

	@Override
	public void onRoundFinish(ConstGameMachine.ConstRoundMachine prev, ConstGameMachine.GameState next) {
		// empty
	}

	@Override
	public void onGameOver(ConstGameMachine gm) {
		(new Handler()).post(new Runnable() {
			@Override public void run() {
				trySave();
				delayedDispatch();
			}
		});
	}

	@Override
	public void onPlayerListChanged() {
		// empty
	}

	@Override
	public void onGameStart(ConstPlayer firstPlayer) {
		trySave();
		delayedDispatch();
	}

	/**
	 * The group delivered another machine; it is adopted with the network source and the screen
	 * switches to match its round.
	 */
	@Override
	public void onReplace(Syncable prev, Syncable next) {
		SharedGameMachine nextMachine = (SharedGameMachine) next;
		setMachine(nextMachine, Source.network);
		delayedDispatch();
	}

	@Override
	public void onNewConnection(BluetoothDevice remote, int direction) {
		// Rebuilds the menu so onCreateOptionsMenu redraws the indicator with the new group size.
		invalidateOptionsMenu();

		if (isReallyResumed()) {
			// for this user feedback, use a stupid toast
			String name = remote.getName();
			String message;
			if (direction == BluetoothGroup.incoming) {
				message = getResources().getString(R.string.connected_by, name);
			} else {
				message = getResources().getString(R.string.connected_to, name);
			}
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFailConnect(BluetoothDevice remote) {
		if (isReallyResumed()) {
			String name = remote.getName();
			String message = getResources().getString(R.string.failed_connect_to, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoseConnection(BluetoothDevice remote) {
		invalidateOptionsMenu();

		if (isReallyResumed()) {
			String name = remote.getName();
			String message = getResources().getString(R.string.connection_lost, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStopNetwork(boolean gameOver) {
		network = null;
		if (gameOver) {
			abandon();
			delayedDispatch();
		}
		invalidateOptionsMenu();
	}

	protected boolean isReallyResumed() {
		return isReallyResumed;
	}

	/**
	 * A fresh machine deletes the save, which leaves nothing to offer for restore; any other
	 * machine replaces the file. Failures are only logged.
	 */
	protected final void trySave() {
		if (machine != null) {
			if (machine.isFresh()) {
				deleteFile(filename);
			} else {
				// Overwrites the previous save.
				try (FileOutputStream fout = openFileOutput(filename, MODE_PRIVATE)) {
					BufferedOutputStream bfout = new BufferedOutputStream(fout);
					ObjectOutputStream oout = new ObjectOutputStream(bfout);
					oout.writeObject(machine);
					oout.close();
				} catch (Exception e) {
					Log.w(GameActivity.class.getSimpleName(), "Caught exception saving GameMachine", e);
				}
			}
		}
	}

	/**
	 * Where the current machine came from. Dispatcher asks about restoring only for file.
	 */
	protected static enum Source {
		fresh, bundle, intent, file, network
	}

	public final void abandon() {
		deleteFile(filename);
		setMachine(new SharedGameMachine(getResources()), Source.fresh);
	}

	/**
	 * Runs before other messages already queued on the main thread.
	 */
	protected void delayedDispatch() {
		handler.postAtFrontOfQueue(new Runnable() {
			@Override public void run() {
				Dispatcher.dispatchMachine(GameActivity.this);
			}
		});
	}

	/**
	 * With no adapter the menu item is hidden; with Bluetooth off the system is asked to enable
	 * it, and onActivityResult continues on success.
	 */
	public void clickStartBluetooth(MenuItem m) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			m.setEnabled(false);
			m.setVisible(false);
		} else {
			if (adapter.isEnabled()) {
				startBluetooth();
			} else {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, Group.req_enable_bt);
			}
		}
	}

	/**
	 * The setup screen's add-device button, which shows only where there is an adapter.
	 */
	public void clickStartBluetooth(View v) {
		clickStartBluetooth((MenuItem) null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Group.req_enable_bt:
			// A cancelled request stays silent; only other non-OK results show a toast.
			if (resultCode == Activity.RESULT_OK) {
				startBluetooth();
			} else {
				if (resultCode != Activity.RESULT_CANCELED) {
					Toast.makeText(this, R.string.enable_bluetooth_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void startBluetooth() {
		// One group is shared by all screens, so it is created only once; only the full version
		// lets it listen.
		if (network == null) {
			try {
				network = new BluetoothGroup((SharedGameMachine) getMachine(),
						isFullVersion(getApplicationContext()) ? BluetoothGroup.Listen.allowed
								: BluetoothGroup.Listen.not_allowed);
				network.addUpdateListener(this);
				network.addMembershipChangeListener(this);
			} catch (BluetoothGroup.NoBluetoothExn impossible) {
				Log.e(getClass().getSimpleName(), "Unexpected exception", impossible);
			}
		}
		if (network != null) {
			invalidateOptionsMenu();

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(getApplicationContext(), Group.class);
			
			// Scales the group screen up from the Bluetooth item's view when that view can be
			// found.
			Bundle options = makeAnimationOptions();
			
			if (options != null) {
				startActivity(intent, options);
			} else {
				startActivity(intent);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private Bundle makeAnimationOptions() {
		View item = findViewById(R.id.bluetooth); // HACK: hard coded
		if (item == null) return null;
		
		try {
			// On platforms without ActivityOptions this throws a LinkageError, which yields null
			// and falls back to the plain startActivity.
			return ActivityOptions.makeScaleUpAnimation(item, 0, 0, item.getWidth(), item.getHeight()).toBundle();
		} catch (LinkageError possible) {}
		
		return null;
	}
	
	/**
	 * Opens the store page of the full version's package.
	 */
	public void upgradeToFullVersion() {
		Intent intent	= new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.galtelio.hatgame"));
		startActivity(intent);
	}
}
