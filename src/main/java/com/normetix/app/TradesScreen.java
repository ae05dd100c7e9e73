/*
 * Builds a trades screen with an analytics card (net P&L, win rate, P&L trend chart, trade counts)
 * and a two-way switcher between a paged orders list and a portfolio view. build() creates every
 * view once and keeps the ones that change in fields. load() resets paging and starts three
 * independent Api.get requests, and each callback writes into those fields, so the callbacks rely
 * on build() having run first. Orders arrive 20 per page, and the server's total decides whether
 * the load-more button shows. Each portfolio response rebuilds the holdings list from scratch.
 */
package com.normetix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradesScreen extends Screen {
    private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private TextView pnlVal, winBadge, tradesVal, winVal, lossVal;
    private ChartView pnlChart;
    private LinearLayout ordersBox, ordersWrap, portfolioBox, holdingsList;
    private TextView tabOrders, tabPortfolio, portCur, portInv, portPnl, portRet, moreBtn;
    /**
     * page is the 1-based number of the last orders page requested, and total is the server's
     * order count used to decide whether more pages exist.
     */
    private int page = 1, total = 0;

    public TradesScreen(Context c) { super(c); }

    @Override protected void build() {
        LinearLayout title = Ui.hbox(ctx);
        title.addView(Ui.displayText(ctx,"Trades",24,0xFFF7F9FC,true), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        String mode = Api.accountMode(ctx);
        // The badge is green only when the mode is exactly "LIVE"; any other value, null included,
        // gets amber, because equals is called on the literal.
        title.addView(Ui.badge(ctx, mode, "LIVE".equals(mode)?0xFF00C875:0xFFF5A623));
        content.addView(title, Ui.lpMargins(ctx,MP,WRAP,0,4,0,16));

        // Analytics hero card
        LinearLayout stats = Ui.card(ctx);
        stats.setPadding(Ui.dp(ctx,18), Ui.dp(ctx,18), Ui.dp(ctx,18), Ui.dp(ctx,16));
        LinearLayout netRow = Ui.hbox(ctx);
        LinearLayout col = Ui.vbox(ctx);
        col.addView(Ui.text(ctx,"Net P&L",12,0xFF8893A8,false));
        pnlVal = Ui.text(ctx,"\u20B90.00",28,0xFFF7F9FC,true);
        col.addView(pnlVal, Ui.lpMargins(ctx,WRAP,WRAP,0,6,0,0));
        netRow.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        winBadge = Ui.badge(ctx,"0% Win",0xFF00C875);
        netRow.addView(winBadge);
        stats.addView(netRow);
        pnlChart = new ChartView(ctx); pnlChart.setShowEma(false);
        // The negative side margins let the fixed 110dp chart reach slightly past the card's 18dp
        // padding.
        stats.addView(pnlChart, Ui.lpMargins(ctx,MP,Ui.dp(ctx,110),-6,12,-6,12));
        stats.addView(Ui.divider(ctx));
        LinearLayout trow = Ui.hbox(ctx);
        tradesVal = metricCol(trow, "Total", 0xFFF7F9FC);
        winVal = metricCol(trow, "Wins", 0xFF00C875);
        lossVal = metricCol(trow, "Losses", 0xFFFF3B5C);
        stats.addView(trow, Ui.lpMargins(ctx,MP,WRAP,0,12,0,0));
        content.addView(stats);

        // sub-tab switcher
        LinearLayout seg = Ui.hbox(ctx);
        seg.setBackground(Ui.rounded(ctx,0xFF131822,14));
        seg.setPadding(Ui.dp(ctx,4),Ui.dp(ctx,4),Ui.dp(ctx,4),Ui.dp(ctx,4));
        tabOrders = Ui.text(ctx,"Orders",13.5f,Color.WHITE,true);
        tabPortfolio = Ui.text(ctx,"Portfolio",13.5f,0xFF8893A8,true);
        // Both tabs get the same centering and weight 1, so each takes half the switcher's width.
        for (TextView t : new TextView[]{tabOrders,tabPortfolio}){
            t.setGravity(Gravity.CENTER); t.setPadding(0,Ui.dp(ctx,10),0,Ui.dp(ctx,10));
            seg.addView(t, new LinearLayout.LayoutParams(0,WRAP,1));
        }
        tabOrders.setOnClickListener(v->{Ui.haptic(v);switchSubTab(0);});
        tabPortfolio.setOnClickListener(v->{Ui.haptic(v);switchSubTab(1);});
        content.addView(seg, Ui.lpMargins(ctx,MP,WRAP,0,18,0,14));

        ordersWrap = Ui.vbox(ctx);
        ordersBox = Ui.card(ctx);
        ordersBox.setPadding(Ui.dp(ctx,4),Ui.dp(ctx,6),Ui.dp(ctx,4),Ui.dp(ctx,6));
        ordersWrap.addView(ordersBox);
        moreBtn = Ui.ghostButton(ctx,"Load more orders",0xFF3B82F6);
        moreBtn.setVisibility(View.GONE);
        // page is raised before the request, and loadOrders(false) appends rows; a failed request
        // lowers it again in the callback.
        moreBtn.setOnClickListener(v->{page++;loadOrders(false);});
        ordersWrap.addView(moreBtn, Ui.lpMargins(ctx,MP,WRAP,0,12,0,0));
        content.addView(ordersWrap);

        portfolioBox = Ui.vbox(ctx);
        portfolioBox.setVisibility(View.GONE);
        LinearLayout summ1 = Ui.hbox(ctx);
        LinearLayout summ2 = Ui.hbox(ctx);
        portCur = portTile(summ1,"Current Value"); portInv = portTile(summ1,"Invested");
        portPnl = portTile(summ2,"Holdings P&L"); portRet = portTile(summ2,"Returns");
        portfolioBox.addView(summ1); portfolioBox.addView(summ2, Ui.lpMargins(ctx,MP,WRAP,0,10,0,14));
        holdingsList = Ui.card(ctx);
        holdingsList.setPadding(Ui.dp(ctx,6),Ui.dp(ctx,6),Ui.dp(ctx,6),Ui.dp(ctx,6));
        portfolioBox.addView(holdingsList);
        content.addView(portfolioBox);

        // Starting on index 0 shows the orders list and keeps portfolioBox hidden.
        switchSubTab(0);
    }

    /**
     * Adds a label-over-value column with weight 1, so the three metric columns split the row
     * equally, and returns the value view, which shows "--" until analytics arrive.
     */
    private TextView metricCol(LinearLayout row, String label, int color) {
        LinearLayout c = Ui.vbox(ctx); c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.addView(Ui.text(ctx,label,11,0xFF8893A8,false));
        TextView v = Ui.text(ctx,"--",15,color,true);
        c.addView(v, Ui.lpMargins(ctx,WRAP,WRAP,0,4,0,0));
        row.addView(c, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return v;
    }
    private TextView portTile(LinearLayout row, String label) {
        LinearLayout t = Ui.card(ctx);
        t.setPadding(Ui.dp(ctx,14),Ui.dp(ctx,14),Ui.dp(ctx,14),Ui.dp(ctx,14));
        t.addView(Ui.text(ctx,label,11.5f,0xFF8893A8,false));
        TextView v = Ui.text(ctx,"--",16.5f,0xFFF7F9FC,true);
        t.addView(v, Ui.lpMargins(ctx,WRAP,WRAP,0,6,0,0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,WRAP,1);
        // The child count is read before addView, so the first tile in a row gets a 5dp right
        // margin and the second a 5dp left margin, leaving a 10dp gap between them.
        lp.setMargins(row.getChildCount()==0?0:Ui.dp(ctx,5),0,row.getChildCount()==0?Ui.dp(ctx,5):0,0);
        row.addView(t, lp);
        return v;
    }

    /**
     * Index 0 selects Orders and 1 selects Portfolio; any other value un-highlights and hides both
     * sections.
     */
    private void switchSubTab(int i) {
        tabOrders.setBackground(i==0?Ui.rounded(ctx,0xFF1B2230,11):null);
        tabPortfolio.setBackground(i==1?Ui.rounded(ctx,0xFF1B2230,11):null);
        tabOrders.setTextColor(i==0?Color.WHITE:0xFF8893A8);
        tabPortfolio.setTextColor(i==1?Color.WHITE:0xFF8893A8);
        ordersWrap.setVisibility(i==0?View.VISIBLE:View.GONE);
        portfolioBox.setVisibility(i==1?View.VISIBLE:View.GONE);
    }

    @Override public void load() {
        // Resetting to page 1 makes a refresh start over, and loadOrders(true) clears the rows
        // from earlier pages.
        page = 1;
        loadAnalytics();
        loadOrders(true);
        loadPortfolio();
    }

    private void loadAnalytics() {
        Api.get(ctx, "/dashboard/charts", (code, o, arr, err) -> {
            // A null object is treated as failure, and the values already shown stay as they are.
            if (o == null) return;
            double pnl = o.optDouble("total_pnl", 0);
            int wins = o.optInt("winning_trades", 0), losses = o.optInt("losing_trades", 0);
            int tot = wins + losses;
            pnlVal.setText(Ui.inrSigned(pnl)); pnlVal.setTextColor(Ui.pnlColor(pnl));
            // For example, 7 wins and 3 losses give tot 10 and the text "70.0% Win"; when tot is 0
            // the fixed "0%" avoids dividing by zero.
            winBadge.setText((tot==0?"0%":String.format(Locale.US,"%.1f%%",wins*100.0/tot))+" Win");
            tradesVal.setText(String.valueOf(tot));
            winVal.setText(String.valueOf(wins));
            lossVal.setText(String.valueOf(losses));
            // The net P&L is passed on to the host only when the context is a MainActivity.
            if (ctx instanceof MainActivity) ((MainActivity)ctx).updateBalanceDisplay(pnl);
            JSONArray trend = o.optJSONArray("pnl_trend");
            // A line needs at least two points, so a missing or single-point trend leaves the
            // previous chart in place. The colour follows the sign of the total P&L, not the
            // trend's last point.
            if (trend != null && trend.length() > 1) {
                double[] points = new double[trend.length()];
                for (int i=0;i<points.length;i++){
                    JSONObject p = trend.optJSONObject(i);
                    // Entries that are not objects are plotted as 0, which keeps the indices
                    // aligned.
                    points[i] = p != null ? p.optDouble("pnl",0) : 0;
                }
                pnlChart.setLine(points, pnl>=0?0xFF00C875:0xFFFF3B5C);
            }
        });
    }

    private void loadOrders(boolean first) {
        // The page size of 20 appears both here and in the load-more check below, so the two must
        // change together.
        Api.get(ctx, "/trades/?page="+page+"&limit=20", (code, o, arr, err) -> {
            // The refresh indicator is stopped before any branch, so it ends on success, failure
            // and empty results alike.
            stopRefresh();
            // Only the first page clears the list. Load-more appends, and a failed load-more
            // leaves the rows already shown in place and steps the page back for the next tap.
            if (first) ordersBox.removeAllViews();
            if (o == null) {
                if (first) ordersBox.addView(Ui.emptyState(ctx,"Couldn't load orders.\nPull down to retry."));
                else page--;
                return;
            }
            // total is replaced on every successful response, so the button check uses the latest
            // count.
            total = o.optInt("total",0);
            JSONArray trades = o.optJSONArray("trades");
            // An empty page hides the button. On a load-more, page is not stepped back here,
            // unlike the failure branch above.
            if (trades == null || trades.length()==0) {
                if (first) ordersBox.addView(Ui.emptyState(ctx,"No orders yet.\nRun a strategy to start executing trades."));
                moreBtn.setVisibility(View.GONE);
                return;
            }
            for (int i=0;i<trades.length();i++) {
                // Basing the divider on the existing child count puts dividers only between rows,
                // including where one page's rows meet the next, and never before the first row.
                if (ordersBox.getChildCount()>0) ordersBox.addView(Ui.insetDivider(ctx));
                ordersBox.addView(OrdersActivity.tradeRow(ctx, trades.optJSONObject(i)));
            }
            // With total 45, pages 1 and 2 show the button (20 and 40 are below 45) and page 3
            // hides it (60); with total 40, page 2 already hides it.
            moreBtn.setVisibility(page*20 < total ? View.VISIBLE : View.GONE);
        });
    }

    private void loadPortfolio() {
        Api.get(ctx, "/portfolio/", (code, o, arr, err) -> {
            // Only the holdings list is cleared, so on failure the summary tiles keep their
            // earlier values.
            holdingsList.removeAllViews();
            if (o == null) {
                holdingsList.addView(Ui.emptyState(ctx,"Couldn't load portfolio."));
                return;
            }
            portCur.setText(Ui.inr(o.optDouble("current",0)));
            portInv.setText(Ui.inr(o.optDouble("invested",0)));
            double pnl = o.optDouble("pnl",0), ret = o.optDouble("returns",0);
            portPnl.setText(Ui.inrSigned(pnl)); portPnl.setTextColor(Ui.pnlColor(pnl));
            portRet.setText(Ui.pct(ret)); portRet.setTextColor(Ui.pnlColor(ret));

            JSONArray holdings = o.optJSONArray("holdings");
            // The summary tiles are already filled before this point, so they show the totals even
            // when there are no holdings.
            if (holdings == null || holdings.length()==0) {
                // Empty state: "No Holdings Synced" + CTA to
                // connect a demat broker.
                LinearLayout empty = Ui.vbox(ctx);
                empty.setGravity(Gravity.CENTER_HORIZONTAL);
                empty.setPadding(Ui.dp(ctx,20),Ui.dp(ctx,26),Ui.dp(ctx,20),Ui.dp(ctx,26));
                empty.addView(Ui.text(ctx,"No Holdings Synced",15,0xFFF7F9FC,true));
                TextView sub = Ui.text(ctx,"Connect your demat broker to track live equity holdings.",12.5f,0xFF8893A8,false);
                sub.setGravity(Gravity.CENTER);
                empty.addView(sub, Ui.lpMargins(ctx,MP,WRAP,0,6,0,16));
                TextView cta = Ui.primaryButton(ctx,"Connect Broker");
                cta.setTextSize(13.5f);
                cta.setPadding(Ui.dp(ctx,22),Ui.dp(ctx,11),Ui.dp(ctx,22),Ui.dp(ctx,11));
                // The button opens BrokersActivity from the screen's context.
                cta.setOnClickListener(v -> ctx.startActivity(
                        new Intent(ctx,BrokersActivity.class)));
                empty.addView(cta);
                holdingsList.addView(empty);
                return;
            }
            for (int i=0;i<holdings.length();i++) {
                JSONObject h = holdings.optJSONObject(i);
                if (h==null) continue;
                // A divider goes before every entry after index 0, so holdings are separated in
                // list order.
                if (i>0) holdingsList.addView(Ui.insetDivider(ctx));
                // The label uses "symbol", then "name" when symbol is absent, then "-".
                String sym = h.optString("symbol", h.optString("name","-"));
                LinearLayout r = Ui.hbox(ctx); r.setPadding(Ui.dp(ctx,12),Ui.dp(ctx,13),Ui.dp(ctx,12),Ui.dp(ctx,13));
                r.addView(Ui.avatar(ctx,sym,38));
                LinearLayout info = Ui.vbox(ctx);
                info.addView(Ui.text(ctx,sym,14,0xFFF7F9FC,true));
                // quantity is read as a string, so the value is shown as the server sent it, or
                // "-" when absent.
                info.addView(Ui.text(ctx,"Qty "+h.optString("quantity","-"),11.5f,0xFF8893A8,false), Ui.lpMargins(ctx,WRAP,WRAP,0,3,0,0));
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP,1); lp.setMargins(Ui.dp(ctx,12),0,0,0);
                r.addView(info, lp);
                // The row's P&L defaults to 0 when missing and is coloured by its sign, as in the
                // summary tiles.
                double p = h.optDouble("pnl",0);
                r.addView(Ui.text(ctx, Ui.inrSigned(p), 14, Ui.pnlColor(p), true));
                holdingsList.addView(r);
            }
        });
    }
}
