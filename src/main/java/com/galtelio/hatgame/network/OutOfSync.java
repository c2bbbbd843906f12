package com.galtelio.hatgame.network;

/**Thrown when an operation happens that can't be performed with what is currently happening in the Syncable state.*/
final class OutOfSync extends Exception {
	OutOfSync(Exception e) {super(e);}
	OutOfSync() {super();}
}
