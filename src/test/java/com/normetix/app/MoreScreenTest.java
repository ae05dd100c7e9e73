/*
 * Exercises the More tab of MainActivity against the test backend: the profile header and Edit
 * sheet, the notification and trading defaults sheet, and the change-password sheet. Each test
 * signs in first, then edits the returned Backend.User directly to play the server side, seeding
 * settings or reading back what the app sent. Sheets are found through Screens.sheet and their
 * fields by hint through AuthActivityTest. Because the app loads and saves over several
 * independent requests, the checks wait on conditions rather than assuming an order.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** J14 header and profile, J15 notifications & defaults, J16 change password, on the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a new MainActivity and switches to More; the caller must already be signed in, which
     * every test here does before calling it.
     */
    private MainActivity openMore() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(a, "More");
        return a;
    }

    /**
     * Casts whatever view carries the label, so a label that belongs to a non-CheckBox view throws
     * ClassCastException.
     */
    private static CheckBox box(View root, String label) { return (CheckBox) Screens.find(root, label); }

    /**
     * Reads a field by its hint; the default-quantity field on the preferences sheet is addressed
     * by its hint "10", not by a label.
     */
    private static String text(View root, String hint) { return AuthActivityTest.field(root, hint).getText().toString(); }

    @Test
    public void headerAndEditProfile() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        u.name = "Meera Iyer"; // the server's name replaces the one kept on the device
        MainActivity a = openMore();
        Screens.waitForText(a, "Meera Iyer");
        assertTrue(Screens.visibleTexts(a).contains("FREE"));
        assertTrue(Screens.visibleTexts(a).contains(u.email));

        // A free plan activated on the plans screen is kept in the user's settings.
        u.settings.put("subscription", new JSONObject()
                .put("plan", new JSONObject().put("id", 1).put("name", "Starter").put("max_strategies", 2).put("max_brokers", 1))
                .put("subscription", new JSONObject().put("end_date", Backend.isoTime(System.currentTimeMillis() + 86_400_000L))));
        // The subscription is seeded before Edit, so the reload after Update Profile picks it up
        // and the badge changes to "STARTER".
        Screens.click(a, "Edit");
        View sheet = Screens.sheet();
        // A name of only spaces is rejected locally with a toast, so the sheet validates trimmed
        // input before any request is sent.
        AuthActivityTest.type(sheet, "Full Name", "  ");
        Screens.tap(sheet, "Update Profile");
        Screens.waitForToast("Enter your name");
        AuthActivityTest.type(sheet, "Full Name", "Meera Rao");
        AuthActivityTest.type(sheet, "Mobile Number", "9876543210");
        Screens.tap(sheet, "Update Profile");
        Screens.waitForToast("Profile updated");
        Screens.waitForText(a, "Meera Rao");
        Screens.waitForText(a, "STARTER");
        // The backend user now holds the new mobile number, which shows the update reached the
        // server and not just the screen.
        assertEquals("9876543210", u.mobile);
        Screens.click(a, "Edit");
        // Reopening Edit must prefill the saved mobile number, so the sheet reads the updated
        // profile rather than the fields' old values.
        assertEquals("9876543210", text(Screens.sheet(), "Mobile Number"));
    }

    @Test
    public void preferencesLoadSaveAndReload() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        // Saved earlier (for example on another device).
        u.settings.put("notifications", new JSONObject().put("trade_alerts", true).put("strategy_alerts", true)
                .put("daily_summary", true).put("email_notifications", false));
        u.settings.put("trading", new JSONObject().put("default_quantity", 12).put("default_stop_loss", 1.5)
                .put("default_target", 3.0).put("max_daily_loss", 5.0));
        MainActivity a = openMore();
        Screens.click(a, "Notifications & Defaults");
        View sheet = Screens.sheet();
        // Waits on one trading value and one notification box together, because the two sections
        // come from separate loads that can finish at different times.
        Screens.waitFor("stored values", () -> "12".equals(text(sheet, "10")) && box(sheet, "Daily P&L summary").isChecked());
        // setChecked changes the boxes directly; only the save tap sends anything.
        box(sheet, "Trade execution alerts").setChecked(false);
        box(sheet, "Daily P&L summary").setChecked(false);
        AuthActivityTest.type(sheet, "10", "25");
        AuthActivityTest.type(sheet, "SL %", "2.5");
        AuthActivityTest.type(sheet, "Target %", "4.5");
        Screens.tap(sheet, "Save Preferences");
        Screens.waitForToast("Preferences saved");
        // The app sends the two PUTs unordered and waits only for the trading one.
        Screens.waitFor("notifications stored", () -> !u.settings.get("notifications").optBoolean("trade_alerts"));

        Screens.click(a, "Notifications & Defaults");
        View again = Screens.sheet();
        // The two GETs answer in either order: wait for both.
        Screens.waitFor("saved values", () -> "25".equals(text(again, "10")) && !box(again, "Trade execution alerts").isChecked());
        assertEquals("2.5", text(again, "SL %"));
        assertEquals("4.5", text(again, "Target %"));
        // "Strategy signal alerts" was never touched, so it must keep its seeded true value across
        // the save and reload.
        assertTrue(box(again, "Strategy signal alerts").isChecked());
        assertFalse(box(again, "Daily P&L summary").isChecked());
    }

    @Test
    public void changePassword() {
        Backend.User u = TestBackend.signIn(app);
        MainActivity a = openMore();
        Screens.click(a, "Change Password");
        View sheet = Screens.sheet();
        AuthActivityTest.type(sheet, "New Password (min 6 chars)", "newpass1");
        Screens.tap(sheet, "Update Password");
        Screens.waitForToast("New password must be 6+ characters");
        AuthActivityTest.type(sheet, "Current Password", "secret123");
        AuthActivityTest.type(sheet, "New Password (min 6 chars)", "short");
        Screens.tap(sheet, "Update Password");
        Screens.waitForToast("New password must be 6+ characters");
        AuthActivityTest.type(sheet, "Current Password", "not-mine");
        AuthActivityTest.type(sheet, "New Password (min 6 chars)", "newpass1");
        Screens.tap(sheet, "Update Password");
        Screens.waitForToast("Current password is incorrect");

        // The successful change is made in a newly opened sheet.
        Screens.click(a, "Change Password");
        View again = Screens.sheet();
        AuthActivityTest.type(again, "Current Password", "secret123");
        AuthActivityTest.type(again, "New Password (min 6 chars)", "newpass1");
        Screens.tap(again, "Update Password");
        Screens.waitForToast("Password updated");

        // After logging out, the old password must leave AuthActivity open while the new one
        // finishes it, which is how the tests tell a failed sign-in from a successful one.
        Api.logout(app);
        AuthActivity old = AuthActivityTest.signInThrough(u.email, "secret123");
        assertFalse(old.isFinishing());
        AuthActivity now = AuthActivityTest.signInThrough(u.email, "newpass1");
        assertTrue(now.isFinishing());
    }
}
