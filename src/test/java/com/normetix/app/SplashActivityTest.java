/*
 * Launches the splash screen on a fresh device and on one with a saved session, and checks where
 * each goes: a new user sees the tips and then sign-in, and a signed-in user goes straight to the
 * main tabs.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J1: the launch routes a new user through the tips and a returning user straight on. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void newUserSeesTipsAndSkipEndsOnSignIn() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances looper time by 2.6 s so work the splash posted with a delay has run before the
        // first tip is read.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        SplashActivity a = c.get();
        assertTrue(Screens.visibleTexts(a).contains("TIP 1 OF 4"));
        Screens.click(a, "Next");
        assertTrue(Screens.visibleTexts(a).contains("Automate & Control"));
        Screens.click(a, "Skip");
        assertTrue(a.isFinishing());
        assertEquals(AuthActivity.class.getName(), Screens.nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void lastTipGetsStarted() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        // Three Nexts from tip 1 reach the last of the four tips, whose button reads "Get
        // Started".
        for (int i = 0; i < 3; i++) Screens.click(a, "Next");
        TextView last = Screens.find(a, "Get Started");
        // This is clicked directly with no looper idle, so the sign-in start must happen inside
        // the click itself.
        last.performClick();
        assertEquals(AuthActivity.class.getName(), Screens.nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesToMainTabs() {
        TestBackend.signIn(org.robolectric.RuntimeEnvironment.getApplication());
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A signed-in launch is expected to have routed within 500 ms of looper time.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = Screens.nextStarted(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
