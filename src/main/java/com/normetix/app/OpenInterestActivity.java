/*
 * Builds an open-interest screen from two backend requests: a per-symbol inspector showing a cash
 * quote, futures and option-chain OI, and a market-wide scanner grouped by buildup tab for the
 * selected expiry. load() first requests the active symbol's detail and, once that reply arrives,
 * requests the overview with the same force flag. The overview JSON is kept in overviewData and
 * re-rendered locally whenever the tab or filter text changes. Each response handler drops replies
 * whose symbol or expiry no longer matches the current selection. Chip, KPI card and scanner taps
 * all route through inspectScrip or selectTab, which repaint the selection styling before content
 * is rendered.
 */
package com.normetix.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Open Interest (OI) Inspector & Buildup Scanner.
 */
public class OpenInterestActivity extends DetailActivity {

    /**
     * EXPIRIES values go into the overview request's expiry parameter, and EXPIRY_LABELS is the
     * parallel display list. Both must keep the same length and order because expiryIdx indexes
     * each of them.
     */
    private static final String[] EXPIRIES = { "NEAR", "NEXT", "FAR" };
    private static final String[] EXPIRY_LABELS = { "Near", "Next", "Far" };
    /**
     * Shortcut chips. paintQuickChips pairs the chip at child index i with QUICK_SCRIPS[i], so the
     * chip row must contain exactly these chips, in this order.
     */
    private static final String[] QUICK_SCRIPS = {
        "NIFTY", "BANKNIFTY", "FINNIFTY", "RELIANCE", "HDFCBANK",
        "TCS", "INFY", "ICICIBANK", "SBIN", "BAJFINANCE"
    };
    /**
     * ALL selects the overview's all_scrips array and PCR selects pcr_list. Every other key is
     * looked up as an array name inside the buildup object. TAB_LABELS is parallel and tabIdx
     * indexes both, and the KPI cards hard-code indices 1, 2, 3 and 5 into this order.
     */
    private static final String[] TAB_KEYS = {
        "ALL", "Long Built Up", "Short Built Up", "Short Covering", "Long Unwinding", "PCR"
    };
    private static final String[] TAB_LABELS = {
        "All F&O", "Long Buildup", "Short Buildup", "Short Covering", "Long Unwinding", "PCR"
    };

    /**
     * Indices into EXPIRIES and TAB_KEYS. Both start at 0, so the Near expiry and the All F&O tab
     * are selected initially.
     */
    private int expiryIdx = 0;
    private int tabIdx = 0;
    /**
     * Holds the cleaned, upper-case form produced by inspectScrip. Response callbacks compare
     * against it to ignore replies for a symbol the user has since replaced.
     */
    private String activeSymbol = "NIFTY";
    private TextView sourceBadge;
    private TextView updatedAtTv;
    private LinearLayout brokerNoticeBox;
    private TextView brokerNoticeTv;
    /**
     * Value TextViews taken out of the KPI cards by child index. loadOverview writes counts and
     * PCR into them.
     */
    private TextView kpiLongVal;
    private TextView kpiShortVal;
    private TextView kpiCoverVal;
    private TextView kpiPcrVal;
    private TextView kpiPcrSub;
    private LinearLayout expiryRow;

    private EditText scripInput;
    private LinearLayout quickChipsRow;
    private LinearLayout inspectorBody;

    private LinearLayout tabsRow;
    private EditText filterInput;
    private LinearLayout scannerList;

    /**
     * Last successful overview response, or null until one arrives; while null, renderScannerList
     * shows only a loading placeholder. A later failed overview does not clear it, so tab and
     * filter changes keep rendering the previous data.
     */
    private JSONObject overviewData = null;
    /**
     * Starts false, so the first load passes refresh=false. load flips it to true, so every later
     * load passes refresh=true through Api.getFresh.
     */
    private boolean forceNextRefresh = false;

    @Override protected String screenTitle() { return "Open Interest (OI)"; }

    /**
     * Creates the static structure once, top to bottom, inside the inherited content container,
     * and keeps references to the views that later callbacks update. inspectorBody and scannerList
     * start with placeholder empty states, which the inspector and scanner renderers replace when
     * data arrives through load.
     */
    @Override 
    protected void buildContent() {
        // Source status badges row
        LinearLayout topBar = Ui.hbox(this);
        // Placeholder text until the first successful overview replaces the text, colour and
        // background with the broker or feed state.
        sourceBadge = Ui.badge(this, "CONNECTING…", 0xFFA78BFA);
        topBar.addView(sourceBadge);
        // A zero-width view with weight 1 takes up the spare width, which pushes updatedAtTv to
        // the right edge.
        topBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        updatedAtTv = Ui.text(this, "Broker API", 11, 0xFF5A657A, false);
        topBar.addView(updatedAtTv);
        content.addView(topBar, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 2, 0, 2, 10));

