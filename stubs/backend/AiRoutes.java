/*
 * Backend stand-in (stubs/): a language model can't be had here and would outgrow all its callers,
 * so the /strategies/ai/* calls are a plain stand-in that works each reply out from the prompt:
 * strategy words build a strategy (symbol from the instrument list, timeframe, side, indicators,
 * stop loss and target from the prompt's words, a quick run of the stand-in backtest), a refine
 * changes the strategy the app sent as the prompt says, and anything else gets a chat answer.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiRoutes {
    private AiRoutes() { }

    static final int CREDITS = 100;
    private static final Pattern STRATEGY_WORDS = Pattern.compile(
            "\\b(strateg(y|ies)|breakout|momentum|scalp\\w*|crossover|reversal|rsi|ema|macd|super\\s?trend)\\b");
    private static final Pattern BUILD_WORDS = Pattern.compile("\\b(build|create|generate|make|design|develop|new\\s+strategy)\\b");
    private static final String[] INDICATORS = {"RSI", "EMA", "MACD", "SuperTrend"};
    private static final String[] TYPES = {"breakout", "momentum", "scalp", "reversal"};

    static void register(Backend b) {
        b.on("GET", "/strategies/ai/credits", r -> credits(r.user, 0));
        b.on("POST", "/strategies/ai/generate", r -> reply(r, false));
        b.on("POST", "/strategies/ai/refine", r -> reply(r, true));
        b.on("POST", "/strategies/ai/stream", r -> {
            JSONObject out = reply(r, false);
            List<JSONObject> events = new ArrayList<>();
            events.add(new JSONObject().put("type", "phase").put("label", "Reading your prompt"));
            if (!out.getBoolean("is_chat")) events.add(new JSONObject().put("type", "phase").put("label", "Backtesting " + out.getJSONObject("strategy").getString("symbol")));
            for (String word : out.getString("message").split("(?<=\\s)")) events.add(new JSONObject().put("type", "delta").put("text", word));
            events.add(out.put("type", "done"));
            return new Backend.Reply(200, "text/event-stream", -1, os -> {
                for (JSONObject e : events) { os.write(("data: " + e + "\n\n").getBytes(StandardCharsets.UTF_8)); os.flush(); }
            });
        });
        b.on("POST", "/strategies/ai/backtest", r -> {
            JSONObject st = strategyOf(r);
            long now = System.currentTimeMillis() / 1000;
            JSONObject run = Backtest.run(st.optString("symbol", "NIFTY"), now - 90 * 86400L, now, 100000);
            JSONArray curve = run.getJSONArray("equity_curve");
            double sum = 0, sq = 0; int n = curve.length() - 1;
            for (int i = 1; i <= n; i++) {
                double ret = curve.getJSONObject(i).getDouble("equity") / curve.getJSONObject(i - 1).getDouble("equity") - 1;
                sum += ret; sq += ret * ret;
            }
            double mean = n > 0 ? sum / n : 0, sd = n > 1 ? Math.sqrt(Math.max(0, sq / n - mean * mean)) : 0;
            return new JSONObject().put("metrics", new JSONObject()
                    .put("win_rate", run.getDouble("win_rate_pct") + "%").put("total_return", run.getDouble("net_profit_pct") + "%")
                    .put("max_drawdown", run.getDouble("max_drawdown_pct") + "%").put("total_trades", run.getInt("total_trades"))
                    .put("sharpe_ratio", sd == 0 ? "0.0" : String.format(Locale.US, "%.2f", mean / sd * Math.sqrt(n))));
        });
        b.on("POST", "/strategies/ai/deploy", r -> {
            String mode = r.body.optString("mode", "").toUpperCase(Locale.US);
            if (!mode.equals("LIVE") && !mode.equals("PAPER")) throw new Backend.Fail(400, "mode must be LIVE or PAPER");
            JSONObject s = b.saveStrategy(r.user, stored(strategyOf(r), true), mode);
            return new JSONObject().put("message", "Deployed \"" + s.getString("strategy_name") + "\" to " + mode + " and started it.");
        });
        b.on("POST", "/strategies/ai/save-draft", r -> {
            JSONObject s = b.saveStrategy(r.user, stored(strategyOf(r), false), "DRAFTS");
            return new JSONObject().put("message", "Saved \"" + s.getString("strategy_name") + "\" to Drafts.");
        });
    }

    /** {total_credits, credits_used}, after using `use` credits. */
    static JSONObject credits(Backend.User u, int use) throws JSONException {
        synchronized (u) {
            JSONObject c = u.settings.get("ai_credits");
            if (c == null) u.settings.put("ai_credits", c = new JSONObject().put("total_credits", CREDITS).put("credits_used", 0));
            if (use > 0 && c.getInt("credits_used") >= c.getInt("total_credits")) throw new Backend.Fail(402, "You have used all your AI credits.");
            return c.put("credits_used", c.getInt("credits_used") + use);
        }
    }

    private static JSONObject strategyOf(Backend.Req r) {
        JSONObject st = r.body.optJSONObject("strategy");
        if (st == null || st.optString("symbol").isEmpty()) throw new Backend.Fail(400, "strategy with a symbol is required");
        return st;
    }

    /** The answer to a prompt: a refine of current_strategy, a new strategy or a chat answer. */
    static JSONObject reply(Backend.Req r, boolean refine) throws JSONException {
        String prompt = r.body.optString("prompt", "").trim();
        if (prompt.isEmpty()) throw new Backend.Fail(400, "prompt is required");
        String lp = prompt.toLowerCase(Locale.US);
        JSONObject current = r.body.optJSONObject("current_strategy");
        JSONObject out = new JSONObject();
        List<String> changes = new ArrayList<>();
        JSONObject st = null;
        if (current != null && (refine || !BUILD_WORDS.matcher(lp).find())) {
            st = build(current, prompt, changes);
            if (changes.isEmpty()) st = null;
            else out.put("message", "Refined **" + st.getString("strategy_name") + "**: " + String.join(", ", changes) + ".");
        }
        if (st == null && STRATEGY_WORDS.matcher(lp).find()) {
            st = build(new JSONObject(), prompt, changes);
            out.put("message", "Here's your **" + st.getString("strategy_name") + "** strategy: "
                    + ("SELL".equals(st.getString("position")) ? "short" : "long") + " " + st.getString("symbol") + " on "
                    + st.getString("timeframe") + " candles, stop loss " + st.getJSONObject("risk_management").getString("stop_loss")
                    + ", target " + st.getJSONObject("risk_management").getString("target") + ".");
        }
        if (st == null) out.put("message", chat(prompt, current != null && refine));
        credits(r.user, 1);
        return out.put("is_chat", st == null).putOpt("strategy", st);
    }

    private static String chat(String prompt, boolean triedRefine) {
        List<Market.Instrument> all = Market.instruments();
        Market.Instrument named = symbolIn(prompt);
        if (triedRefine) return "I found nothing to change in \"" + prompt + "\". Name a stop loss or target in %, a timeframe, "
                + "long or short, or an indicator (RSI, EMA, MACD, SuperTrend) to add or remove.";
        if (named != null) return named.symbol + " (" + named.name + ", " + named.exchange + ") is at ₹"
                + String.format(Locale.US, "%.2f", Market.priceNow(named.symbol)) + " now. Describe a strategy for it "
                + "(timeframe, indicators, stop loss, target) and I'll build it.";
        return "You asked: \"" + prompt + "\". I build and refine NSE strategies on " + all.size() + " instruments such as "
                + all.get(0).symbol + ", " + all.get(1).symbol + " and " + all.get(2).symbol + ". Name a symbol, a timeframe and "
                + "RSI, EMA, MACD or SuperTrend, with a stop loss and target, and I'll draft it with a quick backtest.";
    }

    private static Market.Instrument symbolIn(String prompt) {
        String up = " " + prompt.toUpperCase(Locale.US).replaceAll("[^A-Z0-9&-]", " ") + " ";
        Market.Instrument best = null;
        for (Market.Instrument i : Market.instruments())
            if (up.contains(" " + i.symbol + " ") && (best == null || i.symbol.length() > best.symbol.length())) best = i;
        return best;
    }

    private static Double percent(String lp, String words) {
        Matcher m = Pattern.compile("\\b(?:" + words + ")\\b[^0-9%]{0,12}?(\\d+(?:\\.\\d+)?)\\s*%").matcher(lp);
        if (m.find()) return Double.parseDouble(m.group(1));
        m = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*%\\s*(?:" + words + ")\\b").matcher(lp);
        return m.find() ? Double.parseDouble(m.group(1)) : null;
    }

    /** Minutes of the prompt's timeframe (1440 a day), or 0 when it names none. */
    private static int minutes(String lp) {
        Matcher m = Pattern.compile("\\b(\\d+)\\s*(min|mins|minutes?|m|h|hr|hrs|hours?|d|days?)\\b").matcher(lp);
        if (m.find()) {
            int n = Integer.parseInt(m.group(1));
            char unit = m.group(2).charAt(0);
            return unit == 'd' ? 1440 : unit == 'h' ? n * 60 : n;
        }
        if (lp.matches("(?s).*\\b(daily|swing|positional)\\b.*")) return 1440;
        if (lp.matches("(?s).*\\bhourly\\b.*")) return 60;
        return 0;
    }

    private static String label(int min) { return min >= 1440 ? "1D" : min >= 60 ? "1H" : min + "m"; }

    private static int fromLabel(String tf) {
        if (tf.equalsIgnoreCase("1D")) return 1440;
        if (tf.equalsIgnoreCase("1H")) return 60;
        try { return Integer.parseInt(tf.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    /** The app's candle intervals, nearest to the asked minutes. */
    private static int snap(int min) {
        int best = 1;
        for (int i : new int[]{1, 5, 15, 30, 60, 1440}) if (Math.abs(i - min) < Math.abs(best - min)) best = i;
        return best;
    }

    private static double pct(String s) {
        try { return Double.parseDouble(s.replaceAll("[^0-9.]", "")); } catch (NumberFormatException e) { return 0; }
    }

    private static String fmt(double v) { return (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)) + "%"; }

    /**
     * A strategy from base (empty for a new one) with what the prompt asks for; each change made
     * to a non-empty base is described in changes.
     */
    static JSONObject build(JSONObject base, String prompt, List<String> changes) throws JSONException {
        String lp = prompt.toLowerCase(Locale.US);
        boolean fresh = base.length() == 0;
        JSONObject rm = base.optJSONObject("risk_management");
        Market.Instrument inst = symbolIn(prompt);
        String symbol = inst != null ? inst.symbol : fresh ? Market.instruments().get(0).symbol : base.optString("symbol");
        if (!fresh && !symbol.equals(base.optString("symbol"))) changes.add("symbol " + base.optString("symbol") + " → " + symbol);

        int asked = minutes(lp), was = fromLabel(base.optString("timeframe", ""));
        int min = asked > 0 ? snap(asked) : was > 0 ? was : 15;
        if (!fresh && min != was) changes.add("timeframe " + base.optString("timeframe") + " → " + label(min));

        String side = lp.matches("(?s).*\\b(short|sell|bearish)\\b.*") ? "SELL"
                : lp.matches("(?s).*\\b(long|buy|bullish)\\b.*") ? "BUY" : base.optString("position", "BUY");
        if (!fresh && !side.equals(base.optString("position", "BUY"))) changes.add("side → " + side);

        Set<String> inds = new LinkedHashSet<>();
        String had = String.valueOf(base.optJSONArray("entry_conditions")).toLowerCase(Locale.US);
        for (String ind : INDICATORS) {
            String w = ind.toLowerCase(Locale.US).replace("supertrend", "super\\s?trend");
            boolean inPrompt = Pattern.compile("\\b" + w + "\\b").matcher(lp).find();
            boolean removed = Pattern.compile("\\b(remove|drop|without|no)\\s+(the\\s+)?" + w + "\\b").matcher(lp).find();
            if (removed) { if (had.contains(ind.toLowerCase(Locale.US))) changes.add("removed " + ind); }
            else if (inPrompt || had.contains(ind.toLowerCase(Locale.US))) {
                inds.add(ind);
                if (!fresh && inPrompt && !had.contains(ind.toLowerCase(Locale.US))) changes.add("added " + ind);
            }
        }
        if (inds.isEmpty()) inds.add("EMA");

        double defSl = min <= 5 ? 0.5 : min <= 30 ? 1 : min <= 60 ? 1.5 : 2;
        double oldSl = rm != null ? pct(rm.optString("stop_loss")) : 0, oldTp = rm != null ? pct(rm.optString("target")) : 0;
        Double askSl = percent(lp, "sl|stop\\s*-?\\s*loss|stoploss"), askTp = percent(lp, "target|tp|take\\s*profit");
        double sl = askSl != null ? askSl : oldSl > 0 ? oldSl : defSl;
        double tp = askTp != null ? askTp : oldTp > 0 ? oldTp : sl * 2;
        if (!fresh && sl != oldSl) changes.add("stop loss " + fmt(oldSl) + " → " + fmt(sl));
        if (!fresh && tp != oldTp) changes.add("target " + fmt(oldTp) + " → " + fmt(tp));

        String type = null;
        for (String t : TYPES) if (lp.matches("(?s).*\\b" + t + "\\w*\\b.*")) type = t.equals("scalp") ? "Scalping" : t.equals("reversal") ? "Mean Reversion" : t.substring(0, 1).toUpperCase(Locale.US) + t.substring(1);
        if (type == null) type = !fresh ? base.optString("strategy_type", "Trend Following")
                : inds.contains("RSI") ? "Mean Reversion" : inds.contains("MACD") ? "Momentum" : "Trend Following";

        boolean sell = side.equals("SELL");
        JSONArray entry = new JSONArray(), exit = new JSONArray();
        for (String ind : inds) {
            switch (ind) {
                case "RSI": entry.put(sell ? "RSI(14) rises above 70" : "RSI(14) falls below 30"); exit.put(sell ? "RSI(14) falls below 50" : "RSI(14) rises above 50"); break;
                case "MACD": entry.put("MACD crosses " + (sell ? "below" : "above") + " its signal line"); exit.put("MACD crosses " + (sell ? "above" : "below") + " its signal line"); break;
                case "SuperTrend": entry.put("Close moves " + (sell ? "below" : "above") + " SuperTrend(10, 3)"); exit.put("Close moves " + (sell ? "above" : "below") + " SuperTrend(10, 3)"); break;
                default: entry.put("EMA(9) crosses " + (sell ? "below" : "above") + " EMA(21)"); exit.put("EMA(9) crosses " + (sell ? "above" : "below") + " EMA(21)");
            }
        }
        exit.put("Stop loss " + fmt(sl) + " or target " + fmt(tp) + " from entry");
        long now = System.currentTimeMillis() / 1000;
        JSONObject bt = Backtest.run(symbol, now - 90 * 86400L, now, 100000);
        String name = symbol + " " + label(min) + " " + type;
        return new JSONObject().put("strategy_name", name).put("position", side)
                .put("risk_level", sl <= 1 ? "Low" : sl <= 2 ? "Moderate" : "High").put("symbol", symbol).put("timeframe", label(min))
                .put("strategy_type", type)
                .put("risk_management", new JSONObject().put("stop_loss", fmt(sl)).put("target", fmt(tp))
                        .put("risk_reward", "1:" + String.format(Locale.US, "%.1f", tp / sl)))
                .put("backtest", new JSONObject().put("win_rate", bt.getDouble("win_rate_pct") + "%")
                        .put("total_return", bt.getDouble("net_profit_pct") + "%").put("max_drawdown", bt.getDouble("max_drawdown_pct") + "%"))
                .put("entry_conditions", entry).put("exit_conditions", exit)
                .put("filters", new JSONArray().put(min >= 1440 ? "Enter on the daily close only" : "Trade between 09:20 and 15:15 IST"))
                .put("insights", String.join(" and ", inds) + " rules on " + symbol + " " + label(min) + " candles; over the last 90 days the stand-in backtest took "
                        + bt.getInt("total_trades") + " trades for " + bt.getDouble("net_profit_pct") + "%.");
    }

    /** The saved-strategy fields (as /strategies/create takes them) for an AI strategy. */
    static JSONObject stored(JSONObject st, boolean active) throws JSONException {
        Market.Instrument i = Market.find(st.getString("symbol"));
        String script = i == null ? Market.clean(st.getString("symbol")) : i.token + "*" + i.exchange + "*" + i.symbol + "*" + i.exchangeToken;
        int min = snap(Math.max(1, fromLabel(st.optString("timeframe", "15m"))));
        boolean sell = "SELL".equalsIgnoreCase(st.optString("position"));
        JSONObject rm = st.optJSONObject("risk_management");
        JSONArray conds = new JSONArray();
        String rules = String.valueOf(st.optJSONArray("entry_conditions")).toLowerCase(Locale.US);
        for (String type : new String[]{"ENTRY", "EXIT"}) {
            boolean up = sell == type.equals("EXIT"), first = true;
            for (String ind : INDICATORS) {
                if (!rules.contains(ind.toLowerCase(Locale.US))) continue;
                String[] c = ind.equals("RSI") ? new String[]{"14", up ? "lt" : "ht", "53", up ? "30" : "70"}
                        : ind.equals("MACD") ? new String[]{"11", up ? "ca" : "cb", "58", null}
                        : ind.equals("SuperTrend") ? new String[]{"66", up ? "ht" : "lt", "75", null}
                        : new String[]{"2", up ? "ca" : "cb", "2", "21"};
                JSONObject first1 = ind.equals("EMA") ? new JSONObject().put("time_period", "9") : ind.equals("RSI") ? new JSONObject().put("time_period", "14") : new JSONObject();
                JSONObject second = c[3] == null ? new JSONObject() : new JSONObject().put(ind.equals("EMA") ? "time_period" : "number", c[3]);
                conds.put(new JSONObject().put("indicator_1", c[0]).put("comparator", c[1]).put("indicator_2", c[2])
                        .put("operator", first ? "" : "AND").put("condition_type", type)
                        .put("indicator_params", new JSONObject().put("first", first1).put("second", second)));
                first = false;
            }
        }
        return new JSONObject().put("strategy_name", "[AI] " + st.optString("strategy_name", "Strategy")).put("scripts", script)
                .put("market_segment", "CASH").put("strategy_interval", min >= 1440 ? "daily" : min + "min")
                .put("candle_type", "Candlestick").put("candle_pattern", "Candlestick")
                .put("strategy_position", sell ? "SELL" : "BUY").put("quantity", 1)
                .put("stop_loss", rm == null ? 0 : pct(rm.optString("stop_loss"))).put("target", rm == null ? 0 : pct(rm.optString("target")))
                .put("start_time", "09:20").put("stop_time", "15:15").put("entry_execute_number", 1)
                .put("is_active", active).put("conditions", conds);
    }
}
