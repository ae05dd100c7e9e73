/*
 * Backend stand-in (stubs/): the exchange's market feed can't be had here, so this stands in for
 * it. Prices are computed from the symbol and the time (no stored numbers): each symbol gets a
 * base price from data/instruments.csv and waves of its own periods and phases, plus a small
 * per-minute wobble, so a price moves from minute to minute and every reader agrees on it.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Market {
    /** One row of data/instruments.csv. */
    public static final class Instrument {
        public final String symbol, exchange, name;
        public final long token, exchangeToken;
        public final double basePrice;

        Instrument(String[] f) {
            symbol = f[0]; exchange = f[1]; name = f[2];
            token = Long.parseLong(f[3]); exchangeToken = Long.parseLong(f[4]); basePrice = Double.parseDouble(f[5]);
        }
    }

    private static final List<Instrument> INSTRUMENTS = load();

    private Market() { }

    private static List<Instrument> load() {
        try {
            List<Instrument> out = new ArrayList<>();
            List<String> lines = Files.readAllLines(Backend.DATA.resolve("instruments.csv"), StandardCharsets.UTF_8);
            for (String line : lines.subList(1, lines.size())) if (!line.isBlank()) out.add(new Instrument(line.split(",")));
            return Collections.unmodifiableList(out);
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/instruments.csv not readable", e);
        }
    }

    public static List<Instrument> instruments() { return INSTRUMENTS; }

    /** "NSE:TCS", "tcs.ns", "2953217*NSE*TCS*11536" and "TCS" all name TCS. */
    public static String clean(String s) {
        String t = s == null ? "" : s.trim().toUpperCase(Locale.US);
        String[] star = t.split("\\*");
        if (star.length >= 3) t = star[2];
        int colon = t.indexOf(':');
        if (colon >= 0) t = t.substring(colon + 1);
        if (t.endsWith(".NS") || t.endsWith(".BO")) t = t.substring(0, t.length() - 3);
        return t;
    }

    public static Instrument find(String symbol) {
        String s = clean(symbol);
        for (Instrument i : INSTRUMENTS) if (i.symbol.equals(s)) return i;
        return null;
    }

    private static long hash(String s, long salt) {
        long h = 1125899906842597L ^ salt;
        for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33;
        return h;
    }

    /** A number in [0, 1) fixed by the symbol and the salt. */
    private static double unit(String s, long salt) { return (hash(s, salt) >>> 11) / (double) (1L << 53); }

    public static double basePrice(String symbol) {
        Instrument i = find(symbol);
        return i != null ? i.basePrice : 100 + Math.floor(unit(clean(symbol), 7) * 3900);
    }

    /** The price of a symbol at a moment (unix seconds), rounded to the paisa. */
    public static double price(String symbol, long epochSec) {
        String s = clean(symbol);
        double t = epochSec / 60.0; // minutes
        double wave = 0;
        double[] periods = {9 * 1440, 2 * 1440, 390, 75, 17};
        double[] sizes = {0.07, 0.035, 0.015, 0.002, 0.001};
        for (int k = 0; k < periods.length; k++) {
            double period = periods[k] * (0.8 + 0.4 * unit(s, 10 + k));
            wave += sizes[k] * Math.sin(2 * Math.PI * (t / period + unit(s, 20 + k)));
        }
        long minute = epochSec / 60;
        double wobble = 0.0015 * (unit(s + minute, 3) - 0.5);
        return Math.round(basePrice(s) * (1 + wave + wobble) * 100) / 100.0;
    }

    /** Traded volume of a symbol in the minute that holds epochSec. */
    public static long volume(String symbol, long epochSec) {
        String s = clean(symbol);
        double scale = 2000 + unit(s, 40) * 18000;
        return Math.round(scale * (0.5 + unit(s + epochSec / 60, 41)));
    }

    public static double priceNow(String symbol) { return price(symbol, System.currentTimeMillis() / 1000); }
}
