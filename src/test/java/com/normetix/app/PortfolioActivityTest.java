/*
 * Builds a portfolio through the test backend, with a two-scrip LIVE strategy left open and a
 * one-scrip PAPER short that is opened and then paused. The expected invested amount and closed
 * P&L are taken from u.fills, and the screen is compared with them: the hero tiles, the three tabs
 * and their rows, and the Charting intents started from rows. Screens.after reads the text that
 * follows a label, so the row layout decides what each check sees.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

/** J19: Portfolio values the user's open fills, sums its P&L and opens Charting from a row. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioActivityTest {

    @Test
    public void heroTabsAndRowsFromFills() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Backend.User u = TestBackend.signIn(app);
        // The mode is set to LIVE so that the hero labels its value "LIVE EQUITY".
        Api.setAccountMode(app, "LIVE");
        Backend b = TestBackend.get();
        b.saveStrategy(u, HomeDashboardTest.strategy("Swing Long", "RELIANCE,TCS", "BUY", 3), "LIVE");
        JSONObject shortOne = b.saveStrategy(u, HomeDashboardTest.strategy("Closed Short", "INFY", "SELL", 2), "PAPER");
        // Pausing the short afterwards closes its fill, so u.fills ends up holding two LIVE
        // entries, the INFY entry and its closing fill at index 3.
        Thread.sleep(1100);
        b.setRunning(u, shortOne, false);
        double invested, closed;
        synchronized (u) {
            // Three shares at each of the two entry prices; prices of 2,500 and 3,500, for
            // example, give 3 × 6,000 = 18,000.
            invested = 3 * (u.fills.get(0).optDouble("price") + u.fills.get(1).optDouble("price"));
            closed = u.fills.get(3).optDouble("pnl");
        }

        PortfolioActivity a = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
        Screens.waitForText(a, "Holdings (2)");
        assertNotNull(Screens.find(a, "Positions (2)"));
        assertNotNull(Screens.find(a, "Strategies (2)"));
        // Compared within 5 rather than exactly, because the current P&L from pnlNow can move
        // between the two readings.
        assertEquals(invested + HomeDashboardTest.pnlNow(u) - closed, HomeDashboardTest.amount(Screens.after(a, "LIVE EQUITY")), 5);
        assertEquals(Ui.inr(Math.round(invested * 100) / 100.0), Screens.after(a, "Invested"));
        // The one closed trade sets the win rate: 100.0% if its P&L is above zero, otherwise 0.0%.
        assertEquals(closed > 0 ? "100.0%" : "0.0%", Screens.after(a, "Win Rate"));
        assertEquals("1", Screens.after(a, "Trades"));
        for (String tile : new String[]{"1D P&L", "1W P&L", "1M P&L"}) {
            assertEquals(HomeDashboardTest.pnlNow(u), HomeDashboardTest.amount(Screens.after(a, tile)), 5);
        }

        assertEquals("LONG", Screens.after(a, "RELIANCE"));
        // A holding row shows its side, then its quantity and trade count.
        assertEquals("3 qty  •  1 trades", Screens.after(a, "LONG"));
        Screens.click(a, "RELIANCE");
        Intent chart = Screens.nextStarted(a);
        assertEquals(ChartingActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("RELIANCE", chart.getStringExtra("symbol"));

        Screens.click(a, "Positions (2)");
        assertEquals("BUY", Screens.after(a, "TCS"));
        Screens.click(a, "TCS");
        assertEquals("TCS", Screens.nextStarted(a).getStringExtra("symbol"));

        Screens.click(a, "Strategies (2)");
        // The open LIVE strategy has no closed trades yet, so it shows 0 trades.
        assertEquals("RELIANCE, TCS  •  BUY  •  0 trades", Screens.after(a, "Swing Long"));
        List<String> t = Screens.visibleTexts(a);
        int row = t.indexOf("Closed Short");
        // A closed strategy row shows its details, its signed P&L and its PAUSED state, in that
        // order.
        assertEquals(List.of("INFY  •  SELL  •  1 trades", Ui.inrSigned(closed), "PAUSED"), t.subList(row + 1, row + 4));
    }
}
