/*
 * Drives MainActivity under Robolectric after TestBackend.signIn and reads the screen through
 * Screens as a flat list of visible texts, so every check either counts a label or clicks one. One
 * test walks the tabs, presses Back from a non-Home tab and opens More through the avatar. The
 * other switches the account between LIVE and PAPER through the sheet, and checks both the header
 * label and the mode that Api.accountMode reports.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** J6: the four tabs, Back to Home, the avatar, and the LIVE / PAPER account sheet. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts exact matches among the visible texts, so a label that is shown twice gives 2 rather
     * than true.
     */
    private static int count(MainActivity a, String text) { return Collections.frequency(Screens.visibleTexts(a), text); }

    /**
     * Home is recognised by exactly one "PORTFOLIO VALUE" label, so both zero and two copies read
     * as not Home.
     */
    private static boolean onHome(MainActivity a) { return count(a, "PORTFOLIO VALUE") == 1; }

    @Test
    public void tabsBackAndAvatar() {
        TestBackend.signIn(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(onHome(a));
        Screens.click(a, "Strategies");
        assertEquals(1, count(a, "Create"));
        assertFalse(onHome(a));
        Screens.click(a, "Zigo AI");
        assertEquals(2, count(a, "Zigo AI")); // the tab and the screen's title
        Screens.click(a, "More");
        assertEquals(1, count(a, "TRADING & ADD-ONS"));
        // The looper is drained after Back so that the queued navigation runs before the checks;
        // Back on More must return to Home and must not finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(onHome(a));
        assertFalse(a.isFinishing());
        Screens.click(a, "TT"); // the avatar of "Test Trader"
        // The avatar leads to the same More screen, recognised by the same single "TRADING &
        // ADD-ONS" label.
        assertEquals(1, count(a, "TRADING & ADD-ONS"));
    }

    @Test
    public void accountSheetSwitchesLiveAndPaper() {
        TestBackend.signIn(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(a, "LIVE Equity");
        Screens.tap(Screens.sheet(), "Paper Demo");
        // The switch completes asynchronously, so the test waits for the new header label before
        // it checks the balance and the stored mode.
        Screens.waitForText(a, "PAPER Demo");
        assertTrue(Screens.visibleTexts(a).contains("₹10,00,000.00"));
        assertEquals("PAPER", Api.accountMode(a));
        Screens.click(a, "PAPER Demo");
        Screens.tap(Screens.sheet(), "Live Equities");
        Screens.waitForText(a, "LIVE Equity");
        assertEquals("LIVE", Api.accountMode(a));
    }
}
