/*
 * Builds the app's views in code: each factory makes a fresh widget or drawable, converts the dp
 * sizes it takes to pixels with dp, and styles it from the shared palette. Higher-level pieces are
 * built from lower ones, so card, chip, badge, avatar and the buttons all come down to text,
 * rounded, outlined, hGradient and ripple. The remaining statics handle window insets, toasts and
 * haptics, and format money, percentages and timestamps for display. No state is kept between
 * calls, so the helpers can be called in any order.
 */
package com.normetix.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** View factories, colours and number formats shared by every screen. Sizes are in dp. */
public final class Ui {
    /**
     * Shared ARGB palette that most factories below draw from, so changing one value restyles
     * every view built with it.
     */
    private static final int SURFACE = 0xFF131822, BORDER = 0xFF232B3D, MUTED = 0xFF8893A8, WHITE = 0xFFF7F9FC;
    private static final int BLUE = 0xFF3B82F6, VIOLET = 0xFF5B5FEF, GREEN = 0xFF00C875, RED = 0xFFFF3B5C;

    private Ui() { }

    /**
     * Scales by the display density and rounds to the nearest whole pixel. For example, 14 dp at
     * density 2.5 gives 35 px.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Width and height are used as given, in pixels or MATCH_PARENT/WRAP_CONTENT, with no dp
     * conversion.
     */
    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    /** Width and height in px (or -1 / -2), margins in dp. */
    public static LinearLayout.LayoutParams lpMargins(Context c, int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        // Only the margins are scaled, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) still reach the
        // params unchanged.
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    public static FrameLayout.LayoutParams fill() { return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children vertically so icons and text of different heights line up in a row.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Non-bold text keeps the TextView's default typeface.
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** Headline text in the brand font (Poppins). */
    public static TextView displayText(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = text(c, s, sp, color, false);
        Typeface f = ResourcesCompat.getFont(c, bold ? R.font.poppins_bold : R.font.poppins_semibold);
        // If the font can't be loaded, getFont returns null and the default typeface stays.
        if (f != null) t.setTypeface(f);
        return t;
    }

    public static GradientDrawable rounded(Context c, int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radius));
        return g;
    }

    public static GradientDrawable outlined(Context c, int color, int stroke, float radius) {
        GradientDrawable g = rounded(c, color, radius);
        // One dp thick but never less than one pixel, so the outline stays visible where dp(1)
        // would round to 0.
        g.setStroke(Math.max(1, dp(c, 1)), stroke);
        return g;
    }

