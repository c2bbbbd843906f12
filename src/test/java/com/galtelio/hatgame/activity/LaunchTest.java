/*
 * Builds the Dispatcher with no saved game and follows it to GameSetup. The Dispatcher finishes
 * itself, and the setup screen shows the two default team names, Red and Blue.
 */
package com.galtelio.hatgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galtelio.hatgame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshLaunchOpensSetupWithBothTeams() {
        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
        GameSetup setup = Screens.follow(dispatcher, GameSetup.class);

        assertTrue(dispatcher.isFinishing());
        assertEquals("Red", ((TextView) setup.findViewById(R.id.GameSetup_team0)).getText().toString());
        assertEquals("Blue", ((TextView) setup.findViewById(R.id.GameSetup_team1)).getText().toString());
    }
}
