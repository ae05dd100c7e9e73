/*
 * Drives ControlPanelActivity over TestBackend. It seeds live and paper strategies for a signed-in
 * user, then checks the risk fields, the per-row Pause and the pause-all sheet against records
 * held on the Backend.User. The JSONObjects that seed returns are the same objects the backend
 * updates, so their is_active flags show what the app's calls changed. The second test swaps
 * routes to simulate a failed list, a slow toggle and a toggle that fails for one strategy, and
 * @After restores them.
 */
package com.normetix.app;

import static com.normetix.app.StrategyBuilderTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

/** J25: risk limits load and save, running live bots pause one by one or all at once. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Restores every swapped route, so a gated or failing handler never reaches the next test.
     */
    @After public void putRoutesBack() { TestBackend.putRoutesBack(); }

    @Test
    public void riskLimitsRunningBotsAndKillSwitch() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        JSONObject a = seed(u, "Bot A", "LIVE", true, "TCS");
        JSONObject b = seed(u, "Bot B", "LIVE", true, "INFY");
        JSONObject c = seed(u, "Bot C", "LIVE", true, "SBIN");
        seed(u, "Paper Bot", "PAPER", true, "ITC");
        ControlPanelActivity p = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // Only the three active LIVE strategies are counted. The risk fields show 5.0, 10 and 10.0
        // before anything is saved.
        Screens.waitForText(p, "3 ACTIVE");
        assertTrue(Screens.visibleTexts(p).containsAll(java.util.List.of("Bot A", "Bot B", "Bot C", "5.0", "10", "10.0")));
        assertFalse(Screens.visibleTexts(p).contains("Paper Bot"));

        // setField finds each field by its current text, so the two fields are located by their
        // defaults.
        StrategyBuilderTest.setField(p, "5.0", "7.5");
        StrategyBuilderTest.setField(p, "10", "4");
        Screens.click(p, "Save Risk Controls");
        // The save is complete once the user's settings gain a risk entry.
        Screens.waitFor("risk saved", () -> u.settings.containsKey("risk"));
        assertEquals(7.5, u.settings.get("risk").getDouble("max_drawdown"), 0);
        assertEquals(4, u.settings.get("risk").getInt("max_open_positions"));

        // The first Pause belongs to the first live strategy, which the is_active check on a
        // confirms.
        Screens.click(p, "Pause");
        Screens.waitForText(p, "2 ACTIVE");
        assertFalse(a.getBoolean("is_active"));

        Screens.click(p, "Pause All Running Strategies");
        // The sheet asks for confirmation before everything is paused.
        Screens.tap(Screens.sheet(), "Pause All");
        Screens.waitForText(p, "0 ACTIVE");
        assertFalse(b.getBoolean("is_active") || c.getBoolean("is_active"));

        // A new activity must read the saved drawdown back from the backend, and with no live
        // strategy running its list shows the empty message.
        ControlPanelActivity again = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        Screens.waitForText(again, "7.5");
        assertTrue(Screens.visibleTexts(again).contains("No Live strategies currently running."));
    }

    /** A failed list reads offline; a second tap on a row's Pause sends nothing; a failed pause-all toggle is reported. */
    @Test
    public void failedListDoubleTapAndPartlyFailedPauseAll() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        JSONObject a = seed(u, "Bot A", "LIVE", true, "TCS");
        JSONObject b = seed(u, "Bot B", "LIVE", true, "INFY");
        seed(u, "Bot C", "LIVE", true, "SBIN");
        // Every list call fails with 503, so the screen shows its offline state.
        TestBackend.swap("/strategies/list", old -> r -> { throw new Backend.Fail(503, "Service unavailable"); });
        ControlPanelActivity down = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        Screens.waitForText(down, "Offline");
        assertTrue(Screens.visibleTexts(down).contains("Couldn't load live strategies.\nPull down to retry."));
        // The list route is restored before the next activity is built.
        TestBackend.putRoutesBack();

        AtomicInteger toggles = new AtomicInteger();
        CountDownLatch gate = new CountDownLatch(1);
        // Each toggle call is counted and held on gate, so both taps below happen while the first
        // request is out.
        TestBackend.swap("/strategies/1/toggle", old -> r -> { toggles.incrementAndGet(); gate.await(15, TimeUnit.SECONDS); return old.handle(r); });
        ControlPanelActivity p = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        Screens.waitForText(p, "3 ACTIVE");
        TextView pause = Screens.find(p, "Pause");
        ChartingActivityTest.tapIn(pause, pause.getWidth() / 2f);
        ChartingActivityTest.tapIn(pause, pause.getWidth() / 2f); // before the first tap's answer
        gate.countDown();
        Screens.waitForText(p, "2 ACTIVE");
        Screens.settle();
        // Two taps before the answer gave a single toggle call.
        assertEquals(1, toggles.get());
        assertFalse(a.getBoolean("is_active"));

        String failing = String.valueOf(b.getInt("id"));
        // Only a toggle whose first route parameter equals Bot B's id fails with 502; other
        // toggles run normally.
        TestBackend.swap("/strategies/1/toggle", old -> r -> { if (failing.equals(r.params.get(0))) throw new Backend.Fail(502, "Broker rejected"); return old.handle(r); });
        Screens.click(p, "Pause All Running Strategies");
        Screens.tap(Screens.sheet(), "Pause All");
        Screens.waitForToast("Couldn't pause all live strategies (1 failed)");
        // With B and C running, C pauses and B's failure is counted in the toast, leaving 1 ACTIVE
        // and B still active.
        Screens.waitForText(p, "1 ACTIVE");
        assertTrue(b.getBoolean("is_active"));
    }
}
