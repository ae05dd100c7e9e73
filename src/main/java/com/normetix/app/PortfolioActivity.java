/*
 * Builds a portfolio screen and fills it from one request. buildContent lays out a hero card
 * (value, P&L badge, three KPI cells), a row of three P&L tiles, a three-way tab bar and a list
 * card, and keeps references to the value TextViews. load fetches /portfolio/, writes the totals
 * into those views, stores the holdings, positions and strategies arrays in fields, then calls
 * paintTabs and renderActiveTab. The tab index and the three arrays are shared between load and
 * the tab click handlers, so switching tabs redraws from the last loaded data without a new
 * request.
 */
package com.normetix.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hero portfolio card (current value + P&L + KPIs + perf windows) and a Holdings
 * / Positions / Strategies tab.
 */
public class PortfolioActivity extends DetailActivity {

    /**
     * Value views kept from buildContent so the load callback can overwrite their text and colors;
     * they are null until buildContent has run.
     */
    private TextView currentTv, pnlBadgeTv, modeBadgeTv, pnlCaptionTv;
    private TextView kpiInvested, kpiWinRate, kpiTrades;
    private TextView perf1d, perf1w, perf1m;
    private LinearLayout tabBar;
    private LinearLayout listCard;

    /**
     * Index into the three tabs: 0 Holdings, 1 Positions, 2 Strategies. It survives reloads, so a
     * refresh redraws the same tab the user left selected.
     */
    private int activeTab = 0;
    /**
     * Start as empty arrays rather than null, so paintTabs and renderActiveTab can call length()
     * even before the first successful load.
     */
    private JSONArray holdingsArr = new JSONArray();
    private JSONArray positionsArr = new JSONArray();
    private JSONArray strategiesArr = new JSONArray();

    @Override
    protected String screenTitle() { return "Portfolio"; }

