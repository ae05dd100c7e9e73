/*
 * Backend stand-in (stubs/): stands in for the backend's strategy service. It keeps each user's
 * strategies as the app sends them, in the lists LIVE, PAPER and DRAFTS; running and pausing go
 * through Backend.setRunning, which records the stand-in fills. The backtest is Backtest's plain
 * stand-in run on the requested symbol, dates and capital. The control panel's risk limits are
 * kept here too, in the user's "risk" settings.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

final class StrategyRoutes {
    private StrategyRoutes() { }

    static void register(Backend b) {
        b.on("GET", "/strategies/list", r -> {
            String mode = r.q("mode", "LIVE").toUpperCase(Locale.US);
            JSONArray out = new JSONArray();
            synchronized (r.user) {
                for (JSONObject s : r.user.strategies) if (mode.equals(s.optString("mode"))) out.put(listed(s));
            }
            return out;
        });

        b.on("POST", "/strategies/create", r -> {
            String mode = modeOf(r.body);
            b.saveStrategy(r.user, fields(r.body), mode);
            return new JSONObject().put("mode", mode);
        });

        b.on("GET", "/strategies/{id}", r -> {
            JSONObject s = listed(Backend.findStrategy(r.user, id(r)));
            s.put("indicators", s.optJSONArray("conditions") != null ? s.optJSONArray("conditions") : new JSONArray());
            JSONArray resolved = new JSONArray();
            for (String entry : s.optString("scripts").split(",")) if (!entry.isBlank()) resolved.put(resolve(entry.trim()));
            return s.put("resolved_scripts", resolved);
        });

        b.on("PUT", "/strategies/{id}", r -> {
            JSONObject s = Backend.findStrategy(r.user, id(r));
            String mode = modeOf(r.body);
            JSONObject f = fields(r.body);
            f.remove("is_active");
            // An updated strategy stops first, so its open fills close under the old settings.
            b.setRunning(r.user, s, false);
            synchronized (r.user) {
                for (Iterator<String> it = f.keys(); it.hasNext(); ) { String k = it.next(); s.put(k, f.get(k)); }
                s.put("mode", mode).put("is_draft", "DRAFTS".equals(mode));
            }
            if (!"DRAFTS".equals(mode) && r.body.optBoolean("is_active")) b.setRunning(r.user, s, true);
            return new JSONObject().put("mode", mode);
        });

        b.on("PUT", "/strategies/{id}/toggle", r -> {
            JSONObject s = Backend.findStrategy(r.user, id(r));
            if ("DRAFTS".equals(s.optString("mode"))) throw new Backend.Fail(400, "Deploy the draft before running it");
            b.setRunning(r.user, s, !s.optBoolean("is_active"));
            return new JSONObject().put("is_active", s.optBoolean("is_active"));
        });

        b.on("DELETE", "/strategies/{id}", r -> {
            JSONObject s = Backend.findStrategy(r.user, id(r));
            b.setRunning(r.user, s, false);
            synchronized (r.user) { r.user.strategies.remove(s); }
            return new JSONObject().put("message", "Strategy deleted");
        });

        for (String mode : new String[]{"LIVE", "PAPER"}) {
            b.on("POST", "/strategies/{id}/deploy-" + mode.toLowerCase(Locale.US), r -> {
                JSONObject s = Backend.findStrategy(r.user, id(r));
                if (!"DRAFTS".equals(s.optString("mode"))) throw new Backend.Fail(400, "Only drafts can be deployed");
                synchronized (r.user) { s.put("mode", mode).put("is_draft", false); }
                b.setRunning(r.user, s, true);
                return new JSONObject().put("message", "Deployed to " + mode + " and running");
            });
        }

        b.on("POST", "/strategies/backtest", r -> {
            String market = r.body.optString("market", "").trim();
            double capital = r.body.optDouble("initial_capital", 0);
            if (market.isEmpty()) throw new Backend.Fail(400, "market is required");
            if (!(capital > 0)) throw new Backend.Fail(400, "initial_capital must be above 0");
            long from = day(r.body.optString("start_date"));
            // The end date counts whole, but never past now.
            long to = Math.min(day(r.body.optString("end_date")) + 86399, System.currentTimeMillis() / 1000);
            if (to <= from) throw new Backend.Fail(400, "start_date must come before end_date");
            return Backtest.run(market, from, to, capital);
        });

        b.on("GET", "/dashboard/risk-settings", r -> risk(r.user));

        b.on("POST", "/dashboard/risk-settings", r -> {
            JSONObject cur = risk(r.user);
            JSONObject next = new JSONObject()
                    .put("max_drawdown", r.body.optDouble("max_drawdown", cur.optDouble("max_drawdown")))
                    .put("max_open_positions", r.body.optInt("max_open_positions", cur.optInt("max_open_positions")))
                    .put("auto_liquidate_threshold", r.body.optDouble("auto_liquidate_threshold", cur.optDouble("auto_liquidate_threshold")));
            if (next.optDouble("max_drawdown") < 0 || next.optInt("max_open_positions") < 0 || next.optDouble("auto_liquidate_threshold") < 0)
                throw new Backend.Fail(400, "Risk limits can't be negative");
            r.user.settings.put("risk", next);
            return next;
        });
    }

    /** DRAFTS when the app saves a draft, else the working mode it sends (PAPER or LIVE). */
    private static String modeOf(JSONObject body) {
        if (body.optBoolean("is_draft")) return "DRAFTS";
        return "PAPER".equalsIgnoreCase(body.optString("working_mode")) ? "PAPER" : "LIVE";
    }

    /** The body as saved (a name is required); the mode it goes to is kept as "mode". */
    private static JSONObject fields(JSONObject body) throws JSONException {
        if (body.optString("strategy_name", "").isBlank()) throw new Backend.Fail(400, "strategy_name is required");
        JSONObject f = new JSONObject(body.toString());
        f.remove("working_mode");
        return f;
    }

    private static int id(Backend.Req r) {
        try { return Integer.parseInt(r.params.get(0)); } catch (NumberFormatException e) { throw new Backend.Fail(404, "Strategy not found"); }
    }

    /** A copy with scripts as the comma list of the ids the app sent. */
    private static JSONObject listed(JSONObject s) throws JSONException {
        JSONObject c = new JSONObject(s.toString());
        JSONArray a = s.optJSONArray("scripts");
        if (a != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length(); i++) if (!a.optString(i).isBlank()) sb.append(sb.length() > 0 ? "," : "").append(a.optString(i).trim());
            c.put("scripts", sb.toString());
        }
        return c;
    }

    /** "token*EX*SYM*exToken" names its own scrip; a plain symbol is looked up in the instruments. */
    private static JSONObject resolve(String entry) throws JSONException {
        String[] p = entry.split("\\*");
        if (p.length >= 3) return new JSONObject().put("symbol", p[2].toUpperCase(Locale.US)).put("exchange", p[1].toUpperCase(Locale.US)).put("id", entry);
        Market.Instrument i = Market.find(entry);
        String sym = Market.clean(entry);
        return i == null
                ? new JSONObject().put("symbol", sym).put("exchange", "NSE").put("id", "0*NSE*" + sym + "*" + sym)
                : new JSONObject().put("symbol", i.symbol).put("exchange", i.exchange)
                        .put("id", i.token + "*" + i.exchange + "*" + i.symbol + "*" + i.exchangeToken);
    }

    private static long day(String yyyyMmDd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(Backend.IST);
        f.setLenient(false);
        try { return f.parse(yyyyMmDd).getTime() / 1000; } catch (ParseException e) { throw new Backend.Fail(400, "Dates must be yyyy-MM-dd"); }
    }

    /** The saved limits, or the control panel's defaults until the user saves some. */
    private static JSONObject risk(Backend.User u) throws JSONException {
        JSONObject saved = u.settings.get("risk");
        return saved != null ? saved : new JSONObject().put("max_drawdown", 5.0).put("max_open_positions", 10).put("auto_liquidate_threshold", 10.0);
    }
}
