/*
 * Builds a Live-mode control screen on top of DetailActivity, which calls buildContent() once to
 * lay out the views, then calls load() on creation and on every pull-to-refresh. load() refills
 * the risk form and rebuilds the running list from two GET requests, and records active strategy
 * ids in activeLiveIds, which the kill switch, the count badge and the confirmation dialog all
 * read. A single pause reloads only after a 2xx response, and the bulk pause reloads once every
 * request has answered, so rows and ids are always rebuilt from the server rather than edited in
 * place. Saving the risk form posts the three parsed field values.
 */
package com.normetix.app;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Control Panel: the Live-mode emergency controls.
 *   - "Emergency Kill Switch" card with a "Pause All Running Strategies"
 *     master button that fires every live strategy's toggle
 *     (PUT /strategies/{id}/toggle?mode=LIVE) in parallel.
 *   - "Global Risk Limits" form: max drawdown %, max open positions,
 *     auto-liquidate threshold — POST /dashboard/risk-settings, pre-filled
 *     from the same endpoint on load (defaults 5.0 / 10 / 10.0).
 *   - "Running Live Bots" list, each with its own Pause button.
 *  Everything reloads on pull-to-refresh.
 */
public class ControlPanelActivity extends DetailActivity {

    /**
     * Container for the running rows; load() empties it and refills it on each strategy-list
     * response.
     */
    private LinearLayout runningList;
    /**
     * runningCountTv shows the active count or "Offline", killBtn is dimmed when no ids were
     * captured, and saveRiskBtn's own label serves as the saving indicator.
     */
    private TextView runningCountTv, killBtn, saveRiskBtn;
    /**
     * Risk inputs start with default values as real text, and load() overwrites each one only for
     * a key the server returns.
     */
    private EditText ddInput, posInput, liqInput;
    // Ids of every Active LIVE strategy, captured at the last list refresh —
    // the kill switch pauses exactly these.
    private final List<Integer> activeLiveIds = new ArrayList<>();

    @Override protected String screenTitle() { return "Control Panel"; }

