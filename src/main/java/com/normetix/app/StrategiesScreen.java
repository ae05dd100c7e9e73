/*
 * Shows the user's trading strategies in three groups (live, paper and drafts), fetched from the
 * server with one card per strategy, and lets the user switch groups, create, edit, run or pause,
 * backtest, chart, promote drafts and delete. build runs first and creates the header, the tab
 * strip and an empty list container; load then fetches the selected group and rebuilds every card
 * in that container. The shared mode field drives both the tab styling in paintTabs and the
 * request in load, and a tab tap sets it, repaints and reloads in that order. Promoting or
 * deleting reloads the list on success, while a run/pause toggle only repaints its own button.
 */
package com.normetix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.json.JSONObject;

public class StrategiesScreen extends Screen {
    /**
     * MODES and NAMES are parallel arrays indexed by mode. MODES values go into request query
     * strings and NAMES into tab labels and the count line, so both must keep the same length and
     * order.
     */
    private static final String[] MODES = {"LIVE", "PAPER", "DRAFTS"};
    private static final String[] NAMES = {"Live", "Paper", "Drafts"};
    /**
     * Index of the selected tab, starting at 0 (Live). load reads it when it sends a request and
     * again when the response arrives.
     */
    private int mode = 0;
    private LinearLayout tabs;
    private LinearLayout list;
    private TextView countTv;

    public StrategiesScreen(Context context) { super(context); }

    /**
     * Out-of-range indexes are ignored. This does not call load, so the list keeps its old content
     * until load runs. Before build, tabs is null, so only the field changes and build styles the
     * matching tab when it creates the strip.
     */
    public void selectMode(int tab) {
        if (tab >= 0 && tab < MODES.length) { mode = tab; if (tabs != null) paintTabs(); }
    }

