/*
 * Drives the AI chat tab end to end under Robolectric. Each test signs a user into TestBackend,
 * builds MainActivity, accepts the consent dialog and sends prompts, then waits for streamed
 * replies by running the main looper against wall-clock time. TestBackend.swap replaces routes to
 * record requests, fail the stream or hold a reply, and the @After hook restores them so the next
 * test sees the defaults. Assertions read visible texts, the strategies saved on the signed-in
 * user, and the chat sessions stored in shared preferences under the user's email.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import backend.Backend;

/** J11-J13: the Zigo AI tab's chat, strategy cards with their actions, and saved chats. */
@RunWith(RobolectricTestRunner.class)
public class AiScreenTest {
    /**
     * Set by signIn at the start of each test. saved() locks on it, and the stored-chats key is
     * built from its email.
     */
    private Backend.User user;

    /**
     * Without this, a swapped route would keep answering in later tests.
     */
    @After public void putRoutesBack() { TestBackend.putRoutesBack(); }

    // ─── J11 ───

    @Test
    public void consentNotNowGoesHomeAndIAcceptIsRemembered() {
        // Signs in directly rather than through openAi, which would accept the consent before this
        // test can decline it.
        user = TestBackend.signIn(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(a, "Zigo AI");
        dialogClick("Not Now");
        // Declining leaves the tab: a home-screen label is visible, and the chat box is in the
        // hierarchy but not shown.
        assertNotNull(Screens.find(a, "LIVE Equity"));
        assertFalse(Screens.first(a.getWindow().getDecorView(), EditText.class).isShown());
        Screens.click(a, "Zigo AI");
        dialogClick("I Accept");
        assertNull(dialogWith("Welcome to Zigo AI"));
        // A new activity must read the acceptance back, so the dialog doesn't return and the chat
        // box shows at once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(again, "Zigo AI");
        assertNull(dialogWith("Welcome to Zigo AI"));
        assertTrue(Screens.first(again.getWindow().getDecorView(), EditText.class).isShown());
    }

    @Test
    public void typedPromptStreamsStrategyCardRefineChangesItAndCreditsCountDown() throws Exception {
        MainActivity a = openAi();
        // The credit pill starts at 100. After the generate and the refine below, it should read
        // 98, one credit per prompt.
        waitForText(a, "AI Assistant  •  100 cr");
        type(a, "Create an INFY 5m RSI strategy to short, 1% SL");
        waitForText(a, "Deploy & Run Live");
        List<String> t = Screens.visibleTexts(a);
        // Passing the texts as the message prints the whole screen if the check fails. The card
        // should carry the name, the side, a 1% stop loss and a 2% target.
        assertTrue(t.toString(), t.contains("INFY 5m Mean Reversion") && t.contains("SHORT") && t.contains("1%") && t.contains("2%"));
        assertTrue(t.contains("•  RSI(14) rises above 70"));
        assertTrue(t.contains("Active: INFY 5m Mean Reversion"));
        // The pill reads credits through Api's cache, served without a request for 10 s (wall clock).
        Thread.sleep(10_000);
        type(a, "tighten the stop loss to 0.5%");
        // The refine edits the same card, so the wait is for the new value rather than for a new
        // card.
        waitFor("refined card", () -> Screens.visibleTexts(a).contains("0.5%"));
        assertTrue(Screens.visibleTexts(a).stream().anyMatch(s -> s.startsWith("Refined INFY 5m Mean Reversion: stop loss 1% → 0.5%")));
        waitForText(a, "AI Assistant  •  98 cr");
    }

    /** Stream down before any text: typed refine words go to /ai/refine, build words and chips to /ai/generate. */
    @Test
    public void streamFailureFallsBackToRefineOrGenerateAsThePromptAsks() {
        MainActivity a = openAi();
        List<String> hits = new ArrayList<>();
        // swap receives the current handler and returns its replacement. Here the stream always
        // fails with 503, so every prompt must fall back.
        TestBackend.swap("/strategies/ai/stream", old -> r -> { throw new Backend.Fail(503, "stream down"); });
        for (String p : new String[]{"/strategies/ai/generate", "/strategies/ai/refine"})
            TestBackend.swap(p, old -> r -> { hits.add(p.substring(p.lastIndexOf('/') + 1) + (r.body.has("current_strategy") ? "+current" : "")); return old.handle(r); });
        Screens.click(a, "Create RELIANCE 15m breakout, 1% SL");
        waitForText(a, "Deploy & Run Live");
        assertTrue(Screens.visibleTexts(a).contains("RELIANCE 15m Breakout"));
        type(a, "change the target to 5%");
        waitForText(a, "5%");
        type(a, "create a TCS macd strategy with 2% target");
        waitForText(a, "TCS 15m Momentum");
        // The chip and the "create" prompt go to generate with no current strategy. The "change"
        // prompt goes to refine with the active card attached.
        assertEquals(List.of("generate", "refine+current", "generate"), hits);
        assertTrue(Screens.visibleTexts(a).contains("Active: TCS 15m Momentum"));
    }

    // ─── J12 ───

    @Test
    public void cardActionsDeployLiveAndPaperBacktestAndDraft() throws Exception {
        MainActivity a = openAi();
        type(a, "Build a SBIN 15m EMA supertrend strategy, stop loss 1.5% target 3%");
        waitForText(a, "Deploy & Run Live");
        Screens.click(a, "Deploy & Run Live");
        waitFor("deploy message", () -> hasTextStarting(a, "Deployed \"[AI] SBIN 15m Trend Following\" to LIVE"));
        // The first strategy on the user with mode LIVE, which holds what the deploy sent.
        JSONObject live = saved("LIVE");
        assertEquals("[AI] SBIN 15m Trend Following", live.getString("strategy_name"));
        assertTrue(live.getBoolean("is_active"));
        // The card's 15m interval is stored as "15min".
        assertEquals("15min", live.getString("strategy_interval"));
        assertEquals(1.5, live.getDouble("stop_loss"), 0);
        assertEquals(List.of("SBIN"), Backend.symbols(live));
        Screens.click(a, "Paper");
        waitFor("paper", () -> saved("PAPER") != null);
        Screens.click(a, "Backtest");
        // Anchored at both ends, so it matches only the finished message, never a partial one
        // still being typed or one ending in the cursor.
        Pattern metrics = Pattern.compile("^AI Backtest \\(SBIN 15m Trend Following\\):\nWin Rate: -?[\\d.]+%  •  Return: -?[\\d.]+%\n"
                + "Max Drawdown: [\\d.]+%  •  Trades: \\d+  •  Sharpe: -?[\\d.]+$");
        waitFor("metrics typed", () -> Screens.visibleTexts(a).stream().anyMatch(s -> metrics.matcher(s).find()));
        Screens.click(a, "Draft");
        waitFor("draft", () -> saved("DRAFTS") != null);
        // Drafts are saved inactive, unlike the LIVE deploy above.
        assertFalse(saved("DRAFTS").getBoolean("is_active"));
        waitFor("toast", () -> "Saved to Drafts".equals(ShadowToast.getTextOfLatestToast()));

        // The Strategies tab's Live list holds the deployed strategy, running.
        Screens.click(a, "Strategies");
        // The summary counts the one LIVE strategy, which is active.
        waitForText(a, "1 live  •  1 running");
        assertTrue(Screens.visibleTexts(a).contains("[AI] SBIN 15m Trend Following"));
    }

    /** A backtest answered after the user opened a new chat and asked there stays out of that chat. */
    @Test
    public void backtestReplyAfterNewChatIsDropped() throws Exception {
        MainActivity a = openAi();
        type(a, "Build a SBIN 15m EMA supertrend strategy, stop loss 1.5% target 3%");
        waitForText(a, "Deploy & Run Live");
        // gate holds the backtest reply until the new chat has its own answer. answered opens once
        // the held handler has returned.
        CountDownLatch gate = new CountDownLatch(1), answered = new CountDownLatch(1);
        TestBackend.swap("/strategies/ai/backtest", old -> r -> {
            gate.await(15, TimeUnit.SECONDS);
            // finally signals answered even if the original handler throws.
            try { return old.handle(r); } finally { answered.countDown(); }
        });
        Screens.click(a, "Backtest");
        Screens.click(a, "New");
        type(a, "What is a stop loss?");
        gate.countDown();
        waitFor("answer", () -> hasTextStarting(a, "You asked: \"What is a stop loss?\""));
        // Confirms the held reply was actually produced before checking that it was dropped.
        assertTrue(answered.await(15, TimeUnit.SECONDS));
        // Runs the looper 1.5 s more, so any UI work posted for the late reply has time to land.
        long settle = System.currentTimeMillis() + 1500;
        waitFor("late reply", () -> System.currentTimeMillis() > settle);
        assertFalse(hasTextStarting(a, "AI Backtest"));
        // The stale reply must not be written into the stored chats either.
        String chats = a.getSharedPreferences("algomatix_zigo_chats_v1", 0).getString("sessions_" + user.email, "");
        assertFalse(chats, chats.contains("AI Backtest"));
    }

    // ─── J13 ───

    @Test
    public void chatsSheetListsReopensDeletesAndNewestIsRestored() {
        MainActivity a = openAi();
        Screens.click(a, "What is Algomatix AI?");
        waitFor("answer", () -> hasTextStarting(a, "You asked: \"What is Algomatix AI?\""));
        Screens.click(a, "New");
        // A new chat starts with no messages.
        assertFalse(hasTextStarting(a, "You asked:"));
        type(a, "Tell me about RELIANCE");
        waitFor("answer", () -> hasTextStarting(a, "RELIANCE (Reliance Industries, NSE) is at ₹"));
        // The button label shows how many chats are saved.
        Screens.click(a, "Chats (2)");
        List<String> sheet = Screens.visibleTexts(sheet());
        assertTrue(sheet.toString(), sheet.contains("2 SAVED") && sheet.contains("What is Algomatix AI?") && sheet.contains("Tell me about RELIANCE"));
        // Tapping a row's title reopens that chat in place of the current one.
        sheetRowClick("What is Algomatix AI?", false);
        assertTrue(hasTextStarting(a, "You asked: \"What is Algomatix AI?\""));
        assertFalse(Screens.visibleTexts(a).contains("Tell me about RELIANCE"));
        // Built again, the tab opens the newest chat; its trash icon deletes the other one.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(again, "Zigo AI");
        assertTrue(Screens.visibleTexts(again).contains("Tell me about RELIANCE"));
        Screens.click(again, "Chats (2)");
        // Deleting keeps the sheet open and updates both its list and the count on the button.
        sheetRowClick("What is Algomatix AI?", true);
        assertNull(Screens.find(sheet(), "What is Algomatix AI?"));
        assertNotNull(Screens.find(sheet(), "Tell me about RELIANCE"));
        assertNotNull(Screens.find(again, "Chats (1)"));
    }

    // ─── Rules ───

    /** The AI gets the last 10 turns only; the device keeps the newest 30 chats. */
    @Test
    public void historyAndSavedChatsAreCapped() throws Exception {
        MainActivity a = openAi();
        List<JSONArray> sent = new ArrayList<>();
        // Records the history array each stream request carries, one entry per prompt.
        TestBackend.swap("/strategies/ai/stream", old -> r -> { sent.add(r.body.getJSONArray("history")); return old.handle(r); });
        for (int i = 1; i <= 7; i++) {
            type(a, "question " + i);
            int n = i;
            waitFor("reply " + i, () -> hasTextStarting(a, "You asked: \"question " + n + "\""));
        }
        // Prompt n sends the 2(n-1) earlier turns, capped at 10. The first sends none and the
        // sixth sends exactly 10. The seventh would send 12, so question 1 and its reply are
        // dropped: its history starts at question 2 and ends with the sixth reply.
        assertEquals(0, sent.get(0).length());
        assertEquals(10, sent.get(5).length());
        JSONArray last = sent.get(6);
        assertEquals(10, last.length());
        assertEquals("question 2", last.getJSONObject(0).getString("text"));
        assertTrue(last.getJSONObject(9).getString("text").startsWith("You asked: \"question 6\""));

        android.content.SharedPreferences store = a.getSharedPreferences("algomatix_zigo_chats_v1", 0);
        String key = "sessions_" + user.email;
        JSONArray many = new JSONArray();
        // Fills the store to the 30-chat cap directly, old_0 first, bypassing the UI.
        for (int i = 0; i < 30; i++) many.put(new JSONObject().put("id", "old_" + i).put("title", "Old " + i).put("items", new JSONArray()));
        store.edit().putString(key, many.toString()).commit();
        // The fresh chat's first reply saves a 31st session at the front. The list is cut back to
        // 30, so old_29 falls off the end and old_28 is last.
        Screens.click(a, "New");
        type(a, "fresh one");
        waitFor("reply", () -> hasTextStarting(a, "You asked: \"fresh one\""));
        JSONArray kept = new JSONArray(store.getString(key, "[]"));
        assertEquals(30, kept.length());
        assertEquals("fresh one", kept.getJSONObject(0).getString("title"));
        assertEquals("old_28", kept.getJSONObject(29).getString("id"));
        assertNotNull(Screens.find(a, "Chats (30)"));
    }

    /** The first message names the chat, cut to 39 characters and an ellipsis; later ones don't rename it. */
    @Test
    public void firstMessageTitlesTheChat() {
        MainActivity a = openAi();
        // The newline becomes a space. The first 39 characters end after "really " and get an
        // ellipsis.
        type(a, "Please explain what a stop loss\nreally does for my trades");
        waitFor("reply", () -> hasTextStarting(a, "You asked:"));
        type(a, "and a target?");
        waitFor("reply", () -> hasTextStarting(a, "You asked: \"and a target?\""));
        Screens.click(a, "Chats (1)");
        List<String> sheet = Screens.visibleTexts(sheet());
        assertTrue(sheet.toString(), sheet.contains("Please explain what a stop loss really …"));
        // The second message isn't a title, so the chat kept its first name.
        assertNull(Screens.find(sheet(), "and a target?"));
    }

    // ─── helpers ───

    private MainActivity openAi() {
        // Signs in fresh, builds the main tabs, opens the AI tab and accepts its consent, leaving
        // the chat box ready.
        user = TestBackend.signIn(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(a, "Zigo AI");
        dialogClick("I Accept");
        return a;
    }

    /** Types into the chat box and presses the keyboard's Send. */
    private static void type(Activity a, String text) {
        EditText in = Screens.first(a.getWindow().getDecorView(), EditText.class);
        in.setText(text);
        // Sending through the editor action behaves like the keyboard's Send key. Idling the
        // looper runs whatever the send posted.
        in.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ShadowLooper.idleMainLooper();
    }

    /** Like Screens.waitFor, but lets the main looper's clock run so the typewriter can type. */
    private static void waitFor(String what, BooleanSupplier ok) {
        // The 15 s limit is wall-clock time. Each round also advances the looper's own clock by
        // 100 ms, so delayed posts such as typing steps can run, and the short sleep gives other
        // threads time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static void waitForText(Activity a, String text) { waitFor("\"" + text + "\"", () -> Screens.find(a, text) != null); }

    private static boolean hasTextStarting(Activity a, String start) {
        // A trailing cursor marks a reply still streaming; the tab takes no new prompt until it ends.
        return Screens.visibleTexts(a).stream().anyMatch(s -> s.startsWith(start) && !s.endsWith("▍"));
    }

    /** The showing dialog with the text (another one, such as an update sheet, may be up too). */
    private static View dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first and returns only a dialog that is still showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View root = shown.get(i).getWindow().getDecorView();
            if (shown.get(i).isShowing() && Screens.find(root, text) != null) return root;
        }
        return null;
    }

    /**
     * The saved-chats sheet, found by its heading.
     */
    private static View sheet() { return dialogWith("Previous Chats"); }

    private static void dialogClick(String text) {
        View d = dialogWith(text);
        if (d == null) throw new AssertionError("no dialog with \"" + text + "\"");
        View v = Screens.find(d, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a saved-chat row by its title, or its trash icon. */
    private static void sheetRowClick(String title, boolean trash) {
        View v = Screens.find(sheet(), title);
        while (!v.isClickable()) v = (View) v.getParent();
        // The trash icon is the row's last child.
        if (trash) ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1).performClick();
        else v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private JSONObject saved(String mode) {
        // Scans the user's strategies while holding its monitor. Returns the first one with the
        // given mode, or null.
        synchronized (user) {
            for (JSONObject s : user.strategies) if (mode.equals(s.optString("mode"))) return s;
        }
        return null;
    }
}
