/*
 * Shows the user's linked brokers from the backend and a fixed catalog of supported brokers, and
 * lets them connect or update credentials, test a link, or remove it. buildContent creates the
 * empty containers, and load fetches "/brokers/list", rebuilds the connected rows and fills
 * connectedMap. It then calls renderCatalog, which marks each catalog entry as linked when its
 * normalized key is found in that map. A successful configure or delete calls load again, so both
 * sections are redrawn from the server's current list rather than patched locally.
 */
package com.normetix.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Multi-Broker UI — connect / test / disconnect Indian brokers.
 */
public class BrokersActivity extends DetailActivity {

    @Override
    protected String screenTitle() { return "Broker Connect"; }

    // Columns: [Backend Key, Display Name, Description, Icon Letters, Icon Hex Color]
    private static final String[][] SUPPORTED = {
            {"Zerodha",      "Zerodha Kite",     "India's largest retail broker • NSE / BSE",       "Z", "#F0562F"},
            {"Angel One",    "Angel One",        "SmartAPI instant equity & F&O execution",        "A", "#0046BE"},
            {"Groww",        "Groww",            "Direct equities & automated API execution",      "G", "#00D09C"},
            {"BirlaMoney",   "BirlaMoney",       "Aditya Birla Money equity & derivatives API",    "B", "#C02032"},
            {"MiraeCapital", "MiraeCapital",     "Mirae Asset / m.Stock low-cost API trading",     "M", "#005AAB"},
            {"Upstox",       "Upstox",           "Fast low-latency NSE/BSE API order routing",      "U", "#412275"},
            {"AliceBlue",    "AliceBlue",        "ANT API automated equity & F&O execution",       "AB","#2D6BB5"},
            {"PaytmMoney",   "PaytmMoney",       "Seamless Paytm Money NSE/BSE API integration",   "P", "#00BAF2"},
            {"Flattrade",    "Flattrade",        "Zero-brokerage Pi API automated execution",      "F", "#334155"},
            {"Stoxkart",     "Stoxkart",         "Active trader NSE/BSE API order execution",      "S", "#E84D2B"},
            {"Goodwill",     "Goodwill",         "Goodwill Wealth Giga API equity & F&O",          "G", "#024DA1"},
            {"Dhan",         "Dhan",             "Built for active algo & options traders",        "D", "#5829D6"},
    };

    /**
     * One row per broker returned by the list call, with dividers between rows, or a single
     * empty-state message. load clears it on every response.
     */
    private LinearLayout connectedBox;
    /**
     * Holds one card per SUPPORTED entry and is emptied and refilled by each renderCatalog call.
     */
    private LinearLayout catalogBox;
    /**
     * Maps normKey(broker_name) to the backend's broker object. It is filled during load and read
     * by renderCatalog. If two backend entries normalize to the same key, both get rows but the
     * later one wins here.
     */
    private final Map<String, JSONObject> connectedMap = new HashMap<>();
    private TextView supportedHeader;

    // Normalizes broker names so backend names and catalog keys match (e.g. "Angel One" -> "ANGELONE")
    private static String normKey(String name) {
        // Null becomes an empty string so lookups never throw. No catalog key normalizes to empty,
        // so it matches nothing.
        if (name == null) return "";
        // Locale.US keeps uppercasing independent of the device locale, for example Turkish dotted
        // I. Removing non-alphanumerics turns "Angel One" into "ANGELONE" and "Paytm Money" into
        // "PAYTMMONEY".
        String key = name.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        // Maps a short backend name such as "Angel" to the same key as the catalog's "Angel One"
        // entry. The PAYTM line below does the same for PaytmMoney.
        if ("ANGEL".equals(key)) return "ANGELONE";
        if ("PAYTM".equals(key)) return "PAYTMMONEY";
        return key;
    }

