/*
 * Runs a chat screen for an AI assistant that answers questions and builds, refines, backtests and
 * deploys trading strategies. view() builds the layout once and then restores the newest saved
 * chat. sendMessage() streams a reply through Api.postStream and falls back to a plain POST if
 * nothing arrives. Sessions are stored in SharedPreferences as one JSON array per account, newest
 * first. Every async callback compares its captured turn id with activeTurnId, so replies for a
 * chat the user has left are dropped. The busy flag lets only one request run at a time, and
 * typed-out replies finish through flushTypewriter or the typewriter's own last tick.
 */
package com.normetix.app;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiScreen extends Screen {

    /**
     * Name of the private preferences file that holds saved chats and the consent flag. The key
     * inside it is chosen per account by storeKey().
     */
    private static final String CHAT_PREFS = "algomatix_zigo_chats_v1";
    /**
     * Upper bound on stored sessions. saveAllSessions writes only the first entries, and
     * persistCurrentSession puts the newest session at index 0, so the least recently updated
     * chats are the ones dropped past this count.
     */
    private static final int MAX_SAVED_SESSIONS = 30;

    private LinearLayout root;
    private LinearLayout msgs;
    private ScrollView scroll;
    private EditText input;
    private LinearLayout suggestions;
    private TextView creditsPill;
    private View thinkingView;
    private TextView thinkingTitleTv;
    private TextView thinkingSubTv;
    private View inlinePhaseView;
    private LinearLayout refineBar;
    private TextView refineLabel;
    private TextView historyCountTv;
    private TextView typingTv;

    /**
     * True from the moment a chat turn or backtest starts until its reply is settled. sendMessage
     * and runAiBacktest both return early while it is set. Successful replies clear it only when
     * their typewriter finishes or is flushed.
     */
    private boolean busy = false;
    /**
     * Strategy JSON the next typed message may refine. It is sent as current_strategy only for
     * text typed into the input, never for suggestion chips, and it is saved with the session so
     * it comes back when the chat is reopened.
     */
    private JSONObject activeStrategy = null;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * State of the one typewriter animation at a time. It holds the scheduled tick, the bubble
     * being typed, its final text and the callback to run when it ends. flushTypewriter and the
     * last tick both reset all four.
     */
    private Runnable activeTypewriter;
    private String typingFullText;
    private Runnable typingOnComplete;
    /**
     * Turn counter. It is incremented for each sent message or backtest and on every new or loaded
     * chat. Callbacks capture the value at start and return early on a mismatch, so late replies
     * never reach the wrong chat.
     */
    private int activeTurnId = 0;
    /**
     * Frame counter for thinkAnimator. It picks the number of dots and the rotating sub-caption,
     * and showThinking resets it to 0.
     */
    private int thinkTick = 0;
    private boolean thinkIsStrategy = false;
    /**
     * Id of the open chat, built as "chat_" plus the current epoch milliseconds. It is matched
     * against stored sessions to replace or delete them.
     */
    private String currentSessionId;
    /**
     * The literal "New Chat" also serves as a marker. recordItem replaces the title with the first
     * user message only while the title still equals it.
     */
    private String currentSessionTitle = "New Chat";

    /**
     * Every persisted item of the open chat in display order: user, ai and strategy entries. This
     * list is what persistCurrentSession writes and loadSession rebuilds from.
     */
    private final List<JSONObject> sessionItems = new ArrayList<>();
    /**
     * Rolling context sent to the server as "history". It is a subset of sessionItems, holding
     * only non-blank user and assistant texts.
     */
    private final List<JSONObject> chatHistory = new ArrayList<>();
    private Dialog consentDialog;

    public AiScreen(Context context) { super(context); }

    @Override public View view() {
        // The root is built once and reused. Later calls return the same tree with its messages
        // and state intact.
        if (root != null) return root;
        root = Ui.vbox(ctx);
        root.setBackgroundColor(0xFF0A0D14);

        LinearLayout header = Ui.hbox(ctx);
        header.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        LinearLayout mark = new LinearLayout(ctx); mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.hGradient(ctx, 0xFF3B82F6, 0xFF5B5FEF, 14f));
        mark.addView(Ui.icon(ctx, R.drawable.ic_sparkle, 0xFFFFFFFF, 19f));
        header.addView(mark, new LinearLayout.LayoutParams(Ui.dp(ctx,36), Ui.dp(ctx,36)));
        LinearLayout info = Ui.vbox(ctx);
        info.addView(Ui.displayText(ctx, "Zigo AI", 17.5f, 0xFFF7F9FC, true));
        LinearLayout sub = Ui.hbox(ctx);
        sub.addView(Ui.dot(ctx, 0xFF00C875, 6f));
        creditsPill = Ui.text(ctx, "AI Assistant", 11f, 0xFF8893A8, false);
        sub.addView(creditsPill, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,5,0,0,0));
        info.addView(sub, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,2,0,0));
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); infoLp.setMargins(Ui.dp(ctx,10),0,Ui.dp(ctx,6),0);
        header.addView(info, infoLp);

        LinearLayout chatsBtn = Ui.hbox(ctx);
        chatsBtn.setBackground(Ui.ripple(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 10f)));
        chatsBtn.setPadding(Ui.dp(ctx,10), Ui.dp(ctx,7), Ui.dp(ctx,10), Ui.dp(ctx,7));
        chatsBtn.setClickable(true);
        chatsBtn.addView(Ui.icon(ctx, R.drawable.ic_history, 0xFFCBD3E1, 14f));
        historyCountTv = Ui.text(ctx, "Chats", 12f, 0xFFCBD3E1, true);
        chatsBtn.addView(historyCountTv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,5,0,0,0));
        chatsBtn.setOnClickListener(v -> { Ui.haptic(v); openSavedChatsSheet(); });
        header.addView(chatsBtn, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,7,0));

        LinearLayout newBtn = Ui.hbox(ctx);
        newBtn.setBackground(Ui.ripple(Ui.rounded(ctx, 0x223B82F6, 10f)));
        newBtn.setPadding(Ui.dp(ctx,10), Ui.dp(ctx,7), Ui.dp(ctx,11), Ui.dp(ctx,7));
        newBtn.setClickable(true);
        newBtn.addView(Ui.icon(ctx, R.drawable.ic_plus, 0xFF3B82F6, 13f));
        newBtn.addView(Ui.text(ctx, "New", 12f, 0xFF3B82F6, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,4,0,0,0));
        newBtn.setOnClickListener(v -> { Ui.haptic(v); startNewSession(); Ui.toast(ctx, "Started a new chat"); });
        header.addView(newBtn);
        root.addView(header);
        root.addView(Ui.divider(ctx));

        scroll = new ScrollView(ctx); scroll.setVerticalScrollBarEnabled(false);
        msgs = Ui.vbox(ctx);
        msgs.setPadding(Ui.dp(ctx,16), Ui.dp(ctx,16), Ui.dp(ctx,16), Ui.dp(ctx,12));
        scroll.addView(msgs);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        HorizontalScrollView hs = new HorizontalScrollView(ctx); hs.setHorizontalScrollBarEnabled(false);
        suggestions = Ui.hbox(ctx);
        suggestions.setPadding(Ui.dp(ctx,16), Ui.dp(ctx,6), Ui.dp(ctx,16), Ui.dp(ctx,8));
        // Each chip sends its text with a non-null prompt. That prompt is never treated as a
        // refinement and never carries the active strategy.
        String[] sugs = {"What is Algomatix AI?", "Create RELIANCE 15m breakout, 1% SL", "Build NIFTY 50 5m momentum strategy", "Which brokers do you support?"};
        for (String s : sugs) {
            TextView chip = Ui.chip(ctx, s, false);
            chip.setOnClickListener(v -> { Ui.haptic(v); sendMessage(s); });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.rightMargin = Ui.dp(ctx,8);
            suggestions.addView(chip, cp);
        }
        hs.addView(suggestions); root.addView(hs);

        refineBar = Ui.hbox(ctx); refineBar.setVisibility(View.GONE);
        refineBar.setBackground(Ui.outlined(ctx, 0xFF131D30, 0x443B82F6, 12f));
        refineBar.setPadding(Ui.dp(ctx,12), Ui.dp(ctx,8), Ui.dp(ctx,10), Ui.dp(ctx,8));
        refineBar.addView(Ui.icon(ctx, R.drawable.ic_sparkle, 0xFF3B82F6, 14f));
        refineLabel = Ui.text(ctx, "Active strategy", 12f, 0xFFCBD3E1, true);
        refineLabel.setSingleLine(true); refineLabel.setEllipsize(TextUtils.TruncateAt.END);
        refineBar.addView(refineLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ((LinearLayout.LayoutParams)refineLabel.getLayoutParams()).leftMargin = Ui.dp(ctx,8);
        TextView clr = Ui.text(ctx, "Clear", 11.5f, 0xFF3B82F6, true);
        clr.setPadding(Ui.dp(ctx,8), Ui.dp(ctx,3), Ui.dp(ctx,4), Ui.dp(ctx,3));
        clr.setOnClickListener(v -> { Ui.haptic(v); setActiveStrategy(null); persistCurrentSession(); Ui.toast(ctx, "Cleared active strategy context"); });
        refineBar.addView(clr);
        root.addView(refineBar, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14, 4, 14, 2));

        LinearLayout inputBar = Ui.hbox(ctx);
        inputBar.setPadding(Ui.dp(ctx,14), Ui.dp(ctx,6), Ui.dp(ctx,14), Ui.dp(ctx,12));
        LinearLayout pill = Ui.hbox(ctx);
        pill.setBackground(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 26f));
        pill.setPadding(Ui.dp(ctx,16), Ui.dp(ctx,4), Ui.dp(ctx,6), Ui.dp(ctx,4));
        input = new EditText(ctx); input.setHint("Ask Zigo AI anything or describe a strategy…");
        input.setHintTextColor(0xFF5A657A); input.setTextColor(0xFFF7F9FC); input.setTextSize(14.5f);
        input.setBackground(null); input.setPadding(0, Ui.dp(ctx,10), Ui.dp(ctx,8), Ui.dp(ctx,10));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(false); input.setHorizontallyScrolling(false); input.setMaxLines(4);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Send, Done and a hardware Enter reported as IME_NULL with ACTION_DOWN all send the
        // message. Returning true consumes the action, so no newline is inserted.
        input.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                sendMessage(null); return true;
            }
            return false;
        });
        input.setOnKeyListener((v, keyCode, event) -> {
            // Plain Enter sends. Shift+Enter returns false, so the key falls through to the
            // default handling of the EditText.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && !event.isShiftPressed()) {
                sendMessage(null); return true;
            }
            return false;
        });
        pill.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout send = new LinearLayout(ctx); send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.ripple(Ui.hGradient(ctx, 0xFF3B82F6, 0xFF5B5FEF, 20f)));
        send.addView(Ui.icon(ctx, R.drawable.ic_send, 0xFFFFFFFF, 18f));
        send.setOnClickListener(v -> { Ui.haptic(v); sendMessage(null); });
        pill.addView(send, new LinearLayout.LayoutParams(Ui.dp(ctx,40), Ui.dp(ctx,40)));
        inputBar.addView(pill, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(inputBar);

        // This must run last, because loading a session touches msgs, suggestions, refineBar and
        // input, which are all created above.
        restoreLatestOrNewSession();
        return root;
    }

    private SharedPreferences chatStore() {
        // The application context ties the preference file to the app rather than to the hosting
        // activity.
        return ctx.getApplicationContext().getSharedPreferences(CHAT_PREFS, Context.MODE_PRIVATE);
    }

    // Chats are stored per account, keyed by e-mail or, failing that, user name.
    private String storeKey() {
        String e = Api.email(ctx);
        String id = (e == null || e.trim().isEmpty()) ? Api.userName(ctx) : e;
        return "sessions_" + id.toLowerCase(Locale.US).trim();
    }

    private List<JSONObject> loadAllSessions() {
        // Missing or unparsable stored data gives an empty list, because the catch swallows the
        // parse error. Non-object array entries are skipped one by one.
        List<JSONObject> out = new ArrayList<>();
        try {
            String raw = chatStore().getString(storeKey(), "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void saveAllSessions(List<JSONObject> sessions) {
        JSONArray arr = new JSONArray();
        // Only the first MAX_SAVED_SESSIONS entries are written. With 31 sessions, for example,
        // max is 30, the last one is lost, and the badge shows "Chats (30)".
        int max = Math.min(sessions.size(), MAX_SAVED_SESSIONS);
        for (int i = 0; i < max; i++) arr.put(sessions.get(i));
        // apply() queues the write asynchronously. A loadAllSessions right after still sees the
        // new value through the same SharedPreferences instance.
        chatStore().edit().putString(storeKey(), arr.toString()).apply();
        updateHistoryBadge(max);
    }

    private void updateHistoryBadge(int count) {
        if (historyCountTv != null)
            historyCountTv.setText(count > 0 ? ("Chats (" + count + ")") : "Chats");
    }

    private void persistCurrentSession() {
        // A chat with no recorded items, such as one showing only the welcome bubble, is never
        // written to storage.
        if (sessionItems.isEmpty() || currentSessionId == null) return;
        try {
            JSONObject session = new JSONObject();
            session.put("id", currentSessionId);
            session.put("title", currentSessionTitle);
            session.put("updatedAt", System.currentTimeMillis());
            if (activeStrategy != null) session.put("activeStrategy", activeStrategy);
            JSONArray items = new JSONArray();
            for (JSONObject it : sessionItems) items.put(it);
            session.put("items", items);
            String preview = "";
            // The preview is the newest item that has non-blank text. Strategy items carry no
            // text, so they are skipped and the preview stays the last message.
            for (int i = sessionItems.size()-1; i >= 0; i--) {
                String t = sessionItems.get(i).optString("text","").trim();
                if (!t.isEmpty()) { preview = t; break; }
            }
            session.put("preview", preview);
            // The list is re-read from storage rather than cached, so deletions made in the chats
            // sheet are respected.
            List<JSONObject> all = loadAllSessions();
            // Removes every stored copy with this id, scanning backwards so removals do not shift
            // the entries still to be checked. The fresh copy is then inserted at index 0, which
            // keeps the array ordered newest first.
            for (int i = all.size()-1; i >= 0; i--) {
                if (currentSessionId.equals(all.get(i).optString("id"))) all.remove(i);
            }
            all.add(0, session);
            saveAllSessions(all);
        } catch (Exception ignored) {}
    }

    private void restoreLatestOrNewSession() {
        // Index 0 is the most recently updated chat, because each save moves its session to the
        // front.
        List<JSONObject> saved = loadAllSessions();
        updateHistoryBadge(saved.size());
        if (!saved.isEmpty()) loadSession(saved.get(0));
        else startNewSession();
    }

    private void startNewSession() {
        // The turn id is bumped first so that in-flight callbacks become stale. flushTypewriter
        // runs any pending completion callback before the views are cleared, and busy is forced
        // off because the abandoned turn will never clear it.
        activeTurnId++; flushTypewriter(); stopThinking(); hideInlinePhasePill(); busy = false;
        // The new id is not stored yet. persistCurrentSession writes it only after the first item
        // is recorded.
        currentSessionId = "chat_" + System.currentTimeMillis();
        currentSessionTitle = "New Chat";
        sessionItems.clear(); chatHistory.clear(); setActiveStrategy(null);
        msgs.removeAllViews(); suggestions.setVisibility(View.VISIBLE);
        // The badge is refreshed from storage, because the abandoned chat may have been saved
        // moments before.
        addWelcome(); updateHistoryBadge(loadAllSessions().size());
    }

    private void loadSession(JSONObject session) {
        // Same reset sequence as startNewSession, so a reply still running for the previous chat
        // is dropped and its typing finishes at once.
        activeTurnId++; flushTypewriter(); stopThinking(); hideInlinePhasePill(); busy = false;
        // A session without an id gets a fresh time-based one, so later saves still have a key to
        // match.
        currentSessionId = session.optString("id", "chat_" + System.currentTimeMillis());
        currentSessionTitle = session.optString("title", "Saved Chat");
        sessionItems.clear(); chatHistory.clear(); msgs.removeAllViews();
        JSONArray items = session.optJSONArray("items");
        // Empty sessions show the welcome bubble and suggestion chips, exactly like a new chat.
        if (items == null || items.length() == 0) {
            suggestions.setVisibility(View.VISIBLE); setActiveStrategy(null); addWelcome(); return;
        }
        suggestions.setVisibility(View.GONE);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // The stored item objects are reused as-is. A later persistCurrentSession therefore
            // writes back the same entries plus any new ones.
            sessionItems.add(item);
            String type = item.optString("type", "");
            if ("user".equals(type)) {
                String t = item.optString("text", "");
                // History is rebuilt from the replayed messages. pushHistory keeps only the newest
                // entries, so a long chat resumes with just its recent context.
                renderUserBubble(t); pushHistory("user", t);
            } else if ("ai".equals(type)) {
                String t = item.optString("text", "");
                // Replayed AI text is shown instantly, with no typewriter animation.
                renderAiBubbleInstant(t); pushHistory("assistant", t);
            } else if ("strategy".equals(type)) {
                JSONObject st = item.optJSONObject("strategy");
                if (st != null) addStrategyCard(st);
            }
        }
        // Restored after the replay, so the refine bar and the input hint match the saved chat. A
        // missing key yields null and hides the bar.
        setActiveStrategy(session.optJSONObject("activeStrategy"));
        scrollDown();
    }

    private void openSavedChatsSheet() {
        // This list is read only for the count badge. The rows are built by renderSavedChatsList
        // from a fresh read.
        List<JSONObject> sessions = loadAllSessions();
        LinearLayout box = Ui.vbox(ctx);
        LinearLayout head = Ui.hbox(ctx);
        head.addView(Ui.displayText(ctx, "Previous Chats", 19f, 0xFFF7F9FC, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.badge(ctx, sessions.size() + " SAVED", 0xFF3B82F6));
        box.addView(head, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,12));
        BottomSheetDialog dlg = Ui.bottomSheet(ctx, box);
        TextView newBtn = Ui.primaryButton(ctx, "+ Start New Chat");
        newBtn.setTextSize(14f); newBtn.setPadding(Ui.dp(ctx,14),Ui.dp(ctx,12),Ui.dp(ctx,14),Ui.dp(ctx,12));
        // The sheet is dismissed before the reset, so the new chat is what stays on screen.
        newBtn.setOnClickListener(v -> { Ui.haptic(v); dlg.dismiss(); startNewSession(); });
        box.addView(newBtn, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,14));
        ScrollView sv = new ScrollView(ctx); sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = Ui.vbox(ctx); sv.addView(list);
        // The list scrolls inside a fixed 360dp-tall area.
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx,360)));
        renderSavedChatsList(list, dlg); dlg.show();
    }

    private void renderSavedChatsList(LinearLayout list, BottomSheetDialog dlg) {
        list.removeAllViews();
        // The list is re-read on every render, so it reflects deletions and reloads done from
        // within the sheet.
        List<JSONObject> sessions = loadAllSessions();
        if (sessions.isEmpty()) {
            list.addView(Ui.emptyState(ctx, "No saved chats yet.\nStart chatting with Zigo AI and your conversations will be saved automatically."));
            return;
        }
        for (int i = 0; i < sessions.size(); i++) {
            JSONObject session = sessions.get(i);
            String id = session.optString("id", "");
            // The row for the open chat is highlighted and gets the OPEN badge. That badge takes
            // priority over the STRATEGY badge, so one row never shows both.
            boolean active = id.equals(currentSessionId);
            LinearLayout row = Ui.hbox(ctx);
            row.setBackground(Ui.ripple(Ui.outlined(ctx, active ? 0xFF152038 : 0xFF1B2230,
                    active ? 0xFF3B82F6 : 0xFF232C3D, 14f)));
            row.setPadding(Ui.dp(ctx,13), Ui.dp(ctx,12), Ui.dp(ctx,10), Ui.dp(ctx,12));
            row.setClickable(true);
            LinearLayout info = Ui.vbox(ctx);
            LinearLayout top = Ui.hbox(ctx);
            TextView title = Ui.text(ctx, session.optString("title", "Chat"), 14f, 0xFFF7F9FC, true);
            title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(title, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            if (active) top.addView(Ui.badge(ctx, "OPEN", 0xFF00C875), Ui.lpMargins(ctx,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,6,0,0,0));
            else if (session.optJSONObject("activeStrategy") != null)
                top.addView(Ui.badge(ctx, "STRATEGY", 0xFF38BDF8), Ui.lpMargins(ctx,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,6,0,0,0));
            info.addView(top);
            // Newlines are flattened so the preview fits on one ellipsized line.
            String preview = session.optString("preview", "").replace("\n", " ").trim();
            if (!preview.isEmpty()) {
                TextView pv = Ui.text(ctx, preview, 12f, 0xFF8893A8, false);
                pv.setSingleLine(true); pv.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(pv, Ui.lpMargins(ctx,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,3,0,0));
            }
            JSONArray items = session.optJSONArray("items");
            // Counts every stored item, strategy entries included, so a chat with one question,
            // one answer and one strategy reads "3 messages".
            int cnt = items != null ? items.length() : 0;
            info.addView(Ui.text(ctx, formatRelTime(session.optLong("updatedAt", 0)) + "  •  " + cnt + " messages",
                    10.5f, 0xFF5A657A, false), Ui.lpMargins(ctx,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,4,0,0));
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView del = Ui.icon(ctx, R.drawable.ic_trash, 0xFFFF3B5C, 16f);
            del.setPadding(Ui.dp(ctx,10), Ui.dp(ctx,8), Ui.dp(ctx,4), Ui.dp(ctx,8));
            del.setOnClickListener(v -> {
                Ui.haptic(v);
                // Deletes from a fresh read, not from the list this row was built from. Only the
                // first match from the end is removed.
                List<JSONObject> latest = loadAllSessions();
                for (int j = latest.size()-1; j >= 0; j--) {
                    if (id.equals(latest.get(j).optString("id"))) { latest.remove(j); break; }
                }
                saveAllSessions(latest);
                // When the open chat is deleted, the screen switches to the next newest chat, or
                // to a new chat if none are left. The sheet stays open.
                if (id.equals(currentSessionId)) {
                    if (!latest.isEmpty()) loadSession(latest.get(0));
                    else startNewSession();
                }
                // The rows are rebuilt in place, so the deleted chat disappears and the highlight
                // follows any newly loaded chat.
                renderSavedChatsList(list, dlg);
            });
            row.addView(del);
            // Loads the session object captured when the list was rendered.
            row.setOnClickListener(v -> { Ui.haptic(v); dlg.dismiss(); loadSession(session); });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.bottomMargin = Ui.dp(ctx,9);
            list.addView(row, rp);
        }
    }

    private static String formatRelTime(long ts) {
        // Zero or negative timestamps, including the optLong default, render as an empty string.
        if (ts <= 0) return "";
        // A timestamp in the future is clamped to zero difference and shows "Just now".
        long diff = Math.max(0, System.currentTimeMillis() - ts);
        long m = diff / 60000;
        if (m < 1) return "Just now";
        // Example: 45 minutes ago gives m = 45 and "45m ago". 150 minutes gives h = 2 and "2h
        // ago".
        if (m < 60) return m + "m ago";
        long h = m / 60;
        if (h < 24) return h + "h ago";
        // Once 24 hours have passed, the text switches to an absolute "MMM dd" date in the US
        // locale.
        return new SimpleDateFormat("MMM dd", Locale.US).format(new Date(ts));
    }

    private void addWelcome() {
        // The welcome bubble is shown but not recorded, so it never goes into the stored session
        // or the history.
        renderAiBubbleInstant("Hi " + Api.userName(ctx) + "! I'm Zigo AI, your Algomatix AI assistant. "
            + "Ask me anything about our platform, trading concepts, or describe an NSE strategy you'd like me to build.");
    }

    @Override public void load() {
        // Both run on every load: the credit pill is refreshed and consent is checked again until
        // it is accepted.
        fetchCredits();
        maybeShowAiConsentDialog();
    }

    @Override public void onHide() {
        // The thinking animation and the typewriter are stopped. Flushing runs any completion
        // callback, which may clear busy or add a strategy card.
        uiHandler.removeCallbacks(thinkAnimator);
        flushTypewriter();
        hideKeyboard();
    }

    private void hideKeyboard() {
        try { if (input != null) { input.clearFocus();
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard needs a window token, so this is skipped while the input is not
            // attached to a window.
            if (imm != null && input.getWindowToken() != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }} catch (Exception ignored) {}
    }

    /**
     * Consent is tracked per account by reusing the chat store key, so a second account on the
     * same device is asked again.
     */
    private String consentKey() { return "zigo_tc_accepted_" + storeKey(); }

    private void maybeShowAiConsentDialog() {
        // Nothing is shown once consent was accepted, or while a consent dialog is already on
        // screen.
        if (chatStore().getBoolean(consentKey(), false)) return;
        if (consentDialog != null && consentDialog.isShowing()) return;

        LinearLayout card = Ui.vbox(ctx);
        card.setBackground(Ui.outlined(ctx, 0xFF131926, 0x553B82F6, 22f));
        card.setPadding(Ui.dp(ctx,22), Ui.dp(ctx,22), Ui.dp(ctx,22), Ui.dp(ctx,20));

        LinearLayout headRow = Ui.hbox(ctx);
        LinearLayout badge = new LinearLayout(ctx); badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.hGradient(ctx, 0xFF3B82F6, 0xFF5B5FEF, 12f));
        badge.addView(Ui.icon(ctx, R.drawable.ic_sparkle, 0xFFFFFFFF, 18f));
        headRow.addView(badge, new LinearLayout.LayoutParams(Ui.dp(ctx,36), Ui.dp(ctx,36)));
        headRow.addView(Ui.displayText(ctx, "Welcome to Zigo AI", 18.5f, 0xFFFFFFFF, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,11,0,0,0));
        card.addView(headRow);

        LinearLayout discBox = Ui.vbox(ctx);
        discBox.setBackground(Ui.outlined(ctx, 0x1AF5A623, 0x44F5A623, 13f));
        discBox.setPadding(Ui.dp(ctx,13), Ui.dp(ctx,11), Ui.dp(ctx,13), Ui.dp(ctx,11));
        discBox.addView(Ui.text(ctx, "DISCLAIMER", 10.5f, 0xFFF5A623, true));
        TextView discTv = Ui.text(ctx,
            "AI can make mistakes. You are advised to include proper controls in your prompts for creating, testing and running your AI created strategies.",
            13f, 0xFFF7F9FC, false);
        discTv.setLineSpacing(0, 1.32f);
        discBox.addView(discTv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,5,0,0));
        card.addView(discBox, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,16,0,12));

        TextView tc = Ui.text(ctx,
            "By proceeding, you agree to our terms and acknowledge the risks associated with automated trading strategies.",
            13f, 0xFF8893A8, false);
        tc.setLineSpacing(0, 1.32f);
        card.addView(tc, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,18));

        TextView acceptBtn = Ui.primaryButton(ctx, "I Accept");
        acceptBtn.setTextSize(14.5f);
        acceptBtn.setPadding(Ui.dp(ctx,14),Ui.dp(ctx,13),Ui.dp(ctx,14),Ui.dp(ctx,13));
        card.addView(acceptBtn);

        TextView later = Ui.text(ctx, "Not Now", 13f, 0xFF8893A8, true);
        later.setGravity(Gravity.CENTER);
        later.setPadding(Ui.dp(ctx,12), Ui.dp(ctx,11), Ui.dp(ctx,12), Ui.dp(ctx,4));
        card.addView(later, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,6,0,0));

        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled by back or by an outside touch, so it only closes through
        // the two buttons below.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout wrap = Ui.vbox(ctx);
        wrap.setPadding(Ui.dp(ctx,20), 0, Ui.dp(ctx,20), 0);
        wrap.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(wrap);

        if (dialog.getWindow() != null) {
            // The transparent window background lets the rounded card, with its side padding, show
            // as a floating panel.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        acceptBtn.setOnClickListener(v -> {
            // Only this button stores consent. Afterwards maybeShowAiConsentDialog returns at its
            // first check.
            Ui.haptic(v); chatStore().edit().putBoolean(consentKey(), true).apply();
            dialog.dismiss(); consentDialog = null;
        });
        later.setOnClickListener(v -> {
            // Declining stores nothing, so the dialog comes back on the next load. If the host is
            // MainActivity, it also switches to tab 0.
            Ui.haptic(v); dialog.dismiss(); consentDialog = null;
            if (ctx instanceof MainActivity) ((MainActivity) ctx).selectTab(0);
        });
        consentDialog = dialog; dialog.show();
    }

    private void fetchCredits() {
        Api.get(ctx, "/strategies/ai/credits", (code, body, arr, msg) -> {
            // Only the body is checked, not the status code. A null body, or a pill not yet built,
            // leaves the old text.
            if (body == null || creditsPill == null) return;
            int total = body.optInt("total_credits", 100);
            int used = body.optInt("credits_used", 0);
            // Remaining credits never go below zero. With total 100 and used 130 the pill shows 0.
            // A body with no fields shows 100, from the defaults.
            int rem = Math.max(0, total - used);
            creditsPill.setText("AI Assistant  •  " + rem + " cr");
        });
    }

    private void setActiveStrategy(JSONObject s) {
        // The field is set even before the view exists. The UI is updated only once refineBar has
        // been built.
        activeStrategy = s;
        if (refineBar == null) return;
        if (s != null) {
            refineLabel.setText("Active: " + s.optString("strategy_name", "Strategy"));
            refineBar.setVisibility(View.VISIBLE);
            input.setHint("Ask anything, or refine SL, target, indicators…");
        } else {
            refineBar.setVisibility(View.GONE);
            input.setHint("Ask Zigo AI anything or describe a strategy…");
        }
    }

    /**
     * Explicit build words. isRefineIntent checks these before the refine words, so "create a 15m
     * breakout with 1% sl" counts as a new strategy even though it contains "sl".
     */
    private static final Pattern BUILD_NEW_PAT = Pattern.compile(
        "\\b(build|create|generate|make|design|develop|new\\s+strategy)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Refine verbs plus risk and indicator terms, matched as whole words. With a strategy active,
     * "tighten the stop loss to 0.5%" matches and counts as a refinement.
     */
    private static final Pattern REFINE_PAT = Pattern.compile(
        "\\b(refine|modify|change|tighten|widen|update|adjust|tweak|add|remove|replace|set|sl|stop\\s*loss|target|tp|" +
        "supertrend|timeframe|ema|sma|rsi|macd|vwap|bollinger)\\b", Pattern.CASE_INSENSITIVE);

    // A refine request edits the active strategy; an explicit "build/create" request starts a new one.
    private boolean isRefineIntent(String p) {
        // Without an active strategy there is nothing to refine, so every message goes out as a
        // new request.
        if (activeStrategy == null) return false;
        String lower = p.toLowerCase(Locale.US).trim();
        if (BUILD_NEW_PAT.matcher(lower).find()) return false;
        return REFINE_PAT.matcher(lower).find();
    }

    private boolean looksLikeStrategyRequest(String p) {
        // This result only chooses the strategy-style thinking bubble with its rotating
        // sub-captions. It does not choose the endpoint or the payload.
        String lower = p.toLowerCase(Locale.US);
        return BUILD_NEW_PAT.matcher(lower).find() || lower.contains("strategy") || lower.contains("breakout")
                || lower.contains("scalp") || isRefineIntent(p);
    }

    // Keeps only the last 10 turns as context for the AI.
    private void pushHistory(String role, String text) {
        // Blank texts are skipped and the rest are trimmed. The cap counts single messages, so ten
        // entries are five user and assistant pairs.
        if (text == null || text.trim().isEmpty()) return;
        try { chatHistory.add(new JSONObject().put("role", role).put("text", text.trim()));
            while (chatHistory.size() > 10) chatHistory.remove(0);
        } catch (Exception ignored) {}
    }

    private JSONArray buildHistoryArray() {
        JSONArray arr = new JSONArray();
        for (JSONObject o : chatHistory) arr.put(o);
        return arr;
    }

    private void recordItem(String type, String text, JSONObject strategy) {
        try {
            // Items hold a type plus optional text and strategy, the shape that loadSession and
            // the preview logic read back.
            JSONObject item = new JSONObject().put("type", type);
            if (text != null) item.put("text", text);
            if (strategy != null) item.put("strategy", strategy);
            sessionItems.add(item);
            if ("user".equals(type) && "New Chat".equals(currentSessionTitle) && text != null) {
                String t = text.replace("\n", " ").trim();
                // Titles longer than 40 characters are cut to 39 plus an ellipsis. A 52-character
                // first message becomes a 40-character title.
                currentSessionTitle = t.length() > 40 ? t.substring(0, 39) + "…" : t;
            }
            // The session is saved after every item, so a chat survives the app being killed
            // mid-conversation.
            persistCurrentSession();
        } catch (Exception ignored) {}
    }

    private final Runnable thinkAnimator = new Runnable() { @Override public void run() {
        // The loop stops on its own once the turn ends or stopThinking clears the title view. It
        // runs again only when showThinking posts it.
        if (!busy || thinkingTitleTv == null) return;
        thinkTick++;
        String dots;
        // The dots cycle through four states. Tick 5, for example, gives 5 % 4 = 1 and shows
        // "Thinking.".
        switch (thinkTick % 4) {
            case 0: dots = ""; break; case 1: dots = "."; break;
            case 2: dots = ".."; break; default: dots = "..."; break;
        }
        thinkingTitleTv.setText("Thinking" + dots);
        if (thinkingSubTv != null && thinkIsStrategy) {
            String[] subs = {"Analyzing symbol & timeframe…", "Designing indicator rules…", "Calibrating Stop Loss & Target…"};
            // The sub-caption changes every second tick, about 600 ms. Tick 5 gives (5 / 2) % 3 =
            // 2, the third caption.
            thinkingSubTv.setText(subs[(thinkTick / 2) % subs.length]);
        }
        uiHandler.postDelayed(this, 300);
    }};

    private void showThinking(boolean isStrategy, String title) {
        // Any earlier thinking bubble is removed first, so at most one is ever on screen.
        stopThinking();
        thinkTick = 0; thinkIsStrategy = isStrategy;
        LinearLayout row = Ui.hbox(ctx); row.setGravity(Gravity.TOP);
        LinearLayout mark = new LinearLayout(ctx); mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.rounded(ctx, 0x263B82F6, 14f));
        mark.addView(Ui.icon(ctx, R.drawable.ic_sparkle, 0xFF3B82F6, 14f));
        row.addView(mark, new LinearLayout.LayoutParams(Ui.dp(ctx,28), Ui.dp(ctx,28)));
        LinearLayout bubble = Ui.vbox(ctx);
        bubble.setBackground(Ui.outlined(ctx, 0xFF131B2B, 0x443B82F6, 18f));
        bubble.setPadding(Ui.dp(ctx,14), Ui.dp(ctx,10), Ui.dp(ctx,16), Ui.dp(ctx,10));
        LinearLayout line = Ui.hbox(ctx);
        ProgressBar spin = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall);
        spin.setIndeterminate(true); spin.setIndeterminateTintList(ColorStateList.valueOf(0xFF3B82F6));
        line.addView(spin, new LinearLayout.LayoutParams(Ui.dp(ctx,15), Ui.dp(ctx,15)));
        thinkingTitleTv = Ui.text(ctx, title != null ? title : "Thinking", 13.5f, 0xFFF7F9FC, true);
        line.addView(thinkingTitleTv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,9,0,0,0));
        bubble.addView(line);
        if (isStrategy) {
            thinkingSubTv = Ui.text(ctx, "Analyzing symbol & timeframe…", 11.5f, 0xFF8893A8, false);
            bubble.addView(thinkingSubTv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,4,0,0));
        } else thinkingSubTv = null;
        row.addView(bubble, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,8,0,0,0));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(0, Ui.dp(ctx,6), 0, Ui.dp(ctx,6));
        row.setLayoutParams(rp);
        thinkingView = row; msgs.addView(thinkingView);
        // The first frame is delayed 300 ms, the same interval as the animator's own repost.
        scrollDown(); uiHandler.postDelayed(thinkAnimator, 300);
    }

    private void stopThinking() {
        uiHandler.removeCallbacks(thinkAnimator);
        // Clearing these references is what ends thinkAnimator, whose first check returns once the
        // title view is null.
        if (thinkingView != null && msgs != null) msgs.removeView(thinkingView);
        thinkingView = null; thinkingTitleTv = null; thinkingSubTv = null;
    }

    // Finishes any running typewriter animation at once and runs its completion callback.
    private void flushTypewriter() {
        // The fields are cleared before the callback runs, so a callback that starts a new
        // typewriter is not treated as the old one.
        if (activeTypewriter != null) { uiHandler.removeCallbacks(activeTypewriter); activeTypewriter = null; }
        if (typingTv != null && typingFullText != null) typingTv.setText(typingFullText);
        Runnable cb = typingOnComplete;
        typingTv = null; typingFullText = null; typingOnComplete = null;
        if (cb != null) cb.run();
    }

    private void streamAiMessage(String full, Runnable onComplete) {
        flushTypewriter();
        // Bold markers and backticks are stripped, and the stripped text is also what the bubble
        // shows at the end.
        String clean = full.replace("**", "").replace("`", "").trim();
        TextView tv = addAiBubble("");
        typingTv = tv; typingFullText = clean; typingOnComplete = onComplete;
        // The split happens after each whitespace character and keeps it on the preceding token,
        // so joining the tokens rebuilds the text exactly.
        String[] tokens = clean.split("(?<=\\s)");
        final int[] i = new int[]{0};
        final StringBuilder sb = new StringBuilder();
        // Longer texts type faster. 30 tokens give 2 per tick, about 15 ticks at 24 ms, roughly
        // 360 ms. 60 tokens give 3 per tick.
        final int tokensPerTick = tokens.length > 45 ? 3 : tokens.length > 20 ? 2 : 1;
        final Runnable tick = new Runnable() { @Override public void run() {
            // A flush or a newer stream changes typingTv, which stops this loop from writing into
            // a bubble it no longer owns.
            if (typingTv != tv) return;
            int added = 0;
            while (i[0] < tokens.length && added < tokensPerTick) { sb.append(tokens[i[0]++]); added++; }
            if (i[0] < tokens.length) { tv.setText(sb.toString() + "▍"); scrollDown(); uiHandler.postDelayed(this, 24L); }
            else { tv.setText(clean); activeTypewriter = null; typingTv = null; typingFullText = null;
                Runnable done = typingOnComplete; typingOnComplete = null; scrollDown(); if (done != null) done.run(); }
        }}; activeTypewriter = tick; uiHandler.post(tick);
    }

    private void showInlinePhasePill(String phaseText) {
        // Only one phase pill exists at a time. A new phase replaces the old one.
        hideInlinePhasePill();
        LinearLayout pill = Ui.hbox(ctx);
        pill.setBackground(Ui.outlined(ctx, 0xFF131B2B, 0x443B82F6, 14f));
        pill.setPadding(Ui.dp(ctx,12), Ui.dp(ctx,8), Ui.dp(ctx,14), Ui.dp(ctx,8));
        ProgressBar spin = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall);
        spin.setIndeterminate(true); spin.setIndeterminateTintList(ColorStateList.valueOf(0xFF3B82F6));
        pill.addView(spin, new LinearLayout.LayoutParams(Ui.dp(ctx,14), Ui.dp(ctx,14)));
        pill.addView(Ui.text(ctx, phaseText, 12f, 0xFF3B82F6, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,8,0,0,0));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 36dp left margin lines the pill up with AI bubble text: 28dp for the icon plus 8dp
        // for the bubble margin.
        rp.setMargins(Ui.dp(ctx,36), Ui.dp(ctx,2), 0, Ui.dp(ctx,8));
        pill.setLayoutParams(rp);
        inlinePhaseView = pill; msgs.addView(inlinePhaseView); scrollDown();
    }

    private void hideInlinePhasePill() {
        if (inlinePhaseView != null && msgs != null) msgs.removeView(inlinePhaseView);
        inlinePhaseView = null;
    }

    /**
     * Null becomes an empty string, so callers can trim without a null check.
     */
    private static String cleanMd(String s) { return s != null ? s.replace("**","").replace("`","") : ""; }

    private void sendMessage(String prompt) {
        // Further sends are ignored while a turn or backtest is still pending.
        if (busy) return;
        flushTypewriter(); hideInlinePhasePill();
        // A null prompt means the text came from the input field. A chip passes its own text
        // instead.
        String text = prompt != null ? prompt : input.getText().toString().trim();
        if (text.isEmpty()) return;
        input.setText(""); hideKeyboard(); suggestions.setVisibility(View.GONE);
        renderUserBubble(text); recordItem("user", text, null);
        busy = true; final int turnId = ++activeTurnId;
        // Only typed text can be a refinement, and a refinement needs an active strategy.
        final boolean refining = (prompt == null) && isRefineIntent(text);
        boolean isStratReq = refining || looksLikeStrategyRequest(text);
        showThinking(isStratReq, null);

        try {
            // The history is captured before the current prompt is pushed, so the prompt travels
            // only in "prompt" and not twice. The fallback reuses this same array.
            final JSONArray histArr = buildHistoryArray();
            JSONObject payload = new JSONObject().put("prompt", text).put("history", histArr);
            if (activeStrategy != null && prompt == null) payload.put("current_strategy", activeStrategy);
            pushHistory("user", text);

            // One-element arrays and the builder let the anonymous listener change state shared
            // across its callbacks.
            final TextView[] liveTv = {null};
            final StringBuilder raw = new StringBuilder();
            final boolean[] gotDelta = {false};

            // Callbacks from an outdated turn (new chat, loaded chat) are ignored.
            Api.postStream(ctx, "/strategies/ai/stream", payload, new Api.StreamListener() {
                // These callbacks drive the streaming reply: deltas fill a live bubble, phases
                // show a status pill, and done or error settle the turn and release busy.
                @Override public void onDelta(String chunk) {
                    if (turnId != activeTurnId) return;
                    // The first chunk swaps the thinking bubble for an empty AI bubble that later
                    // chunks fill.
                    if (!gotDelta[0]) { gotDelta[0] = true; stopThinking(); liveTv[0] = addAiBubble(""); }
                    // The raw text keeps its markdown. Only the displayed copy is cleaned and
                    // shown with a typing cursor.
                    raw.append(chunk);
                    if (liveTv[0] != null) { liveTv[0].setText(cleanMd(raw.toString()).trim() + " ▍"); scrollDown(); }
                }
                @Override public void onPhase(String phaseLabel) {
                    if (turnId != activeTurnId) return;
                    // A phase update drops the cursor from the live text. If no text has arrived
                    // yet, the thinking bubble is removed so the pill replaces it.
                    if (liveTv[0] != null) liveTv[0].setText(cleanMd(raw.toString()).trim());
                    else stopThinking();
                    showInlinePhasePill(phaseLabel);
                }
                @Override public void onDone(JSONObject result) {
                    if (turnId != activeTurnId) return;
                    stopThinking(); hideInlinePhasePill(); fetchCredits();
                    // The final message falls back to the streamed text when the result has no
                    // "message".
                    String msgText = result.optString("message", raw.toString()).trim();
                    String clean = cleanMd(msgText).trim();
                    // If the cleaned final message is empty, the bubble keeps the cleaned streamed
                    // text instead.
                    if (liveTv[0] != null) liveTv[0].setText(clean.isEmpty() ? cleanMd(raw.toString()).trim() : clean);
                    else if (!clean.isEmpty()) liveTv[0] = addAiBubble(clean);
                    // The assistant text is recorded before the strategy, the same order that
                    // loadSession replays.
                    if (!msgText.isEmpty()) { pushHistory("assistant", msgText); recordItem("ai", msgText, null); }
                    JSONObject strategy = result.optJSONObject("strategy");
                    // is_chat defaults to true here, so a strategy card appears only when the
                    // server marks the reply as a non-chat one.
                    boolean isChat = result.optBoolean("is_chat", true);
                    if (!isChat && strategy != null) { setActiveStrategy(strategy);
                        recordItem("strategy", null, strategy); addStrategyCard(strategy); }
                    scrollDown(); busy = false;
                }
                @Override public void onError(int statusCode, String message) {
                    if (turnId != activeTurnId) return;
                    hideInlinePhasePill();
                    // If any text was streamed, the partial reply is kept and saved, and the turn
                    // ends without a retry.
                    if (gotDelta[0] && liveTv[0] != null) {
                        String partial = cleanMd(raw.toString()).trim();
                        liveTv[0].setText(partial);
                        if (!partial.isEmpty()) { pushHistory("assistant", partial); recordItem("ai", partial, null); }
                        busy = false; return;
                    }
                    // Nothing was streamed yet: retry with the plain request endpoints.
                    fallbackNonStream(turnId, text, histArr, refining);
                }
            });
        } catch (Exception e) { stopThinking(); hideInlinePhasePill(); busy = false; }
    }

    private void fallbackNonStream(int turnId, String prompt, JSONArray histArr, boolean refining) {
        try {
            // Refinements and new requests go to different endpoints. Only a refinement carries
            // the current strategy.
            String endpoint = refining ? "/strategies/ai/refine" : "/strategies/ai/generate";
            JSONObject p = new JSONObject().put("prompt", prompt).put("history", histArr);
            if (refining && activeStrategy != null) p.put("current_strategy", activeStrategy);
            Api.post(ctx, endpoint, p, (c, b, a, m) -> {
                // The turn check also covers this fallback, so a reply arriving after the user
                // switched chats is dropped.
                if (turnId != activeTurnId) return;
                finishResponse(c, b, refining);
            });
        } catch (Exception e) { stopThinking(); busy = false; }
    }

    private void finishResponse(int code, JSONObject resp, boolean refining) {
        stopThinking(); hideInlinePhasePill();
        // A null body, any 4xx or 5xx, or -1 counts as failure. The error text is typed out and
        // saved, but kept out of the AI history.
        if (resp == null || code >= 400 || code == -1) {
            busy = false;
            String err = Api.errorMessage(code, resp, "Couldn't reach Zigo AI. Please try again.");
            recordItem("ai", err, null); streamAiMessage(err, null); return;
        }
        fetchCredits();
        // Here a missing is_chat reads as false, so the strategy branch handles it.
        if (resp.optBoolean("is_chat")) {
            String msg = resp.optString("message", "How can I help you today?");
            pushHistory("assistant", msg); recordItem("ai", msg, null);
            // busy is cleared only after the reply finishes typing or is flushed, so no new turn
            // starts mid-animation.
            streamAiMessage(msg, () -> busy = false);
        } else {
            JSONObject strategy = resp.optJSONObject("strategy");
            if (strategy != null) {
                setActiveStrategy(strategy);
                // Default captions apply when the server sends no message: one for a refinement,
                // one for a new strategy.
                String msg = resp.optString("message", refining ? "Refined your strategy:" : "Here's your tailored NSE equity strategy:");
                pushHistory("assistant", msg); recordItem("ai", msg, null); recordItem("strategy", null, strategy);
                // The card is added only after the caption finishes typing, so it appears below
                // the finished text.
                streamAiMessage(msg, () -> { addStrategyCard(strategy); busy = false; });
            } else {
                busy = false;
                // A non-chat reply without a strategy gets this generic prompt, and busy is
                // cleared before it types.
                String fb = "I didn't quite catch that — feel free to ask any question or describe an NSE strategy you'd like to build.";
                recordItem("ai", fb, null); streamAiMessage(fb, null); return;
            }
        }
    }

    private void renderUserBubble(String text) {
        TextView tv = Ui.text(ctx, text, 14.5f, 0xFFFFFFFF, false);
        tv.setLineSpacing(0, 1.2f);
        tv.setBackground(Ui.hGradient(ctx, 0xFF3B82F6, 0xFF5B5FEF, 18f));
        tv.setPadding(Ui.dp(ctx,15), Ui.dp(ctx,11), Ui.dp(ctx,15), Ui.dp(ctx,11));
        // Bubbles wrap at 275dp. Gravity END puts user messages on the right side.
        tv.setMaxWidth(Ui.dp(ctx,275));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.END; p.setMargins(0, Ui.dp(ctx,6), 0, Ui.dp(ctx,6));
        msgs.addView(tv, p); scrollDown();
    }

    private void renderAiBubbleInstant(String text) {
        // Bold markers and backticks are stripped, as streamed replies are, so restored and live
        // text look the same.
        addAiBubble(text.replace("**","").replace("`","")); scrollDown();
    }

    /**
     * Returns the text view so that streaming and the typewriter can keep updating the bubble
     * after it is added.
     */
    private TextView addAiBubble(String text) {
        LinearLayout row = Ui.hbox(ctx); row.setGravity(Gravity.TOP);
        LinearLayout mk = new LinearLayout(ctx); mk.setGravity(Gravity.CENTER);
        mk.setBackground(Ui.rounded(ctx, 0x223B82F6, 14f));
        mk.addView(Ui.icon(ctx, R.drawable.ic_sparkle, 0xFF3B82F6, 14f));
        row.addView(mk, new LinearLayout.LayoutParams(Ui.dp(ctx,28), Ui.dp(ctx,28)));
        TextView tv = Ui.text(ctx, text, 14f, 0xFFF7F9FC, false);
        tv.setLineSpacing(0, 1.28f);
        tv.setBackground(Ui.outlined(ctx, 0xFF131822, 0xFF232C3D, 18f));
        tv.setPadding(Ui.dp(ctx,14), Ui.dp(ctx,11), Ui.dp(ctx,14), Ui.dp(ctx,11));
        tv.setMaxWidth(Ui.dp(ctx,275));
        row.addView(tv, Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,8,0,0,0));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, Ui.dp(ctx,6), 0, Ui.dp(ctx,6));
        msgs.addView(row, p); return tv;
    }

    /**
     * The scroll is posted so that it runs after newly added views have been laid out, which lets
     * it reach the real bottom.
     */
    private void scrollDown() { scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN)); }

    private void addStrategyCard(JSONObject st) {
        LinearLayout card = Ui.card(ctx);
        card.setBackground(Ui.outlined(ctx, 0xFF131822, 0x553B82F6, 20f));
        // The card starts fully transparent and fades in over 260 ms.
        card.setAlpha(0f); card.animate().alpha(1f).setDuration(260).start();
        LinearLayout head = Ui.hbox(ctx);
        head.addView(Ui.text(ctx, st.optString("strategy_name", "Generated Strategy"), 15.5f, 0xFFF7F9FC, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only "SELL", in any case, shows SHORT. Any other position, including a missing one read
        // as BUY, shows LONG.
        boolean sell = "SELL".equalsIgnoreCase(st.optString("position", "BUY"));
        head.addView(Ui.badge(ctx, sell ? "SHORT" : "LONG", sell ? 0xFFFF3B5C : 0xFF00C875));
        card.addView(head);
        String risk = st.optString("risk_level", "Moderate");
        card.addView(Ui.text(ctx, st.optString("symbol","") + "  •  " + st.optString("timeframe","")
                + "  •  " + st.optString("strategy_type","") + "  •  " + risk, 12f, 0xFF8893A8, false),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,5,0,12));
        LinearLayout box = Ui.vbox(ctx);
        box.setBackground(Ui.rounded(ctx, 0xFF1B2230, 12f));
        box.setPadding(Ui.dp(ctx,12), Ui.dp(ctx,10), Ui.dp(ctx,12), Ui.dp(ctx,10));
        JSONObject riskMgmt = st.optJSONObject("risk_management");
        if (riskMgmt != null) { LinearLayout row = Ui.hbox(ctx);
            kv(row, "Stop Loss", riskMgmt.optString("stop_loss","-"), 0xFFFF3B5C);
            kv(row, "Target", riskMgmt.optString("target","-"), 0xFF00C875);
            kv(row, "R:R Ratio", riskMgmt.optString("risk_reward","-"), 0xFFF5A623);
            box.addView(row);
        }
        JSONObject bt = st.optJSONObject("backtest");
        if (bt != null) {
            // The divider is added only when both the risk row and the backtest row are present.
            if (riskMgmt != null) box.addView(Ui.divider(ctx), Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,1,0,8,0,8));
            LinearLayout row = Ui.hbox(ctx);
            kv(row, "Win Rate", bt.optString("win_rate","-"), 0xFF00C875);
            kv(row, "Return", bt.optString("total_return","-"), 0xFF00C875);
            kv(row, "Drawdown", bt.optString("max_drawdown","-"), 0xFFFF3B5C);
            box.addView(row);
        }
        card.addView(box);
        JSONArray ent = st.optJSONArray("entry_conditions");
        if (ent != null && ent.length() > 0) {
            card.addView(Ui.text(ctx, "ENTRY RULES", 10.5f, 0xFF5A657A, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,14,0,5));
            // At most four entry rules, three exit rules and three filters are listed. Any extra
            // entries in the arrays are not shown.
            for (int i = 0; i < Math.min(ent.length(), 4); i++) {
                TextView rule = Ui.text(ctx, "•  " + ent.optString(i), 12.5f, 0xFFCBD3E1, false);
                rule.setLineSpacing(0, 1.2f); card.addView(rule, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,2,0,3));
            }
        }
        JSONArray ex = st.optJSONArray("exit_conditions");
        if (ex != null && ex.length() > 0) {
            card.addView(Ui.text(ctx, "EXIT RULES", 10.5f, 0xFF5A657A, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,11,0,5));
            for (int i = 0; i < Math.min(ex.length(), 3); i++) {
                TextView rule = Ui.text(ctx, "•  " + ex.optString(i), 12.5f, 0xFF8893A8, false);
                rule.setLineSpacing(0, 1.2f); card.addView(rule, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,2,0,3));
            }
        }
        JSONArray flt = st.optJSONArray("filters");
        if (flt != null && flt.length() > 0) {
            card.addView(Ui.text(ctx, "ADDITIONAL FILTERS", 10.5f, 0xFF5A657A, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,11,0,5));
            for (int i = 0; i < Math.min(flt.length(), 3); i++) {
                TextView rule = Ui.text(ctx, "•  " + flt.optString(i), 12f, 0xFF8893A8, false);
                rule.setLineSpacing(0, 1.2f); card.addView(rule, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,2,0,3));
            }
        }
        String insights = st.optString("insights","").trim();
        // With no insights from the server, the text is built from the strategy type, symbol and
        // timeframe, defaulting to "Quantitative", "NSE" and "5m".
        if (insights.isEmpty()) {
            String sym = st.optString("symbol","NSE");
            String tf = st.optString("timeframe","5m");
            insights = "This " + st.optString("strategy_type","Quantitative") + " setup on " + sym + " (" + tf
                + ") aligns momentum and trend confirmation with disciplined stop-loss and target controls. Test in Paper mode or Backtest before deploying Live.";
        }
        LinearLayout insightBox = Ui.vbox(ctx);
        insightBox.setBackground(Ui.outlined(ctx, 0x1A8B5CF6, 0x558B5CF6, 14f));
        insightBox.setPadding(Ui.dp(ctx,13), Ui.dp(ctx,11), Ui.dp(ctx,13), Ui.dp(ctx,11));
        LinearLayout iTop = Ui.hbox(ctx);
        iTop.addView(Ui.icon(ctx, R.drawable.ic_sparkle, 0xFFA78BFA, 15f));
        iTop.addView(Ui.text(ctx, "AI Insights & Analysis", 12.5f, 0xFFC4B5FD, true),
                Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,7,0,0,0));
        insightBox.addView(iTop);
        TextView itxt = Ui.text(ctx, cleanMd(insights), 12.5f, 0xFFCBD3E1, false);
        itxt.setLineSpacing(0, 1.3f);
        insightBox.addView(itxt, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,6,0,0));
        card.addView(insightBox, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,13,0,0));

        TextView deploy = Ui.greenButton(ctx, "Deploy & Run Live");
        deploy.setTextSize(14f); deploy.setPadding(Ui.dp(ctx,14),Ui.dp(ctx,13),Ui.dp(ctx,14),Ui.dp(ctx,13));
        // Live and paper deployment both post to the deploy endpoint. Only the mode string
        // differs.
        deploy.setOnClickListener(v -> { Ui.haptic(v); deploy(st, "LIVE"); });
        card.addView(deploy, Ui.lpMargins(ctx, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,14,0,8));
        LinearLayout btns = Ui.hbox(ctx);
        TextView backtestBtn = Ui.ghostButton(ctx, "Backtest", 0xFF38BDF8);
        TextView paperBtn = Ui.ghostButton(ctx, "Paper", 0xFFCBD3E1);
        TextView draftBtn = Ui.ghostButton(ctx, "Draft", 0xFFCBD3E1);
        backtestBtn.setTextSize(12.5f); paperBtn.setTextSize(12.5f); draftBtn.setTextSize(12.5f);
        backtestBtn.setOnClickListener(v -> { Ui.haptic(v); runAiBacktest(st); });
        paperBtn.setOnClickListener(v -> { Ui.haptic(v); deploy(st, "PAPER"); });
        draftBtn.setOnClickListener(v -> { Ui.haptic(v); saveDraft(st); });
        LinearLayout.LayoutParams backtestLp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); backtestLp.rightMargin=Ui.dp(ctx,6);
        LinearLayout.LayoutParams paperLp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); paperLp.rightMargin=Ui.dp(ctx,6);
        LinearLayout.LayoutParams draftLp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        btns.addView(backtestBtn,backtestLp); btns.addView(paperBtn,paperLp); btns.addView(draftBtn,draftLp);
        card.addView(btns);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, Ui.dp(ctx,8), 0, Ui.dp(ctx,8));
        msgs.addView(card, cp);
        scrollDown();
        // The scroll is repeated 90 ms later, so the bottom is reached even if the card's height
        // settles after the first posted scroll.
        scroll.postDelayed(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN), 90L);
    }

    /**
     * Adds one weighted label-over-value column. Three calls share a row evenly.
     */
    private void kv(LinearLayout r, String l, String v, int color) {
        LinearLayout c = Ui.vbox(ctx);
        c.addView(Ui.text(ctx, l, 10.5f, 0xFF8893A8, false));
        c.addView(Ui.text(ctx, v, 13.5f, color, true), Ui.lpMargins(ctx, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,3,0,0));
        r.addView(c, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    }

    private void runAiBacktest(JSONObject strategy) {
        // Shares the busy flag with chat turns, so a backtest cannot start while a reply is
        // pending, and the reverse. It takes a turn id too, so a new or loaded chat drops its reply.
        if (busy) return; busy = true; final int turnId = ++activeTurnId;
        // The bubble uses the plain style with a fixed title instead of the strategy sub-captions.
        showThinking(false, "Running AI backtest");
        try {
            JSONObject p = new JSONObject().put("strategy", strategy);
            Api.post(ctx, "/strategies/ai/backtest", p, (c, b, a, m) -> {
                if (turnId != activeTurnId) return;
                stopThinking();
                // Any non-2xx status or a missing body counts as failure. busy is cleared at once,
                // because the error has no typing callback.
                if (c < 200 || c >= 300 || b == null) {
                    busy = false;
                    String err = Api.errorMessage(c, b, "Couldn't run AI backtest.");
                    recordItem("ai", err, null); streamAiMessage(err, null); return;
                }
                JSONObject met = b.optJSONObject("metrics");
                // Metrics are read from a nested "metrics" object when one is present, otherwise
                // from the top-level body.
                if (met != null) b = met;
                // Any missing metric shows as "--". The summary is saved as an AI item but not
                // added to the chat history.
                String sum = "AI Backtest (" + strategy.optString("strategy_name","Strategy") + "):\n"
                    + "Win Rate: " + b.optString("win_rate","--") + "  •  Return: " + b.optString("total_return","--") + "\n"
                    + "Max Drawdown: " + b.optString("max_drawdown","--") + "  •  Trades: " + b.optString("total_trades","--") + "  •  Sharpe: " + b.optString("sharpe_ratio","--");
                recordItem("ai", sum, null); streamAiMessage(sum, () -> busy = false);
            });
        } catch (Exception e) { stopThinking(); busy = false; }
    }

    private void deploy(JSONObject strategy, String mode) {
        try {
            JSONObject p = new JSONObject().put("strategy", strategy).put("mode", mode);
            Api.post(ctx, "/strategies/ai/deploy", p, (c, b, a, m) -> {
                String text;
                // Only status 200 with a body counts as success. Any other outcome is typed out as
                // the error text from Api.errorMessage.
                if (c == 200 && b != null) text = b.optString("message", "Strategy deployed.");
                else text = Api.errorMessage(c, b, "Deployment failed.");
                recordItem("ai", text, null); streamAiMessage(text, null);
            });
        } catch (Exception ignored) {}
    }

    private void saveDraft(JSONObject strategy) {
        try {
            JSONObject p = new JSONObject().put("strategy", strategy);
            Api.post(ctx, "/strategies/ai/save-draft", p, (c, b, a, m) -> {
                // Any non-2xx status or a missing body is typed out and saved as an error message.
                if (c < 200 || c >= 300 || b == null) {
                    String err = Api.errorMessage(c, b, "Couldn't save draft.");
                    recordItem("ai", err, null); streamAiMessage(err, null); return;
                }
                // Api.invalidateCache is called only after a successful save, before the toast.
                Api.invalidateCache(ctx);
                Ui.toast(ctx, "Saved to Drafts");
                String text = b.optString("message", "Strategy saved to Drafts!")
                        + " You can view or deploy it under Strategies → Drafts.";
                recordItem("ai", text, null); streamAiMessage(text, null);
            });
        } catch (Exception ignored) {}
    }

    /**
     * No construction happens here. The whole layout is built lazily in view().
     */
    @Override protected void build() {}
}
