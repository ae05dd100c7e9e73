/*
 * Builds a backtest screen: an input card (strategy, symbol, lookback chips, capital) and a
 * results area kept hidden until a run succeeds. load fetches the user's strategies into
 * userStrategies, which openStrategyPicker lists under a custom option; both pickers write the
 * selected* fields and the tile labels. runBacktest turns those fields into a JSON body with a
 * date window, posts it, and passes a 2xx response to renderResults, which fills the KPI tiles and
 * the equity chart. The running flag holds off a second request until the callback, or a failed
 * body build, clears it.
 */
package com.normetix.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Strategy backtesting via POST /strategies/backtest.
 * <p>
 * Launch with optional extras (EXTRA_STRATEGY_ID / EXTRA_STRATEGY_NAME /
 * EXTRA_SYMBOL) to pre-select a strategy; a pre-selected strategy id
 * triggers an immediate run.
 */
public class BacktestActivity extends DetailActivity {

    /**
     * Intent extra keys read once in buildContent; the id is read as an int and only values above
     * zero count as a pre-selection.
     */
    public static final String EXTRA_STRATEGY_ID   = "strategy_id";
    public static final String EXTRA_STRATEGY_NAME = "strategy_name";
    public static final String EXTRA_SYMBOL        = "symbol";

    /**
     * Fixed choices shown by openSymbolPicker; the symbol can also come from an intent extra or a
     * saved strategy's scripts, so it is not limited to this list.
     */
    private static final String[] SYMBOLS = {
            "RELIANCE", "HDFCBANK", "TCS", "INFY", "ICICIBANK", "SBIN",
            "TATAMOTORS", "ITC", "LT", "BHARTIARTL", "AXISBANK", "BAJFINANCE"
    };
    /**
     * Paired by index with RANGE_DAYS and indexed by rangeIdx, so both arrays must keep the same
     * length and order (index 2 is "1Y" = 365 days).
     */
    private static final String[] RANGE_LABELS = { "3M", "6M", "1Y", "2Y" };
    private static final int[]    RANGE_DAYS   = {  90,  180,  365,  730 };

    // ── picker / input state ────────────────────────────────────────────
    private Integer selectedStrategyId = null; // null => ad-hoc (custom) backtest
    /**
     * Sent as strategy_name in every request, including custom runs where no strategy_id is sent.
     */
    private String  selectedStrategyName = "Custom Momentum Test";
    private String  selectedSymbol = "RELIANCE";
    /**
     * Index into RANGE_LABELS/RANGE_DAYS; also the index of the highlighted chip in rangeRow.
     */
    private int     rangeIdx = 2; // default 1Y
    /**
     * Value labels inside the picker tiles; the pickers update them directly when a choice is
     * made.
     */
    private TextView stratPickerVal;
    private TextView symPickerVal;
    private EditText capitalInput;
    private LinearLayout rangeRow;

    // ── results ──────────────────────────────────────────────────────────
    private TextView runBtn;
    private LinearLayout resultsWrap;
    private TextView kpiProfit;
    private TextView kpiWinRate;
    private TextView kpiProfitFactor;
    private TextView kpiDrawdown;
    private TextView kpiTrades;
    private TextView kpiWL;
    private ChartView equityChart;
    private TextView statusNote;
    /**
     * Set before the request is sent and cleared in the response callback or the catch block;
     * while true, runBacktest returns at once.
     */
    private boolean running = false;

    /**
     * Filled by load and read by openStrategyPicker each time it opens; stays empty until the list
     * request returns.
     */
    private final List<JSONObject> userStrategies = new ArrayList<>();

    @Override protected String screenTitle() { return "Backtest Lab"; }

