package com.galtelio.hatgame.network;

/**
 * Coordinates messages to update the game state and allows you to synchronize execution.
 */
public interface Group {
	
	interface UpdateListener {
		void onReplace(Syncable prev, Syncable replacement);
	}
	
	void addUpdateListener(UpdateListener l);
	void removeUpdateListener(UpdateListener l);
	/**
	 * @param u the action to propagate to all group members
	 */
	void share(Update u);
	/**
	 * Executes the given action in sequence with the other actions of the group.
	 * 
	 * If this node doesn't hold the lock, the action may be queued until it does.
	 * 
	 * @param r an action that will be completed before any other event happens
	 */
	void withLock(Runnable r);
	Node thisNode();

}
