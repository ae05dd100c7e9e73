/*
 * Builds a sign-in and sign-up screen entirely in code, checks the form locally and sends it to
 * the backend through Api. If a session already exists, onCreate opens MainActivity at once and
 * builds nothing. A single form switches between login and register through setMode, which
 * rewrites the title, button and link text and shows or hides the name and forgot-password rows.
 * Registering posts to /auth/register and on success reuses doLogin with the same credentials. The
 * busy flag, set through setBusy, blocks repeat submits until a failure callback clears it. A
 * bottom sheet posts a reset request for a separately entered email.
 */
package com.normetix.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;

/** Login / Sign up screen (email + password, forgot-password sheet, validation). */
public class AuthActivity extends AppCompatActivity {

    private EditText nameInput, emailInput, passInput;
    private ImageView eyeIcon;
    private TextView titleTv, errorBanner, submitBtn, switchLink, forgotBtn;
    private LinearLayout nameGroup;
    /**
     * Chooses which fields submit validates, which endpoint it calls and the labels setMode and
     * setBusy show.
     */
    private boolean registerMode = false;
    private boolean showPass = false;
    /**
     * True from setBusy(true) until a failure path calls setBusy(false); submit returns early
     * while it is set.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return keeps the rest of onCreate from building views for an activity that is
        // already finishing.
        if (Api.loggedIn(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches root to at least the screen height, so CENTER_VERTICAL centers
        // the form on tall screens while short screens can still scroll.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(0xFF0A0D14);

        LinearLayout root = Ui.vbox(this);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(this, 26);
        root.setPadding(pad, Ui.dp(this, 32), pad, Ui.dp(this, 32));
        scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // logo
        ImageView logo = Ui.brandLogo(this, 175, 42, false);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                Ui.dp(this, 175), Ui.dp(this, 42));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        logoLp.bottomMargin = Ui.dp(this, 36);
        root.addView(logo, logoLp);

        // title
        titleTv = Ui.displayText(this, "Sign in", 26, 0xFFF7F9FC, true);
        root.addView(titleTv, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 24));

        // name (register only)
        nameGroup = Ui.vbox(this);
        nameGroup.addView(fieldLabel("Full name"));
        nameInput = makeEdit("Enter your name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameGroup.addView(fieldWrap(R.drawable.ic_user, nameInput, null),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 16));
        // Hidden at first; setMode shows it only in register mode.
        nameGroup.setVisibility(View.GONE);
        root.addView(nameGroup);

        // email
        root.addView(fieldLabel("Email"));
        emailInput = makeEdit("you@example.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(fieldWrap(R.drawable.ic_mail, emailInput, null),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 16));

        // password
        root.addView(fieldLabel("Password"));
        passInput = makeEdit("Enter your password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        eyeIcon = Ui.icon(this, R.drawable.ic_eye, 0xFF8893A8, 20);
        eyeIcon.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        // The eye icon becomes the trailing view of the password box, so it sits right of the
        // input inside the same outline.
        eyeIcon.setOnClickListener(v -> togglePassword());
        root.addView(fieldWrap(R.drawable.ic_lock, passInput, eyeIcon),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));

        // forgot
        forgotBtn = Ui.text(this, "Forgot password?", 12.5f, 0xFF3B82F6, true);
        forgotBtn.setGravity(Gravity.END);
        forgotBtn.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), 0, Ui.dp(this, 6));
        forgotBtn.setOnClickListener(v -> showForgotSheet());
        root.addView(forgotBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // error banner
        errorBanner = Ui.text(this, "", 12.5f, 0xFFFF3B5C, false);
        errorBanner.setGravity(Gravity.CENTER);
        errorBanner.setBackground(Ui.rounded(this, 0x1FFF3B5C, 12));
        errorBanner.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        errorBanner.setVisibility(View.GONE);
        root.addView(errorBanner,
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));

        // submit
        submitBtn = Ui.primaryButton(this, "Log in");
        submitBtn.setTextSize(15.5f);
        submitBtn.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        submitBtn.setOnClickListener(v -> { Ui.haptic(v); submit(); });
        root.addView(submitBtn, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 18, 0, 0));

        // switch link
        switchLink = Ui.text(this, "", 13.5f, 0xFF8893A8, false);
        switchLink.setGravity(Gravity.CENTER);
        switchLink.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 8));
        switchLink.setOnClickListener(v -> { Ui.haptic(v); setMode(!registerMode); });
        root.addView(switchLink, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(scroll);
        Ui.applyEdgeToEdge(this, scroll);
        // Must run after every view exists because it touches all of them; it also fills
        // switchLink, which was created with empty text.
        setMode(false);
    }

    // --- field builders -------------------------------------------------
    private TextView fieldLabel(String s) {
        return Ui.text(this, s, 12.5f, 0xFFCBD3E1, true);
    }

    /**
     * Shared by the main form and the reset sheet; the null background drops the default underline
     * so the box from fieldWrap is the only frame.
     */
    private EditText makeEdit(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(0xFF5A657A);
        e.setTextColor(0xFFF7F9FC);
        e.setTextSize(15);
        e.setSingleLine(true);
        e.setInputType(type);
        e.setBackground(null);
        e.setPadding(Ui.dp(this, 10), Ui.dp(this, 15), Ui.dp(this, 8), Ui.dp(this, 15));
        return e;
    }

