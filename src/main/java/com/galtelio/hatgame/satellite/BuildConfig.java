package com.galtelio.hatgame.satellite;

/**
 * Runtime settings for the Android application.
 */
public final class BuildConfig {
	/** Indicates if the application is in debug mode */
	public static final boolean DEBUG = true;
}
