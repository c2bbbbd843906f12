package com.galtelio.hatgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app's screens as a person does: follows the activity that a screen starts, and taps
 * menu items.
 */
final class Screens {
    private Screens() {}

    /** Lets posted work run, then builds the activity that {@code from} started. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** A tap on the options menu's item. */
    static void menu(Activity activity, int id) {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        ShadowLooper.idleMainLooper();
    }
}
