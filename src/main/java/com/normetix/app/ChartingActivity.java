/*
 * Builds a live candlestick chart screen. buildContent assembles the header, chart, timeframe
 * pills and action buttons. load fetches a quote for the current symbol and then calls
 * loadCandles, which requests history and decodes it through applyUdf into parallel OHLCV arrays
 * handed to the chart; if both the chosen resolution and a daily retry fail, renderFallback draws
 * a seeded synthetic series. Picking a symbol in the bottom sheet sets symbol and exchange and
 * reruns load, and while resumed a handler-posted task polls the quote and moves the newest
 * candle's close to the live price. Async replies compare captured copies of symbol and tfIdx
 * against the fields to drop results the user has moved past.
 */
package com.normetix.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live, scrollable candlestick charting screen.
 *
 * <ul>
 *   <li><b>Horizontal scroll + zoom</b> of candlesticks — this is {@link ChartView}:
 *       drag left/right to scroll through the history returned by
 *       {@code /udf/history}, pinch to zoom candles.</li>
 *   <li><b>Symbol switching</b> — a searchable bottom-sheet picker (uses the
 *       {@code GET /strategies/search-scrip} endpoint) so the user can flip to any
 *       NSE/BSE stock without leaving the screen.</li>
 *   <li><b>Interval switching</b> — the timeframe row re-fetches candles at
 *       the matching UDF resolution.</li>
 * </ul>
 *
 * The price shown in the header is fetched live from {@code /udf/ticker-quotes} and
 * the newest candle's close follows it.
 *
 * <p>A “Create Strategy on &lt;SYMBOL&gt;” button hands the selected symbol to
 * {@link CreateStrategyActivity} via the {@code symbol} extra.
 */
public class ChartingActivity extends DetailActivity {

    /** Optional intent extra carrying the initial symbol. */
    public static final String EXTRA_SYMBOL = "symbol";

    // ── Current selection ──────────────────────────────────────────────
    private String symbol = "RELIANCE";
    /**
     * Only decides the quote suffix (BSE, in any case, gives ".BO"; anything else ".NS") and the
     * history prefix, e.g. "NSE:RELIANCE".
     */
    private String exchange = "NSE";
    /**
     * Also indexes TF_DAYS, which has six entries, so the value must stay below six as well as
     * within INTERVALS.
     */
    private int tfIdx = 1; // index into StrategyIndicators.INTERVALS

    // ── Live price (polled from /udf/ticker-quotes) ────────────────────
    private double currentPrice = 1377.5;
    /**
     * Together with currentPrice above, written by the first quote in load and by each poll tick;
     * currentPrice is also overwritten with the last close by applyUdf and anchors renderFallback.
     */
    private double currentChange = 0.0;

    // ── UI ─────────────────────────────────────────────────────────────
    private TextView symName, symPrice, symChg, ohlcTv;
    private TextView symAvatar, emaBtn, createBtn;
    private ImageView modeIcon;
    private LinearLayout tfRow;
    private ChartView chart;

    // ── Loaded candles (parallel OHLCV arrays) ─────────────────────────
    private double[] opens;
    /**
     * All five arrays share one length, index 0 being the oldest candle; they stay null until a
     * decode or fallback runs, which the pick callback and showDefaultOhlc check through closes.
     */
    private double[] highs;
    private double[] lows;
    private double[] closes;
    private double[] volumes;

    // ── Helpers ────────────────────────────────────────────────────────
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last posted search runnable, cancelled on every keystroke so only text left unchanged for
     * 220 ms sends a request.
     */
    private Runnable pendingSearch;
    /**
     * Set in onResume and cleared in onPause; the tick task and the poll reply both check it, so a
     * paused screen neither polls nor reschedules.
     */
    private boolean screenActive = false;

    @Override
    protected String screenTitle() {
        return "Live Charting";
    }

    // ─── Build ─────────────────────────────────────────────────────────

