/*
 * Builds the profile and settings page inside the inherited `content` container, then refreshes it
 * from the server. `build()` creates every view once and fills the identity card from values `Api`
 * already holds locally. `load()` then requests `/auth/me` and overwrites the name, avatar letter,
 * email and subtitle; it also keeps the phone number in `currentPhone` for the profile sheet. Menu
 * rows either launch other activities or open one of three bottom sheets (risk controls, profile,
 * password). Each sheet builds its inputs with `sheetField`, sends JSON through `Api`, closes when
 * any response arrives and reports the outcome with a toast. `load()` writes into views that
 * `build()` assigns, so `build()` has to run first.
 */
package com.normetix.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

/** Profile & settings: identity card, trading and account menu rows, log out.
 *  Sub-pages are simple dialogs/sheets here. */
public class AccountScreen extends Screen {

    /**
     * Created in build and rewritten by load whenever the profile request returns a body.
     */
    private TextView nameV, emailV, sinceV, avatarV;
    /**
     * Last phone number received by load, or empty if none has arrived yet or the response had no
     * mobile_no; the profile sheet prefills its phone field from this value.
     */
    private String currentPhone = "";

    public AccountScreen(Context c) { super(c); }

    @Override protected void build() {
        // Header
        LinearLayout head = Ui.hbox(ctx);
        head.addView(Ui.displayText(ctx, "Profile", 24, 0xFFF7F9FC, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(Ui.brandLogo(ctx, 110, 26, false));
        content.addView(head, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 16));

        // Profile card
        LinearLayout prof = Ui.hbox(ctx);
        prof.setBackground(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 20));
        prof.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18));
        // Starts from the locally held user name, the same value as nameV; load later replaces its
        // text with the uppercased first letter of the server's name.
        avatarV = Ui.avatar(ctx, Api.userName(ctx), 52);
        prof.addView(avatarV);

        LinearLayout who = Ui.vbox(ctx);
        nameV = Ui.text(ctx, Api.userName(ctx), 17, 0xFFF7F9FC, true);
        emailV = Ui.text(ctx, Api.email(ctx), 12.5f, 0xFF8893A8, false);
        // Placeholder subtitle that load keeps unless the response carries an added_date of at
        // least ten characters.
        sinceV = Ui.text(ctx, "NSE & BSE Equities", 11.5f, 0xFF5A657A, false);
        who.addView(nameV);
        who.addView(emailV, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        who.addView(sinceV, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        wlp.setMargins(Ui.dp(ctx, 14), 0, 0, 0);
        prof.addView(who, wlp);

        TextView edit = Ui.text(ctx, "Edit", 12, 0xFF3B82F6, true);
        edit.setBackground(Ui.rounded(ctx, 0x223B82F6, 10));
        edit.setPadding(Ui.dp(ctx, 13), Ui.dp(ctx, 7), Ui.dp(ctx, 13), Ui.dp(ctx, 7));
        // Haptic feedback fires before the sheet opens, matching the behaviour rowItem gives every
        // menu row.
        edit.setOnClickListener(v -> { Ui.haptic(v); openProfileSheet(); });
        prof.addView(edit);
        content.addView(prof);

        // Trading section
        content.addView(Ui.text(ctx, "TRADING", 10.5f, 0xFF5A657A, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 22, 0, 8));
        LinearLayout trade = Ui.card(ctx);
        trade.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 6), Ui.dp(ctx, 4));
        // Each row gets a Runnable that runs on tap; the broker, plans and order rows just start
        // their activity from ctx.
        trade.addView(rowItem(R.drawable.ic_link, "Broker Connect", "Zerodha, Angel One, Dhan, Upstox",
                () -> ctx.startActivity(new Intent(ctx, BrokersActivity.class))));
        trade.addView(Ui.insetDivider(ctx));
        trade.addView(rowItem(R.drawable.ic_sliders, "Risk Controls", "Drawdown limit & max open positions",
                this::openRiskControlsSheet));
        trade.addView(Ui.insetDivider(ctx));
        trade.addView(rowItem(R.drawable.ic_crown, "Subscription Plans", "Strategy & broker slot limits",
                () -> ctx.startActivity(new Intent(ctx, PlansActivity.class))));
        content.addView(trade);

        // Account section
        content.addView(Ui.text(ctx, "ACCOUNT", 10.5f, 0xFF5A657A, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 22, 0, 8));
        LinearLayout acc = Ui.card(ctx);
        acc.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 6), Ui.dp(ctx, 4));
        acc.addView(rowItem(R.drawable.ic_receipt, "Order History", "Full trade execution log",
                () -> ctx.startActivity(new Intent(ctx, OrdersActivity.class))));
        acc.addView(Ui.insetDivider(ctx));
        acc.addView(rowItem(R.drawable.ic_lock, "Change Password", "Update account password", this::openPasswordSheet));
        acc.addView(Ui.insetDivider(ctx));
        // The update check needs an Activity, so when ctx is some other Context the tap does
        // nothing at all, not even the toast.
        acc.addView(rowItem(R.drawable.ic_download, "Check for Updates", "Current version v" + BuildConfigVersion.NAME,
                () -> { if (ctx instanceof android.app.Activity) { Ui.toast(ctx, "Checking for updates…"); AppUpdater.check((android.app.Activity) ctx, true); } }));
        acc.addView(Ui.insetDivider(ctx));
        // Opens a mail compose intent through openUrl, which shows a toast instead of crashing
        // when no app can handle it.
        acc.addView(rowItem(R.drawable.ic_help, "Help & Support", "support@app.example",
                () -> openUrl("mailto:support@app.example")));
        content.addView(acc);

        // Log out
        LinearLayout logout = Ui.hbox(ctx);
        logout.setGravity(Gravity.CENTER);
        logout.setBackground(Ui.ripple(Ui.rounded(ctx, 0x1AFF3B5C, 16)));
        logout.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 15), Ui.dp(ctx, 14), Ui.dp(ctx, 15));
        logout.setClickable(true);
        logout.addView(Ui.icon(ctx, R.drawable.ic_logout, 0xFFFF3B5C, 18));
        logout.addView(Ui.text(ctx, "Log out", 14.5f, 0xFFFF3B5C, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        // Only the positive button logs out; Cancel has a null listener, so it just closes the
        // dialog.
        logout.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                .setTitle("Log out?")
                .setMessage("Your active strategies will continue running on the server.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Log out", (d, w) -> {
                    // Local session data is cleared before AuthActivity starts. NEW_TASK with
                    // CLEAR_TASK makes the auth screen the root of a fresh task, so Back cannot
                    // return to this screen, and NEW_TASK also lets the start work when ctx is not
                    // an Activity.
                    Api.logout(ctx);
                    Intent i = new Intent(ctx, AuthActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ctx.startActivity(i);
                }).show());
        content.addView(logout, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 22, 0, 0));

        // Footer shows the same version name as the update row's subtitle.
        TextView ver = Ui.text(ctx, "Algomatix AI  •  v" + BuildConfigVersion.NAME, 11.5f, 0xFF5A657A, false);
        ver.setGravity(Gravity.CENTER);
        content.addView(ver, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 8));
    }

    /**
     * Builds one menu row: a 38dp rounded tile holding the icon, a weighted title and subtitle
     * column that takes the leftover width, then a chevron. A tap gives haptic feedback and then
     * runs onClick on the UI thread.
     */
    private View rowItem(int icon, String title, String sub, Runnable onClick) {
        LinearLayout row = Ui.hbox(ctx);
        row.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 14), Ui.dp(ctx, 10), Ui.dp(ctx, 14));
        row.setClickable(true);
        LinearLayout box = new LinearLayout(ctx);
        box.setGravity(Gravity.CENTER);
        box.setBackground(Ui.rounded(ctx, 0xFF1B2230, 11));
        box.addView(Ui.icon(ctx, icon, 0xFF3B82F6, 19));
        row.addView(box, new LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)));

        LinearLayout txt = Ui.vbox(ctx);
        txt.addView(Ui.text(ctx, title, 14.5f, 0xFFF7F9FC, true));
        txt.addView(Ui.text(ctx, sub, 12, 0xFF8893A8, false), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.setMargins(Ui.dp(ctx, 13), 0, 0, 0);
        row.addView(txt, tlp);
        row.addView(Ui.icon(ctx, R.drawable.ic_chevron, 0xFF5A657A, 18));
        row.setOnClickListener(v -> { Ui.haptic(v); onClick.run(); });
        return row;
    }

    /**
     * Opens a sheet with three numeric fields that first show fixed defaults (5.0, 10 and 10.0). A
     * GET then replaces only the fields whose keys appear in the response, and Save posts all
     * three values back.
     */
    private void openRiskControlsSheet() {
        LinearLayout body = Ui.vbox(ctx);
        LinearLayout head = Ui.hbox(ctx);
        head.addView(Ui.text(ctx, "Global Risk Controls", 18, 0xFFF7F9FC, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(Ui.badge(ctx, "NSE Active", 0xFF00C875));
        body.addView(head);
        body.addView(Ui.text(ctx, "Capital limits enforced across all running strategies.", 12.5f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 16));

        EditText dd = sheetField("Max Daily Drawdown (%)", "5.0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText mp = sheetField("Max Open Positions", "10", InputType.TYPE_CLASS_NUMBER);
        EditText liq = sheetField("Auto-Liquidate Threshold (%)", "10.0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        body.addView(Ui.text(ctx, "Max Daily Drawdown (%)", 12, 0xFF8893A8, true)); body.addView(dd, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 12));
        body.addView(Ui.text(ctx, "Max Open Positions", 12, 0xFF8893A8, true)); body.addView(mp, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 12));
        body.addView(Ui.text(ctx, "Auto-Liquidate Threshold (%)", 12, 0xFF8893A8, true)); body.addView(liq, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 18));

        TextView save = Ui.primaryButton(ctx, "Save Controls");
        body.addView(save);

        com.google.android.material.bottomsheet.BottomSheetDialog sheet = Ui.bottomSheet(ctx, body);
        // A null body leaves the defaults in place. If a key is present but not numeric, such as
        // max_drawdown "abc", optDouble falls back and the field shows 5.0.
        Api.get(ctx, "/dashboard/risk-settings", (code, r, arr, err) -> {
            if (r == null) return;
            if (r.has("max_drawdown")) dd.setText(String.valueOf(r.optDouble("max_drawdown", 5.0)));
            if (r.has("max_open_positions")) mp.setText(String.valueOf(r.optInt("max_open_positions", 10)));
            if (r.has("auto_liquidate_threshold")) liq.setText(String.valueOf(r.optDouble("auto_liquidate_threshold", 10.0)));
        });
        // The button text switches to Saving… and is never restored, because every path below
        // dismisses the sheet.
        save.setOnClickListener(v -> {
            save.setText("Saving…");
            try {
                // Each field goes through parseDouble with the same default it started with, so a
                // blank drawdown field sends 5.0. Positions are parsed as a double and then cast,
                // so "7.9" sends 7 and blank sends 10.
                JSONObject b = new JSONObject()
                        .put("max_drawdown", parseDouble(dd.getText().toString(), 5.0))
                        .put("max_open_positions", (int) parseDouble(mp.getText().toString(), 10.0))
                        .put("auto_liquidate_threshold", parseDouble(liq.getText().toString(), 10.0));
                Api.post(ctx, "/dashboard/risk-settings", b, (c, r, arr, e) -> {
                    sheet.dismiss();
                    // Any 2xx code counts as success; anything else shows the server's error text
                    // through Api.errorMessage, falling back to the given message.
                    if (c >= 200 && c < 300) Ui.toast(ctx, "Risk controls updated");
                    else Ui.toast(ctx, Api.errorMessage(c, r, "Couldn't save settings"));
                });
            } catch (Exception e) { sheet.dismiss(); }
        });
        sheet.show();
    }

    /**
     * Opens a sheet prefilled with the local name and the phone held in currentPhone. Save sends
     * full_name and phone to /users/profile with PUT.
     */
    private void openProfileSheet() {
        LinearLayout b = Ui.vbox(ctx);
        b.addView(Ui.text(ctx, "Edit Profile", 18, 0xFFF7F9FC, true));
        EditText name = sheetField("Full Name", Api.userName(ctx), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText phone = sheetField("Mobile Number", currentPhone, InputType.TYPE_CLASS_PHONE);
        b.addView(Ui.text(ctx, "Display Name", 12, 0xFF8893A8, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 6));
        b.addView(name, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
        b.addView(Ui.text(ctx, "Phone Number", 12, 0xFF8893A8, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));
        b.addView(phone, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 18));
        TextView save = Ui.primaryButton(ctx, "Update Profile");
        b.addView(save);
        com.google.android.material.bottomsheet.BottomSheetDialog sheet = Ui.bottomSheet(ctx, b);
        save.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            // The trimmed name must not be empty; the phone is only trimmed, and an empty phone is
            // sent as it is.
            if (n.isEmpty()) { Ui.toast(ctx, "Enter your name"); return; }
            save.setText("Updating…");
            try {
                JSONObject body = new JSONObject().put("full_name", n).put("phone", phone.getText().toString().trim());
                Api.put(ctx, "/users/profile", body, (c, r, arr, e) -> {
                    sheet.dismiss();
                    // On success the local name is updated first, then load() fetches the profile
                    // again so the card shows the server's values.
                    if (c >= 200 && c < 300) {
                        Api.updateUserName(ctx, n);
                        Ui.toast(ctx, "Profile updated");
                        load();
                    } else Ui.toast(ctx, Api.errorMessage(c, r, "Couldn't update profile"));
                });
            } catch (Exception e) { sheet.dismiss(); }
        });
        sheet.show();
    }

    /**
     * Opens a sheet for current and new passwords, both masked, and sends them to /users/password
     * with PUT.
     */
    private void openPasswordSheet() {
        LinearLayout b = Ui.vbox(ctx);
        b.addView(Ui.text(ctx, "Change Password", 18, 0xFFF7F9FC, true));
        EditText cur = sheetField("Current Password", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText nw = sheetField("New Password (min 6 chars)", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        b.addView(cur, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 10));
        b.addView(nw, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 18));
        TextView save = Ui.primaryButton(ctx, "Update Password");
        b.addView(save);
        com.google.android.material.bottomsheet.BottomSheetDialog sheet = Ui.bottomSheet(ctx, b);
        save.setOnClickListener(v -> {
            String c = cur.getText().toString(), n = nw.getText().toString();
            // Neither value is trimmed. The check needs a non-empty current password and a new one
            // of six or more characters; both failures show the same message, so an empty current
            // password also reads as a new-password error.
            if (c.isEmpty() || n.length() < 6) { Ui.toast(ctx, "New password must be 6+ characters"); return; }
            save.setText("Updating…");
            try {
                JSONObject body = new JSONObject().put("current_password", c).put("new_password", n);
                Api.put(ctx, "/users/password", body, (code, r, arr, e) -> {
                    sheet.dismiss();
                    if (code >= 200 && code < 300) Ui.toast(ctx, "Password updated");
                    else Ui.toast(ctx, Api.errorMessage(code, r, "Couldn't change password"));
                });
            } catch (Exception e) { sheet.dismiss(); }
        });
        sheet.show();
    }

    /**
     * Builds a styled single-line input with the given hint, initial text and input type; callers
     * add it to their layout with their own margins.
     */
    private EditText sheetField(String hint, String val, int inputType) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setText(val);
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
     * Trims, then parses; any exception, including a null string or text like "abc", returns def.
     * For example, " 3.5 " gives 3.5, while "NaN" and "Infinity" parse successfully instead of
     * falling back.
     */
    private static double parseDouble(String s, double def) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }

    /**
     * Launches an ACTION_VIEW intent for the URI; if no app can handle it, the exception becomes a
     * toast.
     */
    private void openUrl(String url) {
        try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Ui.toast(ctx, "No app available to open this link"); }
    }

    /**
     * Requests the signed-in user's details and updates the card. stopRefresh runs first, so the
     * refresh indicator stops even when the body is null.
     */
    @Override public void load() {
        Api.get(ctx, "/auth/me", (code, r, arr, err) -> {
            stopRefresh();
            if (r == null) return;
            // Missing fields fall back to locally held values. An empty name shows "T" as the
            // avatar letter; otherwise the first character is uppercased.
            String n = r.optString("user_name", Api.userName(ctx));
            nameV.setText(n);
            avatarV.setText(n.isEmpty() ? "T" : n.substring(0, 1).toUpperCase());
            emailV.setText(r.optString("email_id", Api.email(ctx)));
            // Resets to empty when mobile_no is absent, so the profile sheet never shows a stale
            // number from an earlier response.
            currentPhone = r.optString("mobile_no", "");
            String added = r.optString("added_date", "");
            // Keeps the first ten characters of added_date; a shorter or missing value restores
            // the placeholder subtitle.
            sinceV.setText(added.length() >= 10 ? "Member since " + added.substring(0, 10) : "NSE & BSE Equities");
        });
    }
}
