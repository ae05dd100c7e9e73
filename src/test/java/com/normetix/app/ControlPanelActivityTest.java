package com.normetix.app;

import static com.normetix.app.StrategyBuilderTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** J25: risk limits load and save, running live bots pause one by one or all at once. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void riskLimitsRunningBotsAndKillSwitch() throws Exception {
        Backend.User u = TestBackend.signIn(app);
        JSONObject a = seed(u, "Bot A", "LIVE", true, "TCS");
        JSONObject b = seed(u, "Bot B", "LIVE", true, "INFY");
        JSONObject c = seed(u, "Bot C", "LIVE", true, "SBIN");
        seed(u, "Paper Bot", "PAPER", true, "ITC");
        ControlPanelActivity p = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        Screens.waitForText(p, "3 ACTIVE");
        assertTrue(Screens.visibleTexts(p).containsAll(java.util.List.of("Bot A", "Bot B", "Bot C", "5.0", "10", "10.0")));
        assertFalse(Screens.visibleTexts(p).contains("Paper Bot"));

        StrategyBuilderTest.setField(p, "5.0", "7.5");
        StrategyBuilderTest.setField(p, "10", "4");
        Screens.click(p, "Save Risk Controls");
        Screens.waitFor("risk saved", () -> u.settings.containsKey("risk"));
        assertEquals(7.5, u.settings.get("risk").getDouble("max_drawdown"), 0);
        assertEquals(4, u.settings.get("risk").getInt("max_open_positions"));

        Screens.click(p, "Pause");
        Screens.waitForText(p, "2 ACTIVE");
        assertFalse(a.getBoolean("is_active"));

        Screens.click(p, "Pause All Running Strategies");
        Screens.tap(Screens.sheet(), "Pause All");
        Screens.waitForText(p, "0 ACTIVE");
        assertFalse(b.getBoolean("is_active") || c.getBoolean("is_active"));

        ControlPanelActivity again = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        Screens.waitForText(again, "7.5");
        assertTrue(Screens.visibleTexts(again).contains("No Live strategies currently running."));
    }
}
