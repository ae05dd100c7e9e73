/*
 * Builds an Android strategy editor screen. At the top is a chart card for the active symbol with
 * timeframe chips. Below it are five collapsible steps (scrips and candle type, position and
 * execution, entry rules, exit rules, stop loss/target and schedule), then a non-collapsible
 * name-and-launch card. All choices live in this object's fields and in the ScripItem and
 * ConditionRow lists; each handler changes a field, repaints the views it touches and ends in
 * refreshStepSummaries so the collapsed step headers stay current. build must run before most
 * helpers, because they write into views that build creates. loadForEdit fills the same state from
 * a saved strategy, and submitStrategy validates it, turns it into a JSON body and posts or puts
 * it. Quotes are polled every 15 seconds while the screen is visible, and candle loads drop any
 * response for a symbol or timeframe that is no longer selected.
 */
package com.normetix.app;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Uses the inherited ctx and content fields and the stopRefresh method; build adds every view it
 * creates to content. All state is kept in plain fields touched only from UI-thread callbacks.
 */
public class TradeScreen extends Screen {

    /**
     * One rule of the form indicator 1, comparator, indicator 2, with a parameter map for each
     * indicator. An empty string means "not chosen yet". A row counts as complete only when
     * ind1Id, comparator and ind2Id are all non-empty; that same test is repeated in
     * refreshStepSummaries, addConditionRow, submitStrategy and loadForEdit. operator links the
     * row to the one above it and is sent as an empty string for the first row.
     */
    private static final class ConditionRow {
        String operator = "AND";
        String ind1Id = "";
        /**
         * These maps are handed by reference to openIndicatorParamsSheet, which writes the applied
         * values straight into them, so a row's parameters change without the row being rebuilt.
         */
        Map<String, String> ind1Params = new HashMap<>();
        String comparator = "";
        String ind2Id = "";
        Map<String, String> ind2Params = new HashMap<>();
    }

    /**
     * A selected instrument. id is the value sent in the scripts array of the request body. symbol
     * and exchange drive display, deduplication and the quote lookup.
     */
    private static final class ScripItem {
        /**
         * Items made locally, without a search result, use token 0 and repeat the symbol, for
         * example "0*NSE*ABC*ABC". Search results fill in the real token and exchange_token
         * instead.
         */
        final String id; // token*exchange*tradingsymbol*exchange_token
        final String symbol;
        final String exchange;

        ScripItem(String id, String symbol, String exchange) {
            this.id = id;
            this.symbol = symbol;
            this.exchange = exchange;
        }
    }

    /**
     * POPULAR_SYMBOLS, POPULAR_SECTORS and BASE_PRICES are parallel arrays: entry i of each
     * describes the same scrip, so reordering or extending one needs the same change in the other
     * two. The symbols feed the quote poll and the popular list in the search sheet.
     */
    private static final String[] POPULAR_SYMBOLS = {
            "RELIANCE", "HDFCBANK", "TCS", "INFY", "ICICIBANK", "SBIN", "TATAMOTORS", "ITC",
            "LT", "BHARTIARTL", "AXISBANK", "KOTAKBANK", "MARUTI", "WIPRO", "SUNPHARMA", "BAJFINANCE"
    };

    private static final String[] POPULAR_SECTORS = {
            "Energy", "Banking", "IT", "IT", "Banking", "Banking", "Auto", "FMCG",
            "Infra", "Telecom", "Banking", "Banking", "Auto", "IT", "Pharma", "Finance"
    };

    /**
     * Fallback prices, used when no positive quote is available. They appear in the popular list,
     * in updateAssetHeader through basePriceFor, and as the anchor of the synthetic candle series.
     */
    private static final double[] BASE_PRICES = {
            1377.50, 1642.10, 2376.20, 1876.30, 1245.80, 824.40, 988.60, 482.75,
            3670.00, 1610.20, 1188.90, 1792.00, 12480.00, 542.30, 1785.40, 7180.50
    };

    /**
     * Days of history requested per timeframe index, read as TF_DAYS[tfIdx] in loadCandles. For
     * example, index 1 asks for the last 25 × 86400 = 2,160,000 seconds.
     */
    private static final int[] TF_DAYS = {6, 25, 55, 55, 180, 365};

    /**
     * Both handlers post to the main looper, so poll ticks and debounced searches run on the UI
     * thread where views may be changed. pendingSearch holds the one queued search so the next
     * keystroke can cancel it.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());
    private final Handler searchDebounce = new Handler(Looper.getMainLooper());
    private Runnable pendingSearch;
    /**
     * Gates pollTask: load and the success path of loadForEdit set it, and onHide clears it, which
     * stops the chain at its next tick.
     */
    private boolean visible = false;
    /**
     * Must be set before build runs: when true, build leaves out the title row and its "My
     * Strategies" button, because the host supplies its own header.
     */
    private boolean embeddedInActivity = false;

    /**
     * Form defaults; resetForm writes the same values back. tfIdx indexes
     * StrategyIndicators.INTERVALS, where column 0 is sent as strategy_interval, column 1 is the
     * display label and column 2 is the history resolution. executeMode is 2 for "Multiple" and 1
     * for "Once", as the exec buttons set it. Times are "HH:mm" strings.
     */
    private String symbol = "RELIANCE";
    private String symbolExchange = "NSE";
    private int tfIdx = 1;
    private String candleType = "CS";
    private boolean isBuy = true;
    private int executeMode = 2;
    private String startTime = "09:15";
    private String stopTime = "15:15";

    /**
     * The last known price and percent change of the active symbol. Quote responses,
     * updateAssetHeader and the last close of a loaded series overwrite them, and
     * renderAnchoredFallback reads them as the end point of its synthetic series.
     */
    private double currentPrice = 1377.50;
    private double currentChange = 0.14;

    /**
     * The last ticker-quotes response, keyed by lower-cased symbol plus an exchange suffix such as
     * "abc.ns". It stays null until the first fetch returns, so every reader null-checks it.
     */
    private JSONObject quotes;

    /**
     * Final lists that are mutated in place; views never keep copies of them, so every change must
     * be followed by the matching render call.
     */
    private final List<ScripItem> selectedScrips = new ArrayList<>();
    private final List<ConditionRow> entryRows = new ArrayList<>();
    private final List<ConditionRow> exitRows = new ArrayList<>();

    private TextView assetAvatar;
    private TextView assetName;
    private TextView assetExch;
    private TextView assetPrice;
    private TextView assetChg;
    private LinearLayout scripChipsWrap;
    /**
     * While true, syncDefaultStrategyName leaves the name field alone. It is set by typing in the
     * focused field and by loadForEdit, and cleared by a form reset and by finishSubmit.
     */
    private boolean userEditedName = false;

    private LinearLayout tfRow;
    private ChartView chart;
    private TextView ohlcText;
    private ImageView chartModeIcon;
    private TextView emaBtn;

    /**
     * Parallel arrays of equal length, replaced together by applyUdfResponse or
     * renderAnchoredFallback. The chart pick listener and showDefaultOhlc index into them, so they
     * must never be swapped one at a time.
     */
    private double[] opens, highs, lows, closes, volumes;

    private EditText qtyInput;
    private EditText slInput;
    private EditText tpInput;
    private EditText stratNameInput;

    private TextView dirBuyBtn;
    private TextView dirSellBtn;
    private TextView execMultiBtn;
    private TextView execOnceBtn;

    private LinearLayout entryContainer;
    private LinearLayout exitContainer;
    private TextView modeHintBadge;
    private TextView expandAllBtn;
    private TextView candleTypeValue;
    private TextView startTimeVal;
    private TextView stopTimeVal;
    private TextView saveBtn;
    private TextView savePlayBtn;
    private TextView saveDraftBtn;

    /**
     * -1 means a new strategy is being created. Any value above 0 switches the badge, the button
     * labels, the Reset behaviour and the save call (PUT on that id instead of POST).
     */
    private int editingStrategyId = -1;
    /**
     * Upper-cased mode of the strategy being edited, compared against "LIVE", "PAPER" and
     * "DRAFTS"; null while creating a new strategy.
     */
    private String editingMode = null;
    private boolean editingIsDraft = false;
    /**
     * Set for the whole time a save request is in flight, so repeated taps on any save button
     * return at once; resetSubmitButtons clears it on every outcome.
     */
    private boolean saving = false;

    private StepAccordion accScrip;
    private StepAccordion accPosition;
    private StepAccordion accEntry;
    private StepAccordion accExit;
    private StepAccordion accRisk;
    /**
     * Every step made by collapsibleStep is registered here. The Name & Launch card comes from
     * stepCard and is not in the list, so Expand all never hides it.
     */
    private final List<StepAccordion> accordions = new ArrayList<>();

    public TradeScreen(Context ctx) {
        super(ctx);
    }

    public void setEmbeddedInActivity(boolean embedded) {
        embeddedInActivity = embedded;
    }

    /**
     * Can run before build: then only symbol and the scrip list change, and the assetName null
     * check skips all view work. Note that build starts with initDefaultBuilderState, which clears
     * the list and re-adds only the current symbol. symbolExchange is left as it was. A blank or
     * null argument is ignored.
     */
    public void selectSymbol(String sym) {
        if (sym == null || sym.trim().isEmpty()) return;
        symbol = sym.trim().toUpperCase(Locale.US);
        addScripIfMissing(new ScripItem("0*NSE*" + symbol + "*" + symbol, symbol, "NSE"));
        if (assetName != null) {
            updateAssetHeader();
            renderScripChips();
            syncDefaultStrategyName();
            loadCandles();
        }
    }

    /**
     * Called by the host when the account mode changes. It only matters for a new strategy, since
     * while editing the badge follows editingMode instead.
     */
    public void onAccountModeChanged() {
        updateModeBadge();
    }

    /**
     * Duplicates are matched on symbol and exchange, ignoring case, and not on id. So if a
     * placeholder "0*NSE*ABC*ABC" is already present, a search hit for ABC on NSE with a real
     * token is not added.
     */
    private void addScripIfMissing(ScripItem item) {
        for (ScripItem s : selectedScrips) {
            if (s.symbol.equalsIgnoreCase(item.symbol) && s.exchange.equalsIgnoreCase(item.exchange))
                return;
        }
        selectedScrips.add(item);
    }

    /**
     * Seeds the builder with the current symbol on NSE, no exit rules and preset 0 as the only
     * entry rule. During build, entryContainer is still null at this point, so applyPreset skips
     * rendering, and the final pass at the end of build draws the rows.
     */
    private void initDefaultBuilderState() {
        selectedScrips.clear();
        selectedScrips.add(new ScripItem("0*NSE*" + symbol + "*" + symbol, symbol, "NSE"));
        entryRows.clear();
        exitRows.clear();
        applyPreset(0, false);
    }

