/*
 * Serializable action that is sent between nodes and replayed on the receiving SharedGameMachine.
 */
package com.galtelio.hatgame.network;

import java.io.Serializable;

public abstract class Update implements Serializable {	
	public abstract void performLocally(SharedGameMachine target) throws Exception;
	public abstract Class<?> getApplicableClass();
}
