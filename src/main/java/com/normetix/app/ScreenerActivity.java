/*
 * Shows NSE stocks filtered by one of six fixed filter names. buildContent lays out a status line,
 * a horizontal row of chips and an empty list, and each chip tap stores its index, recolours the
 * chips and calls load(). load sends the URL-encoded filter name to the screener endpoint and
 * rebuilds the list from the response's "assets" array, one card per object. filterIdx is shared
 * between chip taps and the asynchronous callback, which drops responses whose filter is no longer
 * selected. Each card opens the charting or strategy screen for its symbol.
 */
package com.normetix.app;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** NSE screener — filter chips + stock list. */
public class ScreenerActivity extends DetailActivity {

    /**
     * Array order fixes the chip indices; filterIdx indexes this array, and its strings are both
     * sent to the server and compared in load's callback.
     */
    private static final String[] FILTERS = {
            "Top Gainers", "Top Losers", "High Volume", "Oversold RSI", "Overbought RSI", "Bullish MACD"
    };

    private LinearLayout chipsRow, list;
    private TextView countTv;
    /**
     * Starts at 0, so "Top Gainers" is highlighted and loaded first.
     */
    private int filterIdx = 0;

    @Override protected String screenTitle() { return "NSE Screener"; }

    @Override
    protected void buildContent() {
        countTv = Ui.text(this, "Live NSE technical scanner", 12.5f, 0xFF8893A8, false);
        content.addView(countTv, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 2, 0, 0, 12));

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        chipsRow = Ui.hbox(this);
        for (int i = 0; i < FILTERS.length; i++) {
            final int idx = i;
            TextView chip = Ui.chip(this, FILTERS[i], i == filterIdx);
            // The lambda captures idx, a final per-iteration copy, because the mutable loop
            // variable i cannot be captured.
            chip.setOnClickListener(v -> { Ui.haptic(v); filterIdx = idx; paintChips(); load(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8);
            chipsRow.addView(chip, lp);
        }
        scroll.addView(chipsRow);
        content.addView(scroll, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        list = Ui.vbox(this);
        content.addView(list);
    }

    /**
     * Relies on chipsRow holding only the chips, in FILTERS order, so child i corresponds to
     * FILTERS[i].
     */
    private void paintChips() {
        for (int i = 0; i < chipsRow.getChildCount(); i++) {
            TextView chip = (TextView) chipsRow.getChildAt(i);
            boolean active = i == filterIdx;
            chip.setTextColor(active ? Color.WHITE : 0xFF8893A8);
            chip.setBackground(Ui.rounded(this, active ? 0xFF3B82F6 : 0xFF1B2230, 20));
        }
    }

    @Override
    protected void load() {
        String f = FILTERS[filterIdx];
        String enc;
        // If encoding throws, the raw filter name is sent; normally "Top Gainers" becomes
        // "Top+Gainers".
        try { enc = URLEncoder.encode(f, "UTF-8"); } catch (Exception e) { enc = f; }
        countTv.setText("Scanning NSE  •  " + f + "…");
        Api.get(this, "/dashboard/screener?filter=" + enc, (c, obj, arr, e) -> {
            // The spinner is stopped before the staleness check, so even a discarded response ends
            // the refresh animation.
            refresh.setRefreshing(false);
            // f is the name captured when the request was sent; e.g. tapping "Top Losers" while
            // "Top Gainers" is loading makes the late "Top Gainers" reply fail this check and be
            // ignored.
            if (!f.equals(FILTERS[filterIdx])) return; // filter changed mid-flight
            list.removeAllViews();
            // The list is already cleared, so a non-2xx status or missing object replaces any
            // earlier results with the retry message.
            if (c < 200 || c >= 300 || obj == null) { countTv.setText("Offline  •  " + f); list.addView(Ui.emptyState(this, "Couldn't load the screener.\nPull down to retry.")); return; }
            JSONArray assets = obj.optJSONArray("assets");
            // A missing "assets" array or an empty one shows the same empty state.
            if (assets == null || assets.length() == 0) {
                countTv.setText("0 matches  •  " + f);
                list.addView(Ui.emptyState(this, "No stocks match \"" + f + "\".\nPull down to refresh."));
                return;
            }
            // The count is the full array length, even though entries that are not JSON objects
            // are skipped below.
            countTv.setText(assets.length() + " NSE stocks  •  " + f);
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.optJSONObject(i);
                if (a != null) list.addView(stockCard(a));
            }
        });
    }

    /**
     * Missing fields fall back to symbol "NSE", price 0, change 0, RSI 50 and MACD "Neutral".
     */
    private View stockCard(JSONObject a) {
        String symbol = a.optString("symbol", "NSE");
        double price = a.optDouble("price", 0);
        double chg = a.optDouble("change_24h", 0);
        double rsi = a.optDouble("rsi_14", 50);
        String macd = a.optString("macd_status", "Neutral");

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 15), Ui.dp(this, 14), Ui.dp(this, 15), Ui.dp(this, 13));

        LinearLayout row = Ui.hbox(this);
        row.addView(Ui.avatar(this, symbol, 38));
        LinearLayout info = Ui.vbox(this);
        info.addView(Ui.text(this, symbol, 14.5f, 0xFFF7F9FC, true));
        // RSI below 35 gets the green colour, above 70 the red one, anything else grey; the
        // default 50 and the exact bounds 35 and 70 all stay grey.
        int rsiColor = rsi < 35 ? 0xFF00C875 : rsi > 70 ? 0xFFFF3B5C : 0xFF8893A8;
        info.addView(Ui.text(this, String.format(Locale.US, "RSI %.1f  •  %s", rsi, macd),
                11.5f, rsiColor, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        // Zero width with weight 1 lets the info column take the leftover width, pushing the price
        // column to the right edge.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ilp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        row.addView(info, ilp);

        LinearLayout right = Ui.vbox(this);
        right.setGravity(Gravity.END);
        TextView pv = Ui.text(this, Ui.inr(price), 14.5f, 0xFFF7F9FC, true);
        pv.setGravity(Gravity.END);
        right.addView(pv);
        right.addView(Ui.badge(this, Ui.pct(chg), Ui.pnlColor(chg)), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        row.addView(right);

        card.addView(row);
        card.addView(Ui.divider(this), Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 12, 0, 10));
        LinearLayout act = Ui.hbox(this);
        // Volume is read as a string and shows "-" when absent.
        act.addView(Ui.text(this, "Vol " + a.optString("volume", "-"), 11.5f, 0xFF5A657A, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chart = Ui.text(this, "Chart", 12.5f, 0xFF38BDF8, true);
        chart.setOnClickListener(v -> { Ui.haptic(v);
            Intent in = new Intent(this, ChartingActivity.class); in.putExtra(ChartingActivity.EXTRA_SYMBOL, symbol); startActivity(in); });
        act.addView(chart);
        TextView buildStrategyBtn = Ui.text(this, "Build Strategy", 12.5f, 0xFF3B82F6, true);
        buildStrategyBtn.setOnClickListener(v -> { Ui.haptic(v);
            Intent in = new Intent(this, CreateStrategyActivity.class); in.putExtra(CreateStrategyActivity.EXTRA_SYMBOL, symbol); startActivity(in); });
        act.addView(buildStrategyBtn, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 0, 0));
        card.addView(act);

        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = Ui.dp(this, 10);
        // The margins are set on the card itself so that the plain list.addView(card) in load
        // keeps this 10dp bottom gap.
        card.setLayoutParams(clp);
        return card;
    }
}