    @Override
    protected void build() {
        // Must come first: the views built below read symbol, candleType and the rule lists for
        // their initial text.
        initDefaultBuilderState();

        if (!embeddedInActivity) {
            LinearLayout head = Ui.hbox(ctx);
            LinearLayout title = Ui.vbox(ctx);
            title.addView(Ui.displayText(ctx, "Create a Strategy", 23.5f, 0xFFF7F9FC, true));
            title.addView(Ui.text(ctx, "Configure scrips, indicators, risk & automate", 12f, 0xFF8893A8, false),
                    Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
            head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView listBtn = Ui.text(ctx, "My Strategies", 11.5f, 0xFF3B82F6, true);
            listBtn.setBackground(Ui.ripple(Ui.outlined(ctx, 0x1A3B82F6, 0x443B82F6, 12)));
            listBtn.setPadding(Ui.dp(ctx, 11), Ui.dp(ctx, 7), Ui.dp(ctx, 11), Ui.dp(ctx, 7));
            listBtn.setOnClickListener(v -> {
                Ui.haptic(v);
                // Switches to tab 1 only when the host is MainActivity; in any other host the
                // button gives haptic feedback and does nothing more.
                if (ctx instanceof MainActivity) ((MainActivity) ctx).selectTab(1);
            });
            head.addView(listBtn);
            content.addView(head, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 14));
        }

        LinearLayout chartCard = Ui.card(ctx);
        chartCard.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 12));

        LinearLayout assetRow = Ui.hbox(ctx);
        LinearLayout assetPill = Ui.hbox(ctx);
        assetPill.setBackground(Ui.ripple(Ui.rounded(ctx, 0xFF1B2230, 12)));
        assetPill.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8));
        assetPill.setClickable(true);
        assetPill.setOnClickListener(v -> {
            Ui.haptic(v);
            // true opens the search in single-pick mode, so a pick here replaces the active scrip
            // when at most one is selected.
            openScripSearchSheet(true);
        });
        // The assignments inside addView keep references that updateAssetHeader and
        // fetchActiveSymbolQuote later rewrite.
        assetPill.addView(assetAvatar = Ui.avatar(ctx, symbol, 32));
        LinearLayout assetMeta = Ui.vbox(ctx);
        LinearLayout nameLine = Ui.hbox(ctx);
        nameLine.addView(assetName = Ui.text(ctx, symbol, 14.5f, 0xFFF7F9FC, true));
        nameLine.addView(assetExch = Ui.text(ctx, " " + symbolExchange, 10.5f, 0xFF5A657A, true));
        assetMeta.addView(nameLine);
        LinearLayout priceLine = Ui.hbox(ctx);
        assetPrice = Ui.text(ctx, Ui.inr(currentPrice), 13f, 0xFFCBD3E1, true);
        // Hard-coded to match the initial currentChange of 0.14 until the first updateAssetHeader
        // replaces it.
        assetChg = Ui.text(ctx, "+0.14%", 11.5f, 0xFF00C875, true);
        priceLine.addView(assetPrice);
        priceLine.addView(assetChg, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        assetMeta.addView(priceLine, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ml.setMargins(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 6), 0);
        assetPill.addView(assetMeta, ml);
        assetPill.addView(Ui.icon(ctx, R.drawable.ic_chevron_down, 0xFF8893A8, 18));
        assetRow.addView(assetPill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout modeBtn = new LinearLayout(ctx);
        modeBtn.setGravity(Gravity.CENTER);
        modeBtn.setBackground(Ui.ripple(Ui.rounded(ctx, 0xFF1B2230, 11)));
        chartModeIcon = Ui.icon(ctx, R.drawable.ic_candles, 0xFF3B82F6, 19);
        modeBtn.addView(chartModeIcon);
        modeBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            // Decides from the chart's current mode, not from candleType. An "AREA" type, which
            // draws in line mode, therefore toggles to "CS", and any candle mode toggles to
            // "LINE".
            candleType = chart.getMode() == ChartView.MODE_CANDLES ? "LINE" : "CS";
            syncChartStyleWithCandleType();
        });
        assetRow.addView(modeBtn, Ui.lpMargins(ctx, Ui.dp(ctx, 40), Ui.dp(ctx, 40), 8, 0, 0, 0));

        emaBtn = Ui.text(ctx, "EMA", 11f, 0xFF38BDF8, true);
        emaBtn.setGravity(Gravity.CENTER);
        emaBtn.setBackground(Ui.ripple(Ui.rounded(ctx, 0x2238BDF8, 11)));
        emaBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            // shown holds the state before the flip, so the colours below are chosen from the old
            // value inverted: if EMA was shown, the button turns grey.
            boolean shown = chart.isShowEma();
            chart.setShowEma(!shown);
            emaBtn.setTextColor(shown ? 0xFF8893A8 : 0xFF38BDF8);
            emaBtn.setBackground(Ui.ripple(Ui.rounded(ctx, shown ? 0xFF1B2230 : 0x2238BDF8, 11)));
        });
        assetRow.addView(emaBtn, Ui.lpMargins(ctx, Ui.dp(ctx, 44), Ui.dp(ctx, 40), 6, 0, 0, 0));
        chartCard.addView(assetRow);

        ohlcText = Ui.text(ctx, "Slide left/right for history  •  Tap for OHLC", 11f, 0xFF5A657A, false);
        chartCard.addView(ohlcText, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 10, 2, 6));

        FrameLayout chartFrame = new FrameLayout(ctx);
        chartFrame.setBackground(Ui.rounded(ctx, 0xFF0C1018, 12));
        chart = new ChartView(ctx);
        // The chart reports a negative index, or one past the data, when no candle is under the
        // touch. closes may still be null before the first load, so all of these cases fall back
        // to the last-candle readout.
        chart.setOnPick(idx -> {
            if (idx < 0 || closes == null || idx >= closes.length) {
                showDefaultOhlc();
                return;
            }
            ohlcText.setText(String.format(Locale.US, "%s %s  •  O %.1f  H %.1f  L %.1f  C %.1f",
                    symbol, StrategyIndicators.INTERVALS[tfIdx][1],
                    opens[idx], highs[idx], lows[idx], closes[idx]));
        });
        chartFrame.addView(chart, Ui.fill());
        chartCard.addView(chartFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 255)));

        tfRow = Ui.hbox(ctx);
        // One chip per interval; each captures its own idx. A tap sets tfIdx, repaints the chips,
        // refreshes the auto name and reloads candles for the new timeframe.
        for (int i = 0; i < StrategyIndicators.INTERVALS.length; i++) {
            final int idx = i;
            TextView b = Ui.text(ctx, StrategyIndicators.INTERVALS[i][1], 11.5f,
                    i == tfIdx ? Color.WHITE : 0xFF8893A8, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8));
            b.setBackground(Ui.rounded(ctx, i == tfIdx ? 0xFF3B82F6 : 0xFF1B2230, 9));
            b.setOnClickListener(v -> {
                Ui.haptic(v);
                tfIdx = idx;
                paintTfChips();
                syncDefaultStrategyName();
                loadCandles();
            });
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Only chips after the first get a left gap, so the row lines up with the card edge.
            bp.setMargins(i == 0 ? 0 : Ui.dp(ctx, 5), 0, 0, 0);
            tfRow.addView(b, bp);
        }
        chartCard.addView(tfRow, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        content.addView(chartCard);

        LinearLayout stepsHead = Ui.hbox(ctx);
        stepsHead.addView(Ui.text(ctx, "CONFIGURE STRATEGY STEPS", 10.5f, 0xFF5A657A, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        expandAllBtn = Ui.text(ctx, "Expand all", 11.5f, 0xFF3B82F6, true);
        expandAllBtn.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 2), Ui.dp(ctx, 4));
        // If any step is closed, the tap opens all of them; only when every step is open does it
        // close them all. The label is then rewritten to match.
        expandAllBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            boolean anyClosed = false;
            for (StepAccordion s : accordions) {
                if (!s.expanded) {
                    anyClosed = true;
                    break;
                }
            }
            for (StepAccordion s : accordions) s.setExpanded(anyClosed, true);
            syncExpandAllLabel();
        });
        stepsHead.addView(expandAllBtn);
        content.addView(stepsHead, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 16, 2, 8));

        // All five steps start collapsed; loadForEdit later opens most of them when a saved
        // strategy arrives.
        accScrip = collapsibleStep("1", "Scrip & Candle", false);
        LinearLayout sb = accScrip.body;
        LinearLayout inst = Ui.hbox(ctx);
        inst.addView(Ui.text(ctx, "Selected Instruments", 12f, 0xFF8893A8, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout addScripPill = Ui.hbox(ctx);
        addScripPill.setBackground(Ui.ripple(Ui.rounded(ctx, 0x223B82F6, 10)));
        addScripPill.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 11), Ui.dp(ctx, 6));
        addScripPill.setClickable(true);
        addScripPill.addView(Ui.icon(ctx, R.drawable.ic_plus, 0xFF3B82F6, 13));
        addScripPill.addView(Ui.text(ctx, "Add Scrip", 11.5f, 0xFF3B82F6, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 0, 0));
        addScripPill.setOnClickListener(v -> {
            Ui.haptic(v);
            openScripSearchSheet(false);
        });
        inst.addView(addScripPill);
        sb.addView(inst);

        HorizontalScrollView scripScroll = new HorizontalScrollView(ctx);
        scripScroll.setHorizontalScrollBarEnabled(false);
        scripChipsWrap = Ui.hbox(ctx);
        scripScroll.addView(scripChipsWrap);
        sb.addView(scripScroll, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 14));

        sb.addView(Ui.text(ctx, "Candle Type", 12f, 0xFF8893A8, true));
        LinearLayout candleTile = selectorTile(StrategyIndicators.candleTypeLabel(candleType), this::openCandleTypeSheet);
        // selectorTile puts its label at child 0. That reference is kept so
        // syncChartStyleWithCandleType can rewrite the label in place.
        candleTypeValue = (TextView) candleTile.getChildAt(0);
        sb.addView(candleTile, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        content.addView(accScrip.card, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        accPosition = collapsibleStep("2", "Position & Execution", false);
        LinearLayout pb = accPosition.body;

        pb.addView(Ui.text(ctx, "Position", 12f, 0xFF8893A8, true));
        LinearLayout dirRow = Ui.hbox(ctx);
        dirRow.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        dirRow.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        dirBuyBtn = Ui.text(ctx, "Buy (Long)", 13f, Color.WHITE, true);
        dirSellBtn = Ui.text(ctx, "Sell (Short)", 13f, 0xFF8893A8, true);
        for (TextView t : new TextView[]{dirBuyBtn, dirSellBtn}) {
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(ctx, 9), 0, Ui.dp(ctx, 9));
            dirRow.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        dirBuyBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            isBuy = true;
            paintPositionAndExec();
        });
        dirSellBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            isBuy = false;
            paintPositionAndExec();
        });
        pb.addView(dirRow, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 14));

        pb.addView(Ui.text(ctx, "Quantity", 12f, 0xFF8893A8, true));
        // Starts at "10". summaryWatcher refreshes the step summaries on every keystroke, so the
        // Position header shows the quantity as it is typed.
        qtyInput = numericField("Enter quantity (e.g. 10)", "10");
        qtyInput.addTextChangedListener(summaryWatcher());
        pb.addView(qtyInput, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 8));
        LinearLayout qtyQuick = Ui.hbox(ctx);
        final String[] qtyPresets = {"1", "10", "25", "50", "100"};
        for (int qp = 0; qp < qtyPresets.length; qp++) {
            final String q = qtyPresets[qp];
            TextView chip = Ui.text(ctx, q, 11.5f, 0xFFCBD3E1, true);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(Ui.ripple(Ui.rounded(ctx, 0xFF1B2230, 9)));
            chip.setPadding(0, Ui.dp(ctx, 7), 0, Ui.dp(ctx, 7));
            chip.setOnClickListener(v -> {
                Ui.haptic(v);
                // Setting the text fires the quantity watcher, so the preset also reaches the step
                // summary.
                qtyInput.setText(q);
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // The child count is 0 only for the first chip, which gets no left margin.
            if (qtyQuick.getChildCount() > 0) cp.leftMargin = Ui.dp(ctx, 6);
            qtyQuick.addView(chip, cp);
        }
        pb.addView(qtyQuick, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        pb.addView(Ui.text(ctx, "Execution Frequency", 12f, 0xFF8893A8, true));
        LinearLayout execRow = Ui.hbox(ctx);
        execRow.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        execRow.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4));
        execMultiBtn = Ui.text(ctx, "Multiple", 13f, Color.WHITE, true);
        execOnceBtn = Ui.text(ctx, "Once", 13f, 0xFF8893A8, true);
        for (TextView t : new TextView[]{execMultiBtn, execOnceBtn}) {
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(ctx, 9), 0, Ui.dp(ctx, 9));
            execRow.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        execMultiBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            executeMode = 2;
            paintPositionAndExec();
        });
        execOnceBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            executeMode = 1;
            paintPositionAndExec();
        });
        pb.addView(execRow, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        content.addView(accPosition.card, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        accEntry = collapsibleStep("3", "Entry Conditions", false);
        LinearLayout eb = accEntry.body;
        HorizontalScrollView presets = new HorizontalScrollView(ctx);
        presets.setHorizontalScrollBarEnabled(false);
        LinearLayout presetRow = Ui.hbox(ctx);
        // The chip index is passed as applyPreset's which argument, so this array's order must
        // match the branches there; index 3 lands in applyPreset's final else.
        final String[] names = {"EMA Cross", "RSI Oversold", "MACD Cross", "SuperTrend"};
        for (int pi = 0; pi < names.length; pi++) {
            final int idx = pi;
            TextView chip = Ui.text(ctx, names[pi], 11.5f, 0xFF3B82F6, true);
            chip.setBackground(Ui.ripple(Ui.outlined(ctx, 0x163B82F6, 0x403B82F6, 16)));
            chip.setPadding(Ui.dp(ctx, 11), Ui.dp(ctx, 6), Ui.dp(ctx, 11), Ui.dp(ctx, 6));
            chip.setOnClickListener(v -> {
                Ui.haptic(v);
                applyPreset(idx, true);
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = Ui.dp(ctx, 7);
            presetRow.addView(chip, p);
        }
        presets.addView(presetRow);
        eb.addView(presets, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
        eb.addView(entryContainer = Ui.vbox(ctx));
        // The lambda defers to addConditionRow, which enforces the 10-row limit and the
        // completed-previous-row rule before adding a blank row.
        eb.addView(addCondButton("Add Entry Condition", () -> addConditionRow(true)),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        content.addView(accEntry.card, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        accExit = collapsibleStep("4", "Exit Conditions", false);
        LinearLayout xb = accExit.body;
        xb.addView(exitContainer = Ui.vbox(ctx));
        xb.addView(addCondButton("Add Exit Condition", () -> addConditionRow(false)),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        content.addView(accExit.card, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        accRisk = collapsibleStep("5", "Target Exit & Schedule", false);
        LinearLayout rb = accRisk.body;
        LinearLayout rg = Ui.hbox(ctx);
        LinearLayout slCol = Ui.vbox(ctx);
        slCol.addView(Ui.text(ctx, "Stop Loss (%)", 12f, 0xFFFF3B5C, true));
        slInput = numericField("e.g. 1.5", "1.5");
        slInput.setBackground(Ui.outlined(ctx, 0xFF1B2230, 0x55FF3B5C, 12));
        slInput.addTextChangedListener(summaryWatcher());
        slCol.addView(slInput, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        LinearLayout tpCol = Ui.vbox(ctx);
        tpCol.addView(Ui.text(ctx, "Target Profit (%)", 12f, 0xFF00C875, true));
        tpInput = numericField("e.g. 3.0", "3.0");
        tpInput.setBackground(Ui.outlined(ctx, 0xFF1B2230, 0x5500C875, 12));
        tpInput.addTextChangedListener(summaryWatcher());
        tpCol.addView(tpInput, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        LinearLayout.LayoutParams lpsl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpsl.rightMargin = Ui.dp(ctx, 8);
        rg.addView(slCol, lpsl);
        rg.addView(tpCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        rb.addView(rg, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        LinearLayout tg = Ui.hbox(ctx);
        LinearLayout startCol = Ui.vbox(ctx);
        startCol.addView(Ui.text(ctx, "Start Time", 12f, 0xFF8893A8, true));
        // The tiles show the current startTime and stopTime. The label references are kept so
        // pickTime, loadForEdit and resetForm can update them.
        LinearLayout startTile = selectorTile(startTime, () -> pickTime(true));
        startTimeVal = (TextView) startTile.getChildAt(0);
        startCol.addView(startTile, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        LinearLayout stopCol = Ui.vbox(ctx);
        stopCol.addView(Ui.text(ctx, "Stop Time", 12f, 0xFF8893A8, true));
        LinearLayout stopTile = selectorTile(stopTime, () -> pickTime(false));
        stopTimeVal = (TextView) stopTile.getChildAt(0);
        stopCol.addView(stopTile, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        LinearLayout.LayoutParams ts = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ts.rightMargin = Ui.dp(ctx, 8);
        tg.addView(startCol, ts);
        tg.addView(stopCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        rb.addView(tg);
        content.addView(accRisk.card, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        LinearLayout confirm = stepCard("6", "Name & Launch");
        LinearLayout nameRow = Ui.hbox(ctx);
        nameRow.addView(Ui.text(ctx, "Strategy Name", 12f, 0xFF8893A8, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // This placeholder text is replaced by updateModeBadge at the end of build.
        modeHintBadge = Ui.badge(ctx, "LIVE MODE", 0xFF00C875);
        nameRow.addView(modeHintBadge);
        confirm.addView(nameRow);
        stratNameInput = new EditText(ctx);
        stratNameInput.setHint("e.g. RELIANCE EMA Cross 5m");
        stratNameInput.setHintTextColor(0xFF5A657A);
        stratNameInput.setTextColor(0xFFF7F9FC);
        stratNameInput.setTextSize(14.5f);
        stratNameInput.setSingleLine(true);
        stratNameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        stratNameInput.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        stratNameInput.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        // Only changes made while the field has focus mark the name as user-edited. Text set from
        // code while focus is elsewhere leaves auto-naming on.
        stratNameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                if (stratNameInput.hasFocus()) userEditedName = true;
            }
        });
        confirm.addView(stratNameInput, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 16));

        LinearLayout saveRow = Ui.hbox(ctx);
        saveBtn = Ui.primaryButton(ctx, "Save");
        saveBtn.setTextSize(14.5f);
        saveBtn.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14));
        saveBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            // Each button passes its (run, saveAsDraft) pair: Save is (false, false), Save & Play
            // is (true, false) and the draft button is (false, true). What these mean while
            // editing is worked out in submitStrategy.
            submitStrategy(false, false);
        });
        savePlayBtn = Ui.greenButton(ctx, "Save & Play");
        savePlayBtn.setTextSize(14.5f);
        savePlayBtn.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14));
        savePlayBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            submitStrategy(true, false);
        });
        LinearLayout.LayoutParams split = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        split.rightMargin = Ui.dp(ctx, 8);
        saveRow.addView(saveBtn, split);
        saveRow.addView(savePlayBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.35f));
        confirm.addView(saveRow);

        LinearLayout utilRow = Ui.hbox(ctx);
        saveDraftBtn = Ui.ghostButton(ctx, "Save as Draft", 0xFFCBD3E1);
        saveDraftBtn.setTextSize(12.5f);
        saveDraftBtn.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 11), Ui.dp(ctx, 10), Ui.dp(ctx, 11));
        saveDraftBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            submitStrategy(false, true);
        });

        // resetBtn is declared further down, next to applyActionButtonLabels, which relabels it as
        // "Reload Saved" while editing.
        resetBtn = Ui.ghostButton(ctx, "Reset", 0xFF8893A8);
        resetBtn.setTextSize(12.5f);
        resetBtn.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 11), Ui.dp(ctx, 10), Ui.dp(ctx, 11));
        resetBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            resetForm();
        });
        LinearLayout.LayoutParams draftLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.25f);
        draftLp.rightMargin = Ui.dp(ctx, 8);
        utilRow.addView(saveDraftBtn, draftLp);
        utilRow.addView(resetBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f));
        confirm.addView(utilRow, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));
        content.addView(confirm, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 10));

        // Final pass run once every view exists: the state set earlier in build touched no views,
        // so this paints chips, buttons, rules, badge, name and summaries in one go.
        renderScripChips();
        paintPositionAndExec();
        renderConditions(true);
        renderConditions(false);
        updateModeBadge();
        syncDefaultStrategyName();
        refreshStepSummaries();
    }

    /**
     * Returns an accordion whose body the caller fills and whose card the caller adds to content.
     * The header holds a number badge, the title, a one-line ellipsized summary and a chevron, and
     * tapping it toggles the body.
     */
    private StepAccordion collapsibleStep(String number, String title, boolean expanded) {
        LinearLayout wrapper = Ui.vbox(ctx);
        wrapper.setBackground(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 16));

        LinearLayout header = Ui.hbox(ctx);
        header.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 13), Ui.dp(ctx, 14), Ui.dp(ctx, 13));
        header.setClickable(true);

        TextView badge = Ui.text(ctx, number, 11f, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.rounded(ctx, 0xFF3B82F6, 8));
        header.addView(badge, new LinearLayout.LayoutParams(Ui.dp(ctx, 24), Ui.dp(ctx, 24)));

        LinearLayout text = Ui.vbox(ctx);
        text.addView(Ui.displayText(ctx, title, 14.5f, 0xFFF7F9FC, false));
        TextView summary = Ui.text(ctx, "", 11.5f, 0xFF8893A8, false);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(summary, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        txtLp.setMargins(Ui.dp(ctx, 11), 0, Ui.dp(ctx, 8), 0);
        header.addView(text, txtLp);

        ImageView chevron = Ui.icon(ctx, R.drawable.ic_chevron_down, 0xFF8893A8, 18);
        header.addView(chevron);
        wrapper.addView(header);

        LinearLayout body = Ui.vbox(ctx);
        body.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 2), Ui.dp(ctx, 14), Ui.dp(ctx, 14));
        wrapper.addView(body);

        StepAccordion acc = new StepAccordion(wrapper, body, summary, chevron, expanded);
        // Applied right away without animation, so the body's visibility and the chevron's
        // rotation match the starting flag before the card is shown.
        acc.setExpanded(expanded, false);
        accordions.add(acc);
        header.setOnClickListener(v -> {
            Ui.haptic(v);
            // Reads acc.expanded at tap time, so a toggle always inverts the current state, even
            // after Expand all has changed it.
            acc.setExpanded(!acc.expanded, true);
            syncExpandAllLabel();
        });
        return acc;
    }

    /**
     * The null check covers calls made before build has created the button. The label offers
     * "Expand all" whenever at least one step is closed.
     */
    private void syncExpandAllLabel() {
        if (expandAllBtn == null) return;
        boolean anyClosed = false;
        for (StepAccordion s : accordions) if (!s.expanded) { anyClosed = true; break; }
        expandAllBtn.setText(anyClosed ? "Expand all" : "Collapse all");
    }

    /**
     * Returns a new watcher for each field. Only onTextChanged does any work, recomputing every
     * summary on each edit.
     */
    private TextWatcher summaryWatcher() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { refreshStepSummaries(); }
        };
    }

    /**
     * Each block checks its accordion for null, because this runs from helpers that can fire
     * before build has made every step. Example for the scrip line: with ABC and XYZ selected it
     * reads "ABC +1 more  •  <interval label>  •  <candle label>". A single scrip shows its
     * exchange in brackets.
     */
    private void refreshStepSummaries() {
        if (accScrip != null) {
            String scrips;
            if (selectedScrips.isEmpty()) scrips = "None selected";
            else if (selectedScrips.size() == 1) scrips = selectedScrips.get(0).symbol + " (" + selectedScrips.get(0).exchange + ")";
            else scrips = selectedScrips.get(0).symbol + " +" + (selectedScrips.size() - 1) + " more";
            accScrip.summaryTv.setText(scrips + "  •  " + StrategyIndicators.INTERVALS[tfIdx][1]
                    + "  •  " + StrategyIndicators.candleTypeLabel(candleType));
        }
        if (accPosition != null) {
            // A blank quantity shows as 0 here, but the text itself is not changed; submitStrategy
            // still rejects it.
            String qty = (qtyInput == null || qtyInput.getText().toString().trim().isEmpty()) ? "0"
                    : qtyInput.getText().toString().trim();
            accPosition.summaryTv.setText((isBuy ? "Buy" : "Sell") + "  •  Qty " + qty + "  •  "
                    + (executeMode == 2 ? "Multiple" : "Once"));
        }
        if (accEntry != null) {
            // Only the first entry rule is spelled out, followed by a count of the others. For
            // example, three rules with a complete first one read "<rule 1>  (+2)". An incomplete
            // first row shows the "tap to edit" hint instead.
            if (entryRows.isEmpty()) {
                accEntry.summaryTv.setText("Tap to add entry condition");
            } else {
                ConditionRow r = entryRows.get(0);
                String s;
                if (r.ind1Id.isEmpty() || r.comparator.isEmpty() || r.ind2Id.isEmpty()) {
                    s = "Incomplete rule — tap to edit";
                } else {
                    s = StrategyIndicators.formatDisplay(r.ind1Id, r.ind1Params) + " "
                            + StrategyIndicators.comparatorLabel(r.comparator) + " "
                            + StrategyIndicators.formatDisplay(r.ind2Id, r.ind2Params);
                }
                if (entryRows.size() > 1) s += "  (+" + (entryRows.size() - 1) + ")";
                accEntry.summaryTv.setText(s);
            }
        }
        if (accExit != null) {
            // Exit rules are only counted, never described, for example "2 exit rules configured".
            accExit.summaryTv.setText(exitRows.isEmpty() ? "Optional  •  Managed by SL & Target"
                    : exitRows.size() + (exitRows.size() == 1 ? " exit rule" : " exit rules") + " configured");
        }
        if (accRisk != null) {
            // Blank stop-loss or target fields show as 0, and the schedule is joined with an en
            // dash, for example "SL 1.5%  •  TP 3.0%  •  09:15–15:15".
            String sl = (slInput == null || slInput.getText().toString().trim().isEmpty()) ? "0"
                    : slInput.getText().toString().trim();
            String tp = (tpInput == null || tpInput.getText().toString().trim().isEmpty()) ? "0"
                    : tpInput.getText().toString().trim();
            accRisk.summaryTv.setText("SL " + sl + "%  •  TP " + tp + "%  •  " + startTime + "–" + stopTime);
        }
    }

    /**
     * A fixed, non-collapsible card with a number badge and title. It is used only for the Name &
     * Launch step, so it has no summary line and is left out of accordions.
     */
    private LinearLayout stepCard(String number, String title) {
        LinearLayout card = Ui.card(ctx);
        LinearLayout head = Ui.hbox(ctx);
        TextView badge = Ui.text(ctx, number, 11f, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.rounded(ctx, 0xFF3B82F6, 8));
        head.addView(badge, new LinearLayout.LayoutParams(Ui.dp(ctx, 24), Ui.dp(ctx, 24)));
        head.addView(Ui.displayText(ctx, title, 15f, 0xFFF7F9FC, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
        card.addView(head, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));
        return card;
    }

    /**
     * The layout is fixed: label at child 0, chevron at child 1. Callers cast getChildAt(0) to
     * TextView to recolour or rewrite the label, so adding a child before it would break them.
     */
    private LinearLayout selectorTile(String text, Runnable onClick) {
        LinearLayout tile = Ui.hbox(ctx);
        tile.setBackground(Ui.ripple(Ui.rounded(ctx, 0xFF1B2230, 12)));
        tile.setPadding(Ui.dp(ctx, 13), Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12));
        tile.setClickable(true);
        TextView label = Ui.text(ctx, text, 13.5f, 0xFFF7F9FC, true);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tile.addView(Ui.icon(ctx, R.drawable.ic_chevron_down, 0xFF8893A8, 16));
        tile.setOnClickListener(v -> { Ui.haptic(v); onClick.run(); });
        return tile;
    }

    /**
     * Uses decimal numeric input. openIndicatorParamsSheet narrows INT-typed fields to plain
     * numbers afterwards by calling setInputType again.
     */
    private EditText numericField(String hint, String value) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setText(value);
        e.setHintTextColor(0xFF5A657A);
        e.setTextColor(0xFFF7F9FC);
        e.setTextSize(14.5f);
        e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        e.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        return e;
    }

    private LinearLayout addCondButton(String label, Runnable onClick) {
        LinearLayout btn = Ui.hbox(ctx);
        btn.setBackground(Ui.ripple(Ui.rounded(ctx, 0x1E3B82F6, 10)));
        btn.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 9), Ui.dp(ctx, 14), Ui.dp(ctx, 9));
        btn.setClickable(true);
        btn.addView(Ui.icon(ctx, R.drawable.ic_plus, 0xFF3B82F6, 14));
        btn.addView(Ui.text(ctx, label, 12.5f, 0xFF3B82F6, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        btn.setOnClickListener(v -> { Ui.haptic(v); onClick.run(); });
        return btn;
    }

    /**
     * Rebuilds every chip from selectedScrips. The active chip is matched on symbol alone,
     * ignoring case, so ABC on NSE and ABC on BSE are both shown as active. Tapping a chip makes
     * it the active scrip and reloads its quote and candles.
     */
    private void renderScripChips() {
        if (scripChipsWrap == null) return;
        scripChipsWrap.removeAllViews();
        if (selectedScrips.isEmpty()) {
            scripChipsWrap.addView(Ui.text(ctx, "No scrip selected — tap + Add Scrip", 12f, 0xFF5A657A, false));
            return;
        }
        for (int i = 0; i < selectedScrips.size(); i++) {
            ScripItem s = selectedScrips.get(i);
            LinearLayout chip = Ui.hbox(ctx);
            boolean active = s.symbol.equalsIgnoreCase(symbol);
            chip.setBackground(Ui.outlined(ctx, active ? 0x263B82F6 : 0xFF1B2230, active ? 0xFF3B82F6 : 0xFF232C3D, 18));
            chip.setPadding(Ui.dp(ctx, 11), Ui.dp(ctx, 7), Ui.dp(ctx, 8), Ui.dp(ctx, 7));
            TextView t = Ui.text(ctx, s.symbol + " : " + s.exchange, 12f, active ? Color.WHITE : 0xFFCBD3E1, true);
            t.setOnClickListener(v -> {
                Ui.haptic(v);
                symbol = s.symbol;
                symbolExchange = s.exchange;
                updateAssetHeader();
                renderScripChips();
                fetchActiveSymbolQuote();
                loadCandles();
            });
            chip.addView(t);
            // A remove button appears only when more than one scrip is selected, so the chips can
            // never empty the list.
            if (selectedScrips.size() > 1) {
                ImageView x = Ui.icon(ctx, R.drawable.ic_close, 0xFF8893A8, 14);
                x.setPadding(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 2), 0);
                // The captured index is valid because the whole row is rebuilt after every
                // removal, so the indices always match the list. For example, removing index 0
                // from [ABC, XYZ] leaves [XYZ], and if ABC was active, XYZ becomes active.
                final int rm = i;
                x.setOnClickListener(v -> {
                    Ui.haptic(v);
                    selectedScrips.remove(rm);
                    if (!selectedScrips.isEmpty() && s.symbol.equalsIgnoreCase(symbol)) {
                        symbol = selectedScrips.get(0).symbol;
                        symbolExchange = selectedScrips.get(0).exchange;
                        updateAssetHeader();
                        fetchActiveSymbolQuote();
                        loadCandles();
                    }
                    renderScripChips();
                    syncDefaultStrategyName();
                });
                chip.addView(x);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(ctx, 8);
            scripChipsWrap.addView(chip, lp);
        }
        refreshStepSummaries();
    }

    /**
     * Replaces every entry rule with a single preset rule and leaves the exit rules alone. which 0
     * and 1 start from default params and override one value (time_period 9 and 21 for the two
     * sides of preset 0, number 30 for the second side of preset 1). Preset 3 gives its first
     * indicator an empty map instead of the defaults.
     */
    private void applyPreset(int which, boolean show) {
        entryRows.clear();
        ConditionRow r = new ConditionRow();
        if (which == 0) {
            r.ind1Id = "2"; r.ind1Params = StrategyIndicators.defaultParams("2");
            r.ind1Params.put("time_period", "9");
            r.comparator = "ca";
            r.ind2Id = "2"; r.ind2Params = StrategyIndicators.defaultParams("2");
            r.ind2Params.put("time_period", "21");
        } else if (which == 1) {
            r.ind1Id = "14"; r.ind1Params = StrategyIndicators.defaultParams("14");
            r.comparator = "lt";
            r.ind2Id = "53"; r.ind2Params = StrategyIndicators.defaultParams("53");
            r.ind2Params.put("number", "30");
        } else if (which == 2) {
            r.ind1Id = "11"; r.ind1Params = StrategyIndicators.defaultParams("11");
            r.comparator = "ca";
            r.ind2Id = "58"; r.ind2Params = StrategyIndicators.defaultParams("58");
        } else {
            r.ind1Id = "66"; r.ind1Params = new HashMap<>();
            r.comparator = "ht";
            r.ind2Id = "75"; r.ind2Params = StrategyIndicators.defaultParams("75");
        }
        entryRows.add(r);
        // entryContainer is null while build is still running, for example when this is called
        // from initDefaultBuilderState, so rendering and naming wait for build's final pass.
        if (entryContainer != null) {
            renderConditions(true);
            syncDefaultStrategyName();
        }
        if (show) Ui.toast(ctx, "Loaded preset condition — tap any item to customize");
    }

    /**
     * Entry and exit lists are capped at 10 rows each. A new blank row is refused while the last
     * one is incomplete, so at most one incomplete row is ever added at the end.
     */
    private void addConditionRow(boolean isEntry) {
        List<ConditionRow> target = isEntry ? entryRows : exitRows;
        if (target.size() >= 10) {
            Ui.toast(ctx, "Maximum 10 conditions allowed");
            return;
        }
        if (!target.isEmpty()) {
            ConditionRow last = target.get(target.size() - 1);
            if (last.ind1Id.isEmpty() || last.comparator.isEmpty() || last.ind2Id.isEmpty()) {
                Ui.toast(ctx, "Complete the previous condition first");
                return;
            }
        }
        target.add(new ConditionRow());
        renderConditions(isEntry);
    }

    /**
     * Rebuilds every row of one list from scratch. Every edit path (operator toggle, delete, pick,
     * comparator, params) calls this again instead of patching a single view.
     */
    private void renderConditions(boolean isEntry) {
        LinearLayout container = isEntry ? entryContainer : exitContainer;
        if (container == null) return;
        container.removeAllViews();
        List<ConditionRow> rows = isEntry ? entryRows : exitRows;

        if (rows.isEmpty()) {
            container.addView(Ui.text(ctx,
                    isEntry
                            ? "Add at least one Entry condition."
                            : "No custom exit rules yet — Stop Loss & Target Profit will manage exits.",
                    12f, 0xFF5A657A, false));
            refreshStepSummaries();
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            final ConditionRow r = rows.get(i);
            LinearLayout box = Ui.vbox(ctx);
            box.setBackground(Ui.outlined(ctx, 0xFF0E131E, 0xFF232C3D, 14));
            box.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 12));

            LinearLayout top = Ui.hbox(ctx);
            // Rows after the first show a tappable AND/OR toggle and a "Condition n" label. The
            // first row has no operator, because submitStrategy sends an empty one for index 0.
            if (i > 0) {
                TextView op = Ui.text(ctx, r.operator, 11f, Color.WHITE, true);
                op.setBackground(Ui.ripple(Ui.rounded(ctx, 0xFF3B82F6, 8)));
                op.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 4), Ui.dp(ctx, 10), Ui.dp(ctx, 4));
                op.setOnClickListener(v -> {
                    Ui.haptic(v);
                    r.operator = "AND".equals(r.operator) ? "OR" : "AND";
                    renderConditions(isEntry);
                });
                top.addView(op);
                top.addView(Ui.text(ctx, "  Condition " + (i + 1), 11.5f, 0xFF8893A8, true),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            } else {
                top.addView(Ui.text(ctx, isEntry ? "ENTRY RULE 1" : "EXIT RULE 1", 10.5f, 0xFF5A657A, true),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            // The first entry row has no delete button, so a form always keeps at least one entry
            // rule. Every exit row can be deleted. Example: deleting index 1 of [A, B, C] leaves
            // [A, C], and the redraw renumbers C as "Condition 2".
            if (!isEntry || i > 0) {
                ImageView del = Ui.icon(ctx, R.drawable.ic_trash, 0xFFFF3B5C, 16);
                del.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 2), Ui.dp(ctx, 2));
                final int rm = i;
                del.setOnClickListener(v -> {
                    Ui.haptic(v);
                    rows.remove(rm);
                    renderConditions(isEntry);
                });
                top.addView(del);
            }
            box.addView(top, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 9));

            // The edit lambda reads r.ind1Id and r.ind1Params when tapped, not when built, so it
            // always opens the sheet for the indicator currently in the row.
            box.addView(indicatorSelectorRow("Indicator 1", r.ind1Id, r.ind1Params,
                    () -> openIndicatorPickerSheet(r, true, isEntry),
                    () -> openIndicatorParamsSheet(r.ind1Id, r.ind1Params, () -> renderConditions(isEntry))));

            LinearLayout compTile = selectorTile(
                    r.comparator.isEmpty() ? "Select Comparator" : StrategyIndicators.comparatorLabel(r.comparator),
                    () -> openComparatorSheet(r, isEntry));
            // Grey text marks an unset comparator, and the accent colour marks a chosen one.
            if (r.comparator.isEmpty()) {
                ((TextView) compTile.getChildAt(0)).setTextColor(0xFF5A657A);
            } else {
                ((TextView) compTile.getChildAt(0)).setTextColor(0xFF38BDF8);
            }
            box.addView(compTile, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 8));

            box.addView(indicatorSelectorRow("Indicator 2", r.ind2Id, r.ind2Params,
                    () -> openIndicatorPickerSheet(r, false, isEntry),
                    () -> openIndicatorParamsSheet(r.ind2Id, r.ind2Params, () -> renderConditions(isEntry))));

            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.bottomMargin = Ui.dp(ctx, 10);
            container.addView(box, bp);
        }
        refreshStepSummaries();
    }

    /**
     * The value text is whatever StrategyIndicators.formatDisplay returns for the id and params,
     * and is greyed while id is empty. The sliders button appears only when an indicator is chosen
     * and has a field list.
     */
    private View indicatorSelectorRow(String label, String id, Map<String, String> params,
                                      Runnable onPick, Runnable onEdit) {
        LinearLayout row = Ui.hbox(ctx);
        LinearLayout tile = Ui.vbox(ctx);
        tile.setBackground(Ui.ripple(Ui.rounded(ctx, 0xFF1B2230, 11)));
        tile.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 9), Ui.dp(ctx, 12), Ui.dp(ctx, 9));
        tile.setClickable(true);
        tile.addView(Ui.text(ctx, label, 10f, 0xFF5A657A, true));
        TextView value = Ui.text(ctx, StrategyIndicators.formatDisplay(id, params), 13f,
                id.isEmpty() ? 0xFF8893A8 : 0xFFF7F9FC, true);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(value, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        tile.setOnClickListener(v -> { Ui.haptic(v); onPick.run(); });
        row.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (!id.isEmpty() && StrategyIndicators.fieldsFor(id) != null) {
            LinearLayout gear = new LinearLayout(ctx);
            gear.setGravity(Gravity.CENTER);
            gear.setBackground(Ui.ripple(Ui.rounded(ctx, 0x223B82F6, 11)));
            gear.addView(Ui.icon(ctx, R.drawable.ic_sliders, 0xFF3B82F6, 17));
            gear.setOnClickListener(v -> { Ui.haptic(v); onEdit.run(); });
            row.addView(gear, Ui.lpMargins(ctx, Ui.dp(ctx, 42), Ui.dp(ctx, 46), 7, 0, 0, 0));
        }
        return row;
    }

    /**
     * Lists every indicator, filtered by a case-insensitive substring match on name or shortName,
     * and highlights the one that was current when the sheet opened. Picking sets that side of the
     * row to the new id with fresh default params, redraws the rules, refreshes the auto name and,
     * for indicators with fields, opens the params sheet at once.
     */
    private void openIndicatorPickerSheet(ConditionRow row, boolean isFirst, boolean isEntry) {
        LinearLayout head = Ui.vbox(ctx);
        head.addView(Ui.displayText(ctx, isFirst ? "Select Indicator 1" : "Select Indicator 2",
                18f, 0xFFF7F9FC, true));

        LinearLayout searchWrap = Ui.hbox(ctx);
        searchWrap.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        searchWrap.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 2), Ui.dp(ctx, 12), Ui.dp(ctx, 2));
        searchWrap.addView(Ui.icon(ctx, R.drawable.ic_search, 0xFF8893A8, 18));
        EditText search = new EditText(ctx);
        search.setHint("Search 66 indicators (RSI, EMA, MACD, VWAP…)");
        search.setHintTextColor(0xFF5A657A);
        search.setTextColor(0xFFF7F9FC);
        search.setTextSize(13.5f);
        search.setSingleLine(true);
        search.setBackground(null);
        search.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 11), Ui.dp(ctx, 8), Ui.dp(ctx, 11));
        searchWrap.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(searchWrap, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 12));

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = Ui.vbox(ctx);
        scroll.addView(list);
        head.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 370)));

        BottomSheetDialog dialog = Ui.bottomSheet(ctx, head);
        final String currentId = isFirst ? row.ind1Id : row.ind2Id;
        // A one-element array so the render lambda can be created here and also called from the
        // TextWatcher declared below, since a local variable used inside a lambda cannot be
        // reassigned.
        final Runnable[] render = new Runnable[1];
        render[0] = () -> {
            list.removeAllViews();
            String q = search.getText().toString().trim().toLowerCase(Locale.US);
            for (StrategyIndicators.Indicator ind : StrategyIndicators.ALL) {
                if (!q.isEmpty() && !ind.name.toLowerCase(Locale.US).contains(q)
                        && !ind.shortName.toLowerCase(Locale.US).contains(q)) continue;
                LinearLayout r = Ui.hbox(ctx);
                boolean active = ind.id.equals(currentId);
                r.setBackground(active ? Ui.rounded(ctx, 0x223B82F6, 10) : null);
                r.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12));
                r.addView(Ui.text(ctx, ind.name, 13.5f, active ? Color.WHITE : 0xFFF7F9FC, active),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                if (StrategyIndicators.fieldsFor(ind.id) != null) {
                    r.addView(Ui.badge(ctx, "Params", 0xFF8893A8));
                }
                r.setOnClickListener(v -> {
                    Ui.haptic(v);
                    dialog.dismiss();
                    // Each pick starts from a new default map, so params from the indicator that
                    // was there before never carry over.
                    Map<String, String> params = StrategyIndicators.defaultParams(ind.id);
                    if (isFirst) {
                        row.ind1Id = ind.id;
                        row.ind1Params = params;
                    } else {
                        row.ind2Id = ind.id;
                        row.ind2Params = params;
                    }
                    renderConditions(isEntry);
                    syncDefaultStrategyName();
                    if (StrategyIndicators.fieldsFor(ind.id) != null) {
                        // Passes the map that was just stored in the row, so Apply in the params
                        // sheet writes into the row's own parameters.
                        openIndicatorParamsSheet(ind.id,
                                isFirst ? row.ind1Params : row.ind2Params,
                                () -> renderConditions(isEntry));
                    }
                });
                list.addView(r);
                list.addView(Ui.insetDivider(ctx));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { render[0].run(); }
        });
        render[0].run();
        dialog.show();
    }

    /**
     * Shows one input per field of the indicator and returns at once if it has none. Each input
     * starts from the value in params, else the field's default. OHLC fields become a four-way
     * toggle that defaults to "close", and other fields are numeric. Apply writes the results back
     * into the same params map.
     */
    private void openIndicatorParamsSheet(String indId, Map<String, String> params, Runnable onDone) {
        List<StrategyIndicators.FieldDef> fields = StrategyIndicators.fieldsFor(indId);
        if (fields == null || fields.isEmpty()) return;
        StrategyIndicators.Indicator ind = StrategyIndicators.byId(indId);
        LinearLayout head = Ui.vbox(ctx);
        head.addView(Ui.displayText(ctx, ind != null ? ind.shortName + " Parameters" : "Indicator Parameters",
                18f, 0xFFF7F9FC, true));
        if (ind != null) {
            head.addView(Ui.text(ctx, ind.name, 12f, 0xFF8893A8, false),
                    Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 14));
        }

        final Map<String, EditText> inputs = new HashMap<>();
        final Map<String, String> ohlcSel = new HashMap<>();
        for (StrategyIndicators.FieldDef f : fields) {
            String val = params.get(f.attr);
            if (val == null || val.isEmpty()) val = f.defVal;
            head.addView(Ui.text(ctx, f.label + (f.required ? " *" : ""), 12f, 0xFFCBD3E1, true),
                    Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 6));
            if ("OHLC".equals(f.type)) {
                if (val == null || val.isEmpty()) val = "close";
                ohlcSel.put(f.attr, val);
                LinearLayout row = Ui.hbox(ctx);
                final String[] vals = {"open", "high", "low", "close"};
                final String[] labels = {"Open", "High", "Low", "Close"};
                // Filled in during the loop and read only by the click listeners, which run after
                // all four buttons exist, so each toggle can repaint its siblings.
                final TextView[] btns = new TextView[4];
                for (int oi = 0; oi < 4; oi++) {
                    TextView b = Ui.text(ctx, labels[oi], 12.5f,
                            vals[oi].equals(val) ? Color.WHITE : 0xFF8893A8, true);
                    b.setGravity(Gravity.CENTER);
                    b.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
                    b.setBackground(Ui.rounded(ctx, vals[oi].equals(val) ? 0xFF3B82F6 : 0xFF1B2230, 10));
                    final int oidx = oi;
                    b.setOnClickListener(v -> {
                        Ui.haptic(v);
                        ohlcSel.put(f.attr, vals[oidx]);
                        for (int i = 0; i < 4; i++) {
                            boolean on = i == oidx;
                            btns[i].setTextColor(on ? Color.WHITE : 0xFF8893A8);
                            btns[i].setBackground(Ui.rounded(ctx, on ? 0xFF3B82F6 : 0xFF1B2230, 10));
                        }
                    });
                    btns[oi] = b;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    if (oi > 0) lp.leftMargin = Ui.dp(ctx, 6);
                    row.addView(b, lp);
                }
                head.addView(row, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
            } else {
                EditText e = numericField(f.label, val != null ? val : "");
                if ("INT".equals(f.type)) e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                inputs.put(f.attr, e);
                head.addView(e, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
            }
        }
        TextView apply = Ui.primaryButton(ctx, "Apply Parameters");
        head.addView(apply, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        BottomSheetDialog dialog = Ui.bottomSheet(ctx, head);
        apply.setOnClickListener(v -> {
            Ui.haptic(v);
            // Optional fields left blank are not staged, so their old entry in params stays rather
            // than being removed. putAll merges, which also keeps keys that are not among the
            // fields. If a required field is blank, the sheet stays open with a toast.
            final Map<String, String> staged = new HashMap<>();
            for (StrategyIndicators.FieldDef f : fields) {
                if ("OHLC".equals(f.type)) {
                    staged.put(f.attr, ohlcSel.get(f.attr));
                } else {
                    EditText e = inputs.get(f.attr);
                    String val = e != null ? e.getText().toString().trim() : "";
                    // Fields are staged as the loop runs and reach the row only once all are valid,
                    // so a missing required field leaves the row unchanged.
                    if (f.required && val.isEmpty()) {
                        Ui.toast(ctx, "Please enter " + f.label);
                        return;
                    }
                    if (!val.isEmpty()) staged.put(f.attr, val);
                }
            }
            params.putAll(staged);
            dialog.dismiss();
            if (onDone != null) onDone.run();
        });
        dialog.show();
    }

    /**
     * Rows come from COMPARATORS, where column 0 is the stored code and column 1 is the label. The
     * current code gets a check mark, and a pick stores the code, closes the sheet and redraws the
     * rules.
     */
    private void openComparatorSheet(ConditionRow row, boolean isEntry) {
        LinearLayout head = Ui.vbox(ctx);
        head.addView(Ui.displayText(ctx, "Select Comparator", 18f, 0xFFF7F9FC, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
        BottomSheetDialog dialog = Ui.bottomSheet(ctx, head);
        for (String[] c : StrategyIndicators.COMPARATORS) {
            boolean active = c[0].equals(row.comparator);
            LinearLayout r = Ui.hbox(ctx);
            r.setBackground(Ui.ripple(Ui.rounded(ctx, active ? 0x223B82F6 : 0xFF1B2230, 12)));
            r.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14));
            r.addView(Ui.text(ctx, c[1], 14f, active ? Color.WHITE : 0xFFF7F9FC, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (active) r.addView(Ui.icon(ctx, R.drawable.ic_check, 0xFF3B82F6, 18));
            r.setOnClickListener(v -> {
                Ui.haptic(v);
                row.comparator = c[0];
                dialog.dismiss();
                renderConditions(isEntry);
            });
            head.addView(r, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
        }
        dialog.show();
    }

    /**
     * Same layout as the comparator sheet, over CANDLE_TYPES pairs of (code, label). A pick
     * updates candleType and the chart style before closing.
     */
    private void openCandleTypeSheet() {
        LinearLayout head = Ui.vbox(ctx);
        head.addView(Ui.displayText(ctx, "Candle Type", 18f, 0xFFF7F9FC, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
        BottomSheetDialog dialog = Ui.bottomSheet(ctx, head);
        for (String[] c : StrategyIndicators.CANDLE_TYPES) {
            boolean active = c[0].equals(candleType);
            LinearLayout r = Ui.hbox(ctx);
            r.setBackground(Ui.ripple(Ui.rounded(ctx, active ? 0x223B82F6 : 0xFF1B2230, 12)));
            r.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 13), Ui.dp(ctx, 14), Ui.dp(ctx, 13));
            r.addView(Ui.text(ctx, c[1], 14f, active ? Color.WHITE : 0xFFF7F9FC, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (active) r.addView(Ui.icon(ctx, R.drawable.ic_check, 0xFF3B82F6, 18));
            r.setOnClickListener(v -> {
                Ui.haptic(v);
                candleType = c[0];
                syncChartStyleWithCandleType();
                dialog.dismiss();
            });
            head.addView(r, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
        }
        dialog.show();
    }

    /**
     * "LINE" and "AREA" switch the chart to line mode and every other type draws candles. The mode
     * button icon and the candle tile label follow, and each view is null-checked so this can run
     * before build finishes.
     */
    private void syncChartStyleWithCandleType() {
        if (candleTypeValue != null) {
            candleTypeValue.setText(StrategyIndicators.candleTypeLabel(candleType));
        }
        boolean line = "LINE".equals(candleType) || "AREA".equals(candleType);
        if (chart != null) chart.setMode(line ? ChartView.MODE_LINE : ChartView.MODE_CANDLES);
        if (chartModeIcon != null) {
            chartModeIcon.setImageResource(line ? R.drawable.ic_chart : R.drawable.ic_candles);
        }
        refreshStepSummaries();
    }

    /**
     * Opens a 24-hour picker at the current value, falling back to 09:15 or 15:15 if the stored
     * string doesn't split into two numbers. The result is zero-padded, so hour 9 and minute 5
     * become "09:05".
     */
    private void pickTime(boolean isStart) {
        String cur = isStart ? startTime : stopTime;
        int h = isStart ? 9 : 15, m = 15;
        try {
            String[] parts = cur.split(":");
            h = Integer.parseInt(parts[0]);
            m = Integer.parseInt(parts[1]);
        } catch (Exception ignored) { }
        new TimePickerDialog(ctx, (picker, hh, mm) -> {
            String v = String.format(Locale.US, "%02d:%02d", hh, mm);
            if (isStart) {
                startTime = v;
                startTimeVal.setText(v);
            } else {
                stopTime = v;
                stopTimeVal.setText(v);
            }
            refreshStepSummaries();
        }, h, m, true).show();
    }

    /**
     * Assumes the children of tfRow are exactly the interval chips in INTERVALS order, as build
     * adds them, so child i is highlighted when i equals tfIdx.
     */
    private void paintTfChips() {
        for (int i = 0; i < tfRow.getChildCount(); i++) {
            TextView t = (TextView) tfRow.getChildAt(i);
            boolean active = i == tfIdx;
            t.setTextColor(active ? Color.WHITE : 0xFF8893A8);
            t.setBackground(Ui.rounded(ctx, active ? 0xFF3B82F6 : 0xFF1B2230, 9));
        }
        refreshStepSummaries();
    }

    /**
     * Only the chosen option in each pair gets a tinted background; the other's background is
     * cleared to null. Direction uses separate colours for buy and sell, and execution uses one
     * accent for either choice.
     */
    private void paintPositionAndExec() {
        dirBuyBtn.setBackground(isBuy ? Ui.rounded(ctx, 0x2600C875, 9) : null);
        dirBuyBtn.setTextColor(isBuy ? 0xFF00C875 : 0xFF8893A8);
        dirSellBtn.setBackground(!isBuy ? Ui.rounded(ctx, 0x26FF3B5C, 9) : null);
        dirSellBtn.setTextColor(!isBuy ? 0xFFFF3B5C : 0xFF8893A8);

        boolean multi = executeMode == 2;
        execMultiBtn.setBackground(multi ? Ui.rounded(ctx, 0x263B82F6, 9) : null);
        execMultiBtn.setTextColor(multi ? Color.WHITE : 0xFF8893A8);
        execOnceBtn.setBackground(!multi ? Ui.rounded(ctx, 0x263B82F6, 9) : null);
        execOnceBtn.setTextColor(!multi ? Color.WHITE : 0xFF8893A8);
        refreshStepSummaries();
    }

    /**
     * While editing, the badge follows editingMode (a null mode is treated as LIVE). Otherwise it
     * follows Api.accountMode. The background keeps the RGB of the text colour and swaps in alpha
     * 0x22; for example, 0xFF00C875 becomes 0x2200C875.
     */
    private void updateModeBadge() {
        if (modeHintBadge == null) return;
        if (editingStrategyId > 0) {
            String mode = editingMode != null ? editingMode : "LIVE";
            boolean live = "LIVE".equals(mode);
            modeHintBadge.setText(
                    "DRAFTS".equals(mode) ? "EDITING DRAFT" :
                            "PAPER".equals(mode) ? "EDITING PAPER" :
                                    "EDITING LIVE");
            modeHintBadge.setTextColor(live ? 0xFF00C875 : 0xFFF5A623);
            modeHintBadge.setBackground(Ui.rounded(ctx,
                    0x22000000 | (0x00FFFFFF & (live ? 0xFF00C875 : 0xFFF5A623)), 8));
            return;
        }
        boolean live = "LIVE".equals(Api.accountMode(ctx));
        modeHintBadge.setText(live ? "LIVE MODE" : "PAPER MODE");
        modeHintBadge.setTextColor(live ? 0xFF00C875 : 0xFFF5A623);
        modeHintBadge.setBackground(Ui.rounded(ctx,
                0x22000000 | (0x00FFFFFF & (live ? 0xFF00C875 : 0xFFF5A623)), 8));
    }

    /**
     * Sets the captions for the new-strategy and edit cases. When editing a draft, the separate
     * draft button is hidden, because plain Save already updates the draft. resetSubmitButtons
     * calls this to restore captions after a save attempt.
     */
    private void applyActionButtonLabels() {
        if (saveBtn == null || savePlayBtn == null || saveDraftBtn == null) return;
        if (editingStrategyId > 0) {
            if ("DRAFTS".equals(editingMode)) {
                saveBtn.setText("Update Draft");
                savePlayBtn.setText("Deploy & Play");
                saveDraftBtn.setVisibility(View.GONE);
            } else if ("PAPER".equals(editingMode)) {
                saveBtn.setText("Update Paper");
                savePlayBtn.setText("Update & Play");
                saveDraftBtn.setVisibility(View.VISIBLE);
                saveDraftBtn.setText("Move to Draft");
            } else {
                saveBtn.setText("Update Live");
                savePlayBtn.setText("Update & Play");
                saveDraftBtn.setVisibility(View.VISIBLE);
                saveDraftBtn.setText("Move to Draft");
            }
            if (resetBtn != null) resetBtn.setText("Reload Saved");
        } else {
            saveBtn.setText("Save");
            savePlayBtn.setText("Save & Play");
            saveDraftBtn.setVisibility(View.VISIBLE);
            saveDraftBtn.setText("Save as Draft");
            if (resetBtn != null) resetBtn.setText("Reset");
        }
    }

    private TextView resetBtn;

    /**
     * Maps an interval string from a saved strategy to a chip index, after trimming and
     * lower-casing: "1H" becomes "1h", which gives 4. "3min" shares index 1 with 5-minute. null or
     * an unknown value also gives 1.
     */
    private static int intervalIndexFor(String apiInterval) {
        if (apiInterval == null) return 1;
        String s = apiInterval.trim().toLowerCase(Locale.US);
        if (s.equals("1min") || s.equals("1m") || s.equals("1")) return 0;
        if (s.equals("5min") || s.equals("5m") || s.equals("5") || s.equals("3m") || s.equals("3min")) return 1;
        if (s.equals("15min") || s.equals("15m") || s.equals("15")) return 2;
        if (s.equals("30min") || s.equals("30m") || s.equals("30")) return 3;
        if (s.equals("60min") || s.equals("60m") || s.equals("1h") || s.equals("1hr")) return 4;
        if (s.equals("daily") || s.equals("1d") || s.equals("d") || s.equals("day")) return 5;
        return 1;
    }

    /**
     * Whole numbers lose their decimals (10.0 → "10"). Other values are rounded to two places and
     * one trailing zero is cut (1.5 → "1.50" → "1.5", while 1.25 stays "1.25").
     */
    private static String trimNum(double d) {
        if (d == Math.floor(d)) return String.valueOf((long) d);
        String s = String.format(Locale.US, "%.2f", d);
        if (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Copies every key whose value is not blank once trimmed, overwriting any default already
     * there. Values arrive as strings through optString, so numbers such as 14 become "14".
     */
    private static void copyJsonMap(JSONObject src, Map<String, String> dst) {
        if (src == null || dst == null) return;
        java.util.Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String k = it.next();
            String v = src.optString(k, "").trim();
            if (!v.isEmpty()) dst.put(k, v);
        }
    }

    /**
     * Sets the edit state and updates the badge and button captions at once, before the request
     * returns. userEditedName is set to true so the loaded name is never overwritten by
     * auto-naming. If the load fails, it falls back to load(), which only starts quote polling and
     * keeps the current form.
     */
    public void loadForEdit(int strategyId, String modeHint) {
        editingStrategyId = strategyId;
        editingMode = (modeHint == null || modeHint.trim().isEmpty())
                ? "LIVE" : modeHint.trim().toUpperCase(Locale.US);
        editingIsDraft = "DRAFTS".equals(editingMode);

        userEditedName = true;
        updateModeBadge();
        applyActionButtonLabels();

        if (ohlcText != null) ohlcText.setText("Loading saved strategy parameters…");
        Api.getFresh(ctx, "/strategies/" + strategyId + "?mode=" + editingMode,
                (code, o, arr, err) -> {
                    if (code < 200 || code >= 300 || o == null) {
                        Ui.toast(ctx, Api.errorMessage(code, o, "Couldn't load strategy parameters"));
                        load();
                        return;
                    }
                    // The assignment inside optBoolean's default argument always runs, because
                    // Java evaluates arguments first. So editingMode is updated from the
                    // response's "mode" even when "is_draft" is present, and the draft check uses
                    // the new mode.
                    editingIsDraft = o.optBoolean("is_draft",
                            "DRAFTS".equals(editingMode = o.optString("mode", editingMode)
                                    .trim().toUpperCase(Locale.US)));

                    userEditedName = true;
                    if (stratNameInput != null) {
                        stratNameInput.setText(o.optString("strategy_name", ""));
                    }

                    selectedScrips.clear();
                    // Uses resolved_scripts when present. Only if that yields nothing is the
                    // comma-separated "scripts" string parsed instead. Entries with a blank symbol
                    // are skipped, and a blank exchange becomes NSE.
                    org.json.JSONArray rs = o.optJSONArray("resolved_scripts");
                    if (rs != null && rs.length() > 0) {
                        for (int i = 0; i < rs.length(); i++) {
                            JSONObject s = rs.optJSONObject(i);
                            if (s == null) continue;
                            String sSym = s.optString("symbol", "").trim().toUpperCase(Locale.US);
                            String sEx = s.optString("exchange", "NSE").trim().toUpperCase(Locale.US);
                            String id = s.optString("id", "0*" + sEx + "*" + sSym + "*" + sSym).trim();
                            if (sSym.isEmpty()) continue;
                            addScripIfMissing(new ScripItem(id, sSym, sEx.isEmpty() ? "NSE" : sEx));
                        }
                    }
                    if (selectedScrips.isEmpty()) {
                        String csv = o.optString("scripts", "").trim();
                        String[] tok = csv.split(",");
                        for (String t : tok) {
                            t = t.trim();
                            if (t.isEmpty()) continue;
                            // A starred token is split as token*exchange*symbol*exchange_token.
                            // For example, "123*BSE*XYZ*456" gives exchange BSE and symbol XYZ,
                            // and keeps the whole token as the id. Missing parts fall back to NSE
                            // and to the full token as the symbol.
                            if (t.contains("*")) {
                                String[] parts = t.split("\\*");
                                String sEx = parts.length >= 2 && !parts[1].trim().isEmpty()
                                        ? parts[1].trim().toUpperCase(Locale.US) : "NSE";
                                String sSym = parts.length >= 3 && !parts[2].trim().isEmpty()
                                        ? parts[2].trim().toUpperCase(Locale.US) : t.toUpperCase(Locale.US);
                                addScripIfMissing(new ScripItem(t, sSym, sEx));
                            } else {
                                String sSym = t.toUpperCase(Locale.US);
                                addScripIfMissing(new ScripItem("0*NSE*" + sSym + "*" + sSym, sSym, "NSE"));
                            }
                        }
                    }
                    // The first restored scrip becomes the active symbol for the header, the quote
                    // and the candles.
                    if (!selectedScrips.isEmpty()) {
                        symbol = selectedScrips.get(0).symbol;
                        symbolExchange = selectedScrips.get(0).exchange;
                    }

                    tfIdx = intervalIndexFor(o.optString("strategy_interval", "5min"));
                    // Reads candle_type first, then candle_pattern, and accepts the value only if
                    // it appears in CANDLE_TYPES; anything else becomes "CS".
                    String ct = o.optString("candle_type", o.optString("candle_pattern", "CS"))
                            .trim().toUpperCase(Locale.US);
                    boolean validCt = false;
                    for (String[] p : StrategyIndicators.CANDLE_TYPES) {
                        if (p[0].equals(ct)) {
                            validCt = true;
                            break;
                        }
                    }
                    candleType = validCt ? ct : "CS";
                    isBuy = !"SELL".equalsIgnoreCase(o.optString("strategy_position", "BUY").trim());
                    // Quantity is raised to at least 1, and stop loss and target to at least 0.
                    // entry_execute_number 1 means Once, and any other value means Multiple.
                    if (qtyInput != null) qtyInput.setText(trimNum(Math.max(1, o.optDouble("quantity", 1))));
                    executeMode = o.optInt("entry_execute_number", 1) == 1 ? 1 : 2;
                    if (slInput != null) slInput.setText(trimNum(Math.max(0, o.optDouble("stop_loss", 1.5))));
                    if (tpInput != null) tpInput.setText(trimNum(Math.max(0, o.optDouble("target", 3))));

                    String st = o.optString("start_time", "09:15").trim();
                    String sp = o.optString("stop_time", "15:15").trim();
                    startTime = st.isEmpty() ? "09:15" : st;
                    stopTime = sp.isEmpty() ? "15:15" : sp;
                    if (startTimeVal != null) startTimeVal.setText(startTime);
                    if (stopTimeVal != null) stopTimeVal.setText(stopTime);

                    entryRows.clear();
                    exitRows.clear();
                    org.json.JSONArray ind = o.optJSONArray("indicators");
                    if (ind != null) {
                        for (int i = 0; i < ind.length(); i++) {
                            JSONObject it = ind.optJSONObject(i);
                            if (it == null) continue;
                            String id1 = it.optString("indicator_1", "").trim();
                            String cmp = it.optString("comparator", "").trim();
                            String id2 = it.optString("indicator_2", "").trim();
                            if (id1.isEmpty() || cmp.isEmpty() || id2.isEmpty()) continue;

                            ConditionRow row = new ConditionRow();
                            row.ind1Id = id1;
                            row.comparator = cmp;
                            row.ind2Id = id2;
                            String op = it.optString("operator", "AND").trim();
                            row.operator = "OR".equalsIgnoreCase(op) ? "OR" : "AND";
                            row.ind1Params = StrategyIndicators.defaultParams(id1);
                            row.ind2Params = StrategyIndicators.defaultParams(id2);

                            // indicator_params may come as a nested object or as a JSON string.
                            // The string form is parsed only when it starts with "{", and a parse
                            // failure leaves the defaults in place. The "first" and "second" keys
                            // mirror what conditionToJson writes.
                            JSONObject params = it.optJSONObject("indicator_params");
                            if (params == null) {
                                String raw = it.optString("indicator_params", "");
                                if (raw.startsWith("{")) {
                                    try { params = new JSONObject(raw); } catch (Exception ignored) { }
                                }
                            }
                            if (params != null) {
                                copyJsonMap(params.optJSONObject("first"), row.ind1Params);
                                copyJsonMap(params.optJSONObject("second"), row.ind2Params);
                            }

                            // Only "EXIT", in any case, goes to the exit list. A missing or
                            // different condition_type counts as an entry rule.
                            String type = it.optString("condition_type", "ENTRY").trim();
                            if ("EXIT".equalsIgnoreCase(type)) exitRows.add(row);
                            else entryRows.add(row);
                        }
                    }
                    // Makes sure at least one entry rule exists. Since the views exist by now,
                    // this also renders, but userEditedName is already true, so the loaded name
                    // stays.
                    if (entryRows.isEmpty()) applyPreset(0, false);

                    paintTfChips();
                    syncChartStyleWithCandleType();
                    paintPositionAndExec();
                    renderScripChips();
                    renderConditions(true);
                    renderConditions(false);
                    updateModeBadge();
                    applyActionButtonLabels();
                    updateAssetHeader();

                    // Opens every step that has content; the exit step opens only when exit rules
                    // were loaded.
                    if (accScrip != null) accScrip.setExpanded(true, false);
                    if (accPosition != null) accPosition.setExpanded(true, false);
                    if (accEntry != null) accEntry.setExpanded(true, false);
                    if (accExit != null) accExit.setExpanded(!exitRows.isEmpty(), false);
                    if (accRisk != null) accRisk.setExpanded(true, false);
                    refreshStepSummaries();
                    syncExpandAllLabel();

                    // Starts the same polling as load(), because this success path replaces the
                    // call to load().
                    visible = true;
                    fetchActiveSymbolQuote();
                    fetchQuotes(true);
                    poll.removeCallbacks(pollTask);
                    poll.postDelayed(pollTask, 15000);
                });
    }

    /**
     * Builds a name from the first scrip, the short name of entry rule 1's first indicator, and
     * the interval label, for example "ABC <shortName> <label>". It uses "Strategy" when that
     * indicator is unknown or unset.
     */
    private void syncDefaultStrategyName() {
        if (userEditedName || stratNameInput == null) return;
        String s = selectedScrips.isEmpty() ? symbol : selectedScrips.get(0).symbol;
        String ind = "Strategy";
        if (!entryRows.isEmpty() && !entryRows.get(0).ind1Id.isEmpty()) {
            StrategyIndicators.Indicator x = StrategyIndicators.byId(entryRows.get(0).ind1Id);
            if (x != null) ind = x.shortName;
        }
        stratNameInput.setText(s + " " + ind + " " + StrategyIndicators.INTERVALS[tfIdx][1]);
    }

    /**
     * While editing, Reset asks to reload the saved strategy through loadForEdit. For a new
     * strategy it restores every default, reseeds the lists and redraws the whole form.
     */
    private void resetForm() {
        if (editingStrategyId > 0) {
            new AlertDialog.Builder(ctx)
                    .setTitle("Reload saved parameters?")
                    .setMessage("Discard your unsaved edits and restore the saved strategy values?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Reload", (d, w) -> {
                        loadForEdit(editingStrategyId, editingMode);
                        Ui.toast(ctx, "Restored saved parameters");
                    })
                    .show();
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle("Reset strategy form?")
                .setMessage("Clear all custom rules and restore default values?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", (d, w) -> {
                    symbol = "RELIANCE";
                    symbolExchange = "NSE";
                    tfIdx = 1;
                    candleType = "CS";
                    isBuy = true;
                    executeMode = 2;
                    startTime = "09:15";
                    stopTime = "15:15";
                    // Cleared before initDefaultBuilderState so the syncDefaultStrategyName call
                    // below writes a fresh name.
                    userEditedName = false;
                    initDefaultBuilderState();
                    qtyInput.setText("10");
                    slInput.setText("1.5");
                    tpInput.setText("3.0");
                    startTimeVal.setText(startTime);
                    stopTimeVal.setText(stopTime);
                    paintTfChips();
                    syncChartStyleWithCandleType();
                    paintPositionAndExec();
                    renderScripChips();
                    renderConditions(true);
                    renderConditions(false);
                    syncDefaultStrategyName();
                    updateAssetHeader();
                    loadCandles();
                    Ui.toast(ctx, "Strategy form reset");
                })
                .show();
    }

    /**
     * Starts quote polling. removeCallbacks first makes sure repeated load calls never leave two
     * pollTask chains running.
     */
    @Override public void load() {
        visible = true;
        updateModeBadge();
        fetchQuotes(true);
        poll.removeCallbacks(pollTask);
        poll.postDelayed(pollTask, 15000);
    }

    @Override public void onHide() {
        visible = false;
        poll.removeCallbacks(pollTask);
    }

    /**
     * Reschedules itself only while visible, so after onHide the chain stops at its next tick even
     * if a post slipped through.
     */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            fetchQuotes(false);
            poll.postDelayed(this, 15000);
        }
    };

    /**
     * Collects every validation problem into one list, opens each step that has a problem, and
     * shows a single dialog instead of stopping at the first error. parseDoubleSafe returns -1 for
     * blank or non-numeric text, so such fields fail the quantity, stop-loss and target checks.
     */
    private void submitStrategy(boolean run, boolean saveAsDraft) {
        if (saving) return;

        final String name = stratNameInput.getText().toString().trim();
        final double qty = parseDoubleSafe(qtyInput.getText().toString(), -1);
        final double sl = parseDoubleSafe(slInput.getText().toString(), -1);
        final double tp = parseDoubleSafe(tpInput.getText().toString(), -1);

        List<String> missing = new ArrayList<>();
        if (name.isEmpty()) missing.add("Strategy Name");
        if (selectedScrips.isEmpty()) {
            missing.add("At least one Scrip/Instrument");
            if (accScrip != null) accScrip.setExpanded(true, true);
        }
        if (qty <= 0) {
            missing.add("Valid Quantity (> 0)");
            if (accPosition != null) accPosition.setExpanded(true, true);
        }
        if (sl < 0) {
            missing.add("Stop Loss (0 or more)");
            if (accRisk != null) accRisk.setExpanded(true, true);
        }
        if (tp < 0) {
            missing.add("Target Profit (0 or more)");
            if (accRisk != null) accRisk.setExpanded(true, true);
        }

        org.json.JSONArray conditions = new org.json.JSONArray();
        int validEntryCount = 0;
        try {
            // Incomplete rows are skipped instead of rejected. The operator is sent empty for each
            // list's row 0. Only complete entry rows count towards validEntryCount.
            for (int i = 0; i < entryRows.size(); i++) {
                ConditionRow r = entryRows.get(i);
                if (r.ind1Id.isEmpty() || r.comparator.isEmpty() || r.ind2Id.isEmpty()) continue;
                String op = (i == 0) ? "" : r.operator;
                conditions.put(conditionToJson(r, op, "ENTRY"));
                validEntryCount++;
            }
            for (int i = 0; i < exitRows.size(); i++) {
                ConditionRow r = exitRows.get(i);
                if (r.ind1Id.isEmpty() || r.comparator.isEmpty() || r.ind2Id.isEmpty()) continue;
                String op = (i == 0) ? "" : r.operator;
                conditions.put(conditionToJson(r, op, "EXIT"));
            }
        } catch (Exception ignored) { }
        if (validEntryCount == 0) {
            missing.add("At least one complete Entry Condition");
            if (accEntry != null) accEntry.setExpanded(true, true);
        }

        syncExpandAllLabel();
        if (!missing.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            for (String m : missing) msg.append("•  ").append(m).append("\n");
            new AlertDialog.Builder(ctx)
                    .setTitle("Missing Information")
                    .setMessage(msg.toString().trim())
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Examples: for a new strategy, Save & Play starts it in the account mode. Editing a
        // DRAFTS strategy with Save keeps it a draft (asDraft, inactive, working_mode LIVE), while
        // Deploy & Play there leaves draft state and starts it in the account mode. Editing PAPER
        // without drafting keeps working_mode PAPER.
        final boolean isUpdate = editingStrategyId > 0;
        final boolean asDraft = saveAsDraft || (isUpdate && "DRAFTS".equals(editingMode) && !run);
        final boolean startAfter = run && !asDraft;
        final String workingMode = (isUpdate && "PAPER".equals(editingMode) && !asDraft)
                ? "PAPER" : (asDraft ? "LIVE" : Api.accountMode(ctx));

        // Dims all three buttons and changes the caption of the one tapped. The saving flag, not
        // the dimming, is what blocks further taps.
        saving = true;
        saveBtn.setAlpha(0.6f);
        savePlayBtn.setAlpha(0.6f);
        saveDraftBtn.setAlpha(0.6f);
        if (saveAsDraft) saveDraftBtn.setText(isUpdate ? "Moving…" : "Saving Draft…");
        else if (run) savePlayBtn.setText(isUpdate ? "Updating…" : "Starting…");
        else saveBtn.setText(isUpdate ? "Updating…" : "Saving…");

        try {
            org.json.JSONArray scripsArr = new org.json.JSONArray();
            for (ScripItem s : selectedScrips) scripsArr.put(s.id);

            // The candle type is sent under both candle_type and candle_pattern, the two keys
            // loadForEdit reads back. Quantity is sent as a double.
            JSONObject body = new JSONObject()
                    .put("strategy_name", name)
                    .put("scripts", scripsArr)
                    .put("market_segment", "CASH")
                    .put("strategy_interval", StrategyIndicators.INTERVALS[tfIdx][0])
                    .put("candle_type", candleType)
                    .put("candle_pattern", candleType)
                    .put("strategy_position", isBuy ? "BUY" : "SELL")
                    .put("quantity", qty)
                    .put("stop_loss", sl)
                    .put("target", tp)
                    .put("start_time", startTime)
                    .put("stop_time", stopTime)
                    .put("entry_execute_number", executeMode)
                    .put("is_active", asDraft ? false : startAfter)
                    .put("is_draft", asDraft)
                    .put("working_mode", workingMode)
                    .put("conditions", conditions);

            // On success, cached responses are invalidated and the host is told which tab to show:
            // 2 for drafts, 1 for paper, otherwise 0. On failure, the buttons are reset and the
            // server's error message is shown.
            Api.Callback saveCb = (code, resp, arr, err) -> {
                if (code >= 200 && code < 300) {
                    Api.invalidateCache(ctx);
                    String mode = resp != null ? resp.optString("mode", "").toUpperCase(Locale.US) : "";
                    if (asDraft || "DRAFTS".equals(mode)) {
                        finishSubmit(isUpdate ? "Draft updated" : "Saved to Drafts", 2);
                    } else {
                        // the mode reported by the server wins over the requested one
                        if (mode.isEmpty()) mode = workingMode;
                        int tab = "PAPER".equals(mode) ? 1 : 0;
                        if (isUpdate) {
                            finishSubmit(startAfter
                                    ? "Strategy updated & running in " + mode + " mode"
                                    : "Strategy updated in " + mode + " mode", tab);
                        } else {
                            finishSubmit(startAfter
                                    ? "Strategy saved & running in " + mode + " mode"
                                    : "Strategy saved in " + mode + " mode", tab);
                        }
                    }
                } else {
                    resetSubmitButtons();
                    Ui.toast(ctx, Api.errorMessage(code, resp, isUpdate
                            ? "Couldn't update strategy" : "Couldn't save strategy"));
                }
            };

            // An update goes to the strategy's own path with the mode it was loaded under, while a
            // new strategy is posted to the create path.
            if (isUpdate) {
                Api.put(ctx, "/strategies/" + editingStrategyId + "?mode=" + editingMode, body, saveCb);
            } else {
                Api.post(ctx, "/strategies/create", body, saveCb);
            }
        } catch (Exception e) {
            // Reached if building the JSON body throws. The buttons are reset, because no request
            // was made and no callback will run.
            resetSubmitButtons();
            Ui.toast(ctx, "Couldn't submit strategy");
        }
    }

    /**
     * Copies both parameter maps as string values and nests them under "first" and "second" in
     * indicator_params, the same shape loadForEdit parses.
     */
    private JSONObject conditionToJson(ConditionRow r, String op, String type) throws Exception {
        JSONObject f = new JSONObject();
        for (Map.Entry<String, String> e : r.ind1Params.entrySet()) f.put(e.getKey(), e.getValue());
        JSONObject s = new JSONObject();
        for (Map.Entry<String, String> e : r.ind2Params.entrySet()) s.put(e.getKey(), e.getValue());
        JSONObject params = new JSONObject().put("first", f).put("second", s);
        return new JSONObject()
                .put("indicator_1", r.ind1Id)
                .put("comparator", r.comparator)
                .put("indicator_2", r.ind2Id)
                .put("operator", op)
                .put("condition_type", type)
                .put("indicator_params", params);
    }

    /**
     * Turns auto-naming back on and regenerates the default name before telling the host.
     * CreateStrategyActivity and MainActivity each get the tab index, and any other host gets only
     * the toast.
     */
    private void finishSubmit(String message, int tab) {
        resetSubmitButtons();
        userEditedName = false;
        syncDefaultStrategyName();
        Ui.toast(ctx, message);
        if (ctx instanceof CreateStrategyActivity) {
            ((CreateStrategyActivity) ctx).onStrategyCreated(tab);
        } else if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).openStrategiesTab(tab);
        }
    }

    /**
     * Restores the buttons' alpha and the saving flag, and rebuilds the captions from the edit
     * state so progress text such as "Saving…" disappears.
     */
    private void resetSubmitButtons() {
        saving = false;
        saveBtn.setAlpha(1f);
        savePlayBtn.setAlpha(1f);
        saveDraftBtn.setAlpha(1f);
        applyActionButtonLabels();
    }

    /**
     * Returns def for null, blank or unparsable text; for example, "abc" gives def and " 2.5 "
     * gives 2.5.
     */
    private static double parseDoubleSafe(String s, double def) {
        try {
            if (s == null || s.trim().isEmpty()) return def;
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Opens a bottom sheet for finding scrips. With fewer than 2 typed characters it shows the
     * popular list. Longer input waits 220 ms after the last keystroke and then queries the scrip
     * search endpoint. singlePick comes from the asset pill and tells pickScripFromSheet to
     * replace instead of add.
     */
    private void openScripSearchSheet(boolean singlePick) {
        LinearLayout head = Ui.vbox(ctx);
        head.addView(Ui.displayText(ctx, singlePick ? "Select NSE / BSE Scrip" : "Add Strategy Scrip", 18f, 0xFFF7F9FC, true));
        head.addView(Ui.text(ctx, "Search any NSE or BSE instrument from live market database.", 12f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 12));

        LinearLayout searchWrap = Ui.hbox(ctx);
        searchWrap.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        searchWrap.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 2), Ui.dp(ctx, 12), Ui.dp(ctx, 2));
        searchWrap.addView(Ui.icon(ctx, R.drawable.ic_search, 0xFF8893A8, 18));
        EditText search = new EditText(ctx);
        search.setHint("Type 2+ chars (e.g. RELIANCE, NIFTY, TATA…)");
        search.setHintTextColor(0xFF5A657A);
        search.setTextColor(0xFFF7F9FC);
        search.setTextSize(14f);
        search.setSingleLine(true);
        search.setBackground(null);
        search.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 11), Ui.dp(ctx, 8), Ui.dp(ctx, 11));
        searchWrap.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(searchWrap, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = Ui.vbox(ctx);
        scroll.addView(list);
        head.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 360)));

        BottomSheetDialog dialog = Ui.bottomSheet(ctx, head);

        Runnable renderPopular = () -> {
            list.removeAllViews();
            list.addView(Ui.text(ctx, "POPULAR NSE EQUITIES", 10f, 0xFF5A657A, true),
                    Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 2, 0, 6));
            for (int i = 0; i < POPULAR_SYMBOLS.length; i++) {
                final String s = POPULAR_SYMBOLS[i];
                String sector = POPULAR_SECTORS[i];
                // Looks up the live quote under the lower-cased ".ns" key and falls back to
                // BASE_PRICES[i] with zero change when there is no positive price.
                JSONObject q = quotes == null ? null : quotes.optJSONObject(s.toLowerCase(Locale.US) + ".ns");
                double p = q != null && q.optDouble("price", 0) > 0 ? q.optDouble("price") : BASE_PRICES[i];
                double ch = q != null ? q.optDouble("change", 0) : 0;
                ScripItem item = new ScripItem("0*NSE*" + s + "*" + s, s, "NSE");
                list.addView(scripResultRow(item, "NSE  •  " + sector, Ui.inr(p), Ui.pct(ch), Ui.pnlColor(ch),
                        () -> pickScripFromSheet(item, singlePick, dialog)));
                list.addView(Ui.insetDivider(ctx));
            }
        };

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each keystroke cancels the queued search, so only the last text typed within 220
                // ms is sent.
                if (pendingSearch != null) searchDebounce.removeCallbacks(pendingSearch);
                String q = s.toString().trim();
                if (q.length() < 2) {
                    renderPopular.run();
                    return;
                }
                list.removeAllViews();
                list.addView(Ui.emptyState(ctx, "Searching \"" + q.toUpperCase(Locale.US) + "\"…"));
                pendingSearch = () -> {
                    String enc;
                    try {
                        enc = java.net.URLEncoder.encode(q, "UTF-8");
                    } catch (Exception e) {
                        enc = q;
                    }
                    Api.get(ctx, "/strategies/search-scrip?q=" + enc, (code, o, arr, err) -> {
                        // Drops the response if the field no longer holds the text it was sent
                        // for, so a slow reply can't overwrite newer results.
                        if (!q.equals(search.getText().toString().trim())) return;
                        list.removeAllViews();
                        org.json.JSONArray items = o != null ? o.optJSONArray("items") : null;
                        if (items != null && items.length() > 0) {
                            for (int k = 0; k < items.length(); k++) {
                                JSONObject it = items.optJSONObject(k);
                                if (it == null) continue;
                                String sym = it.optString("tradingsymbol", "").trim();
                                String ex = it.optString("exchange", "NSE").trim();
                                String token = it.optString("instrument_token", "0");
                                String exTok = it.optString("exchange_token", "");
                                if (sym.isEmpty()) continue;
                                ScripItem item = new ScripItem(token + "*" + ex + "*" + sym + "*" + exTok, sym, ex);
                                list.addView(scripResultRow(item, ex + "  •  " + it.optString("name", "Instrument"), ex, "", 0xFF8893A8,
                                        () -> pickScripFromSheet(item, singlePick, dialog)));
                                list.addView(Ui.insetDivider(ctx));
                            }
                        } else {
                            // no match: offer the typed text as a custom symbol, optionally followed by NSE/BSE
                            String[] parts = q.toUpperCase(Locale.US).split("\\s+");
                            String rawSym = parts[0];
                            String rawEx = "NSE";
                            if (parts.length > 1 && ("BSE".equals(parts[1]) || "NSE".equals(parts[1]))) {
                                rawEx = parts[1];
                            }
                            ScripItem item = new ScripItem("0*" + rawEx + "*" + rawSym + "*" + rawSym, rawSym, rawEx);
                            list.addView(scripResultRow(item, "Use custom " + rawEx + " symbol", "Add", "", 0xFF3B82F6,
                                    () -> pickScripFromSheet(item, singlePick, dialog)));
                        }
                    });
                };
                searchDebounce.postDelayed(pendingSearch, 220);
            }
        });
        renderPopular.run();
        // Resize mode keeps the list above the keyboard. The sheet opens fully expanded and skips
        // the collapsed state when dragged down.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.show();
    }

    /**
     * Highlights scrips already in selectedScrips, matched on symbol and exchange as in
     * addScripIfMissing. The percent line is drawn only when pctText is non-empty, so search hits
     * show only the exchange on the right.
     */
    private View scripResultRow(ScripItem item, String subtitle, String priceText, String pctText, int pctColor, Runnable onClick) {
        LinearLayout row = Ui.hbox(ctx);
        row.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 11), Ui.dp(ctx, 10), Ui.dp(ctx, 11));
        boolean selected = false;
        for (ScripItem s : selectedScrips) {
            if (s.symbol.equalsIgnoreCase(item.symbol) && s.exchange.equalsIgnoreCase(item.exchange)) {
                selected = true;
                break;
            }
        }
        row.setBackground(selected ? Ui.rounded(ctx, 0x223B82F6, 12) : null);
        row.addView(Ui.avatar(ctx, item.symbol, 34));
        LinearLayout meta = Ui.vbox(ctx);
        meta.addView(Ui.text(ctx, item.symbol, 14f, 0xFFF7F9FC, true));
        TextView sub = Ui.text(ctx, subtitle, 11.5f, 0xFF8893A8, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(sub, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ml.setMargins(Ui.dp(ctx, 11), 0, Ui.dp(ctx, 8), 0);
        row.addView(meta, ml);

        LinearLayout priceCol = Ui.vbox(ctx);
        priceCol.setGravity(Gravity.END);
        TextView p = Ui.text(ctx, priceText, 13f, 0xFFF7F9FC, true);
        p.setGravity(Gravity.END);
        priceCol.addView(p);
        if (pctText != null && !pctText.isEmpty()) {
            TextView c = Ui.text(ctx, pctText, 11.5f, pctColor, true);
            c.setGravity(Gravity.END);
            priceCol.addView(c, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        }
        row.addView(priceCol);
        row.setOnClickListener(v -> {
            Ui.haptic(v);
            onClick.run();
        });
        return row;
    }

    private void pickScripFromSheet(ScripItem item, boolean singlePick, BottomSheetDialog dialog) {
        dialog.dismiss();
        // Single-pick replaces the list only when at most one scrip is selected. With several
        // selected, it adds instead, so a multi-scrip list is never wiped from the asset pill.
        if (singlePick && selectedScrips.size() <= 1) {
            selectedScrips.clear();
            selectedScrips.add(item);
        } else {
            addScripIfMissing(item);
        }
        // The picked scrip always becomes active, with an upper-cased symbol and NSE as the
        // exchange if none is given, and the header, chips, name, quote and candles all follow.
        symbol = item.symbol.toUpperCase(Locale.US);
        symbolExchange = item.exchange != null && !item.exchange.trim().isEmpty()
                ? item.exchange.trim().toUpperCase(Locale.US) : "NSE";
        updateAssetHeader();
        renderScripChips();
        syncDefaultStrategyName();
        fetchActiveSymbolQuote();
        loadCandles();
    }

    /**
     * Requests a fresh quote for the active symbol only, using the suffix for its exchange. symbol
     * is captured, so a reply for a symbol that has since changed is ignored. If the
     * exchange-specific key is missing, it also tries the ".ns" key.
     */
    private void fetchActiveSymbolQuote() {
        String s = symbol;
        String suffix = "BSE".equalsIgnoreCase(symbolExchange) ? ".BO" : ".NS";
        String encoded;
        try { encoded = java.net.URLEncoder.encode(s + suffix, "UTF-8"); }
        catch (Exception e) { encoded = s + suffix; }
        Api.getFresh(ctx, "/udf/ticker-quotes?symbols=" + encoded, (code, o, arr, err) -> {
            if (!s.equals(symbol) || o == null) return;
            JSONObject q = o.optJSONObject((s + suffix).toLowerCase(Locale.US));
            if (q == null) q = o.optJSONObject((s + ".ns").toLowerCase(Locale.US));
            // A missing or non-positive price leaves the header untouched instead of showing 0.
            if (q == null || q.optDouble("price", 0) <= 0) return;
            currentPrice = q.optDouble("price");
            currentChange = q.optDouble("change", 0);
            if (assetPrice != null) assetPrice.setText(Ui.inr(currentPrice));
            if (assetChg != null) {
                assetChg.setText((currentChange >= 0 ? "+" : "")
                        + String.format(Locale.US, "%.2f%%", currentChange));
                assetChg.setTextColor(Ui.pnlColor(currentChange));
            }
        });
    }

    /**
     * Builds one comma-separated request for all popular symbols plus the active one. For example,
     * active XYZ on BSE appends "XYZ.BO", while an active popular symbol on NSE adds nothing.
     * Uri.encode with "," allowed keeps the commas literal.
     */
    private void fetchQuotes(boolean thenCandles) {
        StringBuilder syms = new StringBuilder();
        for (int i = 0; i < POPULAR_SYMBOLS.length; i++) {
            if (i > 0) syms.append(',');
            syms.append(POPULAR_SYMBOLS[i]).append(".NS");
        }
        String suffix = "BSE".equalsIgnoreCase(symbolExchange) ? ".BO" : ".NS";
        String activeSym = symbol + suffix;
        // A whole-entry check on the joined list, so an active symbol already in the popular list
        // is not requested twice.
        if (!("," + syms + ",").contains("," + activeSym + ",")) {
            syms.append(',').append(activeSym);
        }
        Api.get(ctx, "/udf/ticker-quotes?symbols=" + android.net.Uri.encode(syms.toString(), ","), (code, o, arr, err) -> {
            // stopRefresh runs on every reply, failed or not. A null response keeps the previous
            // quotes. With thenCandles, candles load only after the quote reply, so the price is
            // already set.
            stopRefresh();
            if (o != null) {
                quotes = o;
                updateAssetHeader();
            }
            if (thenCandles) loadCandles();
        });
    }

    /**
     * Exact, case-sensitive match against the popular list; any other symbol gets 1000.
     */
    private double basePriceFor(String sym) {
        for (int i = 0; i < POPULAR_SYMBOLS.length; i++) {
            if (POPULAR_SYMBOLS[i].equals(sym)) return BASE_PRICES[i];
        }
        return 1000;
    }

    /**
     * Shows the symbol, its exchange and its first letter as the avatar, then the price. The price
     * comes from the quotes map under the exchange suffix, then under ".ns", and falls back to
     * basePriceFor with zero change when no positive price is found.
     */
    private void updateAssetHeader() {
        if (assetName == null) return;
        assetName.setText(symbol);
        if (assetExch != null) assetExch.setText(" " + symbolExchange);
        assetAvatar.setText(symbol.isEmpty() ? "?" : symbol.substring(0, 1));
        String exSuffix = "BSE".equalsIgnoreCase(symbolExchange) ? ".bo" : ".ns";
        JSONObject q = quotes == null ? null : quotes.optJSONObject(symbol.toLowerCase(Locale.US) + exSuffix);
        if (q == null && quotes != null) q = quotes.optJSONObject(symbol.toLowerCase(Locale.US) + ".ns");
        if (q != null && q.optDouble("price", 0) > 0) {
            currentPrice = q.optDouble("price");
            currentChange = q.optDouble("change", 0);
        } else {
            currentPrice = basePriceFor(symbol);
            currentChange = 0;
        }
        assetPrice.setText(Ui.inr(currentPrice));
        assetChg.setText((currentChange >= 0 ? "+" : "") + String.format(Locale.US, "%.2f%%", currentChange));
        assetChg.setTextColor(Ui.pnlColor(currentChange));
    }

    /**
     * The window is [now − TF_DAYS[tf] days, now] in epoch seconds; for example, tf 0 spans 6 ×
     * 86400 = 518,400 seconds. symbol, exchange and tfIdx are captured so late replies can be
     * recognised and dropped.
     */
    private void loadCandles() {
        ohlcText.setText("Loading " + symbol + " " + StrategyIndicators.INTERVALS[tfIdx][1] + "…");
        final long to = System.currentTimeMillis() / 1000L;
        final int tf = tfIdx;
        final long from = to - TF_DAYS[tf] * 86400L;
        final String sym = symbol;
        final String exchange = symbolExchange;
        final String res = StrategyIndicators.INTERVALS[tf][2];
        String symbolParam;
        try {
            symbolParam = java.net.URLEncoder.encode(exchange + ":" + sym, "UTF-8");
        } catch (Exception e) {
            symbolParam = exchange + ":" + sym;
        }
        final String encoded = symbolParam;
        Api.get(ctx, "/udf/history?symbol=" + encoded + "&resolution=" + res + "&from=" + from + "&to=" + to,
                (code, o, arr, err) -> {
                    // ignore responses for a symbol or timeframe that is no longer selected
                    if (!sym.equals(symbol) || tf != tfIdx) return;
                    if (applyUdfResponse(o)) return;
                    // If the requested resolution returns no usable data, it tries a year of daily
                    // candles. If that also fails, or daily was the original request, a synthetic
                    // series is drawn instead.
                    if (tf != StrategyIndicators.INTERVALS.length - 1) {
                        long f2 = to - 365L * 86400L;
                        Api.get(ctx, "/udf/history?symbol=" + encoded + "&resolution=D&from=" + f2 + "&to=" + to,
                                (c2, o2, a2, e2) -> {
                                    // The symbol and timeframe are rechecked here too, so a daily
                                    // series that arrives after the user moved on is dropped.
                                    if (!sym.equals(symbol) || tf != tfIdx) return;
                                    if (!applyUdfResponse(o2)) renderAnchoredFallback(sym);
                                });
                    } else {
                        renderAnchoredFallback(sym);
                    }
                });
    }

    /**
     * Accepts only status "ok" with open and close arrays and at least 5 closes. It keeps the
     * newest 300 bars; for example, n = 450 gives off = 150 and copies bars 150 to 449. A missing
     * volume becomes 1000, and the last close becomes the header price.
     */
    private boolean applyUdfResponse(JSONObject o) {
        if (o == null || !"ok".equals(o.optString("s"))) return false;
        org.json.JSONArray oa = o.optJSONArray("o");
        org.json.JSONArray ha = o.optJSONArray("h");
        org.json.JSONArray la = o.optJSONArray("l");
        org.json.JSONArray ca = o.optJSONArray("c");
        org.json.JSONArray va = o.optJSONArray("v");
        if (oa == null || ca == null || ca.length() < 5) return false;
        int n = ca.length();
        int keep = Math.min(n, 300);
        int off = n - keep;
        opens = new double[keep];
        highs = new double[keep];
        lows = new double[keep];
        closes = new double[keep];
        volumes = new double[keep];
        for (int i = 0; i < keep; i++) {
            opens[i] = oa.optDouble(i + off);
            highs[i] = ha.optDouble(i + off);
            lows[i] = la.optDouble(i + off);
            closes[i] = ca.optDouble(i + off);
            volumes[i] = va != null ? va.optDouble(i + off, 1000) : 1000;
        }
        currentPrice = closes[keep - 1];
        assetPrice.setText(Ui.inr(currentPrice));
        chart.setCandles(opens, highs, lows, closes, volumes);
        showDefaultOhlc();
        return true;
    }

    /**
     * Draws 180 synthetic candles that end exactly at the current price. The random generator is
     * seeded from the symbol and timeframe, so the same pair always draws the same series.
     * Example: a target of 1000 with 0% change starts at 1000 × (1 − 0.035) = 965.
     */
    private void renderAnchoredFallback(String sym) {
        int count = 180;
        opens = new double[count];
        highs = new double[count];
        lows = new double[count];
        closes = new double[count];
        volumes = new double[count];
        Random rng = new Random(sym.hashCode() + tfIdx * 31L);
        double target = currentPrice > 0 ? currentPrice : basePriceFor(sym);
        double p = target * (1 - (currentChange / 100.0) - 0.035);
        for (int i = 0; i < count; i++) {
            // Each step closes 1/(count + 1 − i) of the remaining gap to the target, plus noise.
            // With a target of 1000 the noise is 4.5, so the random term spans −4.32 to +4.68, and
            // the last bar is set to the target exactly.
            double toTarget = (target - p) / (count + 1 - i);
            double noise = target * 0.0045;
            double c = i == count - 1 ? target : p + toTarget + (rng.nextDouble() - 0.48) * noise * 2;
            opens[i] = p;
            highs[i] = Math.max(p, c) + rng.nextDouble() * noise;
            lows[i] = Math.min(p, c) - rng.nextDouble() * noise;
            closes[i] = c;
            volumes[i] = 5000 + rng.nextInt(15000);
            p = c;
        }
        chart.setCandles(opens, highs, lows, closes, volumes);
        showDefaultOhlc();
    }

    /**
     * Shows the newest candle's O/H/L/C with one decimal, and does nothing while no series is
     * loaded.
     */
    private void showDefaultOhlc() {
        if (closes == null || closes.length <= 0) return;
        int last = closes.length - 1;
        ohlcText.setText(String.format(Locale.US, "%s %s  •  O %.1f  H %.1f  L %.1f  C %.1f",
                symbol, StrategyIndicators.INTERVALS[tfIdx][1],
                opens[last], highs[last], lows[last], closes[last]));
    }

    /**
     * Holds the views of one collapsible step and its open state. expanded must change only
     * through setExpanded, so the body's visibility and the chevron stay in step with it.
     */
    private static final class StepAccordion {
        final LinearLayout card;
        final LinearLayout body;
        final TextView summaryTv;
        final ImageView chevron;
        boolean expanded;

        StepAccordion(LinearLayout card, LinearLayout body, TextView summaryTv,
                      ImageView chevron, boolean expanded) {
            this.card = card;
            this.body = body;
            this.summaryTv = summaryTv;
            this.chevron = chevron;
            this.expanded = expanded;
        }

        /**
         * Hides the body with GONE, so a closed step takes no space. The chevron points up at 180°
         * when open, turning over 180 ms when animated and snapping into place otherwise.
         */
        void setExpanded(boolean open, boolean animate) {
            expanded = open;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            float target = open ? 180f : 0f;
            if (animate) chevron.animate().rotation(target).setDuration(180).start();
            else chevron.setRotation(target);
        }
    }
}
