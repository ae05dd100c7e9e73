/*
 * Tests OpenInterestActivity's single-scrip inspector and the scanner list below it. Scanner rows
 * are found structurally, by walking the view tree for each card's "Inspect Live Chain →" text.
 * The open and inspect helpers wait for the "Fetching live OI for …" placeholder to disappear
 * before anything is read. The tests check navigation to brokers and charts, expiry switching and
 * filtering, the price/OI build-up rule against each row and the KPI counts, and, with a broker
 * configured, that the chain PCR equals put OI divided by call OI.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J26: the OI inspector and the market-wide scanner, computed by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenInterestActivityTest {

    /** The scanner's row cards (each ends in "Inspect Live Chain →"). */
    static List<View> rows(View v, List<View> out) {
        // A card is the grandparent of its "Inspect Live Chain →" text, so these helpers depend on
        // that exact nesting; changing the layout would break every row count.
        if (v instanceof TextView && "Inspect Live Chain →".contentEquals(((TextView) v).getText())) out.add((View) v.getParent().getParent());
        // Depth-first, in child order, so the list follows on-screen order and get(0) is the top
        // card.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<View> rows(OpenInterestActivity a) { return rows(a.getWindow().getDecorView(), new ArrayList<>()); }

    static EditText input(OpenInterestActivity a, String hint) { return AuthActivityTest.field(a.getWindow().getDecorView(), hint); }

    static OpenInterestActivity open() {
        OpenInterestActivity a = Robolectric.buildActivity(OpenInterestActivity.class).setup().get();
        // Both loads must finish: the NIFTY placeholder must be gone and at least one scanner row
        // must exist.
        Screens.waitFor("inspector and scanner", () -> Screens.find(a, "Fetching live OI for NIFTY from Broker API…") == null && !rows(a).isEmpty());
        return a;
    }

    /**
     * Runs the action, waits for that symbol's placeholder to clear, then checks the scrip field
     * case-insensitively, so typing "irctc" must end on IRCTC.
     */
    static void inspect(OpenInterestActivity a, Runnable how, String sym) {
        how.run();
        Screens.waitFor(sym, () -> Screens.find(a, "Fetching live OI for " + sym + " from Broker API…") == null);
        assertEquals(sym, input(a, "Scrip (e.g. NIFTY, RELIANCE, TCS)").getText().toString().toUpperCase());
    }

    @Test
    public void inspectorScannerAndLinks() {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        OpenInterestActivity a = open();
        assertTrue(Screens.visibleTexts(a).contains("NSE DERIVATIVES FEED"));
        assertTrue(Screens.visibleTexts(a).contains("Underlying LTP"));
        Screens.click(a, "Connect");
        assertEquals(BrokersActivity.class.getName(), Screens.nextStarted(a).getComponent().getClassName());

        inspect(a, () -> Screens.click(a, "BANKNIFTY"), "BANKNIFTY");
        inspect(a, () -> { input(a, "Scrip (e.g. NIFTY, RELIANCE, TCS)").setText("irctc"); Screens.click(a, "Fetch OI"); }, "IRCTC");
        assertTrue(Screens.visibleTexts(a).contains("NSE:IRCTC")); // a cash-only scrip shows its quote
        // Within a row, text 1 is the symbol and text 2 the contract name, which the expiry check
        // below relies on.
        String first = Screens.visibleTexts(rows(a).get(0)).get(1);
        inspect(a, () -> { rows(a).get(0).performClick(); }, first);
        Screens.click(a, "Chart");
        Intent chart = Screens.nextStarted(a);
        assertEquals(ChartingActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(first, chart.getStringExtra("symbol"));

        String nearContract = Screens.visibleTexts(rows(a).get(0)).get(2);
        Screens.click(a, "Next Expiry");
        // Waits until the top row's contract text differs from the near one, since the next-expiry
        // rows arrive asynchronously.
        Screens.waitFor("next expiry rows", () -> !rows(a).isEmpty() && !Screens.visibleTexts(rows(a).get(0)).get(2).equals(nearContract));
        assertTrue(Screens.visibleTexts(rows(a).get(0)).get(2).endsWith("FUT"));

        input(a, "Filter F&O scrips…").setText("INFY");
        // The filter is checked right after setText, so filtering must happen on the spot with no
        // request.
        assertEquals(1, rows(a).size());
        assertEquals("INFY", Screens.visibleTexts(rows(a).get(0)).get(1));
        Screens.click(a, "Short Buildup"); // the KPI card; the tab is "Short Buildup" too
        for (View r : rows(a)) assertTrue(Screens.visibleTexts(r).contains("Short Built Up"));
    }

    /** The build-up signal each row shows follows the signs of its price and OI change; the KPIs count the tabs. */
    @Test
    public void signalsAndKpisAgreeWithTheRows() {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        OpenInterestActivity a = open();
        // Indexed in the order of tabs below, so index 4 holds the All F&O count.
        int[] perTab = new int[5];
        for (View r : rows(a)) {
            List<String> t = Screens.visibleTexts(r);
            // Text 4 is the price change, the OI change is the text right after the "OI Change"
            // label, and the signal is the second-to-last text.
            boolean up = t.get(4).startsWith("+"), oiUp = t.get(t.indexOf("OI Change") + 1).startsWith("+");
            String signal = t.get(t.size() - 2);
            // Price sign first, OI sign second: for example price "+1.2%" with OI "-3%" must read
            // "Short Covering", and both negative must read "Long Unwinding".
            assertEquals(t.toString(), up ? (oiUp ? "Long Built Up" : "Short Covering") : (oiUp ? "Short Built Up" : "Long Unwinding"), signal);
        }
        String[] tabs = {"Long Buildup", "Short Buildup", "Short Covering", "Long Unwinding", "All F&O"};
        for (int i = 0; i < tabs.length; i++) {
            // tapLast is used because the KPI cards repeat some tab labels.
            Screens.tapLast(a, tabs[i]);
            perTab[i] = rows(a).size();
        }
        // Every row falls into exactly one of the four signals, so the four tab counts must add up
        // to All F&O.
        assertEquals(perTab[4], perTab[0] + perTab[1] + perTab[2] + perTab[3]);
        List<String> t = Screens.visibleTexts(a);
        assertEquals(perTab[0] + " Scrips", t.get(t.indexOf("Long Buildup") + 1));
        assertEquals(perTab[1] + " Scrips", t.get(t.indexOf("Short Buildup") + 1));
        assertEquals((perTab[2] + perTab[3]) + " Scrips", t.get(t.indexOf("Covering / Unwind") + 1));
        double pcr = Double.parseDouble(t.get(t.indexOf("Market Avg PCR") + 1));
        // The sentiment word follows the PCR: 1.0 or more is Bullish, 0.7 or less is Bearish, and
        // anything between, such as 0.85, is Neutral.
        assertEquals(perTab[4] + " scrips • " + (pcr >= 1.0 ? "Bullish" : pcr <= 0.7 ? "Bearish" : "Neutral"), t.get(t.indexOf("Market Avg PCR") + 2));
    }

    /** With a broker configured the inspector shows futures, the chain and its PCR = put OI / call OI. */
    @Test
    public void connectedBrokerShowsChainAndPcr() throws Exception {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        // The broker is configured before the activity opens, so the first inspector load already
        // includes futures and the chain.
        BrokersActivityTest.configure("Dhan", "dh-0001", "D1");
        OpenInterestActivity a = open();
        List<String> t = Screens.visibleTexts(a);
        assertTrue(t.contains("Dhan LIVE"));
        assertTrue(t.stream().anyMatch(s -> s.startsWith("DHAN LIVE")));
        assertTrue(t.contains("ACTIVE FUTURES CONTRACTS"));
        String totals = t.stream().filter(s -> s.startsWith("CE ") && s.contains("  •  PE ")).findFirst().get();
        // substring(3) drops "CE ", and the split leaves the call total in parts[0] and the put
        // total in parts[1].
        String[] parts = totals.substring(3).split("  •  PE ");
        double pcr = Double.parseDouble(t.get(t.indexOf("Option Chain PCR") + 1));
        // The tolerance of 0.02 absorbs the rounding in the compact totals that the PCR is
        // recomputed from.
        assertEquals(compact(parts[1]) / compact(parts[0]), pcr, 0.02);
        assertNotEquals(-1, t.indexOf("Support / Resistance"));
        assertTrue(t.get(t.indexOf("Support / Resistance") + 1).matches("S:[\\d,]+ / R:[\\d,]+"));
    }

    /**
     * Expands a compact amount: "1.25Cr" gives 1.25 × 1e7 = 12,500,000, "850K" gives 850,000, and
     * text with no suffix is used as is. All letters are removed before parsing.
     */
    static double compact(String s) {
        double m = s.endsWith("Cr") ? 1e7 : s.endsWith("L") ? 1e5 : s.endsWith("K") ? 1e3 : 1;
        return Double.parseDouble(s.replaceAll("[A-Za-z]", "")) * m;
    }
}
