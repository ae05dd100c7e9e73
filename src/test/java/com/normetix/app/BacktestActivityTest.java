/*
 * Runs BacktestActivity for a signed-in TestBackend user. One test picks a seeded strategy, a
 * lookback and a capital, then checks that the result panel's trade counts agree. The other opens
 * the activity with strategy extras and expects a run with no input at all. seed, from
 * StrategyBuilderTest, puts the strategy on the user's account before the screen loads.
 */
package com.normetix.app;

import static com.normetix.app.StrategyBuilderTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;

/** J22: the Backtest Lab runs on what the user picks, and runs by itself for a saved strategy. */
@RunWith(RobolectricTestRunner.class)
public class BacktestActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void picksAStrategyLookbackAndCapitalThenRuns() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        seed(u, "Momentum TCS", "LIVE", false, "2953217*NSE*TCS*11536");
        BacktestActivity a = Robolectric.buildActivity(BacktestActivity.class).setup().get();
        // The strategy list arrives asynchronously, so the click is retried inside waitFor until
        // the picker shows the seeded strategy's row.
        Screens.waitFor("the strategy list", () -> {
            Screens.click(a, "Custom Momentum Test");
            return StrategyBuilderTest.dialogTexts().contains("TCS  •  15min");
        });
        Screens.tap(Screens.sheet(), "Momentum TCS");
        assertTrue(Screens.visibleTexts(a).contains("TCS"));
        Screens.click(a, "6M");
        // setField locates the capital field by its current text, 100000, and replaces it with
        // 50000.
        StrategyBuilderTest.setField(a, "100000", "50000");
        Screens.click(a, "Run Historical Backtest");
        Screens.waitForText(a, "TCS • 6M");
        List<String> t = Screens.visibleTexts(a);
        int trades = Integer.parseInt(t.get(t.indexOf("Total Trades") + 1));
        // Splitting a value like "7W / 5L" on "W / " or "L" yields ["7", "5"], and those two
        // counts must add up to Total Trades.
        String[] wl = t.get(t.indexOf("Wins / Losses") + 1).split("W / |L");
        assertEquals(trades, Integer.parseInt(wl[0]) + Integer.parseInt(wl[1]));
        // Net Profit must hold a computed figure, not the "--" placeholder.
        assertFalse(t.get(t.indexOf("Net Profit") + 1).equals("--"));
    }

    @Test
    public void openedForASavedStrategyRunsByItself() {
        TestBackend.signIn(app);
        Intent it = new Intent(app, BacktestActivity.class).putExtra("strategy_id", 5).putExtra("strategy_name", "Saved").putExtra("symbol", "infy");
        BacktestActivity a = Robolectric.buildActivity(BacktestActivity.class, it).setup().get();
        // The lower-case symbol extra shows upper-cased in the result title, with a 1Y lookback
        // chosen without any tap.
        Screens.waitForText(a, "INFY • 1Y");
    }
}