    @Override
    protected void build() {
        LinearLayout head = Ui.hbox(ctx);
        LinearLayout titleCol = Ui.vbox(ctx);
        titleCol.addView(Ui.displayText(ctx, "Strategies", 24, 0xFFF7F9FC, true));
        // Keeps this placeholder until the first response replaces it with a count or with
        // "Offline".
        countTv = Ui.text(ctx, "Loading…", 12, 0xFF8893A8, false);
        titleCol.addView(countTv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        head.addView(titleCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout create = Ui.hbox(ctx);
        create.setBackground(Ui.ripple(Ui.hGradient(ctx, 0xFF3B82F6, 0xFF5B5FEF, 12)));
        create.setPadding(Ui.dp(ctx, 13), Ui.dp(ctx, 9), Ui.dp(ctx, 15), Ui.dp(ctx, 9));
        create.setClickable(true);
        create.addView(Ui.icon(ctx, R.drawable.ic_plus, Color.WHITE, 15));
        create.addView(Ui.text(ctx, "Create", 13, Color.WHITE, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
        // When the context is a MainActivity, creation goes through it with a null argument.
        // Otherwise CreateStrategyActivity is started directly.
        create.setOnClickListener(v -> {
            Ui.haptic(v);
            if (ctx instanceof MainActivity) ((MainActivity) ctx).openCreateStrategy(null);
            else ctx.startActivity(new Intent(ctx, CreateStrategyActivity.class));
        });
        head.addView(create);
        content.addView(head, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 14));

        tabs = Ui.hbox(ctx);
        tabs.setBackground(Ui.rounded(ctx, 0xFF131822, 14));
        tabs.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        // Each tab captures its own index in t, so a tap sets mode to that tab, repaints the
        // strip, then reloads. Tabs are added in NAMES order, which paintTabs relies on.
        for (int i = 0; i < NAMES.length; i++) {
            final int t = i;
            TextView tab = Ui.text(ctx, NAMES[i], 13, i == mode ? Color.WHITE : 0xFF8893A8, true);
            tab.setGravity(Gravity.CENTER); tab.setSingleLine(true);
            tab.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
            tab.setBackground(i == mode ? Ui.rounded(ctx, 0xFF1B2230, 11) : null);
            tab.setOnClickListener(v -> { Ui.haptic(v); mode = t; paintTabs(); load(); });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(tabs, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        list = Ui.vbox(ctx);
        content.addView(list);
    }

    /**
     * Assumes child i of tabs is the TextView for mode i. Adding any other kind of view to tabs
     * would make the cast fail.
     */
    private void paintTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            boolean sel = (i == mode);
            tab.setTextColor(sel ? Color.WHITE : 0xFF8893A8);
            tab.setBackground(sel ? Ui.rounded(ctx, 0xFF1B2230, 11) : null);
        }
    }

    @Override
    public void load() {
        // The mode name is captured now so the callback can tell whether the response still
        // matches the selected tab.
        final String m = MODES[mode];
        Api.get(ctx, "/strategies/list?mode=" + m, (code, json, arr, err) -> {
            // Runs before the staleness check, so the refresh indicator stops even for responses
            // that are then dropped.
            stopRefresh();
            // Drops stale responses. For example, if PAPER is requested and the user taps Drafts
            // before it returns, m is "PAPER" but MODES[mode] is "DRAFTS", so the late paper list
            // never overwrites the drafts list.
            if (!m.equals(MODES[mode])) return;
            list.removeAllViews();
            // Any response without an array counts as a failure, whatever the status code, and the
            // count line shows "Offline".
            if (arr == null) { countTv.setText("Offline"); list.addView(Ui.emptyState(ctx, "Couldn't load strategies.\nPull down to retry.")); return; }
            int running = 0;
            // Null entries are skipped both here and when cards are built, but arr.length() still
            // includes them in the total shown.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s != null && s.optBoolean("is_active")) running++;
            }
            // This counts entries whose "is_active" is true. For example, 3 paper entries with 1
            // active give "3 paper  •  1 running". The drafts branch drops the running part:
            // "2 drafts".
            countTv.setText(arr.length() + " " + NAMES[mode].toLowerCase(Locale.US)
                    + ("DRAFTS".equals(m) ? "" : "  •  " + running + " running"));
            // An empty array still updates the count line first (for example "0 live  •  0
            // running"), then shows the empty-state message instead of cards.
            if (arr.length() == 0) { list.addView(Ui.emptyState(ctx, "No strategies here yet.\nTap + Create above or ask Zigo AI.")); return; }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s != null) list.addView(strategyCard(s, m));
            }
        });
    }

