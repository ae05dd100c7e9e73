/*
 * Hosts a TradeScreen in a full-screen activity, either to create a strategy or to edit an
 * existing one, chosen by whether a positive strategy id arrives in the intent. onCreate resolves
 * the mode, builds a header with a back button, a title and a mode badge, embeds the TradeScreen
 * view, and then starts either its edit load or a fresh load. onStrategyCreated hands a tab index
 * back as RESULT_OK and closes, and onPause forwards to TradeScreen.onHide.
 */
package com.normetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class CreateStrategyActivity extends AppCompatActivity {

    public static final String EXTRA_SYMBOL = "symbol";
    public static final String EXTRA_STRATEGY_ID = "strategy_id";
    public static final String EXTRA_STRATEGY_MODE = "strategy_mode";
    public static final String RESULT_STRATEGIES_TAB = "strategies_tab";

    private TradeScreen tradeScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 default and the > 0 test mean that a missing id or an id of 0 opens create mode.
        int editStrategyId = getIntent().getIntExtra(EXTRA_STRATEGY_ID, -1);
        String strategyMode = getIntent().getStringExtra(EXTRA_STRATEGY_MODE);
        if (strategyMode == null || strategyMode.trim().isEmpty()) strategyMode = Api.accountMode(this);
        // Uppercased with Locale.US so "live" matches "LIVE" below and reaches loadForEdit in one
        // form.
        strategyMode = strategyMode.trim().toUpperCase(Locale.US);
        final boolean editing = editStrategyId > 0;

        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(0xFF0A0D14);

        LinearLayout header = Ui.hbox(this);
        header.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 10));
        LinearLayout backPill = new LinearLayout(this);
        backPill.setGravity(Gravity.CENTER);
        backPill.setBackground(Ui.ripple(Ui.rounded(this, 0xFF131822, 11)));
        backPill.addView(Ui.icon(this, R.drawable.ic_back, 0xFFF7F9FC, 20));
        backPill.setOnClickListener(v -> { Ui.haptic(v); finish(); });
        header.addView(backPill, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        header.addView(Ui.displayText(this, editing ? "Edit Strategy" : "Create Strategy", 18, 0xFFF7F9FC, true),
                Ui.lpMargins(this, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
        ((LinearLayout.LayoutParams) header.getChildAt(1).getLayoutParams()).weight = 1f;
        // When editing, the badge shows the strategy's own mode, with DRAFTS shortened to DRAFT.
        // When creating, it shows the account mode as returned, not the trimmed, uppercased
        // strategyMode.
        String displayedMode = editing
                ? ("DRAFTS".equals(strategyMode) ? "DRAFT" : strategyMode)
                : Api.accountMode(this);
        // Green only for an exact "LIVE"; every other mode gets amber.
        header.addView(Ui.badge(this, displayedMode, "LIVE".equals(displayedMode) ? 0xFF00C875 : 0xFFF5A623));
        root.addView(header);

        FrameLayout host = new FrameLayout(this);
        tradeScreen = new TradeScreen(this);
        tradeScreen.setEmbeddedInActivity(true);
        String symbol = getIntent().getStringExtra(EXTRA_SYMBOL);
        // In edit mode the symbol extra is ignored. A blank symbol is ignored too. The symbol is
        // selected before view(), so build() starts the scrip list from it alone.
        if (!editing && symbol != null && !symbol.trim().isEmpty()) tradeScreen.selectSymbol(symbol);
        host.addView(tradeScreen.view(), Ui.fill());
        root.addView(host, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        Ui.applyEdgeToEdge(this, root);
        if (editing) tradeScreen.loadForEdit(editStrategyId, strategyMode);
        else tradeScreen.load();
    }

    /**
     * The caller reads the tab index from RESULT_STRATEGIES_TAB in the result intent.
     */
    public void onStrategyCreated(int tabIndex) {
        Intent result = new Intent();
        result.putExtra(RESULT_STRATEGIES_TAB, tabIndex);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tradeScreen != null) tradeScreen.onHide();
    }
}
