package com.galtelio.hatgame.network;

import java.io.Serializable;

/**
 * Classes used in the master election system.
 *
 */
final class BecomeMaster implements Serializable {
	static final class TryAgain implements Serializable {
		String newMaster;
		TryAgain(String s) {newMaster=s;}
	}
	static final class YouHaveTheBridge implements Serializable {}
}