    @Override
    protected void buildContent() {
        // A missing or blank extra keeps the default; otherwise " reliance " becomes "RELIANCE".
        String extra = getIntent().getStringExtra(EXTRA_SYMBOL);
        if (extra != null && !extra.trim().isEmpty()) symbol = extra.trim().toUpperCase(Locale.US);

        // ── Header card: tappable symbol + live price + mode toggle ──
        LinearLayout head = Ui.card(this);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));

        LinearLayout topRow = Ui.hbox(this);

        // Symbol selector pill (avatar + symbol + current price + chevron)
        LinearLayout symPill = Ui.hbox(this);
        symPill.setBackground(Ui.ripple(Ui.rounded(this, 0xFF1B2230, 12)));
        symPill.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        symPill.setClickable(true);
        symPill.setOnClickListener(v -> { Ui.haptic(v); openSymbolSearch(); });

        // Built from the full symbol here, while load later sets its text to the first letter
        // only.
        symAvatar = Ui.avatar(this, symbol, 34);
        symPill.addView(symAvatar);

        LinearLayout nameCol = Ui.vbox(this);
        symName = Ui.text(this, symbol + "  NSE", 14.5f, 0xFFF7F9FC, true);
        // Zero width with weight 1 lets the name column take the space between avatar and chevron;
        // its margins are set by casting the layout params this call just attached.
        symPill.addView(nameCol, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ((LinearLayout.LayoutParams) nameCol.getLayoutParams()).setMargins(
                Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        nameCol.addView(symName);
        LinearLayout priceLine = Ui.hbox(this);
        // Shows the default price until the first quote or history arrives.
        symPrice = Ui.text(this, Ui.inr(currentPrice), 13f, 0xFFCBD3E1, true);
        symChg = Ui.text(this, "+0.00%", 11.5f, 0xFF00C875, true);
        priceLine.addView(symPrice);
        priceLine.addView(symChg, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        nameCol.addView(priceLine, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));

        symPill.addView(Ui.icon(this, R.drawable.ic_chevron_down, 0xFF8893A8, 18));

        topRow.addView(symPill, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Mode toggle (candles ↔ line)
        LinearLayout modeBtn = new LinearLayout(this);
        modeBtn.setGravity(Gravity.CENTER);
        modeBtn.setBackground(Ui.ripple(Ui.rounded(this, 0xFF1B2230, 11)));
        modeIcon = Ui.icon(this, R.drawable.ic_candles, 0xFF3B82F6, 19);
        modeBtn.addView(modeIcon);
        modeBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            // The icon follows the mode switched to: MODE_LINE pairs with ic_chart and MODE_CANDLES with ic_candles.
            boolean toLine = chart.getMode() == ChartView.MODE_CANDLES;
            chart.setMode(toLine ? ChartView.MODE_LINE : ChartView.MODE_CANDLES);
            modeIcon.setImageResource(toLine ? R.drawable.ic_chart : R.drawable.ic_candles);
        });
        topRow.addView(modeBtn, Ui.lpMargins(this, Ui.dp(this, 40), Ui.dp(this, 40), 8, 0, 0, 0));

        // EMA overlay toggle
        emaBtn = Ui.text(this, "EMA", 11f, 0xFF38BDF8, true);
        emaBtn.setGravity(Gravity.CENTER);
        emaBtn.setBackground(Ui.ripple(Ui.rounded(this, 0x2238BDF8, 11)));
        emaBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            // Reads the state back from the chart rather than a local flag, so the button colours
            // follow the chart: blue on a translucent tint when on, grey on dark when off.
            boolean on = !chart.isShowEma();
            chart.setShowEma(on);
            emaBtn.setTextColor(on ? 0xFF38BDF8 : 0xFF8893A8);
            emaBtn.setBackground(Ui.ripple(Ui.rounded(this, on ? 0x2238BDF8 : 0xFF1B2230, 11)));
        });
        topRow.addView(emaBtn, Ui.lpMargins(this, Ui.dp(this, 44), Ui.dp(this, 40), 6, 0, 0, 0));
        head.addView(topRow);

        // OHLC readout line (updates as user scrubs / on load)
        ohlcTv = Ui.text(this, "Slide left/right for history  •  Pinch to zoom", 11f, 0xFF5A657A, false);
        // Starts as a gesture hint; replaced by the loading text and then by the newest candle's
        // OHLC.
        head.addView(ohlcTv, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 2, 10, 2, 6));

        // ── Scrollable/zoomable chart canvas ──
        FrameLayout chartWrap = new FrameLayout(this);
        chartWrap.setBackground(Ui.rounded(this, 0xFF0C1018, 14));
        chart = new ChartView(this);
        // An index below zero or past the data, including any pick before candles load, reverts to
        // the newest candle; otherwise values print to one decimal, so an open of 1377.46 reads "O
        // 1377.5".
        chart.setOnPick(idx -> {
            if (idx < 0 || closes == null || idx >= closes.length) {
                showDefaultOhlc();
            } else {
                ohlcTv.setText(String.format(Locale.US,
                        "%s %s  •  O %.1f  H %.1f  L %.1f  C %.1f",
                        symbol, StrategyIndicators.INTERVALS[tfIdx][1],
                        opens[idx], highs[idx], lows[idx], closes[idx]));
            }
        });
        chartWrap.addView(chart, Ui.fill());
        head.addView(chartWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 370)));

        // ── Timeframe row ──
        tfRow = Ui.hbox(this);
        // One pill per INTERVALS row, labelled from column 1; a tap sets tfIdx, repaints every
        // pill and reloads candles only, without a fresh quote.
        for (int i = 0; i < StrategyIndicators.INTERVALS.length; i++) {
            final int idx = i;
            TextView pill = Ui.text(this, StrategyIndicators.INTERVALS[i][1], 11.5f,
                    i == tfIdx ? Color.WHITE : 0xFF8893A8, true);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            pill.setBackground(Ui.rounded(this, i == tfIdx ? 0xFF3B82F6 : 0xFF1B2230, 9));
            pill.setOnClickListener(v -> {
                Ui.haptic(v);
                tfIdx = idx;
                paintTf();
                loadCandles();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every pill but the first gets a 5 dp gap on its left.
            if (i > 0) lp.leftMargin = Ui.dp(this, 5);
            tfRow.addView(pill, lp);
        }
        head.addView(tfRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));
        // content is the container supplied by DetailActivity.
        content.addView(head);

        // ── Action: Create Strategy on this symbol ──
        LinearLayout act = Ui.hbox(this);
        // The label is refreshed in load whenever the symbol changes.
        createBtn = Ui.primaryButton(this, "Create Strategy on " + symbol);
        createBtn.setTextSize(14f);
        createBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            // The lambda reads the field at tap time, so the extra carries whichever symbol is
            // selected then.
            Intent it = new Intent(this, CreateStrategyActivity.class);
            it.putExtra(CreateStrategyActivity.EXTRA_SYMBOL, symbol);
            startActivity(it);
        });
        TextView backtestBtn = Ui.ghostButton(this, "Backtest", 0xFF38BDF8);
        backtestBtn.setOnClickListener(v -> {
            Ui.haptic(v);
            Intent it = new Intent(this, BacktestActivity.class);
            it.putExtra(BacktestActivity.EXTRA_SYMBOL, symbol);
            startActivity(it);
        });
        // Weights 1.6 and 0.9 give the create button about 64% of the row (1.6 / 2.5) and Backtest
        // the rest.
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f);
        createLp.rightMargin = Ui.dp(this, 8);
        act.addView(createBtn, createLp);
        act.addView(backtestBtn, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f));
        content.addView(act, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));
    }

    /**
     * Recolours by child index, which relies on tfRow holding only the pills, in INTERVALS order.
     */
    private void paintTf() {
        for (int i = 0; i < tfRow.getChildCount(); i++) {
            TextView pill = (TextView) tfRow.getChildAt(i);
            boolean on = (i == tfIdx);
            pill.setTextColor(on ? Color.WHITE : 0xFF8893A8);
            pill.setBackground(Ui.rounded(this, on ? 0xFF3B82F6 : 0xFF1B2230, 9));
        }
    }

    // ─── Load ──────────────────────────────────────────────────────────

    @Override
    protected void load() {
        // Reflect the (possibly just-changed) symbol everywhere in the header.
        symAvatar.setText(symbol.isEmpty() ? "?" : symbol.substring(0, 1));
        // Runs again after every symbol pick, so the header texts are rewritten from the fields
        // here; the avatar shows "?" for an empty symbol.
        symName.setText(symbol + "  " + exchange);
        createBtn.setText("Create Strategy on " + symbol);

        // 1) Live price quote → header. 2) Candles → chart.
        String ticker = symbol + ("BSE".equalsIgnoreCase(exchange) ? ".BO" : ".NS");
        // The ticker looks like "RELIANCE.NS"; if encoding throws, the raw text is sent.
        String encTicker;
        try { encTicker = URLEncoder.encode(ticker, "UTF-8"); } catch (Exception e) { encTicker = ticker; }
        // Captured so a reply for a symbol the user has already left can be ignored.
        final String sym = symbol;
        // Fresh fetch so the header shows the live quote.
        Api.getFresh(this, "/udf/ticker-quotes?symbols=" + encTicker, (s, o, a, err) -> {
            // The refresh indicator stops on every reply, before the stale check.
            refresh.setRefreshing(false);
            if (!sym.equals(symbol)) return; // user already switched
            // Quotes are keyed by the lower-cased ticker, e.g. "reliance.ns"; a missing BSE key is
            // retried under the NSE key.
            JSONObject q = (o != null) ? o.optJSONObject(ticker.toLowerCase(Locale.US)) : null;
            if (q == null && o != null) {
                // fall back to the NSE key
                q = o.optJSONObject((symbol + ".ns").toLowerCase(Locale.US));
            }
            // Only a positive price is accepted; a zero or missing price leaves the header as it
            // was.
            if (q != null && q.optDouble("price", 0) > 0) {
                currentPrice = q.optDouble("price", currentPrice);
                currentChange = q.optDouble("change", 0);
                symPrice.setText(Ui.inr(currentPrice));
                symChg.setText(Ui.pct(currentChange));
                symChg.setTextColor(Ui.pnlColor(currentChange));
            }
            // Candles load even when the quote failed; since applyUdf then sets currentPrice to
            // the last close, the header ends up showing that close.
            loadCandles();
        });
    }

    private void loadCandles() {
        ohlcTv.setText("Loading " + symbol + " " + StrategyIndicators.INTERVALS[tfIdx][1] + "…");
        // Window in epoch seconds: tfIdx 1 maps to 25 days, so from is 25 × 86400 = 2,160,000
        // seconds before now.
        long to = System.currentTimeMillis() / 1000L;
        long from = to - TF_DAYS[tfIdx] * 86400L;
        String sym = symbol;
        String exch = exchange;
        String enc;
        // "NSE:RELIANCE" encodes to "NSE%3ARELIANCE"; on an exception the unencoded text is used.
        try { enc = URLEncoder.encode(exch + ":" + sym, "UTF-8"); }
        catch (Exception e) { enc = exch + ":" + sym; }
        final String encSym = enc;
        // Captured with sym so a reply is dropped when either the symbol or the timeframe changed
        // while it was in flight.
        final int requestedTfIdx = tfIdx;
        // The UDF resolution comes from column 2 of the chosen INTERVALS row.
        String url = "/udf/history?symbol=" + encSym
                + "&resolution=" + StrategyIndicators.INTERVALS[requestedTfIdx][2]
                + "&from=" + from + "&to=" + to;

        Api.get(this, url, (status, o, a, err) -> {
            // Bail if the user moved on while this was in flight.
            if (!sym.equals(symbol) || requestedTfIdx != tfIdx) return;
            // When the first payload cannot be drawn, the same symbol is retried at daily
            // resolution over 365 × 86400 = 31,536,000 seconds.
            if (!applyUdf(o)) {
                // Fallback: try daily resolution over the last year.
                String daily = "/udf/history?symbol=" + encSym + "&resolution=D"
                        + "&from=" + (to - 365L * 86400L) + "&to=" + to;
                Api.get(this, daily, (s2, o2, a2, e2) -> {
                    if (!sym.equals(symbol) || requestedTfIdx != tfIdx) return;
                    // Only if the daily payload also fails is the synthetic series drawn, seeded
                    // by the captured symbol.
                    if (!applyUdf(o2)) renderFallback(sym);
                });
            }
        });
    }

    /** Decode a /udf/history response into the parallel OHLCV arrays and render.
     *  Returns false if the payload can't be drawn. */
    private boolean applyUdf(JSONObject o) {
        // Needs status "ok", open and close arrays, and at least five closes, or nothing is
        // changed and false is returned.
        if (o == null || !"ok".equals(o.optString("s"))) return false;
        JSONArray ao = o.optJSONArray("o"), ah = o.optJSONArray("h"),
                al = o.optJSONArray("l"), ac = o.optJSONArray("c"),
                av = o.optJSONArray("v");
        if (ao == null || ac == null || ac.length() < 5) return false;
        // Keeps the newest candles: with 450 rows, keep is 300 and start is 150, so rows 150–449
        // are copied.
        int n = ac.length();
        // Keep at most the most recent 300 candles.
        int keep = Math.min(n, 300);
        int start = n - keep;
        opens = new double[keep];
        highs = new double[keep];
        lows = new double[keep];
        closes = new double[keep];
        volumes = new double[keep];
        for (int i = 0; i < keep; i++) {
            int r = start + i;
            // A missing or non-numeric entry becomes NaN through JSONArray.optDouble.
            opens[i] = ao.optDouble(r);
            highs[i] = ah.optDouble(r);
            lows[i] = al.optDouble(r);
            closes[i] = ac.optDouble(r);
            // Volume defaults to 1000 when the array or an entry is absent.
            volumes[i] = (av != null) ? av.optDouble(r, 1000) : 1000;
        }
        // Keep the header price in sync with the chart's last close.
        currentPrice = closes[closes.length - 1];
        // The header price follows the last decoded close, overriding any quote shown before.
        symPrice.setText(Ui.inr(currentPrice));
        // pollLivePrice later edits these same arrays in place and hands them to the chart again.
        chart.setCandles(opens, highs, lows, closes, volumes);
        showDefaultOhlc();
        return true;
    }

    /** Last-resort synthetic series so the chart is never a hollow box. */
    private void renderFallback(String seedKey) {
        // The synthetic series is 180 candles long.
        int n = 180;
        opens = new double[n];
        highs = new double[n];
        lows = new double[n];
        closes = new double[n];
        volumes = new double[n];
        // The seed mixes the symbol's hash with tfIdx × 31 (tfIdx 2 adds 62), so one symbol and
        // timeframe redraw the same series every time.
        Random rng = new Random(seedKey.hashCode() + tfIdx * 31L);
        // Anchors on the current price, or 1200 when no positive price is known.
        double last = currentPrice > 0 ? currentPrice : 1200;
        // With a price of 1377.5 the series starts near 1322.4.
        double prev = last * 0.96; // start a little below today and climb toward it
        for (int i = 0; i < n; i++) {
            // Spreads the remaining gap over the remaining candles; the first step is (last −
            // prev) / 181.
            double step = (last - prev) / (n + 1 - i);
            // Noise scale is 0.45% of the anchor, about 6.2 for 1377.5.
            double wiggle = last * 0.0045;
            // The noise term lies between −0.96 and +1.04 wiggles, tilting slightly upward; the
            // final close is pinned to the anchor so the series ends at the current price.
            double c = (i == n - 1) ? last : (step + prev + (rng.nextDouble() - 0.48) * wiggle * 2.0);
            opens[i] = prev;
            // High and low extend beyond the candle body by up to one wiggle each.
            highs[i] = Math.max(prev, c) + rng.nextDouble() * wiggle;
            lows[i] = Math.min(prev, c) - rng.nextDouble() * wiggle;
            closes[i] = c;
            // Volumes fall between 5000 and 19999.
            volumes[i] = rng.nextInt(15000) + 5000;
            // Each candle opens at the previous close, so the series has no gaps.
            prev = c;
        }
        chart.setCandles(opens, highs, lows, closes, volumes);
        showDefaultOhlc();
    }

    private void showDefaultOhlc() {
        // Without data the label keeps its current text.
        if (closes == null || closes.length == 0) return;
        int n = closes.length - 1;
        ohlcTv.setText(String.format(Locale.US,
                "%s %s  •  O %.1f  H %.1f  L %.1f  C %.1f",
                symbol, StrategyIndicators.INTERVALS[tfIdx][1],
                opens[n], highs[n], lows[n], closes[n]));
    }

    // ─── Symbol switcher ───────────────────────────────────────────────

    private static final String[] POPULAR = {
            "RELIANCE", "HDFCBANK", "TCS", "INFY", "ICICIBANK", "SBIN",
            "TATAMOTORS", "ITC", "LT", "BHARTIARTL", "AXISBANK", "BAJFINANCE"
    };

    /**
     * Builds a new sheet and list on every call; nothing is reused between openings.
     */
    private void openSymbolSearch() {
        LinearLayout sheet = Ui.vbox(this);
        sheet.addView(Ui.displayText(this, "Switch Symbol", 18f, 0xFFF7F9FC, true));

        EditText search = new EditText(this);
        search.setHint("Search NSE / BSE stock…");
        search.setHintTextColor(0xFF5A657A);
        search.setTextColor(0xFFF7F9FC);
        search.setTextSize(14f);
        search.setSingleLine(true);
        search.setBackground(Ui.rounded(this, 0xFF1B2230, 12));
        search.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
        sheet.addView(search, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 10));

        ScrollView sv = new ScrollView(this);
        LinearLayout list = Ui.vbox(this);
        sv.addView(list);
        sheet.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 340)));

        // Created before renderPopular so each row's tap handler can dismiss it.
        final BottomSheetDialog dlg = Ui.bottomSheet(this, sheet);

        // Lists POPULAR as NSE equities; a tap sets symbol and exchange, closes the sheet and
        // reruns load.
        Runnable renderPopular = () -> {
            list.removeAllViews();
            for (String sym : POPULAR) {
                list.addView(symRow(sym, "NSE Equity", () -> {
                    symbol = sym;
                    exchange = "NSE";
                    dlg.dismiss();
                    load();
                }));
                list.addView(Ui.insetDivider(this));
            }
        };

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Drops the previous keystroke's search before it fires.
                if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                String q = s.toString().trim();
                // Under two characters, e.g. "r", the popular list comes back at once and no
                // request is made.
                if (q.length() < 2) { renderPopular.run(); return; }
                list.removeAllViews();
                // The placeholder appears straight away, while the request waits out the debounce.
                list.addView(Ui.emptyState(ChartingActivity.this, "Searching \"" + q.toUpperCase(Locale.US) + "\"…"));
                pendingSearch = () -> {
                    String enc;
                    try { enc = URLEncoder.encode(q, "UTF-8"); } catch (Exception ex) { enc = q; }
                    Api.get(ChartingActivity.this, "/strategies/search-scrip?q=" + enc,
                            (st, o, arr, err) -> {
                                // A reply is ignored when the box text no longer matches the query
                                // it was sent for.
                                if (!q.equals(search.getText().toString().trim())) return;
                                list.removeAllViews();
                                JSONArray items = (o != null) ? o.optJSONArray("items") : null;
                                // With no hits or a failed request, the typed text is offered as a
                                // custom symbol: "tcs bse" gives TCS on BSE, while "tcs nyse"
                                // falls back to NSE.
                                if (items == null || items.length() == 0) {
                                    // No API hits — still let them try the typed symbol.
                                    String t = q.toUpperCase(Locale.US);
                                    String[] parts = t.split("\\s+");
                                    final String sym = parts[0];
                                    final String ex = (parts.length > 1 && ("BSE".equals(parts[1]) || "NSE".equals(parts[1]))) ? parts[1] : "NSE";
                                    list.addView(symRow(sym, ex + "  •  Custom symbol", () -> {
                                        symbol = sym; exchange = ex;
                                        dlg.dismiss(); load();
                                    }));
                                    return;
                                }
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject it = items.optJSONObject(i);
                                    // Null entries and entries with no trading symbol are skipped.
                                    if (it == null) continue;
                                    String sym = it.optString("tradingsymbol", "").trim();
                                    // The exchange defaults to NSE when absent and is upper-cased.
                                    String ex = it.optString("exchange", "NSE").trim().toUpperCase(Locale.US);
                                    String nm = it.optString("name", "").trim();
                                    if (sym.isEmpty()) continue;
                                    String sub = ex + (nm.isEmpty() ? "" : "  •  " + nm);
                                    list.addView(symRow(sym, sub, () -> {
                                        symbol = sym.toUpperCase(Locale.US);
                                        // An exchange present but blank also falls back to NSE.
                                        exchange = ex.isEmpty() ? "NSE" : ex;
                                        dlg.dismiss();
                                        load();
                                    }));
                                    list.addView(Ui.insetDivider(ChartingActivity.this));
                                }
                            });
                };
                // 220 ms debounce: only a pause in typing sends the request.
                handler.postDelayed(pendingSearch, 220);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Fills the list before the sheet is shown.
        renderPopular.run();
        // Keep the keyboard from covering the results list.
        if (dlg.getWindow() != null) {
            // Resizes the window for the keyboard so the list stays visible.
            dlg.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Opening expanded with collapse skipped means a downward drag hides the sheet instead of
        // resting half-open.
        dlg.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dlg.getBehavior().setSkipCollapsed(true);
        dlg.show();
    }

    private View symRow(String sym, String sub, Runnable onTap) {
        LinearLayout row = Ui.hbox(this);
        row.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        row.addView(Ui.avatar(this, sym, 34));
        LinearLayout txt = Ui.vbox(this);
        txt.addView(Ui.text(this, sym, 14f, 0xFFF7F9FC, true));
        txt.addView(Ui.text(this, sub, 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        row.addView(txt, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
        // Every row gives haptic feedback before running its action.
        row.setOnClickListener(v -> { Ui.haptic(v); onTap.run(); });
        return row;
    }

    // ─── Live price poll (only while the screen is active) ─────────────

    /** History span in calendar days requested per timeframe index. */
    private static final int[] TF_DAYS = {6, 25, 55, 55, 180, 365};

    /**
     * Poll cadence in ms; replaced by the server's {@code _meta.poll_ms}
     * (at least 5000) once a {@code /udf/ticker-quotes} reply arrives.
     */
    private long livePollMs = 5000L;
    /**
     * Does no scheduling itself; the next tick is posted from the reply callback in pollLivePrice.
     */
    private final Runnable liveTickTask = new Runnable() {
        @Override public void run() {
            if (!screenActive) return; // backgrounded → don't poll
            pollLivePrice();
        }
    };

    @Override protected void onResume() {
        super.onResume();
        screenActive = true;
        // Removing before posting keeps a single pending tick across repeated resumes.
        handler.removeCallbacks(liveTickTask);
        handler.postDelayed(liveTickTask, livePollMs); // first tick one interval away
    }

    @Override protected void onPause() {
        super.onPause();
        screenActive = false;
        // A reply landing after this sees screenActive false and does not reschedule.
        handler.removeCallbacks(liveTickTask);
    }

    /**
     * One price tick: fetch the live quote for the active symbol, update the
     * header price and nudge the newest candle's close/high/low so the chart
     * follows the live number — but only while the screen is active and the
     * symbol hasn't changed mid-flight.
     */
    private void pollLivePrice() {
        // Captured so the reply can tell whether the user has switched symbols since the request.
        final String sym = symbol;
        String suffix = "BSE".equalsIgnoreCase(exchange) ? ".BO" : ".NS";
        String enc;
        try { enc = URLEncoder.encode(sym + suffix, "UTF-8"); }
        catch (Exception ex) { enc = sym + suffix; }
        final String ticker = sym + suffix;
        Api.getFresh(this, "/udf/ticker-quotes?symbols=" + enc, (s, o, a, err) -> {
            // Re-check the preconditions in the frame the reply lands in. A reply for a symbol the
            // user has left updates nothing but still reschedules the next tick.
            if (!screenActive) return;
            if (o != null && sym.equals(symbol)) {
                JSONObject meta = o.optJSONObject("_meta");
                // The interval is clamped to at least 5000 ms, so poll_ms 2000 becomes 5000; a
                // _meta without poll_ms gives 60000, and no _meta keeps the previous value.
                if (meta != null) livePollMs = Math.max(5000L,
                        meta.optLong("poll_ms", 60000L));
                JSONObject q = o.optJSONObject(ticker.toLowerCase(Locale.US));
                // Same NSE-key fallback as in load.
                if (q == null) q = o.optJSONObject((sym + ".ns").toLowerCase(Locale.US));
                if (q != null && q.optDouble("price", 0) > 0) {
                    // Remembered to pick the flash colour and decide whether the candle moves.
                    final double prev = currentPrice;
                    currentPrice = q.optDouble("price", currentPrice);
                    currentChange = q.optDouble("change", 0);
                    symPrice.setText(Ui.inr(currentPrice));
                    symChg.setText(Ui.pct(currentChange));
                    symChg.setTextColor(Ui.pnlColor(currentChange));
                    // Flash the price up/down colour, then settle.
                    if (prev > 0 && Math.abs(currentPrice - prev) >= 0.01) {
                        // Moves under 0.01 skip both the flash and the candle update, so 1377.50
                        // to 1377.505 changes only the header text.
                        symPrice.setTextColor(currentPrice > prev ? 0xFF00C875 : 0xFFFF3B5C);
                        // Returns to the grey the price label was created with.
                        handler.postDelayed(() -> symPrice.setTextColor(0xFFCBD3E1), 650);
                        // Keep the newest candle tracking the live price so the
                        // chart's "now" matches the header.
                        if (closes != null && closes.length > 0) {
                            // Only the close is replaced; high and low widen just when the live
                            // price passes them.
                            int n = closes.length - 1;
                            closes[n] = currentPrice;
                            if (currentPrice > highs[n]) highs[n] = currentPrice;
                            if (currentPrice < lows[n]) lows[n] = currentPrice;
                            // Pushes the edited arrays back and refreshes the readout to the new
                            // close.
                            chart.setCandles(opens, highs, lows, closes, volumes);
                            showDefaultOhlc();
                        }
                    }
                }
            }
            // Reschedule with the poll_ms just learned.
            if (screenActive) {
                // Reached even for an empty or stale reply, so polling goes on while the screen is
                // active.
                handler.removeCallbacks(liveTickTask);
                handler.postDelayed(liveTickTask, livePollMs);
            }
        });
    }
}
