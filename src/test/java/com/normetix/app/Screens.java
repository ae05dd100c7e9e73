/*
 * Drives Robolectric screens by what a user would see: the walkers go depth-first in child order,
 * skip any view that is not VISIBLE along with everything under it, and match TextViews by their
 * exact text. Taps climb to the nearest clickable ancestor and then drain the main looper, so work
 * the click posted has run before the caller asserts. The waiting helpers alternate between idling
 * the looper and polling a condition, with a 15 second limit, so replies that Api delivers from
 * its worker threads can reach the UI.
 */
package com.normetix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Test helpers that read and tap a screen the way a user sees it. */
final class Screens {
    private Screens() { }

    static List<String> visibleTexts(Activity a) { return visibleTexts(a.getWindow().getDecorView()); }

    static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Empty texts are left out, so a blank field adds nothing, and a GONE or INVISIBLE group hides
     * all of its children even when they are VISIBLE themselves.
     */
    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The first match in depth-first order is returned, so when two views show the same text
        // the earlier one in the tree wins; tapLast reaches the later one.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view of the type under v, in layout order. */
    static <T extends View> T first(View v, Class<T> type) {
        // Unlike find, this does not check visibility, so it can return a hidden view; the root
        // itself counts when it has the type.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T c = first(((ViewGroup) v).getChildAt(i), type);
            if (c != null) return c;
        }
        return null;
    }

    /** Taps the visible text (or the nearest clickable parent) and runs what the tap posted. */
    static void click(Activity a, String text) { tap(a.getWindow().getDecorView(), text); }

    /** Like click, inside a dialog or any view tree. */
    static void tap(View root, String text) {
        TextView t = find(root, text);
        // The failure lists every visible text under the root, so a misspelt label shows what was
        // actually on screen.
        if (t == null) throw new AssertionError("no visible \"" + text + "\" in " + visibleTexts(root));
        tap(t);
    }

    /**
     * A TextView inside a clickable row or card is often not clickable itself, so the walk climbs
     * to the first clickable ancestor, or stops at the top view when nothing up the chain is
     * clickable.
     */
    static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Click handlers often post work to the main looper, and idling here runs it so the next
        // assertion sees its effect.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the last visible view showing the text (a card's button or a tab chip, not an earlier label). */
    static void tapLast(Activity a, String text) {
        List<TextView> all = new ArrayList<>();
        collectShowing(a.getWindow().getDecorView(), text, all);
        // At least one match must exist; the last one in depth-first order is tapped.
        tap(all.get(all.size() - 1));
    }

    private static void collectShowing(View v, String text, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectShowing(((ViewGroup) v).getChildAt(i), text, out);
    }

    /** The dialog shown last (alert or bottom sheet). */
    static View sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) throw new AssertionError("no dialog shown");
        return d.getWindow().getDecorView();
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text shown right after a label (a KPI's value). */
    static String after(Activity a, String label) {
        List<String> t = visibleTexts(a);
        return t.get(t.indexOf(label) + 1);
    }

    /** Runs the main looper until the condition holds (replies arrive from Api's threads). */
    static void waitFor(String what, java.util.function.BooleanSupplier ok) {
        // The condition is checked after each idle and before the deadline test, so it is always
        // evaluated at least once, about every 15 ms of real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until Api has no request out, then runs what the answers posted. */
    static void settle() {
        try {
            // Reads Api's private static POOL through reflection and casts it to
            // ThreadPoolExecutor.
            java.lang.reflect.Field f = Api.class.getDeclaredField("POOL");
            f.setAccessible(true);
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) f.get(null);
            // Idle means no task is running and none is queued, but a finished task may already
            // have posted its callback, which the extra idle below then runs.
            waitFor("Api's requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            ShadowLooper.idleMainLooper();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Waits until the text shows on the activity's screen. */
    static void waitForText(Activity a, String text) {
        waitFor("\"" + text + "\"", () -> find(a, text) != null);
    }

    static Intent nextStarted(Activity a) {
        // Robolectric removes each intent it hands back, so successive calls step through the
        // started activities in order.
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        if (i == null) throw new AssertionError("no activity started");
        return i;
    }
}
