/*
 * Drives AuthActivity under Robolectric to check sign-up, sign-in, the forgot-password sheet and
 * the form checks against the in-process TestBackend. Fields are found by their hint text through
 * a recursive walk of the view tree and filled with type. Buttons are pressed by label through
 * Screens, and asynchronous replies are awaited with waitFor or waitForText. Each email carries
 * System.nanoTime, so every run registers an address no earlier test used. The helpers are static
 * and package-visible because other test classes reuse them.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** J2 sign up, J3 sign in, J4 forgot password, and the form checks, on AuthActivity. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * This is the exact label of the link that turns the sign-in form into the sign-up form, and
     * every test that needs the name field clicks it first.
     */
    static final String SIGN_UP_LINK = "Don't have an account? Sign up";

    // ─── helpers shared by the account tests ───

    static EditText field(View v, String hint) {
        // This is a depth-first search that returns v itself when it is an EditText with a
        // matching hint. String.valueOf turns a null hint into a string, so equals never throws on
        // a field without a hint.
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        // Children are searched in order, so when two fields share a hint the one earlier in the
        // layout is returned.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        // The result is null only when no descendant matches.
        return null;
    }

    static void type(View root, String hint, String text) {
        EditText e = field(root, hint);
        // A missing field, such as the name field on the sign-in form, fails here with the hint in
        // the message rather than with a NullPointerException in setText.
        assertNotNull("no field " + hint, e);
        e.setText(text);
    }

    /** Signs in on a fresh AuthActivity; returns it (finishing when the sign-in worked). */
    static AuthActivity signInThrough(String email, String password) {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        type(root, "you@example.com", email);
        type(root, "Enter your password", password);
        Screens.click(a, "Log in");
        // The wait ends as soon as the activity is finishing or a Log in control is found again. A
        // rejected sign-in therefore also returns, and callers must check isFinishing themselves.
        Screens.waitFor("sign-in reply", () -> a.isFinishing() || Screens.find(a, "Log in") != null);
        return a;
    }

    static void assertStarted(Activity a, Class<?> next) {
        // Screens.nextStarted supplies the next intent this activity started, and only its
        // component class name is compared.
        assertEquals(next.getName(), Screens.nextStarted(a).getComponent().getClassName());
    }

    // ─── jobs ───

    @Test
    public void signUpThenSignedInOnMain() {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Screens.click(a, SIGN_UP_LINK);
        View root = a.getWindow().getDecorView();
        // The nanosecond suffix keeps the address unregistered even though the backend keeps users
        // across tests.
        String email = "new." + System.nanoTime() + "@example.com";
        type(root, "Enter your name", "Asha Rao");
        type(root, "you@example.com", email);
        type(root, "Enter your password", "secret12");
        Screens.click(a, "Sign up");
        Screens.waitFor("signed in", a::isFinishing);
        // Success is checked in three places: the screen launched next, the name Api keeps for the
        // app, and the backend's user record found by email.
        assertStarted(a, MainActivity.class);
        assertEquals("Asha Rao", Api.userName(a));
        assertEquals("Asha Rao", TestBackend.get().usersByEmail.get(email).name);
    }

    @Test
    public void signUpWithRegisteredEmailShowsTheDetail() {
        // Registering directly on the backend makes the email already taken before the form is
        // ever submitted.
        Backend.User u = TestBackend.get().register("Old", "taken." + System.nanoTime() + "@example.com", "secret12");
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Screens.click(a, SIGN_UP_LINK);
        View root = a.getWindow().getDecorView();
        type(root, "Enter your name", "Asha");
        type(root, "you@example.com", u.email);
        type(root, "Enter your password", "secret12");
        Screens.click(a, "Sign up");
        Screens.waitForText(a, "Email already registered");
        // The activity stays open, so the user can change the email and try again.
        assertFalse(a.isFinishing());
    }

    @Test
    public void signInWrongPasswordThenRight() {
        Backend.User u = TestBackend.get().register("Ravi", "ravi." + System.nanoTime() + "@example.com", "secret12");
        AuthActivity a = signInThrough(u.email, "wrong-pass");
        // The JDK's HttpURLConnection (the host here) gives no body for a 401 to a streamed POST,
        // so the banner shows the app's own text rather than the stand-in's detail.
        Screens.waitForText(a, "Incorrect email or password.");
        // A rejected password must leave the app without a session.
        assertFalse(Api.loggedIn(a));
        // The second attempt runs on a newly built activity, not on the one that showed the error.
        a = signInThrough(u.email, "secret12");
        assertTrue(a.isFinishing());
        assertStarted(a, MainActivity.class);
        assertEquals("Ravi", Api.userName(a));
    }

    @Test
    public void forgotPasswordSheetSendsTheLink() {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(a.getWindow().getDecorView(), "you@example.com", "someone@example.com");
        Screens.click(a, "Forgot password?");
        View sheet = Screens.sheet();
        assertEquals("someone@example.com", field(sheet, "you@example.com").getText().toString());
        Screens.tap(sheet, "Send reset link");
        Screens.waitForToast("Reset link sent if account exists.");
    }

    // ─── rules ───

    @Test
    public void formChecksStopBadInputBeforeAnyCall() {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Screens.click(a, SIGN_UP_LINK);
        View root = a.getWindow().getDecorView();
        String email = "form." + System.nanoTime() + "@example.com";
        // A name of only spaces is rejected like an empty one.
        type(root, "Enter your name", "   ");
        type(root, "you@example.com", email);
        type(root, "Enter your password", "secret12");
        Screens.click(a, "Sign up");
        assertNotNull(Screens.find(a, "Please enter your name."));
        type(root, "Enter your name", "Asha");
        // This address has no @ sign, which is what makes it fail the email check.
        type(root, "you@example.com", "asha.example.com");
        Screens.click(a, "Sign up");
        assertNotNull(Screens.find(a, "Enter a valid email address."));
        type(root, "you@example.com", email);
        // Five characters is one short of the six-character minimum the banner names.
        type(root, "Enter your password", "12345");
        Screens.click(a, "Sign up");
        assertNotNull(Screens.find(a, "Password must be at least 6 characters."));
        // Switching to sign-in clears the banner, and there the name is not asked for.
        Screens.click(a, "Already have an account? Sign in");
        // find returns null once the banner text is gone, which confirms the switch to sign-in
        // cleared it.
        assertEquals(null, Screens.find(a, "Password must be at least 6 characters."));
        type(root, "Enter your password", "1234");
        Screens.click(a, "Log in");
        // Sign-in applies the same length rule; a four-character password gets the same banner.
        assertNotNull(Screens.find(a, "Password must be at least 6 characters."));
        // Every submission above was stopped, so the backend never created a user for this email.
        assertFalse(TestBackend.get().usersByEmail.containsKey(email));
    }
}
