/*
 * Shows a list of blog posts fetched from the server, one card per post with a title, date and
 * excerpt, and opens the full article in a bottom sheet on tap. buildContent creates the empty
 * list container, and load fills it, replacing any cards from an earlier load.
 */
package com.normetix.app;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import org.json.JSONObject;

public class BlogActivity extends DetailActivity {

    /**
     * Holds the post cards or the empty state; cleared at the start of each load callback.
     */
    private LinearLayout list;

    @Override protected String screenTitle() { return "Market Blog"; }

    @Override
    protected void buildContent() {
        content.addView(Ui.text(this, "Algorithmic trading insights, guides & market updates.", 12.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 0, 0, 14));
        list = Ui.vbox(this);
        content.addView(list);
    }

    @Override
    protected void load() {
        // Stops the refresh spinner, then rebuilds the list from the returned array; a null or
        // empty array shows a single empty-state message instead.
        Api.get(this, "/blog/posts?limit=20", (code, body, arr, error) -> {
            refresh.setRefreshing(false);
            list.removeAllViews();
            if (arr == null || arr.length() == 0) {
                list.addView(Ui.emptyState(this, "No published articles yet.\nPull down to refresh."));
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped without a placeholder.
                if (p == null) continue;
                list.addView(postCard(p));
            }
        });
    }

    /**
     * Builds a clickable card for one post; the excerpt falls back to the HTML content converted
     * to plain text, trimmed and cut to three lines with an ellipsis.
     */
    private View postCard(final JSONObject p) {
        String title = p.optString("title", "Article");
        String excerpt = p.optString("excerpt", "");
        // A missing excerpt, an empty one or the literal text "null" all trigger the fallback.
        if (excerpt == null || excerpt.isEmpty() || "null".equals(excerpt)) {
            // strip HTML from content for excerpt
            String html = p.optString("content", "");
            excerpt = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim();
        }
        String date = p.optString("added_date", "");
        // Keeps only the first ten characters, so a longer timestamp shows just its date part;
        // shorter values are shown as they are.
        if (date.length() >= 10) date = date.substring(0, 10);

        LinearLayout card = Ui.card(this);
        card.setClickable(true);

        LinearLayout top = Ui.hbox(this);
        top.addView(Ui.badge(this, "INSIGHT", 0xFF3B82F6));
        // Zero-width spacer with weight 1 pushes the date to the right edge of the row.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(Ui.text(this, date, 11.5f, 0xFF5A657A, false));
        card.addView(top);

        card.addView(Ui.displayText(this, title, 16f, 0xFFF7F9FC, true),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 6));

        TextView ex = Ui.text(this, excerpt, 13f, 0xFFCBD3E1, false);
        ex.setMaxLines(3);
        ex.setEllipsize(TextUtils.TruncateAt.END);
        ex.setLineSpacing(0, 1.25f);
        card.addView(ex);

        card.addView(Ui.text(this, "Read article  ›", 12.5f, 0xFF3B82F6, true),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));

        card.setOnClickListener(v -> { Ui.haptic(v); openReader(p); });

        // Set on the card itself because load adds it without layout params, giving the 11dp gap
        // between cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 11);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Shows title, date and view count, then the full HTML content in a 420dp scrolling area of a
     * bottom sheet.
     */
    private void openReader(JSONObject p) {
        LinearLayout sheet = Ui.vbox(this);
        sheet.addView(Ui.displayText(this, p.optString("title", "Article"), 19f, 0xFFF7F9FC, true));
        String date = p.optString("added_date", "");
        if (date.length() >= 10) date = date.substring(0, 10);
        sheet.addView(Ui.text(this, date + "  •  " + p.optInt("views", 0) + " views",
                11.5f, 0xFF8893A8, false), Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 14));

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        TextView body = Ui.text(this, "", 14f, 0xFFCBD3E1, false);
        body.setLineSpacing(0, 1.35f);
        // FROM_HTML_MODE_COMPACT keeps the markup's formatting while using tighter spacing between
        // block elements.
        body.setText(HtmlCompat.fromHtml(p.optString("content", ""), HtmlCompat.FROM_HTML_MODE_COMPACT));
        sv.addView(body);
        sheet.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 420)));

        Ui.bottomSheet(this, sheet).show();
    }
}
