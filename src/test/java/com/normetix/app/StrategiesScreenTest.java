/*
 * Fills the Strategies tab with strategies seeded directly on the backend, then drives the card
 * buttons. The seeded JSON objects are the records the backend serves. The test can therefore read
 * their fields back after a tap, and can overwrite a field before the screen loads.
 */
package com.normetix.app;

import static com.normetix.app.StrategyBuilderTest.seed;
import static com.normetix.app.StrategyBuilderTest.strategy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;

/** J8: the Strategies tab's lists, counts and card actions, and how a card reads saved scripts. */
@RunWith(RobolectricTestRunner.class)
public class StrategiesScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity strategiesTab() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(m, "Strategies");
        return m;
    }

    @Test
    public void listsWithCountsRunDeleteDeployAndLinks() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        JSONObject alpha = seed(u, "Alpha Trend", "LIVE", true, "2953217*NSE*TCS*11536", "INFY");
        JSONObject beta = seed(u, "Beta Revert", "LIVE", false, "RELIANCE");
        JSONObject gamma = seed(u, "Gamma Draft", "DRAFTS", false, "SBIN");
        MainActivity m = strategiesTab();
        // Two of the seeded strategies are LIVE and only the first is running, which gives "2 live
        // • 1 running". The card line joins the scrips and shows a starred entry by its third
        // part.
        Screens.waitForText(m, "2 live  •  1 running");
        assertTrue(Screens.visibleTexts(m).contains("TCS, INFY  •  15min  •  CASH"));

        // find takes the first "Run" in layout order. The assertions expect it to belong to the
        // stopped second card, so that strategy starts and its scrip becomes the newest fill.
        Screens.click(m, "Run");
        Screens.waitForToast("Strategy running");
        assertTrue(beta.optBoolean("is_active"));
        assertEquals("RELIANCE", u.fills.get(u.fills.size() - 1).getString("symbol"));

        Screens.click(m, "Backtest");
        Intent bt = Screens.nextStarted(m);
        assertEquals(BacktestActivity.class.getName(), bt.getComponent().getClassName());
        assertEquals("TCS", bt.getStringExtra("symbol"));
        assertEquals(alpha.getInt("id"), bt.getIntExtra("strategy_id", -1));
        Screens.click(m, "Chart");
        assertEquals("TCS", Screens.nextStarted(m).getStringExtra("symbol"));

        // Deleting the first card closes the first recorded fill and leaves one live strategy, the
        // one that is now running.
        Screens.click(m, "Delete");
        Screens.tap(Screens.sheet(), "Delete");
        Screens.waitForText(m, "1 live  •  1 running");
        assertNull(strategy(u, "Alpha Trend"));
        assertEquals("CLOSED", u.fills.get(0).getString("status"));

        Screens.click(m, "Drafts");
        Screens.waitForText(m, "1 drafts");
        // The "Paper" tab chip comes before the draft card's "Paper" button in the tree. The last
        // match is therefore the card's button, which moves the draft to PAPER and starts it.
        Screens.tapLast(m, "Paper");
        Screens.waitForText(m, "0 drafts");
        assertEquals("PAPER", gamma.getString("mode"));
        assertTrue(gamma.getBoolean("is_active"));
        Screens.click(m, "Paper");
        Screens.waitForText(m, "1 paper  •  1 running");
    }

    /** Saved scripts as a comma list: starred entries show their symbol, short ones show whole, blanks drop. */
    @Test
    public void cardsReadSavedScripts() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        JSONObject listed = seed(u, "Listed", "PAPER", false, "x");
        // The scrips are overwritten with one comma string instead of a list; once the blank
        // entries drop, three entries remain.
        listed.put("scripts", " , 1*NSE*SBIN*2, x*y, itc");
        seed(u, "Empty", "PAPER", false).put("scripts", " , ");
        MainActivity m = strategiesTab();
        Screens.click(m, "Paper");
        Screens.waitForText(m, "2 paper  •  0 running");
        List<String> texts = Screens.visibleTexts(m);
        assertTrue(texts.toString(), texts.contains("SBIN, x*y, itc  •  15min  •  CASH"));
        assertTrue(texts.contains("-  •  15min  •  CASH"));
        Screens.click(m, "Chart");
        assertEquals("SBIN", Screens.nextStarted(m).getStringExtra("symbol"));
        // The last card has only blank entries, so its Chart falls back to a default symbol.
        Screens.tapLast(m, "Chart");
        assertEquals("RELIANCE", Screens.nextStarted(m).getStringExtra("symbol"));
    }
}