    @Override
    protected void buildContent() {
        // Optional pre-selection from intent extras
        int pre = getIntent().getIntExtra(EXTRA_STRATEGY_ID, -1);
        // The default of -1 and any zero or negative id leave selectedStrategyId null, meaning a
        // custom run.
        if (pre > 0) selectedStrategyId = pre;

        String nameExtra = getIntent().getStringExtra(EXTRA_STRATEGY_NAME);
        if (nameExtra != null && !nameExtra.trim().isEmpty()) selectedStrategyName = nameExtra.trim();

        String symExtra = getIntent().getStringExtra(EXTRA_SYMBOL);
        // Trimmed and upper-cased so, for example, " tcs " is stored and shown as "TCS".
        if (symExtra != null && !symExtra.trim().isEmpty()) selectedSymbol = symExtra.trim().toUpperCase(Locale.US);

        // ── Input card ───────────────────────────────────────────────────
        LinearLayout input = Ui.card(this);

        input.addView(Ui.displayText(this, "Simulation Setup", 16.5f, 0xFFF7F9FC, true),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        input.addView(Ui.text(this, "Strategy", 12f, 0xFF8893A8, true));
        LinearLayout stratPick = pickerTile(selectedStrategyName, this::openStrategyPicker);
        // pickerTile adds the value TextView first, so child 0 is the label the pickers later
        // update.
        stratPickerVal = (TextView) stratPick.getChildAt(0);
        input.addView(stratPick, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 12));

        input.addView(Ui.text(this, "Market Symbol (NSE)", 12f, 0xFF8893A8, true));
        LinearLayout symPick = pickerTile(selectedSymbol, this::openSymbolPicker);
        symPickerVal = (TextView) symPick.getChildAt(0);
        input.addView(symPick, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 12));

