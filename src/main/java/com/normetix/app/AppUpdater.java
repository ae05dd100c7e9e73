/*
 * Checks a remote JSON file for a version code newer than the installed one, offers the update in
 * a bottom sheet, then downloads the APK into the cache directory and hands it to the system
 * installer. check fetches on a background thread and posts every view change back to the main
 * looper; the sheet's update button starts downloadAndInstall, which on success posts
 * triggerApkInstall. Because POOL has one thread, a version check and a download never overlap but
 * run in the order they were submitted. When the install or the settings screen cannot be opened,
 * openInBrowser gets the APK URL instead.
 */
package com.normetix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * In-app updater. Fetches the version JSON, downloads the APK
 * and triggers the install.
 */
public final class AppUpdater {

    /**
     * Read once at class load; a system property with this key replaces the default endpoint, and
     * check appends its query string to whichever value is used.
     */
    private static final String VERSION_URL = System.getProperty("normetix.update", "https://updates.example/app-version.json");
    /**
     * One worker shared by checks and downloads, so a download queued during a running check waits
     * for it to finish.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    /**
     * All view and dialog changes in this class are posted through this handler so they run on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Static, so it lasts for the process rather than one activity; only automatic checks read it,
     * while a user-initiated check always runs and also sets it.
     */
    private static boolean checkedThisLaunch = false;

    private AppUpdater() {}

    public static void check(final Activity activity, final boolean userInitiated) {
        if (activity == null || activity.isFinishing()) return;
        // With userInitiated false the check is silent: failures, non-200 replies and the
        // up-to-date case post nothing, and only an available update shows the sheet.
        if (!userInitiated && checkedThisLaunch) return;
        checkedThisLaunch = true;

        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The timestamp makes each request URL unique, which, together with the disabled
                // cache and the no-cache header, keeps an intermediate cache from serving a stale
                // version file.
                URL url = new URL(VERSION_URL + "?t=" + System.currentTimeMillis());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(12_000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");

                if (conn.getResponseCode() != 200) {
                    if (userInitiated) MAIN.post(() ->
                        Ui.toast(activity, "Couldn't check for updates right now."));
                    return;
                }

                BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                // Lines are joined without separators, which JSON tolerates because newlines there
                // are only whitespace.
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                JSONObject json = new JSONObject(sb.toString());
                // A missing or non-numeric versionCode becomes 0, which is not greater than any
                // positive installed code, so a malformed file offers no update; a missing apkUrl
                // falls back to the fixed release URL.
                int remoteCode = json.optInt("versionCode", 0);
                String remoteName = json.optString("versionName", "");
                String apkUrl = json.optString("apkUrl", "https://updates.example/app-release.apk");
                String notes = json.optString("notes", "Performance improvements and new features.");

                int localCode = currentVersionCode(activity);
                // Strictly greater: remote 42 against local 42 shows nothing, and an apkUrl
                // present but empty also suppresses the offer.
                if (remoteCode > localCode && !apkUrl.isEmpty()) {
                    MAIN.post(() -> {
                        // The activity may have finished while the request was in flight, and a
                        // dialog cannot be shown on a destroyed activity, so the state is checked
                        // again on the main thread.
                        if (!activity.isFinishing() && !activity.isDestroyed())
                            showUpdateSheet(activity, remoteName, notes, apkUrl);
                    });
                } else if (userInitiated) {
                    MAIN.post(() -> Ui.toast(activity, "You're on the latest version (v" + BuildConfigVersion.NAME + ")"));
                }
            } catch (Exception e) {
                if (userInitiated) MAIN.post(() ->
                    Ui.toast(activity, "Unable to reach update server."));
            } finally {
                // Runs on every exit path, including the early return after a non-200 status.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * On API 28 and later the long version code is cast to int, keeping only its low 32 bits; if
     * the package lookup throws, the compiled-in BuildConfigVersion.CODE is compared instead.
     */
    private static int currentVersionCode(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return BuildConfigVersion.CODE; }
    }

    /**
     * The progress section starts hidden and appears only once a download begins; the click
     * handlers capture these local views so downloadAndInstall can update and restore them later.
     */
    private static void showUpdateSheet(Activity activity,
            String version, String notes, String apkUrl) {

        LinearLayout root = Ui.vbox(activity);

        // Header
        LinearLayout header = Ui.hbox(activity);
        TextView title = Ui.displayText(activity, "Update Available", 19.5f, 0xFFF7F9FC, true);
        // Zero width with weight 1 lets the title take all the space the badge leaves.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(Ui.badge(activity, "v" + version, 0xFF3B82F6));
        root.addView(header);

        TextView sub = Ui.text(activity,
            "A new version of Algomatix AI is ready. "
            + "Updates install in-place without losing your login.",
            12.5f, 0xFF8893A8, false);
        sub.setLineSpacing(0, 1.25f);
        root.addView(sub, Ui.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 12));

        // Release notes
        LinearLayout notesBox = Ui.vbox(activity);
        notesBox.setBackground(Ui.rounded(activity, 0xFF1B2230, 12));
        notesBox.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                             Ui.dp(activity, 14), Ui.dp(activity, 12));
        notesBox.addView(Ui.text(activity, "WHAT'S NEW", 10f, 0xFF5A657A, true));
        TextView notesTv = Ui.text(activity, notes, 13f, 0xFFCBD3E1, false);
        notesTv.setLineSpacing(0, 1.25f);
        notesBox.addView(notesTv, Ui.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
        root.addView(notesBox, Ui.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));