    /**
     * Only builds the static skeleton and keeps references to the two containers. Their contents
     * come later from load.
     */
    @Override
    protected void buildContent() {
        // Compact help card
        LinearLayout help = Ui.vbox(this);
        help.setBackground(Ui.outlined(this, 0xFF131B2E, 0x443B82F6, 18));
        int pad = Ui.dp(this, 16);
        help.setPadding(pad, pad, pad, pad);
        LinearLayout helpHead = Ui.hbox(this);
        helpHead.addView(Ui.text(this, "Multi-Broker Execution", 16, 0xFFFFFFFF, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Both the badge and the help text take their count from SUPPORTED.length, which is 12 for
        // the table above, so they stay correct when rows are added.
        helpHead.addView(Ui.badge(this, SUPPORTED.length + " BROKERS", 0xFF3B82F6));
        help.addView(helpHead);
        help.addView(Ui.text(this, "Connect any of our " + SUPPORTED.length + " supported Indian demat brokers to enable 1-tap automated Live execution.", 12.5f, 0xFFCBD3E1, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        content.addView(help);

        content.addView(Ui.text(this, "Connected Accounts", 15, 0xFFF7F9FC, true), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 18, 0, 8));
        connectedBox = Ui.card(this);
        connectedBox.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        content.addView(connectedBox);

        supportedHeader = Ui.text(this, "Supported Indian Brokers (" + SUPPORTED.length + ")", 15, 0xFFF7F9FC, true);
        content.addView(supportedHeader, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 20, 0, 8));
        catalogBox = Ui.vbox(this);
        content.addView(catalogBox);
    }

    @Override
    protected void load() {
        // The callback first stops the pull-to-refresh spinner, then clears the map and rows
        // before rebuilding, so repeated loads never stack duplicate rows.
        Api.getFresh(this, "/brokers/list", (code, res, arr, err) -> {
            refresh.setRefreshing(false);
            connectedMap.clear();
            connectedBox.removeAllViews();

            // There are three outcomes: a non-empty array gives rows, a null array is treated as a
            // load failure, and an empty array prompts the user to connect.
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject b = arr.optJSONObject(i);
                    if (b == null) continue;
                    connectedMap.put(normKey(b.optString("broker_name", "")), b);
                    // A divider is added before every row except the first index, giving
                    // separators only between rows.
                    if (i > 0) connectedBox.addView(Ui.divider(this));
                    connectedBox.addView(connectedRow(b));
                }
            } else if (arr == null) {
                connectedBox.addView(Ui.emptyState(this, "Couldn't load your brokers.\nPull down to retry."));
            } else {
                connectedBox.addView(Ui.emptyState(this, "No broker connected yet.\nTap any of the " + SUPPORTED.length + " brokers below to link your API credentials."));
            }
            // Runs in every case after the map is rebuilt, so LINKED badges match this response.
            // After a failed load the map is empty and every card shows Connect.
            renderCatalog();
        });
    }

