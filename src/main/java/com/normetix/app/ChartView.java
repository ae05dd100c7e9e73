/*
 * Draws a price chart on a Canvas and turns touch gestures into changes of what is shown and which
 * index is selected. Data comes in through setLine, which gives one close series fitted to the
 * full width, or through setCandles, which gives open/high/low/close/volume arrays with a
 * scrollable window and a cached EMA series. The window is held in visibleCount and rightPos. The
 * pinch listener, the pan code and the fling runnable all change these two values, and
 * clampViewport keeps them in range. onDraw turns them into an index range and a price range on
 * every frame, and touches update pick and report indices through OnPick.
 */
package com.normetix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Interactive stock-style chart: line / candlestick + volume + EMA(20) overlay,
 * horizontal scroll, pinch zoom, drag, and crosshair pick.
 */
public class ChartView extends View {
    /**
     * Receives a selected index. The value -1 is sent when a tap clears the selection or the jump
     * button is pressed, and panning sends the rounded right-edge index.
     */
    public interface OnPick { void picked(int index); }

    /**
     * setMode stores any int without checking it. Candle-only drawing also needs opens.length to
     * equal closes.length.
     */
    public static final int MODE_LINE = 0;
    public static final int MODE_CANDLES = 1;

    private OnPick onPick;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Pixel distance a finger must move before a drag is classed as a horizontal pan or a vertical
     * scroll.
     */
    private final float touchSlop;

    private int mode = MODE_CANDLES;
    private boolean showEma = true;
    /**
     * Set to false by setLine. While it is false, pinch, pan and fling are off and onDraw fits
     * every point.
     */
    private boolean scrollable = true;

    /**
     * Parallel series indexed by candle position. Drawing reads opens, highs and lows only after
     * checking that opens.length equals closes.length, so mismatched arrays fall back to the
     * close-line view.
     */
    private double[] opens = new double[0], highs = new double[0], lows = new double[0],
            closes = new double[0], volumes = new double[0], emaCache = new double[0];
    /**
     * Used as the line and fill colour only while scrollable is false. setCandles sets it from the
     * first and last close.
     */
    private int lineColor = 0xFF00C875;
    /**
     * Selected index, or -1 when nothing is selected.
     */
    private int pick = -1;

    /**
     * Number of candles spanned by the plot width. The pinch listener keeps it between 16 and
     * min(110, max(16, n)).
     */
    private float visibleCount = 42;
    /**
     * clampViewport keeps this between visibleCount - 1 (at least 1) and n - 1.
     */
    private float rightPos = 0;            // fractional index at right edge
    private boolean isPanning = false;
    private boolean isVerticalScroll = false;
    /**
     * Set by a second pointer or a pinch, and cleared only on ACTION_DOWN. The rest of that
     * gesture then neither pans nor counts as a tap.
     */
    private boolean wasScaling = false;
    /**
     * downX and downY hold the gesture start for the slop test. lastX is the previous x, used for
     * the step-by-step pan delta.
     */
    private float downX, downY, lastX;
    private VelocityTracker velocityTracker;
    /**
     * Fling speed in candles per animation frame. A positive value moves the window toward later
     * indices.
     */
    private float flingVelCandles = 0;

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint candle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint volPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path(), emaPath = new Path();
    private final RectF pillRect = new RectF(), jumpRect = new RectF();
    /**
     * Written by onDraw so that onTouchEvent hit-tests jumpRect only while the button is drawn.
     */
    private boolean jumpVisible = false;

