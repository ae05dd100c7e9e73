/*
 * Drives the strategy builder end to end: it is opened empty, for one symbol, or on a saved
 * strategy, filled by tapping what is on screen, and submitted. The record the backend stored is
 * then checked field by field. submit waits for the builder to finish and reads the
 * "strategies_tab" extra it returns: across these tests that is 0 for a live strategy, 1 for paper
 * and 2 for drafts. The seed and strategy helpers are shared with the Strategies tab tests. Any
 * backend route a test wrapped is put back after each test, because one backend serves the whole
 * run.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/** J9 create and J10 edit in the builder, and the submit decisions they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StrategyBuilderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs even when a test fails, so a wrapped route never carries over into the next test.
     */
    @After public void putRoutesBack() { TestBackend.putRoutesBack(); }

    // ── helpers shared by the strategy tests ──

    /** Saves a strategy on the stand-in as the app's create body would. */
    static JSONObject seed(Backend.User u, String name, String mode, boolean running, String... scrips) throws Exception {
        JSONObject entry = new JSONObject().put("indicator_1", "2").put("comparator", "ca").put("indicator_2", "2")
                .put("operator", "").put("condition_type", "ENTRY").put("indicator_params", new JSONObject()
                        .put("first", new JSONObject().put("time_period", "5")).put("second", new JSONObject().put("time_period", "13")));
        JSONObject exit = new JSONObject().put("indicator_1", "14").put("comparator", "ht").put("indicator_2", "53")
                .put("operator", "").put("condition_type", "EXIT").put("indicator_params", new JSONObject()
                        .put("first", new JSONObject().put("time_period", "14")).put("second", new JSONObject().put("number", "70")));
        // Scrip strings keep the order given, and with none the list is empty. The returned object
        // is the backend's own record, so later changes to it are what the app reads.
        JSONObject body = new JSONObject().put("strategy_name", name).put("scripts", new JSONArray(List.of(scrips)))
                .put("market_segment", "CASH").put("strategy_interval", "15min").put("candle_type", "HA")
                .put("strategy_position", "SELL").put("quantity", 7).put("stop_loss", 2).put("target", 4.5)
                .put("start_time", "09:30").put("stop_time", "15:00").put("entry_execute_number", 1)
                .put("is_active", running).put("conditions", new JSONArray().put(entry).put(exit));
        return TestBackend.get().saveStrategy(u, body, mode);
    }

    static JSONObject strategy(Backend.User u, String name) {
        // Scans while holding the user's monitor. The first strategy with the name wins, and null
        // means there is none, as after a delete.
        synchronized (u) {
            for (JSONObject s : u.strategies) if (name.equals(s.optString("strategy_name"))) return s;
        }
        return null;
    }

    static String dialogTexts() { return Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString(); }

    static void setField(Activity a, String current, String text) {
        // The field is found by the text it shows now, so the caller passes the current value,
        // such as a default, and the field must be visible.
        TextView t = Screens.find(a, current);
        if (t == null) throw new AssertionError("no field \"" + current + "\" in " + Screens.visibleTexts(a));
        t.setText(text);
    }

    private static <T extends Activity> T start(Class<T> c, Intent it) {
        return Robolectric.buildActivity(c, it).setup().get();
    }

    private CreateStrategyActivity builder(String symbol) {
        Intent it = new Intent(app, CreateStrategyActivity.class);
        if (symbol != null) it.putExtra("symbol", symbol);
        CreateStrategyActivity c = start(CreateStrategyActivity.class, it);
        // find skips views that are not visible, so expanding every section first makes each field
        // reachable.
        Screens.click(c, "Expand all");
        return c;
    }

    private CreateStrategyActivity editor(JSONObject s) {
        Intent it = new Intent(app, CreateStrategyActivity.class).putExtra("strategy_id", s.optInt("id")).putExtra("strategy_mode", s.optString("mode"));
        CreateStrategyActivity c = start(CreateStrategyActivity.class, it);
        // The saved strategy loads asynchronously, and its name appearing marks the form as
        // filled.
        Screens.waitForText(c, s.optString("strategy_name"));
        return c;
    }

    /** Taps a submit button and returns the Strategies tab the builder hands back. */
    private static int submit(CreateStrategyActivity c, String button) {
        Screens.click(c, button);
        // Finishing is polled because the save reply comes back on Api's threads.
        Screens.waitFor("the builder to close", c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Gives -1 when the builder set no tab.
        return shadowOf(c).getResultIntent().getIntExtra("strategies_tab", -1);
    }

    // ── J9 ──

    @Test
    public void createFromStrategiesTabSavesAndPlaysThenOpensItsTab() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(m, "Strategies");
        Screens.waitForText(m, "0 live  •  0 running");
        Screens.click(m, "Create");
        Intent it = Screens.nextStarted(m);
        // Robolectric records the start without launching it, so the builder is built from the
        // recorded intent, which later carries the result back.
        CreateStrategyActivity c = start(CreateStrategyActivity.class, it);
        Screens.click(c, "Expand all");
        // A second scrip found by name through the scrip search.
        Screens.click(c, "Add Scrip");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.first(sheet, EditText.class).setText("tata st");
        // Advances looper time so a search scheduled after typing is sent. Its reply then arrives
        // from another thread, so the test waits for it.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Screens.waitFor("the search reply", () -> Screens.find(sheet, "NSE  •  Tata Steel") != null);
        Screens.tap(Screens.sheet(), "TATASTEEL");
        Screens.click(c, "Sell (Short)");
        Screens.click(c, "25");
        Screens.click(c, "Candlestick");
        Screens.tap(Screens.sheet(), "Heikin-Ashi");
        Screens.click(c, "RSI Oversold");
        // The stop-loss field shows 1.5 at this point; it is set to 2 and read back below as
        // stop_loss 2.0.
        setField(c, "1.5", "2");
        Screens.click(c, "Add Exit Condition");
        // The first "Select indicator" is the new exit row's left side. Once that is filled, the
        // next one found is its right side.
        Screens.click(c, "Select indicator");
        Screens.tap(Screens.sheet(), "Close (CClose)");
        Screens.click(c, "Select Comparator");
        Screens.tap(Screens.sheet(), "Crosses Below");
        Screens.click(c, "Select indicator");
        Screens.tap(Screens.sheet(), "Previous Close (PClose)");
        assertEquals(0, submit(c, "Save & Play"));

        // The strategy is looked up by the default name the builder filled in, since no name was
        // typed.
        JSONObject s = strategy(u, "RELIANCE RSI 5m");
        assertEquals("LIVE", s.getString("mode"));
        assertTrue(s.getBoolean("is_active"));
        assertEquals("SELL", s.getString("strategy_position"));
        assertEquals(25, s.getInt("quantity"));
        assertEquals(2.0, s.getDouble("stop_loss"), 0);
        assertEquals("HA", s.getString("candle_type"));
        JSONArray conds = s.getJSONArray("conditions");
        assertEquals("14", conds.getJSONObject(0).getString("indicator_1"));
        assertEquals("EXIT", conds.getJSONObject(1).getString("condition_type"));
        assertEquals("cb", conds.getJSONObject(1).getString("comparator"));
        // The default scrip stays first, and the searched one is appended in the four-part starred
        // form.
        assertEquals("[\"0*NSE*RELIANCE*RELIANCE\",\"895745*NSE*TATASTEEL*3499\"]", s.getJSONArray("scripts").toString());
        assertEquals("SELL", u.fills.get(0).getString("trade_type"));

        // Hands the builder's result to the Strategies tab as the system would; the tab then
        // reloads and shows the new strategy running.
        shadowOf(m).receiveResult(it, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        Screens.waitForText(m, "1 live  •  1 running");
        assertTrue(Screens.visibleTexts(m).contains("RELIANCE RSI 5m"));
    }

    /** The builder's chart, like Charting's, drops a daily retry that lands after another timeframe loaded. */
    @Test
    public void chartDropsADailyRetryForAnEarlierTimeframe() throws Exception {
        TestBackend.signIn(app);
        CreateStrategyActivity c = start(CreateStrategyActivity.class, new Intent(app, CreateStrategyActivity.class));
        ChartingActivityTest.waitCandles(c, "RELIANCE", "5m");
        ChartingActivityTest.dailyRetryIsDropped(c, "RELIANCE");
    }

    @Test
    public void missingFieldsAreListedAndNothingIsSent() {
        Backend.User u = TestBackend.signIn(app);
        CreateStrategyActivity c = builder(null);
        // Clearing the default name and the default quantity 10 leaves two gaps, which the dialog
        // lists in form order.
        setField(c, "RELIANCE EMA 5m", "");
        setField(c, "10", "");
        Screens.click(c, "Save");
        assertTrue(dialogTexts().contains("Missing Information"));
        assertTrue(dialogTexts().contains("•  Strategy Name\n•  Valid Quantity (> 0)"));
        // A failed check keeps the builder open and sends nothing, so the user's strategy list
        // stays empty.
        assertFalse(c.isFinishing());
        assertTrue(u.strategies.isEmpty());
    }

    @Test
    public void builderOpenedForASymbolHoldsJustThatSymbol() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        // A lower-case symbol shows upper-cased and replaces the default scrip instead of being
        // added beside it.
        CreateStrategyActivity c = builder("tcs");
        List<String> texts = Screens.visibleTexts(c);
        assertTrue(texts.contains("TCS : NSE"));
        assertFalse(texts.contains("RELIANCE : NSE"));
        submit(c, "Save");
        assertEquals("[\"0*NSE*TCS*TCS\"]", strategy(u, "TCS EMA 5m").getJSONArray("scripts").toString());
    }

    /** Draft / play / working mode, and the tab handed back, for new and edited strategies. */
    @Test
    public void submitDecisions() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        Api.setAccountMode(app, "PAPER");
        CreateStrategyActivity c = builder("SBIN");
        // With a PAPER account, Save files the strategy as paper without starting it, and hands
        // back tab 1.
        assertEquals(1, submit(c, "Save"));
        JSONObject paper = strategy(u, "SBIN EMA 5m");
        assertEquals("PAPER", paper.getString("mode"));
        assertFalse(paper.getBoolean("is_active"));

        c = builder("ITC");
        // Save as Draft ignores the account mode: the strategy lands in drafts, stopped, on tab 2.
        assertEquals(2, submit(c, "Save as Draft"));
        JSONObject draft = strategy(u, "ITC EMA 5m");
        assertEquals("DRAFTS", draft.getString("mode"));
        assertFalse(draft.getBoolean("is_active"));

        // An edited paper strategy stays in PAPER whatever the account mode.
        Api.setAccountMode(app, "LIVE");
        // editor passes the saved mode along with the id.
        assertEquals(1, submit(editor(paper), "Update & Play"));
        assertEquals("PAPER", paper.getString("mode"));
        assertTrue(paper.getBoolean("is_active"));

        // Deploy & Play takes a draft to the account mode and starts it.
        assertEquals(0, submit(editor(draft), "Deploy & Play"));
        assertEquals("LIVE", draft.getString("mode"));
        assertTrue(draft.getBoolean("is_active"));

        // Move to Draft stops it and closes its fill.
        assertEquals(2, submit(editor(draft), "Move to Draft"));
        assertEquals("DRAFTS", draft.getString("mode"));
        assertFalse(draft.getBoolean("is_active"));
        // The newest fill is the one Deploy & Play opened.
        assertEquals("CLOSED", u.fills.get(u.fills.size() - 1).getString("status"));
    }

    // ── J10 ──

    @Test
    public void editLoadsEverySavedFieldUpdatesAndResets() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        JSONObject s = seed(u, "Swing Pair", "LIVE", false, "123*BSE*TCS*456", "INFY");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(m, "Strategies");
        Screens.waitForText(m, "Swing Pair");
        Screens.click(m, "Edit");
        CreateStrategyActivity c = start(CreateStrategyActivity.class, Screens.nextStarted(m));
        Screens.waitForText(c, "Swing Pair");
        List<String> texts = Screens.visibleTexts(c);
        // Every seeded value must show. That covers both scrips with their exchanges and the
        // summary line that counts the second scrip as "+1 more". It also covers position,
        // quantity, stop loss, target, both times, both conditions and the live-edit buttons.
        for (String t : new String[]{"TCS : BSE", "INFY : NSE", "TCS +1 more  •  15m  •  Heikin-Ashi", "Sell  •  Qty 7  •  Once",
                "2", "4.5", "09:30", "15:00", "EMA (5, close)", "Crosses Above", "EMA (13, close)", "RSI (14, close)",
                "Higher Than", "Number (70)", "Update Live", "Move to Draft"}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }
        setField(c, "Swing Pair", "Swing Pair Edited");
        // Reload Saved asks for confirmation in a sheet and then reloads the record, so the saved
        // name comes back over the edit.
        Screens.click(c, "Reload Saved");
        Screens.tap(Screens.sheet(), "Reload");
        Screens.waitForText(c, "Swing Pair");

        setField(c, "7", "9");
        assertEquals(0, submit(c, "Update Live"));
        assertEquals(9, s.getInt("quantity"));
        // A bare-symbol scrip is saved back in the four-part starred form the builder resolved,
        // after the unchanged starred one.
        assertEquals("[\"123*BSE*TCS*456\",\"408065*NSE*INFY*1594\"]", s.getJSONArray("scripts").toString());
        assertEquals(2, s.getJSONArray("conditions").length());
        // The interval shown on screen as "15m" is still saved in the record's "15min" form.
        assertEquals("15min", s.getString("strategy_interval"));
    }
}
