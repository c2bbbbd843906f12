package com.galtelio.hatgame.network;

import java.io.Serializable;

/**
 * Totally non-distinguished message to let the master know that one of the slaves' state is out of sync.
 */
final class RedoFromStart implements Serializable {}
