/*
 * Checks MainActivity's home dashboard against figures recomputed from the signed-in user's fills
 * in TestBackend. It covers equity, the chart, watchlist prices, per-timeframe trade stats, recent
 * orders, the quick tiles, the LIVE to PAPER switch, and pausing and rerunning the paper strategy.
 * pnlNow prices open fills with Market.priceNow, so the expected figures follow the feed as it
 * moves. Shown rupee strings become numbers through amount and are compared within small
 * tolerances. Fills are read under the user's lock, and their order, opening and closing fills by
 * time, sets the indexes used below.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import backend.Backend;
import backend.Market;

/** J7: the Home dashboard shows figures computed from the user's fills and reloads them per mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    static JSONObject strategy(String name, String scrips, String side, int qty) throws Exception {
        // Builds the body passed to Backend.saveStrategy, always on a 5min interval and active.
        return new JSONObject().put("strategy_name", name).put("scripts", scrips).put("strategy_position", side)
                .put("quantity", qty).put("strategy_interval", "5min").put("is_active", true);
    }

    /** A shown rupee amount ("₹50,012.30", "+₹1.20", "-₹3.00") as a number. */
    static double amount(String shown) { return Double.parseDouble(shown.replaceAll("[^0-9.-]", "")); }

    /** P&L of the user's fills now: closing fills' pnl plus open fills at the current price. */
    static double pnlNow(Backend.User u) {
        double sum = 0;
        // Fills are read under u's monitor, the same lock the later assertions take before reading
        // u.fills.
        synchronized (u) {
            for (JSONObject f : u.fills) {
                sum += f.optDouble("pnl");
                // Open fills add unrealised profit as (price now − entry) × quantity, negated for
                // SELL. For example, a SELL of 1 at 100 with price now 98 adds +2.
                if ("OPEN".equals(f.optString("status"))) sum += (Market.priceNow(f.optString("symbol")) - f.optDouble("price"))
                        * f.optDouble("quantity") * ("SELL".equals(f.optString("trade_type")) ? -1 : 1);
            }
        }
        return sum;
    }

    /** The price shown on the watchlist row of a symbol (the first row that names it). */
    private static double watchPrice(Activity a, String sym) {
        // Climbs two parents from the symbol label to its row; the row's third child holds the
        // price in its first TextView.
        ViewGroup row = (ViewGroup) Screens.find(a, sym).getParent().getParent();
        return amount(((TextView) ((ViewGroup) row.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    @Test
    public void homeShowsFiguresFromFillsAndSwitchesToPaper() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Backend.User u = TestBackend.signIn(app);
        Api.setAccountMode(app, "LIVE");
        Backend b = TestBackend.get();
        JSONObject done = b.saveStrategy(u, strategy("Closed Momentum", "RELIANCE", "BUY", 10), "LIVE");
        // Waiting over a second before stopping puts the stop in a later second than the start.
        Thread.sleep(1100);
        // Stopping the LIVE strategy closes its round, while the PAPER short stays open.
        b.setRunning(u, done, false);
        b.saveStrategy(u, strategy("Open Short", "SBIN", "SELL", 1), "PAPER");

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.waitForText(a, "1 / 2");
        Screens.waitFor("the 1W chart figures", () -> Screens.visibleTexts(a).stream().anyMatch(s -> s.startsWith("From ")));
        // Expected LIVE equity is the 50000 base plus pnlNow, within 5 rupees because prices keep
        // moving.
        assertEquals(50000 + pnlNow(u), amount(Screens.after(a, "LIVE EQUITY")), 5);
        assertEquals(50000 + pnlNow(u), amount(Screens.after(a, "LIVE Equity")), 5);
        assertTrue(Screens.first(a.getWindow().getDecorView(), ChartView.class).size() >= 2);

        // Watchlist: the six NSE symbols at the feed's live prices; a row opens its chart.
        String[] watch = {"RELIANCE", "HDFCBANK", "TCS", "INFY", "ICICIBANK", "SBIN"};
        // Each row must come within 0.4% of the feed's current price; waitFor retries until the
        // live quotes have arrived.
        Screens.waitFor("live watchlist prices", () -> java.util.Arrays.stream(watch)
                .allMatch(s -> Math.abs(watchPrice(a, s) - Market.priceNow(s)) < Market.priceNow(s) * 0.004));
        Screens.click(a, "ICICIBANK");
        Intent chart = Screens.nextStarted(a);
        assertEquals(ChartingActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("ICICIBANK", chart.getStringExtra("symbol"));

        // A timeframe chip refetches: one closed round in the last hour, shown with its win rate.
        Screens.click(a, "1H");
        Screens.waitForText(a, "Trades (1H)");
        Screens.waitFor("the 1H figures", () -> "1".equals(Screens.after(a, "Trades (1H)")));
        double closed = 0;
        // fills.get(1) is the closing fill of the stopped LIVE strategy. A positive pnl on that
        // single round gives a 100.0% win rate, otherwise 0.0%.
        synchronized (u) { closed = u.fills.get(1).optDouble("pnl"); }
        assertEquals(closed > 0 ? "100.0%" : "0.0%", Screens.after(a, "Win Rate (1H)"));

        // Recent orders: the three fills, newest first.
        Screens.waitFor("recent orders", () -> Screens.visibleTexts(a).stream().filter(s -> s.startsWith("Qty ")).count() == 3);
        List<String> t = Screens.visibleTexts(a);
        t = t.subList(t.indexOf("Recent Orders"), t.size());
        // The short opened last, so in the newest-first list its symbol comes before the first
        // strategy's.
        assertTrue(t.indexOf("SBIN") >= 0 && t.indexOf("SBIN") < t.indexOf("RELIANCE"));

        // Quick tiles.
        String[][] tiles = {{"Backtest", "BacktestActivity"}, {"Screener", "ScreenerActivity"}, {"Charts", "ChartingActivity"}, {"Create", "CreateStrategyActivity"}};
        for (String[] tile : tiles) {
            Screens.click(a, tile[0]);
            chart = Screens.nextStarted(a);
            assertEquals("com.normetix.app." + tile[1], chart.getComponent().getClassName());
            // J21: Charts opens on the default symbol.
            if (tile[0].equals("Charts")) ChartingActivityTest.waitCandles(Robolectric.buildActivity(ChartingActivity.class, chart).setup().get(), "RELIANCE", "5m");
        }

        // The account switch to PAPER repaints the header and the hero on the paper base.
        Screens.click(a, "LIVE Equity");
        Dialog sheet = ShadowDialog.getLatestDialog();
        View paper = Screens.find(sheet.getWindow().getDecorView(), "Paper Demo");
        while (!paper.isClickable()) paper = (View) paper.getParent();
        paper.performClick();
        // Runs the UI work queued by the switch before the header is checked.
        ShadowLooper.idleMainLooper();
        Screens.waitForText(a, "PAPER DEMO");
        // The header shows the paper base with Indian digit grouping.
        assertEquals("₹10,00,000.00", Screens.after(a, "PAPER Demo"));
        // Waiting for a value above 900000 ensures the paper figure has replaced the live one
        // before it is compared.
        Screens.waitFor("the paper hero", () -> amount(Screens.after(a, "PAPER DEMO")) > 900000);
        assertEquals(1_000_000 + pnlNow(u), amount(Screens.after(a, "PAPER DEMO")), 5);

        // Active Strategies of the paper account: the running short; Pause stops it, Run starts it again.
        Screens.waitForText(a, "Open Short");
        // Only the paper account's running strategy is listed; the LIVE one is absent.
        assertTrue(Screens.visibleTexts(a).contains("1 RUNNING") && Screens.find(a, "Closed Momentum") == null);
        JSONObject paperRun = StrategyBuilderTest.strategy(u, "Open Short");
        Screens.click(a, "Pause");
        Screens.waitForText(a, "Run");
        assertFalse(paperRun.getBoolean("is_active"));
        // Pausing closes the open paper fill and adds a closing fill, bringing the total to four.
        synchronized (u) {
            assertEquals("CLOSED", u.fills.get(2).getString("status"));
            assertEquals(4, u.fills.size());
        }
        Screens.click(a, "Run");
        Screens.waitForText(a, "Pause");
        assertTrue(paperRun.getBoolean("is_active"));
        // Running again opens a new fill, the fifth, with status OPEN.
        synchronized (u) {
            assertEquals(5, u.fills.size());
            assertEquals("OPEN", u.fills.get(4).getString("status"));
        }
    }
}
