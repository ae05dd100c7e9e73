/*
 * Builds and runs the home dashboard, with a portfolio hero card, quick-action tiles, a polled
 * market watchlist, an active-strategies list and recent orders. build() creates every view once
 * and keeps references in fields, and load() then starts independent requests whose callbacks fill
 * those views. Stats and the timeframe chart both write the hero card, and the chartLoaded flag
 * decides which one owns the P&L badge, trades and win rate. The watchlist reschedules its own
 * fetch on the main-thread handler while visible is true, and onHide() stops that loop and the
 * market-dot pulse.
 */
package com.normetix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home/dashboard screen.
 * Uses the endpoints /dashboard/stats, /dashboard/charts,
 * /strategies/list, /dashboard/recent-trades, /udf/ticker-quotes.
 */
public class HomeScreen extends Screen {

    // ── Market watchlist (default set) ──
    private static final String[] WATCH_SYMS = {"RELIANCE", "HDFCBANK", "TCS", "INFY", "ICICIBANK", "SBIN"};
    /**
     * Index-aligned with WATCH_SYMS, so entry i of each watch array describes the same symbol; the
     * arrays must keep the same length and order.
     */
    private static final String[] WATCH_SECTORS = {"Energy", "Banking", "IT Services", "IT Services", "Banking", "Banking"};
    /**
     * Prices shown in each row before the first quote arrives; they are display text only and
     * never feed lastWatchPrices.
     */
    private static final double[] WATCH_BASE = {1377.50, 846.00, 2376.20, 1098.00, 1640.00, 1165.10};
    /**
     * Each label is sent as the timeframe query value and also used in the badge and KPI labels,
     * so chip order here is the order indexed by chartTfIdx.
     */
    private static final String[] CHART_TFS = {"1H", "1D", "1W", "1M", "3M"};

    // hero widgets
    private TextView heroModeBadge, heroBalance, heroPnlBadge, heroNetPnl;
    private ChartView pnlSparkline;
    /**
     * Index into CHART_TFS; 2 selects "1W", which matches the "(1W)" KPI labels and the "1W" badge
     * text written in build().
     */
    private int chartTfIdx = 2; // default 1W
    private LinearLayout tfRow;
    private TextView statBots, statTrades, statWinRate, statTradesLbl, statWinRateLbl;

    // watchlist
    private LinearLayout watchlistBox;
    /**
     * Filled by initWatchlistRows at the same index as WATCH_SYMS, so applyWatchlistQuotes can
     * reach a row without walking the card's children, which also hold dividers.
     */
    private final LinearLayout[] watchRows = new LinearLayout[WATCH_SYMS.length];
    private final TextView[] watchPriceTvs = new TextView[WATCH_SYMS.length];
    private final TextView[] watchChgTvs = new TextView[WATCH_SYMS.length];
    /**
     * 0 means no quote has been seen for that symbol yet, which suppresses the up/down flash on
     * the first quote.
     */
    private final double[] lastWatchPrices = new double[WATCH_SYMS.length];
    /**
     * Main-looper handler shared by the quote poll, the dot pulse and the flash-reset posts, so
     * all view updates from them run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by load() and cleared by onHide(); the poll, the pulse and the reschedule in the quote
     * callback all check it so nothing re-posts while the screen is hidden.
     */
    private boolean visible = false;
    private boolean marketOpen = false;
    /**
     * Delay before the next quote fetch, set from the session (5 s live, 10 s pre-open, 60 s
     * closed) and possibly raised by the server's poll_ms.
     */
    private long livePollMs = 5000;
    private View marketDot;
    private TextView marketStatusTv;
    private LinearLayout marketBadgeWrap;
    /**
     * Tracks which way the next pulse fades the market dot; it flips on every pulse tick.
     */
    private boolean dotDim = false;

    /**
     * Rebuilt on every strategies response, so it only ever holds the rows from the latest reply.
     */
    private LinearLayout activeBotsBox;
    private TextView activeBotsCountTv;
    private LinearLayout recentOrdersBox;
    /** set once a stats call succeeds */
    private boolean statsLoaded = false;

    public HomeScreen(Context c) {
        super(c);
    }

    /** Account mode changed (LIVE/PAPER pill) — refresh every mode-aware widget. */
    public void onAccountModeChanged() {
        // Only the requests that read Api.accountMode are repeated here; the watchlist and recent
        // orders are left as they are.
        updateHeroMode();
        loadStats();
        loadPnlChart(false);
        loadActiveStrategies();
    }