    /**
     * Runs once before the first load(), so every view field that load() and the click handlers
     * touch is assigned here.
     */
    @Override protected void buildContent() {
        // ── Kill switch card ──
        LinearLayout kill = Ui.vbox(this);
        kill.setBackground(Ui.outlined(this, 0xFF1F1218, 0x55FF3B5C, 18));
        int p = Ui.dp(this, 16);
        kill.setPadding(p, p, p, p);

        LinearLayout ktop = Ui.hbox(this);
        ktop.addView(Ui.icon(this, R.drawable.ic_shield, 0xFFFF3B5C, 20));
        ktop.addView(Ui.displayText(this, "Emergency Kill Switch", 16, 0xFFF7F9FC, true),
                Ui.lpMargins(this, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        ((LinearLayout.LayoutParams) ktop.getChildAt(1).getLayoutParams()).weight = 1f;
        runningCountTv = Ui.badge(this, "0 ACTIVE", 0xFF00C875);
        ktop.addView(runningCountTv);
        kill.addView(ktop);

        kill.addView(Ui.text(this,
                "Instantly pause all active Live trading strategies in one tap.",
                12, 0xFFCBD3E1, false), Ui.lpMargins(this, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6, 0, 14));

        killBtn = Ui.redButton(this, "Pause All Running Strategies");
        killBtn.setTextSize(13.5f);
        killBtn.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        // The button stays clickable when dimmed; confirmPauseAll itself refuses an empty id list.
        killBtn.setOnClickListener(v -> { Ui.haptic(v); confirmPauseAll(); });
        kill.addView(killBtn);
        content.addView(kill);

        // ── Global risk limits ──
        LinearLayout risk = Ui.card(this);
        risk.addView(Ui.displayText(this, "Global Risk Limits", 16, 0xFFF7F9FC, true));
        risk.addView(Ui.text(this, "Enforced automatically across every active strategy.",
                12, 0xFF8893A8, false), Ui.lpMargins(this, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 4, 0, 14));
        risk.addView(Ui.text(this, "Max Daily Drawdown (%)", 12, 0xFFCBD3E1, true));
        // The decimal flag lets drawdown and threshold take a point, while the positions field
        // uses plain number input.
        ddInput = field("5.0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        risk.addView(ddInput, Ui.lpMargins(this, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6, 0, 12));
        risk.addView(Ui.text(this, "Max Open Positions", 12, 0xFFCBD3E1, true));
        posInput = field("10", InputType.TYPE_CLASS_NUMBER);
        risk.addView(posInput, Ui.lpMargins(this, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6, 0, 12));
        risk.addView(Ui.text(this, "Auto-Liquidate Threshold (%)", 12, 0xFFCBD3E1, true));
        liqInput = field("10.0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        risk.addView(liqInput, Ui.lpMargins(this, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 6, 0, 16));
        saveRiskBtn = Ui.primaryButton(this, "Save Risk Controls");
        saveRiskBtn.setOnClickListener(v -> { Ui.haptic(v); saveRisk(); });
        risk.addView(saveRiskBtn);
        content.addView(risk, Ui.lpMargins(this, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));

        // ── Running list ──
        content.addView(Ui.displayText(this, "Running Live Bots", 16, 0xFFF7F9FC, true),
                Ui.lpMargins(this, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 2, 18, 0, 8));
        runningList = Ui.card(this);
        runningList.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        content.addView(runningList);
    }

    /**
     * The value passed in is set as the field's text, not as a hint, so it is sent on save
     * unless edited.
     */
    private EditText field(String text, int inputType) {
        EditText e = new EditText(this);
        e.setText(text);
        e.setTextColor(0xFFF7F9FC); e.setHintTextColor(0xFF5A657A);
        e.setTextSize(14.5f); e.setSingleLine(true); e.setInputType(inputType);
        e.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        return e;
    }

    /**
     * Neither request waits for the other, and only the strategy-list callback stops the refresh
     * spinner.
     */
    @Override protected void load() {
        // Pre-fill the risk form from the saved settings.
        Api.get(this, "/dashboard/risk-settings", (status, obj, arr, err) -> {
            // When no JSON object comes back, the fields keep whatever text they already hold,
            // either defaults or the user's edits.
            if (obj == null) return;
            // The has() check keeps the current text when a key is absent; the opt default applies
            // only when the key exists with a non-numeric value. String.valueOf of a double shows
            // 5 as "5.0".
            if (obj.has("max_drawdown")) ddInput.setText(String.valueOf(obj.optDouble("max_drawdown", 5.0)));
            if (obj.has("max_open_positions")) posInput.setText(String.valueOf(obj.optInt("max_open_positions", 10)));
            if (obj.has("auto_liquidate_threshold")) liqInput.setText(String.valueOf(obj.optDouble("auto_liquidate_threshold", 10.0)));
        });

        Api.get(this, "/strategies/list?mode=LIVE", (status, obj, arr, err) -> {
            refresh.setRefreshing(false);
            // Clearing ids and rows first makes each response a full replacement, so repeated
            // reloads never duplicate rows or ids.
            activeLiveIds.clear();
            runningList.removeAllViews();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.optJSONObject(i);
                    // A missing is_active reads as false, so that strategy is neither listed nor
                    // paused by the kill switch.
                    if (s == null || !s.optBoolean("is_active")) continue;
                    activeLiveIds.add(s.optInt("id"));
                    // Adds a divider before every row except the first.
                    if (runningList.getChildCount() > 0) runningList.addView(Ui.insetDivider(this));
                    runningList.addView(runningRow(s));
                }
            } else { runningCountTv.setText("Offline"); runningList.addView(Ui.emptyState(this, "Couldn't load live strategies.\nPull down to retry.")); return; }
            // Reached only when the array was non-null, because the offline branch returns early
            // and leaves killBtn's alpha unchanged. For example, three entries with two active
            // give "2 ACTIVE" and full opacity.
            runningCountTv.setText(activeLiveIds.size() + " ACTIVE");
            killBtn.setAlpha(activeLiveIds.isEmpty() ? .5f : 1f);
            if (activeLiveIds.isEmpty()) {
                runningList.addView(Ui.emptyState(this, "No Live strategies currently running."));
            }
        });
    }

    /**
     * Builds one row from a strategy object. The id is captured as a final local, so Pause always
     * targets this row's strategy even after activeLiveIds is refilled.
     */
    private View runningRow(JSONObject s) {
        final int id = s.optInt("id");
        LinearLayout row = Ui.hbox(this);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12));
        row.addView(Ui.dot(this, 0xFF00C875, 8));
        LinearLayout titles = Ui.vbox(this);
        titles.addView(Ui.text(this, s.optString("strategy_name", "Strategy"), 14, 0xFFF7F9FC, true));
        // Falls back to "5min" and quantity 0 when keys are absent; quantity is a double, so 2
        // renders as "5min  •  Qty 2.0".
        titles.addView(Ui.text(this, s.optString("strategy_interval", "5min")
                + "  •  Qty " + s.optDouble("quantity", 0), 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        // Zero width with weight 1 gives the title column all the space between the dot and the
        // Pause button.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tlp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 8), 0);
        row.addView(titles, tlp);

        TextView pause = Ui.text(this, "Pause", 12, 0xFFF5A623, true);
        pause.setBackground(Ui.ripple(Ui.rounded(this, 0x22F5A623, 9)));
        pause.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        pause.setOnClickListener(v -> {
            Ui.haptic(v);
            // Calls the LIVE toggle endpoint for this id. On a 2xx it reloads, so the row and the
            // ids drop out. Disabled while the request is out, so a second tap can't resume it.
            pause.setEnabled(false);
            Api.put(this, "/strategies/" + id + "/toggle?mode=LIVE", null, (c, o, a, e) -> {
                // Re-enabled on every response, success or error.
                pause.setEnabled(true);
                if (c >= 200 && c < 300) { Ui.toast(this, "Strategy paused"); load(); }
                else Ui.toast(this, Api.errorMessage(c, o, "Couldn't pause strategy"));
            });
        });
        row.addView(pause);
        return row;
    }

    /**
     * Works only from the ids captured at the last load(), and the dialog title carries their
     * count, e.g. "Pause all 3 live strategies?".
     */
    private void confirmPauseAll() {
        if (activeLiveIds.isEmpty()) { Ui.toast(this, "No active Live strategies to pause"); return; }
        new AlertDialog.Builder(this)
                .setTitle("Pause all " + activeLiveIds.size() + " live strategies?")
                .setMessage("All currently running Live bots will be immediately paused.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Pause All", (d, w) -> {
                    // Fire every toggle in parallel; report once they've all settled.
                    final int[] remaining = {activeLiveIds.size()}, failed = {0};
                    // The counters are one-element arrays so the callbacks can change them while
                    // the locals stay effectively final. Iterating a copy keeps the loop
                    // independent of any clear() of activeLiveIds by load().
                    for (int id : new ArrayList<>(activeLiveIds)) {
                        Api.put(this, "/strategies/" + id + "/toggle?mode=LIVE", null,
                                (c, o, a, e) -> {
                            // Counts every response, failed or not. Once the last one settles it
                            // shows a single toast, naming any that failed, and a single reload.
                            if (c < 200 || c >= 300) failed[0]++;
                            // Example: with 3 ids and one non-2xx answer, remaining goes 2, 1, 0,
                            // failed ends at 1, and the last callback toasts "(1 failed)" and
                            // reloads once.
                            if (--remaining[0] <= 0) { Ui.toast(this, failed[0] == 0 ? "All live strategies paused" : "Couldn't pause all live strategies (" + failed[0] + " failed)"); load(); }
                        });
                    }
                }).show();
    }

    /**
     * Non-numeric or empty text never fails the save, because parseDouble substitutes 5, 10 or 10.
     * The catch covers JSONObject.put, which rejects non-finite numbers such as a parsed
     * "Infinity"; it restores the label without sending anything.
     */
    private void saveRisk() {
        saveRiskBtn.setText("Saving…");
        try {
            JSONObject body = new JSONObject()
                    .put("max_drawdown", parseDouble(ddInput.getText().toString(), 5))
                    .put("max_open_positions", (int) parseDouble(posInput.getText().toString(), 10))
                    .put("auto_liquidate_threshold", parseDouble(liqInput.getText().toString(), 10));
            Api.post(this, "/dashboard/risk-settings", body, (status, obj, arr, err) -> {
                saveRiskBtn.setText("Save Risk Controls");
                if (status >= 200 && status < 300) Ui.toast(this, "Global risk limits saved");
                else Ui.toast(this, Api.errorMessage(status, obj, "Couldn't save risk settings"));
            });
        } catch (Exception e) { saveRiskBtn.setText("Save Risk Controls"); }
    }

    /**
     * Trims first, so " 4.5 " parses to 4.5; blank or non-numeric text returns def.
     */
    private static double parseDouble(String s, double def) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }
}
