/*
 * Checks that creating the splash screen alone makes it start GameSdkActivity and finish itself.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startsGameScreenAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        // Only create is run, so the handoff must already have happened in onCreate.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameSdkActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