    private View connectedRow(JSONObject b) {
        // The numeric id is used only for the delete path. The name is used for display and for
        // the test-connection path.
        int id = b.optInt("id");
        String name = b.optString("broker_name", "BROKER");
        // A missing is_active field counts as active, so the badge reads ACTIVE unless the backend
        // explicitly sends false.
        boolean active = b.optBoolean("is_active", true);

        LinearLayout row = Ui.hbox(this);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));

        row.addView(Ui.avatar(this, name, 38));

        LinearLayout info = Ui.vbox(this);
        LinearLayout nameRow = Ui.hbox(this);
        nameRow.addView(Ui.text(this, name, 14f, 0xFFF7F9FC, true));
        nameRow.addView(Ui.badge(this, active ? "ACTIVE" : "PAUSED", active ? 0xFF00C875 : 0xFFF5A623), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        info.addView(nameRow);

        // A blank client ID drops the whole "ID: … •" prefix. With client_id "AB1234" the line
        // reads "ID: AB1234  •  Key: " followed by the api_key value, or "****" when that field is
        // absent.
        final String cid = b.optString("client_id", "").trim();
        info.addView(Ui.text(this, (cid.isEmpty() ? "" : "ID: " + cid + "  •  ") +
                        "Key: " + b.optString("api_key", "****"), 11.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));

        // Zero width with weight 1 lets the info column take all remaining space, which pushes
        // Test and Remove to the right edge.
        LinearLayout.LayoutParams linfo = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        linfo.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 6), 0);
        row.addView(info, linfo);

        final TextView btnTest = Ui.text(this, "Test", 11.5f, 0xFF3B82F6, true);
        btnTest.setBackground(Ui.ripple(Ui.rounded(this, 0x223B82F6, 9)));
        btnTest.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        btnTest.setOnClickListener(v -> {
            Ui.haptic(v);
            // Disabling the button and showing an ellipsis blocks repeat taps while the request
            // runs. The callback restores both whatever the result.
            btnTest.setEnabled(false);
            btnTest.setText("…");
            String enc;
            try {
                // URLEncoder produces form encoding, where a space becomes "+". Swapping "+" for
                // "%20" gives path-style encoding, so "Angel One" becomes "Angel%20One". A literal
                // "+" in a name is already "%2B" and is unaffected.
                enc = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            } catch (Exception e) {
                // Falls back to the raw name if the charset lookup throws.
                enc = name;
            }
            Api.post(this, "/brokers/test-connection/" + enc, null, (c, r, a, e) -> {
                btnTest.setEnabled(true);
                btnTest.setText("Test");
                // Any 2xx status counts as success. The server's message is shown when present,
                // otherwise a generic OK text.
                if (c >= 200 && c < 300) {
                    Ui.toast(this, r != null ? r.optString("message", name + " connection OK") : name + " connection OK");
                } else {
                    Ui.toast(this, Api.errorMessage(c, r, "Connection test failed"));
                }
            });
        });
        row.addView(btnTest);

        TextView remove = Ui.text(this, "Remove", 12f, 0xFFFF3B5C, true);
        remove.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
        // Nothing is deleted until the dialog's Remove button is pressed. Cancel just closes the
        // dialog.
        remove.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Disconnect " + name + "?")
                .setMessage("Your stored API credentials for " + name + " will be removed.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (d, w) -> Api.delete(this, "/brokers/" + id, (c, r, a, e) -> {
                    if (c >= 200 && c < 300) {
                        Ui.toast(this, name + " disconnected");
                        // Reloads so the removed broker disappears from the rows and its catalog
                        // card returns to Connect.
                        load();
                    } else {
                        Ui.toast(this, Api.errorMessage(c, r, "Couldn't remove broker"));
                    }
                }))
                .show());
        row.addView(remove);
        return row;
    }

    // Letter badge tinted with the broker's brand color
    private View brokerBadgeIcon(String letters, String colorHex) {
        int color;
        try {
            // parseColor throws on malformed or unknown color strings. The catch falls back to the
            // app's accent blue.
            color = Color.parseColor(colorHex);
        } catch (Exception e) {
            color = 0xFF3B82F6;
        }

        TextView icon = new TextView(this);
        icon.setText(letters);
        icon.setTextColor(0xFFFFFFFF);
        // Two-letter labels such as "AB" get a smaller size so they fit the 40dp square.
        icon.setTextSize(letters.length() > 1 ? 13f : 15.5f);
        icon.setTypeface(Typeface.DEFAULT_BOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.rounded(this, color, 12));
        icon.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        return icon;
    }

    private void renderCatalog() {
        catalogBox.removeAllViews();
        for (String[] d : SUPPORTED) {
            // Catalog key and backend name go through the same normKey, so spacing or case
            // differences between them still match.
            JSONObject connected = connectedMap.get(normKey(d[0]));
            boolean linked = connected != null;

            final LinearLayout card = Ui.card(this);
            card.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
            LinearLayout row = Ui.hbox(this);

            row.addView(brokerBadgeIcon(d[3], d[4]));

            LinearLayout info = Ui.vbox(this);
            LinearLayout titleRow = Ui.hbox(this);
            titleRow.addView(Ui.text(this, d[1], 14.5f, 0xFFF7F9FC, true));
            if (linked) titleRow.addView(Ui.badge(this, "LINKED", 0xFF00C875), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 7, 0, 0, 0));
            info.addView(titleRow);
            info.addView(Ui.text(this, d[2], 11.5f, 0xFF8893A8, false), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
            LinearLayout.LayoutParams lInfo = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lInfo.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
            row.addView(info, lInfo);

            // A linked broker shows a green outlined Update button, and an unlinked one shows a
            // gradient Connect button. Both open the same sheet.
            final TextView btn = Ui.text(this, linked ? "Update" : "Connect", 12f, linked ? 0xFF00C875 : 0xFFFFFFFF, true);
            btn.setBackground(linked
                    ? Ui.outlined(this, 0x2200C875, 0x6600C875, 10)
                    : Ui.hGradient(this, 0xFF3B82F6, 0xFF5B5FEF, 10));
            btn.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
            btn.setOnClickListener(v -> {
                Ui.haptic(v);
                // The backend key d[0] becomes broker_name in the configure request. The display
                // name d[1] is used only for labels.
                openConfigSheet(d[0], d[1], connected);
            });
            row.addView(btn);

            card.addView(row);
            LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lc.bottomMargin = Ui.dp(this, 10);
            catalogBox.addView(card, lc);
        }
    }

    /**
     * Builds the form, wraps it in a bottom sheet and wires Save to post "/brokers/configure". The
     * connected object is null for a new link and decides the "Update"/"Connect" title.
     */
    private void openConfigSheet(final String brokerName, final String displayName, final JSONObject connected) {
        final LinearLayout body = Ui.vbox(this);
        body.addView(Ui.displayText(this, (connected != null ? "Update " : "Connect ") + displayName, 18f, 0xFFF7F9FC, true));
        body.addView(Ui.text(this, "Enter your " + displayName + " developer API credentials.", 12.5f, 0xFF8893A8, false),
                Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 14));

        final EditText etClientId;
        final EditText etApiKey;
        final EditText etApiSecret;
        final EditText etPin;
        final EditText etTotpKey;

        etClientId = sheetInput("Client ID / User ID (e.g. AB1234)", InputType.TYPE_CLASS_TEXT);
        etApiKey = sheetInput("API Key *", InputType.TYPE_CLASS_TEXT);
        // The password variation masks the secret and PIN while typing. The client ID and TOTP
        // fields stay visible.
        etApiSecret = sheetInput("API Secret", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPin = sheetInput("Password / PIN (if required by broker)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etTotpKey = sheetInput("TOTP Authenticator Key (Optional)", InputType.TYPE_CLASS_TEXT);

        // Only client_id is prefilled from the existing link. Key and secret start empty, so an
        // update must re-enter the API key because Save rejects an empty one.
        if (connected != null) {
            String existingId = connected.optString("client_id", "");
            if (!existingId.isEmpty()) etClientId.setText(existingId);
        }

        body.addView(etClientId, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        body.addView(etApiKey, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        body.addView(etApiSecret, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        body.addView(etPin, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        body.addView(etTotpKey, Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));

        final TextView save = Ui.greenButton(this, "Save & Connect " + displayName);
        body.addView(save);

        // The sheet is created before the click listener is set so the callbacks can dismiss it.
        final BottomSheetDialog sheet = Ui.bottomSheet(this, body);

        save.setOnClickListener(v -> {
            String key = etApiKey.getText().toString().trim();
            // Only the API key is required. The other fields are sent as trimmed strings, possibly
            // empty, and the backend decides what its broker needs.
            if (key.isEmpty()) {
                Ui.toast(this, "API Key is required");
                return;
            }
            // Disabling Save prevents duplicate configure requests. It is never re-enabled because
            // the sheet closes once any response arrives.
            save.setEnabled(false);
            save.setText("Connecting…");
            try {
                JSONObject j = new JSONObject()
                        .put("broker_name", brokerName)
                        .put("api_key", key)
                        .put("api_secret", etApiSecret.getText().toString().trim())
                        .put("client_id", etClientId.getText().toString().trim())
                        .put("pin", etPin.getText().toString().trim())
                        .put("totp_key", etTotpKey.getText().toString().trim());

                Api.post(this, "/brokers/configure", j, (c, r, a, e) -> {
                    // The sheet closes on both success and failure. Only success triggers a
                    // reload, and failure shows the server's error text.
                    sheet.dismiss();
                    if (c >= 200 && c < 300) {
                        Ui.toast(this, displayName + " connected successfully!");
                        load();
                    } else {
                        Ui.toast(this, Api.errorMessage(c, r, "Couldn't configure broker"));
                    }
                });
            } catch (Exception ignored) {
                // If building the payload throws, the sheet closes without sending a request.
                sheet.dismiss();
            }
        });

        sheet.show();
    }

    /**
     * Builds one styled single-line field. The caller passes the input class plus any variation
     * flags, such as password masking.
     */
    private EditText sheetInput(String hint, int inputTypeFlags) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setHintTextColor(0xFF5A657A);
        et.setTextColor(0xFFF7F9FC);
        et.setTextSize(14f);
        et.setInputType(inputTypeFlags);
        et.setSingleLine(true);
        et.setBackground(Ui.outlined(this, 0xFF1B2230, 0xFF232C3D, 12));
        et.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        return et;
    }
}