    /**
     * Runs once to create the view tree inside content; the widget fields are null until it has
     * run, which is why updateHeroMode and updateMarketStatus check for null.
     */
    @Override
    protected void build() {
        // ── Portfolio hero card ──
        LinearLayout hero = Ui.vbox(ctx);
        // Diagonal three-stop gradient from top-left to bottom-right, with a thin translucent blue
        // stroke drawn over it.
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF151E34, 0xFF111622, 0xFF0E131D});
        heroBg.setCornerRadius(Ui.dp(ctx, 22));
        heroBg.setStroke(Ui.dp(ctx, 1), 0x383B82F6);
        hero.setBackground(heroBg);
        hero.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 16));

        LinearLayout top = Ui.hbox(ctx);
        TextView lbl = Ui.text(ctx, "PORTFOLIO VALUE", 10.5f, 0xFF8893A8, true);
        lbl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(lbl);
        TextView portBtn = Ui.text(ctx, "Portfolio ›", 11.5f, 0xFF3B82F6, true);
        portBtn.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 10), Ui.dp(ctx, 2));
        portBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            ctx.startActivity(new Intent(ctx, PortfolioActivity.class));
        });
        top.addView(portBtn);
        // The initial "LIVE" text is replaced by updateHeroMode() at the end of build(), so this
        // value is never left on screen.
        heroModeBadge = Ui.badge(ctx, "LIVE", 0xFF00C875);
        top.addView(heroModeBadge);
        hero.addView(top);

        // Placeholder until loadStats or loadPnlChart writes a real value; both also open the
        // portfolio on tap.
        heroBalance = Ui.displayText(ctx, "₹50,000.00", 30f, 0xFFFFFFFF, true);
        heroBalance.setOnClickListener(v -> {
            Ui.haptic(v);
            ctx.startActivity(new Intent(ctx, PortfolioActivity.class));
        });
        hero.addView(heroBalance, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 8));

        // Timeframe P&L badge / net P&L — filled by loadStats() and loadPnlChart()
        LinearLayout pnlRow = Ui.hbox(ctx);
        // Placeholder text; loadStats writes a 1D badge only until a chart reply arrives, after
        // which loadPnlChart owns it.
        heroPnlBadge = Ui.badge(ctx, "1W +₹0.00 (+0.00%)", 0xFF00C875);
        pnlRow.addView(heroPnlBadge);
        heroNetPnl = Ui.text(ctx, "Net +₹0.00", 11.5f, 0xFFCBD3E1, true);
        heroNetPnl.setSingleLine(true);
        heroNetPnl.setEllipsize(TextUtils.TruncateAt.END);
        pnlRow.addView(heroNetPnl, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
        hero.addView(pnlRow);

        // P&L sparkline for the selected timeframe
        pnlSparkline = new ChartView(ctx);
        pnlSparkline.setShowEma(false);
        // Negative side margins of 6dp let the sparkline bleed into the hero's 18dp padding so the
        // line runs closer to the card edges.
        hero.addView(pnlSparkline, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(ctx, 106), -6, 10, -6, 8));

        // chart-style timeframe tabs — re-fetch /dashboard/charts per TF.
        tfRow = Ui.hbox(ctx);
        // tfRow receives only these chips, in CHART_TFS order, which paintTfChips relies on when
        // it casts each child to TextView and compares its index.
        for (int i = 0; i < CHART_TFS.length; i++) {
            TextView tf = Ui.text(ctx, CHART_TFS[i], 11f,
                    i == chartTfIdx ? 0xFFFFFFFF : 0xFF8893A8, true);
            tf.setGravity(Gravity.CENTER);
            tf.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
            tf.setBackground(Ui.rounded(ctx, i == chartTfIdx ? 0xFF3B82F6 : 0x661B2230, 8));
            // Final copy of the loop index for the click lambda, which cannot capture the changing
            // loop variable.
            final int idx = i;
            tf.setOnClickListener(v -> {
                Ui.haptic(v);
                chartTfIdx = idx;
                paintTfChips();
                loadPnlChart(false);
            });
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every chip after the first gets a 5dp left gap, so equal weights split the remaining
            // width evenly.
            if (i > 0) tlp.leftMargin = Ui.dp(ctx, 5);
            tfRow.addView(tf, tlp);
        }
        hero.addView(tfRow, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        // KPI strip
        LinearLayout kpis = Ui.hbox(ctx);
        kpis.setBackground(Ui.rounded(ctx, 0xAA0C1018, 13));
        kpis.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 11), Ui.dp(ctx, 10), Ui.dp(ctx, 11));
        // The bots KPI passes null for the label because that label never changes, while the
        // trades and win-rate labels are kept so loadPnlChart can rewrite their timeframe suffix.
        statBots = heroKpi(kpis, "Active Bots", 0xFF38BDF8, null);
        TextView[] sTrades = heroKpiPair(kpis, "Trades (1W)", 0xFFF7F9FC);
        statTradesLbl = sTrades[0];
        statTrades = sTrades[1];
        TextView[] sWin = heroKpiPair(kpis, "Win Rate (1W)", 0xFF00C875);
        statWinRateLbl = sWin[0];
        statWinRate = sWin[1];
        hero.addView(kpis);
        content.addView(hero);

        // ── Quick actions row ──
        LinearLayout actions = Ui.hbox(ctx);
        // Inside MainActivity the create flow goes through the activity's own method; any other
        // host context launches the creation activity directly.
        actions.addView(quickTile(R.drawable.ic_plus, "Create", 0xFF3B82F6,
                () -> {
                    if (ctx instanceof MainActivity) {
                        ((MainActivity) ctx).openCreateStrategy(null);
                    } else {
                        ctx.startActivity(new Intent(ctx, CreateStrategyActivity.class));
                    }
                }), qaLp(false));
        actions.addView(quickTile(R.drawable.ic_flask, "Backtest", 0xFF00C875,
                () -> ctx.startActivity(new Intent(ctx, BacktestActivity.class))), qaLp(true));
        actions.addView(quickTile(R.drawable.ic_filter, "Screener", 0xFF38BDF8,
                () -> ctx.startActivity(new Intent(ctx, ScreenerActivity.class))), qaLp(true));
        actions.addView(quickTile(R.drawable.ic_candles, "Charts", 0xFFF5A623,
                () -> ctx.startActivity(new Intent(ctx, ChartingActivity.class))), qaLp(true));
        content.addView(actions, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 4));

        // ── Market Watchlist ──
        LinearLayout wl = sectionHeader("Market Watchlist", "Screener",
                () -> ctx.startActivity(new Intent(ctx, ScreenerActivity.class)));
        // Market badge inserted at child index 1 of the header, between the title (0) and the
        // flexible spacer, so it sits right after the title while the action link stays at the
        // right edge.
        marketBadgeWrap = Ui.hbox(ctx);
        marketBadgeWrap.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 3.5f), Ui.dp(ctx, 8), Ui.dp(ctx, 3.5f));
        marketDot = Ui.dot(ctx, 0xFF8893A8, 6);
        marketBadgeWrap.addView(marketDot);
        marketStatusTv = Ui.text(ctx, "NSE", 9.5f, 0xFF8893A8, true);
        marketBadgeWrap.addView(marketStatusTv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
        wl.addView(marketBadgeWrap, 1, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        content.addView(wl);
        watchlistBox = Ui.card(ctx);
        watchlistBox.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        initWatchlistRows();
        content.addView(watchlistBox);

        // ── Active Bots ──
        LinearLayout ab = sectionHeader("Active Strategies", "Manage",
                () -> {
                    if (ctx instanceof MainActivity) ((MainActivity) ctx).selectTab(1);
                });
        // Inserted at index 1 like the market badge, so it follows the title; loadActiveStrategies
        // rewrites its text with the count.
        activeBotsCountTv = Ui.badge(ctx, "0 LIVE", 0xFF00C875);
        ab.addView(activeBotsCountTv, 1, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        content.addView(ab);
        activeBotsBox = Ui.card(ctx);
        activeBotsBox.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6));
        content.addView(activeBotsBox);

        // ── Recent Orders ──
        content.addView(sectionHeader("Recent Orders", "See all",
                () -> ctx.startActivity(new Intent(ctx, OrdersActivity.class))));
        recentOrdersBox = Ui.card(ctx);
        recentOrdersBox.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        content.addView(recentOrdersBox, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // Called last because heroModeBadge exists only now; the earlier call from load() or
        // onAccountModeChanged() would have returned early.
        updateHeroMode();
    }

    /**
     * Equal-weight tile width; the tiles after the first get an 8dp left margin, so four tiles
     * share the row with three gaps.
     */
    private LinearLayout.LayoutParams qaLp(boolean hasPrev) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (hasPrev) lp.leftMargin = Ui.dp(ctx, 8);
        return lp;
    }

    /**
     * Returns a rippled, outlined tile with a tinted icon chip above a one-line label; the tap
     * plays haptic feedback before running onClick.
     */
    private View quickTile(int iconRes, String label, int color, Runnable onClick) {
        LinearLayout t = Ui.vbox(ctx);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setBackground(Ui.ripple(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 16)));
        t.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 13), Ui.dp(ctx, 8), Ui.dp(ctx, 12));
        t.setClickable(true);
        LinearLayout chip = new LinearLayout(ctx);
        chip.setGravity(Gravity.CENTER);
        // Keeps the colour's RGB and forces alpha to 0x22, e.g. 0xFF3B82F6 becomes 0x223B82F6, a
        // faint tint of the icon colour.
        chip.setBackground(Ui.rounded(ctx, (color & 0xFFFFFF) | 0x22000000, 12));
        chip.addView(Ui.icon(ctx, iconRes, color, 19));
        t.addView(chip, new LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)));
        TextView txt = Ui.text(ctx, label, 11.5f, 0xFFF7F9FC, true);
        txt.setSingleLine(true);
        t.addView(txt, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
        t.setOnClickListener(v -> {
            Ui.haptic(v);
            onClick.run();
        });
        return t;
    }

    /**
     * The returned row already carries its own layout params (margins 2, 18, 2, 10 dp), so callers
     * add it without params; index 1 is the spacer, which callers insert badges in front of.
     */
    private LinearLayout sectionHeader(String title, String action, Runnable onClick) {
        LinearLayout row = Ui.hbox(ctx);
        TextView t = Ui.displayText(ctx, title, 16.5f, 0xFFF7F9FC, true);
        row.addView(t);
        // Zero-width, weight-1 spacer that absorbs the free width and pushes the action link to
        // the far right.
        row.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
        TextView a = Ui.text(ctx, action + " ›", 12.5f, 0xFF3B82F6, true);
        a.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4));
        a.setOnClickListener(v -> {
            Ui.haptic(v);
            onClick.run();
        });
        row.addView(a);
        row.setLayoutParams(Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 18, 2, 10));
        return row;
    }

    /**
     * Appends one label-over-value column with weight 1 and returns the value view, whose initial
     * text is "--"; when labelOut has room, it also receives the label at [0] and the value at
     * [1].
     */
    private TextView heroKpi(LinearLayout parent, String label, int valueColor, TextView[] labelOut) {
        // A separator goes in only when the strip already has a column, so the first KPI has none
        // and each later one is preceded by a 1x26dp line.
        if (parent.getChildCount() > 0) {
            View sep = new View(ctx);
            sep.setBackgroundColor(0xFF232C3D);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(Ui.dp(ctx, 1), Ui.dp(ctx, 26));
            slp.gravity = Gravity.CENTER_VERTICAL;
            parent.addView(sep, slp);
        }
        LinearLayout col = Ui.vbox(ctx);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView l = Ui.text(ctx, label, 10.5f, 0xFF8893A8, false);
        l.setGravity(Gravity.CENTER);
        l.setSingleLine(true);
        col.addView(l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView v = Ui.text(ctx, "--", 15.5f, valueColor, true);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        col.addView(v, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        parent.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (labelOut != null && labelOut.length >= 2) {
            labelOut[0] = l;
            labelOut[1] = v;
        }
        return v;
    }

    /**
     * Convenience wrapper that returns {label, value} for KPIs whose label is rewritten later.
     */
    private TextView[] heroKpiPair(LinearLayout parent, String label, int valueColor) {
        TextView[] out = new TextView[2];
        heroKpi(parent, label, valueColor, out);
        return out;
    }

    /**
     * Re-colours every chip from chartTfIdx; it must run after each selection change because chip
     * colours are set only here and in build().
     */
    private void paintTfChips() {
        for (int i = 0; i < tfRow.getChildCount(); i++) {
            TextView tf = (TextView) tfRow.getChildAt(i);
            boolean on = i == chartTfIdx;
            tf.setTextColor(on ? 0xFFFFFFFF : 0xFF8893A8);
            tf.setBackground(Ui.rounded(ctx, on ? 0xFF3B82F6 : 0x661B2230, 8));
        }
    }

    /**
     * Skips work until build() has created the badge; any mode string other than "LIVE" is shown
     * as paper.
     */
    private void updateHeroMode() {
        if (heroModeBadge == null) return;
        boolean live = "LIVE".equals(Api.accountMode(ctx));
        heroModeBadge.setText(live ? "LIVE EQUITY" : "PAPER DEMO");
        int tint = live ? 0xFF00C875 : 0xFFF5A623;
        heroModeBadge.setTextColor(tint);
        // Same alpha trick as the tiles: the badge background is the tint's RGB at 0x22 alpha.
        heroModeBadge.setBackground(Ui.rounded(ctx, (tint & 0xFFFFFF) | 0x22000000, 8));
    }

    /**
     * Entry point each time the screen is shown. visible is set first so the pulse and quote
     * callbacks are allowed to reschedule, and the market status is set from the local clock
     * before loadWatchlist so marketOpen already decides between the fresh and cached request.
     */
    @Override
    public void load() {
        visible = true;
        updateHeroMode();
        updateMarketStatus(computeLocalMarketSession());
        loadStats();
        loadPnlChart(false);
        loadWatchlist(false);
        loadActiveStrategies();
        loadRecentOrders();
    }

    @Override
    public void onHide() {
        // Clearing visible also makes any in-flight quote callback skip its reschedule, and the
        // two removals cancel already-posted poll and pulse runnables.
        visible = false;
        handler.removeCallbacks(quotePoll);
        handler.removeCallbacks(dotPulse);
    }

    /**
     * Works out the session from the device clock in the Asia/Kolkata zone; only the weekday and
     * the minute of day are checked.
     */
    private String computeLocalMarketSession() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        boolean weekday = dow >= Calendar.MONDAY && dow <= Calendar.FRIDAY;
        int mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Minutes since midnight: 555 = 9*60+15 and 930 = 15*60+30, both inclusive, e.g. a
        // Wednesday at 10:05 gives 605 and so "LIVE". The 540-554 window (9:00 to 9:14) is
        // pre-open, so a Monday at 09:10 (550) gives "PRE-OPEN".
        if (weekday && mins >= 555 && mins <= 930) return "LIVE";
        if (weekday && mins >= 540 && mins < 555) return "PRE-OPEN";
        return "CLOSED";
    }

    /**
     * Accepts a session label, matched case-insensitively; anything other than LIVE or PRE-OPEN is
     * styled and polled as closed.
     */
    private void updateMarketStatus(String session) {
        if (marketBadgeWrap == null) return;
        boolean isLive = "LIVE".equalsIgnoreCase(session);
        boolean isPre = "PRE-OPEN".equalsIgnoreCase(session);
        marketOpen = isLive;
        // Poll cadence per session; a later server poll_ms of at least 5000 can override it until
        // the next status update resets it here.
        livePollMs = isLive ? 5000 : (isPre ? 10000 : 60000);
        int tint = isLive ? 0xFF00C875 : (isPre ? 0xFFF5A623 : 0xFF8893A8);
        int bgTint = isLive ? 0x2200C875 : (isPre ? 0x22F5A623 : 0x228893A8);
        marketBadgeWrap.setBackground(Ui.rounded(ctx, bgTint, 8));
        marketDot.setBackground(Ui.rounded(ctx, tint, 6));
        // The pulse may have left the dot at 0.3 alpha, or be fading toward it; cancel the fade and
        // reset it so non-live states show a solid dot.
        marketDot.animate().cancel(); marketDot.setAlpha(1);
        marketStatusTv.setText(isLive ? "LIVE" : (isPre ? "PRE-OPEN" : "CLOSED"));
        marketStatusTv.setTextColor(tint);
        // Removing before posting keeps a single pulse chain even when status updates arrive on
        // every quote reply; the pulse only starts while live and visible.
        handler.removeCallbacks(dotPulse);
        if (isLive && visible) handler.postDelayed(dotPulse, 750);
    }

    /**
     * Reads account-wide totals. It always sets the balance and bots KPI, but writes the P&L
     * badge, net P&L, trades and win rate only until a chart reply has arrived.
     */
    private void loadStats() {
        Api.get(ctx, "/dashboard/stats", (status, data, arr, raw) -> {
            // Runs before the status check so a failed or empty reply still ends the
            // pull-to-refresh spinner.
            stopRefresh();
            if (status < 200 || status >= 300 || data == null) return;
            statsLoaded = true;
            double totalPnl = data.optDouble("total_pnl", 0.0);
            double todayPnl = data.optDouble("today_pnl", 0.0);
            // Without portfolio_value the live hero falls back to 50,000 plus total P&L, e.g.
            // total_pnl 1,200 gives 51,200.
            double portfolioValue = data.optDouble("portfolio_value", 50000.0 + totalPnl);
            double winRate = data.optDouble("win_rate", 0.0);
            int active = data.optInt("active_strategies", 0);
            int totalStrats = data.optInt("total_strategies", 0);
            int totalTrades = data.optInt("total_trades", 0);
            // Written whenever stats load; statsLoaded then stops loadActiveStrategies from
            // overwriting this KPI with its own count.
            statBots.setText(active + " / " + totalStrats);

            boolean live = "LIVE".equals(Api.accountMode(ctx));
            // Paper value is 1,000,000 + totalPnl, the same base the chart callback reaches with
            // its 950,000 paper offset. Live uses portfolio_value.
            double hero = live ? portfolioValue : (1_000_000.0 + totalPnl);
            // Negative values are clamped to zero, so a paper account down 1,200,000 shows ₹0.00
            // rather than a negative balance.
            heroBalance.setText(Ui.inr(Math.max(0, hero)));
            // The selected chart timeframe owns the hero PnL/trades/win-rate.
            // Don't override those after 1H/1D/1W/1M/3M data loads.
            if (!chartLoaded) {
                int chgColor = Ui.pnlColor(todayPnl);
                heroPnlBadge.setText("1D " + Ui.inrSigned(todayPnl));
                heroPnlBadge.setTextColor(chgColor);
                heroPnlBadge.setBackground(Ui.rounded(ctx, (chgColor & 0xFFFFFF) | 0x22000000, 8));
                heroNetPnl.setText("Net " + Ui.inrSigned(totalPnl));
                heroNetPnl.setTextColor(Ui.pnlColor(totalPnl));
                statTrades.setText(String.valueOf(totalTrades));
                statWinRate.setText(String.format(Locale.US, "%.1f%%", winRate));
            }

            // Passes total P&L to the host activity; loadPnlChart makes the same call, so
            // whichever reply lands last sets it.
            if (ctx instanceof MainActivity) {
                ((MainActivity) ctx).updateBalanceDisplay(totalPnl);
            }
        });
    }

    /** Primary timeframe stats — /dashboard/charts → timeframe_pnl/pnl_trend. */
    private boolean chartLoaded = false;

    /**
     * Requests P&L for the selected timeframe and rewrites the hero card, KPIs and sparkline from
     * it; forceFresh selects Api.getFresh over the cached Api.get.
     */
    private void loadPnlChart(boolean forceFresh) {
        // tf is captured here, so the callback can tell whether the reply still matches the
        // selected chip.
        String tf = CHART_TFS[chartTfIdx];
        // The labels switch to the new timeframe at once, before the reply, so they can briefly
        // show the new suffix over the old values.
        if (statTradesLbl != null) statTradesLbl.setText("Trades (" + tf + ")");
        if (statWinRateLbl != null) statWinRateLbl.setText("Win Rate (" + tf + ")");
        String path = "/dashboard/charts?timeframe=" + tf;
        Api.Callback cb = (status, data, arr, raw) -> {
            // stop the pull-to-refresh spinner on every response, even without a body
            stopRefresh();
            if (status < 200 || status >= 300 || data == null) return;
            // For example, tapping 1D and then 1M sends two requests; if the 1D reply lands after
            // the tap on 1M, chartTfIdx points at "1M" and the reply is ignored.
            if (!tf.equals(CHART_TFS[chartTfIdx])) return; // stale TF click
            // Never reset in this class, so once any chart reply has succeeded, loadStats stops
            // touching the P&L badge, trades and win rate.
            chartLoaded = true;
            double totalPnl = data.optDouble("total_pnl", 0.0);
            double tfPnl = data.optDouble("timeframe_pnl", totalPnl);
            double tfRetPct = data.optDouble("timeframe_return_pct", 0.0);
            // fallback period levels on a 50,000 base when the server omits them
            double startFb = 50000 + totalPnl - tfPnl;
            double endFb = 50000 + totalPnl;
            double tfStart = data.optDouble("period_start_value", startFb);
            double tfEnd = data.optDouble("period_end_value", endFb);
            // period_trades wins when present; otherwise wins plus losses, e.g. 7 winning and 3
            // losing trades give 10.
            int trades = data.optInt("period_trades",
                    data.optInt("winning_trades", 0) + data.optInt("losing_trades", 0));
            double winRate = data.optDouble("period_win_rate", 0.0);
            boolean live = "LIVE".equals(Api.accountMode(ctx));

            // Paper values are shifted by 950,000, so the 53,000 fallback end above is shown as
            // 1,003,000; both ends are clamped at zero.
            double paperOffset = live ? 0 : 950000.0;
            double shownEnd = Math.max(0, tfEnd + paperOffset);
            double shownStart = Math.max(0, tfStart + paperOffset);
            // live uses the server's return %; paper computes it from the shown start value
            double shownRetPct = live ? tfRetPct
                    : (shownStart > 0 ? (tfPnl / shownStart) * 100.0 : 0.0);

            // hero shows the value at the end of the selected window + the window's PnL delta
            heroBalance.setText(Ui.inr(shownEnd));
            int chgColor = Ui.pnlColor(tfPnl);
            heroPnlBadge.setText(tf + " " + Ui.inrSigned(tfPnl)
                    + " (" + Ui.pct(shownRetPct) + ")");
            heroPnlBadge.setTextColor(chgColor);
            heroPnlBadge.setBackground(Ui.rounded(ctx, (chgColor & 0xFFFFFF) | 0x22000000, 8));
            heroNetPnl.setText("From " + Ui.inr(shownStart));
            heroNetPnl.setTextColor(0xFFCBD3E1);
            statTrades.setText(String.valueOf(trades));
            statWinRate.setText(String.format(Locale.US, "%.1f%%", winRate));
            // Win rate is green at 50% or more and red below, but stays grey when the period has
            // no trades, so 0% with no trades is not painted as a loss.
            statWinRate.setTextColor(trades > 0
                    ? (winRate >= 50 ? 0xFF00C875 : 0xFFFF3B5C) : 0xFF8893A8);

            JSONArray trend = data.optJSONArray("pnl_trend");
            // A line needs at least two points; with fewer, the sparkline keeps whatever it drew
            // before.
            if (trend != null && trend.length() > 1) {
                double[] eq = new double[trend.length()];
                for (int i = 0; i < eq.length; i++) {
                    JSONObject pt = trend.optJSONObject(i);
                    // Each point prefers "equity", then "pnl", and a non-object entry plots as 0.
                    eq[i] = pt != null ? pt.optDouble("equity",
                            pt.optDouble("pnl", 0.0)) : 0;
                }
                pnlSparkline.setLine(eq, chgColor);
            }
            if (ctx instanceof MainActivity) ((MainActivity) ctx).updateBalanceDisplay(totalPnl);
        };
        if (forceFresh) Api.getFresh(ctx, path, cb);
        else Api.get(ctx, path, cb);
    }

    // ── Market watchlist ──

    private void initWatchlistRows() {
        // Clears the card first so a repeated call cannot duplicate rows, and resets each
        // lastWatchPrices slot so the next quote does not flash.
        watchlistBox.removeAllViews();
        for (int i = 0; i < WATCH_SYMS.length; i++) {
            // Dividers go between rows, so the card's children alternate row, divider, row; that
            // is why rows are kept in watchRows instead of looked up by child index.
            if (i > 0) watchlistBox.addView(Ui.insetDivider(ctx));
            final String sym = WATCH_SYMS[i];
            LinearLayout row = Ui.hbox(ctx);
            row.setPadding(Ui.dp(ctx, 11), Ui.dp(ctx, 11), Ui.dp(ctx, 11), Ui.dp(ctx, 11));
            row.setClickable(true);
            row.addView(Ui.avatar(ctx, sym, 36));
            LinearLayout mid = Ui.vbox(ctx);
            mid.addView(Ui.text(ctx, sym, 14, 0xFFF7F9FC, true));
            mid.addView(Ui.text(ctx, "NSE  •  " + WATCH_SECTORS[i], 11.5f, 0xFF8893A8, false),
                    Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            mlp.setMargins(Ui.dp(ctx, 11), 0, Ui.dp(ctx, 8), 0);
            row.addView(mid, mlp);
            LinearLayout right = Ui.vbox(ctx);
            right.setGravity(Gravity.END);
            TextView price = Ui.text(ctx, Ui.inr(WATCH_BASE[i]), 14, 0xFFF7F9FC, true);
            price.setGravity(Gravity.END);
            right.addView(price);
            TextView chg = Ui.badge(ctx, "+0.00%", 0xFF8893A8);
            right.addView(chg, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
            row.addView(right);
            row.setOnClickListener(v -> {
                Ui.haptic(v);
                Intent it = new Intent(ctx, ChartingActivity.class);
                // The row's symbol goes to the chart screen through the extra, without the
                // exchange suffix used in quote requests.
                it.putExtra(ChartingActivity.EXTRA_SYMBOL, sym);
                ctx.startActivity(it);
            });
            watchRows[i] = row;
            watchPriceTvs[i] = price;
            watchChgTvs[i] = chg;
            lastWatchPrices[i] = 0;
            watchlistBox.addView(row);
        }
    }

    /**
     * Requests quotes for every watch symbol as a comma list such as "RELIANCE.NS,HDFCBANK.NS,…".
     */
    private void loadWatchlist(boolean forceFresh) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < WATCH_SYMS.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(WATCH_SYMS[i]).append(".NS");
        }
        String path = "/udf/ticker-quotes?symbols=" + sb;
        // The callback reschedules whatever the status, so a failed reply still keeps polling at
        // livePollMs while the screen is visible.
        Api.Callback cb = (status, data, arr, raw) -> {
            applyWatchlistQuotes(data);
            if (visible) {
                handler.removeCallbacks(quotePoll);
                handler.postDelayed(quotePoll, livePollMs);
            }
        };
        // While the market is live every fetch bypasses the cache; when closed, the first load may
        // reuse a cached reply while later polls come from quotePoll with forceFresh true.
        if (forceFresh || marketOpen) Api.getFresh(ctx, path, cb);
        else Api.get(ctx, path, cb);
    }

    /**
     * Applies one quote reply: the optional _meta block updates session and poll rate, then each
     * symbol found updates its row.
     */
    private void applyWatchlistQuotes(JSONObject data) {
        if (data == null) return;
        JSONObject meta = data.optJSONObject("_meta");
        if (meta != null) {
            // A reply without a session falls back to the local clock, so the badge still reflects
            // the time of day.
            updateMarketStatus(meta.optString("session", computeLocalMarketSession()));
            long ms = meta.optLong("poll_ms", livePollMs);
            // Server poll_ms below 5,000 is ignored, e.g. 2,000 keeps the current rate and 15,000
            // replaces it.
            if (ms >= 5000) livePollMs = ms;
        }
        for (int i = 0; i < WATCH_SYMS.length; i++) {
            // Reply keys are lowercase with ".ns", e.g. "RELIANCE" is looked up as "reliance.ns".
            String key = WATCH_SYMS[i].toLowerCase(Locale.US) + ".ns";
            JSONObject q = data.optJSONObject(key);
            if (q == null) continue;
            double price = q.optDouble("price", 0.0);
            // A missing or non-positive price leaves the row and its stored last price unchanged.
            if (price <= 0) continue;
            // "change" is shown as a percentage and only colours the badge; the flash below
            // compares absolute prices instead.
            double pct = q.optDouble("change", 0.0);
            double prev = lastWatchPrices[i];
            lastWatchPrices[i] = price;
            TextView priceTv = watchPriceTvs[i], chgTv = watchChgTvs[i];
            LinearLayout row = watchRows[i];
            if (priceTv == null || chgTv == null) continue;
            priceTv.setText(Ui.inr(price));
            int chgColor = Ui.pnlColor(pct);
            chgTv.setText(Ui.pct(pct));
            chgTv.setTextColor(chgColor);
            chgTv.setBackground(Ui.rounded(ctx, (chgColor & 0xFFFFFF) | 0x22000000, 7));
            // Flashes only when there was an earlier quote and the price moved at least 0.01, e.g.
            // 1377.50 to 1378.10 turns the price and row green.
            if (prev > 0 && Math.abs(price - prev) >= 0.01) {
                boolean up = price > prev;
                priceTv.setTextColor(up ? 0xFF00C875 : 0xFFFF3B5C);
                if (row != null) {
                    row.setBackground(Ui.rounded(ctx, up ? 0x1F00C875 : 0x1FFF3B5C, 12));
                }
                final int idx = i;
                // Resets the colours after 650 ms by reading the arrays at idx rather than the
                // captured views.
                handler.postDelayed(() -> {
                    TextView pt = watchPriceTvs[idx];
                    if (pt != null) pt.setTextColor(0xFFF7F9FC);
                    LinearLayout r = watchRows[idx];
                    if (r != null) r.setBackground(null);
                }, 650);
            }
        }
    }

    /**
     * Each run fetches fresh quotes, whose callback posts this runnable again, so the loop
     * continues until visible is false.
     */
    private final Runnable quotePoll = new Runnable() {
        @Override
        public void run() {
            if (!visible) return;
            loadWatchlist(true);
        }
    };

    /**
     * Fades the dot to 0.3 or 1 over 650 ms and re-posts every 750 ms, so each fade ends before
     * the next starts; it stops as soon as the screen hides or the market leaves LIVE.
     */
    private final Runnable dotPulse = new Runnable() {
        @Override
        public void run() {
            if (!visible || !marketOpen || marketDot == null) return;
            dotDim = !dotDim;
            marketDot.animate().alpha(dotDim ? 0.3f : 1f).setDuration(650).start();
            handler.postDelayed(this, 750);
        }
    };

    // ── Active strategies ──

    private void loadActiveStrategies() {
        // The mode is captured at request time and sent as the query value; the reply is checked
        // against it.
        String mode = Api.accountMode(ctx);
        Api.get(ctx, "/strategies/list?mode=" + mode, (status, data, arr, raw) -> {
            // A late reply for a mode the user has since left is dropped.
            if (!mode.equals(Api.accountMode(ctx))) return;
            activeBotsBox.removeAllViews();
            // With no strategies the badge says "0" plus the mode and an empty-state prompt
            // replaces the list; the bots KPI is only written when stats have not loaded.
            if (arr == null || arr.length() == 0) {
                activeBotsCountTv.setText("0 " + mode);
                if (!statsLoaded) statBots.setText("0 / 0");
                LinearLayout empty = Ui.vbox(ctx);
                empty.setGravity(Gravity.CENTER_HORIZONTAL);
                empty.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 20), Ui.dp(ctx, 16), Ui.dp(ctx, 20));
                TextView m = Ui.text(ctx, "No " + mode.toLowerCase(Locale.US) + " strategies yet", 14, 0xFFF7F9FC, true);
                m.setGravity(Gravity.CENTER);
                empty.addView(m, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView sub = Ui.text(ctx, "Build one with 66 indicators or ask Zigo AI.", 12, 0xFF8893A8, false);
                sub.setGravity(Gravity.CENTER);
                empty.addView(sub, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 12));
                TextView btn = Ui.primaryButton(ctx, "+ Create Strategy");
                btn.setTextSize(13);
                btn.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 10), Ui.dp(ctx, 18), Ui.dp(ctx, 10));
                btn.setOnClickListener(v -> {
                    Ui.haptic(v);
                    if (ctx instanceof MainActivity) ((MainActivity) ctx).openCreateStrategy(null);
                });
                empty.addView(btn);
                activeBotsBox.addView(empty);
                return;
            }
            // Counts is_active across every entry, although at most three rows are drawn below.
            int running = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s != null && s.optBoolean("is_active")) running++;
            }
            activeBotsCountTv.setText(running + " RUNNING");
            // Fallback KPI as running over total, e.g. 2 active of 5 gives "2 / 5", used only
            // until stats succeed.
            if (!statsLoaded) statBots.setText(running + " / " + arr.length());
            // Caps the card at three rows; null entries among them are skipped without
            // replacement.
            int shown = Math.min(3, arr.length());
            for (int i = 0; i < shown; i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s == null) continue;
                if (i > 0) activeBotsBox.addView(Ui.insetDivider(ctx));
                activeBotsBox.addView(miniBotRow(s, mode));
            }
        });
    }

    /**
     * Builds one strategy row. on[] is a one-element array so the toggle callbacks can flip the
     * running state the row started with.
     */
    private View miniBotRow(JSONObject s, String mode) {
        final int id = s.optInt("id");
        final boolean[] on = {s.optBoolean("is_active")};
        final String name = s.optString("strategy_name", "Strategy").trim();
        // The scripts field is reduced to a single display symbol, with "NSE" when it is absent or
        // blank.
        final String symbol = extractFirstSymbol(s.optString("scripts", "NSE"));

        LinearLayout row = Ui.hbox(ctx);
        row.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 11), Ui.dp(ctx, 10), Ui.dp(ctx, 11));

        // Status dot: running or paused
        View dot = Ui.dot(ctx, on[0] ? 0xFF00C875 : 0xFF5A657A, 8);
        row.addView(dot);

        LinearLayout mid = Ui.vbox(ctx);
        TextView n = Ui.text(ctx, name, 13.5f, 0xFFF7F9FC, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(n);
        mid.addView(Ui.text(ctx,
                symbol + "  •  " + s.optString("strategy_interval", "5min") + "  •  " + s.optString("strategy_position", "BUY"),
                11.5f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mlp.setMargins(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 8), 0);
        row.addView(mid, mlp);

        TextView toggle = Ui.text(ctx, on[0] ? "Pause" : "Run", 11.5f,
                on[0] ? 0xFFF5A623 : 0xFF00C875, true);
        toggle.setBackground(Ui.ripple(Ui.rounded(ctx, on[0] ? 0x22F5A623 : 0x2200C875, 9)));
        toggle.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 6), Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        toggle.setOnClickListener(v -> {
            Ui.haptic(v);
            // Disabled until the reply arrives, so repeated taps cannot send overlapping toggle
            // requests; it is re-enabled on success and on failure.
            toggle.setEnabled(false);
            // Uses the mode from when the list loaded, so the toggle targets the same account mode
            // as the row.
            Api.put(ctx, "/strategies/" + id + "/toggle?mode=" + mode, null, (st, b, a, raw) -> {
                toggle.setEnabled(true);
                if (st >= 200 && st < 300) {
                    // Local state flips only on a 2xx reply and is not re-read from the server;
                    // any other status leaves the row as it was and shows the server's error text
                    // or the fallback message.
                    on[0] = !on[0];
                    dot.setBackground(Ui.rounded(ctx, on[0] ? 0xFF00C875 : 0xFF5A657A, 8));
                    toggle.setText(on[0] ? "Pause" : "Run");
                    toggle.setTextColor(on[0] ? 0xFFF5A623 : 0xFF00C875);
                    toggle.setBackground(Ui.ripple(Ui.rounded(ctx, on[0] ? 0x22F5A623 : 0x2200C875, 9)));
                    Ui.toast(ctx, on[0] ? "Strategy running" : "Strategy paused");
                } else {
                    Ui.toast(ctx, Api.errorMessage(st, b, "Couldn't update strategy"));
                }
            });
        });
        row.addView(toggle);
        return row;
    }

    // ── Recent orders ──

    private void loadRecentOrders() {
        // Fetches up to five trades and rebuilds the card on each reply; a null body or an empty
        // list shows the empty-state message.
        Api.get(ctx, "/dashboard/recent-trades?limit=5", (status, data, arr, raw) -> {
            recentOrdersBox.removeAllViews();
            JSONArray trades = data != null ? data.optJSONArray("trades") : null;
            if (trades == null || trades.length() == 0) {
                recentOrdersBox.addView(Ui.emptyState(ctx,
                        "No executed trades yet.\nActivate a strategy to begin automated execution."));
                return;
            }
            for (int i = 0; i < trades.length(); i++) {
                if (i > 0) recentOrdersBox.addView(Ui.insetDivider(ctx));
                // Rows are drawn by the orders screen's shared row builder so both screens format
                // trades the same way.
                recentOrdersBox.addView(OrdersActivity.tradeRow(ctx, trades.optJSONObject(i)));
            }
        });
    }

    /**
     * Takes the first comma-separated entry and, when it holds '*' with at least three parts, uses
     * the trimmed third part, e.g. "A*B*INFY, A*B*TCS" gives "INFY". An entry without '*' is
     * returned trimmed as it is, and a blank input gives "NSE".
     */
    private static String extractFirstSymbol(String scriptsStr) {
        if (scriptsStr == null || scriptsStr.trim().isEmpty()) return "NSE";
        String s = scriptsStr.split(",")[0].trim();
        if (s.contains("*")) {
            String[] parts = s.split("\\*");
            // With fewer than three '*' parts, or a blank third part, the whole first entry is
            // kept.
            if (parts.length >= 3 && !parts[2].trim().isEmpty()) s = parts[2].trim();
        }
        return s;
    }
}
