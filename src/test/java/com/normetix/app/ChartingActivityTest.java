/*
 * Exercises ChartingActivity against TestBackend's market feed. It covers the header quote and
 * change, the timeframe pills, the mode and EMA toggles, tap selection, symbol search and hand-off
 * to other screens. It also covers the synthetic fallback for unknown symbols and two races where
 * an outstanding request meets a user switch. Expected values are recomputed with
 * backend.Market.price at the timestamps the app uses, with tolerances for time passing.
 * waitCandles is the shared sync point, and routes replaced with TestBackend.swap are restored
 * after each test.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import backend.Market;

/** J21: live charting against the stand-in's market feed, and the candle rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChartingActivityTest {

    /**
     * Signing in before each test means every chart request is authenticated.
     */
    @Before
    public void signIn() { TestBackend.signIn(RuntimeEnvironment.getApplication()); }

    /**
     * Restores any route replaced with TestBackend.swap, so a gated or failing handler cannot leak
     * into the next test.
     */
    @After public void putRoutesBack() { TestBackend.putRoutesBack(); }

    private static ChartingActivity open(String symbol) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChartingActivity.class).putExtra("symbol", symbol);
        ChartingActivity a = Robolectric.buildActivity(ChartingActivity.class, i).setup().get();
        // open returns only after the default 5m candles have loaded, so each test starts from a
        // settled chart.
        waitCandles(a, symbol, "5m");
        return a;
    }

    /** The OHLC readout line, once the candles of symbol at the timeframe label have loaded. */
    static String waitCandles(Activity a, String symbol, String tf) {
        // The readout starts with this head only once candles for this symbol and timeframe are
        // shown, not while it reads Loading or still shows the previous timeframe.
        String head = symbol + " " + tf + "  •  O ";
        Screens.waitFor(head, () -> readout(a).startsWith(head));
        return readout(a);
    }

    private static String readout(Activity a) {
        // The readout is the first text holding the OHLC separator, or a Loading message while
        // candles are fetched, or the empty string when neither shows.
        for (String t : Screens.visibleTexts(a)) if (t.contains("  •  O ") || t.startsWith("Loading ")) return t;
        return "";
    }

    static void tapIn(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // Sends a down and an up event 50 ms apart at x and half the view's height, which the view
        // treats as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        // Draining the main looper runs the click handlers before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the symbol sheet, types a query and waits out the search's 220 ms pause. */
    private static View search(ChartingActivity a, String shown, String query, String expect) {
        Screens.click(a, shown);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A null query returns the sheet as opened, with its default list of symbols.
        if (query != null) {
            Screens.first(sheet, EditText.class).setText(query);
            // Advancing the clock 300 ms clears the search pause, and waitFor then covers the
            // backend round trip.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Screens.waitFor(expect, () -> Screens.find(sheet, expect) != null);
        }
        return sheet;
    }

    @Test
    public void chartsASymbolSwitchesAndHandsItOn() {
        ChartingActivity a = open("TCS");
        ChartView chart = Screens.first(a.getWindow().getDecorView(), ChartView.class);
        // Header: the quote's price and % change against the previous session's close.
        long now = System.currentTimeMillis() / 1000;
        double price = Market.price("TCS", now);
        String shown = Screens.visibleTexts(a).stream().filter(t -> t.startsWith("₹")).findFirst().orElse("none");
        // The currency sign and grouping commas are stripped. The tolerance of price × 0.003 is
        // 0.3% of the price.
        assertEquals(shown, price, Double.parseDouble(shown.substring(1).replace(",", "")), price * 0.003); // quoted moments ago
        String pct = Screens.visibleTexts(a).stream().filter(t -> t.matches("[+-]\\d+\\.\\d\\d%")).findFirst().orElse("none");
        double prev = Market.price("TCS", prevSessionClose(now));
        // The change is measured against the price at the previous weekday's 15:30. For example,
        // 103 over 100 gives +3.00%, checked within 0.3 points.
        assertEquals(pct, (price - prev) / prev * 100, Double.parseDouble(pct.replace("%", "")), 0.3);
        // The default 5m chart keeps exactly 300 candles.
        assertEquals(300, chart.size());

        // Timeframe pills reload; candles <-> line and the EMA overlay toggle.
        Screens.click(a, "1H");
        waitCandles(a, "TCS", "1H");
        // The candles/line toggle is the second child of the row that holds the EMA pill.
        View modeBtn = ((ViewGroup) Screens.find(a, "EMA").getParent()).getChildAt(1);
        modeBtn.performClick();
        assertEquals(ChartView.MODE_LINE, chart.getMode());
        modeBtn.performClick();
        assertEquals(ChartView.MODE_CANDLES, chart.getMode());
        Screens.click(a, "EMA");
        // One click on EMA leaves the overlay off.
        assertFalse(chart.isShowEma());

        // Tapping the left edge picks the oldest candle in view: its readout differs from the newest.
        String newest = readout(a);
        // A tap at 5% of the width lands near the left edge, which selects the oldest candle in
        // view.
        tapIn(chart, chart.getWidth() * 0.05f);
        assertTrue(readout(a), readout(a).startsWith("TCS 1H  •  O ") && !readout(a).equals(newest));

        // The sheet lists the 12 popular symbols; a search finds by name and switches the chart.
        View sheet = search(a, "TCS  NSE", null, null);
        // Each default row carries the same exchange label, so counting that label counts the
        // rows.
        assertEquals(12, Screens.visibleTexts(sheet).stream().filter("NSE Equity"::equals).count());
        // The query is a fragment of the company name, not the ticker, yet the matching ticker row
        // appears.
        sheet = search(a, "TCS  NSE", "infos", "INFY");
        Screens.tap(sheet, "INFY");
        waitCandles(a, "INFY", "1H");
        assertNotNull(Screens.find(a, "INFY  NSE"));

        Screens.click(a, "Create Strategy on INFY");
        // Both hand-offs carry the symbol now charted, not the one the activity was opened with.
        Intent create = Screens.nextStarted(a);
        assertEquals(CreateStrategyActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("INFY", create.getStringExtra("symbol"));
        Screens.click(a, "Backtest");
        Intent bt = Screens.nextStarted(a);
        assertEquals(BacktestActivity.class.getName(), bt.getComponent().getClassName());
        assertEquals("INFY", bt.getStringExtra("symbol"));
    }

    /** Each pill asks its own resolution; the chart keeps the newest 300 candles, ending at the bar of now. */
    @Test
    public void eachTimeframeLoadsTheNewestCandlesOfItsResolution() {
        ChartingActivity a = open("SBIN");
        // Each pill label is paired with its bar length in seconds.
        String[][] pills = {{"1m", "60"}, {"5m", "300"}, {"15m", "900"}, {"30m", "1800"}, {"1H", "3600"}, {"1D", "86400"}};
        for (String[] p : pills) {
            Screens.click(a, p[0]);
            String shown = waitCandles(a, "SBIN", p[0]);
            assertEquals(300, Screens.first(a.getWindow().getDecorView(), ChartView.class).size());
            long bar = Long.parseLong(p[1]), now = System.currentTimeMillis() / 1000;
            // start is the opening second of the bar that holds now. For example, with bar 300 and
            // now 1000, floorDiv gives 3, so start is 900. Daily bars add 19800 s before flooring
            // and subtract it after, so the day boundary sits 19800 s before a UTC midnight.
            long shift = bar == 86400 ? 19800 : 0, start = Math.floorDiv(now + shift, bar) * bar - shift;
            // Pulls the open value from the readout line.
            String open = shown.replaceAll(".*  O ([0-9.]+) .*", "$1");
            String atStart = String.format(Locale.US, "%.1f", Market.price("SBIN", start));
            String atPrev = String.format(Locale.US, "%.1f", Market.price("SBIN", start - bar));
            // The shown open may equal the price at start or at the bar before it, each rounded to
            // one decimal.
            assertTrue(p[0] + ": " + shown + " vs " + atStart, open.equals(atStart) || open.equals(atPrev));
        }
    }

    /** A symbol the feed doesn't know: the daily retry fails too, so 180 synthetic candles end at the header price. */
    @Test
    public void unknownSymbolFallsBackToSyntheticCandles() {
        ChartingActivity a = open("ITC");
        // The header price is read before the switch, because the synthetic candles must close at
        // it.
        String header = Screens.visibleTexts(a).stream().filter(t -> t.startsWith("₹")).findFirst().orElse("?");
        // A query ending in an exchange name offers a custom symbol row on that exchange.
        View sheet = search(a, "ITC  NSE", "zzqx bse", "BSE  •  Custom symbol");
        Screens.tap(sheet, "ZZQX");
        String shown = waitCandles(a, "ZZQX", "5m");
        // 180 candles instead of 300 shows that the synthetic series is on screen.
        assertEquals(180, Screens.first(a.getWindow().getDecorView(), ChartView.class).size());
        assertNotNull(Screens.find(a, "ZZQX  BSE"));
        double last = Double.parseDouble(header.replace("₹", "").replace(",", ""));
        // Locale.US formatting keeps a dot as the decimal separator, matching the readout.
        assertTrue(shown, shown.endsWith(String.format(Locale.US, "C %.1f", last)));
    }

    /** The live-price poll keeps ticking after the user switches symbol while a tick's request is out. */
    @Test
    public void livePollOutlivesASymbolSwitchMidRequest() throws Exception {
        ChartingActivity a = open("TCS");
        AtomicInteger polls = new AtomicInteger();
        CountDownLatch gate = new CountDownLatch(1), answered = new CountDownLatch(1);
        TestBackend.swap("/udf/ticker-quotes", old -> r -> {
            // Only the first poll is held on gate; every later poll goes straight to the original
            // handler.
            if (polls.incrementAndGet() > 1) return old.handle(r);
            gate.await(15, TimeUnit.SECONDS);
            // answered counts down only after the held request has actually returned.
            try { return old.handle(r); } finally { answered.countDown(); }
        });
        // Advancing five seconds of looper time lets the poll schedule send its first tick.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Screens.waitFor("first tick", () -> polls.get() == 1);
        // The symbol is switched while the first tick's request is still blocked.
        Screens.tap(search(a, "TCS  NSE", null, null), "INFY");
        gate.countDown();
        waitCandles(a, "INFY", "5m");
        assertTrue(answered.await(15, TimeUnit.SECONDS));
        // settle lets the late reply reach the UI before the poll count is sampled.
        Screens.settle();
        int before = polls.get();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // A minute of looper time must bring at least one more poll; a poll loop stopped by the
        // late reply would leave the count unchanged.
        Screens.waitFor("next tick", () -> polls.get() > before);
    }

    /** A daily retry still out when the user picks another timeframe leaves that timeframe's candles alone. */
    @Test
    public void dailyRetryForAnEarlierTimeframeIsDropped() throws Exception {
        dailyRetryIsDropped(open("SBIN"), "SBIN");
    }

    /** 15m finds nothing, so its daily retry goes out; 1H loads before that retry is answered. */
    static void dailyRetryIsDropped(Activity a, String symbol) throws Exception {
        // asked means the daily retry went out, gate holds it, and answered means it has returned.
        CountDownLatch asked = new CountDownLatch(1), gate = new CountDownLatch(1), answered = new CountDownLatch(1);
        TestBackend.swap("/udf/history", old -> r -> {
            // r.q reads a query parameter with a default. Only resolution D is gated, and every
            // other resolution goes to the original handler.
            if ("15".equals(r.q("resolution", ""))) return new JSONObject().put("s", "no_data");
            if (!"D".equals(r.q("resolution", ""))) return old.handle(r);
            asked.countDown();
            gate.await(15, TimeUnit.SECONDS);
            try { return old.handle(r); } finally { answered.countDown(); }
        });
        Screens.click(a, "15m");
        Screens.waitFor("daily retry", () -> asked.getCount() == 0);
        // 1H is picked while the daily retry is still held on gate.
        Screens.click(a, "1H");
        String hourly = waitCandles(a, symbol, "1H");
        gate.countDown();
        assertTrue(answered.await(15, TimeUnit.SECONDS));
        Screens.settle();
        // After the held reply returns and settles, the readout must still be the 1H one,
        // unchanged by the late daily data.
        assertEquals(hourly, readout(a));
    }

    private static long prevSessionClose(long now) {
        Calendar c = Calendar.getInstance(Backend.IST, Locale.US);
        c.setTimeInMillis(now * 1000);
        // The loop steps back at least one day and keeps stepping over Saturday and Sunday. From a
        // Monday, for example, it lands on the Friday before; only weekends are skipped.
        do c.add(Calendar.DAY_OF_MONTH, -1);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        // The clock is then set to 15:30:00.000 in Backend.IST and the result is returned in epoch
        // seconds.
        c.set(Calendar.HOUR_OF_DAY, 15); c.set(Calendar.MINUTE, 30); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }
}