        // Progress (hidden initially)
        LinearLayout progBox = Ui.vbox(activity);
        progBox.setVisibility(View.GONE);
        TextView progLabel = Ui.text(activity, "Downloading update… 0%", 12.5f, 0xFF38BDF8, true);
        // The horizontal style gives a determinate bar; a max of 100 matches the percentage
        // computed in downloadAndInstall.
        ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setProgress(0);
        progBox.addView(progLabel);
        progBox.addView(pb, Ui.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 10), 0, 6, 0, 14));
        root.addView(progBox);

        // Buttons
        LinearLayout btnRow = Ui.hbox(activity);
        TextView btnLater = Ui.ghostButton(activity, "Later", 0xFF8893A8);
        TextView btnUpdate = Ui.primaryButton(activity, "Update Now");
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
        lp1.rightMargin = Ui.dp(activity, 8);
        btnRow.addView(btnLater, lp1);
        // Weights 0.9 and 1.4 split the row, giving the update button about 61% (1.4 / 2.3) and
        // Later about 39%, before the margin.
        btnRow.addView(btnUpdate, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
        root.addView(btnRow);

        BottomSheetDialog sheet = Ui.bottomSheet(activity, root);

        btnLater.setOnClickListener(v -> { Ui.haptic(v); sheet.dismiss(); });

        btnUpdate.setOnClickListener(v -> {
            Ui.haptic(v);
            // From API 26 the per-app install-unknown-apps permission is required; without it the
            // tap only opens that settings page and returns, so the user must tap again after
            // granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    Ui.toast(activity, "Allow \"Install unknown apps\" for Algomatix AI, then tap Update Now again.");
                    try {
                        activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e2) { openInBrowser(activity, apkUrl); }
                    return;
                }
            }
            // Locks the sheet and both buttons so the download cannot be dismissed or started
            // twice; the failure path in downloadAndInstall reverses each of these changes.
            sheet.setCancelable(false);
            btnLater.setEnabled(false); btnLater.setAlpha(0.45f);
            btnUpdate.setEnabled(false); btnUpdate.setAlpha(0.65f);
            btnUpdate.setText("Downloading…");
            progBox.setVisibility(View.VISIBLE);
            downloadAndInstall(activity, apkUrl, pb, progLabel, sheet, btnLater, btnUpdate);
        });

        sheet.show();
    }

    private static void downloadAndInstall(Activity activity, String apkUrl,
            ProgressBar pb, TextView label,
            BottomSheetDialog sheet, TextView btnLater, TextView btnUpdate) {

        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // A fixed file name in the app's cache; any earlier copy is deleted before the new
                // download is written.
                File dir = new File(activity.getCacheDir(), "updates");
                if (!dir.exists()) dir.mkdirs();
                File apk = new File(dir, "NormeTix-update.apk");
                if (apk.exists()) apk.delete();

                URL url = new URL(apkUrl + "?t=" + System.currentTimeMillis());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(60_000);
                conn.setInstanceFollowRedirects(true);

                int code = conn.getResponseCode();
                if (code != 200) throw new Exception("HTTP " + code);

                // The length is -1 when the server sends none; the file is still written, but no
                // progress is posted and the bar stays at 0%.
                long total = conn.getContentLengthLong();
                InputStream in = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(apk);
                byte[] buf = new byte[16 * 1024];
                long received = 0;
                int read, lastPct = -1;

                while ((read = in.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                    received += read;
                    if (total > 0) {
                        // Multiplying before dividing keeps precision in long arithmetic:
                        // 5,242,880 of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25. The
                        // clamp covers a body longer than announced.
                        int pct = (int) Math.min(100, received * 100L / total);
                        // Posting only when the whole percentage changes caps main-thread updates
                        // at 101 per download instead of one per 16 KB chunk.
                        if (pct != lastPct) {
                            lastPct = pct;
                            final int fp = pct;
                            // Values are copied into finals because the lambda runs later on the
                            // main thread; 1,048,576 bytes make one MB.
                            final double mb = received / 1_048_576.0;
                            final double tmb = total / 1_048_576.0;
                            MAIN.post(() -> {
                                pb.setProgress(fp);
                                label.setText(String.format(
                                    Locale.US,
                                    "Downloading update… %d%% (%.1f / %.1f MB)",
                                    fp, mb, tmb));
                            });
                        }
                    }
                }
                fos.flush(); fos.close(); in.close();

                // The install is started only after the file has been fully written and closed.
                MAIN.post(() -> {
                    sheet.dismiss();
                    triggerApkInstall(activity, apk, apkUrl);
                });

            } catch (Exception e) {
                // Any failure, including the non-200 status thrown above, re-enables the sheet and
                // relabels the button; tapping it again passes through the same handler and starts
                // a fresh download.
                MAIN.post(() -> {
                    sheet.setCancelable(true);
                    btnLater.setEnabled(true); btnLater.setAlpha(1f);
                    btnUpdate.setEnabled(true); btnUpdate.setAlpha(1f);
                    btnUpdate.setText("Retry Update");
                    label.setText("Download failed. Tap Retry Update.");
                    label.setTextColor(0xFFFF3B5C);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * The authority must name a FileProvider whose paths include the cache's updates folder, or
     * getUriForFile throws and the fallback URL opens in the browser; the read grant lets the
     * installer open the content URI.
     */
    private static void triggerApkInstall(Activity activity, File apk, String fallback) {
        try {
            Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(i);
        } catch (Exception e) {
            Ui.toast(activity, "Opening update link…");
            openInBrowser(activity, fallback);
        }
    }

    private static void openInBrowser(Activity a, String url) {
        // Failures are swallowed, so when no activity can handle the URL nothing happens.
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { }
    }
}
