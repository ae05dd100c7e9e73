/*
 * Shows the launch screen and then opens the next screen. A logged-in or returning user sees a
 * brief logo fade-in before being routed on. A first-time user instead gets the logo crossfaded
 * into a looping background video with a four-tip carousel. onCreate builds every view in code and
 * posts either route or transitionToFlashScreen on a main-looper handler, while the TextureView
 * callbacks prepare the video asynchronously. The videoPrepared and transitionedToFlash flags let
 * whichever of preparation or transition finishes last start playback. The routed flag makes route
 * run once, cancelling all pending work and releasing the player before finishing.
 */
package com.normetix.app;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class SplashActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    /**
     * On a first launch the logo is held 1900 ms before the video stage appears; users who have
     * logged in before are routed after only 400 ms.
     */
    private static final long LOGO_HOLD_MS = 1900L, RETURNING_LOGO_HOLD_MS = 400L;
    /**
     * Each row is a title followed by a description, and TIP_ICONS must keep the same length and
     * order because renderTip indexes both arrays with the same tipIdx.
     */
    private static final String[][] TIPS = {
            {"Build Equity Strategies", "Analyze live NSE charts, configure triggers & risk rules, and save your strategy in seconds."},
            {"Automate & Control", "Run or pause Live and Paper equity strategies anytime from the Strategies tab."},
            {"Zigo Strategy Assistant", "Describe any trading idea in plain English to generate and backtest it automatically."},
            {"Multi-Broker Execution", "Connect Zerodha, Angel One, Dhan, or Upstox with global drawdown protection."}
    };
    private static final int[] TIP_ICONS = {R.drawable.ic_chart, R.drawable.ic_bolt, R.drawable.ic_sparkle, R.drawable.ic_link};
    /**
     * Bound to the main looper so posted runnables update views on the UI thread; route and
     * onDestroy clear it with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private MediaPlayer player;
    private Surface surface;
    private FrameLayout logoStage, flashStage;
    private LinearLayout tipsPanel, dotsRow;
    private TextView tipTitle, tipDesc, tipStepLabel, skipBtn, nextBtn;
    private ImageView tipIcon;
    /**
     * routed stops autoTip and blocks a second route; videoPrepared and transitionedToFlash are
     * read by the prepare listener, transitionToFlashScreen and onResume to decide when the player
     * may start.
     */
    private boolean routed = false, videoPrepared = false, transitionedToFlash = false;
    /**
     * Portrait defaults used by applyCenterCrop until the player reports the real video size.
     */
    private int videoW = 720, videoH = 1280, tipIdx = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean loggedIn = Api.loggedIn(this);
        if (loggedIn) { Api.markHasLoggedIn(this); Api.prefetchHome(this); }
        // True only with no current session and no record of any earlier login, so the tips and
        // video are shown only before a first login.
        boolean firstLaunch = !loggedIn && !Api.hasEverLoggedIn(this);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF0A0D14);
        if (firstLaunch) {
            // Starts fully transparent beneath logoStage, which is added later and so draws on
            // top, until transitionToFlashScreen fades it in.
            flashStage = new FrameLayout(this); flashStage.setBackgroundColor(Color.BLACK); flashStage.setAlpha(0f);
            textureView = new TextureView(this); textureView.setSurfaceTextureListener(this);
            flashStage.addView(textureView, Ui.fill());
            // The bottom gradient darkens the lower 390dp of video so the tip text stays readable.
            View fade = new View(this); fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x000A0D14, 0xCC0A0D14, 0xF50A0D14, 0xFF0A0D14}));
            flashStage.addView(fade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 390), Gravity.BOTTOM));
            skipBtn = Ui.text(this, "Skip", 13, 0xFFFFFFFF, true); skipBtn.setBackground(Ui.outlined(this, 0x770A0D14, 0x44FFFFFF, 20)); skipBtn.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 8));
            skipBtn.setOnClickListener(v -> { Ui.haptic(v); route(); });
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END|Gravity.TOP); sp.setMargins(0, Ui.dp(this, 44), Ui.dp(this, 18), 0);
            flashStage.addView(skipBtn, sp);
            tipsPanel = Ui.vbox(this); tipsPanel.setPadding(Ui.dp(this, 22), Ui.dp(this, 14), Ui.dp(this, 22), Ui.dp(this, 56));
            LinearLayout top = Ui.hbox(this); LinearLayout iconCircle = new LinearLayout(this); iconCircle.setGravity(Gravity.CENTER); iconCircle.setBackground(Ui.rounded(this, 0x263B82F6, 10)); tipIcon = Ui.icon(this, TIP_ICONS[0], 0xFF38BDF8, 17); iconCircle.addView(tipIcon); top.addView(iconCircle, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));
            tipStepLabel = Ui.text(this, "TIP 1 OF 4", 10.5f, 0xFF38BDF8, true); tipStepLabel.setLetterSpacing(0.09f); top.addView(tipStepLabel, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0)); tipsPanel.addView(top);
            tipTitle = Ui.displayText(this, TIPS[0][0], 21, Color.WHITE, true); tipsPanel.addView(tipTitle, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));
            tipDesc = Ui.text(this, TIPS[0][1], 13.5f, 0xFFCBD5E1, false); tipDesc.setLineSpacing(0, 1.3f); tipsPanel.addView(tipDesc, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 22));
            LinearLayout footer = Ui.hbox(this); dotsRow = Ui.hbox(this); footer.addView(dotsRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            nextBtn = Ui.primaryButton(this, "Next"); nextBtn.setTextSize(14); nextBtn.setPadding(Ui.dp(this, 26), Ui.dp(this, 12), Ui.dp(this, 26), Ui.dp(this, 12));
            // Cancels the pending auto-advance and re-posts it 4500 ms out so a manual step is not
            // followed at once by an automatic one; on the last tip it routes instead of
            // advancing.
            nextBtn.setOnClickListener(v -> { Ui.haptic(v); handler.removeCallbacks(autoTip); if (tipIdx < TIPS.length - 1) { tipIdx++; renderTip(true); handler.postDelayed(autoTip, 4500); } else route(); });
            footer.addView(nextBtn); tipsPanel.addView(footer);
            flashStage.addView(tipsPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            root.addView(flashStage, Ui.fill());
        }
        logoStage = new FrameLayout(this); logoStage.setBackgroundColor(0xFF0A0D14);
        View glow = new View(this); GradientDrawable g = new GradientDrawable(); g.setGradientType(GradientDrawable.RADIAL_GRADIENT); g.setGradientRadius(Ui.dp(this, 175)); g.setColors(new int[]{0x33FF5500, 0x000A0D14}); glow.setBackground(g); logoStage.addView(glow, new FrameLayout.LayoutParams(Ui.dp(this, 320), Ui.dp(this, 320), Gravity.CENTER));
        ImageView logo = Ui.brandLogo(this, 230, 62, true); logo.setAlpha(0f); logo.setScaleX(0.9f); logo.setScaleY(0.9f); logoStage.addView(logo, new FrameLayout.LayoutParams(Ui.dp(this, 230), Ui.dp(this, 62), Gravity.CENTER));
        root.addView(logoStage, Ui.fill()); setContentView(root);
        if (firstLaunch) {
            // Called only after the views exist because it also builds the dot row, which the
            // initial layout leaves empty.
            renderTip(false);
        }
        try {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(0xFF0A0D14);
            if (firstLaunch) {
                ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                    int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                    // Bottom padding keeps at least 24dp for the navigation bar plus 28dp; for
                    // example a 48dp inset gives 76dp, while a 0 inset gives 52dp.
                    Insets ins = insets.getInsets(mask); int side = Ui.dp(this, 22); int bottom = Math.max(ins.bottom, Ui.dp(this, 24)) + Ui.dp(this, 28); tipsPanel.setPadding(side, Ui.dp(this, 14), side, bottom);
                    // The skip button sits 14dp below the status bar or cutout, with 24dp assumed
                    // as the minimum inset, and the insets are consumed so no child view applies
                    // them again.
                    FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) skipBtn.getLayoutParams(); sp.topMargin = Math.max(ins.top, Ui.dp(this, 24)) + Ui.dp(this, 14); skipBtn.setLayoutParams(sp); return WindowInsetsCompat.CONSUMED;
                });
                ViewCompat.requestApplyInsets(root);
            }
            // Deferred to a later main-thread pass; passing false asks for light system-bar icons
            // to suit the dark background.
            root.post(() -> { try { WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()); if (controller != null) { controller.setAppearanceLightStatusBars(false); controller.setAppearanceLightNavigationBars(false); } } catch (Throwable ignored) {} });
        } catch (Throwable ignored) {}
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(650).setInterpolator(new DecelerateInterpolator()).start();
        if (firstLaunch) {
            handler.postDelayed(this::transitionToFlashScreen, LOGO_HOLD_MS);
        } else {
            handler.postDelayed(this::route, RETURNING_LOGO_HOLD_MS);
        }
    }

    /**
     * Wraps around, so from the last index (3 + 1) % 4 gives 0, and re-posts itself every 4500 ms
     * until routed is set or the callback is removed.
     */
    private final Runnable autoTip = new Runnable() { @Override public void run() { if (routed) return; tipIdx = (tipIdx + 1) % TIPS.length; renderTip(true); handler.postDelayed(this, 4500); } };

    private void transitionToFlashScreen() {
        // Stops a late timer from running after Skip has already routed, and stops a repeated call
        // from restarting the fade.
        if (routed || transitionedToFlash) return;
        transitionedToFlash = true;
        // If the video is still preparing, the prepared listener starts it later because
        // transitionedToFlash is already true.
        if (player != null && videoPrepared) { try { player.start(); } catch (Throwable ignored) {} }
        flashStage.animate().alpha(1f).setDuration(600).start();
        // The end action hides the faded logo stage so it stops covering the tips and taking
        // touches.
        logoStage.animate().alpha(0f).scaleX(1.04f).scaleY(1.04f).setDuration(600).withEndAction(() -> logoStage.setVisibility(View.GONE)).start();
        handler.postDelayed(autoTip, 4500);
    }

    private void renderTip(boolean animate) {
        // Every label, the icon and the button text are derived from tipIdx, and the last tip
        // relabels Next as Get Started to signal that it routes.
        tipStepLabel.setText("TIP " + (tipIdx + 1) + " OF " + TIPS.length); tipIcon.setImageResource(TIP_ICONS[tipIdx]); tipTitle.setText(TIPS[tipIdx][0]); tipDesc.setText(TIPS[tipIdx][1]); nextBtn.setText(tipIdx == TIPS.length - 1 ? "Get Started" : "Next");
        if (animate) { tipTitle.setAlpha(0f); tipDesc.setAlpha(0f); tipTitle.animate().alpha(1f).setDuration(240).start(); tipDesc.animate().alpha(1f).setDuration(280).start(); }
        // Dots are rebuilt on each render with the active one 22dp wide against 7dp; idx copies i
        // because the click lambda needs an effectively final value.
        dotsRow.removeAllViews(); for (int i = 0; i < TIPS.length; i++) { View dot = new View(this); boolean active = i == tipIdx; dot.setBackground(Ui.rounded(this, active ? 0xFF3B82F6 : 0x44FFFFFF, 4)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, active ? 22 : 7), Ui.dp(this, 7)); lp.rightMargin = Ui.dp(this, 6); int idx = i; dot.setOnClickListener(v -> { handler.removeCallbacks(autoTip); tipIdx = idx; renderTip(true); handler.postDelayed(autoTip, 4500); }); dotsRow.addView(dot, lp); }
    }
    /**
     * The Surface is kept in a field so releasePlayer can free it alongside the player.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { prepareVideo(surface = new Surface(st), w, h); }
    /**
     * Re-crops for the new view size; for example a 720x1280 video (ratio 0.5625) in a 1080x2400
     * view (ratio 0.45) gives sx = 1.25 and sy = 1, so height fits and width overflows.
     */
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { applyCenterCrop(w, h); }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once the player has
     * been freed.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { releasePlayer(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {

    }
    /**
     * Preparation is asynchronous, and any setup exception is swallowed, leaving the stage without
     * video while tips and routing still work.
     */
    private void prepareVideo(Surface out, int w, int h) {
        // Once prepared, the player starts if the stage is already showing; otherwise seekTo(1)
        // puts the first frame on screen ahead of the fade. The error listener returns true so
        // errors count as handled.
        try { player = new MediaPlayer(); AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.flash_screen); player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); afd.close(); player.setSurface(out); player.setLooping(true); player.setOnVideoSizeChangedListener((mp, vw, vh) -> { if (vw > 0 && vh > 0) { videoW = vw; videoH = vh; applyCenterCrop(textureView.getWidth(), textureView.getHeight()); } }); player.setOnPreparedListener(mp -> { videoPrepared = true; applyCenterCrop(w, h); if (transitionedToFlash && !routed) { try { mp.start(); } catch (Throwable ignored) {} } else { try { mp.seekTo(1); } catch (Throwable ignored) {} } }); player.setOnErrorListener((mp, what, extra) -> true); player.prepareAsync(); } catch (Exception ignored) {}
    }
    // Scales the video so it fills the view, cropping whatever overflows on one axis.
    private void applyCenterCrop(int viewW, int viewH) { if (viewW <= 0 || viewH <= 0 || videoW <= 0 || videoH <= 0 || textureView == null) return; float viewRatio = (float) viewW / viewH, videoRatio = (float) videoW / videoH, sx = 1f, sy = 1f; if (videoRatio > viewRatio) sx = videoRatio / viewRatio; else sy = viewRatio / videoRatio; Matrix m = new Matrix(); m.setScale(sx, sy, viewW / 2f, viewH / 2f); textureView.setTransform(m); }
    /**
     * All handler messages are removed first so no tip or delayed transition fires afterwards. The
     * destination rechecks login at this moment, and finish runs even when starting the next
     * screen throws.
     */
    private void route() { if (routed) return; routed = true; handler.removeCallbacksAndMessages(null); releasePlayer(); try { startActivity(new Intent(this, Api.loggedIn(this) ? MainActivity.class : AuthActivity.class)); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); } catch (Throwable x) { Ui.toast(this, "Error: " + x.getMessage()); } finish(); }
    /**
     * Each teardown step has its own try so one failing call does not skip release; the surface is
     * detached before the player is released.
     */
    private void releasePlayer() { if (player != null) { try { player.setSurface(null); } catch (Throwable ignored) {} try { if (player.isPlaying()) player.stop(); } catch (Throwable ignored) {} try { player.release(); } catch (Throwable ignored) {} player = null; } if (surface != null) { surface.release(); surface = null; } }
    /**
     * Only pauses, keeping the prepared player so onResume can continue playback.
     */
    @Override protected void onPause() { super.onPause(); if (player != null) { try { if (player.isPlaying()) player.pause(); } catch (Throwable ignored) {} } }
    /**
     * Resumes only when the video stage is already visible and routing has not begun, so a
     * logo-stage resume stays paused.
     */
    @Override protected void onResume() { super.onResume(); if (player != null && videoPrepared && transitionedToFlash && !routed) { try { player.start(); } catch (Throwable ignored) {} } }
    /**
     * Clears pending callbacks so no tip or route runs on a destroyed activity, then frees the
     * player and surface.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); releasePlayer(); super.onDestroy(); }
}
