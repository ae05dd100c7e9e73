/*
 * Backend stand-in (stubs/): the exchange's chart feed (UDF history and ticker quotes), the scrip
 * search and the technical screener. Everything is read from Market's one price series, so the
 * candles, the quotes and the screener agree. The series runs around the clock; the session in a
 * quote's _meta follows the India clock.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class MarketRoutes {
    private MarketRoutes() { }

    /** The newest bars a history reply holds, and the price samples taken inside one bar. */
    static final int MAX_BARS = 2000, SAMPLES = 12;
    static final long IST_OFFSET = 19800; // seconds east of UTC, no daylight saving

    static void register(Backend b) {
        b.on("GET", "/udf/history", r -> {
            String raw = r.q("symbol", "");
            String res = r.q("resolution", "D");
            long barSec = "D".equals(res) ? 86400 : parse(res, "resolution") * 60;
            if (barSec <= 0 || (!"D".equals(res) && 86400 % barSec != 0)) throw new Backend.Fail(400, "Unsupported resolution " + res);
            long to = parse(r.q("to", String.valueOf(System.currentTimeMillis() / 1000)), "to");
            long from = parse(r.q("from", String.valueOf(to - 86400)), "from");
            Market.Instrument i = listed(raw);
            if (i == null) return new JSONObject().put("s", "error").put("errmsg", "Unknown symbol " + raw);
            JSONObject out = candles(i.symbol, barSec, from, Math.min(to, System.currentTimeMillis() / 1000));
            return out.getJSONArray("t").length() == 0 ? new JSONObject().put("s", "no_data") : out;
        });

        b.on("GET", "/udf/ticker-quotes", r -> {
            JSONObject out = new JSONObject();
            long now = System.currentTimeMillis() / 1000;
            for (String t : r.q("symbols", "").split(",")) {
                String tk = t.trim();
                Market.Instrument i = tk.isEmpty() ? null : listed(tk);
                if (i == null) continue;
                double price = Market.price(i.symbol, now);
                out.put(tk.toLowerCase(Locale.US), new JSONObject().put("price", price).put("change", change(i.symbol, now)));
            }
            String session = session(now);
            long poll = "LIVE".equals(session) ? 5000 : "PRE-OPEN".equals(session) ? 10000 : 60000;
            return out.put("_meta", new JSONObject().put("session", session).put("poll_ms", poll));
        });

        b.on("GET", "/strategies/search-scrip", r -> {
            String q = r.q("q", "").trim().toUpperCase(Locale.US);
            List<Market.Instrument> hits = new ArrayList<>();
            if (!q.isEmpty()) {
                for (Market.Instrument i : Market.instruments()) if (i.symbol.startsWith(q)) hits.add(i);
                for (Market.Instrument i : Market.instruments()) {
                    if (!hits.contains(i) && (i.symbol.contains(q) || i.name.toUpperCase(Locale.US).contains(q))) hits.add(i);
                }
            }
            JSONArray items = new JSONArray();
            for (Market.Instrument i : hits.subList(0, Math.min(20, hits.size()))) {
                items.put(new JSONObject().put("tradingsymbol", i.symbol).put("exchange", i.exchange)
                        .put("instrument_token", i.token).put("exchange_token", i.exchangeToken).put("name", i.name));
            }
            return new JSONObject().put("items", items);
        });

        b.on("GET", "/dashboard/screener", r -> {
            String filter = r.q("filter", "Top Gainers");
            long now = System.currentTimeMillis() / 1000;
            List<JSONObject> rows = new ArrayList<>();
            for (Market.Instrument i : Market.instruments()) {
                if (!"NSE".equals(i.exchange)) continue;
                // RSI(14) and MACD(12, 26, 9) over the last 90 closes of 15-minute candles; volume is
                // today's daily candle so far; change_24h is the quote's change (vs the last close).
                JSONArray c = candles(i.symbol, 900, now - 89 * 900L, now).getJSONArray("c");
                double[] closes = new double[c.length()];
                for (int k = 0; k < closes.length; k++) closes[k] = c.getDouble(k);
                double[] macd = macd(closes);
                long vol = candles(i.symbol, 86400, now, now).getJSONArray("v").getLong(0);
                rows.add(new JSONObject().put("symbol", i.symbol).put("price", Market.price(i.symbol, now))
                        .put("change_24h", change(i.symbol, now)).put("rsi_14", round2(rsi(closes, 14)))
                        .put("macd_status", macd[0] > macd[1] ? "Bullish" : "Bearish")
                        .put("volume", volumeText(vol)).put("vol", vol));
            }
            Comparator<JSONObject> byChange = Comparator.comparingDouble(o -> o.optDouble("change_24h"));
            switch (filter) {
                case "Top Gainers": rows.sort(byChange.reversed()); break;
                case "Top Losers": rows.sort(byChange); break;
                case "High Volume": rows.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("vol")).reversed()); break;
                case "Oversold RSI": rows.removeIf(o -> o.optDouble("rsi_14") >= 30); break;
                case "Overbought RSI": rows.removeIf(o -> o.optDouble("rsi_14") <= 70); break;
                case "Bullish MACD": rows.removeIf(o -> !"Bullish".equals(o.optString("macd_status"))); break;
                default: throw new Backend.Fail(400, "Unknown filter " + filter);
            }
            JSONArray assets = new JSONArray();
            for (JSONObject o : rows) { o.remove("vol"); assets.put(o); }
            return new JSONObject().put("assets", assets);
        });
    }

    private static long parse(String s, String name) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { throw new Backend.Fail(400, "Bad " + name + ": " + s); }
    }

    /** The listed instrument a ticker names: "NSE:TCS", "tcs.bo", "TCS" (any exchange). */
    static Market.Instrument listed(String raw) {
        String t = raw.trim().toUpperCase(Locale.US);
        String ex = t.endsWith(".BO") || t.startsWith("BSE:") ? "BSE" : t.endsWith(".NS") || t.startsWith("NSE:") ? "NSE" : null;
        String sym = Market.clean(t);
        for (Market.Instrument i : Market.instruments()) if (i.symbol.equals(sym) && (ex == null || ex.equals(i.exchange))) return i;
        return null;
    }

    /**
     * UDF candles of barSec seconds (daily bars start at midnight IST) whose start lies in
     * [from, to], at most MAX_BARS of the newest. Each bar samples the price SAMPLES + 1 times
     * from its open to its close (the close of the bar still forming is the price at `to`).
     */
    static JSONObject candles(String symbol, long barSec, long from, long to) throws JSONException {
        long shift = barSec == 86400 ? IST_OFFSET : 0;
        long first = Math.floorDiv(from + shift, barSec) * barSec - shift;
        long last = Math.floorDiv(to + shift, barSec) * barSec - shift;
        first = Math.max(first, last - (MAX_BARS - 1) * barSec);
        JSONArray t = new JSONArray(), o = new JSONArray(), h = new JSONArray(), l = new JSONArray(), c = new JSONArray(), v = new JSONArray();
        for (long start = first; start <= last; start += barSec) {
            long end = Math.min(start + barSec - 1, to);
            long minutes = Math.max(1, (end - start + 1) / 60);
            int k = (int) Math.min(SAMPLES, minutes);
            double hi = Double.NEGATIVE_INFINITY, lo = Double.POSITIVE_INFINITY, open = 0, close = 0, vol = 0;
            for (int s = 0; s <= k; s++) {
                long at = start + (end - start) * s / k;
                double p = Market.price(symbol, at);
                if (s == 0) open = p;
                close = p;
                hi = Math.max(hi, p); lo = Math.min(lo, p);
                vol += Market.volume(symbol, at);
            }
            t.put(start); o.put(open); h.put(hi); l.put(lo); c.put(close);
            v.put(Math.round(vol / (k + 1) * minutes));
        }
        return new JSONObject().put("s", "ok").put("t", t).put("o", o).put("h", h).put("l", l).put("c", c).put("v", v);
    }

    /** Percent change of the price at `now` against the close (15:30 IST) of the last weekday before today. */
    static double change(String symbol, long now) {
        Calendar cal = Calendar.getInstance(Backend.IST, Locale.US);
        cal.setTimeInMillis(now * 1000);
        do cal.add(Calendar.DAY_OF_MONTH, -1);
        while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        cal.set(Calendar.HOUR_OF_DAY, 15); cal.set(Calendar.MINUTE, 30); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        double prev = Market.price(symbol, cal.getTimeInMillis() / 1000);
        return round2((Market.price(symbol, now) - prev) / prev * 100);
    }

    /** LIVE 09:15-15:30 on weekdays, PRE-OPEN 09:00-09:15, CLOSED otherwise (India clock). */
    static String session(long now) {
        Calendar cal = Calendar.getInstance(Backend.IST, Locale.US);
        cal.setTimeInMillis(now * 1000);
        int dow = cal.get(Calendar.DAY_OF_WEEK), mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        boolean weekday = dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
        if (weekday && mins >= 555 && mins <= 930) return "LIVE";
        return weekday && mins >= 540 && mins < 555 ? "PRE-OPEN" : "CLOSED";
    }

    /** Wilder's RSI over the whole series (50 when it is too short). */
    static double rsi(double[] c, int n) {
        if (c.length <= n) return 50;
        double gain = 0, loss = 0;
        for (int i = 1; i <= n; i++) { double d = c[i] - c[i - 1]; if (d > 0) gain += d; else loss -= d; }
        gain /= n; loss /= n;
        for (int i = n + 1; i < c.length; i++) {
            double d = c[i] - c[i - 1];
            gain = (gain * (n - 1) + Math.max(d, 0)) / n;
            loss = (loss * (n - 1) + Math.max(-d, 0)) / n;
        }
        return loss == 0 ? 100 : 100 - 100 / (1 + gain / loss);
    }

    /** {MACD line, signal}: EMA12 - EMA26 of the closes, and the EMA9 of that line. */
    static double[] macd(double[] c) {
        double e12 = c[0], e26 = c[0], sig = 0;
        for (int i = 0; i < c.length; i++) {
            e12 += (c[i] - e12) * 2 / 13.0;
            e26 += (c[i] - e26) * 2 / 27.0;
            sig = i == 0 ? e12 - e26 : sig + (e12 - e26 - sig) * 2 / 10.0;
        }
        return new double[] {e12 - e26, sig};
    }

    static String volumeText(long v) {
        if (v >= 10_000_000) return String.format(Locale.US, "%.2fCr", v / 1e7);
        if (v >= 100_000) return String.format(Locale.US, "%.1fL", v / 1e5);
        return String.format(Locale.US, "%,d", v);
    }

    private static double round2(double x) { return Math.round(x * 100) / 100.0; }
}