        // Contract Expiry horizontal picker
        expiryRow = Ui.hbox(this);
        expiryRow.setBackground(Ui.rounded(this, 0xFF131822, 12));
        int pad = Ui.dp(this, 4);
        expiryRow.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < EXPIRY_LABELS.length; i++) {
            final int idx = i;
            String expLabelStr = EXPIRY_LABELS[idx] + " Expiry";
            // The initial styling uses the same colours and background as paintExpirySegs, so the
            // first paint matches later repaints.
            TextView t = Ui.text(this, expLabelStr, 12, (idx == expiryIdx) ? 0xFFFFFFFF : 0xFF8893A8, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            t.setBackground((idx == expiryIdx) ? Ui.rounded(this, 0xFF3B82F6, 9) : null);
            t.setOnClickListener(v -> {
                Ui.haptic(v);
                // Tapping the expiry that is already selected does nothing and sends no request. A
                // change repaints the segments first, then refetches the overview without forcing
                // refresh.
                if (expiryIdx != idx) {
                    expiryIdx = idx;
                    paintExpirySegs();
                    loadOverview(false);
                }
            });
            // Zero width with weight 1 splits the row into three equal segments.
            expiryRow.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(expiryRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        // Broker Authorize Notice (Fallback alert)
        brokerNoticeBox = Ui.hbox(this);
        brokerNoticeBox.setBackground(Ui.outlined(this, 0x1AF5A623, 0x55F5A623, 13));
        brokerNoticeBox.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        // Hidden until an overview reports that the broker is not connected.
        brokerNoticeBox.setVisibility(View.GONE);
        
        brokerNoticeTv = Ui.text(this, "Connect your broker for live per-contract Futures & Option Chain OI.", 11.5f, 0xFFF5A623, false);
        brokerNoticeBox.addView(brokerNoticeTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        
        TextView btnAuth = Ui.text(this, "Connect", 11.5f, 0xFF0A0D14, true);
        btnAuth.setBackground(Ui.rounded(this, 0xFFF5A623, 8));
        btnAuth.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        btnAuth.setOnClickListener(v -> {
            Ui.haptic(v);
            startActivity(new Intent(this, BrokersActivity.class));
        });
        brokerNoticeBox.addView(btnAuth, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
        content.addView(brokerNoticeBox, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        // KPI Dashboard Summary Row
        LinearLayout kpiRow = Ui.hbox(this);
        // kpiCard returns a card whose children are title, value and subtitle at indices 0, 1 and
        // 2, which is why the value TextView is taken with getChildAt(1).
        LinearLayout cLong = kpiCard("Long Buildup", "Price ↑  OI ↑", 0xFF00C875, () -> selectTab(1));
        kpiLongVal = (TextView) cLong.getChildAt(1);
        LinearLayout cShort = kpiCard("Short Buildup", "Price ↓  OI ↑", 0xFFFF3B5C, () -> selectTab(2));
        kpiShortVal = (TextView) cShort.getChildAt(1);
        
        LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p0.rightMargin = Ui.dp(this, 8);
        kpiRow.addView(cLong, p0);
        kpiRow.addView(cShort, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(kpiRow);

        LinearLayout kpiRow2 = Ui.hbox(this);
        // The count shown on this card sums short covering and long unwinding, while a tap opens
        // only tab 3 (Short Covering).
        LinearLayout cCover = kpiCard("Covering / Unwind", "OI Unwinding", 0xFF38BDF8, () -> selectTab(3));
        kpiCoverVal = (TextView) cCover.getChildAt(1);
        // Child 2 is the subtitle line. It is reused to show the scrip count and sentiment once
        // PCR data arrives.
        LinearLayout cPcr = kpiCard("Market Avg PCR", "Broker Put-Call Ratio", 0xFFA78BFA, () -> selectTab(5));
        kpiPcrVal = (TextView) cPcr.getChildAt(1);
        kpiPcrSub = (TextView) cPcr.getChildAt(2);
        
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p1.rightMargin = Ui.dp(this, 8);
        kpiRow2.addView(cCover, p1);
        kpiRow2.addView(cPcr, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(kpiRow2, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 14));

        // Futures & Option Chain Live Inspector Card
        LinearLayout inspectorCard = Ui.card(this);
        inspectorCard.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        
        LinearLayout cardHeader = Ui.hbox(this);
        LinearLayout hCol = Ui.vbox(this);
        hCol.addView(Ui.displayText(this, "Live Scrip OI Inspector", 15.5f, 0xFFF7F9FC, true));
        hCol.addView(Ui.text(this, "Futures & ATM Option Chain via Broker API", 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        cardHeader.addView(hCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        
        TextView btnViewCandles = Ui.text(this, "Chart", 12, 0xFF38BDF8, true);
        btnViewCandles.setBackground(Ui.ripple(Ui.rounded(this, 0x1E38BDF8, 9)));
        btnViewCandles.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        // Opens the chart screen for the symbol the inspector currently holds, passed as the
        // symbol extra.
        btnViewCandles.setOnClickListener(v -> {
            Ui.haptic(v);
            Intent cIntent = new Intent(this, ChartingActivity.class);
            cIntent.putExtra("symbol", activeSymbol);
            startActivity(cIntent);
        });
        cardHeader.addView(btnViewCandles);
        inspectorCard.addView(cardHeader, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // Search input row
        LinearLayout searchRow = Ui.hbox(this);
        scripInput = new EditText(this);
        scripInput.setHint("Scrip (e.g. NIFTY, RELIANCE, TCS)");
        scripInput.setText(activeSymbol);
        scripInput.setHintTextColor(0xFF5A657A);
        scripInput.setTextColor(0xFFF7F9FC);
        scripInput.setTextSize(13.5f);
        scripInput.setSingleLine(true);
        // The capital-characters flag only asks the keyboard for upper case. inspectScrip still
        // upper-cases and strips the text itself.
        scripInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        scripInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        scripInput.setBackground(Ui.rounded(this, 0xFF1B2230, 11));
        scripInput.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        scripInput.setOnEditorActionListener((v, actionId, event) -> {
            // Covers the search and done IME actions, plus a hardware Enter key-down. Returning
            // true marks these as handled, and every other action returns false.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE 
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideSoftKeyboard(scripInput);
                // Typed input forces a fresh fetch. Quick-chip and scanner-card taps pass false
                // instead.
                inspectScrip(scripInput.getText().toString(), true);
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        inputParams.rightMargin = Ui.dp(this, 8);
        searchRow.addView(scripInput, inputParams);
        
        TextView btnFetch = Ui.text(this, "Fetch OI", 12.5f, 0xFFFFFFFF, true);
        btnFetch.setGravity(Gravity.CENTER);
        btnFetch.setBackground(Ui.ripple(Ui.hGradient(this, 0xFF8B5CF6, 0xFF3B82F6, 11)));
        btnFetch.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
        btnFetch.setOnClickListener(v -> {
            Ui.haptic(v);
            hideSoftKeyboard(scripInput);
            inspectScrip(scripInput.getText().toString(), true);
        });
        searchRow.addView(btnFetch);
        inspectorCard.addView(searchRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // Quick chips for common items
        HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        quickChipsRow = Ui.hbox(this);
        for (String scrip : QUICK_SCRIPS) {
            // This initial selection uses exact equals, while paintQuickChips compares ignoring
            // case. The results match because activeSymbol is always upper-case.
            TextView chip = Ui.chip(this, scrip, scrip.equals(activeSymbol));
            chip.setTextSize(11.5f);
            chip.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
            chip.setOnClickListener(v -> {
                Ui.haptic(v);
                hideSoftKeyboard(scripInput);
                // Passes the chip's own text, so inspectScrip overwrites the search box with it.
                inspectScrip(scrip, false);
            });
            LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cParams.rightMargin = Ui.dp(this, 7);
            quickChipsRow.addView(chip, cParams);
        }
        chipsScroll.addView(quickChipsRow);
        inspectorCard.addView(chipsScroll, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        // Inspector Dynamic Loading Space
        inspectorBody = Ui.vbox(this);
        // The placeholder names NIFTY because that is activeSymbol's starting value.
        inspectorBody.addView(Ui.emptyState(this, "Fetching live NIFTY Futures & Option Chain OI…"));
        inspectorCard.addView(inspectorBody);
        
        content.addView(inspectorCard, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));

        // Market-Wide OI Scanner Section
        TextView scannerHead = Ui.text(this, "MARKET-WIDE OI SCANNER", 10.5f, 0xFF5A657A, true);
        content.addView(scannerHead, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 0, 8));

        // Scan tabs selector
        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsRow = Ui.hbox(this);
        for (int i = 0; i < TAB_LABELS.length; i++) {
            final int idx = i;
            TextView tabView = Ui.chip(this, TAB_LABELS[idx], idx == tabIdx);
            tabView.setTextSize(12);
            // Tab taps only re-filter the stored overview; no network request is made.
            tabView.setOnClickListener(v -> {
                Ui.haptic(v);
                selectTab(idx);
            });
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabParams.rightMargin = Ui.dp(this, 7);
            tabsRow.addView(tabView, tabParams);
        }
        tabsScroll.addView(tabsRow);
        content.addView(tabsScroll, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // Filter query input
        filterInput = new EditText(this);
        filterInput.setHint("Filter F&O scrips…");
        filterInput.setHintTextColor(0xFF5A657A);
        filterInput.setTextColor(0xFFF7F9FC);
        filterInput.setTextSize(13);
        filterInput.setSingleLine(true);
        filterInput.setBackground(Ui.outlined(this, 0xFF131822, 0xFF232C3D, 12));
        filterInput.setPadding(Ui.dp(this, 13), Ui.dp(this, 10), Ui.dp(this, 13), Ui.dp(this, 10));
        // Every text change rebuilds the scanner list from overviewData, so filtering is local and
        // needs no request. The before and after callbacks are left empty.
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                renderScannerList();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        content.addView(filterInput, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // Scanner list holder
        scannerList = Ui.vbox(this);
        // Placeholder until the first overview reply is rendered.
        scannerList.addView(Ui.emptyState(this, "Loading market-wide Open Interest…"));
        content.addView(scannerList);
    }

    /**
     * Creates a clickable summary card with three children in order: the title, a value TextView
     * starting as --, and a single-line ellipsized subtitle. Callers rely on that order to fetch
     * the value at index 1 and the subtitle at index 2. A tap gives haptic feedback and then runs
     * the callback, which this screen uses to switch scanner tabs.
     */
    private LinearLayout kpiCard(String title, String subtitle, int valColor, Runnable callback) {
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.ripple(Ui.outlined(this, 0xFF131822, 0xFF232C3D, 14)));
        card.setPadding(Ui.dp(this, 13), Ui.dp(this, 12), Ui.dp(this, 13), Ui.dp(this, 11));
        card.setClickable(true);
        
        card.addView(Ui.text(this, title, 11, 0xFF8893A8, true));
        card.addView(Ui.text(this, "--", 18, valColor, true),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 2));
        TextView desc = Ui.text(this, subtitle, 10.5f, 0xFF5A657A, false);
        desc.setSingleLine(true);
        desc.setEllipsize(android.text.TextUtils.TruncateAt.END);
        card.addView(desc);
        
        card.setOnClickListener(v -> {
            Ui.haptic(v);
            callback.run();
        });
        return card;
    }

    /**
     * Re-styles every expiry segment so that only the one at expiryIdx gets the highlight text
     * colour and rounded background; the others lose their background. Assumes expiryRow holds
     * only those TextViews, in EXPIRY_LABELS order.
     */
    private void paintExpirySegs() {
        for (int i = 0; i < expiryRow.getChildCount(); i++) {
            TextView child = (TextView) expiryRow.getChildAt(i);
            boolean sel = i == expiryIdx;
            child.setTextColor(sel ? 0xFFFFFFFF : 0xFF8893A8);
            child.setBackground(sel ? Ui.rounded(this, 0xFF3B82F6, 9) : null);
        }
    }

    /**
     * Highlights the chip whose QUICK_SCRIPS entry matches activeSymbol ignoring case, and resets
     * the rest. A symbol outside the quick list, such as WIPRO, leaves every chip unselected.
     * Child i is assumed to be QUICK_SCRIPS[i].
     */
    private void paintQuickChips() {
        for (int i = 0; i < quickChipsRow.getChildCount(); i++) {
            TextView child = (TextView) quickChipsRow.getChildAt(i);
            boolean sel = QUICK_SCRIPS[i].equalsIgnoreCase(activeSymbol);
            child.setTextColor(sel ? 0xFFFFFFFF : 0xFF8893A8);
            child.setBackground(Ui.rounded(this, sel ? 0xFF8B5CF6 : 0xFF1B2230, 20));
        }
    }

    /**
     * Stores the chosen tab and repaints every tab chip so only index idx looks selected. It then
     * re-renders the scanner from the cached overview. Tab taps and KPI card taps both use it.
     */
    private void selectTab(int idx) {
        tabIdx = idx;
        for (int i = 0; i < tabsRow.getChildCount(); i++) {
            TextView child = (TextView) tabsRow.getChildAt(i);
            boolean sel = i == tabIdx;
            child.setTextColor(sel ? 0xFFFFFFFF : 0xFF8893A8);
            child.setBackground(Ui.rounded(this, sel ? 0xFF3B82F6 : 0xFF1B2230, 20));
        }
        renderScannerList();
    }

    /**
     * Refreshes the whole screen in sequence rather than in parallel. It requests the active
     * symbol first, and that request's callback then requests the overview with the same force
     * flag. The overview runs whether the symbol request succeeded, failed or turned stale,
     * because the chain callback fires before those checks. Only the overview callback stops the
     * pull-to-refresh spinner.
     */
    @Override 
    protected void load() {
        // Read before it is overwritten, so the first call uses false and every later call uses
        // true.
        boolean force = forceNextRefresh;
        forceNextRefresh = true; // Next calls default to forcing refresh
        
        // Inspect the active symbol first, then fetch overview data
        inspectScrip(activeSymbol, force, () -> loadOverview(force));
    }

    /**
     * Requests the market-wide overview for the selected expiry, then paints the source badge,
     * broker notice, timestamp, KPI cards and scanner list from the reply. When force is true it
     * uses Api.getFresh with refresh=true; otherwise it uses Api.get with refresh=false.
     */
    private void loadOverview(boolean force) {
        // Captured once so the callback can tell whether the user switched expiry while this
        // request was in flight.
        String expiry = EXPIRIES[expiryIdx];
        String endpoint = "/open-interest/overview?expiry=" + expiry + "&refresh=" + (force ? "true" : "false");
        
        Api.Callback cb = (status, data, arr, err) -> {
            // The spinner is cleared before the staleness check, so it stops even when the reply
            // is then discarded.
            refresh.setRefreshing(false);
            // Drops a reply for an expiry that is no longer selected. For example, after tapping
            // Next and then Far quickly, a late reply for NEXT is ignored and only the FAR reply
            // is rendered.
            if (!expiry.equals(EXPIRIES[expiryIdx])) return;
            
            // A status outside 200–299, a missing body, or a success flag that is false or absent
            // counts as failure. Only the scanner shows the error; the badge, KPIs and
            // overviewData keep their previous values.
            if (status < 200 || status >= 300 || data == null || !data.optBoolean("success")) {
                scannerList.removeAllViews();
                scannerList.addView(Ui.emptyState(this, "Couldn't load Open Interest overview.\nPull down to retry."));
                return;
            }
            
            overviewData = data;
            boolean brokerConnected = data.optBoolean("broker_connected", false);
            String bName = data.optString("broker_name", "Broker");
            // The -1 default marks the latency as unknown. The label below appends it only when it
            // is positive.
            double ms = data.optDouble("latency_ms", -1);
            
            if (brokerConnected) {
                // Example: broker_name "demo" with latency_ms 142.6 gives "DEMO LIVE • 143ms", and
                // with latency 0 or missing it is just "DEMO LIVE". Locale.US keeps upper-casing
                // independent of the device language.
                String label = bName.toUpperCase(Locale.US) + " LIVE" + (ms > 0 ? (" • " + Math.round(ms) + "ms") : "");
                sourceBadge.setText(label);
                sourceBadge.setTextColor(0xFF00C875);
                sourceBadge.setBackground(Ui.rounded(this, 0x2200C875, 8));
                brokerNoticeBox.setVisibility(View.GONE);
            } else {
                // Labeled fallback
                sourceBadge.setText("NSE DERIVATIVES FEED");
                sourceBadge.setTextColor(0xFFF5A623);
                sourceBadge.setBackground(Ui.rounded(this, 0x22F5A623, 8));
                // broker_error decides the notice text. When it is empty the generic connect
                // prompt is shown; otherwise the broker name and its error appear next to the
                // fallback note.
                String bErr = data.optString("broker_error", "").trim();
                brokerNoticeTv.setText(bErr.isEmpty()
                        ? "Connect your broker (e.g. Angel One) for live per-contract Futures & Option Chain OI."
                        : "Broker notice (" + bName + "): " + bErr + ". Showing live NSE OI feed.");
                brokerNoticeBox.setVisibility(View.VISIBLE);
            }
            
            updatedAtTv.setText(data.optString("as_of_ist", ""));
            
            // Apply summary parameters
            JSONObject summary = data.optJSONObject("summary");
            // When summary is absent, the KPI cards keep whatever they showed before, initially
            // --.
            if (summary != null) {
                kpiLongVal.setText(summary.optInt("long_buildup_count", 0) + " Scrips");
                kpiShortVal.setText(summary.optInt("short_buildup_count", 0) + " Scrips");
                // Example: short_covering_count 4 and long_unwinding_count 3 display as "7
                // Scrips".
                int covCount = summary.optInt("short_covering_count", 0) + summary.optInt("long_unwinding_count", 0);
                kpiCoverVal.setText(covCount + " Scrips");
                
                // isNull is true for both a JSON null and a missing key, so either case shows --
                // and the connect hint rather than a ratio of 0.00.
                if (!summary.isNull("market_avg_pcr")) {
                    double pcr = summary.optDouble("market_avg_pcr", 0.0);
                    kpiPcrVal.setText(String.format(Locale.US, "%.2f", pcr));
                    int scrips = summary.optInt("total_pcr_scrips", 0);
                    // A ratio of 1.0 or above is Bullish, 0.7 or below is Bearish, and anything
                    // between is Neutral. For example, pcr 0.85 with 120 scrips shows "0.85" over
                    // "120 scrips • Neutral".
                    String mood = pcr >= 1.0 ? "Bullish" : (pcr <= 0.7 ? "Bearish" : "Neutral");
                    kpiPcrSub.setText(scrips + " scrips • " + mood);
                } else {
                    kpiPcrVal.setText("--");
                    kpiPcrSub.setText("Connect broker for PCR");
                }
            }
            
            // Rendered after overviewData is replaced, so the current tab and filter apply to the
            // new data.
            renderScannerList();
        };
        
        if (force) Api.getFresh(this, endpoint, cb);
        else Api.get(this, endpoint, cb);
    }

    /**
     * Overload for taps and manual fetches that need no follow-up callback.
     */
    private void inspectScrip(String query, boolean force) {
        inspectScrip(query, force, null);
    }

    /**
     * Normalises the query and makes it the active symbol, then syncs the search box and chips,
     * shows a loading placeholder and requests that symbol's OI detail. When chainCallback is
     * given, it runs on every reply before the staleness and error checks; load uses this to
     * request the overview after this request finishes.
     */
    private void inspectScrip(String query, boolean force, Runnable chainCallback) {
        // Trims, upper-cases and keeps only A–Z, digits, & and -. For example, " bank nifty "
        // becomes "BANKNIFTY" and "m&m" becomes "M&M". Null input falls back to NIFTY.
        String cleaned = query == null ? "NIFTY" : query.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9&-]", "");
        // Input made entirely of stripped characters, such as "..." or only spaces, also falls
        // back to NIFTY.
        if (cleaned.isEmpty()) cleaned = "NIFTY";
        activeSymbol = cleaned;

        // Rewrites the box only when its normalised text differs. Fetching after typing "tcs"
        // turns the box into "TCS", while a box already reading TCS is left untouched.
        if (scripInput != null && !cleaned.equals(scripInput.getText().toString().trim().toUpperCase(Locale.US))) {
            scripInput.setText(cleaned);
        }
        paintQuickChips();

        // The previous inspector content is removed at once, so an old result never stays on
        // screen under the new symbol.
        inspectorBody.removeAllViews();
        inspectorBody.addView(Ui.emptyState(this, "Fetching live OI for " + cleaned + " from Broker API…"));

        String encodedSymbol = cleaned;
        try {
            // Encoding stops symbols such as M&M from splitting the query string, because &
            // becomes %26. UTF-8 is a charset every Java runtime supports, so the catch only
            // satisfies the checked exception and keeps the raw text as a fallback.
            encodedSymbol = java.net.URLEncoder.encode(cleaned, "UTF-8");
        } catch (Exception ignored) {}
        String path = "/open-interest/scrip?symbol=" + encodedSymbol 
                    + "&refresh=" + (force ? "true" : "false");

        final String expectedSymbol = cleaned;
        Api.Callback cb = (status, data, arr, err) -> {
            if (chainCallback != null) {
                chainCallback.run();
            }
            // Drops replies for a symbol the user has since replaced, so only the latest inspect
            // renders. By this point the chain callback has already run.
            if (!expectedSymbol.equals(activeSymbol)) return;
            inspectorBody.removeAllViews();
            // Uses the same failure rule as the overview: a status outside 200–299, a missing
            // body, or success not true.
            if (status < 200 || status >= 300 || data == null || !data.optBoolean("success")) {
                inspectorBody.addView(Ui.emptyState(this, "Couldn't load OI for " + expectedSymbol + ".\nTap Fetch OI to retry."));
                return;
            }
            renderInspectorData(data);
        };
        
        // The force flag is mapped the same way as in loadOverview: getFresh with refresh=true, or
        // get with refresh=false.
        if (force) Api.getFresh(this, path, cb);
        else Api.get(this, path, cb);
    }

    // Renders Live Inspector details (Spot LTP, futures, calls, puts)
    private void renderInspectorData(JSONObject data) {
        // Picks one of three layouts. It draws a single quote row when cash_quote exists, the
        // futures and option-chain view when the broker is connected and at least one of those
        // arrays has entries, and otherwise the NSE summary or an empty state. An optional note
        // box is placed above whichever layout is drawn.
        boolean brokerConnected = data.optBoolean("broker_connected", false);
        String symbol = data.optString("symbol", activeSymbol);
        String noteText = data.optString("note", "").trim();

        // Also skips the literal text null, so a note that arrives as null is not shown.
        if (!noteText.isEmpty() && !"null".equalsIgnoreCase(noteText)) {
            LinearLayout noteBox = Ui.vbox(this);
            noteBox.setBackground(Ui.outlined(this, 0x18F5A623, 0x44F5A623, 11));
            noteBox.setPadding(Ui.dp(this, 11), Ui.dp(this, 9), Ui.dp(this, 11), Ui.dp(this, 9));

            TextView noteTv = Ui.text(this, noteText, 11.5f, 0xFFF5A623, false);
            noteBox.addView(noteTv);

            // The retry button appears only when the broker is not connected. It re-inspects this
            // same symbol with a forced refresh.
            if (!brokerConnected) {
                TextView reconnectBtn = Ui.text(this, "Retry Broker API", 11.5f, 0xFF0A0D14, true);
                reconnectBtn.setBackground(Ui.rounded(this, 0xFFF5A623, 8));
                reconnectBtn.setPadding(Ui.dp(this, 11), Ui.dp(this, 6), Ui.dp(this, 11), Ui.dp(this, 6));
                reconnectBtn.setOnClickListener(v -> {
                    Ui.haptic(v);
                    inspectScrip(symbol, true);
                });
                noteBox.addView(reconnectBtn, Ui.lpMargins(this,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 8, 0, 0));
            }
            inspectorBody.addView(noteBox, Ui.lpMargins(this,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0, 0, 0, 10));
        }

        // Render direct cash underlying stock quote (if any)
        JSONObject cashQuote = data.optJSONObject("cash_quote");
        // Cash quotes return early, so they get no header, source badge or expiry text.
        if (cashQuote != null) {
            double ltp = cashQuote.optDouble("ltp", 0);
            double pctChange = cashQuote.optDouble("percentChange", 0);
            
            LinearLayout spotRow = Ui.hbox(this);
            spotRow.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
            spotRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
            
            miniKv(spotRow, cashQuote.optString("exchange", "NSE") + ":" + cashQuote.optString("tradingSymbol", symbol), 
                    Ui.inr(ltp) + " (" + Ui.pct(pctChange) + ")", Ui.pnlColor(pctChange));
            miniKv(spotRow, "Volume", fmtInt(cashQuote.optLong("tradeVolume", 0)), 0xFFF7F9FC);
            inspectorBody.addView(spotRow);
            return; // Cash item, no Futures/Chains
        }

        JSONArray futures = data.optJSONArray("futures");
        JSONArray optionChain = data.optJSONArray("option_chain");
        // Requires a connected broker as well as data, so futures or chain arrays sent without a
        // connection still fall through to the NSE summary branch.
        boolean hasFnO = brokerConnected && ((futures != null && futures.length() > 0) || (optionChain != null && optionChain.length() > 0));

        // Inspector Header
        LinearLayout insHead = Ui.hbox(this);
        insHead.addView(Ui.text(this, symbol, 14.5f, 0xFFF7F9FC, true));
        
        // When connected, the badge shows broker_name followed by LIVE; otherwise it shows a fixed
        // feed label.
        TextView srcBadge = Ui.badge(this, brokerConnected ? (data.optString("broker_name", "BROKER") + " LIVE") : "NSE FEED",
                                    brokerConnected ? 0xFF00C875 : 0xFFF5A623);
        insHead.addView(srcBadge, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
                
        // A spacer pushes the optional expiry text to the right end of the header.
        insHead.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        String expText = data.optString("near_expiry", "");
        if (!expText.isEmpty()) {
            insHead.addView(Ui.text(this, "Exp " + expText, 11, 0xFF8893A8, true));
        }
        inspectorBody.addView(insHead, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        if (hasFnO) {
            // Underlying Spot & Futures
            LinearLayout ltpRow = Ui.hbox(this);
            ltpRow.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
            ltpRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            miniKv(ltpRow, "Spot / Near Fut", Ui.inr(data.optDouble("spot_ltp", 0)), 0xFFF7F9FC);
            miniKv(ltpRow, "Total Futures OI", fmtCompact(data.optDouble("total_futures_oi", 0)), 0xFF38BDF8);
            inspectorBody.addView(ltpRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));

            // Option chain summary row
            LinearLayout optSummary = Ui.hbox(this);
            optSummary.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
            optSummary.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            // isNull also covers a missing key, so an absent PCR shows -- rather than 0.00.
            miniKv(optSummary, "Option Chain PCR", data.isNull("option_chain_pcr") ? "--" : 
                    String.format(Locale.US, "%.2f", data.optDouble("option_chain_pcr", 0)), 0xFFA78BFA);
            // Support is the strike with the largest put OI and resistance the strike with the
            // largest call OI. Each is cast to long and comma-grouped; for example, 22450.0
            // becomes "S:22,450".
            miniKv(optSummary, "Support / Resistance", 
                    "S:" + (data.isNull("max_put_oi_strike") ? "--" : fmtInt((long) data.optDouble("max_put_oi_strike", 0))) + 
                    " / R:" + (data.isNull("max_call_oi_strike") ? "--" : fmtInt((long) data.optDouble("max_call_oi_strike", 0))), 0xFF00C875);
            inspectorBody.addView(optSummary, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

            // Render active futures list
            if (futures != null && futures.length() > 0) {
                inspectorBody.addView(Ui.text(this, "ACTIVE FUTURES CONTRACTS", 10.5f, 0xFF5A657A, true),
                        Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 2, 0, 0, 6));
                for (int i = 0; i < futures.length(); i++) {
                    JSONObject f = futures.optJSONObject(i);
                    // Entries that are not JSON objects are skipped rather than drawn as blank
                    // rows.
                    if (f == null) continue;
                    LinearLayout fRow = Ui.hbox(this);
                    fRow.setBackground(Ui.outlined(this, 0xFF0E131E, 0xFF232C3D, 11));
                    fRow.setPadding(Ui.dp(this, 11), Ui.dp(this, 9), Ui.dp(this, 11), Ui.dp(this, 9));
                    
                    LinearLayout col1 = Ui.vbox(this);
                    col1.addView(Ui.text(this, f.optString("tradingSymbol", "-"), 12.5f, 0xFFF7F9FC, true));
                    double fpc = f.optDouble("percentChange", 0.0);
                    col1.addView(Ui.text(this, Ui.inr(f.optDouble("ltp", 0)) + "  (" + Ui.pct(fpc) + ")", 11.5f, Ui.pnlColor(fpc), true),
                            Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
                    fRow.addView(col1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    
                    // OI column
                    LinearLayout col2 = Ui.vbox(this);
                    col2.setGravity(Gravity.END);
                    TextView oiTv = Ui.text(this, "OI " + fmtCompact(f.optDouble("openInterest", 0.0)), 12.5f, 0xFF38BDF8, true);
                    oiTv.setGravity(Gravity.END);
                    col2.addView(oiTv);
                    
                    TextView volTv = Ui.text(this, "Vol " + fmtCompact(f.optDouble("tradeVolume", 0.0)), 10.5f, 0xFF8893A8, false);
                    volTv.setGravity(Gravity.END);
                    col2.addView(volTv, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
                    fRow.addView(col2);
                    
                    inspectorBody.addView(fRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));
                }
            }

            // Option Chain listing
            if (optionChain != null && optionChain.length() > 0) {
                LinearLayout chainLabelRow = Ui.hbox(this);
                chainLabelRow.addView(Ui.text(this, "OPTION CHAIN OI (" + data.optString("near_expiry", "") + ")", 10.5f, 0xFF5A657A, true),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                chainLabelRow.addView(Ui.text(this, "CE " + fmtCompact(data.optDouble("total_call_oi", 0.0)) + "  •  PE " + fmtCompact(data.optDouble("total_put_oi", 0.0)), 10.5f, 0xFF8893A8, true));
                inspectorBody.addView(chainLabelRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 2, 8, 2, 6));

                // Option headers row
                LinearLayout optHead = Ui.hbox(this);
                optHead.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
                optHead.setBackground(Ui.rounded(this, 0xFF1B2230, 8));
                // The column weights 1.15, 0.85, 1, 0.85 and 1.15 sum to 5 and are repeated for
                // every data row, so headers and cells line up. The strike column takes one fifth
                // of the width.
                optHead.addView(colText("CALL OI", 10f, 0xFFFF3B5C, Gravity.START), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));
                optHead.addView(colText("CE LTP", 10f, 0xFF8893A8, Gravity.END), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f));
                optHead.addView(colText("STRIKE", 10f, 0xFFF7F9FC, Gravity.CENTER), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                optHead.addView(colText("PE LTP", 10f, 0xFF8893A8, Gravity.START), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f));
                optHead.addView(colText("PUT OI", 10f, 0xFF00C875, Gravity.END), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));
                inspectorBody.addView(optHead, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 4));

                // Calculate MAX OI to calibrate visual OI bars
                long optMaxOi = 1;
                // This first pass finds the largest OI across both calls and puts, so every bar in
                // the chain shares one scale. Starting at 1 keeps oiBar's divisor positive even
                // when every OI is zero.
                for (int k = 0; k < optionChain.length(); k++) {
                    JSONObject row = optionChain.optJSONObject(k);
                    if (row == null) continue;
                    JSONObject ce = row.optJSONObject("ce");
                    JSONObject pe = row.optJSONObject("pe");
                    if (ce != null) optMaxOi = Math.max(optMaxOi, ce.optLong("openInterest", 0));
                    if (pe != null) optMaxOi = Math.max(optMaxOi, pe.optLong("openInterest", 0));
                }

                // Draw options rows
                for (int i = 0; i < optionChain.length(); i++) {
                    // This second pass draws one row per strike. A missing ce or pe side shows 0
                    // OI and -- for its LTP.
                    JSONObject row = optionChain.optJSONObject(i);
                    if (row == null) continue;
                    // is_atm comes from the server; the client never compares strikes with the
                    // spot price.
                    boolean isATM = row.optBoolean("is_atm", false);
                    double strike = row.optDouble("strike", 0);
                    JSONObject ce = row.optJSONObject("ce");
                    JSONObject pe = row.optJSONObject("pe");
                    
                    long ceOi = (ce != null) ? ce.optLong("openInterest", 0) : 0;
                    long peOi = (pe != null) ? pe.optLong("openInterest", 0) : 0;
                    
                    LinearLayout tr = Ui.hbox(this);
                    tr.setPadding(Ui.dp(this, 8), Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 7));
                    // The ATM row is outlined so it stands out; other rows get no background.
                    if (isATM) {
                        tr.setBackground(Ui.outlined(this, 0x248B5CF6, 0x668B5CF6, 8));
                    }

                    // Col 1: CE OI + OI bar
                    LinearLayout colCeOi = Ui.vbox(this);
                    colCeOi.addView(colText(fmtCompact(ceOi), 11f, 0xFFF87171, Gravity.START));
                    View ceBar = oiBar(ceOi, optMaxOi, 0xFFEF4444);
                    colCeOi.addView(ceBar, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                            Ui.dp(this, 4), 0, 3, Ui.dp(this, 4), 0));
                    tr.addView(colCeOi, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));

                    // Col 2: CE LTP
                    TextView ceLtp = colText(ce != null ? fmtPrice(ce.optDouble("ltp", 0)) : "--", 11f, 0xFFCBD3E1, Gravity.END);
                    tr.addView(ceLtp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f));

                    // Col 3: Strike center
                    TextView strikeTv = colText(fmtInt((long) strike) + (isATM ? "\nATM" : ""), isATM ? 11.5f : 11f, 
                            isATM ? 0xFFC4B5FD : 0xFFF7F9FC, Gravity.CENTER);
                    // The strike is cast to long before grouping, so 22450.0 shows as 22,450 and
                    // any fractional part is dropped. The ATM row adds a second line reading ATM.
                    strikeTv.setTypeface(Typeface.DEFAULT_BOLD);
                    tr.addView(strikeTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    // Col 4: PE LTP
                    TextView peLtp = colText(pe != null ? fmtPrice(pe.optDouble("ltp", 0)) : "--", 11f, 0xFFCBD3E1, Gravity.START);
                    tr.addView(peLtp, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f));

                    // Col 5: PE OI + OI bar
                    LinearLayout colPeOi = Ui.vbox(this);
                    colPeOi.addView(colText(fmtCompact(peOi), 11f, 0xFF34D399, Gravity.END));
                    View peBar = oiBar(peOi, optMaxOi, 0xFF10B981);
                    colPeOi.addView(peBar, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                            Ui.dp(this, 4), Ui.dp(this, 4), 3, 0, 0));
                    tr.addView(colPeOi, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));

                    inspectorBody.addView(tr);
                    // Dividers separate ordinary rows. None follows an ATM row, which has its own
                    // outline, and none follows the final row.
                    if (!isATM && i < optionChain.length() - 1) {
                        inspectorBody.addView(Ui.insetDivider(this));
                    }
                }
            }
        } else {
            // No F&O derivatives
            JSONObject nseSum = data.optJSONObject("nse_summary");
            // This fallback is used when the broker is not connected or returned no contracts.
            // Without nse_summary it falls to the empty state.
            if (nseSum != null) {
                LinearLayout ltpRow = Ui.hbox(this);
                ltpRow.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
                ltpRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
                miniKv(ltpRow, "Underlying LTP", Ui.inr(nseSum.optDouble("underlyingValue", 0)), 0xFFF7F9FC);
                miniKv(ltpRow, "Latest OI", fmtCompact(nseSum.optDouble("latestOI", 0)), 0xFF38BDF8);
                inspectorBody.addView(ltpRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));
                
                LinearLayout oiChangeRow = Ui.hbox(this);
                oiChangeRow.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
                oiChangeRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
                miniKv(oiChangeRow, "Previous OI", fmtCompact(nseSum.optDouble("prevOI", 0)), 0xFFCBD3E1);
                // The value read from avgInOI is displayed as the OI change percentage and
                // coloured by its sign.
                double oiChangePct = nseSum.optDouble("avgInOI", 0);
                miniKv(oiChangeRow, "OI Change %", Ui.pct(oiChangePct), Ui.pnlColor(oiChangePct));
                inspectorBody.addView(oiChangeRow);
            } else {
                inspectorBody.addView(Ui.emptyState(this, "No active Futures/Options OI contracts found for " + symbol + "."));
            }
        }
    }

    /**
     * Draws a track with a filled bar whose weight is currentOi / maxOi, clamped between 0.04 and
     * 1, so even zero OI leaves a visible sliver. For example, 500 of 2000 gives a bar weight of
     * 0.25 plus a 0.75 filler, and 0 gives 0.04. The filler is skipped when the bar is full, and a
     * non-positive maxOi also falls back to 0.04.
     */
    private View oiBar(long currentOi, long maxOi, int barColor) {
        LinearLayout track = Ui.hbox(this);
        track.setBackground(Ui.rounded(this, 0x2294A3B8, 3));
        float weight = maxOi > 0 ? Math.min(1f, Math.max(0.04f, (float)currentOi / maxOi)) : 0.04f;
        View bar = new View(this);
        bar.setBackground(Ui.rounded(this, barColor, 3));
        track.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        if (weight < 1f) {
            track.addView(new View(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - weight));
        }
        return track;
    }

    /**
     * Returns a bold TextView with the given alignment, used for the option-chain header and cell
     * text.
     */
    private TextView colText(String s, float size, int color, int gravity) {
        TextView tv = Ui.text(this, s, size, color, true);
        tv.setGravity(gravity);
        return tv;
    }

    /**
     * Adds a label-over-value column with weight 1 to parent, so two or three calls split a row
     * evenly. The value is single-line and ellipsized, so long amounts do not wrap.
     */
    private void miniKv(LinearLayout parent, String key, String val, int valColor) {
        LinearLayout box = Ui.vbox(this);
        box.addView(Ui.text(this, key, 10.5f, 0xFF8893A8, false));
        TextView v = Ui.text(this, val, 13.5f, valColor, true);
        v.setSingleLine(true);
        v.setEllipsize(android.text.TextUtils.TruncateAt.END);
        box.addView(v, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        parent.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Rebuilds the scanner from overviewData using the current tab and filter, showing at most 80
     * matching rows. The PCR tab reads pcr_list and draws pcrCard rows. ALL reads all_scrips, and
     * the other tabs read the array named by their key inside buildup; both draw oiScripCard rows.
     * Filtering is a substring match on symbol or tradingSymbol that ignores case, so "hdfc"
     * matches HDFCBANK.
     */
    private void renderScannerList() {
        scannerList.removeAllViews();
        if (overviewData == null) {
            scannerList.addView(Ui.emptyState(this, "Loading Open Interest data…"));
            return;
        }
        
        // The null check covers calls made before the filter box exists. The query is upper-cased
        // so that comparing it with the upper-cased symbols ignores case.
        String query = (filterInput != null) ? filterInput.getText().toString().trim().toUpperCase(Locale.US) : "";
        String tabKey = TAB_KEYS[tabIdx];
        JSONArray list = null;
        int count = 0;
        
        if ("PCR".equals(tabKey)) {
            list = overviewData.optJSONArray("pcr_list");
            if (list != null) {
                // count grows only for rows actually shown, so the 80-row cap applies after
                // filtering. Null entries are skipped without using a slot.
                for (int i = 0; i < list.length() && count < 80; i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o == null) continue;
                    String sym = o.optString("symbol", "");
                    String tSym = o.optString("tradingSymbol", "");
                    
                    if (!query.isEmpty() && !sym.toUpperCase(Locale.US).contains(query)
                            && !tSym.toUpperCase(Locale.US).contains(query)) continue;
                            
                    scannerList.addView(pcrCard(o));
                    count++;
                }
            }
            // Shown both when pcr_list is missing and when the filter excludes every row.
            if (count == 0) {
                scannerList.addView(Ui.emptyState(this, "No PCR rows available.\nConnect Angel One in Broker Connect for live PCR."));
            }
        } else {
            if ("ALL".equals(tabKey)) {
                list = overviewData.optJSONArray("all_scrips");
            } else {
                // A missing buildup object, or a missing array for this tab, leaves list null,
                // which ends in the no-match message.
                JSONObject bMap = overviewData.optJSONObject("buildup");
                if (bMap != null) {
                    list = bMap.optJSONArray(tabKey);
                }
            }
            
            if (list != null) {
                for (int i = 0; i < list.length() && count < 80; i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o == null) continue;
                    String sym = o.optString("symbol", "");
                    String tSym = o.optString("tradingSymbol", "");
                    
                    if (!query.isEmpty() && !sym.toUpperCase(Locale.US).contains(query)
                            && !tSym.toUpperCase(Locale.US).contains(query)) continue;
                            
                    scannerList.addView(oiScripCard(o));
                    count++;
                }
            }
            if (count == 0) {
                scannerList.addView(Ui.emptyState(this, "No matching scrips in " + TAB_LABELS[tabIdx] + "."));
            }
        }
    }

    /**
     * Builds a scanner row for one PCR entry, with the ratio coloured by band: 1.1 or more, 0.7 or
     * less, or in between. For example, 1.25 takes the first colour and 0.9 the middle one. These
     * bands differ from the 1.0 and 0.7 cut-offs used for the KPI mood text. The badge shows the
     * server's sentiment string, defaulting to Neutral. A tap inspects the symbol without forcing
     * refresh and scrolls back up to the inspector.
     */
    private View pcrCard(JSONObject item) {
        String symbol = item.optString("symbol", "");
        double pcr = item.optDouble("pcr", 0.0);
        String mood = item.optString("sentiment", "Neutral");
        int col = pcr >= 1.1 ? 0xFF00C875 : (pcr <= 0.7 ? 0xFFFF3B5C : 0xFFF5A623);
        
        LinearLayout card = Ui.hbox(this);
        card.setBackground(Ui.ripple(Ui.outlined(this, 0xFF131822, 0xFF232C3D, 14)));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        card.setClickable(true);
        
        card.addView(Ui.avatar(this, symbol, 36));
        
        LinearLayout mid = Ui.vbox(this);
        mid.addView(Ui.text(this, symbol, 14, 0xFFF7F9FC, true));
        mid.addView(Ui.text(this, item.optString("tradingSymbol", ""), 11, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(this, 11), 0, Ui.dp(this, 8), 0);
        card.addView(mid, lp);
        
        LinearLayout right = Ui.vbox(this);
        right.setGravity(Gravity.END);
        TextView pcrTv = Ui.text(this, "PCR " + String.format(Locale.US, "%.2f", pcr), 14, col, true);
        pcrTv.setGravity(Gravity.END);
        right.addView(pcrTv);
        
        TextView moodBadge = Ui.badge(this, mood.toUpperCase(Locale.US), col);
        right.addView(moodBadge, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        card.addView(right);
        
        card.setOnClickListener(v -> {
            Ui.haptic(v);
            inspectScrip(symbol, false);
            scrollToTop();
        });
        
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = Ui.dp(this, 8);
        // The margin is set on the card itself because renderScannerList adds the card without
        // layout params.
        card.setLayoutParams(cardParams);
        return card;
    }

    /**
     * Builds a scanner card for one F&O scrip in three parts. The header holds an avatar, the
     * trading symbol or LTP, the price, and a change badge; below it are an OI row and a signal
     * row. The signal string picks a colour by substring match, and a tap loads the symbol into
     * the inspector and scrolls up.
     */
    private View oiScripCard(JSONObject item) {
        String symbol = item.optString("symbol", "");
        String tSym = item.optString("tradingSymbol", "");
        double ltp = item.optDouble("ltp", 0.0);
        // isNull is true for missing or JSON-null values. In that case the price badge shows the
        // upper-cased signal instead of a percent change.
        boolean hasPct = !item.isNull("percentChange");
        double pct = item.optDouble("percentChange", 0.0);
        // Falls back to latestOI here, and to changeInOI on the next line, when the primary key is
        // absent, so both payload shapes render. has checks only whether the key is present.
        double oi = item.optDouble(item.has("openInterest") ? "openInterest" : "latestOI", 0.0);
        double oiCh = item.optDouble(item.has("oiChange") ? "oiChange" : "changeInOI", 0.0);
        double oiChPct = item.optDouble("oiChangePct", 0.0);
        String signal = item.optString("signal", "Neutral");
        
        int sigCol = 0xFF8893A8;
        // The first match wins, so order matters. "Long Unwinding" also contains "Unwind", so the
        // last check catches both, and a signal that matches none keeps the default colour.
        if (signal.contains("Long Built") || signal.contains("Surge")) sigCol = 0xFF00C875;
        else if (signal.contains("Short Built")) sigCol = 0xFFFF3B5C;
        else if (signal.contains("Short Covering")) sigCol = 0xFF38BDF8;
        else if (signal.contains("Long Unwinding") || signal.contains("Unwind")) sigCol = 0xFFF5A623;
        
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 12));
        card.setClickable(true);
        
        // Header
        LinearLayout head = Ui.hbox(this);
        head.addView(Ui.avatar(this, symbol, 36));
        
        LinearLayout col = Ui.vbox(this);
        col.addView(Ui.text(this, symbol, 14.5f, 0xFFF7F9FC, true));
        // Without a trading symbol, the subtitle falls back to the LTP.
        TextView subTv = Ui.text(this, tSym.isEmpty() ? "LTP " + Ui.inr(ltp) : tSym, 11, 0xFF8893A8, false);
        subTv.setSingleLine(true);
        subTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(subTv, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        
        LinearLayout.LayoutParams colP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        colP.setMargins(Ui.dp(this, 11), 0, Ui.dp(this, 8), 0);
        head.addView(col, colP);
        
        LinearLayout priceCol = Ui.vbox(this);
        priceCol.setGravity(Gravity.END);
        TextView ltpTv = Ui.text(this, Ui.inr(ltp), 14, 0xFFF7F9FC, true);
        ltpTv.setGravity(Gravity.END);
        priceCol.addView(ltpTv);
        if (hasPct) {
            priceCol.addView(Ui.badge(this, Ui.pct(pct), Ui.pnlColor(pct)),
                    Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        } else {
            priceCol.addView(Ui.badge(this, signal.toUpperCase(Locale.US), sigCol),
                    Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        }
        head.addView(priceCol);
        card.addView(head);
        
        // OI Data
        LinearLayout oiRow = Ui.hbox(this);
        oiRow.setBackground(Ui.rounded(this, 0xFF1B2230, 11));
        oiRow.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        
        miniKv(oiRow, "Open Interest", fmtCompact(oi), 0xFF38BDF8);
        // fmtCompact already prints a minus for negative values, so a + is added only when the
        // change is non-negative. For example, 12500 shows as "+12.5K" and -3000 as "-3.0K". The
        // colour follows the sign of oiCh.
        miniKv(oiRow, "OI Change", (oiCh >= 0 ? "+" : "") + fmtCompact(oiCh) + " (" + Ui.pct(oiChPct) + ")", Ui.pnlColor(oiCh));
        // isNull covers both a missing and a null pcr, which show --.
        miniKv(oiRow, "PCR", item.isNull("pcr") ? "--" : String.format(Locale.US, "%.2f", item.optDouble("pcr", 0.0)), 0xFFA78BFA);
        card.addView(oiRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        
        // Buildup row
        LinearLayout bupRow = Ui.hbox(this);
        bupRow.addView(Ui.badge(this, signal, sigCol));
        bupRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        bupRow.addView(Ui.text(this, "Inspect Live Chain →", 12, 0xFF3B82F6, true));
        card.addView(bupRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));
        // Passes the row's symbol without forcing refresh; inspectScrip normalises it again.
        card.setOnClickListener(v -> {
            Ui.haptic(v);
            inspectScrip(symbol, false);
            scrollToTop();
        });
        
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(cardParams);
        return card;
    }

    /**
     * Smooth-scrolls back to the top so the inspector is visible after a scanner tap. It does
     * nothing unless content's direct parent is a ScrollView.
     */
    private void scrollToTop() {
        if (content.getParent() instanceof android.widget.ScrollView) {
            ((android.widget.ScrollView) content.getParent()).smoothScrollTo(0, 0);
        }
    }

    /**
     * Clears focus, then asks the input method service to hide the keyboard for v's window. A null
     * view, or a view with no window token, is skipped. Any exception is swallowed, so keyboard
     * handling never interrupts the fetch that follows.
     */
    private void hideSoftKeyboard(View v) {
        if (v == null) return;
        try {
            v.clearFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && v.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ignored) {}
    }

    // Number formatters
    private static String fmtCompact(double n) {
        // Uses Indian units: crore (1e7), lakh (1e5) and thousand. The unit is chosen from the
        // magnitude and the sign is kept. Examples: 12,345,678 → "1.23Cr", 250,000 → "2.50L",
        // -150,000 → "-1.50L", 4,500 → "4.5K".
        double abs = Math.abs(n);
        if (abs >= 1e7) return String.format(Locale.US, "%.2fCr", n / 1e7);
        if (abs >= 1e5) return String.format(Locale.US, "%.2fL", n / 1e5);
        if (abs >= 1e3) return String.format(Locale.US, "%.1fK", n / 1e3);
        // Below a thousand, whole numbers print without decimals (42 → "42") and fractions with
        // one decimal (12.5 → "12.5").
        return n == Math.floor(n) ? String.valueOf((long) n) : String.format(Locale.US, "%.1f", n);
    }

    /**
     * Formats with one decimal place in US style, e.g. 183.456 → "183.5". Used for option LTP
     * cells.
     */
    private static String fmtPrice(double p) {
        return String.format(Locale.US, "%.1f", p);
    }

    /**
     * Formats a comma-grouped integer in US style, e.g. 22450 → "22,450" and 1234567 →
     * "1,234,567".
     */
    private static String fmtInt(long n) {
        return String.format(Locale.US, "%,d", n);
    }
}
