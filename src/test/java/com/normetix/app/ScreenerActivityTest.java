/*
 * Steps ScreenerActivity through its six filter chips, which each load their own list. For each
 * chip the test waits for that chip's header line and then parses the change, RSI, MACD and volume
 * texts off the cards. It then checks the ordering or threshold that the chip promises. Finally it
 * goes back to Top Gainers and checks that the Chart and Build Strategy actions start their
 * activities with the first card's symbol.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** J20: the screener's six chips each load their own list; a card opens the chart or the builder. */
@RunWith(RobolectricTestRunner.class)
public class ScreenerActivityTest {

    /** The numbers that cards show: "RSI 25.3  •  Bearish" gives 25.3, a "+1.20%" badge gives 1.2. */
    private static List<Double> shown(ScreenerActivity a, String regex, Function<String, String> number) {
        List<Double> out = new ArrayList<>();
        // Keeps only texts that match the whole regex, then parses the part that number returns,
        // so any text that is not a card figure is left out.
        for (String t : Screens.visibleTexts(a)) if (t.matches(regex)) out.add(Double.parseDouble(number.apply(t)));
        return out;
    }

    @Test
    public void eachFilterLoadsItsListAndCardsOpenChartAndBuilder() {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        ScreenerActivity a = Robolectric.buildActivity(ScreenerActivity.class).setup().get();
        String[] filters = {"Top Gainers", "Top Losers", "High Volume", "Oversold RSI", "Overbought RSI", "Bullish MACD"};
        for (String f : filters) {
            if (!f.equals(filters[0])) Screens.click(a, f);
            // A chip is considered loaded once its own name ends the header, whether it found
            // stocks or shows "0 matches", so a stale list from the previous chip is never
            // checked.
            Screens.waitFor(f, () -> Screens.visibleTexts(a).stream().anyMatch(t -> t.endsWith("NSE stocks  •  " + f) || t.equals("0 matches  •  " + f)));
            List<Double> chg = shown(a, "[+-]\\d+\\.\\d\\d%", t -> t.replace("%", ""));
            List<Double> rsi = shown(a, "RSI [0-9.]+  •  .*", t -> t.replaceAll("RSI ([0-9.]+) .*", "$1"));
            List<String> macd = new ArrayList<>();
            for (String t : Screens.visibleTexts(a)) if (t.startsWith("RSI ")) macd.add(t.replaceAll(".*  •  ", ""));
            // Volume keeps digits and points and appends an exponent for the unit: "Vol 1.5Cr"
            // becomes "1.5e7", which is 15,000,000, and "Vol 80L" becomes 8,000,000.
            List<Double> vol = shown(a, "Vol .*", t -> t.replaceAll("[^0-9.]", "") + (t.endsWith("Cr") ? "e7" : t.endsWith("L") ? "e5" : ""));
            // Only neighbouring cards are compared, which is enough to prove the whole list is
            // sorted.
            for (int i = 1; i < chg.size(); i++) {
                if (f.equals("Top Gainers")) assertTrue(chg.toString(), chg.get(i - 1) >= chg.get(i));
                if (f.equals("Top Losers")) assertTrue(chg.toString(), chg.get(i - 1) <= chg.get(i));
                if (f.equals("High Volume")) assertTrue(vol.toString(), vol.get(i - 1) >= vol.get(i));
            }
            // The gainer, loser and volume lists must have more than 10 cards, so an almost empty
            // list can't pass the ordering checks trivially.
            if (f.startsWith("Top") || f.equals("High Volume")) assertTrue(f, chg.size() > 10);
            for (double r : rsi) { // shown to one decimal, so 29.96 reads 30.0
                if (f.equals("Oversold RSI")) assertTrue(f + " " + r, r <= 30);
                if (f.equals("Overbought RSI")) assertTrue(f + " " + r, r >= 70);
            }
            if (f.equals("Bullish MACD")) for (String m : macd) assertEquals("Bullish", m);
            // Every card has exactly one RSI line and one volume line.
            assertEquals(rsi.size(), vol.size());
        }

        Screens.click(a, "Top Gainers");
        Screens.waitFor("gainers", () -> Screens.visibleTexts(a).stream().anyMatch(t -> t.endsWith("NSE stocks  •  Top Gainers")));
        List<String> texts = Screens.visibleTexts(a);
        // A card's symbol is the text just before its RSI line, so this is the top card's symbol.
        String first = texts.get(texts.indexOf(texts.stream().filter(t -> t.startsWith("RSI ")).findFirst().get()) - 1);
        // Both intents must carry the top card's symbol, so the first "Chart" and "Build Strategy"
        // on screen must belong to the first card.
        Screens.click(a, "Chart");
        Intent chart = Screens.nextStarted(a);
        assertEquals(ChartingActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(first, chart.getStringExtra("symbol"));
        Screens.click(a, "Build Strategy");
        Intent build = Screens.nextStarted(a);
        assertEquals(CreateStrategyActivity.class.getName(), build.getComponent().getClassName());
        assertEquals(first, build.getStringExtra("symbol"));
    }
}