    private View strategyCard(JSONObject s, String m) {
        // With org.json, a missing or non-numeric id gives 0, which would then be used in the
        // toggle, edit and delete requests.
        final int id = s.optInt("id");
        // A one-element array lets the click callback flip the flag after it is captured. The flag
        // is this card's own copy of the running state.
        final boolean[] running = { s.optBoolean("is_active") };
        String name = s.optString("strategy_name", "Strategy").trim();
        // Script entries may be star-separated; the third field is the display symbol.
        // The first non-empty entry becomes the primary symbol.
        String raw = s.optString("scripts", "-");
        StringBuilder scriptBuf = new StringBuilder();
        String primary = "RELIANCE";
        boolean havePrimary = false;
        // For example, "NSE*123*RELIANCE, INFY" gives "RELIANCE" from the first entry and "INFY"
        // unchanged from the second, so the line shows "RELIANCE, INFY" and the primary symbol is
        // "RELIANCE". An entry with fewer than three star parts, or an empty third part, stays as
        // written. The default "-" is non-empty, so it becomes the primary symbol. "RELIANCE"
        // survives only when every entry is blank, such as "" or ", ,".
        for (String entry : raw.split(",")) {
            String e = entry.trim();
            if (e.isEmpty()) continue;
            String friendly = e;
            if (e.contains("*")) {
                String[] p = e.split("\\*");
                if (p.length >= 3 && !p[2].trim().isEmpty()) friendly = p[2].trim();
            }
            if (!havePrimary) { primary = friendly; havePrimary = true; }
            if (scriptBuf.length() > 0) scriptBuf.append(", ");
            scriptBuf.append(friendly);
        }
        // Falls back to "-" only when no entry was appended.
        String scripts = scriptBuf.length() > 0 ? scriptBuf.toString() : "-";
        final String sym = primary;

        LinearLayout c = Ui.card(ctx);
        c.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 15), Ui.dp(ctx, 16), Ui.dp(ctx, 14));

        LinearLayout head = Ui.hbox(ctx);
        // The avatar gets the name with every "[AI]" removed and trimmed, while the title line
        // keeps the full name.
        head.addView(Ui.avatar(ctx, name.replace("[AI]", "").trim(), 40));
        LinearLayout headText = Ui.vbox(ctx);
        TextView nameTv = Ui.text(ctx, name, 14.5f, 0xFFF7F9FC, true);
        nameTv.setSingleLine(true);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        headText.addView(nameTv);
        TextView scriptsTv = Ui.text(ctx, scripts + "  •  " + s.optString("strategy_interval", "5min")
                + "  •  " + s.optString("market_segment", "NSE"), 11.5f, 0xFF8893A8, false);
        scriptsTv.setSingleLine(true);
        scriptsTv.setEllipsize(TextUtils.TruncateAt.END);
        headText.addView(scriptsTv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        hp.setMargins(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 10), 0);
        head.addView(headText, hp);
        // Drafts get a static DRAFT badge instead of the run/pause toggle, because drafts are
        // promoted through the Live and Paper actions below.
        if (!"DRAFTS".equals(m)) {
            // "Run"/"Pause" toggle (play/pause icon on a soft tinted surface).
            LinearLayout runBtn = Ui.hbox(ctx);
            runBtn.setGravity(Gravity.CENTER);
            runBtn.setMinimumWidth(Ui.dp(ctx, 78));
            runBtn.setClickable(true);
            final ImageView runIc = Ui.icon(ctx, R.drawable.ic_play, 0xFF00C875, 13);
            final TextView runTx = Ui.text(ctx, "Run", 12, 0xFF00C875, true);
            runBtn.addView(runIc); runBtn.addView(runTx, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
            paintRunPause(runBtn, runIc, runTx, running[0]);
            runBtn.setOnClickListener(v -> {
                Ui.haptic(v);
                // Disables the button and shows an ellipsis while the request is pending, so
                // repeated taps cannot send a second toggle. The callback re-enables it on both
                // success and failure.
                runBtn.setEnabled(false); runTx.setText("…");
                Api.put(ctx, "/strategies/" + id + "/toggle?mode=" + m, null, (code, resp, ar, er) -> {
                    runBtn.setEnabled(true);
                    if (code >= 200 && code < 300) {
                        // The local flag flips only on a 2xx status. The list is not reloaded, so
                        // only this button changes.
                        running[0] = !running[0];
                        paintRunPause(runBtn, runIc, runTx, running[0]);
                        Ui.toast(ctx, running[0] ? "Strategy running" : "Strategy paused");
                    } else {
                        // Repainting with the unchanged flag replaces the "…" placeholder with the
                        // previous label.
                        paintRunPause(runBtn, runIc, runTx, running[0]);
                        Ui.toast(ctx, Api.errorMessage(code, resp, "Couldn't update strategy"));
                    }
                });
            });
            head.addView(runBtn);
        } else {
            head.addView(Ui.badge(ctx, "DRAFT", 0xFFF5A623));
        }
        c.addView(head);

        LinearLayout pnl = Ui.hbox(ctx);
        pnl.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        pnl.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10));
        // Any strategy_position other than "SELL" (compared without case) is shown as Long.
        boolean sell = "SELL".equalsIgnoreCase(s.optString("strategy_position", "BUY"));
        kv(pnl, "Direction", sell ? "Short" : "Long", sell ? 0xFFFF3B5C : 0xFF00C875);
        // trim prints whole quantities without a fraction: 5.0 gives "5" and 2.5 gives "2.5".
        kv(pnl, "Qty", trim(s.optDouble("quantity", 0)), 0xFFF7F9FC);
        // Unlike Qty, these use the plain double text, so 1.0 is shown as "1.0%".
        kv(pnl, "Stop Loss", s.optDouble("stop_loss", 0) + "%", 0xFFFF3B5C);
        kv(pnl, "Target", s.optDouble("target", 0) + "%", 0xFF00C875);
        c.addView(pnl, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        c.addView(Ui.divider(ctx), Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 12, 0, 10));

        // Action row: [Edit], then [Live] [Paper] for drafts or [Backtest] [Chart] otherwise, and [Delete] at the end.
        LinearLayout row = Ui.hbox(ctx);
        // Edit button (pencil + "Edit" label).
        LinearLayout editBtn = Ui.hbox(ctx);
        editBtn.setClickable(true);
        editBtn.setPadding(0, Ui.dp(ctx, 2), Ui.dp(ctx, 4), Ui.dp(ctx, 2));
        editBtn.addView(Ui.icon(ctx, R.drawable.ic_edit, 0xFF3B82F6, 14));
        editBtn.addView(Ui.text(ctx, "Edit", 12.5f, 0xFF3B82F6, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
        editBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            // Edit passes both the id and the mode, because the same id is looked up within a
            // mode.
            if (ctx instanceof MainActivity) ((MainActivity) ctx).openEditStrategy(id, m);
            else {
                Intent it = new Intent(ctx, CreateStrategyActivity.class);
                it.putExtra(CreateStrategyActivity.EXTRA_STRATEGY_ID, id);
                it.putExtra(CreateStrategyActivity.EXTRA_STRATEGY_MODE, m);
                ctx.startActivity(it);
            }
        });
        row.addView(editBtn);

        if ("DRAFTS".equals(m)) {
            TextView live = Ui.text(ctx, "Live", 12.5f, 0xFF00C875, true);
            live.setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 2), Ui.dp(ctx, 2), Ui.dp(ctx, 2));
            live.setOnClickListener(v -> { Ui.haptic(v); promoteDraft(id, "deploy-live"); });
            row.addView(live, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14, 0, 0, 0));
            TextView paper = Ui.text(ctx, "Paper", 12.5f, 0xFF38BDF8, true);
            paper.setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 2), Ui.dp(ctx, 2), Ui.dp(ctx, 2));
            paper.setOnClickListener(v -> { Ui.haptic(v); promoteDraft(id, "deploy-paper"); });
            row.addView(paper, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14, 0, 0, 0));
        } else {
            // Backtest → open BacktestActivity for this strategy.
            LinearLayout backtestBtn = Ui.hbox(ctx);
            backtestBtn.setClickable(true); backtestBtn.setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 2), Ui.dp(ctx, 4), Ui.dp(ctx, 2));
            backtestBtn.addView(Ui.icon(ctx, R.drawable.ic_flask, 0xFF38BDF8, 14));
            backtestBtn.addView(Ui.text(ctx, "Backtest", 12.5f, 0xFF38BDF8, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
            backtestBtn.setOnClickListener(v -> {
                Ui.haptic(v);
                Intent it = new Intent(ctx, BacktestActivity.class);
                it.putExtra(BacktestActivity.EXTRA_STRATEGY_ID, id);
                // The backtest screen gets the full name and the primary symbol worked out from
                // the scripts field above.
                it.putExtra(BacktestActivity.EXTRA_STRATEGY_NAME, name);
                it.putExtra(BacktestActivity.EXTRA_SYMBOL, sym);
                ctx.startActivity(it);
            });
            row.addView(backtestBtn, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
            // Chart → open the charting screen on the strategy's primary symbol.
            LinearLayout chart = Ui.hbox(ctx);
            chart.setClickable(true); chart.setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 2), Ui.dp(ctx, 4), Ui.dp(ctx, 2));
            chart.addView(Ui.icon(ctx, R.drawable.ic_candles, 0xFFCBD3E1, 14));
            chart.addView(Ui.text(ctx, "Chart", 12.5f, 0xFFCBD3E1, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
            chart.setOnClickListener(v -> {
                Ui.haptic(v);
                Intent it = new Intent(ctx, ChartingActivity.class);
                it.putExtra(ChartingActivity.EXTRA_SYMBOL, sym);
                ctx.startActivity(it);
            });
            row.addView(chart, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
        }
        // A zero-width spacer with weight 1 takes up the leftover width, which pushes Delete to
        // the right end of the row.
        View grow = new View(ctx);
        row.addView(grow, new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout deleteBtn = Ui.hbox(ctx);
        deleteBtn.setClickable(true); deleteBtn.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 2), 0, Ui.dp(ctx, 2));
        deleteBtn.addView(Ui.icon(ctx, R.drawable.ic_trash, 0xFFFF3B5C, 14));
        deleteBtn.addView(Ui.text(ctx, "Delete", 12.5f, 0xFFFF3B5C, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
        // Delete never acts directly; it always goes through the confirmation dialog first.
        deleteBtn.setOnClickListener(v -> confirmDelete(id, m, name));
        row.addView(deleteBtn);
        c.addView(row);

        // The bottom margin is set on the card itself because load adds cards with no layout
        // params, so this is what spaces consecutive cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(ctx, 11); c.setLayoutParams(lp);
        return c;
    }

    // "Run" (green) ↔ "Pause" (amber) toggle button.
    private void paintRunPause(LinearLayout btn, ImageView ic, TextView tx, boolean running) {
        if (running) {
            ic.setImageResource(R.drawable.ic_pause); ic.setColorFilter(0xFFF5A623);
            tx.setText("Pause"); tx.setTextColor(0xFFF5A623);
            btn.setBackground(Ui.ripple(Ui.rounded(ctx, 0x22F5A623, 10)));
        } else {
            ic.setImageResource(R.drawable.ic_play); ic.setColorFilter(0xFF00C875);
            tx.setText("Run"); tx.setTextColor(0xFF00C875);
            btn.setBackground(Ui.ripple(Ui.rounded(ctx, 0x2200C875, 10)));
        }
        btn.setPadding(Ui.dp(ctx, 11), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
    }

    /**
     * Every column gets weight 1 and zero width, so the four values split the strip's width
     * equally.
     */
    private void kv(LinearLayout row, String label, String value, int color) {
        LinearLayout col = Ui.vbox(ctx);
        col.addView(Ui.text(ctx, label, 10.5f, 0xFF8893A8, false));
        col.addView(Ui.text(ctx, value, 13, color, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Whole values lose the ".0" through a cast to long, for example 10.0 gives "10". Any other
     * value keeps Java's default double text.
     */
    private static String trim(double v) { return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v); }

    /**
     * action becomes a path segment, "deploy-live" or "deploy-paper". On success the toast shows
     * the server's message if the body has one, otherwise "Deployed!". The current mode (drafts)
     * is then reloaded so the promoted draft's card is replaced by the server's current list.
     */
    private void promoteDraft(int id, String action) {
        Api.post(ctx, "/strategies/" + id + "/" + action, null, (code, json, arr, err) -> {
            if (code >= 200 && code < 300) {
                Ui.toast(ctx, json != null ? json.optString("message", "Deployed!") : "Deployed!");
                load();
            } else Ui.toast(ctx, Api.errorMessage(code, json, "Couldn't deploy draft"));
        });
    }

    /**
     * Nothing is sent until Delete is pressed, and Cancel just closes the dialog. The request
     * carries the card's mode. On a 2xx status the selected mode is reloaded; any other status
     * shows the server's error message or the fallback text.
     */
    private void confirmDelete(int id, String m, String name) {
        new AlertDialog.Builder(ctx)
                .setTitle("Delete strategy?")
                .setMessage("\"" + name + "\" will be permanently removed.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) ->
                        Api.delete(ctx, "/strategies/" + id + "?mode=" + m, (code, json, arr, err) -> {
                            if (code >= 200 && code < 300) { Ui.toast(ctx, "Strategy deleted"); load(); }
                            else Ui.toast(ctx, Api.errorMessage(code, json, "Couldn't delete strategy"));
                        }))
                .show();
    }
}
