/*
 * Backend stand-in (stubs/): brokers' systems, billing and the open-interest feed can't be had
 * here. Brokers are kept per user as the app configured them (a test connection checks that
 * stored configuration); billing answers unpaid, so only a free plan activates; blog posts come
 * from data/blog_posts.json; open interest is computed from Market's price and volume series:
 * a contract's OI is the volume traded over its last session, and a day-ago reading gives the
 * OI change that, with the price change, decides the build-up signal.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

final class ExtraRoutes {
    private ExtraRoutes() { }

    /** Plans on offer: {id, name, price, duration_days, max_strategies, max_brokers}. */
    private static final Object[][] PLANS = {
            {1, "Free", 0, 30, 3, 1}, {2, "Pro", 999, 30, 25, 3}, {3, "Elite", 2499, 30, 100, 12}};
    private static final String[] BUILDUPS = {"Long Built Up", "Short Built Up", "Short Covering", "Long Unwinding"};
    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");

    static void register(Backend b) {
        // ─── Brokers: kept in settings "brokers" as {list: [config]} ───
        b.on("GET", "/brokers/list", r -> {
            JSONArray out = new JSONArray();
            synchronized (r.user) {
                JSONArray list = brokers(r.user);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.getJSONObject(i);
                    out.put(new JSONObject().put("id", c.getInt("id")).put("broker_name", c.getString("broker_name"))
                            .put("is_active", c.optBoolean("is_active", true)).put("client_id", c.optString("client_id"))
                            .put("api_key", mask(c.optString("api_key"))));
                }
            }
            return out;
        });
        b.on("POST", "/brokers/configure", r -> {
            String name = r.body.optString("broker_name").trim();
            if (name.isEmpty()) throw new Backend.Fail(422, "broker_name is required");
            if (r.body.optString("api_key").trim().isEmpty()) throw new Backend.Fail(422, "api_key is required");
            synchronized (r.user) {
                JSONObject c = findBroker(r.user, name);
                boolean added = c == null;
                if (added) {
                    c = new JSONObject().put("id", b.newId()).put("broker_name", name).put("is_active", true);
                    brokers(r.user).put(c);
                }
                for (String k : new String[]{"api_key", "api_secret", "client_id", "pin", "totp_key"}) c.put(k, r.body.optString(k).trim());
                return new JSONObject().put("message", name + (added ? " configured" : " updated")).put("id", c.getInt("id"));
            }
        });
        b.on("POST", "/brokers/test-connection/{name}", r -> {
            synchronized (r.user) {
                JSONObject c = findBroker(r.user, r.params.get(0));
                if (c == null) throw new Backend.Fail(404, r.params.get(0) + " is not configured");
                String cid = c.optString("client_id");
                if (cid.isEmpty()) throw new Backend.Fail(400, c.getString("broker_name") + ": Client ID missing, update the broker");
                return new JSONObject().put("message", c.getString("broker_name") + " connection OK (client " + cid
                        + ", key " + mask(c.optString("api_key")) + ")");
            }
        });
        b.on("DELETE", "/brokers/{id}", r -> {
            synchronized (r.user) {
                JSONArray list = brokers(r.user);
                for (int i = 0; i < list.length(); i++) {
                    if (String.valueOf(list.getJSONObject(i).getInt("id")).equals(r.params.get(0))) {
                        String name = list.getJSONObject(i).getString("broker_name");
                        list.remove(i);
                        return new JSONObject().put("message", name + " removed");
                    }
                }
            }
            throw new Backend.Fail(404, "Broker not found");
        });

        // ─── Plans and billing ───
        b.on("GET", "/subscriptions/plans", r -> {
            JSONArray out = new JSONArray();
            for (Object[] p : PLANS) out.put(plan(p));
            return out;
        });
        b.on("POST", "/subscriptions/subscribe", r -> {
            int id = r.body.optInt("plan_id", -1);
            for (Object[] p : PLANS) {
                if ((int) p[0] != id) continue;
                if ((int) p[2] > 0) throw new Backend.Fail(402, "Payment required: complete checkout for " + p[1] + " on the plans page");
                JSONObject plan = plan(p);
                plan.remove("price");
                plan.remove("duration_days");
                long end = System.currentTimeMillis() + (int) p[3] * 86_400_000L;
                r.user.settings.put("subscription", new JSONObject().put("plan", plan)
                        .put("subscription", new JSONObject().put("end_date", Backend.isoTime(end))));
                return new JSONObject().put("message", p[1] + " plan activated");
            }
            throw new Backend.Fail(404, "Plan not found");
        });

        // ─── Blog ───
        b.on("GET", "/blog/posts", r -> {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(Backend.DATA.resolve("blog_posts.json")), StandardCharsets.UTF_8));
            int limit = Integer.parseInt(r.q("limit", "20"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < all.length() && i < limit; i++) out.put(all.get(i));
            return out;
        });

        // ─── Open interest ───
        b.on("GET", "/open-interest/scrip", r -> scrip(r.user, Market.clean(r.q("symbol", "NIFTY"))));
        b.on("GET", "/open-interest/overview", r -> overview(r.user, r.q("expiry", "NEAR")));
    }

    private static JSONArray brokers(Backend.User u) throws JSONException {
        JSONObject s = u.settings.get("brokers");
        if (s == null) u.settings.put("brokers", s = new JSONObject().put("list", new JSONArray()));
        return s.getJSONArray("list");
    }

    private static JSONObject findBroker(Backend.User u, String name) throws JSONException {
        JSONArray list = brokers(u);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("broker_name").equalsIgnoreCase(name.trim())) return list.getJSONObject(i);
        }
        return null;
    }

    /** Only the last four characters of a key are shown. */
    private static String mask(String key) { return key.length() <= 4 ? "****" : "****" + key.substring(key.length() - 4); }

    private static JSONObject plan(Object[] p) throws JSONException {
        return new JSONObject().put("id", p[0]).put("name", p[1]).put("price", p[2]).put("duration_days", p[3])
                .put("max_strategies", p[4]).put("max_brokers", p[5]);
    }

    // ─── Open interest model ───

    /** The first configured broker's name, or null. */
    private static String brokerName(Backend.User u) throws JSONException {
        synchronized (u) {
            JSONArray list = brokers(u);
            return list.length() == 0 ? null : list.getJSONObject(0).getString("broker_name");
        }
    }

    /** The F&O underlyings: the NSE instruments. */
    private static boolean fno(String sym) {
        for (Market.Instrument x : Market.instruments()) if (x.symbol.equals(sym) && "NSE".equals(x.exchange)) return true;
        return false;
    }

    /** Expiry k (0 near, 1 next, 2 far): the last Thursday of the month, from today on. */
    private static LocalDate expiry(int k) {
        LocalDate today = LocalDate.now(IST);
        LocalDate e = today.with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
        if (e.isBefore(today)) e = today.plusMonths(1).with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
        return e.plusMonths(k).with(TemporalAdjusters.lastInMonth(DayOfWeek.THURSDAY));
    }

    private static String futSymbol(String sym, LocalDate exp) {
        return sym + exp.format(DateTimeFormatter.ofPattern("yyMMM", Locale.US)).toUpperCase(Locale.US) + "FUT";
    }

    /** Futures price: spot with a 7% a year cost of carry to expiry. */
    private static double futPrice(String sym, long t, LocalDate exp) {
        long days = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(IST), exp));
        return Math.round(Market.price(sym, t) * (1 + 0.07 * days / 365) * 100) / 100.0;
    }

    /** Open contracts of expiry k at t: the contract's volume over the last session (375 minutes). */
    private static long futOi(String sym, long t, int k) {
        long sum = 0;
        for (int m = 0; m < 375; m++) sum += Market.volume(sym + "FUT" + k, t - m * 60L);
        return sum / (k + 1);
    }

    private static double pct(double now, double before) { return before == 0 ? 0 : Math.round((now - before) / before * 10000) / 100.0; }

    private static String signal(double priceChange, double oiChange) {
        return BUILDUPS[priceChange >= 0 ? (oiChange >= 0 ? 0 : 2) : (oiChange >= 0 ? 1 : 3)];
    }

    /**
     * The option chain of an expiry: 11 strikes around the spot; call OI gathers above the spot and
     * put OI below it, scaled from the futures OI and varied by each contract's own volume.
     */
    private static JSONObject chain(String sym, long t, int k) throws JSONException {
        double spot = Market.price(sym, t);
        double step = niceStep(spot * 0.005), atm = Math.round(spot / step) * step;
        double years = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(IST), expiry(k))) / 365.0, sd = 0.2 * spot * Math.sqrt(years);
        long scale = futOi(sym, t, k) / 4, callOi = 0, putOi = 0, maxCe = -1, maxPe = -1;
        double maxCeK = 0, maxPeK = 0;
        JSONArray rows = new JSONArray();
        for (int i = -5; i <= 5; i++) {
            double kk = atm + i * step, time = 0.4 * sd * Math.exp(-Math.pow((kk - spot) / sd, 2) / 2);
            long ce = Math.round(scale * bell((kk - spot - 2 * step) / (4 * step)) * vary(sym + kk + "CE", t));
            long pe = Math.round(scale * bell((kk - spot + 2 * step) / (4 * step)) * vary(sym + kk + "PE", t));
            callOi += ce; putOi += pe;
            if (ce > maxCe) { maxCe = ce; maxCeK = kk; }
            if (pe > maxPe) { maxPe = pe; maxPeK = kk; }
            rows.put(new JSONObject().put("strike", kk).put("is_atm", i == 0)
                    .put("ce", new JSONObject().put("openInterest", ce).put("ltp", round2(Math.max(0, spot - kk) + time)))
                    .put("pe", new JSONObject().put("openInterest", pe).put("ltp", round2(Math.max(0, kk - spot) + time))));
        }
        return new JSONObject().put("option_chain", rows).put("total_call_oi", callOi).put("total_put_oi", putOi)
                .put("option_chain_pcr", callOi == 0 ? 0 : round2((double) putOi / callOi))
                .put("max_put_oi_strike", maxPeK).put("max_call_oi_strike", maxCeK);
    }

    private static double bell(double x) { return Math.exp(-x * x); }

    /** 0.75..1.25, from the contract's traded volume in the minute. */
    private static double vary(String contract, long t) { return 0.75 + (Market.volume(contract, t) % 1000) / 2000.0; }

    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /** The largest of 1, 2, 2.5 and 5 times a power of ten not above x. */
    private static double niceStep(double x) {
        double p = Math.pow(10, Math.floor(Math.log10(Math.max(x, 1))));
        for (double m : new double[]{5, 2.5, 2}) if (m * p <= x) return m * p;
        return p;
    }

    private static JSONObject scrip(Backend.User u, String sym) throws JSONException {
        long t = System.currentTimeMillis() / 60000 * 60, dayAgo = t - 86400;
        String broker = brokerName(u);
        double spot = Market.price(sym, t), prev = Market.price(sym, dayAgo);
        JSONObject out = new JSONObject().put("success", true).put("broker_connected", broker != null).put("symbol", sym)
                .put("spot_ltp", spot);
        if (broker != null) out.put("broker_name", broker);
        if (!fno(sym)) {
            Market.Instrument i = Market.find(sym);
            long vol = 0;
            for (int m = 0; m < 375; m++) vol += Market.volume(sym, t - m * 60L);
            return out.put("note", sym + " has no F&O contracts; showing the cash market quote.")
                    .put("cash_quote", new JSONObject().put("ltp", spot).put("percentChange", pct(spot, prev))
                            .put("exchange", i != null ? i.exchange : "NSE").put("tradingSymbol", sym).put("tradeVolume", vol));
        }
        JSONArray futures = new JSONArray();
        long totalFut = 0;
        for (int k = 0; k < 3; k++) {
            LocalDate exp = expiry(k);
            long oi = futOi(sym, t, k);
            totalFut += oi;
            long vol = 0;
            for (int m = 0; m < 375; m += 5) vol += Market.volume(sym + "FUT" + k, t - m * 60L);
            futures.put(new JSONObject().put("tradingSymbol", futSymbol(sym, exp)).put("ltp", futPrice(sym, t, exp))
                    .put("percentChange", pct(futPrice(sym, t, exp), futPrice(sym, dayAgo, exp))).put("openInterest", oi).put("tradeVolume", vol));
        }
        JSONObject c = chain(sym, t, 0);
        for (String key : new String[]{"option_chain", "total_call_oi", "total_put_oi", "option_chain_pcr", "max_put_oi_strike", "max_call_oi_strike"}) {
            out.put(key, c.get(key));
        }
        long oiNow = futOi(sym, t, 0), oiPrev = futOi(sym, dayAgo, 0);
        if (broker == null) out.put("note", "Connect a broker for per-contract Futures & Option Chain OI; showing the NSE OI summary.");
        return out.put("futures", futures).put("total_futures_oi", totalFut)
                .put("near_expiry", expiry(0).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US)))
                .put("nse_summary", new JSONObject().put("underlyingValue", spot).put("latestOI", oiNow).put("prevOI", oiPrev)
                        .put("avgInOI", pct(oiNow, oiPrev)));
    }

    private static JSONObject overview(Backend.User u, String expiryName) throws JSONException {
        long started = System.nanoTime();
        int k = Math.max(0, java.util.Arrays.asList("NEAR", "NEXT", "FAR").indexOf(expiryName.toUpperCase(Locale.US)));
        long t = System.currentTimeMillis() / 60000 * 60, dayAgo = t - 86400;
        LocalDate exp = expiry(k);
        String broker = brokerName(u);
        JSONArray all = new JSONArray(), pcrs = new JSONArray();
        JSONObject buildup = new JSONObject();
        for (String s : BUILDUPS) buildup.put(s, new JSONArray());
        int[] counts = new int[4];
        double pcrSum = 0;
        for (Market.Instrument i : Market.instruments()) {
            if (!"NSE".equals(i.exchange)) continue;
            double ltp = futPrice(i.symbol, t, exp), before = futPrice(i.symbol, dayAgo, exp);
            long oi = futOi(i.symbol, t, k), oiBefore = futOi(i.symbol, dayAgo, k);
            String sig = signal(pct(ltp, before), oi - oiBefore); // the sign of the change it reports
            double pcr = chain(i.symbol, t, k).getDouble("option_chain_pcr");
            JSONObject row = new JSONObject().put("symbol", i.symbol).put("tradingSymbol", futSymbol(i.symbol, exp)).put("ltp", ltp)
                    .put("percentChange", pct(ltp, before)).put("openInterest", oi).put("oiChange", oi - oiBefore)
                    .put("oiChangePct", pct(oi, oiBefore)).put("signal", sig).put("pcr", pcr);
            all.put(row);
            buildup.getJSONArray(sig).put(row);
            counts[java.util.Arrays.asList(BUILDUPS).indexOf(sig)]++;
            pcrSum += pcr;
            pcrs.put(new JSONObject().put("symbol", i.symbol).put("tradingSymbol", futSymbol(i.symbol, exp)).put("pcr", pcr)
                    .put("sentiment", pcr >= 1.0 ? "Bullish" : pcr <= 0.7 ? "Bearish" : "Neutral"));
        }
        JSONObject out = new JSONObject().put("success", true).put("broker_connected", broker != null)
                .put("as_of_ist", "As of " + Backend.isoTime(t * 1000).substring(11, 16) + " IST")
                .put("summary", new JSONObject().put("long_buildup_count", counts[0]).put("short_buildup_count", counts[1])
                        .put("short_covering_count", counts[2]).put("long_unwinding_count", counts[3])
                        .put("market_avg_pcr", all.length() == 0 ? 0 : round2(pcrSum / all.length())).put("total_pcr_scrips", all.length()))
                .put("all_scrips", all).put("buildup", buildup).put("pcr_list", pcrs);
        if (broker != null) out.put("broker_name", broker);
        return out.put("latency_ms", (System.nanoTime() - started) / 1e6);
    }
}
