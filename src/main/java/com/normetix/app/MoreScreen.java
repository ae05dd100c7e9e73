/*
 * Builds the "More" tab as one column of views inside the inherited content container: a profile
 * card, a featured Open Interest card, a two-column add-on grid, grouped broker and account rows,
 * a logout button and a version footer. build creates the views once and keeps the header
 * TextViews in fields. load later fills those fields from the /auth/me and /subscriptions/my
 * responses, so build must have run before load. The three bottom sheets (preferences, profile,
 * password) each build their own form, send PUT requests through Api and close when the response
 * arrives. A successful profile save calls load again to refresh the header.
 */
package com.normetix.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;

/** "More" tab: profile (editable), add-ons, broker & plans, settings, logout, version. */
public class MoreScreen extends Screen {

    /**
     * Created in build and rewritten by load's network callbacks; the header shows cached values
     * until those callbacks arrive.
     */
    private TextView avatarV, nameV, emailV, planBadge;
    /**
     * Empty until load reads mobile_no from /auth/me. The profile sheet pre-fills its phone field
     * from here, so opening the sheet before that response arrives shows an empty phone field.
     */
    private String currentPhone = "";

    public MoreScreen(Context ctx) { super(ctx); }

    /**
     * Views appear on screen in the order they are added to content, so moving an addView call
     * moves that section.
     */
    @Override
    protected void build() {
        // Page title row — compact title on the left, app logo badge at the far right.
        LinearLayout head = Ui.hbox(ctx);
        TextView title = Ui.displayText(ctx, "More", 24f, 0xFFF7F9FC, true);
        // Width 0 with weight 1 lets the title take all the free space, which pushes the logo to
        // the far right.
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(Ui.brandLogo(ctx, 110, 26, false));
        content.addView(head, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 14));

