/*
 * Checks OrdersActivity's summary and paging against fills that the test backend creates by
 * pausing and resuming a three-scrip strategy. The expected net P&L, win/loss counts and newest
 * fill are computed from u.fills before the activity opens, and then found as texts on screen. The
 * first test also swaps the /trades/ route for one that fails, to show that a failed load-more
 * leaves the list unchanged and can be retried. The @After hook restores the routes whatever
 * happens.
 */
package com.normetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/** J18: Orders sums the user's fills and lists them newest first, 20 a page. */
@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    /**
     * Runs after every test, so a route swapped by a test that fails midway never reaches the next
     * one.
     */
    @After public void putRoutesBack() { TestBackend.putRoutesBack(); }

    /**
     * Each order row has exactly one text starting "Qty ", so counting those counts rows.
     */
    private static long rows(OrdersActivity a) {
        return Screens.visibleTexts(a).stream().filter(s -> s.startsWith("Qty ")).count();
    }

    @Test
    public void summaryRowsAndLoadMore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Backend.User u = TestBackend.signIn(app);
        Backend b = TestBackend.get();
        JSONObject s = b.saveStrategy(u, HomeDashboardTest.strategy("Three Scrips", "RELIANCE,TCS,INFY", "BUY", 4), "LIVE");
        for (int i = 0; i < 4; i++) {
            Thread.sleep(300);
            b.setRunning(u, s, false);
            b.setRunning(u, s, true);
        }
        // 4 closed rounds per scrip (24 fills) and 3 fills still open: 27 orders.
        double net = 0;
        int won = 0, lost = 0;
        // The fills are read while holding u's monitor, and a pnl of exactly zero counts as
        // neither a win nor a loss.
        synchronized (u) {
            for (JSONObject f : u.fills) {
                net += f.optDouble("pnl");
                if (f.optDouble("pnl") > 0) won++;
                if (f.optDouble("pnl") < 0) lost++;
            }
        }
        JSONObject newest;
        // The last fill in the list is the newest, which must be the first row on screen.
        synchronized (u) { newest = u.fills.get(u.fills.size() - 1); }

        OrdersActivity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        Screens.waitForText(a, "27");
        // The net is rounded to two decimals before formatting, so 123.456 must appear as the text
        // for 123.46.
        assertNotNull(Screens.find(a, Ui.inrSigned(Math.round(net * 100) / 100.0)));
        assertNotNull(Screens.find(a, won + " / " + lost));
        // Only the first page of 20 of the 27 orders is shown at first.
        assertEquals(20, rows(a));
        List<String> t = Screens.visibleTexts(a);
        // Newest first: the last opening fill, with its side, quantity, time and price.
        int first = t.indexOf("Qty 4  •  " + Ui.niceTime(newest.optString("executed_at")));
        assertEquals(newest.optString("symbol"), t.get(first - 2));
        assertEquals("BUY", t.get(first - 1));
        assertEquals("@ " + Ui.inr(newest.optDouble("price")), t.get(first + 2));

        // A load-more that fails (a gateway's page, not JSON) is asked again by the next tap.
        CountDownLatch failed = new CountDownLatch(1);
        // The replacement handler runs off the main thread, so the latch is what tells the test
        // the failing page was actually requested.
        TestBackend.swap("/trades/", old -> r -> {
            byte[] page = "<html>Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            failed.countDown();
            return new Backend.Reply(502, "text/html", page.length, out -> out.write(page));
        });
        Screens.click(a, "Load more");
        assertTrue(failed.await(15, TimeUnit.SECONDS));
        Screens.settle();
        // After the failed page the list still has 20 rows, and Load more is still there to be
        // tapped again.
        assertEquals(20, rows(a));
        TestBackend.putRoutesBack();
        Screens.click(a, "Load more");
        Screens.waitFor("page 2", () -> rows(a) == 27);
        // The second page adds the remaining 7 orders, and the button disappears once nothing more
        // is left.
        assertNull(Screens.find(a, "Load more"));
    }

    @Test
    public void newAccountHasNoOrdersAndNoLoadMore() {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        OrdersActivity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        Screens.waitForText(a, "No orders yet.");
        assertEquals(List.of("+₹0.00", "0", "0 / 0"), List.of(after(a, "Net P&L"), after(a, "Orders"), after(a, "Win / Loss")));
        assertNull(Screens.find(a, "Load more"));
    }

    private static String after(OrdersActivity a, String label) {
        List<String> t = Screens.visibleTexts(a);
        // lastIndexOf takes the summary's own occurrence of the label when the same text also
        // appears earlier on screen.
        return t.get(t.lastIndexOf(label) + 1);
    }
}