    @Override
    protected void buildContent() {
        // Hero depth card.
        LinearLayout hero = Ui.vbox(this);
        // Three-stop gradient running from the top-left corner to the bottom-right corner of the
        // hero card.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF151E34, 0xFF111622, 0xFF0E131D});
        g.setCornerRadius(Ui.dp(this, 22));
        // One-dp border whose alpha byte is 0x38, so the stroke is partly transparent.
        g.setStroke(Ui.dp(this, 1), 0x383B82F6);
        hero.setBackground(g);
        hero.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 16));

        LinearLayout topRow = Ui.hbox(this);
        topRow.addView(Ui.text(this, "CURRENT PORTFOLIO VALUE", 10.5f, 0xFF8893A8, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The mode badge is chosen once, when the layout is built; load never updates it. Any
        // value other than exactly "LIVE" shows the paper label.
        boolean live = "LIVE".equals(Api.accountMode(this));
        modeBadgeTv = Ui.badge(this, live ? "LIVE EQUITY" : "PAPER DEMO", live ? 0xFF00C875 : 0xFFF5A623);
        topRow.addView(modeBadgeTv);
        hero.addView(topRow);

        currentTv = Ui.displayText(this, "₹0.00", 28, 0xFFFFFFFF, true);
        // lpMargins takes the width and height, then left, top, right and bottom margins in dp.
        hero.addView(currentTv, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 8));

        LinearLayout pnlRow = Ui.hbox(this);
        pnlBadgeTv = Ui.badge(this, "+₹0.00 (+0.00%)", 0xFF00C875);
        pnlRow.addView(pnlBadgeTv);
        pnlCaptionTv = Ui.text(this, "Overall returns", 12, 0xFFCBD3E1, false);
        pnlRow.addView(pnlCaptionTv, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
        hero.addView(pnlRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        // KPI strip
        LinearLayout kpis = Ui.hbox(this);
        kpis.setBackground(Ui.rounded(this, 0xAA0C1018, 13));
        kpis.setPadding(Ui.dp(this, 8), Ui.dp(this, 11), Ui.dp(this, 8), Ui.dp(this, 11));
        // Each call appends one equal-width column to the strip and returns its value TextView.
        // load later writes invested, win rate and trade count into these.
        kpiInvested = heroKpi(kpis, "Invested", 0xFFF7F9FC);
        kpiWinRate = heroKpi(kpis, "Win Rate", 0xFF00C875);
        kpiTrades = heroKpi(kpis, "Trades", 0xFF38BDF8);
        hero.addView(kpis);
        content.addView(hero);

        // Performance windows
        LinearLayout perfRow = Ui.hbox(this);
        // Only the first tile passes false, so the 8dp left gap falls between tiles and not before
        // the first one.
        perf1d = perfTile(perfRow, "1D P&L", false);
        perf1w = perfTile(perfRow, "1W P&L", true);
        perf1m = perfTile(perfRow, "1M P&L", true);
        content.addView(perfRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        // Tabs
        tabBar = Ui.hbox(this);
        tabBar.setBackground(Ui.outlined(this, 0xFF131822, 0xFF232C3D, 14));
        tabBar.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        String[] tabs = {"Holdings", "Positions", "Strategies"};
        // Tabs are built with plain names; paintTabs later replaces the labels with counts. The
        // selected style here must match paintTabs, or the first repaint would visibly change the
        // tab's look.
        for (int i = 0; i < 3; i++) {
            // The lambda below needs an effectively final copy of the loop index to know which tab
            // it belongs to.
            final int idx = i;
            TextView tab = Ui.text(this, tabs[i], 12.5f, i == activeTab ? 0xFFFFFFFF : 0xFF8893A8, true);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(Ui.dp(this, 6), Ui.dp(this, 9), Ui.dp(this, 6), Ui.dp(this, 9));
            tab.setBackground(i == activeTab ? Ui.rounded(this, 0xFF3B82F6, 10) : null);
            // A tap sets the shared index, restyles all tabs, then rebuilds the list from the
            // arrays already held. No network call is made.
            tab.setOnClickListener(v -> {
                Ui.haptic(v);
                activeTab = idx;
                paintTabs();
                renderActiveTab();
            });
            // Width 0 with weight 1 gives the three tabs equal shares of the bar.
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(tabBar, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 10));

        listCard = Ui.card(this);
        listCard.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        // Placeholder shown until load's callback replaces the list contents with rows, an empty
        // state or an error.
        listCard.addView(Ui.emptyState(this, "Loading portfolio data…"));
        content.addView(listCard);
    }

    /**
     * Adds a 1x26dp divider before every column except the first (checked by the parent's child
     * count), then a label-over-value column. With three calls the strip holds column, divider,
     * column, divider, column. Returns the value view, which starts as "--".
     */
    private TextView heroKpi(LinearLayout parent, String label, int color) {
        if (parent.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(0xFF232C3D);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 1), Ui.dp(this, 26));
            lp.gravity = Gravity.CENTER_VERTICAL;
            parent.addView(divider, lp);
        }
        LinearLayout col = Ui.vbox(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView labelTv = Ui.text(this, label, 10.5f, 0xFF8893A8, false);
        labelTv.setGravity(Gravity.CENTER);
        labelTv.setSingleLine(true);
        col.addView(labelTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView val = Ui.text(this, "--", 13.5f, color, true);
        val.setGravity(Gravity.CENTER);
        val.setSingleLine(true);
        col.addView(val, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        parent.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return val;
    }

    /**
     * Builds one card with a label above a "--" value and returns the value view. The weight of 1
     * splits the row evenly among the tiles.
     */
    private TextView perfTile(LinearLayout parent, String label, boolean gapLeft) {
        LinearLayout tile = Ui.card(this);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(Ui.dp(this, 8), Ui.dp(this, 11), Ui.dp(this, 8), Ui.dp(this, 11));
        TextView labelTv = Ui.text(this, label, 10.5f, 0xFF8893A8, true);
        labelTv.setGravity(Gravity.CENTER);
        labelTv.setSingleLine(true);
        tile.addView(labelTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView val = Ui.text(this, "--", 13, 0xFFF7F9FC, true);
        val.setGravity(Gravity.CENTER);
        val.setSingleLine(true);
        tile.addView(val, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (gapLeft) lp.leftMargin = Ui.dp(this, 8);
        parent.addView(tile, lp);
        return val;
    }

    /**
     * Relabels and restyles the tab bar from the current array lengths and activeTab. It casts
     * every child of tabBar to TextView and indexes the three-element label array by position, so
     * the bar must hold exactly the three tab TextViews added in buildContent. Example: with 4
     * holdings, 0 positions and 2 strategies, the labels read "Holdings (4)", "Positions (0)" and
     * "Strategies (2)".
     */
    private void paintTabs() {
        // Include counts: Holdings (n) / Positions (n) / ...
        String[] tabs = {"Holdings (" + holdingsArr.length() + ")",
                "Positions (" + positionsArr.length() + ")",
                "Strategies (" + strategiesArr.length() + ")"};
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            TextView tab = (TextView) tabBar.getChildAt(i);
            boolean active = i == activeTab;
            tab.setText(tabs[i]);
            tab.setTextColor(active ? 0xFFFFFFFF : 0xFF8893A8);
            tab.setBackground(active ? Ui.rounded(this, 0xFF3B82F6, 10) : null);
        }
    }

    /** Compact notation: ₹45.26L / ₹1.18Cr. */
    private static String compactInr(double v) {
        // Chooses the unit from the absolute value, then prefixes "-" for negatives. Example:
        // -11800000 is at least 10000000, so it gives "-₹1.18Cr". 4526000 falls in the lakh band
        // and gives "₹45.26L".
        double a = Math.abs(v);
        String s = v < 0 ? "-" : "";
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        if (a >= 10000000) return s + String.format(Locale.US, "₹%.2fCr", a / 10000000);
        if (a >= 100000) return s + String.format(Locale.US, "₹%.2fL", a / 100000);
        // Amounts under 100000 skip the compact units and go to Ui.inr with the original signed
        // value.
        return Ui.inr(v);
    }

    /**
     * Same bands as compactInr, but zero and positive values get "+". Example: 250000 gives
     * "+₹2.50L", and 0 falls through to Ui.inrSigned(0).
     */
    private static String compactSignedInr(double v) {
        double a = Math.abs(v);
        String s = v >= 0 ? "+" : "-";
        if (a >= 10000000) return s + String.format(Locale.US, "₹%.2fCr", a / 10000000);
        if (a >= 100000) return s + String.format(Locale.US, "₹%.2fL", a / 100000);
        return Ui.inrSigned(v);
    }

    @Override
    protected void load() {
        // The callback assumes buildContent has already created every view it writes to.
        Api.getFresh(this, "/portfolio/", (code, o, arr, err) -> {
            // Cleared before the status check, so the refreshing state ends on failure as well as
            // on success.
            refresh.setRefreshing(false);
            // Any non-2xx status or a missing object replaces only the list with an error. The
            // hero, tiles and stored arrays keep their previous values.
            if (code < 200 || code >= 300 || o == null) {
                listCard.removeAllViews();
                listCard.addView(Ui.emptyState(this, "Couldn't load portfolio.\nPull down to retry."));
                return;
            }
            // Each missing field falls back to 0 through optDouble or optInt, so a partial
            // response still renders numbers.
            double current = o.optDouble("current", 0);
            double invested = o.optDouble("invested", 0);
            double pnl = o.optDouble("pnl", 0);
            double pct = o.optDouble("returns", 0);
            int totalTrades = o.optInt("total_trades", 0);
            double winRate = o.optDouble("win_rate", 0);

            currentTv.setText(Ui.inr(current));
            int pnlColor = Ui.pnlColor(pnl);
            pnlBadgeTv.setText(Ui.inrSigned(pnl) + " (" + Ui.pct(pct) + ")");
            pnlBadgeTv.setTextColor(pnlColor);
            // Keeps the low 24 color bits of the P&L color and sets alpha to 0x22. For example,
            // 0xFF00C875 becomes the faint fill 0x2200C875 behind the same-colored text.
            pnlBadgeTv.setBackground(Ui.rounded(this, (pnlColor & 0xFFFFFF) | 0x22000000, 8));
            pnlCaptionTv.setText(holdingsArr.length() > 0 ? "Total P&L" : "Realized P&L");
            kpiInvested.setText(compactInr(invested));
            // Win rate is printed as-is with one decimal and a literal percent sign. Example:
            // 62.34 shows as "62.3%".
            kpiWinRate.setText(String.format(Locale.US, "%.1f%%", winRate));
            kpiTrades.setText(String.valueOf(totalTrades));

            double pnl1d = o.optDouble("today_pnl", 0);
            double pnl1w = o.optDouble("weekly_pnl", 0);
            double pnl1m = o.optDouble("monthly_pnl", 0);
            perf1d.setText(compactSignedInr(pnl1d));
            perf1d.setTextColor(Ui.pnlColor(pnl1d));
            perf1w.setText(compactSignedInr(pnl1w));
            perf1w.setTextColor(Ui.pnlColor(pnl1w));
            perf1m.setText(compactSignedInr(pnl1m));
            perf1m.setTextColor(Ui.pnlColor(pnl1m));

            // A missing or non-array field becomes an empty array, keeping the never-null rule
            // that paintTabs and renderActiveTab depend on.
            holdingsArr = o.optJSONArray("holdings") != null ? o.optJSONArray("holdings") : new JSONArray();
            positionsArr = o.optJSONArray("positions") != null ? o.optJSONArray("positions") : new JSONArray();
            strategiesArr = o.optJSONArray("strategies") != null ? o.optJSONArray("strategies") : new JSONArray();
            pnlCaptionTv.setText(holdingsArr.length() + " assets");

            // Runs after the arrays are replaced, so the tab counts and the list reflect this
            // response.
            paintTabs();
            renderActiveTab();
        });
    }

    /**
     * Clears the card and refills it for activeTab. Any index other than 0 or 1 falls to the
     * strategies branch. An empty array shows a tab-specific message and returns early. Otherwise
     * entries that are not JSON objects are skipped, and an inset divider is added before each row
     * whose index is above 0.
     */
    private void renderActiveTab() {
        listCard.removeAllViews();
        if (activeTab == 0) {
            if (holdingsArr.length() == 0) {
                listCard.addView(Ui.emptyState(this, "No executed holdings yet.\nDeploy a strategy or connect a broker to start trading."));
                return;
            }
            for (int i = 0; i < holdingsArr.length(); i++) {
                JSONObject h = holdingsArr.optJSONObject(i);
                if (h == null) continue;
                if (i > 0) listCard.addView(Ui.insetDivider(this));
                listCard.addView(holdingRow(h));
            }
        } else if (activeTab == 1) {
            if (positionsArr.length() == 0) {
                listCard.addView(Ui.emptyState(this, "No open pending positions right now."));
                return;
            }
            for (int i = 0; i < positionsArr.length(); i++) {
                JSONObject p = positionsArr.optJSONObject(i);
                if (p == null) continue;
                if (i > 0) listCard.addView(Ui.insetDivider(this));
                listCard.addView(positionRow(p));
            }
        } else {
            if (strategiesArr.length() == 0) {
                listCard.addView(Ui.emptyState(this, "No strategies in portfolio yet.\nCreate one in the Strategies or Zigo AI tab."));
                return;
            }
            for (int i = 0; i < strategiesArr.length(); i++) {
                JSONObject s = strategiesArr.optJSONObject(i);
                if (s == null) continue;
                if (i > 0) listCard.addView(Ui.insetDivider(this));
                listCard.addView(strategyRow(s));
            }
        }
    }

    /**
     * Builds one holding row: avatar, then a weighted middle column (symbol with side badge, qty
     * and trade count, avg to LTP), then a right column (current value, signed P&L, percent
     * badge). Tapping it opens ChartingActivity with the symbol.
     */
    private LinearLayout holdingRow(JSONObject h) {
        String symbol = h.optString("symbol", "-");
        String side = h.optString("side", "LONG");
        int qty = h.optInt("quantity", 0);
        int trades = h.optInt("trades", 0);
        double avg = h.optDouble("avg_price", 0);
        // With no "ltp" field, the average price is shown in its place, so the row reads "Avg X →
        // LTP X" instead of a zero LTP.
        double ltp = h.optDouble("ltp", avg);
        double cur = h.optDouble("current", 0);
        double pnl = h.optDouble("pnl", 0);
        double pct = h.optDouble("change", 0);

        LinearLayout row = Ui.hbox(this);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        row.setClickable(true);
        row.addView(Ui.avatar(this, symbol, 38));

        LinearLayout mid = Ui.vbox(this);
        LinearLayout nameLine = Ui.hbox(this);
        nameLine.addView(Ui.text(this, symbol, 14.5f, 0xFFF7F9FC, true));
        // Case-insensitive: any side other than "SHORT" gets the blue badge, including the default
        // "LONG".
        nameLine.addView(Ui.badge(this, side, "SHORT".equalsIgnoreCase(side) ? 0xFFFF3B5C : 0xFF3B82F6),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 7, 0, 0, 0));
        mid.addView(nameLine);
        mid.addView(Ui.text(this, qty + " qty  •  " + trades + " trades", 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        mid.addView(Ui.text(this, "Avg " + Ui.inr(avg) + "  →  LTP " + Ui.inr(ltp), 11f, 0xFF5A657A, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        // Zero width with weight 1 lets the middle column take the space left after the avatar and
        // the right column, which wraps its content.
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        midLp.setMargins(Ui.dp(this, 11), 0, Ui.dp(this, 8), 0);
        row.addView(mid, midLp);

        LinearLayout right = Ui.vbox(this);
        right.setGravity(Gravity.END);
        TextView curTv = Ui.text(this, compactInr(cur), 13.5f, 0xFFF7F9FC, true);
        curTv.setGravity(Gravity.END);
        right.addView(curTv);
        TextView pnlTv = Ui.text(this, Ui.inrSigned(pnl), 12.5f, Ui.pnlColor(pnl), true);
        pnlTv.setGravity(Gravity.END);
        right.addView(pnlTv, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        right.addView(Ui.badge(this, Ui.pct(pct), Ui.pnlColor(pct)), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        row.addView(right);

        row.setOnClickListener(v -> {
            Ui.haptic(v);
            Intent i = new Intent(this, ChartingActivity.class);
            i.putExtra(ChartingActivity.EXTRA_SYMBOL, symbol);
            startActivity(i);
        });
        return row;
    }

    /**
     * Like holdingRow but shorter: the type badge is red only for "SELL" (any case), and the
     * status badge always uses the same amber color whatever the status text. Tapping opens the
     * chart for the symbol.
     */
    private LinearLayout positionRow(JSONObject p) {
        String symbol = p.optString("symbol", "-");
        String type = p.optString("type", "BUY");
        int qty = p.optInt("quantity", 0);
        double avg = p.optDouble("avg_price", 0);
        double pnl = p.optDouble("pnl", 0);
        String status = p.optString("status", "OPEN");

        LinearLayout row = Ui.hbox(this);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        row.setClickable(true);
        row.addView(Ui.avatar(this, symbol, 36));
        LinearLayout mid = Ui.vbox(this);
        LinearLayout nameLine = Ui.hbox(this);
        nameLine.addView(Ui.text(this, symbol, 14f, 0xFFF7F9FC, true));
        nameLine.addView(Ui.badge(this, type, "SELL".equalsIgnoreCase(type) ? 0xFFFF3B5C : 0xFF00C875),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 7, 0, 0, 0));
        mid.addView(nameLine);
        mid.addView(Ui.text(this, qty + " qty  •  Avg " + Ui.inr(avg), 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        midLp.setMargins(Ui.dp(this, 11), 0, Ui.dp(this, 8), 0);
        row.addView(mid, midLp);
        LinearLayout right = Ui.vbox(this);
        right.setGravity(Gravity.END);
        right.addView(Ui.text(this, Ui.inrSigned(pnl), 13.5f, Ui.pnlColor(pnl), true));
        right.addView(Ui.badge(this, status, 0xFFF5A623), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        row.addView(right);
        row.setOnClickListener(v -> {
            Ui.haptic(v);
            Intent i = new Intent(this, ChartingActivity.class);
            i.putExtra(ChartingActivity.EXTRA_SYMBOL, symbol);
            startActivity(i);
        });
        return row;
    }

    /**
     * Strategy rows have no click listener. A missing "status" counts as active, and any status
     * other than "Active" (any case) shows PAUSED. The avatar is built from the script field, not
     * the strategy name.
     */
    private LinearLayout strategyRow(JSONObject s) {
        String name = s.optString("strategy_name", "Strategy");
        String script = s.optString("script", "NSE");
        String position = s.optString("position", "BUY");
        int trades = s.optInt("total_trades", 0);
        double pnl = s.optDouble("pnl", 0);
        boolean active = "Active".equalsIgnoreCase(s.optString("status", "Active"));

        LinearLayout row = Ui.hbox(this);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        row.addView(Ui.avatar(this, script, 36));
        LinearLayout mid = Ui.vbox(this);
        mid.addView(Ui.text(this, name, 14f, 0xFFF7F9FC, true));
        mid.addView(Ui.text(this, script + "  •  " + position + "  •  " + trades + " trades", 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        midLp.setMargins(Ui.dp(this, 11), 0, Ui.dp(this, 8), 0);
        row.addView(mid, midLp);
        LinearLayout right = Ui.vbox(this);
        right.setGravity(Gravity.END);
        right.addView(Ui.text(this, Ui.inrSigned(pnl), 13.5f, Ui.pnlColor(pnl), true));
        right.addView(Ui.badge(this, active ? "ACTIVE" : "PAUSED", active ? 0xFF00C875 : 0xFF8893A8),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        row.addView(right);
        return row;
    }
}