    /** icon + input (+ trailing view) inside a rounded input box, with focus ring. */
    private LinearLayout fieldWrap(int iconRes, EditText input, View trailing) {
        // Each call makes a new box, so every input gets its own outline and focus listener.
        LinearLayout box = Ui.hbox(this);
        box.setBackground(Ui.outlined(this, 0xFF131822, 0xFF232C3D, 14));
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 1), Ui.dp(this, 10), Ui.dp(this, 1));

        ImageView icon = Ui.icon(this, iconRes, 0xFF5A657A, 18);
        box.addView(icon);
        // Zero width with weight 1 lets the input take whatever width is left between the leading
        // icon and the optional trailing view.
        box.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (trailing != null) box.addView(trailing);

        // On focus the box gets a lighter fill and blue border and the icon turns blue; on blur
        // the grey border and icon color come back.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            box.setBackground(Ui.outlined(this, 0xFF1B2230, hasFocus ? 0xFF3B82F6 : 0xFF232C3D, 14));
            icon.setColorFilter(hasFocus ? 0xFF3B82F6 : 0xFF5A657A);
        });
        return box;
    }

    private void togglePassword() {
        showPass = !showPass;
        // Changing the input type moves the cursor, so the old selection end is read first and
        // restored; Math.max turns the -1 returned when there is no selection into 0.
        int sel = passInput.getSelectionEnd();
        passInput.setInputType(InputType.TYPE_CLASS_TEXT
                | (showPass ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        passInput.setSelection(Math.max(0, sel));
        eyeIcon.setImageResource(showPass ? R.drawable.ic_eye_off : R.drawable.ic_eye);
        eyeIcon.setColorFilter(showPass ? 0xFF3B82F6 : 0xFF8893A8);
    }

    // --- mode + errors ----------------------------------------------------
    private void setMode(boolean register) {
        // The error banner is hidden so a message from the other mode does not carry over.
        registerMode = register;
        errorBanner.setVisibility(View.GONE);
        titleTv.setText(register ? "Create account" : "Sign in");
        nameGroup.setVisibility(register ? View.VISIBLE : View.GONE);
        forgotBtn.setVisibility(register ? View.GONE : View.VISIBLE);
        submitBtn.setText(register ? "Sign up" : "Log in");

        String prompt = register ? "Already have an account? " : "Don't have an account? ";
        String action = register ? "Sign in" : "Sign up";
        SpannableString ss = new SpannableString(prompt + action);
        // Only the action part is styled: for login the prompt "Don't have an account? " is 23
        // characters, so characters 23 to 30, "Sign up", turn blue and bold.
        ss.setSpan(new ForegroundColorSpan(0xFF3B82F6), prompt.length(), ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), prompt.length(), ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        switchLink.setText(ss);
    }

    private void showError(String msg) {
        errorBanner.setText(msg);
        errorBanner.setVisibility(View.VISIBLE);
    }

    private void setBusy(boolean b) {
        busy = b;
        submitBtn.setAlpha(b ? 0.65f : 1f);
        // Leaving busy restores the label of the current mode, since the in-progress label
        // replaced it.
        submitBtn.setText(b ? "Please wait…" : (registerMode ? "Sign up" : "Log in"));
    }

    // --- submit -----------------------------------------------------------
    private void submit() {
        // Stops a second tap from sending another request while one is in flight.
        if (busy) return;
        String email = emailInput.getText().toString().trim();
        // Only email and name are trimmed, so leading or trailing spaces count as part of the
        // password.
        String password = passInput.getText().toString();
        String name = nameInput.getText().toString().trim();
        // Checks run in order and stop at the first failure, so only one message is shown; the
        // name is required only when registering.
        if (registerMode && name.isEmpty()) { showError("Please enter your name."); return; }
        // The only format check is an '@' anywhere, so "a@" passes and "abc" fails.
        if (email.isEmpty() || !email.contains("@")) { showError("Enter a valid email address."); return; }
        if (password.length() < 6) { showError("Password must be at least 6 characters."); return; }
        errorBanner.setVisibility(View.GONE);
        setBusy(true);
        // JSONObject.put can throw a checked JSONException; the catch clears busy so the button
        // works again.
        try {
            if (registerMode) {
                JSONObject body = new JSONObject()
                        .put("user_name", name)
                        .put("email_id", email)
                        .put("password", password)
                        .put("mobile_no", JSONObject.NULL);
                Api.post(this, "/auth/register", body, (status, data, arr, err) -> {
                    // Any 2xx status counts as success; busy stays set through the chained login
                    // request, so the button stays locked across both calls.
                    if (status >= 200 && status < 300) {
                        doLogin(email, password);
                    } else {
                        setBusy(false);
                        showError(Api.errorMessage(status, data, "Couldn't create account."));
                    }
                });
            } else {
                doLogin(email, password);
            }
        } catch (Exception e) { setBusy(false); }
    }

    private void doLogin(String email, String password) {
        try {
            JSONObject body = new JSONObject().put("email_id", email).put("password", password);
            Api.post(this, "/auth/login", body, (status, data, arr, err) -> {
                // Success needs status exactly 200 and a non-empty access_token; optString gives
                // "" for a missing key, so a 200 reply without a token goes to the error branch.
                if (status == 200 && data != null && data.optString("access_token").length() > 0) {
                    // The display name falls back to "Trader" when the reply has no user_name; the
                    // stored email is the one the user typed.
                    Api.saveSession(this, data.optString("access_token"),
                            data.optString("user_name", "Trader"), email);
                    Intent i = new Intent(this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity
                    // does not return to this screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    // Replaces the default window animation with a cross-fade for this switch.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                } else {
                    // Clearing busy before showing the message lets the user edit the form and try
                    // again.
                    setBusy(false);
                    showError(Api.errorMessage(status, data, "Incorrect email or password."));
                }
            });
        } catch (Exception e) { setBusy(false); }
    }

    // --- forgot password sheet ---------------------------------------------
    private void showForgotSheet() {
        // Builds a new sheet and views on each tap; nothing is kept between openings.
        LinearLayout box = Ui.vbox(this);
        box.addView(Ui.text(this, "Reset password", 19, 0xFFF7F9FC, true));
        box.addView(Ui.text(this, "We'll send a password reset link to your email.", 13,
                0xFF8893A8, false), Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 18));

        EditText emailField = makeEdit("you@example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Prefilled with the trimmed email from the main form, so a user who already typed it only
        // has to tap send.
        emailField.setText(emailInput.getText().toString().trim());
        box.addView(fieldWrap(R.drawable.ic_mail, emailField, null));

        TextView send = Ui.primaryButton(this, "Send reset link");
        box.addView(send, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 18, 0, 4));

        BottomSheetDialog sheet = Ui.bottomSheet(this, box);
        send.setOnClickListener(v -> {
            String email = emailField.getText().toString().trim();
            // Uses the same '@' check as submit but reports through a toast, since the banner sits
            // behind the sheet.
            if (email.isEmpty() || !email.contains("@")) { Ui.toast(this, "Enter a valid email"); return; }
            send.setText("Sending…");
            // The try covers the checked JSONException from put; on that path the sheet is
            // dismissed and no request is sent.
            try {
                JSONObject body = new JSONObject().put("email_id", email);
                Api.post(this, "/auth/forgot-password", body, (status, data, arr, err) -> {
                    // The sheet closes on every reply before the toast shows, whether the request
                    // succeeded or failed.
                    sheet.dismiss();
                    if (status >= 200 && status < 300) Ui.toast(this, "Reset link sent if account exists.");
                    else Ui.toast(this, Api.errorMessage(status, data, "Couldn't send reset link."));
                });
            } catch (Exception ex) { sheet.dismiss(); }
        });
        sheet.show();
    }
}