    public static GradientDrawable hGradient(Context c, int from, int to, float radius) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{from, to});
        g.setCornerRadius(dp(c, radius));
        return g;
    }

    /** Wraps a background so taps show a ripple over it. */
    public static Drawable ripple(Drawable content) {
        // With a null mask the ripple is clipped to the content's shape. The ripple colour is the
        // same for every caller.
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), content, null);
    }

    public static void haptic(View v) { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }

    public static void toast(Context c, String msg) {
        Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static ImageView icon(Context c, int res, int color, float size) {
        ImageView i = new ImageView(c);
        i.setImageResource(res);
        // Tints the whole drawable, so one icon resource can serve in any colour.
        i.setColorFilter(color);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
        return i;
    }

    /** The logo image; the splash shows its own larger art. */
    public static ImageView brandLogo(Context c, int w, int h, boolean splash) {
        ImageView i = new ImageView(c);
        // The splash flag picks between two drawables. w and h are in dp, and the image scales to
        // fit inside them.
        i.setImageResource(splash ? R.drawable.splash_logo : R.drawable.algomatix_wordmark);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), dp(c, h)));
        return i;
    }

    public static TextView badge(Context c, String s, int color) {
        TextView t = text(c, s, 10.5f, color, true);
        // Keeps the colour's RGB and replaces its alpha with 0x22, giving a faint tint of the text
        // colour behind the label.
        t.setBackground(rounded(c, (color & 0x00FFFFFF) | 0x22000000, 8));
        t.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        return t;
    }

    public static TextView chip(Context c, String s, boolean selected) {
        TextView t = text(c, s, 12.5f, selected ? 0xFFFFFFFF : MUTED, true);
        t.setGravity(Gravity.CENTER);
        // Selected chips are filled and unselected ones are outlined. Both get the tap ripple.
        t.setBackground(ripple(selected ? rounded(c, BLUE, 18) : outlined(c, SURFACE, BORDER, 18)));
        t.setPadding(dp(c, 14), dp(c, 7), dp(c, 14), dp(c, 7));
        return t;
    }

    /** A circle with the name's initials. */
    public static TextView avatar(Context c, String name, float size) {
        // Null is treated as empty, and surrounding spaces are dropped before splitting on runs of
        // whitespace.
        String n = name == null ? "" : name.trim();
        String[] parts = n.split("\\s+");
        // Empty gives "?". Two or more words give the first letters of the first two ("alpha beta
        // gamma" → "AB"). One word gives its first two characters ("zed" → "ZE" after
        // upper-casing).
        String ini = n.isEmpty() ? "?" : parts.length > 1 && !parts[1].isEmpty()
                ? "" + parts[0].charAt(0) + parts[1].charAt(0) : n.substring(0, Math.min(2, n.length()));
        // Text size scales with the circle, so a 40 dp avatar uses 14.4 sp. The fixed locale keeps
        // upper-casing the same on every device.
        TextView t = text(c, ini.toUpperCase(Locale.US), size * 0.36f, WHITE, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = hGradient(c, BLUE, VIOLET, size);
        // The OVAL shape makes the gradient a circle when width and height are equal.
        g.setShape(GradientDrawable.OVAL);
        t.setBackground(g);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
        return t;
    }

    public static View dot(Context c, int color, float size) {
        View v = new View(c);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        v.setBackground(g);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
        return v;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = vbox(c);
        // An outlined surface with 14 dp padding on every side. Callers add their rows to this
        // vertical box.
        l.setBackground(outlined(c, SURFACE, BORDER, 16));
        int p = dp(c, 14);
        l.setPadding(p, p, p, p);
        return l;
    }

    public static View emptyState(Context c, String msg) {
        TextView t = text(c, msg, 13, MUTED, false);
        t.setGravity(Gravity.CENTER);
        // Adds 30% extra line height so multi-line messages read more loosely.
        t.setLineSpacing(0, 1.3f);
        t.setPadding(dp(c, 16), dp(c, 28), dp(c, 16), dp(c, 28));
        return t;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(BORDER);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 1))));
        return v;
    }

    /** A divider indented past a row's leading avatar or icon. */
    public static View insetDivider(Context c) {
        View v = divider(c);
        ((LinearLayout.LayoutParams) v.getLayoutParams()).leftMargin = dp(c, 52);
        return v;
    }

    /**
     * Shared base for every button style: centred bold text, a ripple over the given background,
     * and fixed padding. The public variants differ only in text colour and background.
     */
    private static TextView button(Context c, String s, int color, Drawable bg) {
        TextView t = text(c, s, 14.5f, color, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(bg));
        t.setPadding(dp(c, 18), dp(c, 13), dp(c, 18), dp(c, 13));
        return t;
    }

    public static TextView primaryButton(Context c, String s) { return button(c, s, 0xFFFFFFFF, hGradient(c, BLUE, VIOLET, 14)); }

    public static TextView greenButton(Context c, String s) { return button(c, s, 0xFFFFFFFF, rounded(c, 0xFF00A862, 14)); }

    public static TextView redButton(Context c, String s) { return button(c, s, 0xFFFFFFFF, rounded(c, 0xFFE5304F, 14)); }

    public static TextView ghostButton(Context c, String s, int color) {
        // Transparent fill with an outline in the text colour at partial alpha, so the border
        // matches whatever colour is passed.
        return button(c, s, color, outlined(c, 0x00000000, (color & 0x00FFFFFF) | 0x66000000, 14));
    }

    /** A bottom sheet holding the given view, not yet shown. */
    public static BottomSheetDialog bottomSheet(Context c, View content) {
        // Uses the app's bottom-sheet theme. The caller must still call show().
        BottomSheetDialog d = new BottomSheetDialog(c, R.style.Theme_Algomatix_BottomSheet);
        d.setContentView(content);
        return d;
    }

    /** Draws behind the system bars and pads the root clear of them. */
    public static void applyEdgeToEdge(Activity a, View root) {
        // Content now draws under the status and navigation bars. Without the listener below, it
        // would sit beneath them.
        WindowCompat.setDecorFitsSystemWindows(a.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Combining the types gives the larger inset on each side, so the bottom padding grows
            // to the keyboard's height while it is open.
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            // Consuming the insets stops child views from padding for them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces an insets pass, so the padding applies even if the root is already attached.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Zero counts as a gain.
     */
    public static int pnlColor(double v) { return v >= 0 ? GREEN : RED; }

    /** Rupees with Indian digit grouping: "₹10,00,000.00", "-₹5.50". */
    public static String inr(double v) {
        // Works on the absolute value, rounded to two decimals with a fixed locale so the dot and
        // digits don't vary by device.
        String s = String.format(Locale.US, "%.2f", Math.abs(v));
        String whole = s.substring(0, s.length() - 3);
        // The last three digits of the whole part form the first group. Every earlier group has
        // two digits.
        StringBuilder g = new StringBuilder(whole.substring(Math.max(0, whole.length() - 3)));
        // Walks left two digits at a time, putting each pair and a comma in front. For
        // 1234567.891, s is "1234567.89" and g starts as "567". At i=4 it prepends "34,", at i=2
        // it prepends "12,", giving "₹12,34,567.89". Whole parts of three digits or fewer skip the
        // loop.
        for (int i = whole.length() - 3; i > 0; i -= 2) g.insert(0, whole.substring(Math.max(0, i - 2), i) + ",");
        // The minus goes before the rupee sign. Values that round to 0.00, such as -0.001, print
        // without a sign.
        return (v < 0 && !s.equals("0.00") ? "-₹" : "₹") + g + s.substring(s.length() - 3);
    }

    /**
     * Zero gets a plus sign. Negatives already carry their minus from inr.
     */
    public static String inrSigned(double v) { return v >= 0 ? "+" + inr(v) : inr(v); }

    /**
     * Always signed: 1.5 gives "+1.50%", -0.25 gives "-0.25%", 0 gives "+0.00%".
     */
    public static String pct(double v) { return String.format(Locale.US, "%+.2f%%", v); }

    /** "2024-05-14T09:31:05" (or with a zone / fraction) as "14 May, 09:31 AM"; other text as given. */
    public static String niceTime(String iso) {
        if (iso == null) return "";
        // Accepts a space as well as 'T' between the date and the time.
        String s = iso.replace(' ', 'T');
        if (s.length() < 19) return iso;
        try {
            // Only the first 19 characters are parsed, so fractions and zone suffixes are dropped.
            // Parsing and formatting both use the default time zone, so the clock time shown is
            // the one written, not converted.
            Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s.substring(0, 19));
            return new SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(d);
        } catch (ParseException e) {
            // Text that doesn't parse comes back unchanged instead of failing.
            return iso;
        }
    }
}
