/*
 * Builds the subscription plans screen. buildContent lays out a heading, a hidden banner and an
 * empty card list, and load then sends two independent GET requests. The first request resets and
 * refills the banner and records activePlanId. The second stores the plan array in cachedPlans and
 * draws one card per plan. Either response can arrive first, so the subscription callback redraws
 * cachedPlans when they already exist, and the current-plan highlight then matches activePlanId in
 * both orders. Plans priced at zero or less are activated by a POST that reloads the screen; other
 * plans open an external browser view.
 */
package com.normetix.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscription plans. Shows the current active plan (if any) and all
 * available plans. Free (₹0) plans activate instantly; paid plans hand off to
 * the web checkout.
 */
public class PlansActivity extends DetailActivity {
    /**
     * Holds the plan cards and is emptied on every renderPlans call, so redraws never stack
     * duplicate cards.
     */
    private LinearLayout list;
    private LinearLayout activeBanner;
    /**
     * -1 means no active plan; planCard only compares against it for ids above zero.
     */
    private int activePlanId = -1;
    /**
     * Last plan array received, kept so the subscription callback can redraw the cards with a
     * fresh activePlanId.
     */
    private JSONArray cachedPlans;

    @Override protected String screenTitle() { return "Subscription Plans"; }

    @Override protected void buildContent() {
        content.addView(Ui.displayText(this, "Unlock Full Automation", 21, 0xFFF7F9FC, true));
        content.addView(Ui.text(this, "Scale your NSE/BSE strategies, brokers & Zigo AI credits.", 12.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 14));

        activeBanner = Ui.vbox(this);
        // Stays hidden unless the subscription response carries a plan object.
        activeBanner.setVisibility(View.GONE);
        content.addView(activeBanner, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 14));