        // Profile header
        LinearLayout prof = Ui.hbox(ctx);
        prof.setBackground(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 20));
        int p = Ui.dp(ctx, 16);
        prof.setPadding(p, p, p, p);
        // Starts from the locally cached user name; load replaces the avatar text with the first
        // letter of the name returned by the server.
        avatarV = Ui.avatar(ctx, Api.userName(ctx), 48);
        prof.addView(avatarV);
        LinearLayout who = Ui.vbox(ctx);
        LinearLayout nameRow = Ui.hbox(ctx);
        nameV = Ui.text(ctx, Api.userName(ctx), 16.5f, 0xFFF7F9FC, true);
        nameRow.addView(nameV);
        // Shows FREE with blue styling until the subscription response tells load otherwise.
        planBadge = Ui.badge(ctx, "FREE", 0xFF3B82F6);
        nameRow.addView(planBadge, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        who.addView(nameRow);
        emailV = Ui.text(ctx, Api.email(ctx), 12f, 0xFF8893A8, false);
        who.addView(emailV, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        // Width 0 with weight 1 gives this column all the width left between the avatar and the
        // Edit button, so long names do not push the button off screen.
        who.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ((LinearLayout.LayoutParams) who.getLayoutParams()).setMargins(Ui.dp(ctx, 13), 0, Ui.dp(ctx, 6), 0);
        prof.addView(who);
        TextView edit = Ui.text(ctx, "Edit", 12f, 0xFF3B82F6, true);
        edit.setBackground(Ui.rounded(ctx, 0x223B82F6, 10));
        edit.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 7), Ui.dp(ctx, 12), Ui.dp(ctx, 7));
        edit.setOnClickListener(v -> { Ui.haptic(v); openProfileSheet(); });
        prof.addView(edit);
        content.addView(prof);

        // Trading & add-ons
        content.addView(Ui.text(ctx, "TRADING & ADD-ONS", 10.5f, 0xFF5A657A, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 20, 0, 10));

        // Featured add-on: Open Interest (hero card spanning the row)
        LinearLayout oi = Ui.hbox(ctx);
        // The ripple is drawn over the outlined card so that presses give visible feedback on the
        // dark background.
        oi.setBackground(Ui.ripple(Ui.outlined(ctx, 0xFF121C29, 0x4400C875, 16)));
        oi.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14));
        oi.setClickable(true);
        LinearLayout oiIco = new LinearLayout(ctx);
        oiIco.setGravity(Gravity.CENTER);
        oiIco.setBackground(Ui.rounded(ctx, 0x2400C875, 11));
        oiIco.addView(Ui.icon(ctx, R.drawable.ic_chart, 0xFF00C875, 19));
        oi.addView(oiIco, new LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)));
        LinearLayout oiText = Ui.vbox(ctx);
        LinearLayout oiTitleRow = Ui.hbox(ctx);
        oiTitleRow.addView(Ui.text(ctx, "Open Interest", 14.5f, 0xFFF7F9FC, true));
        oiTitleRow.addView(Ui.badge(ctx, "OI", 0xFF00C875), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        oiText.addView(oiTitleRow);
        oiText.addView(Ui.text(ctx, "Live Futures & Option Chain OI, Buildup & PCR", 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams oiTextLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        oiTextLp.setMargins(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 6), 0);
        oi.addView(oiText, oiTextLp);
        oi.addView(Ui.icon(ctx, R.drawable.ic_chevron, 0xFF00C875, 18));
        // Tapping the card gives haptic feedback first and then starts OpenInterestActivity
        // directly.
        oi.setOnClickListener(v -> { Ui.haptic(v); ctx.startActivity(new Intent(ctx, OpenInterestActivity.class)); });
        content.addView(oi, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 9));

        // Add-on grid, two tiles per row
        content.addView(gridRow(
                addonTile(R.drawable.ic_plus, "Create Strategy", "66 indicators & rules", 0xFF3B82F6, () -> {
                    // When the screen is hosted by MainActivity, the request goes to its
                    // openCreateStrategy with a null argument. Any other host starts
                    // CreateStrategyActivity instead.
                    if (ctx instanceof MainActivity) ((MainActivity) ctx).openCreateStrategy(null);
                    else ctx.startActivity(new Intent(ctx, CreateStrategyActivity.class));
                }),
                addonTile(R.drawable.ic_flask, "Backtest Lab", "Simulate historical P&L", 0xFF00C875,
                        () -> ctx.startActivity(new Intent(ctx, BacktestActivity.class)))));
        // This and each later grid row get a 9dp top margin. The first row gets no margin of its
        // own and sits 9dp below the Open Interest card because of that card's bottom margin.
        content.addView(gridRow(
                addonTile(R.drawable.ic_receipt, "Orders & P&L", "Full execution log", 0xFF38BDF8,
                        () -> ctx.startActivity(new Intent(ctx, OrdersActivity.class))),
                addonTile(R.drawable.ic_pie, "Portfolio", "Holdings & returns", 0xFFF5A623,
                        () -> ctx.startActivity(new Intent(ctx, PortfolioActivity.class)))),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));
        content.addView(gridRow(
                addonTile(R.drawable.ic_candles, "Live Charting", "Scrollable NSE charts", 0xFF3B82F6,
                        () -> ctx.startActivity(new Intent(ctx, ChartingActivity.class))),
                addonTile(R.drawable.ic_filter, "NSE Screener", "RSI, MACD & gainers", 0xFF00C875,
                        () -> ctx.startActivity(new Intent(ctx, ScreenerActivity.class)))),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));
        content.addView(gridRow(
                addonTile(R.drawable.ic_shield, "Control Panel", "Kill switch & risk", 0xFFFF3B5C,
                        () -> ctx.startActivity(new Intent(ctx, ControlPanelActivity.class))),
                addonTile(R.drawable.ic_book, "Market Blog", "Insights & guides", 0xFF38BDF8,
                        () -> ctx.startActivity(new Intent(ctx, BlogActivity.class)))),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));

        content.addView(Ui.text(ctx, "BROKER & PLAN", 10.5f, 0xFF5A657A, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 22, 0, 8));
        LinearLayout brokerGroup = Ui.card(ctx);
        brokerGroup.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 6), Ui.dp(ctx, 4));
        // Rows in a group are separated by inset dividers; a new row needs its own divider placed
        // before it.
        brokerGroup.addView(rowItem(R.drawable.ic_link, "Broker Connect", "12 Indian brokers (Zerodha, Angel One, Dhan…)",
                () -> ctx.startActivity(new Intent(ctx, BrokersActivity.class))));
        brokerGroup.addView(Ui.insetDivider(ctx));
        brokerGroup.addView(rowItem(R.drawable.ic_crown, "Subscription Plans", "Manage plan, strategy & broker limits",
                () -> ctx.startActivity(new Intent(ctx, PlansActivity.class))));
        content.addView(brokerGroup);

        content.addView(Ui.text(ctx, "ACCOUNT & APP", 10.5f, 0xFF5A657A, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 22, 0, 8));
        LinearLayout accountGroup = Ui.card(ctx);
        accountGroup.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 6), Ui.dp(ctx, 4));
        accountGroup.addView(rowItem(R.drawable.ic_bell, "Notifications & Defaults", "Trade alerts & default SL/Target", this::openPreferencesSheet));
        accountGroup.addView(Ui.insetDivider(ctx));
        accountGroup.addView(rowItem(R.drawable.ic_lock, "Change Password", "Update account password", this::openPasswordSheet));
        accountGroup.addView(Ui.insetDivider(ctx));
        // The update check runs only when ctx is an Activity, because AppUpdater.check takes one.
        // With any other context, a tap gives only the haptic feedback from rowItem.
        accountGroup.addView(rowItem(R.drawable.ic_download, "Check for Updates", "Current version v" + BuildConfigVersion.NAME, () -> {
            if (ctx instanceof android.app.Activity) {
                Ui.toast(ctx, "Checking for updates…");
                AppUpdater.check((android.app.Activity) ctx, true);
            }
        }));
        accountGroup.addView(Ui.insetDivider(ctx));
        // Opens a mailto URI through openUrl, which shows a toast when no app can handle it.
        accountGroup.addView(rowItem(R.drawable.ic_help, "Help & Support", "support@helpdesk.example",
                () -> openUrl("mailto:support@helpdesk.example")));
        content.addView(accountGroup);

        LinearLayout logout = Ui.hbox(ctx);
        logout.setGravity(Gravity.CENTER);
        logout.setBackground(Ui.ripple(Ui.rounded(ctx, 0x1AFF3B5C, 16)));
        logout.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 15), Ui.dp(ctx, 14), Ui.dp(ctx, 15));
        logout.setClickable(true);
        logout.addView(Ui.icon(ctx, R.drawable.ic_logout, 0xFFFF3B5C, 18));
        logout.addView(Ui.text(ctx, "Log out", 14.5f, 0xFFFF3B5C, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        // The logout runs only after the user confirms. Cancel has a null listener, so it just
        // closes the dialog.
        logout.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                .setTitle("Log out?")
                .setMessage("Your active strategies will continue running on the server.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Log out", (d, w) -> {
                    // Api.logout runs before AuthActivity starts. NEW_TASK together with
                    // CLEAR_TASK starts it in a fresh task and removes the existing activities, so
                    // Back cannot return to this screen.
                    Api.logout(ctx);
                    Intent i = new Intent(ctx, AuthActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ctx.startActivity(i);
                })
                .show());
        content.addView(logout, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 22, 0, 0));

        // Shows the same version constant as the update row's subtitle.
        TextView ver = Ui.text(ctx, "Acme Trading  •  v" + BuildConfigVersion.NAME, 11.5f, 0xFF5A657A, false);
        ver.setGravity(Gravity.CENTER);
        content.addView(ver, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 8));
    }

    /**
     * Both children get width 0 and weight 1, so they split the row equally once the 9dp right
     * margin on the first child is taken out.
     */
    private LinearLayout gridRow(View a, View b) {
        LinearLayout r = Ui.hbox(ctx);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp1.rightMargin = Ui.dp(ctx, 9);
        r.addView(a, lp1);
        r.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return r;
    }

    /** Square-ish quick-action tile used in the add-ons grid. */
    private View addonTile(int icon, String name, String sub, int color, Runnable open) {
        // Tile layout: a tinted 36dp icon square, a title, then a subtitle, all in a vertical
        // stack. The tap action comes from the caller's Runnable.
        LinearLayout tile = Ui.vbox(ctx);
        tile.setBackground(Ui.ripple(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 16)));
        tile.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 14));
        tile.setClickable(true);
        LinearLayout ic = new LinearLayout(ctx);
        ic.setGravity(Gravity.CENTER);
        // Keeps the colour's RGB and replaces its alpha with 0x20, so the icon sits on a faint
        // tint of its own colour. For example, 0xFF3B82F6 becomes 0x203B82F6.
        ic.setBackground(Ui.rounded(ctx, (color & 0x00FFFFFF) | 0x20000000, 11));
        ic.addView(Ui.icon(ctx, icon, color, 19));
        tile.addView(ic, new LinearLayout.LayoutParams(Ui.dp(ctx, 36), Ui.dp(ctx, 36)));
        tile.addView(Ui.text(ctx, name, 14f, 0xFFF7F9FC, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 11, 0, 0));
        tile.addView(Ui.text(ctx, sub, 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        // Haptic feedback always comes before the caller's action runs.
        tile.setOnClickListener(v -> { Ui.haptic(v); open.run(); });
        return tile;
    }

    /**
     * List row with a fixed 38dp icon box, a title and subtitle column taking the remaining width,
     * and a chevron. The icon is always drawn in the same blue, unlike the grid tiles, which take
     * a colour per tile.
     */
    private View rowItem(int icon, String name, String sub, Runnable open) {
        LinearLayout r = Ui.hbox(ctx);
        r.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 14), Ui.dp(ctx, 10), Ui.dp(ctx, 14));
        r.setClickable(true);
        // Uniform icon tile
        LinearLayout box = new LinearLayout(ctx);
        box.setGravity(Gravity.CENTER);
        box.setBackground(Ui.rounded(ctx, 0xFF1B2230, 11));
        box.addView(Ui.icon(ctx, icon, 0xFF3B82F6, 19));
        r.addView(box, new LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)));
        LinearLayout col = Ui.vbox(ctx);
        col.addView(Ui.text(ctx, name, 14.5f, 0xFFF7F9FC, true));
        col.addView(Ui.text(ctx, sub, 12f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cp.setMargins(Ui.dp(ctx, 13), 0, 0, 0);
        r.addView(col, cp);
        r.addView(Ui.icon(ctx, R.drawable.ic_chevron, 0xFF5A657A, 18));
        r.setOnClickListener(v -> { Ui.haptic(v); open.run(); });
        return r;
    }

    // ---- Notifications & default-risk sheet ----
    private void openPreferencesSheet() {
        // The form is filled with hard-coded defaults and shown at once, and two GET requests
        // overwrite the fields when they answer. If the user saves before those answers arrive,
        // the defaults are what get sent.
        LinearLayout box = Ui.vbox(ctx);
        box.addView(Ui.displayText(ctx, "Alerts & Trading Defaults", 18f, 0xFFF7F9FC, true));
        box.addView(Ui.text(ctx, "Configure trade notifications and default risk parameters.", 12.5f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 14));

        CheckBox cTrade   = checkRow("Trade execution alerts", true);
        CheckBox cSignal  = checkRow("Strategy signal alerts", true);
        CheckBox cSummary = checkRow("Daily P&L summary", false);
        box.addView(cTrade); box.addView(cSignal);
        box.addView(cSummary, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        box.addView(Ui.text(ctx, "Default Quantity", 12f, 0xFF8893A8, true));
        // The hint and the starting value are both "10", matching the fallback quantity used when
        // saving.
        EditText qty = sheetField("10", "10", InputType.TYPE_CLASS_NUMBER);
        box.addView(qty, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 10));

        LinearLayout row = Ui.hbox(ctx);
        EditText sl = sheetField("SL %", "1.5", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText tg = sheetField("Target %", "3.0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        slp.rightMargin = Ui.dp(ctx, 8); row.addView(sl, slp);
        row.addView(tg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        box.addView(Ui.text(ctx, "Default Stop Loss (%) & Target (%)", 12f, 0xFF8893A8, true));
        box.addView(row, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 16));

        TextView save = Ui.primaryButton(ctx, "Save Preferences");
        box.addView(save);

        BottomSheetDialog sheet = Ui.bottomSheet(ctx, box);
        // A null object (a failed request) leaves the checkboxes at their starting values. The
        // optBoolean fallbacks repeat those same defaults.
        Api.get(ctx, "/users/notifications", (code, o, arr, err) -> {
            if (o != null) {
                cTrade.setChecked(o.optBoolean("trade_alerts", true));
                cSignal.setChecked(o.optBoolean("strategy_alerts", true));
                cSummary.setChecked(o.optBoolean("daily_summary", false));
            }
        });
        Api.get(ctx, "/users/trading", (code, o, arr, err) -> {
            if (o != null) {
                // The has checks leave a field untouched when its key is absent. Doubles are shown
                // through String.valueOf, so a stored stop loss of 2 appears as "2.0".
                if (o.has("default_quantity")) qty.setText(String.valueOf(o.optInt("default_quantity", 10)));
                if (o.has("default_stop_loss")) sl.setText(String.valueOf(o.optDouble("default_stop_loss", 1.5)));
                if (o.has("default_target")) tg.setText(String.valueOf(o.optDouble("default_target", 3.0)));
            }
        });

        // Builds both request bodies from the current field values. The sheet's dismissal and the
        // toast depend only on the trading request's response.
        save.setOnClickListener(v -> {
            // The label is never set back because the sheet closes on every outcome.
            save.setText("Saving…");
            try {
                // email_notifications is sent as false on every save, whatever the server held
                // before.
                JSONObject notifBody = new JSONObject()
                        .put("trade_alerts", cTrade.isChecked())
                        .put("strategy_alerts", cSignal.isChecked())
                        .put("daily_summary", cSummary.isChecked())
                        .put("email_notifications", false);
                // The quantity is parsed as a double and then truncated by the int cast: "12.7"
                // becomes 12, while an empty or unparsable field becomes 10. max_daily_loss is
                // always sent as 5.0.
                JSONObject tradingBody = new JSONObject()
                        .put("default_quantity", (int) parseDouble(qty.getText().toString(), 10))
                        .put("default_stop_loss", parseDouble(sl.getText().toString(), 1.5))
                        .put("default_target", parseDouble(tg.getText().toString(), 3))
                        .put("max_daily_loss", 5.0);
                // The response to the notifications request is ignored, so a failure there
                // produces no message.
                Api.put(ctx, "/users/notifications", notifBody, (c, o, a, e) -> { /* best-effort */ });
                Api.put(ctx, "/users/trading", tradingBody, (c, o, a, e) -> {
                    sheet.dismiss();
                    // Any 2xx status counts as success. Otherwise Api.errorMessage builds the
                    // toast from the status code and the response body, with the given text as a
                    // fallback.
                    if (c >= 200 && c < 300) Ui.toast(ctx, "Preferences saved");
                    else Ui.toast(ctx, Api.errorMessage(c, o, "Couldn't save preferences"));
                });
            } catch (Exception e) { sheet.dismiss(); }
        });
        sheet.show();
    }

    /**
     * Only the styling and starting state are set here; the caller reads isChecked when saving.
     */
    private CheckBox checkRow(String label, boolean checked) {
        CheckBox cb = new CheckBox(ctx);
        cb.setText(label);
        cb.setChecked(checked);
        cb.setTextColor(0xFFF7F9FC);
        cb.setTextSize(13.5f);
        cb.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
        return cb;
    }

    // ---- Profile bottom sheet ----
    private void openProfileSheet() {
        LinearLayout box = Ui.vbox(ctx);
        box.addView(Ui.displayText(ctx, "Edit Profile", 18f, 0xFFF7F9FC, true));
        // The name field is pre-filled from the cached user name and the phone field from
        // currentPhone, which load sets.
        EditText name = sheetField("Full Name", Api.userName(ctx), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText phone = sheetField("Mobile Number", currentPhone, InputType.TYPE_CLASS_PHONE);
        box.addView(Ui.text(ctx, "Display Name", 12f, 0xFF8893A8, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 6));
        box.addView(name, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
        box.addView(Ui.text(ctx, "Phone Number", 12f, 0xFF8893A8, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));
        box.addView(phone, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 18));
        TextView save = Ui.primaryButton(ctx, "Update Profile");
        box.addView(save);

        BottomSheetDialog sheet = Ui.bottomSheet(ctx, box);
        save.setOnClickListener(v -> {
            // The trimmed name must not be empty; the phone may be empty and is sent trimmed.
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { Ui.toast(ctx, "Enter your name"); return; }
            save.setText("Updating…");
            try {
                JSONObject body = new JSONObject()
                        .put("full_name", n)
                        .put("phone", phone.getText().toString().trim());
                Api.put(ctx, "/users/profile", body, (code, o, arr, err) -> {
                    sheet.dismiss();
                    // On success the cached name is updated and load is called again. load's
                    // /auth/me response then overwrites the header with the server's user_name.
                    if (code >= 200 && code < 300) {
                        Api.updateUserName(ctx, n);
                        Ui.toast(ctx, "Profile updated");
                        load();
                    } else Ui.toast(ctx, Api.errorMessage(code, o, "Couldn't update profile"));
                });
            } catch (Exception e) { sheet.dismiss(); }
        });
        sheet.show();
    }

    /**
     * Same pattern as the profile sheet: validate locally, send one PUT and close on the response.
     */
    private void openPasswordSheet() {
        LinearLayout box = Ui.vbox(ctx);
        box.addView(Ui.displayText(ctx, "Change Password", 18f, 0xFFF7F9FC, true));
        EditText currentPw = sheetField("Current Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText newPw = sheetField("New Password (min 6 chars)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(currentPw, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 10));
        box.addView(newPw, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 18));
        TextView save = Ui.primaryButton(ctx, "Update Password");
        box.addView(save);

        BottomSheetDialog sheet = Ui.bottomSheet(ctx, box);
        save.setOnClickListener(v -> {
            // Passwords are not trimmed, so leading or trailing spaces count toward the length.
            String c = currentPw.getText().toString(), n = newPw.getText().toString();
            // Rejects an empty current password or a new one shorter than 6 characters, for
            // example "abc12", which has 5. Both cases show the same message about the new
            // password.
            if (c.isEmpty() || n.length() < 6) { Ui.toast(ctx, "New password must be 6+ characters"); return; }
            save.setText("Updating…");
            try {
                // The current password is sent together with the new one for the server to check;
                // there is no local check against a stored value.
                JSONObject body = new JSONObject().put("current_password", c).put("new_password", n);
                Api.put(ctx, "/users/password", body, (code, o, arr, err) -> {
                    sheet.dismiss();
                    if (code >= 200 && code < 300) Ui.toast(ctx, "Password updated");
                    else Ui.toast(ctx, Api.errorMessage(code, o, "Couldn't change password"));
                });
            } catch (Exception e) { sheet.dismiss(); }
        });
        sheet.show();
    }

    /**
     * Shared single-line input style for all three sheets; the hint shows only when the value is
     * empty.
     */
    private EditText sheetField(String hint, String value, int inputType) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setText(value);
        e.setHintTextColor(0xFF5A657A);
        e.setTextColor(0xFFF7F9FC);
        e.setTextSize(14.5f);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12));
        e.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 13), Ui.dp(ctx, 14), Ui.dp(ctx, 13));
        return e;
    }

    /**
     * Trims before parsing, so " 2.5 " gives 2.5. Any exception, from an empty string, text like
     * "abc" or a null, returns def.
     */
    private static double parseDouble(String s, double def) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }

    private void openUrl(String url) {
        // When no installed app handles the intent, startActivity throws and the catch shows a
        // toast instead.
        try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Ui.toast(ctx, "No app available to open this link"); }
    }

    @Override
    public void load() {
        // Sends two independent requests with no ordering between them. stopRefresh is called in
        // this callback before the null check, so the refresh indicator stops even when the
        // request fails.
        Api.get(ctx, "/auth/me", (code, o, arr, err) -> {
            stopRefresh();
            if (o == null) return;
            // Falls back to the cached name when user_name is missing.
            String nm = o.optString("user_name", Api.userName(ctx));
            nameV.setText(nm);
            // An empty name shows "T"; otherwise the first character is uppercased, so "nova"
            // shows "N".
            avatarV.setText(nm.isEmpty() ? "T" : nm.substring(0, 1).toUpperCase());
            emailV.setText(o.optString("email_id", Api.email(ctx)));
            // A missing mobile_no resets the stored phone to empty, which the next profile sheet
            // will show.
            currentPhone = o.optString("mobile_no", "");
        });
        // This callback never calls stopRefresh; a failure here leaves the badge as it was.
        Api.get(ctx, "/subscriptions/my", (code, o, arr, err) -> {
            if (o == null) return;
            // A plan object means a subscribed user: the badge shows the plan name in upper case,
            // so "Pro Plus" becomes "PRO PLUS", or "PRO" when the name is missing, in green. With
            // no plan object the badge goes back to blue FREE.
            JSONObject plan = o.optJSONObject("plan");
            if (plan != null) {
                planBadge.setText(plan.optString("name", "PRO").toUpperCase());
                planBadge.setTextColor(0xFF00C875);
                planBadge.setBackground(Ui.rounded(ctx, 0x2200C875, 8));
            } else {
                planBadge.setText("FREE");
                planBadge.setTextColor(0xFF3B82F6);
                planBadge.setBackground(Ui.rounded(ctx, 0x223B82F6, 8));
            }
        });
    }
}
