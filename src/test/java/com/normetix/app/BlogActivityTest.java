/*
 * Loads BlogActivity for a signed-in user, checks that the list shows TestBackend's posts,
 * including one without an excerpt, then opens a card and reads the post in the reader dialog.
 */
package com.normetix.app;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J23: the blog lists the stand-in's posts; a card opens the reader with its HTML body. */
@RunWith(RobolectricTestRunner.class)
public class BlogActivityTest {

    @Test
    public void listAndReader() {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        BlogActivity a = Robolectric.buildActivity(BlogActivity.class).setup().get();
        // Waiting for one title ensures the list has been filled before the other texts are read.
        Screens.waitForText(a, "Reading Open Interest Build-ups");
        List<String> texts = Screens.visibleTexts(a);
        assertTrue(texts.contains("Position Sizing for Algo Traders"));
        // A post without an excerpt shows its content's text instead.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("A 9/21 EMA crossover catches trends")));

        Screens.click(a, "Reading Open Interest Build-ups");
        // The reader is a dialog, so its texts come from the latest dialog's window rather than
        // from the activity.
        View reader = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> sheet = Screens.visibleTexts(reader);
        // The meta line joins the post's date and view count with a bullet. Passing the list as
        // the message shows every text if the check fails.
        assertTrue(sheet.toString(), sheet.contains("2025-01-18  •  1284 views"));
        assertTrue(sheet.stream().anyMatch(t -> t.startsWith("When price rises and open interest rises, new longs are being built.")));
    }
}
