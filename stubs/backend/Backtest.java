/*
 * Backend stand-in (stubs/): a backtest engine for every indicator the app offers would outgrow
 * its callers, so this plain stand-in runs one rule, an EMA(9)/EMA(21) crossover, long only, over
 * the stand-in price series of the symbol, and reports what that run gives.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backtest {
    private Backtest() { }

    /** Runs the crossover on about 400 bars between the two moments (unix seconds). */
    static JSONObject run(String symbol, long fromSec, long toSec, double capital) throws JSONException {
        String sym = Market.clean(symbol);
        long step = Math.max(3600, (toSec - fromSec) / 400);
        double fast = 0, slow = 0, cash = capital, units = 0, entry = 0, peak = capital, maxDd = 0;
        double grossWin = 0, grossLoss = 0;
        int wins = 0, losses = 0, n = 0;
        JSONArray curve = new JSONArray();
        for (long t = fromSec; t <= toSec; t += step, n++) {
            double close = Market.price(sym, t);
            boolean wasAbove = fast > slow;
            fast = n == 0 ? close : fast + (close - fast) * 2 / 10.0;
            slow = n == 0 ? close : slow + (close - slow) * 2 / 22.0;
            boolean above = fast > slow;
            if (n > 21 && above && !wasAbove && units == 0) {
                units = Math.floor(cash / close);
                entry = close;
                cash -= units * close;
            } else if (units > 0 && (!above && wasAbove || t + step > toSec)) {
                double pnl = units * (close - entry);
                if (pnl >= 0) { wins++; grossWin += pnl; } else { losses++; grossLoss -= pnl; }
                cash += units * close;
                units = 0;
            }
            double equity = cash + units * close;
            peak = Math.max(peak, equity);
            maxDd = Math.max(maxDd, (peak - equity) / peak * 100);
            curve.put(new JSONObject().put("equity", round(equity)));
        }
        int trades = wins + losses;
        return new JSONObject().put("symbol", sym)
                .put("net_profit_pct", round((cash - capital) / capital * 100))
                .put("win_rate_pct", trades == 0 ? 0 : round(wins * 100.0 / trades))
                .put("profit_factor", grossLoss == 0 ? round(grossWin > 0 ? 99 : 0) : round(grossWin / grossLoss))
                .put("max_drawdown_pct", round(maxDd))
                .put("total_trades", trades).put("winning_trades", wins).put("losing_trades", losses)
                .put("equity_curve", curve);
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }
}
