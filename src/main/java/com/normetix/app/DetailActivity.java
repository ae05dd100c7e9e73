/*
 * Provides the shared frame for pushed screens. onCreate builds a header with a back button and
 * the subclass's title, then a scrolling content column wrapped in a SwipeRefreshLayout, and calls
 * buildContent() followed by load(). Subclasses must create their views in buildContent(), because
 * load() runs right after it and again on each pull-to-refresh, preceded by Api.invalidateCache.
 * The refresh spinner keeps turning until a subclass calls refresh.setRefreshing(false).
 */
package com.normetix.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Shared scaffold for pushed sub-screens: dark app bar with back button +
 *  scrollable content column with pull-to-refresh. Subclasses add their
 *  content into `content`.
 */
public abstract class DetailActivity extends AppCompatActivity {
    /**
     * Column inside the ScrollView that subclasses fill; it stays null until onCreate has run.
     */
    protected LinearLayout content;
    protected SwipeRefreshLayout refresh;

    protected abstract String screenTitle();
    protected abstract void buildContent();
    protected abstract void load();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(0xFF0A0D14);

        LinearLayout header = Ui.hbox(this);
        header.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        LinearLayout backPill = new LinearLayout(this);
        backPill.setGravity(android.view.Gravity.CENTER);
        backPill.setBackground(Ui.ripple(Ui.rounded(this, 0xFF131822, 11)));
        backPill.addView(Ui.icon(this, R.drawable.ic_back, 0xFFF7F9FC, 20));
        backPill.setOnClickListener(v -> { Ui.haptic(v); finish(); });
        header.addView(backPill, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        header.addView(Ui.text(this, screenTitle(), 18, 0xFFF7F9FC, true),
                Ui.lpMargins(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        // Stretches content to at least the viewport height, so a short screen still fills the
        // area under the header and can be pulled to refresh.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = Ui.vbox(this);
        int pad = Ui.dp(this, 16);
        content.setPadding(pad, Ui.dp(this, 4), pad, Ui.dp(this, 24));
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh = new SwipeRefreshLayout(this);
        refresh.setColorSchemeColors(0xFF3B82F6, 0xFF5B5FEF);
        refresh.setProgressBackgroundColorSchemeColor(0xFF1B2230);
        refresh.addView(scroll);
        refresh.setOnRefreshListener(() -> { Api.invalidateCache(this); load(); });
        // Zero height with weight 1 gives the refresh area all the height left below the header.
        root.addView(refresh, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        Ui.applyEdgeToEdge(this, root);

        // This order is required, because subclass load() implementations write into views that
        // buildContent() creates.
        buildContent();
        load();
    }
}
