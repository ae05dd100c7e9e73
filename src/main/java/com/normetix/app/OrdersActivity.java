/*
 * Shows trade history one page at a time beneath three summary cards. buildContent lays out the
 * summary row, a list card and a hidden Load more button. load restarts at page 1 and clears the
 * list once the response arrives, while Load more increments page and appends. Every successful
 * response rewrites the summary cells from its totals, and the button stays visible while page
 * times 20 is below total. tradeRow is public and static and needs only a Context, so it uses none
 * of this activity's state.
 */
package com.normetix.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Paginated trade history with P&L per order. */
public class OrdersActivity extends DetailActivity {

    private LinearLayout list;
    private TextView net, count, winLoss, more;
    /**
     * page is 1-based; total is the order count reported by the most recent successful response.
     */
    private int page = 1, total = 0;

    @Override protected String screenTitle() { return "Orders"; }

    @Override
    protected void buildContent() {
        LinearLayout sum = Ui.hbox(this);
        net = sumCell(sum, "Net P&L");
        count = sumCell(sum, "Orders");
        winLoss = sumCell(sum, "Win / Loss");
        content.addView(sum);

        list = Ui.card(this);
        list.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        content.addView(list, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));

        more = Ui.ghostButton(this, "Load more", 0xFF3B82F6);
        more.setVisibility(View.GONE);
        // The page is advanced before the request, and fetch steps it back if that request fails.
        more.setOnClickListener(v -> { page++; fetch(false); });
        content.addView(more, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));
    }

    private TextView sumCell(LinearLayout row, String label) {
        LinearLayout cell = Ui.card(this);
        cell.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        cell.addView(Ui.text(this, label, 11, 0xFF8893A8, false));
        TextView v = Ui.text(this, "--", 15, 0xFFF7F9FC, true);
        cell.addView(v, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Only the first cell has no left margin, which leaves a 4dp gap between neighbouring
        // cells.
        lp.setMargins(row.getChildCount() == 0 ? 0 : Ui.dp(this, 4), 0, 0, 0);
        row.addView(cell, lp);
        return v;
    }

    @Override protected void load() { page = 1; fetch(true); }

    private void fetch(boolean reset) {
        // The page size of 20 here is also assumed by the Load more check at the end of this
        // callback, so both must change together.
        Api.get(this, "/trades/?page=" + page + "&limit=20", (code, o, a, raw) -> {
            // The refresh spinner is stopped on every response, whether it succeeded or failed.
            refresh.setRefreshing(false);
            // Rows are cleared only when the response arrives, so the old list stays visible while
            // the reload is in flight.
            if (reset) list.removeAllViews();
            if (o == null) {
                // A failed load-more keeps the rows already shown and adds no message. It steps the
                // page back, so the next tap asks for the same page again.
                if (reset) list.addView(Ui.emptyState(this, "Couldn't load orders.\nPull down to retry."));
                else page--;
                return;
            }
            double netPnl = o.optDouble("net_pnl", 0);
            net.setText(Ui.inrSigned(netPnl));
            net.setTextColor(Ui.pnlColor(netPnl));
            total = o.optInt("total", 0);
            count.setText(String.valueOf(total));
            // optInt falls back to 0 when either count is missing.
            winLoss.setText(o.optInt("winning") + " / " + o.optInt("losing"));
            JSONArray trades = o.optJSONArray("trades");
            // An empty page shows the empty message only on a reset; on load-more it just hides
            // the button, after the summary has already been updated.
            if (trades == null || trades.length() == 0) {
                if (reset) list.addView(Ui.emptyState(this, "No orders yet."));
                more.setVisibility(View.GONE);
                return;
            }
            for (int i = 0; i < trades.length(); i++) {
                // A divider goes before every row except the very first, including the first row
                // of each appended page.
                if (list.getChildCount() > 0) list.addView(Ui.divider(this));
                list.addView(tradeRow(this, trades.optJSONObject(i)));
            }
            // With total 45, pages 1 and 2 leave the button visible (20 and 40 are below 45) and
            // page 3 hides it (60 is at least 45).
            more.setVisibility(page * 20 >= total ? View.GONE : View.VISIBLE);
        });
    }

    /** One trade row. */
    public static View tradeRow(Context ctx, JSONObject tr) {
        // A null entry becomes an empty placeholder so the calling loop can continue.
        if (tr == null) return new View(ctx);
        LinearLayout row = Ui.hbox(ctx);
        row.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12));
        String sym = tr.optString("symbol", "-");
        row.addView(Ui.avatar(ctx, sym, 38));
        LinearLayout info = Ui.vbox(ctx);
        LinearLayout top = Ui.hbox(ctx);
        top.addView(Ui.text(ctx, sym, 14, 0xFFF7F9FC, true));
        // Anything other than BUY in any letter case, including a missing value, is labelled SELL.
        boolean buy = "BUY".equalsIgnoreCase(tr.optString("trade_type"));
        top.addView(Ui.badge(ctx, buy ? "BUY" : "SELL", buy ? 0xFF00C875 : 0xFFFF3B5C),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        info.addView(top);
        info.addView(Ui.text(ctx, "Qty " + trim(tr.optDouble("quantity")) + "  •  "
                + Ui.niceTime(tr.optString("executed_at")), 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        // The anonymous LayoutParams subclass sets its side margins in an instance initializer.
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) {{
            leftMargin = Ui.dp(ctx, 12); rightMargin = Ui.dp(ctx, 8); }});

        LinearLayout right = Ui.vbox(ctx);
        right.setGravity(Gravity.END);
        double pnl = tr.optDouble("pnl", 0);
        TextView p = Ui.text(ctx, Ui.inrSigned(pnl), 14, Ui.pnlColor(pnl), true);
        p.setGravity(Gravity.END);
        right.addView(p);
        double price = tr.optDouble("price", 0);
        // A positive price shows as @ amount; zero or missing falls back to the status text, or an
        // empty string.
        TextView priceOrStatus = Ui.text(ctx, price > 0 ? "@ " + Ui.inr(price) : tr.optString("status", ""),
                11.5f, 0xFF8893A8, false);
        priceOrStatus.setGravity(Gravity.END);
        right.addView(priceOrStatus, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        row.addView(right);
        return row;
    }

    private static String trim(double v) {
        // Whole numbers drop the decimal part, so 10.0 becomes 10 while 2.5 stays 2.5.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
