/*
 * Exercises BrokersActivity against TestBackend. One test connects a broker through its sheet,
 * tests it, replaces its key and removes it. The other stores brokers through Api.post under other
 * spellings and checks which catalogue cards show as linked. Sheet fields are found by hint with
 * AuthActivityTest.field, and every reply is awaited through Screens, so actions run in the order
 * the screen allows.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J24: connect, list (masked key), test, update and remove a broker. */
@RunWith(RobolectricTestRunner.class)
public class BrokersActivityTest {

    /** Configures a broker through the app's own Api, as another device would have. */
    static void configure(String name, String key, String clientId) throws Exception {
        // The one-element array lets the callback lambda record the status code, since a captured
        // local must be effectively final.
        int[] code = {0};
        Api.post(RuntimeEnvironment.getApplication(), "/brokers/configure",
                new JSONObject().put("broker_name", name).put("api_key", key).put("client_id", clientId), (c, o, a, e) -> code[0] = c);
        // Only a 200 ends the wait; any other code keeps it going until waitFor gives up.
        Screens.waitFor("configure", () -> code[0] == 200);
    }

    @Test
    public void connectTestUpdateAndRemove() {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        BrokersActivity a = Robolectric.buildActivity(BrokersActivity.class).setup().get();
        Screens.waitForText(a, "Zerodha Kite");
        Screens.click(a, "Connect"); // the first card: Zerodha
        Screens.tap(Screens.sheet(), "Save & Connect Zerodha Kite");
        // Saving with an empty key is refused with a toast, and the sheet stays open for the next
        // tap.
        assertEquals("API Key is required", ShadowToast.getTextOfLatestToast());
        AuthActivityTest.field(Screens.sheet(), "Client ID / User ID (e.g. AB1234)").setText("AB1234");
        AuthActivityTest.field(Screens.sheet(), "API Key *").setText("kite-key-9876");
        Screens.tap(Screens.sheet(), "Save & Connect Zerodha Kite");
        // The card masks the key as four asterisks followed by its last four characters, e.g.
        // kite-key-9876 shows as ****9876.
        Screens.waitForText(a, "ID: AB1234  •  Key: ****9876");
        assertNotNull(Screens.find(a, "LINKED"));

        Screens.click(a, "Test");
        Screens.waitForToast("Zerodha connection OK (client AB1234, key ****9876)");

        Screens.click(a, "Update");
        // Update reopens the sheet prefilled with the stored client ID.
        assertEquals("AB1234", AuthActivityTest.field(Screens.sheet(), "Client ID / User ID (e.g. AB1234)").getText().toString());
        AuthActivityTest.field(Screens.sheet(), "API Key *").setText("kite-key-5555");
        Screens.tap(Screens.sheet(), "Save & Connect Zerodha Kite");
        Screens.waitForText(a, "ID: AB1234  •  Key: ****5555");
        // The old masked key is gone, so the update replaced the entry rather than adding a second
        // one.
        assertNull(Screens.find(a, "ID: AB1234  •  Key: ****9876"));

        Screens.click(a, "Remove");
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor("empty list", () -> Screens.visibleTexts(a).stream().anyMatch(t -> t.startsWith("No broker connected yet.")));
        assertNull(Screens.find(a, "LINKED"));
    }

    @Test
    public void serverNamesAreNormalisedOntoTheCatalogue() throws Exception {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        configure("angel-one", "ak-1234", "");
        configure("PAYTM", "pk-1234", "P1");
        BrokersActivity a = Robolectric.buildActivity(BrokersActivity.class).setup().get();
        Screens.waitForText(a, "angel-one");
        // Each card's parent holds its texts. A name stored lower-case with a hyphen still lights
        // its catalogue card with LINKED.
        assertEquals(java.util.Arrays.asList("Angel One", "LINKED"), Screens.visibleTexts((View) Screens.find(a, "Angel One").getParent()));
        assertEquals(java.util.Arrays.asList("PaytmMoney", "LINKED"), Screens.visibleTexts((View) Screens.find(a, "PaytmMoney").getParent()));
        // A catalogue broker that was never configured shows its name and no badge.
        assertEquals(java.util.Arrays.asList("Dhan"), Screens.visibleTexts((View) Screens.find(a, "Dhan").getParent()));
        // A broker stored without a client ID fails its test with the stand-in's reason.
        Screens.click(a, "Test");
        Screens.waitForToast("angel-one: Client ID missing, update the broker");
    }
}
