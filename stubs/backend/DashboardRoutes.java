/*
 * Backend stand-in (stubs/): the dashboard, order-history and portfolio service. Every figure is
 * computed from the signed-in user's own fills (recorded by Backend.setRunning) and strategies:
 * P&L is realised by closing fills and open fills are marked at the stand-in market's price. The
 * app sends no account mode on these calls, so they cover all of the user's fills.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DashboardRoutes {
    private DashboardRoutes() { }

    /** The account's starting capital: the base the app puts under the P&L (header equity, hero). */
    static final double CAPITAL = 50_000;
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    private static final Map<String, Long> WINDOWS = Map.of("1H", HOUR, "1D", DAY, "1W", 7 * DAY, "1M", 30 * DAY, "3M", 90 * DAY);

    static void register(Backend b) {
        b.on("GET", "/dashboard/stats", r -> {
            synchronized (r.user) {
                List<JSONObject[]> rounds = rounds(r.user.fills);
                long now = System.currentTimeMillis();
                double total = pnlAt(rounds, now);
                int active = 0, deployed = 0;
                for (JSONObject s : r.user.strategies) {
                    if (s.optBoolean("is_draft")) continue;
                    deployed++;
                    if (s.optBoolean("is_active")) active++;
                }
                return tally(rounds, 0, now, new JSONObject())
                        .put("total_pnl", total).put("today_pnl", round(total - pnlAt(rounds, midnight(now))))
                        .put("portfolio_value", round(CAPITAL + total))
                        .put("active_strategies", active).put("total_strategies", deployed);
            }
        });

        b.on("GET", "/dashboard/charts", r -> {
            Long span = WINDOWS.get(r.q("timeframe", ""));
            if (span == null) throw new Backend.Fail(400, "timeframe must be one of 1H, 1D, 1W, 1M, 3M");
            synchronized (r.user) {
                List<JSONObject[]> rounds = rounds(r.user.fills);
                long now = System.currentTimeMillis(), from = now - span;
                double total = pnlAt(rounds, now), start = CAPITAL + pnlAt(rounds, from), tf = round(total - (start - CAPITAL));
                JSONArray trend = new JSONArray();
                for (int k = 0; k <= 24; k++) {
                    long t = from + span * k / 24;
                    trend.put(new JSONObject().put("equity", round(CAPITAL + pnlAt(rounds, t))));
                }
                JSONObject out = tally(rounds, from, now, new JSONObject());
                return out.put("total_pnl", total).put("timeframe_pnl", tf)
                        .put("timeframe_return_pct", round(start > 0 ? tf / start * 100 : 0))
                        .put("period_start_value", round(start)).put("period_end_value", round(CAPITAL + total))
                        .put("period_trades", out.getInt("total_trades"))
                        .put("period_win_rate", out.getDouble("win_rate")).put("pnl_trend", trend);
            }
        });

        b.on("GET", "/dashboard/recent-trades", r -> {
            int limit = number(r, "limit", 5);
            synchronized (r.user) {
                return new JSONObject().put("trades", newest(r.user.fills, 0, limit));
            }
        });

        b.on("GET", "/trades/", r -> {
            int page = number(r, "page", 1), limit = number(r, "limit", 20);
            synchronized (r.user) {
                double net = 0;
                int won = 0, lost = 0;
                for (JSONObject[] t : rounds(r.user.fills)) {
                    if (t[1] == null) continue;
                    double p = t[1].optDouble("pnl");
                    net += p;
                    if (p > 0) won++; else if (p < 0) lost++;
                }
                return new JSONObject().put("net_pnl", round(net)).put("total", r.user.fills.size())
                        .put("winning", won).put("losing", lost)
                        .put("trades", newest(r.user.fills, (page - 1) * limit, limit));
            }
        });

        b.on("GET", "/portfolio/", r -> {
            synchronized (r.user) {
                List<JSONObject[]> rounds = rounds(r.user.fills);
                long now = System.currentTimeMillis();
                double total = pnlAt(rounds, now), invested = 0, current = 0, deployed = 0;
                JSONArray positions = new JSONArray();
                Map<String, double[]> bySymbol = new LinkedHashMap<>(); // net qty, qty, cost, pnl, fills
                for (JSONObject[] t : rounds) {
                    double q = t[0].optDouble("quantity"), cost = q * t[0].optDouble("price");
                    deployed += cost;
                    if (t[1] != null) continue;
                    String sym = t[0].optString("symbol");
                    double open = unrealised(t[0], now);
                    invested += cost;
                    current += cost + open;
                    positions.put(new JSONObject().put("symbol", sym).put("type", t[0].optString("trade_type"))
                            .put("quantity", q).put("avg_price", t[0].optDouble("price")).put("pnl", round(open))
                            .put("status", "OPEN"));
                    double[] h = bySymbol.computeIfAbsent(sym, k -> new double[5]);
                    h[0] += q * side(t[0]); h[1] += q; h[2] += cost; h[3] += open; h[4]++;
                }
                JSONArray holdings = new JSONArray();
                for (Map.Entry<String, double[]> e : bySymbol.entrySet()) {
                    double[] h = e.getValue();
                    holdings.put(new JSONObject().put("symbol", e.getKey()).put("side", h[0] < 0 ? "SHORT" : "LONG")
                            .put("quantity", Math.abs(h[0])).put("trades", (int) h[4]).put("avg_price", round(h[2] / h[1]))
                            .put("ltp", Market.priceNow(e.getKey())).put("current", round(h[2] + h[3]))
                            .put("pnl", round(h[3])).put("change", round(h[3] / h[2] * 100)));
                }
                JSONArray strategies = new JSONArray();
                for (JSONObject s : r.user.strategies) {
                    if (s.optBoolean("is_draft")) continue;
                    List<JSONObject[]> own = new ArrayList<>();
                    for (JSONObject[] t : rounds) if (t[0].optInt("strategy_id") == s.optInt("id")) own.add(t);
                    strategies.put(new JSONObject().put("strategy_name", s.optString("strategy_name"))
                            .put("script", String.join(", ", Backend.symbols(s)))
                            .put("position", s.optString("strategy_position", "BUY"))
                            .put("total_trades", tally(own, 0, now, new JSONObject()).getInt("total_trades"))
                            .put("pnl", pnlAt(own, now)).put("status", s.optBoolean("is_active") ? "Active" : "Paused"));
                }
                JSONObject out = tally(rounds, 0, now, new JSONObject());
                return out.put("current", round(current)).put("invested", round(invested)).put("pnl", total)
                        .put("returns", round(deployed > 0 ? total / deployed * 100 : 0))
                        .put("today_pnl", round(total - pnlAt(rounds, midnight(now))))
                        .put("weekly_pnl", round(total - pnlAt(rounds, now - 7 * DAY)))
                        .put("monthly_pnl", round(total - pnlAt(rounds, now - 30 * DAY)))
                        .put("holdings", holdings).put("positions", positions).put("strategies", strategies);
            }
        });
    }

    /**
     * Each opening fill with its closing fill (null while still open), oldest first. A closing
     * fill is the next fill of the same strategy and symbol on the other side, once the opening
     * one is no longer OPEN.
     */
    static List<JSONObject[]> rounds(List<JSONObject> fills) {
        List<JSONObject[]> out = new ArrayList<>();
        Map<String, Deque<JSONObject[]>> pending = new HashMap<>();
        for (JSONObject f : fills) {
            Deque<JSONObject[]> q = pending.computeIfAbsent(f.optInt("strategy_id") + "|" + f.optString("symbol"), k -> new ArrayDeque<>());
            JSONObject[] head = q.peek();
            if (head != null && !"OPEN".equals(f.optString("status")) && !"OPEN".equals(head[0].optString("status"))
                    && !head[0].optString("trade_type").equals(f.optString("trade_type"))) {
                q.poll()[1] = f;
            } else {
                JSONObject[] t = {f, null};
                q.add(t);
                out.add(t);
            }
        }
        return out;
    }

    private static int side(JSONObject open) { return "SELL".equals(open.optString("trade_type")) ? -1 : 1; }

    /** An open fill's P&L at the market price of moment ms. */
    private static double unrealised(JSONObject open, long ms) {
        return (Market.price(open.optString("symbol"), ms / 1000) - open.optDouble("price")) * open.optDouble("quantity") * side(open);
    }

    /** The P&L up to moment ms: closed rounds by their closing fill, open ones marked at that moment's price. */
    static double pnlAt(List<JSONObject[]> rounds, long ms) {
        double sum = 0;
        for (JSONObject[] t : rounds) {
            if (t[0].optLong("ts") > ms) continue;
            sum += t[1] != null && t[1].optLong("ts") <= ms ? t[1].optDouble("pnl") : unrealised(t[0], ms);
        }
        return round(sum);
    }

    /** Closed rounds in (from, to]: total_trades, winning_trades, losing_trades and win_rate (0-100). */
    private static JSONObject tally(List<JSONObject[]> rounds, long from, long to, JSONObject out) throws JSONException {
        int n = 0, won = 0, lost = 0;
        for (JSONObject[] t : rounds) {
            if (t[1] == null || t[1].optLong("ts") <= from || t[1].optLong("ts") > to) continue;
            n++;
            double p = t[1].optDouble("pnl");
            if (p > 0) won++; else if (p < 0) lost++;
        }
        return out.put("total_trades", n).put("winning_trades", won).put("losing_trades", lost)
                .put("win_rate", n == 0 ? 0 : round(won * 100.0 / n));
    }

    /** Fills newest first, skipping `skip`, at most `limit`. */
    private static JSONArray newest(List<JSONObject> fills, int skip, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = fills.size() - 1 - skip; i >= 0 && out.length() < limit; i--) out.put(new JSONObject(fills.get(i).toString()));
        return out;
    }

    private static int number(Backend.Req r, String key, int def) {
        try {
            int v = Integer.parseInt(r.q(key, String.valueOf(def)));
            if (v >= 1) return v;
        } catch (NumberFormatException ignored) { }
        throw new Backend.Fail(400, key + " must be a whole number of at least 1");
    }

    private static long midnight(long ms) {
        Calendar c = Calendar.getInstance(Backend.IST);
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }
}
