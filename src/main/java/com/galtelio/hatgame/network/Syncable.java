/*
 * Contract for state that replays shared updates and is bound to a group.
 */
package com.galtelio.hatgame.network;

import java.io.Serializable;

public interface Syncable extends Serializable {
	public void applyUpdate(Update u) throws OutOfSync;
	public void setGroup(Group group);
}
