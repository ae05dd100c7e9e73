/*
 * Checks how a session ends, either through the Log out flow or through a 401 on a request that
 * carries a token the backend never issued, and how Api turns an error reply into a message. Each
 * ending is confirmed the same way: started activities are drained until the sign-in screen
 * appears, then the test checks that it cleared the task and that Api no longer reports a session.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** J5: the session ends by Log out or by a 401; and the rules the errors rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertBackOnSignIn() {
        Intent i;
        // Other activities may have started first, so earlier intents are taken off the queue and
        // skipped; running out before sign-in fails the test.
        do {
            i = Shadows.shadowOf(app).getNextStartedActivity();
            if (i == null) throw new AssertionError("AuthActivity not started");
        } while (!AuthActivity.class.getName().equals(i.getComponent().getClassName()));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Api.loggedIn(app));
    }

    @Test
    public void logOutFromMore() {
        TestBackend.signIn(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(a, "More");
        // The first "Log out" is the row on More, which opens a confirmation sheet; that sheet's
        // own "Log out" is searched for inside the sheet, so the row is not matched again.
        Screens.click(a, "Log out");
        Screens.tap(Screens.sheet(), "Log out");
        assertBackOnSignIn();
    }

    @Test
    public void unknownTokenEndsTheSession() {
        // As after a restart of the backend: the device holds a token the backend doesn't know.
        Api.saveSession(app, "token-from-before-restart", "Asha", "asha@example.com");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(a, "More");
        Screens.waitForToast("Session expired. Please sign in.");
        assertBackOnSignIn();
    }

    @Test
    public void a401WithoutTokenReachesTheCaller() {
        Api.invalidateCache(app); // earlier tests' answers stay in Api's memory cache
        AtomicInteger code = new AtomicInteger();
        // No session is saved in this test, so the request goes out without a token. Zero marks
        // "no reply yet", because every real code, including -1 for no connection, is non-zero.
        Api.get(app, "/auth/me", (c, o, arr, raw) -> code.set(c));
        Screens.waitFor("reply", () -> code.get() != 0);
        assertEquals(401, code.get());
        // A 401 without a token reaches only the callback: no toast appears and sign-in is not
        // opened.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void errorMessageReadsEachDetailForm() throws Exception {
        String fb = "fallback";
        // Code -1 wins over any detail. A string detail is shown as it is, and a list detail gives
        // its first entry's msg. An empty list, a first entry without msg, an object, no detail or
        // no body all give the fallback.
        assertEquals("No internet connection. Please check your network.", Api.errorMessage(-1, new JSONObject().put("detail", "x"), fb));
        assertEquals("Email already registered", Api.errorMessage(400, new JSONObject().put("detail", "Email already registered"), fb));
        JSONArray list = new JSONArray().put(new JSONObject().put("loc", "body").put("msg", "field required"))
                .put(new JSONObject().put("msg", "second"));
        assertEquals("field required", Api.errorMessage(422, new JSONObject().put("detail", list), fb));
        assertEquals(fb, Api.errorMessage(422, new JSONObject().put("detail", new JSONArray()), fb));
        assertEquals(fb, Api.errorMessage(422, new JSONObject().put("detail", new JSONArray().put(new JSONObject().put("loc", "x"))), fb));
        assertEquals(fb, Api.errorMessage(500, new JSONObject().put("detail", new JSONObject().put("msg", "obj")), fb));
        assertEquals(fb, Api.errorMessage(500, new JSONObject(), fb));
        assertEquals(fb, Api.errorMessage(502, null, fb));
    }
}
