/*
 * Builds a screen's view tree on first request: a padded vertical content box inside a scroll
 * view, wrapped in a pull-to-refresh layout, after which the subclass's build() fills the content.
 * Pulling down runs Api.invalidateCache and then the subclass's load(), and subclasses end the
 * spinner through stopRefresh(). The content and refresh fields stay null until view() has run, so
 * subclass code that touches them needs view() to be called first.
 */
package com.normetix.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A single screen. Lazily builds itself and can (re)load live data. */
public abstract class Screen {

    protected final Context ctx;
    protected SwipeRefreshLayout refresh;
    protected LinearLayout content;
    private View root;

    protected Screen(Context ctx) { this.ctx = ctx; }

    /**
     * The tree is built only while root is null, so later calls return the same root instance.
     */
    public View view() {
        if (root == null) {
            ScrollView scroll = new ScrollView(ctx);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            content = Ui.vbox(ctx);
            int pad = Ui.dp(ctx, 18);
            content.setPadding(pad, Ui.dp(ctx, 12), pad, Ui.dp(ctx, 28));
            scroll.addView(content, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            refresh = new SwipeRefreshLayout(ctx);
            refresh.setColorSchemeColors(0xFF3B82F6, 0xFF5B5FEF);
            refresh.setProgressBackgroundColorSchemeColor(0xFF1B2230);
            refresh.addView(scroll);
            // Api.invalidateCache runs before load(), so the cache step always precedes the reload
            // on a pull.
            refresh.setOnRefreshListener(() -> { Api.invalidateCache(ctx); load(); });
            root = refresh;
            // root and content are assigned before build() runs, so build() can add into content,
            // and a view() call made from inside build() returns root instead of building again.
            build();
        }
        return root;
    }

    /** Build the static layout once. */
    protected abstract void build();

    /** Fetch/refresh live data (also called on pull-to-refresh). */
    public abstract void load();

    /**
     * Guarded because refresh is null until view() has built the layout.
     */
    protected void stopRefresh() { if (refresh != null) refresh.setRefreshing(false); }

    /** Called when the screen is hidden. */
    public void onHide() {}
}