        input.addView(Ui.text(this, "Lookback Period", 12f, 0xFF8893A8, true));
        rangeRow = Ui.hbox(this);
        // One chip per RANGE_LABELS entry, added in index order so paintRangeChips can match child
        // index to rangeIdx.
        for (int i = 0; i < RANGE_LABELS.length; i++) {
            final int idx = i;
            TextView chip = Ui.text(this, RANGE_LABELS[i], 12f,
                    i == rangeIdx ? Color.WHITE : 0xFF8893A8, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 9));
            chip.setBackground(Ui.rounded(this,
                    i == rangeIdx ? 0xFF3B82F6 : 0xFF1B2230, 10));
            // Updates only the index and chip colours; the date window is computed from rangeIdx
            // when the next run starts.
            chip.setOnClickListener(v -> {
                Ui.haptic(v);
                rangeIdx = idx;
                paintRangeChips();
            });
            // Zero width with weight 1 gives the four chips equal widths across the row.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) p.leftMargin = Ui.dp(this, 6);
            rangeRow.addView(chip, p);
        }
        input.addView(rangeRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 12));

        input.addView(Ui.text(this, "Initial Capital (₹)", 12f, 0xFF8893A8, true));
        capitalInput = new EditText(this);
        capitalInput.setText("100000");
        capitalInput.setHint("e.g. 100000");
        capitalInput.setHintTextColor(0xFF5A657A);
        capitalInput.setTextColor(0xFFF7F9FC);
        capitalInput.setTextSize(14.5f);
        capitalInput.setSingleLine(true);
        // Number input allows digits only; runBacktest still falls back to 100000 when the text
        // does not parse or is not positive.
        capitalInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        capitalInput.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
        capitalInput.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        input.addView(capitalInput, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 16));

        runBtn = Ui.primaryButton(this, "Run Historical Backtest");
        runBtn.setOnClickListener(v -> { Ui.haptic(v); runBacktest(); });
        input.addView(runBtn);

        content.addView(input);

        // ── Results area (hidden until a run completes) ──────────────────
        resultsWrap = Ui.vbox(this);
        // Shown by renderResults on the first successful response and never hidden again.
        resultsWrap.setVisibility(View.GONE);

        LinearLayout chartCard = Ui.card(this);
        LinearLayout chartHead = Ui.hbox(this);
        chartHead.addView(Ui.displayText(this, "Equity Curve", 16f, 0xFFF7F9FC, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusNote = Ui.badge(this, "SIMULATED", 0xFF3B82F6);
        chartHead.addView(statusNote);
        chartCard.addView(chartHead);

        equityChart = new ChartView(this);
        equityChart.setShowEma(false);
        chartCard.addView(equityChart,
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 175), -4, 12, -4, 4));
        resultsWrap.addView(chartCard, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 12));

        // KPI tiles (3 rows × 2)
        LinearLayout r1 = Ui.hbox(this);
        LinearLayout r2 = Ui.hbox(this);
        LinearLayout r3 = Ui.hbox(this);
        // Two tiles per row; kpiTile adds each one to the right of the previous, so call order
        // sets the on-screen order.
        kpiProfit      = kpiTile(r1, "Net Profit");
        kpiWinRate     = kpiTile(r1, "Win Rate");
        kpiProfitFactor = kpiTile(r2, "Profit Factor");
        kpiDrawdown    = kpiTile(r2, "Max Drawdown");
        kpiTrades      = kpiTile(r3, "Total Trades");
        kpiWL          = kpiTile(r3, "Wins / Losses");
        resultsWrap.addView(r1, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
        resultsWrap.addView(r2, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
        resultsWrap.addView(r3, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // Every view runBacktest and renderResults touch is created above, which lets the
        // pre-selected auto-run below start safely here.
        content.addView(resultsWrap);

        // If launched with a pre-selected strategy, auto-run immediately
        if (selectedStrategyId != null) runBacktest();
    }

    /**
     * Returns a tappable row whose first child is the value TextView and whose second is the
     * chevron icon; a tap gives haptic feedback and then runs onTap.
     */
    private LinearLayout pickerTile(String value, Runnable onTap) {
        LinearLayout tile = Ui.hbox(this);
        tile.setBackground(Ui.ripple(Ui.rounded(this, 0xFF1B2230, 12)));
        tile.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        tile.setClickable(true);
        TextView val = Ui.text(this, value, 14f, 0xFFF7F9FC, true);
        tile.addView(val, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tile.addView(Ui.icon(this, R.drawable.ic_chevron_down, 0xFF8893A8, 16));
        tile.setOnClickListener(v -> { Ui.haptic(v); onTap.run(); });
        return tile;
    }

    /**
     * Adds a labelled card to row with weight 1 and returns its value TextView, which starts as
     * "--" until renderResults fills it.
     */
    private TextView kpiTile(LinearLayout row, String label) {
        LinearLayout tile = Ui.card(this);
        tile.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        tile.addView(Ui.text(this, label, 11.5f, 0xFF8893A8, false));
        TextView val = Ui.text(this, "--", 18f, 0xFFF7F9FC, true);
        tile.addView(val, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Only tiles after the first in a row get the 8dp gap, so the row has no leading margin.
        if (row.getChildCount() > 0) p.leftMargin = Ui.dp(this, 8);
        row.addView(tile, p);
        return val;
    }

    /**
     * Recolours every chip, with the one at rangeIdx in the active style, using the same colours
     * as buildContent.
     */
    private void paintRangeChips() {
        for (int i = 0; i < rangeRow.getChildCount(); i++) {
            TextView chip = (TextView) rangeRow.getChildAt(i);
            boolean active = (i == rangeIdx);
            chip.setTextColor(active ? Color.WHITE : 0xFF8893A8);
            chip.setBackground(Ui.rounded(this, active ? 0xFF3B82F6 : 0xFF1B2230, 10));
        }
    }

    /**
     * Clears userStrategies and refills it with each entry of the returned array that is an
     * object; an error or non-array reply leaves the list empty.
     */
    @Override
    protected void load() {
        // Populate user's strategy list for the picker
        Api.get(this, "/strategies/list?mode=LIVE", (code, body, arr, error) -> {
            refresh.setRefreshing(false);
            userStrategies.clear();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.optJSONObject(i);
                    if (s != null) userStrategies.add(s);
                }
            }
        });
    }

    // ── strategy picker ──────────────────────────────────────────────────
    private void openStrategyPicker() {
        // Builds a bottom sheet with a fixed-height scrolling list: a custom option first, then
        // one row per loaded strategy, each row setting the selection fields and dismissing the
        // sheet.
        LinearLayout sheet = Ui.vbox(this);
        sheet.addView(Ui.displayText(this, "Choose Strategy", 18f, 0xFFF7F9FC, true),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        ScrollView sv = new ScrollView(this);
        LinearLayout list = Ui.vbox(this);
        sv.addView(list);
        sheet.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 320)));

        BottomSheetDialog dlg = Ui.bottomSheet(this, sheet);

        // Ad-hoc option (no saved strategy)
        list.addView(sheetChoice("Custom Momentum Test",
                "Test directly on selected NSE symbol", () -> {
                    // The custom choice keeps whatever symbol is selected now; only the strategy
                    // id and name reset.
                    selectedStrategyId = null;
                    selectedStrategyName = "Custom Momentum Test";
                    stratPickerVal.setText(selectedStrategyName);
                    dlg.dismiss();
                }));
        list.addView(Ui.insetDivider(this));

        // If load has not returned yet this adds nothing, so only the custom option appears.
        for (JSONObject s : userStrategies) {
            // A missing id gives 0, which is still stored as a non-null id and sent as
            // strategy_id.
            final int sid = s.optInt("id");
            final String sname = s.optString("strategy_name", "Strategy");
            // Extract first symbol from scripts for backtest target
            String scripts = s.optString("scripts", selectedSymbol);
            // When scripts is missing the current symbol is passed through, so the row shows and
            // selects that symbol upper-cased.
            String firstSym = extractFirstSymbol(scripts);
            list.addView(sheetChoice(sname,
                    firstSym + "  •  " + s.optString("strategy_interval", "5min"),
                    () -> {
                        selectedStrategyId = sid;
                        selectedStrategyName = sname;
                        // Choosing a saved strategy replaces the symbol with its first script,
                        // overriding any earlier symbol choice.
                        selectedSymbol = firstSym;
                        stratPickerVal.setText(sname);
                        symPickerVal.setText(firstSym);
                        dlg.dismiss();
                    }));
            list.addView(Ui.insetDivider(this));
        }

        dlg.show();
    }

    /**
     * Lists each SYMBOLS entry in a bottom sheet; a tap changes only the symbol and its label,
     * leaving the strategy as it is.
     */
    private void openSymbolPicker() {
        LinearLayout sheet = Ui.vbox(this);
        sheet.addView(Ui.displayText(this, "Choose NSE Stock", 18f, 0xFFF7F9FC, true),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        ScrollView sv = new ScrollView(this);
        LinearLayout list = Ui.vbox(this);
        sv.addView(list);
        sheet.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 320)));

        BottomSheetDialog dlg = Ui.bottomSheet(this, sheet);
        for (String sym : SYMBOLS) {
            list.addView(sheetChoice(sym, "NSE Equity", () -> {
                selectedSymbol = sym;
                symPickerVal.setText(sym);
                dlg.dismiss();
            }));
            list.addView(Ui.insetDivider(this));
        }
        dlg.show();
    }

    /**
     * Two-line tappable row (bold title, dim subtitle) used by both pickers; it gives haptic
     * feedback before running onClick.
     */
    private View sheetChoice(String title, String sub, Runnable onClick) {
        LinearLayout row = Ui.vbox(this);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12));
        row.setClickable(true);
        row.addView(Ui.text(this, title, 14f, 0xFFF7F9FC, true));
        row.addView(Ui.text(this, sub, 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        row.setOnClickListener(v -> { Ui.haptic(v); onClick.run(); });
        return row;
    }

    // ── run backtest ─────────────────────────────────────────────────────
    private void runBacktest() {
        // Ignores taps and auto-runs while a request is in flight.
        if (running) return;
        double capital = 100000;
        // Empty or unparsable text leaves 100000; zero or a negative value is also reset to 100000
        // below.
        try { capital = Double.parseDouble(capitalInput.getText().toString().trim()); } catch (Exception ignored) {}
        if (capital <= 0) capital = 100000;

        // Compute date range from lookback selector
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The window ends today and starts RANGE_DAYS[rangeIdx] days earlier, e.g. rangeIdx 1
        // gives a start 180 days before today, both as yyyy-MM-dd.
        Calendar cal = Calendar.getInstance();
        String endDate = sdf.format(cal.getTime());
        cal.add(Calendar.DAY_OF_YEAR, -RANGE_DAYS[rangeIdx]);
        String startDate = sdf.format(cal.getTime());

        // The button is dimmed and relabelled here and restored on every exit path below.
        running = true;
        runBtn.setAlpha(0.65f);
        runBtn.setText("Running Simulation…");

        try {
            JSONObject body = new JSONObject()
                    .put("strategy_name", selectedStrategyName)
                    .put("market", selectedSymbol)
                    .put("start_date", startDate)
                    .put("end_date", endDate)
                    .put("initial_capital", capital);
            // Pass strategy_id when a saved strategy is selected
            if (selectedStrategyId != null) body.put("strategy_id", selectedStrategyId);

            Api.post(this, "/strategies/backtest", body, (code, resp, arr, error) -> {
                // The button is restored before the status check so a failed run can be retried.
                running = false;
                runBtn.setAlpha(1f);
                runBtn.setText("Run Historical Backtest");
                // Non-2xx codes and empty bodies show a toast instead, and the previous results
                // stay on screen.
                if (code < 200 || code >= 300 || resp == null) {
                    Ui.toast(this, Api.errorMessage(code, resp, "Backtest failed"));
                    return;
                }
                renderResults(resp);
            });
        } catch (Exception e) {
            // Only a failure while building or sending the body lands here; the flag and button
            // are reset so the screen does not stay locked.
            running = false;
            runBtn.setAlpha(1f);
            runBtn.setText("Run Historical Backtest");
        }
    }

    /**
     * Reads each metric with a default of 0, writes the formatted values and threshold colours
     * into the KPI tiles, and redraws the chart when the reply carries an equity series.
     */
    private void renderResults(JSONObject r) {
        resultsWrap.setVisibility(View.VISIBLE);

        double netProfitPct = r.optDouble("net_profit_pct", 0);
        double winRatePct   = r.optDouble("win_rate_pct", 0);
        double profitFactor = r.optDouble("profit_factor", 0);
        double drawdownPct  = r.optDouble("max_drawdown_pct", 0);
        int totalTrades     = r.optInt("total_trades", 0);
        int wins            = r.optInt("winning_trades", 0);
        int losses          = r.optInt("losing_trades", 0);

        kpiProfit.setText(Ui.pct(netProfitPct));
        kpiProfit.setTextColor(Ui.pnlColor(netProfitPct));

        // Win rate shows one decimal; 50 or more is green, lower is amber.
        kpiWinRate.setText(String.format(Locale.US, "%.1f%%", winRatePct));
        kpiWinRate.setTextColor(winRatePct >= 50 ? 0xFF00C875 : 0xFFF5A623);

        kpiProfitFactor.setText(String.format(Locale.US, "%.2f", profitFactor));
        // A profit factor of 1.5 or more turns green, anything lower stays the default text
        // colour.
        kpiProfitFactor.setTextColor(profitFactor >= 1.5 ? 0xFF00C875 : 0xFFF7F9FC);

        // Shown as a negative of the absolute value, so 8.5 or -8.5 both display as "-8.50%".
        kpiDrawdown.setText(String.format(Locale.US, "-%.2f%%", Math.abs(drawdownPct)));
        kpiDrawdown.setTextColor(0xFFFF3B5C);

        kpiTrades.setText(String.valueOf(totalTrades));
        kpiWL.setText(wins + "W / " + losses + "L");

        String symTag = r.optString("symbol", selectedSymbol);
        // Uses the symbol from the reply if present and the chip selected when the response
        // arrives.
        statusNote.setText(symTag + " • " + RANGE_LABELS[rangeIdx]);

        // Equity curve: extract equity series from backend response
        JSONArray curve = r.optJSONArray("equity_curve");
        // A series needs at least two points to be drawn; otherwise the chart keeps whatever it
        // showed before.
        if (curve != null && curve.length() > 1) {
            double[] pts = new double[curve.length()];
            for (int i = 0; i < curve.length(); i++) {
                JSONObject p = curve.optJSONObject(i);
                // A non-object entry, or one without "equity", plots as 0.
                pts[i] = p != null ? p.optDouble("equity", 0) : 0;
            }
            // The line is green when net profit is zero or positive and red when negative.
            equityChart.setLine(pts, netProfitPct >= 0 ? 0xFF00C875 : 0xFFFF3B5C);
        }
    }

    /**
     * Returns the first entry of a comma-separated scripts string, upper-cased;
     * for entries with '*'-separated segments the third segment is used when present.
     */
    private static String extractFirstSymbol(String raw) {
        // A null or blank string yields "RELIANCE"; otherwise only the text before the first comma
        // is used.
        if (raw == null || raw.trim().isEmpty()) return "RELIANCE";
        String[] parts = raw.split(",");
        String first = parts[0].trim();
        // For example "a*b*tcs,infy" splits to segments a, b and tcs and returns "TCS"; with fewer
        // than three segments or an empty third one, the whole first entry is upper-cased instead.
        if (first.contains("*")) {
            String[] segs = first.split("\\*");
            if (segs.length >= 3 && !segs[2].trim().isEmpty()) return segs[2].trim().toUpperCase(Locale.US);
        }
        return first.toUpperCase(Locale.US);
    }
}