    public ChartView(Context c) {
        super(c);
        float d = c.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();

        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2.3f * d);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);

        emaPaint.setStyle(Paint.Style.STROKE);
        emaPaint.setStrokeWidth(1.5f * d);
        emaPaint.setColor(0xFF38BDF8);
        emaPaint.setStrokeJoin(Paint.Join.ROUND);

        fill.setStyle(Paint.Style.FILL);
        grid.setColor(0x16FFFFFF);
        grid.setStrokeWidth(1f);
        dashLine.setStyle(Paint.Style.STROKE);
        dashLine.setStrokeWidth(1f * d);
        dashLine.setPathEffect(new DashPathEffect(new float[]{5 * d, 4 * d}, 0));
        candle.setStrokeWidth(1.35f * d);
        volPaint.setStyle(Paint.Style.FILL);

        label.setColor(0xFF8893A8);
        label.setTextSize(9.5f * d);
        pillBg.setStyle(Paint.Style.FILL);
        pillText.setColor(0xFFFFFFFF);
        pillText.setTextSize(9.5f * d);
        pillText.setFakeBoldText(true);
        dot.setStyle(Paint.Style.FILL);

        scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector det) {
                // Cancels any fling so it cannot shift rightPos during the zoom. It also asks the
                // parent not to intercept, so a scrolling parent cannot take the pinch.
                wasScaling = true; stopFling();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            @Override public boolean onScale(ScaleGestureDetector det) {
                // Zoom is off for line data and for series shorter than 4 points.
                if (!scrollable || closes.length < 4) return false;
                float f = det.getScaleFactor();
                if (f <= 0.1f) return false;
                // Dividing by the factor means spreading the fingers (f > 1) shows fewer candles.
                // For example, 42 / 1.2 gives 35. The upper bound is 110 for n = 200, 30 for n =
                // 30 and 16 for n = 10.
                float maxVis = Math.min(110f, Math.max(16f, closes.length));
                visibleCount = Math.max(16f, Math.min(maxVis, visibleCount / f));
                clampViewport(); invalidate(); return true;
            }
        });
    }

    public void setOnPick(OnPick h) { onPick = h; }
    public void setShowEma(boolean v) { showEma = v; invalidate(); }
    public boolean isShowEma() { return showEma; }
    public void setMode(int m) { mode = m; invalidate(); }
    public int getMode() { return mode; }

    public void setLine(double[] arr, int color) {
        stopFling();
        // With scrollable false, onDraw ignores visibleCount and rightPos and spreads all n closes
        // across the plot. The other series are emptied, so candle, volume and EMA drawing are
        // skipped.
        mode = MODE_LINE; scrollable = false;
        closes = arr == null ? new double[0] : arr;
        opens = new double[0]; highs = new double[0]; lows = new double[0]; volumes = new double[0]; emaCache = new double[0];
        lineColor = color; pick = -1;
        visibleCount = Math.max(2, closes.length);
        rightPos = Math.max(0, closes.length - 1);
        invalidate();
    }

    public void setCandles(double[] o, double[] h, double[] l, double[] c, double[] v) {
        stopFling();
        scrollable = true;
        opens = o == null ? new double[0] : o;
        highs = h == null ? new double[0] : h;
        lows = l == null ? new double[0] : l;
        closes = c == null ? new double[0] : c;
        volumes = v == null ? new double[0] : v;
        // Green when the last close is at or above the first, red otherwise. With fewer than 2
        // closes the previous colour is kept.
        if (closes.length >= 2) lineColor = closes[closes.length - 1] >= closes[0] ? 0xFF00C875 : 0xFFFF3B5C;
        // onDraw uses emaCache only when its length equals n, so it must be rebuilt whenever
        // closes are replaced.
        recomputeEma(); pick = -1;
        // Starts at 42 candles, or fewer for a short series but never below 16. For n = 30 this
        // gives 30, and for n = 10 it gives 16; onDraw then limits the window to n.
        visibleCount = Math.min(42, Math.max(16, closes.length));
        rightPos = Math.max(0, closes.length - 1);
        invalidate();
    }

    /**
     * Computes an exponential moving average seeded with the first close, using k = 2/(period+1),
     * where period is 20, or n when the series is shorter. With period 20, k ≈ 0.0952, so each
     * value is about 9.5% new close and 90.5% previous EMA. Every index, including the first, gets
     * a value.
     */
    private void recomputeEma() {
        int n = closes.length;
        emaCache = new double[n];
        if (n == 0) return;
        int period = Math.min(20, n);
        double k = 2.0 / (period + 1.0);
        double ema = closes[0];
        for (int i = 0; i < n; i++) {
            if (i == 0) { ema = closes[0]; }
            else { ema = closes[i] * k + ema * (1 - k); }
            emaCache[i] = ema;
        }
    }

    private void clampViewport() {
        int n = closes.length;
        if (n <= 1) { rightPos = 0; return; }
        // minRight keeps the left edge, rightPos - (visibleCount - 1), at index 0 or later. It is
        // capped at n - 1 so a window wider than the data stays pinned to the end. For n = 100 and
        // visibleCount 42, rightPos stays within [41, 99].
        float minRight = Math.min(n - 1f, Math.max(1f, visibleCount - 1f));
        float maxRight = n - 1f;
        // Reaching either bound zeroes the fling speed, so flingTick stops on its next run.
        if (rightPos < minRight) { rightPos = minRight; flingVelCandles = 0; }
        if (rightPos > maxRight) { rightPos = maxRight; flingVelCandles = 0; }
    }

    /**
     * removeCallbacks drops a pending tick, and zeroing the speed ends a tick that is already
     * running.
     */
    private void stopFling() { flingVelCandles = 0; removeCallbacks(flingTick); }

    private final Runnable flingTick = new Runnable() { public void run() {
        // Stops once the speed falls below 0.04 candles per frame.
        if (Math.abs(flingVelCandles) < 0.04f || closes.length < 2) { flingVelCandles = 0; return; }
        rightPos += flingVelCandles;
        clampViewport();
        // Speed shrinks by 11% each frame. A fling starting at 1 candle per frame ends after about
        // 28 frames (0.89^28 ≈ 0.038) and travels roughly 9 candles in total.
        flingVelCandles *= 0.89f;
        invalidate();
        postOnAnimation(this);
    }};

    public int size() { return closes.length; }

    @Override protected void onDraw(Canvas cv) {
        final int w = getWidth(), h = getHeight();
        final float d = getResources().getDisplayMetrics().density;
        // Plot insets in dp: 8 on the left, a 58 right column for price labels and the pill, 14 on
        // top and 12 on the bottom. onTouchEvent repeats pad and rightLabel, so both places must
        // change together.
        final float pad = 8f * d, top = 14f * d, rightLabel = 58f * d, bot = 12f * d;
        float pw = w - pad - rightLabel;
        float ph = h - top - bot;
        if (pw <= 0 || ph <= 0) return;

        int n = size();
        // A placeholder is drawn until at least two points exist.
        if (n < 2) {
            label.setTextAlign(Paint.Align.CENTER);
            cv.drawText("Loading market data…", w / 2f, h / 2f, label);
            return;
        }

        // left is the fractional index at the plot's left edge. For example, rp = 99 with win = 42
        // gives left = 57. Line mode always uses the whole series.
        float win = scrollable ? Math.min(visibleCount, n) : n;
        float rp = scrollable ? rightPos : (n - 1f);
        float left = rp - (win - 1f);

        // floor and ceil include candles that are only partly in view. The clip set below trims
        // their overflow.
        int i0 = Math.max(0, (int) Math.floor(left));
        int i1 = Math.min(n - 1, (int) Math.ceil(rp));
        // Guarantees at least two indices to draw.
        if (i1 <= i0) { i0 = Math.max(0, n - 2); i1 = n - 1; }

        // Uses highs and lows for the price range only when candles are actually drawn. Otherwise
        // it uses the closes.
        boolean ohlc = (mode == MODE_CANDLES && opens.length == n);
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (int i = i0; i <= i1; i++) {
            if (ohlc) { lo = Math.min(lo, lows[i]); hi = Math.max(hi, highs[i]); }
            else { lo = Math.min(lo, closes[i]); hi = Math.max(hi, closes[i]); }
            // The EMA joins the range only when candle data exists, which is the same condition
            // under which it is drawn.
            if (showEma && emaCache.length == n && opens.length == n) {
                lo = Math.min(lo, emaCache[i]); hi = Math.max(hi, emaCache[i]);
            }
        }
        // A flat series gets a ±1 range so later divisions by rng are safe. Then 11% headroom is
        // added on each side. For closes 100..120, the range is 20, headroom is 2.2, and the axis
        // runs from 97.8 to 122.2.
        if (hi - lo < 1e-9) { hi += 1; lo -= 1; }
        double headroom = (hi - lo) * 0.11;
        lo -= headroom; hi += headroom;
        double rng = hi - lo;

        label.setTextAlign(Paint.Align.LEFT);
        // Five horizontal grid lines at quarter heights, labelled from hi at the top down to lo at
        // the bottom.
        for (int k = 0; k <= 4; k++) {
            float y = top + ph * k / 4f;
            cv.drawLine(pad, y, pad + pw, y, grid);
            cv.drawText(shortNum(hi - rng * k / 4.0), pad + pw + 6f * d, y + 3.5f * d, label);
        }
        for (int k = 1; k <= 3; k++) {
            float x = pad + pw * k / 4f;
            cv.drawLine(x, top, x, top + ph, grid);
        }

        // A window of win indices spans win - 1 gaps. For example, pw = 300 and win = 42 give
        // about 7.32 px per index.
        float xStep = pw / Math.max(1f, win - 1f);

        cv.save();
        float chartBottom = top + ph;
        // Clips to the plot with a small margin, so edge candles and thick strokes are cut off
        // instead of running over the price labels.
        cv.clipRect(pad, top - 4f * d, pad + pw + 2f * d, chartBottom + 4f * d);

        // ---- Volume ----
        if (volumes.length == n && mode == MODE_CANDLES) {
            // Volume bars fill the bottom 16% of the plot height, scaled to the largest visible
            // volume. A bar is red when close < open, or, without opens, when the close fell from
            // the previous close.
            double maxVol = 0;
            for (int i = i0; i <= i1; i++) if (volumes[i] > maxVol) maxVol = volumes[i];
            if (maxVol > 0) {
                float volArea = ph * 0.16f;
                float barBase = chartBottom;
                // Bars stay at least 1.5dp wide even when zoomed far out.
                float barW = Math.max(1.5f * d, xStep * 0.56f);
                for (int i = i0; i <= i1; i++) {
                    boolean down = opens.length == n ? closes[i] < opens[i] : (i > 0 && closes[i] < closes[i - 1]);
                    volPaint.setColor(down ? 0x26FF3B5C : 0x2600C875);
                    float vh = (float) (volArea * (volumes[i] / maxVol));
                    float cx = pad + (i - left) * xStep;
                    cv.drawRect(cx - barW / 2f, barBase - vh, cx + barW / 2f, barBase, volPaint);
                }
            }
        }

        if (mode != MODE_LINE && opens.length == n) {
            // Body width is 62% of the step, kept between 2dp and the top inset.
            float bodyW = Math.max(2f * d, Math.min(top, xStep * 0.62f));
            for (int i = i0; i <= i1; i++) {
                float cx = pad + (i - left) * xStep;
                boolean isUp = closes[i] >= opens[i];
                candle.setColor(isUp ? 0xFF00C875 : 0xFFFF3B5C);
                float yHi = (float) (top + ph * (1.0 - (highs[i] - lo) / rng));
                float yLo = (float) (top + ph * (1.0 - (lows[i] - lo) / rng));
                float yOp = (float) (top + ph * (1.0 - (opens[i] - lo) / rng));
                float yCl = (float) (top + ph * (1.0 - (closes[i] - lo) / rng));
                cv.drawLine(cx, yHi, cx, yLo, candle);
                float bt = Math.min(yOp, yCl), bb = Math.max(yOp, yCl);
                // Gives a body whose open and close are nearly equal a minimum height of 1.5dp so
                // it stays visible.
                if (bb - bt < 1.5f * d) bb = bt + 1.5f * d;
                candle.setStyle(Paint.Style.FILL);
                cv.drawRoundRect(cx - bodyW / 2f, bt, cx + bodyW / 2f, bb, 1f * d, 1f * d, candle);
            }
        } else {
            // Builds the close line over the visible range. A copy is then closed down to
            // chartBottom to form the gradient area under it.
            path.reset();
            float x = pad, y = top, firstX = pad;
            boolean first = true;
            for (int i = i0; i <= i1; i++) {
                x = pad + (i - left) * xStep;
                y = (float) (top + ph * (1.0 - (closes[i] - lo) / rng));
                if (first) { path.moveTo(x, y); firstX = x; first = false; }
                else path.lineTo(x, y);
            }
            Path fp = new Path(path);
            fp.lineTo(x, chartBottom); fp.lineTo(firstX, chartBottom); fp.close();
            // When scrollable, the colour comes from the first versus the last visible close. In
            // line mode lineColor is used instead.
            boolean up = closes[i1] >= closes[i0];
            int col = up ? 0xFF00C875 : 0xFFFF3B5C;
            if (!scrollable) col = lineColor;
            // The gradient runs from the colour at alpha 0x55 at the top of the plot to fully
            // transparent at the bottom.
            fill.setShader(new LinearGradient(0, top, 0, top + ph,
                    (col & 0x00FFFFFF) | 0x55000000, col & 0x00FFFFFF, Shader.TileMode.CLAMP));
            cv.drawPath(fp, fill);
            fill.setShader(null);
            stroke.setColor(col);
            cv.drawPath(path, stroke);
        }

        // The EMA is drawn only with candle data and at least 5 points.
        if (showEma && n >= 5 && opens.length == n && emaCache.length == n) {
            emaPath.reset(); boolean first = true;
            for (int i = i0; i <= i1; i++) {
                float x = pad + (i - left) * xStep;
                float y = (float) (top + ph * (1.0 - (emaCache[i] - lo) / rng));
                if (first) { emaPath.moveTo(x, y); first = false; }
                else emaPath.lineTo(x, y);
            }
            cv.drawPath(emaPath, emaPaint);
        }

        // Removes the clip so the price line, pill and button can be drawn outside the plot.
        cv.restore();

        // The "current" price is the close at the rounded right-edge index, which is not the last
        // close when scrolled back. Up or down is judged against that candle's open, or against
        // the first visible close when there are no opens.
        int curI = Math.min(n - 1, Math.max(0, Math.round(rp)));
        double last = closes[curI];
        boolean curUp = opens.length == n ? last >= opens[curI] : last >= closes[i0];
        int tag = curUp ? 0xFF00C875 : 0xFFFF3B5C;
        float yLast = (float) (top + ph * (1.0 - (last - lo) / rng));
        // Keeps the dashed price line inside the plot even if the value lies outside the visible
        // range.
        yLast = Math.max(top, Math.min(chartBottom, yLast));
        dashLine.setColor((tag & 0x00FFFFFF) | 0xAA000000);
        cv.drawLine(pad, yLast, pad + pw, yLast, dashLine);

        // Counts as at the tail when the right edge is within 1.5 candles of the last index. Only
        // then is the pulsing dot drawn at the last point.
        boolean atTail = !scrollable || rp >= n - 1.5f;
        if (atTail) {
            float tx = pad + (n - 1f - left) * xStep;
            dot.setColor(0x44000000 | (tag & 0x00FFFFFF));
            cv.drawCircle(tx, yLast, 7.5f * d, dot);
            dot.setColor(tag);
            cv.drawCircle(tx, yLast, 3.2f * d, dot);
        }

        pillBg.setColor(tag);
        float pillH = 18f * d;
        // Centres the pill on the price line but keeps it inside the view with a 2dp margin.
        float pillTop = Math.max(2f * d, Math.min(h - pillH - 2f * d, yLast - pillH / 2f));
        pillRect.set(pad + pw + 2f * d, pillTop, w - 3f * d, pillTop + pillH);
        cv.drawRoundRect(pillRect, 5f * d, 5f * d, pillBg);
        pillText.setTextAlign(Paint.Align.CENTER);
        cv.drawText(shortNum(last), pillRect.centerX(), pillRect.centerY() + 3.2f * d, pillText);

        // The crosshair appears only when the selected index is in the drawn range. It tracks that
        // index's close.
        if (pick >= i0 && pick <= i1) {
            float px = pad + (pick - left) * xStep;
            float py = (float) (top + ph * (1.0 - (closes[pick] - lo) / rng));
            dashLine.setColor(0x99FFFFFF);
            cv.drawLine(px, top, px, chartBottom, dashLine);
            cv.drawLine(pad, py, pad + pw, py, dashLine);
            dot.setColor(0xFF3B82F6);
            cv.drawCircle(px, py, 5f * d, dot);
            dot.setColor(0xFFFFFFFF);
            cv.drawCircle(px, py, 2.2f * d, dot);
        }

        // jumpVisible and jumpRect are set here for onTouchEvent. The button sits pad inside the
        // plot's bottom-right corner.
        jumpVisible = scrollable && !atTail;
        if (jumpVisible) {
            float jw = 64f * d, jh = 24f * d;
            float jx = pad + pw - jw - pad;
            float jy = chartBottom - jh - pad;
            jumpRect.set(jx, jy, jx + jw, jy + jh);
            pillBg.setColor(0xE63B82F6);
            cv.drawRoundRect(jumpRect, 12f * d, 12f * d, pillBg);
            pillText.setTextAlign(Paint.Align.CENTER);
            cv.drawText("Latest ›", jumpRect.centerX(), jumpRect.centerY() + 3.2f * d, pillText);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int n = size();
        if (n < 2) return false;

        // The pinch detector sees every event before the switch, so its callbacks can set
        // wasScaling before ACTION_MOVE checks it.
        if (scrollable) scaleDetector.onTouchEvent(e);
        final float d = getResources().getDisplayMetrics().density;
        final float pad = 8f * d, rightLabel = 58f * d;
        final int w = getWidth();
        float pw = w - pad - rightLabel;
        if (pw <= 0) return false;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopFling();
                downX = e.getX(); downY = e.getY(); lastX = downX;
                isPanning = false; isVerticalScroll = false; wasScaling = false;
                // Recycles any tracker left over from a gesture that ended without UP or CANCEL
                // reaching this view.
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(e);
                // Returning true keeps the view receiving the rest of the gesture.
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (scrollable && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                wasScaling = true;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(e);
                // After a pinch has started, moves do nothing until the next ACTION_DOWN.
                if (scaleDetector.isInProgress() || wasScaling) return true;

                float x = e.getX(), yc = e.getY();
                if (!scrollable) {
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    // Scrubbing maps x linearly onto 0..n-1. For n = 31 and pw = 300, x - pad =
                    // 150 gives index 15.
                    int idx = Math.max(0, Math.min(n - 1, Math.round((x - pad) / pw * (n - 1))));
                    // Invalidates and calls back only when the index changes.
                    if (idx != pick) { pick = idx; invalidate(); if (onPick != null) onPick.picked(idx); }
                    return true;
                }

                if (!isPanning && !isVerticalScroll) {
                    float totalDx = Math.abs(x - downX), totalDy = Math.abs(yc - downY);
                    if (totalDx > touchSlop || totalDy > touchSlop) {
                        // Counts as horizontal when dx ≥ 0.65·dy, so a fairly steep diagonal still
                        // pans. For example, dx 13 with dy 20 gives 13 ≥ 13, which is a pan.
                        if (totalDx >= totalDy * 0.65f) {
                            isPanning = true; pick = -1;
                            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            isVerticalScroll = true;
                            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                            // Lets the parent take over the vertical scroll. This view declines
                            // the event.
                            return false;
                        }
                    }
                }
                if (isPanning) {
                    // Uses the change since the last move. Dragging right (dx > 0) lowers rightPos
                    // to show earlier candles, so 14 px at 7 px per candle moves back 2 candles.
                    float dx = x - lastX; lastX = x;
                    float win = Math.min(visibleCount, n);
                    float pxPerCandle = pw / Math.max(1f, win - 1f);
                    float dCandles = dx / pxPerCandle;
                    rightPos -= dCandles;
                    clampViewport(); invalidate();
                    // Reports the rounded right-edge index while panning.
                    if (onPick != null) onPick.picked(Math.min(n - 1, Math.max(0, Math.round(rightPos))));
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (isPanning && e.getActionMasked() == MotionEvent.ACTION_UP && velocityTracker != null) {
                    // Units of 16 ms give pixels per frame. Dividing by pixels per candle gives
                    // the candles-per-frame speed that flingTick expects, negated as in panning.
                    velocityTracker.computeCurrentVelocity(16);
                    float vx = velocityTracker.getXVelocity();
                    float win = Math.min(visibleCount, n);
                    float pxPerCandle = pw / Math.max(1f, win - 1f);
                    flingVelCandles = -vx / Math.max(1f, pxPerCandle);
                    // Only a fling faster than 0.15 candles per frame is started.
                    if (Math.abs(flingVelCandles) > 0.15f) postOnAnimation(flingTick);
                } else if (!isPanning && !wasScaling && !isVerticalScroll && e.getActionMasked() == MotionEvent.ACTION_UP) {
                    float ex = e.getX(), ey = e.getY();
                    if (jumpVisible && jumpRect.contains(ex, ey)) {
                        // rightPos = n - 1 is the upper bound, so no clamp is needed.
                        rightPos = n - 1f; pick = -1; invalidate();
                        if (onPick != null) onPick.picked(-1);
                    } else if (scrollable) {
                        float win = Math.min(visibleCount, n);
                        float winL = rightPos - (win - 1f);
                        float pxPerCandle = pw / Math.max(1f, win - 1f);
                        // Maps the tap onto the fractional window. Tapping the already selected
                        // index clears the selection.
                        int idx = Math.max(0, Math.min(n - 1, Math.round(winL + (ex - pad) / pxPerCandle)));
                        pick = (pick == idx) ? -1 : idx;
                        invalidate();
                        if (onPick != null) onPick.picked(pick);
                    } else {
                        // In line mode a tap clears the selection that scrubbing set.
                        pick = -1; invalidate(); if (onPick != null) onPick.picked(-1);
                    }
                }
                // Releases the tracker on every UP or CANCEL so the next DOWN starts fresh.
                if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
                isPanning = false; isVerticalScroll = false;
                return true;

            default:
                return super.onTouchEvent(e);
        }
    }

    /**
     * Formats axis and pill values. At or above 1e7 it divides by 1e7 and appends Cr, and at or
     * above 1e5 it divides by 1e5 and appends L. Examples: 2,345,678 becomes "23.5L", 12,345
     * becomes "12345", 1,234.5 becomes "1234.5" and 12.345 becomes "12.35".
     */
    private static String shortNum(double v) {
        double a = Math.abs(v);
        if (a >= 1e7) return String.format("%.1fCr", v / 1e7);
        if (a >= 1e5) return String.format("%.1fL", v / 1e5);
        if (a >= 1e4) return String.format("%.0f", v);
        if (a >= 1e3) return String.format("%.1f", v);
        return String.format("%.2f", v);
    }
}
