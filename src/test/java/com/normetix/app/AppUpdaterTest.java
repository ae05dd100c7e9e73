/*
 * Exercises the in-app updater against TestBackend's update endpoint: the manual check from More,
 * the silent check at launch, version comparison and an unreachable server. checkFromMore is
 * shared setup that clears earlier dialogs before tapping, so only the manual check's sheet is
 * seen. The download test walks through the two taps of Update Now. Without install permission,
 * the first tap opens settings. With permission, the second tap downloads with progress and starts
 * the package installer on the saved file.
 */
package com.normetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import backend.Backend;

/** J17: "Check for Updates" in More against the update stand-in; the sheet, download and install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    /** Main tabs, More tab open, "Check for Updates" tapped. */
    static MainActivity checkFromMore() {
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(a, "More");
        ShadowDialog.reset(); // a sheet from the once-per-launch silent check doesn't count here
        Screens.click(a, "Check for Updates");
        // showedToast looks through every toast shown, so this passes even if the answer's toast
        // has already followed.
        assertTrue(ShadowToast.showedToast("Checking for updates…")); // the answer's toast may already follow it
        return a;
    }

    @Test
    public void sheetSettingsThenDownloadAndInstall() throws Exception {
        MainActivity a = checkFromMore();
        Screens.waitFor("update sheet", () -> ShadowDialog.getLatestDialog() != null);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = Screens.visibleTexts(sheet);
        assertTrue(texts.toString(), texts.contains("Update Available") && texts.contains("v3.1.0"));

        Screens.tap(sheet, "Update Now"); // no install permission yet
        // Without permission to install packages, the first tap opens this app's settings page
        // instead of downloading.
        Intent settings = Screens.nextStarted(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.normetix.app", settings.getDataString());

        // Grants the permission so the next tap goes ahead with the download.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        ProgressBar bar = Screens.first(sheet, ProgressBar.class);
        TextView label = (TextView) ((ViewGroup) bar.getParent()).getChildAt(0); // the download may finish before a look
        assertEquals("Downloading update… 0%", label.getText().toString());
        Screens.tap(sheet, "Update Now");
        Screens.waitFor("install", () -> shadowOf(a).peekNextStartedActivity() != null);
        // The install activity only starts after the label has reached 100%.
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Downloading update… 100%"));
        Intent install = Screens.nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider for the cached file, not a
        // file path.
        assertEquals("content://com.normetix.app.fileprovider/updates/NormeTix-update.apk", install.getDataString());
        File apk = new File(a.getCacheDir(), "updates/NormeTix-update.apk");
        // The saved file must match the APK in Backend.DATA byte for byte.
        assertArrayEquals(Files.readAllBytes(Backend.DATA.resolve("normetix-3.1.0.apk")), Files.readAllBytes(apk.toPath()));
    }

    /** The silent check when the main tabs start (once per launch) offers the update too. */
    @Test
    public void launchCheckOffersTheUpdate() throws Exception {
        // Resets the static once-per-launch flag so the silent check runs here even if an earlier
        // test already set it.
        java.lang.reflect.Field once = AppUpdater.class.getDeclaredField("checkedThisLaunch");
        once.setAccessible(true);
        once.set(null, false);
        TestBackend.signIn(RuntimeEnvironment.getApplication());
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        Screens.waitFor("update sheet", () -> ShadowDialog.getLatestDialog() != null
                && Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Update Available"));
    }

    /** An update is offered only for a higher versionCode: the same code (21) reads as latest. */
    @Test
    public void sameVersionCodeIsLatest() {
        // Makes the installed version code 21, the same as the offered one, so the check reports
        // the latest version and shows no sheet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.normetix.app").setLongVersionCode(21);
        checkFromMore();
        Screens.waitForToast("You're on the latest version (v3.0.9)");
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServer() throws Exception {
        int closed;
        // Binds a free port and closes it at once, leaving a port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        ProxySelector before = ProxySelector.getDefault();
        // The update address is routed through a port nobody listens on, so it can't be reached.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Only paths under /updates go through the dead proxy. Every other request
                // connects directly and is unaffected.
                return Collections.singletonList(uri.getPath().startsWith("/updates") ? new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", closed)) : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            checkFromMore();
            Screens.waitForToast("Unable to reach update server.");
        } finally {
            // Restores the JVM-wide selector so later tests connect normally.
            ProxySelector.setDefault(before);
        }
    }
}
