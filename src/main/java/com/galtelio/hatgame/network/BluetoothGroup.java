/*
 * Keeps one shared game state in step across Bluetooth peers and orders actions with a single
 * group-wide lock. Listener threads accept RFCOMM sockets and Connector threads open them. Both
 * hand the socket to acceptConnection, which wraps it in a Syncer thread and registers it through
 * a SyncStarter run under the lock. Each Syncer reads serialized messages and dispatches them:
 * updates are applied, a whole state replaces the local one, and the BecomeMaster messages move
 * the lock. The lock holder is tracked in master, which is null when this node holds it. Listener
 * callbacks and state changes are posted to one handler thread.
 */
package com.galtelio.hatgame.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtelio.hatgame.R;
import com.galtelio.hatgame.WeakList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public final class BluetoothGroup implements Group {
	public static final class NoBluetoothExn extends Exception {
		private NoBluetoothExn() {super();}
		private NoBluetoothExn(Throwable t) {super(t);}
	}
	public interface MembershipChangeListener {
		/**
		 * Called when someone has successfully joined your group as a peer.
		 * @param direction {@link BluetoothGroup#outgoing} if you asked to join them, {@link BluetoothGroup#incoming} if they asked to join you.
		 */
		void onNewConnection(BluetoothDevice peer, int direction);
		/**
		 * Called when you attempted but failed to join someone.
		 */
		void onFailConnect(BluetoothDevice peer);
		/**
		 * Called when someone who had joined your group as a peer is now gone.
		 */
		void onLoseConnection(BluetoothDevice peer);
		/**
		 * Called if you disconnected from everyone.
		 * @param resetState true if the game is over, as an opportunity to clean up any state it's no longer needed
		 */
		void onStopNetwork(boolean resetState);
	}

	/**
	 * Direction codes passed to onNewConnection; outgoing also makes SyncStarter treat the joined
	 * peer as the lock holder.
	 */
	public static final int outgoing=0xf0;
	public static final int incoming=0xf1;

	/**
	 * Listening and connecting both use this UUID, so a peer is reached only if it listens under
	 * the same one.
	 */
	private static final UUID uuid = UUID.fromString("1d591eb0-114d-11e2-892e-0800200c9a66");
	private static final String service_name="Hat Game";
	/**
	 * The only non-game class names that resolveClass in Syncer.run lets through; "[I" and the
	 * String array entry are the JVM names for int[] and String[].
	 */
	private static final List<String> sharedJavaTypes = Arrays.asList("java.lang.Enum",
			"java.util.ArrayList", "java.util.LinkedList", "java.util.Random", "[I", "[Ljava.lang.String;");

	/**
	 * Every listener notification and every state change coming from the network is posted here,
	 * so they run one at a time on one thread.
	 */
	private final Handler handler;
	/**
	 * The shared game state; it is replaced wholesale when a peer sends one and set to null by
	 * stop(true).
	 */
	private Syncable syncable;
	private final BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();

	/**
	 * The thread that manages sending and receiving messages with a peer.
	 * All public methods are thread-safe.
	 */
	public final class Syncer extends Thread {
		private final BluetoothSocket socket;
		private InputStream in;
		private OutputStream out;
		private ObjectOutputStream sink;

		/**
		 * The output stream is built here, before the thread starts, because an ObjectOutputStream
		 * writes its header when constructed and the peer's ObjectInputStream constructor blocks
		 * until that header arrives; the input side is built in run so that wait happens on this
		 * thread.
		 */
		Syncer(BluetoothSocket s) throws IOException {
			super(Syncer.class.getSimpleName());
			assert(s!=null);
			socket=s;
			try {
				in=s.getInputStream();
				out=s.getOutputStream();
				sink=new ObjectOutputStream(out);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Failed to get streams from socket", e);
				throw e;
			}
		}

		BluetoothDevice getRemoteEndpoint() {
			return socket.getRemoteDevice();
		}

		@Override
		public void run() {
			ObjectInputStream source = null;
			try {
				source = new ObjectInputStream(in) {
					@Override protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						//a peer sends only the game's own classes and the Java types that they hold
						if(!desc.getName().startsWith("com.galtelio.hatgame.") && !sharedJavaTypes.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "not part of a shared game");
						}
						return super.resolveClass(desc);
					}
				};
			} catch (StreamCorruptedException e) {
				Log.e(getClass().getSimpleName(), "Corrupt stream communicating with " +
				      socket.getRemoteDevice().getName(), e);
			} catch (IOException e) {
				Log.i(getClass().getSimpleName(), "Connection lost with " +
				      socket.getRemoteDevice().getName(), e);
			}
			// The loop ends only when source is nulled after a read failure or a rejected class; a
			// failure while building the stream skips the loop entirely.
			while(source != null) {
				try {
					Object obj = source.readObject();
					if(obj instanceof BecomeMaster) {
						Serializable response;
						synchronized(BluetoothGroup.this) {
							// Only the lock holder grants the lock; a node that does not hold it
							// points the asker to its own master with TryAgain.
							if(master == null) {
								// Waits while a locked action or a drained batch runs here; wait
								// releases the group monitor meanwhile.
								while(isLocked) {
									BluetoothGroup.this.wait();
								}
								// Checked again because another peer's request may have taken the
								// lock during the wait.
								if(master==null) {
									master=this;
									response=new BecomeMaster.YouHaveTheBridge();
								}
								else {
									response=new BecomeMaster.TryAgain(master.getRemoteEndpoint().getAddress());
								}
							}
							else {
								response=new BecomeMaster.TryAgain(master.getRemoteEndpoint().getAddress());
							}
						}
						writeObject(response);
					}
					else if(obj instanceof BecomeMaster.TryAgain) {
						// The asker follows the address: its own address or an already connected
						// peer re-targets the request, and an unknown address starts a new
						// connection.
						BecomeMaster.TryAgain reply = (BecomeMaster.TryAgain)obj;
						updateMaster(reply.newMaster);
					}
					else if(obj instanceof BecomeMaster.YouHaveTheBridge) {
						synchronized(BluetoothGroup.this) {
							// The lock now belongs to this node; updateMaster(null) runs the
							// actions queued while waiting for it.
							updateMaster((Syncer)null);
						}
					}
					else if(obj instanceof Update) {
						Update u = (Update) obj;
						receive(u);
					}
					else if(obj instanceof RedoFromStart) {
						//resend the current world state
						handler.post(new Runnable(){
							@Override public void run(){
								try {
									writeObject(syncable);
								} catch (IOException e) {
									//already disconnected, nothing to do about it
								}
							}
						});
					}
					else if(obj instanceof Syncable) {
						final Syncable received = (Syncable)obj;
						// Done on the handler thread, so the swap is ordered with updates posted
						// earlier from this connection.
						handler.post(new Runnable(){
							@Override public void run(){
								final Syncable prev=syncable;
								syncable = received;
								syncable.setGroup(BluetoothGroup.this);
								notifyReplaceSyncable(prev, syncable);
							}
						});
					}
				} catch(IOException e) {
					Log.w(getClass().getSimpleName(), "Failed to readObject from " +
					      socket.getRemoteDevice().getName(), e);
					// Nulling source ends the read loop and leads to the connection cleanup below.
					synchronized(this) {
						try {
							source.close();
						} catch (IOException e1) {
							//don't care, if it comes up below we'll handle it
						}
						source = null;
					}
				} catch (ClassNotFoundException e) {
					// A rejected or unknown class ends the connection the same way as a read
					// failure.
					synchronized(this) {
						try {
							source.close();
						} catch (IOException e1) {
							//don't care, if it comes up below we'll handle it
						}
						source = null;
					}
				} catch (InterruptedException e) {
					//ignore and keep reading
				}
			}
			// Losing the lock holder makes this node the holder. After stop the list has been
			// replaced, so the removal finds nothing.
			synchronized(BluetoothGroup.this) {
				//clean up after this connection; a stopped group doesn't listen again
				connections.remove(this);
				if(master == this) {
					electNewMaster();
				}
				if(connections.isEmpty() && isActive) {
					startListen();
				}
			}
			// notifyLoseConnection drops this event while the group is inactive.
			handler.post(new Runnable() {@Override public void run() {
				notifyLoseConnection(Syncer.this.getRemoteEndpoint());
			}});
		}

		/**
		 * The update is applied only if the current state is of the class it targets. On OutOfSync
		 * this node asks only the sender, not the whole group, to resend its full state.
		 */
		private void receive(final Update u) {
			if(u.getApplicableClass().isInstance(syncable)) {
				handler.post(new Runnable() { @Override public void run() {
					try {
						syncable.applyUpdate(u);
					} catch(OutOfSync e) {
						Log.e(BluetoothGroup.class.getSimpleName(), "Desync detected after message from "+getName()+" caused exception", e);
						try {
							writeObject(new RedoFromStart());
						} catch (IOException e1) {
							//no one else needs to be notified for the group to fail
						}
					}
				}});
			}
			else {
				Log.e(BluetoothGroup.class.getSimpleName(), "Got an Update with unknown applicable class: "+u.getApplicableClass());
			}
		}

		/**
		 * Synchronized so writes from the handler thread, writeAll and lock messages don't
		 * interleave on one stream. After one failed write sink is null, and later writes return
		 * without sending or throwing.
		 */
		public synchronized void writeObject(Serializable obj) throws IOException {
			if(sink != null) {
				try {
					//a game is sent whole, not as a reference to the copy sent before
					if(obj instanceof Syncable) {
						// Without reset the stream would write a back-reference to the object it
						// sent earlier, and the peer would get its old copy back.
						sink.reset();
					}
					sink.writeObject(obj);
				} catch (IOException e) {
					sink=null;
					throw e;
				}
			}
		}

		/**
		 * Closing the socket makes the blocked readObject in run fail, which ends that loop and
		 * runs its cleanup.
		 */
		public synchronized void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(getClass().getSimpleName(), "Failed to cancel sync", e);
			}
		}
	}

	/**
	 * Run through withLock from acceptConnection, so a new peer joins in order with the other
	 * locked actions.
	 */
	private final class SyncStarter implements Runnable {
		/**
		 * Set only for outgoing connections; withLock and updateMaster read it after run to hand
		 * the lock to the joined peer.
		 */
		Syncer newMaster=null;

		private final Syncer conn;
		private final int whoStarted;
		SyncStarter(Syncer s, int whoStarted) {conn=s;this.whoStarted=whoStarted;}
		@Override
		public void run(){
			assert(waitingForMaster.isEmpty());
			conn.start();
			// A node that joins someone takes that peer as lock holder; a node that was joined
			// sends its current state to the newcomer instead.
			if(whoStarted == outgoing) {
				newMaster=conn;
			}
			else {
				try {
					conn.writeObject(syncable);
				} catch (IOException e) {
					// If the state can't be sent, the connection is neither added nor announced.
					return;
				}
			}
			synchronized (BluetoothGroup.this) {
				connections.add(conn);
			}
			handler.post(new Runnable() { @Override public void run() {
				notifyNewConnection(conn.getRemoteEndpoint(), whoStarted);
			}});
		}
	}
	/**
	 * List adapter over the current connections; it registers itself as a membership listener when
	 * created and refreshes on every event.
	 */
	public final class PeersAdapter extends BaseAdapter implements MembershipChangeListener {
		private PeersAdapter() {addMembershipChangeListener(this);}

		@Override public int getCount() {
			synchronized(BluetoothGroup.this) {
				return connections.size();
			}
		}
		@Override public BluetoothDevice getItem(int index) {
			synchronized(BluetoothGroup.this) {
				return connections.get(index).getRemoteEndpoint();
			}
		}
		@Override public long getItemId(int index) {
			synchronized(BluetoothGroup.this) {
				return connections.get(index).getRemoteEndpoint().hashCode();
			}
		}
		@Override public boolean hasStableIds() {return true;}
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final TextView result;
			// Reuses a recycled row when it is a TextView, otherwise inflates a new one.
			if(convertView instanceof TextView) {
				result=(TextView) convertView;
			}
			else {
				LayoutInflater inf = LayoutInflater.from(parent.getContext());
				result = (TextView) inf.inflate(R.layout.view_device_name, parent, false);
			}
			result.setText(getItem(position).getName());
			return result;
		}

		public void onNewConnection(BluetoothDevice target, int whoStarted) {
			notifyDataSetChanged();
		}
		public void onFailConnect(BluetoothDevice peer) {
			notifyDataSetChanged();
		}
		public void onLoseConnection(BluetoothDevice peer) {
			notifyDataSetChanged();
		}
		public void onStopNetwork(boolean resetState) {
			notifyDataSetChanged();
		}
	}
	private final class Connector extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;
		Connector(BluetoothDevice dev) throws IOException {
			super(Connector.class.getSimpleName());
			device=dev;
			try {
				socket=dev.createRfcommSocketToServiceRecord(uuid);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Failed to createRfcommSocket", e);
				throw e;
			}
		}
		@Override
		public void run() {
			// Discovery is cancelled first because an ongoing scan slows RFCOMM connection
			// attempts.
			adapter.cancelDiscovery();
			try {
				socket.connect();
				// Cleared only if no newer Connector has replaced this one in the meantime.
				synchronized(BluetoothGroup.this) {if(connector == this) {connector=null;}}
				acceptConnection(device, socket, outgoing);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Failed to connect socket", e);
				handler.post(new Runnable(){@Override public void run() {
					notifyFailConnect(device);
				}});
				try {
					synchronized(this) {
						socket.close();
					}
				} catch (IOException e1) {/*don't care*/}
			}
		}
		public synchronized void cancel() {
			try {
				socket.close();
			} catch(IOException e) {
				Log.w(getClass().getSimpleName(), "Failed to cancel connection", e);
			}
		}
	}
	private final class Listener extends Thread {
		private BluetoothServerSocket server;
		private final boolean oneShot;
		Listener(boolean oneShot) {
			super(Listener.class.getSimpleName());
			this.oneShot=oneShot;
		}
		@Override public void run() {
			try {
				server=adapter.listenUsingRfcommWithServiceRecord(service_name, uuid);
			} catch (IOException e) {/*server stays null*/}
			// Each pass accepts one socket and then closes the server. With oneShot the loop ends
			// after that; otherwise the server is reopened before the socket is handed over.
			// startListen always passes true.
			while(server != null) {
				BluetoothSocket socket=null;
				try {
					// Blocks until a peer connects or cancel closes the server; the latter leaves
					// socket null and ends the loop.
					socket=server.accept();
				} catch (IOException e) {/*socket stays null*/}
				synchronized(this) {
					try {
						server.close();
					} catch(IOException e) {/*don't care*/}
					server=null;
				}
				if(socket != null) {
					if(!oneShot) {
						synchronized(this) {
							try {
								server=adapter.listenUsingRfcommWithServiceRecord(service_name, uuid);
							} catch (IOException e) {
								server=null;
							}
						}
					}
					acceptConnection(socket.getRemoteDevice(), socket, incoming);
				}
			}
		}
		public synchronized void cancel() {
			try {
				if(server != null) server.close();
			} catch(IOException e) {
				Log.e(getClass().getSimpleName(), "Failed to cancel listen", e);
			}
		}
	}

	/**
	 * With not_allowed, startListen never opens a server, so such a group can only join others.
	 */
	public static enum Listen {allowed, not_allowed}

	private final Listen isListenAllowed;
	/**
	 * @throws NoBluetoothExn if bluetooth isn't supported
	 */
	public BluetoothGroup(Syncable s, Listen isListenAllowed) throws NoBluetoothExn {
		if(adapter==null) {
			throw new NoBluetoothExn();
		}
		// Handler() binds to the calling thread's Looper, so the group must be built on a thread
		// that has one.
		handler=new Handler();
		membershipChangeListeners=new WeakList<>(2);
		updateListeners = new WeakList<>(1);
		connections=new ArrayList<>(1);
		waitingForMaster=new LinkedList<>();
		syncable=s;
		this.isListenAllowed=isListenAllowed;
		s.setGroup(this);
	}

	/**
	 * Clearing master makes this node the lock holder.
	 */
	private void electNewMaster() {
		master = null;
	}

	/**
	 * True while a locked action or a drained batch runs; a peer asking for the lock waits in
	 * Syncer.run until it clears.
	 */
	private boolean isLocked;
	private WeakList<MembershipChangeListener> membershipChangeListeners;
	private WeakList<UpdateListener> updateListeners;
	public Syncable getSyncable() {
		return syncable;
	}
	/**
	 * Binds the new state to this group; passing the current object again does nothing.
	 */
	public void setSyncable(Syncable s) {
		if(s != syncable) {
			if(s==null) {
				throw new NullPointerException();
			}
			syncable=s;
			syncable.setGroup(this);
		}
	}
	public synchronized void addMembershipChangeListener(MembershipChangeListener l) {
		membershipChangeListeners.add(l);
	}
	public synchronized void removeMembershipChangeListener(MembershipChangeListener l) {
		membershipChangeListeners.remove(l);
	}
	public synchronized void addUpdateListener(UpdateListener l) {
		updateListeners.add(l);
	}
	public synchronized void removeUpdateListener(UpdateListener l) {
		updateListeners.remove(l);
	}
	/**
	 * Failures and losses are reported only while the group is active, so sockets closed by stop
	 * produce no callbacks.
	 */
	private synchronized void notifyFailConnect(BluetoothDevice peer) {
		if(isActive()) {
			for(MembershipChangeListener l : membershipChangeListeners) {
				l.onFailConnect(peer);
			}
		}
	}
	private synchronized void notifyNewConnection(BluetoothDevice peer, int direction) {
		for(MembershipChangeListener l : membershipChangeListeners) {
			l.onNewConnection(peer, direction);
		}
	}
	private synchronized void notifyLoseConnection(BluetoothDevice peer) {
		if(isActive()) {
			for(MembershipChangeListener l : membershipChangeListeners) {
				l.onLoseConnection(peer);
			}
		}
	}
	private synchronized void notifyReplaceSyncable(Syncable prev, Syncable replacement) {
		for(UpdateListener l : updateListeners) {
			l.onReplace(prev, replacement);
		}
	}
	private synchronized void notifyStopNetwork(boolean resetState) {
		for(MembershipChangeListener l : membershipChangeListeners) {
			l.onStopNetwork(resetState);
		}
	}
	public boolean isActive() {
		return isActive;
	}
	public String getMyName() {
		return adapter.getName();
	}
	@Override public Node thisNode() {
		return new Node(adapter.getAddress(), adapter.getName());
	}
	/**
	 * Counts this node plus its peers, or 1 when only listening. For example, two connections give
	 * 3, and no connections with no listener give 0.
	 */
	public synchronized int getGroupSize() {
		int nodes=connections.size();
		return nodes > 0 ? nodes+1 : listener != null ? 1 : 0;
	}
	/**
	 * Null means this node now holds the lock. If actions are queued, it sets isLocked, moves them
	 * out up to and including the first SyncStarter, and runs that batch on the handler thread. A
	 * SyncStarter that ends the batch then passes its newMaster back in here, which may drain the
	 * rest. A non-null master with queued actions gets a fresh BecomeMaster request.
	 */
	private synchronized void updateMaster(Syncer newMaster) {
		master=newMaster;
		if(newMaster==null) {
			if(!waitingForMaster.isEmpty()) {
				//if we're waiting for it to be null we're probably responsible for the next action
				isLocked=true;
				final Queue<Runnable> toProcess=new LinkedList<>();
				while(!waitingForMaster.isEmpty()) {
					final Runnable r=waitingForMaster.poll();
					toProcess.add(r);
					//if we're responsible for the updateMaster call that comes after that call
					//we need to stop copying waiting tasks
					if(r instanceof SyncStarter) {
						break;
					}
				}
				handler.post(new Runnable() {@Override public void run() {
					Runnable r = null;
					while(!toProcess.isEmpty()) {
						r = toProcess.poll();
						r.run();
					}
					//if the most recent processed event was a SyncStarter that wants to take over, allow that
					if(r instanceof SyncStarter) {
						final SyncStarter ss = (SyncStarter)r;
						synchronized(BluetoothGroup.this) {
							isLocked = false;
							updateMaster(ss.newMaster);
						}
					}
					// Released last, so peers waiting in Syncer.run for the lock can go ahead.
					synchronized(BluetoothGroup.this) {
						isLocked=false;
						BluetoothGroup.this.notifyAll();
					}
				}});
				return;
			}
		}
		else if(!waitingForMaster.isEmpty()) {
			try {
				master.writeObject(new BecomeMaster());
			} catch(IOException e) {
				Log.e(BluetoothGroup.class.getSimpleName(), "Got disconnected from new master", e);
			}
		}
	}
	/**
	 * Resolves a TryAgain address: null or this node's own address means this node holds the lock,
	 * a connected peer becomes master and is asked again, and any other address starts a
	 * connection to it.
	 */
	private synchronized void updateMaster(String newMaster) {
		if(newMaster == null || newMaster.equals(adapter.getAddress())) {
			updateMaster((Syncer)null);
			return;
		}
		for(Syncer s : connections) {
			if(s.getRemoteEndpoint().getAddress().equals(newMaster)) {
				updateMaster(s);
				return;
			}
		}
		try {
			startConnectTo(newMaster);
		} catch(IOException e) {
			Log.e(BluetoothGroup.class.getSimpleName(), "Couldn't connect to new master", e);
		}
	}
	private Listener listener;
	private ArrayList<Syncer> connections;
	public PeersAdapter getPeersAdapter() {
		return new PeersAdapter();
	}
	/**@return a List of current peer addresses, in group order*/
	public synchronized ArrayList<String> getAllAddresses() {
		ArrayList<String> result=new ArrayList<>(connections.size());
		for(Syncer conn : connections) {
			result.add(conn.getRemoteEndpoint().getAddress());
		}
		return result;
	}
	public boolean isDiscoverable() {
		return adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}
	private Connector connector;
	/**
	 * Returns at once; the outcome arrives later through onNewConnection or onFailConnect.
	 */
	public void startConnectTo(String address) throws IOException {
		final BluetoothDevice target = adapter.getRemoteDevice(address);
		try {
			connector = new Connector(target);
			connector.start();
		} catch(IOException e) {
			Log.e(getClass().getSimpleName(), "Can't connect to MAC "+address, e);
			throw e;
		}
	}
	public void startConnectTo(Node n) throws IOException {
		startConnectTo(n.getAddress());
	}
	private boolean isActive;
	/**
	 * Marks the group active even when listening is not allowed or a listener already runs;
	 * Syncer.run calls it again when the last peer leaves.
	 */
	public synchronized void startListen() {
		isActive=true;
		if(listener == null && isListenAllowed == Listen.allowed) {
			listener = new Listener(true);
			listener.start();
		}
	}
	/**
	 * Called from Connector and Listener threads. The listener is cancelled after any connection,
	 * so the node stops listening until startListen runs again.
	 */
	private synchronized void acceptConnection(BluetoothDevice device, BluetoothSocket socket, int whoStarted) {
		try {
			final Syncer conn = new Syncer(socket);
			withLock(new SyncStarter(conn, whoStarted));
			if(listener != null) {
				listener.cancel();
				listener=null;
			}
		} catch(IOException e) {
			//don't connect
			try {
				socket.close();
			} catch(IOException e1) {/*don't care*/}
		}
	}
	/**
	 * A peer whose write fails is skipped, and the others still get the message.
	 */
	synchronized void writeAll(Serializable s) {
		for(Syncer conn : connections) {
			try {
				conn.writeObject(s);
			} catch(IOException e) {
			}
		}
	}
	@Override public void share(Update u) {
		writeAll(u);
	}
	/**Sends your Syncable to your peers.*/
	public void shareSyncable() {
		writeAll(syncable);
	}
	/**
	 * Clears master first, so this node holds the lock again. Closing each Syncer ends its thread;
	 * with isActive false those threads neither listen again nor report their losses.
	 */
	public synchronized void stop(boolean resetState) {
		isActive=false;
		updateMaster((Syncer)null);
		if(listener != null) {
			listener.cancel();
			listener=null;
		}
		if(connector != null) {
			connector.cancel();
			connector=null;
		}
		for(Syncer s : connections) {
			s.cancel();
		}
		connections=new ArrayList<>(1);
		if(resetState) {
			syncable.setGroup(null);
			syncable=null;
		}
		notifyStopNetwork(resetState);
	}
	private Queue<Runnable> waitingForMaster;
	private Syncer master;
	boolean isMaster() {
		return master==null;//no remote master means this node holds the lock
	}
	/**
	 * As holder, r runs on the calling thread with isLocked set, and a SyncStarter for an outgoing
	 * join then hands the lock to the joined peer. Otherwise r is queued and runs once
	 * YouHaveTheBridge arrives and updateMaster(null) drains the queue.
	 */
	public void withLock(Runnable r) {
		if(isMaster()) {
			synchronized(this) {
				isLocked=true;
			}
			r.run();
			if(r instanceof SyncStarter) {
				final SyncStarter ss = (SyncStarter)r;
				if(ss.newMaster != null) {
					synchronized(this) {
						isLocked=false;
						master=ss.newMaster;
						notifyAll();
					}
				}
			}
			synchronized(this) {
				isLocked=false;
				notifyAll();
			}
		}
		else {
			synchronized(this) {
				final boolean firstRequest=waitingForMaster.isEmpty();
				waitingForMaster.add(r);
				if(firstRequest) {//only one BecomeMaster per replacement master
					try {
						master.writeObject(new BecomeMaster());
					} catch (IOException e) {
						//nothing to do about it, actually
					}
				}
			}
		}
	}
}