        list = Ui.vbox(this);
        content.addView(list);
    }

    @Override protected void load() {
        Api.get(this, "/subscriptions/my", (code, body, arr, err) -> {
            // Reset before parsing, so a failed or plan-less response (body null or no plan)
            // clears any banner and highlight left by an earlier load.
            activePlanId = -1;
            activeBanner.removeAllViews();
            activeBanner.setVisibility(View.GONE);
            if (body != null) {
                JSONObject sub = body.optJSONObject("subscription");
                JSONObject plan = body.optJSONObject("plan");
                if (plan != null) {
                    activePlanId = plan.optInt("id", -1);
                    String endDate = sub != null ? sub.optString("end_date", "") : "";
                    // Strings of ten or more characters are cut to their first ten; shorter ones
                    // are shown whole, and an empty one drops the validity text below.
                    if (endDate.length() >= 10) endDate = endDate.substring(0, 10);

                    LinearLayout banner = Ui.vbox(this);
                    banner.setBackground(Ui.outlined(this, 0xFF13221C, 0x5500C875, 16));
                    banner.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

                    LinearLayout titleRow = Ui.hbox(this);
                    titleRow.addView(Ui.text(this, "Active Plan: " + plan.optString("name", "Plan"), 15, 0xFFFFFFFF, true),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    titleRow.addView(Ui.badge(this, "ACTIVE", 0xFF00C875));
                    banner.addView(titleRow);
                    // Missing limits fall back to 5 strategies and 1 broker, the same defaults
                    // planCard uses.
                    banner.addView(Ui.text(this, "Up to " + plan.optInt("max_strategies", 5) + " strategies  •  "
                            + plan.optInt("max_brokers", 1) + " broker(s)" + (endDate.isEmpty() ? "" : "  •  Valid till " + endDate),
                            12, 0xFFCBD3E1, false),
                            Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
                    activeBanner.addView(banner);
                    activeBanner.setVisibility(View.VISIBLE);
                }
            }
            // If the plans arrived first, this redraw moves the highlight to the new activePlanId;
            // otherwise the plans callback renders later using the id already set here.
            if (cachedPlans != null) renderPlans(cachedPlans);
        });
        Api.get(this, "/subscriptions/plans", (code, body, arr, err) -> {
            // Only this callback stops the pull-to-refresh spinner, so it ends when the plans
            // arrive, whatever the subscription request does.
            refresh.setRefreshing(false);
            // arr can be null on failure; caching null stops the subscription callback from
            // redrawing, and renderPlans shows the retry message.
            cachedPlans = arr;
            renderPlans(arr);
        });
    }

    private void renderPlans(JSONArray arr) {
        list.removeAllViews();
        if (arr == null || arr.length() == 0) { list.addView(Ui.emptyState(this, "Couldn't load plans.\nPull down to retry.")); return; }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject plan = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (plan != null) list.addView(planCard(plan));
        }
    }

    private View planCard(JSONObject plan) {
        final int planId = plan.optInt("id", -1);
        String name = plan.optString("name", "Plan");
        double price = plan.optDouble("price", 0);
        int days = plan.optInt("duration_days", 30);
        int maxStrat = plan.optInt("max_strategies", 5);
        int maxBrokers = plan.optInt("max_brokers", 1);

        // The planId > 0 test keeps a plan with no id (defaulted to -1) from matching the -1
        // no-plan value.
        boolean isCurrent = planId > 0 && planId == activePlanId;
        boolean isPro = "Pro".equalsIgnoreCase(name);

        LinearLayout card = Ui.card(this);
        // A current plan takes the green style even if it is also the Pro plan; other cards keep
        // the default card background.
        if (isCurrent) card.setBackground(Ui.outlined(this, 0xFF13221C, 0xFF00C875, 18));
        else if (isPro) card.setBackground(Ui.outlined(this, 0xFF151E33, 0xFF3B82F6, 18));

        LinearLayout header = Ui.hbox(this);
        header.addView(Ui.text(this, name, 17, 0xFFFFFFFF, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (isCurrent) header.addView(Ui.badge(this, "CURRENT PLAN", 0xFF00C875));
        else if (isPro) header.addView(Ui.badge(this, "POPULAR", 0xFF3B82F6));
        card.addView(header);

        LinearLayout priceRow = Ui.hbox(this);
        priceRow.addView(Ui.text(this, price <= 0 ? "Free" : Ui.inr(price), 26, isPro ? 0xFF38BDF8 : 0xFFF7F9FC, true));
        priceRow.addView(Ui.text(this, " / " + days + " days", 12, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 6, 0, 0));
        card.addView(priceRow, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 12));

        card.addView(perk("Up to " + maxStrat + " active equity strategies"));
        // Only counts above one get the plural, so a count of 0 reads "broker".
        card.addView(perk("Connect up to " + maxBrokers + " Indian broker" + (maxBrokers > 1 ? "s" : "")));
        card.addView(perk("Zigo AI strategy assistant & live NSE screener"));

        if (isCurrent) {
            TextView btn = Ui.ghostButton(this, "Current Active Plan", 0xFF00C875);
            // Disabled and given no listener, so the active plan cannot be chosen again.
            btn.setEnabled(false);
            card.addView(btn, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));
        } else {
            final TextView btn = isPro ? Ui.primaryButton(this, "Upgrade to " + name)
                    : Ui.ghostButton(this, (price <= 0 ? "Activate " : "Choose ") + name, 0xFFF7F9FC);
            btn.setOnClickListener(v -> {
                Ui.haptic(v);
                // Uses the same price <= 0 test as the label, so every button labelled "Activate"
                // takes the free path.
                if (price <= 0) {
                    subscribeFreePlan(planId, name, btn);
                } else {
                    Ui.toast(this, "Opening plans-portal.example checkout for " + name + "…");
                    // If no app can open the link, the exception is dropped; the toast has already
                    // been shown.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plans-portal.example/plans"))); }
                    catch (Exception ignored) {}
                }
            });
            card.addView(btn, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));
        }
        // The bottom margin is set on the card itself, so list.addView in renderPlans keeps a 12dp
        // gap between cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 12);
        card.setLayoutParams(lp);
        return card;
    }

    private void subscribeFreePlan(int planId, String name, TextView btn) {
        // Disabled while the request is in flight, so repeated taps cannot send the same subscribe
        // twice.
        btn.setEnabled(false);
        btn.setText("Activating…");
        try {
            JSONObject body = new JSONObject().put("plan_id", planId);
            Api.post(this, "/subscriptions/subscribe", body, (code, resp, arr, err) -> {
                // Re-enabled on every response; on success the label stays "Activating…" until
                // load rebuilds the cards.
                btn.setEnabled(true);
                if (code >= 200 && code < 300) {
                    String msg = resp != null ? resp.optString("message", name + " activated!") : name + " activated!";
                    Ui.toast(this, msg);
                    // Re-fetches both endpoints, so the banner appears and the activated plan's
                    // card becomes the current one.
                    load();
                } else {
                    btn.setText("Activate " + name);
                    Ui.toast(this, Api.errorMessage(code, resp, "Couldn't activate plan"));
                }
            });
        } catch (Exception ignored) { btn.setEnabled(true); }
    }

    private View perk(String text) {
        LinearLayout row = Ui.hbox(this);
        // Each perk row is a green check icon followed by its text, spaced 8dp apart.
        row.addView(Ui.icon(this, R.drawable.ic_check, 0xFF00C875, 16));
        row.addView(Ui.text(this, text, 12.5f, 0xFFF7F9FC, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        row.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
        return row;
    }
}
