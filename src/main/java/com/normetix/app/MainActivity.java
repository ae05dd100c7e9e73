/*
 * Builds the signed-in shell in code: an account header, a content frame and a four-tab bar. When
 * there is no session it goes to sign-in and stops; otherwise it creates the four screens, paints
 * the header and selects the first tab. selectTab hides the outgoing screen, attaches the incoming
 * screen's view to the frame the first time only, shows it, calls its load and restyles every tab.
 * The strategy builder reports back through a result launcher, which refreshes data and then
 * either jumps to the Strategies tab or reloads the visible screen. Pause and resume forward to
 * the visible screen's onHide and load.
 */
package com.normetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The post-login home. Owns the bottom tab bar (Home / Strategies / Zigo AI /
 * More) and swaps the content area between the four screen controllers.
 * Screens are attached lazily and kept attached across tab switches; the
 * selected screen is reloaded each time its tab is shown.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * LABELS and ICONS are indexed by tab position 0 to 3 and must stay in step with each other
     * and with the order of screens set in onCreate (Home, Strategies, AI, More).
     */
    private static final String[] LABELS = {"Home", "Strategies", "Zigo AI", "More"};
    private static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_bolt,
            R.drawable.ic_sparkle, R.drawable.ic_grid};

    private FrameLayout host;
    private LinearLayout bar;
    private LinearLayout topHeader;
    private TextView balanceText, modeLabel;
    private View modeDot;
    /**
     * attached[i] records whether screens[i]'s view is already in host; a view is added once and
     * afterwards only toggled between VISIBLE and GONE.
     */
    private final Screen[] screens = new Screen[4];
    private final boolean[] attached = new boolean[4];
    private final LinearLayout[] iconCapsules = new LinearLayout[4];
    private final ImageView[] tabIcons = new ImageView[4];
    private final TextView[] tabLabels = new TextView[4];
    /**
     * Stays -1 until the first selectTab, so callbacks that can run earlier, for example after
     * onCreate returned early for a missing session, check it together with a null screen.
     */
    private int current = -1;
    /**
     * Feeds the LIVE balance, shown as max(0, pnl + 50000); a pnl of -1200 shows 48,800 and a pnl
     * of -60000 shows 0.
     */
    private double lastKnownPnl = 0;
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> createStrategyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Runs for every return, including cancel, so whichever screen loads next fetches
                // fresh data rather than cached data.
                Api.invalidateCache(this);
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // On success the builder's extra picks the Strategies mode, defaulting to 0
                    // when absent.
                    openStrategiesTab(result.getData().getIntExtra(CreateStrategyActivity.RESULT_STRATEGIES_TAB, 0));
                } else if (current >= 0 && screens[current] != null) {
                    screens[current].load();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before any view is built; after finish and return every view field stays null.
        if (!Api.loggedIn(this)) { // no session: go to sign-in
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        // The view tree is header, then host, then divider, then tab bar, stacked vertically.
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(0xFF0A0D14);

        topHeader = Ui.hbox(this);
        topHeader.setBackgroundColor(0xFF0A0D14);
        topHeader.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 8));
        LinearLayout modeWidget = Ui.hbox(this);
        modeWidget.setBackground(Ui.ripple(Ui.outlined(this, 0xFF131822, 0xFF232C3D, 14)));
        modeWidget.setPadding(Ui.dp(this, 11), Ui.dp(this, 7), Ui.dp(this, 10), Ui.dp(this, 7));
        modeWidget.setClickable(true);
        modeWidget.setOnClickListener(v -> { Ui.haptic(v); openAccountSwitcher(); });
        modeDot = Ui.dot(this, 0xFF00C875, 8);
        modeWidget.addView(modeDot);
        LinearLayout modeTexts = Ui.vbox(this);
        modeLabel = Ui.text(this, "LIVE Equity", 10, 0xFF00C875, true);
        balanceText = Ui.text(this, "₹0.00", 14, 0xFFF7F9FC, true);
        modeTexts.addView(modeLabel);
        modeTexts.addView(balanceText, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        modeWidget.addView(modeTexts, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 8, 0));
        modeWidget.addView(Ui.icon(this, R.drawable.ic_chevron_down, 0xFF8893A8, 16));
        topHeader.addView(modeWidget);
        // A zero-width spacer with weight 1 pushes the broker pill and avatar to the right edge.
        topHeader.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout brokerPill = Ui.hbox(this);
        brokerPill.setBackground(Ui.ripple(Ui.rounded(this, 0xFF131822, 12)));
        brokerPill.setPadding(Ui.dp(this, 11), Ui.dp(this, 9), Ui.dp(this, 11), Ui.dp(this, 9));
        brokerPill.setClickable(true);
        brokerPill.addView(Ui.icon(this, R.drawable.ic_link, 0xFF3B82F6, 15));
        brokerPill.addView(Ui.text(this, "Broker", 12, 0xFFCBD3E1, true), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5, 0, 0, 0));
        brokerPill.setOnClickListener(v -> {
            Ui.haptic(v);
            startActivity(new Intent(this, BrokersActivity.class));
        });
        topHeader.addView(brokerPill, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0));
        TextView topAvatar = Ui.avatar(this, Api.userName(this), 36);
        // The avatar is a shortcut to the More tab, index 3.
        topAvatar.setOnClickListener(v -> { Ui.haptic(v); selectTab(3); });
        topHeader.addView(topAvatar);
        root.addView(topHeader);

        host = new FrameLayout(this);
        // Height 0 with weight 1 lets host take all the space between the header and the tab bar.
        root.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(Ui.divider(this));
        bar = Ui.hbox(this);
        bar.setBackgroundColor(0xFF0D111A);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        // Each tab has weight 1 and zero width, so the four share the bar equally.
        for (int i = 0; i < 4; i++) bar.addView(tabView(i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);

        setContentView(root);
        Ui.applyEdgeToEdge(this, root);

        // Pre-create all child screens
        screens[0] = new HomeScreen(this);
        screens[1] = new StrategiesScreen(this);
        screens[2] = new AiScreen(this);
        screens[3] = new MoreScreen(this);

        // Both calls need the header views and the screens created above; selectTab(0) also
        // performs the first load of Home.
        paintAccountHeader();
        selectTab(0);
        AppUpdater.check(this, false); // update check on launch

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back from any other tab returns to Home; only Back on Home closes the activity.
                if (current != 0) selectTab(0); else finish();
            }
        });
    }

    /** Set after the first pause; resume then reloads the visible screen. */
    private boolean pausedOnce = false;
    @Override protected void onPause() {
        super.onPause();
        pausedOnce = true;
        // onHide is called on pause but the view stays attached and visible.
        if (current >= 0 && screens[current] != null) screens[current].onHide();
    }
    @Override protected void onResume() {
        super.onResume();
        // pausedOnce skips the onResume that follows onCreate, since selectTab(0) has already
        // loaded Home at that point.
        if (pausedOnce && current >= 0 && screens[current] != null) {
            // Re-fetch the visible screen.
            screens[current].load();
        }
    }

    /**
     * Builds one tab and stores its capsule, icon and label in the arrays that selectTab restyles.
     * Index 2 gets a violet tint, a 22dp icon instead of 20dp and a label that is always bold.
     */
    private View tabView(int index) {
        LinearLayout tab = Ui.vbox(this);
        tab.setGravity(Gravity.CENTER_HORIZONTAL);
        tab.setClickable(true);
        tab.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 2));
        LinearLayout capsule = new LinearLayout(this);
        capsule.setGravity(Gravity.CENTER);
        ImageView ic = Ui.icon(this, ICONS[index], index == 2 ? 0xFFA78BFA : 0xFF8893A8, index == 2 ? 22 : 20);
        capsule.addView(ic);
        iconCapsules[index] = capsule; tabIcons[index] = ic;
        tab.addView(capsule, new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 30)));
        TextView txt = Ui.text(this, LABELS[index], 11, index == 2 ? 0xFFA78BFA : 0xFF8893A8, index == 2);
        txt.setSingleLine(true); tabLabels[index] = txt;
        tab.addView(txt, Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        // index is captured by the listener, so each tab selects its own position.
        tab.setOnClickListener(v -> { Ui.haptic(v); selectTab(index); });
        return tab;
    }

    public void selectTab(int index) {
        // Out-of-range indexes are ignored without any change.
        if (index < 0 || index > 3) return;
        // Reselecting the current tab skips onHide and simply reloads that screen below.
        if (current >= 0 && current != index) { // hide the leaving screen
            screens[current].onHide();
            if (attached[current]) screens[current].view().setVisibility(View.GONE);
        }
        current = index;
        // The account header appears only on Home.
        topHeader.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        View v = screens[index].view();
        // Attaching happens once per screen, so later switches keep the screen's view state.
        if (!attached[index]) {
            host.addView(v, Ui.fill());
            attached[index] = true;
        }
        v.setVisibility(View.VISIBLE);
        // Every tab reloads when selected.
        screens[index].load();
        // Every tab is restyled on each call, so exactly one appears selected.
        for (int i = 0; i < 4; i++) {
            boolean sel = i == index;
            if (i == 2) {
                // The AI capsule always has a background, with the selected tint more opaque
                // (alpha 0x36 against 0x18); the other tabs get a background only while selected.
                iconCapsules[i].setBackground(Ui.rounded(this, sel ? 0x368B5CF6 : 0x188B5CF6, 15));
                tabIcons[i].setColorFilter(sel ? 0xFFC4B5FD : 0xFFA78BFA);
                tabLabels[i].setTextColor(sel ? 0xFFE9D5FF : 0xFFA78BFA);
                tabLabels[i].setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            } else {
                iconCapsules[i].setBackground(sel ? Ui.rounded(this, 0x243B82F6, 15) : null);
                tabIcons[i].setColorFilter(sel ? 0xFF3B82F6 : 0xFF8893A8);
                tabLabels[i].setTextColor(sel ? 0xFFF7F9FC : 0xFF8893A8);
                tabLabels[i].setTypeface(sel ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
            }
        }
    }

    /** Opens the strategy builder, optionally prefilled with a symbol. */
    public void openCreateStrategy(String symbol) {
        Intent intent = new Intent(this, CreateStrategyActivity.class);
        // A null or blank symbol adds no extra; otherwise the trimmed value is sent.
        if (symbol != null && !symbol.trim().isEmpty()) intent.putExtra(CreateStrategyActivity.EXTRA_SYMBOL, symbol.trim());
        createStrategyLauncher.launch(intent);
    }

    public void openEditStrategy(int strategyId, String mode) {
        Intent intent = new Intent(this, CreateStrategyActivity.class);
        intent.putExtra(CreateStrategyActivity.EXTRA_STRATEGY_ID, strategyId);
        // Locale.US keeps the upper-casing independent of the device language, so a value such as
        // paper always becomes PAPER.
        if (mode != null && !mode.trim().isEmpty()) intent.putExtra(CreateStrategyActivity.EXTRA_STRATEGY_MODE, mode.trim().toUpperCase(java.util.Locale.US));
        createStrategyLauncher.launch(intent);
    }

    public void openTrade(String symbol) {
        Intent intent = new Intent(this, ChartingActivity.class);
        // Started with startActivity rather than the launcher, so returning triggers only the
        // normal onResume reload.
        if (symbol != null && !symbol.trim().isEmpty()) intent.putExtra(ChartingActivity.EXTRA_SYMBOL, symbol.trim());
        startActivity(intent);
    }

    public void openStrategiesTab(int mode) {
        // The mode is handed to the Strategies screen before selectTab, which then calls that
        // screen's load.
        if (screens[1] instanceof StrategiesScreen) ((StrategiesScreen) screens[1]).selectMode(mode);
        selectTab(1);
    }

    /** Stores the latest P&L and repaints the header equity. */
    public void updateBalanceDisplay(double pnl) {
        lastKnownPnl = pnl;
        paintAccountHeader();
    }

    private void paintAccountHeader() {
        // Any mode other than exactly LIVE, including null, is painted as PAPER.
        boolean live = "LIVE".equals(Api.accountMode(this));
        modeDot.setBackground(Ui.rounded(this, live ? 0xFF00C875 : 0xFFF5A623, 8));
        modeLabel.setText(live ? "LIVE Equity" : "PAPER Demo");
        modeLabel.setTextColor(live ? 0xFF00C875 : 0xFFF5A623);
        // LIVE shows max(0, lastKnownPnl + 50000) formatted by Ui.inr; PAPER always shows the
        // fixed demo amount.
        balanceText.setText(live ? Ui.inr(Math.max(0, lastKnownPnl + 50000)) : "₹10,00,000.00");
    }

    private void openAccountSwitcher() {
        LinearLayout sheet = Ui.vbox(this);
        sheet.addView(Ui.text(this, "Switch Account Mode", 18, 0xFFF7F9FC, true));
        sheet.addView(Ui.text(this, "Choose Live broker execution or risk-free Paper testing.", 12.5f, 0xFF8893A8, false), Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 16));
        String activeMode = Api.accountMode(this);
        // The dialog is created before the options because their actions capture it in order to
        // dismiss it.
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = Ui.bottomSheet(this, sheet);
        // Choosing either option, even the one already active, stores the mode, repaints the
        // header, tells Home, closes the sheet and shows a toast.
        sheet.addView(accountOption("Live Equities", "Real NSE/BSE automated execution", Ui.inr(Math.max(0, lastKnownPnl + 50000)), 0xFF00C875, "LIVE".equals(activeMode), () -> {
            Api.setAccountMode(this, "LIVE");
            paintAccountHeader();
            if (screens[0] instanceof HomeScreen) ((HomeScreen) screens[0]).onAccountModeChanged();
            dialog.dismiss();
            Ui.toast(this, "Switched to LIVE Equity mode");
        }));
        sheet.addView(accountOption("Paper Demo", "Test strategies with virtual capital", "₹10,00,000.00", 0xFFF5A623, "PAPER".equals(activeMode), () -> {
            Api.setAccountMode(this, "PAPER");
            paintAccountHeader();
            if (screens[0] instanceof HomeScreen) ((HomeScreen) screens[0]).onAccountModeChanged();
            dialog.dismiss();
            Ui.toast(this, "Switched to PAPER Demo mode");
        }), Ui.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 14));
        TextView link = Ui.ghostButton(this, "Manage Brokers", 0xFF3B82F6);
        link.setOnClickListener(v -> { dialog.dismiss(); startActivity(new Intent(this, BrokersActivity.class)); });
        sheet.addView(link);
        dialog.show();
    }

    /**
     * Builds one tappable account row; the selected row gets a border in its accent colour and an
     * ACTIVE badge under the amount.
     */
    private View accountOption(String title, String desc, String value, int color, boolean selected, Runnable action) {
        LinearLayout row = Ui.hbox(this);
        row.setBackground(Ui.ripple(Ui.outlined(this, selected ? 0xFF161F33 : 0xFF1B2230, selected ? color : 0xFF232C3D, 16)));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        row.setClickable(true);
        row.setOnClickListener(v -> { Ui.haptic(v); action.run(); });
        LinearLayout icon = new LinearLayout(this);
        icon.setGravity(Gravity.CENTER);
        // Keeps the colour's RGB and forces alpha to 0x22, so 0xFF00C875 becomes 0x2200C875 for a
        // faint tinted square.
        icon.setBackground(Ui.rounded(this, (color & 0xFFFFFF) | 0x22000000, 11));
        icon.addView(Ui.dot(this, color, 10));
        row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        LinearLayout texts = Ui.vbox(this);
        texts.addView(Ui.text(this, title, 14.5f, 0xFFF7F9FC, true));
        texts.addView(Ui.text(this, desc, 11.5f, 0xFF8893A8, false), Ui.lpMargins(ctx(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        row.addView(texts, lp);
        LinearLayout amounts = Ui.vbox(this); amounts.setGravity(Gravity.END);
        TextView bal = Ui.text(this, value, 13.5f, color, true); bal.setGravity(Gravity.END);
        amounts.addView(bal);
        if (selected) amounts.addView(Ui.badge(this, "ACTIVE", color), Ui.lpMargins(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        row.addView(amounts);
        return row;
    }
    /**
     * Returns this activity, the same context the other calls in this class pass as this.
     */
    private MainActivity ctx() { return this; }
}
