/*
 * Tests PlansActivity for a signed-in user who starts with no subscription in settings. Tapping a
 * paid plan only shows a toast and fires an ACTION_VIEW intent, leaving the backend untouched.
 * Activating the free plan stores it in the user's settings, and the plans screen then reloads
 * into its active state. A fresh MainActivity shows the change on More's plan badge, which proves
 * the new plan is read back from the server.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

/** J27: the plans list; a paid plan hands off to the web page, the free plan activates. */
@RunWith(RobolectricTestRunner.class)
public class PlansActivityTest {

    @Test
    public void paidPlanOpensWebPageAndFreePlanActivates() throws Exception {
        Backend.User u = TestBackend.signIn(RuntimeEnvironment.getApplication());
        PlansActivity a = Robolectric.buildActivity(PlansActivity.class).setup().get();
        Screens.waitForText(a, "Activate Free");
        Screens.click(a, "Upgrade to Pro");
        assertEquals("Opening plans-portal.example checkout for Pro…", ShadowToast.getTextOfLatestToast());
        Intent web = Screens.nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://plans-portal.example/plans", web.getDataString());
        // The paid plan is handed off entirely to the web page, so the backend subscription stays
        // null.
        assertNull(u.settings.get("subscription"));

        // The first /subscriptions/my answer must land before the POST clears the cache, or it refills it.
        Screens.waitFor("plan answer", () -> a.getSharedPreferences("algomatix_api_cache_v2", 0).contains("c:/subscriptions/my"));
        Screens.click(a, "Activate Free");
        Screens.waitForToast("Free plan activated");
        JSONObject plan = u.settings.get("subscription").getJSONObject("plan");
        assertEquals("Free", plan.getString("name"));
        // The free plan stored by the backend allows 3 strategies.
        assertEquals(3, plan.getInt("max_strategies"));

        // The screen reloads with the banner and the current card; More's badge turns to the plan.
        Screens.waitForText(a, "Active Plan: Free");
        assertTrue(Screens.visibleTexts(a).containsAll(List.of("ACTIVE", "CURRENT PLAN", "Current Active Plan")));
        // A new MainActivity is built so that More loads the plan afresh rather than reusing the
        // plans screen's state.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(m, "More");
        // The plan is named Free, so the badge keeps its text and turns from blue to green.
        Screens.waitFor("the plan badge", () -> Screens.find(m, "FREE").getCurrentTextColor() == 0xFF00C875);
    }
}
