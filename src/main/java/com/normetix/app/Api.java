/*
 * Wraps all traffic to one backend, keeping the session in one SharedPreferences file and
 * successful GET bodies in a process-wide map. For a fixed set of path prefixes, those bodies are
 * also kept in a second preferences file. get() hands any cached body to the callback at once,
 * then revalidates on the shared thread pool unless the entry is under ten seconds old. PUT,
 * DELETE and most POSTs wipe both caches before sending. Each network call runs on a worker thread
 * and posts its result to the main looper, where a 401 on an authenticated request logs out and
 * opens the sign-in screen instead of reaching the callback. postStream reads server-sent events
 * line by line and maps each JSON event to a StreamListener method on the main thread.
 */
package com.normetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP client for the backend API.
 * In-memory response cache plus a disk copy for selected endpoints; gzip responses; SSE streaming.
 */
public final class Api {
    /** The backend's address; the system property "normetix.api" points runs and tests elsewhere. */
    public static final String BASE = System.getProperty("normetix.api", "https://backend.example/api");

    /**
     * Holds the session: token, user name, email, account mode and the ever-logged-in flag.
     */
    private static final String PREFS = "algomatix_app";
    /**
     * Kept apart from the session file so invalidateCache can drop every cached body without
     * touching the token; keys are "c:" plus the full request path, query included.
     */
    private static final String CACHE_PREFS = "algomatix_api_cache_v2";
    /**
     * Window after a network save in which get() serves the cached body without revalidating;
     * entries restored from disk carry savedAt 0, so they never count as fresh.
     */
    private static final long FRESH_MS = 10_000L;

    /**
     * Shared by plain requests and streams; an open SSE stream holds one of the twelve threads
     * until it ends, leaving fewer for ordinary calls.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(12);
    /**
     * Used to hand results and stream events to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Keyed by the exact path string, so "/x?a=1" and "/x?a=2" are separate entries; a concurrent
     * map because workers write while the main thread reads.
     */
    private static final ConcurrentHashMap<String, CacheEntry> MEM_CACHE = new ConcurrentHashMap<>();

    /**
     * raw is the response body text; savedAt is epoch milliseconds of the network save, or 0 when
     * loaded from disk.
     */
    private static final class CacheEntry {
        final String raw;
        final long savedAt;
        CacheEntry(String raw, long savedAt) { this.raw = raw; this.savedAt = savedAt; }
    }

    /**
     * code is -1 on a network failure, with raw holding the exception message; obj or arr is set
     * only when raw parses as a JSON object or array, otherwise both are null.
     */
    public interface Callback {
        void done(int code, JSONObject obj, JSONArray arr, String raw);
    }

    private Api() { }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences cachePrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null when no session has been saved or after logout.
     */
    public static String token(Context c) {
        return prefs(c).getString("access_token", null);
    }

    /**
     * An empty token counts as logged out, the same as a missing one.
     */
    public static boolean loggedIn(Context c) {
        String t = token(c);
        return t != null && !t.isEmpty();
    }

    public static boolean hasEverLoggedIn(Context c) {
        return prefs(c).getBoolean("has_ever_logged_in", false);
    }

    /**
     * Nothing here clears this flag; logout sets it to true as well.
     */
    public static void markHasLoggedIn(Context c) {
        prefs(c).edit().putBoolean("has_ever_logged_in", true).apply();
    }

    public static void saveSession(Context c, String token, String name, String email) {
        // Cached bodies are dropped before the new token is stored so responses fetched for a
        // previous account are not served to this one.
        invalidateCache(c);
        prefs(c).edit()
                .putString("access_token", token)
                .putString("user_name", name)
                .putString("email", email != null ? email : "")
                .putBoolean("has_ever_logged_in", true)
                .apply();
    }

    public static void updateUserName(Context c, String name) {
        prefs(c).edit().putString("user_name", name).apply();
    }

    public static String userName(Context c) {
        // Falls back to "Trader" when no name has been stored.
        return prefs(c).getString("user_name", "Trader");
    }

    public static String email(Context c) {
        return prefs(c).getString("email", "");
    }

    public static String accountMode(Context c) {
        return prefs(c).getString("account_mode", "LIVE");
    }

    public static void setAccountMode(Context c, String mode) {
        // Any value other than a case-insensitive "PAPER", null included, is stored as "LIVE".
        prefs(c).edit().putString("account_mode", "PAPER".equalsIgnoreCase(mode) ? "PAPER" : "LIVE").apply();
    }

    public static void logout(Context c) {
        // Account mode is kept across logout; only the token, name and email are removed.
        invalidateCache(c);
        prefs(c).edit()
                .remove("access_token")
                .remove("user_name")
                .remove("email")
                .putBoolean("has_ever_logged_in", true)
                .apply();
    }

    public static void invalidateCache(Context c) {
        MEM_CACHE.clear();
        // With a null context only the memory map is cleared, so disk entries survive and get()
        // will reload them.
        if (c != null) {
            cachePrefs(c).edit().clear().apply();
        }
    }

    /** Fetches the home screen endpoints in the background so their responses are cached. */
    public static void prefetchHome(Context c) {
        // Without a token the requests would go out unauthenticated, so nothing is fetched.
        if (!loggedIn(c)) return;
        Context app = c.getApplicationContext();
        String mode = accountMode(app);
        // Results are ignored; only the caching done inside request matters here.
        Callback noop = (code, obj, arr, raw) -> { };
        // getFresh skips reading the cache but still stores successful bodies, so a later get()
        // for the exact same path finds them; the strategies path embeds the mode, so each mode
        // has its own entry.
        getFresh(app, "/dashboard/stats", noop);
        getFresh(app, "/dashboard/charts?timeframe=1W", noop);
        getFresh(app, "/strategies/list?mode=" + mode, noop);
        getFresh(app, "/udf/ticker-quotes?symbols=RELIANCE.NS,HDFCBANK.NS,TCS.NS,INFY.NS,ICICIBANK.NS,SBIN.NS", noop);
        getFresh(app, "/dashboard/recent-trades?limit=5", noop);
    }

    /**
     * Prefix match, so the query string does not affect whether a body is written to disk, though
     * it is still part of the key.
     */
    private static boolean shouldPersistOnDisk(String path) {
        return path.startsWith("/dashboard/stats")
                || path.startsWith("/dashboard/charts")
                || path.startsWith("/dashboard/recent-trades")
                || path.startsWith("/strategies/list")
                || path.startsWith("/udf/ticker-quotes")
                || path.startsWith("/subscriptions/my")
                || path.startsWith("/strategies/ai/credits")
                || path.startsWith("/auth/me");
    }

    private static boolean isCacheableGet(String path) {
        // Search results are never read from or written to the cache; every other path is.
        return !path.startsWith("/strategies/search-scrip");
    }

    /**
     * GET that first delivers any cached body, then revalidates over the network
     * unless the cached entry is younger than FRESH_MS.
     */
    public static void get(Context c, String path, Callback cb) {
        Context app = c.getApplicationContext();
        if (!isCacheableGet(path)) {
            // No cached delivery and cacheableGet false, so this result is never stored.
            request(app, "GET", path, null, false, null, cb);
            return;
        }

        CacheEntry entry = MEM_CACHE.get(path);
        // Disk is consulted only on a memory miss; the loaded entry is promoted into memory with
        // savedAt 0, so revalidation always follows.
        if (entry == null && shouldPersistOnDisk(path)) {
            String disk = cachePrefs(app).getString("c:" + path, null);
            if (disk != null && !disk.isEmpty()) {
                entry = new CacheEntry(disk, 0L);
                MEM_CACHE.put(path, entry);
            }
        }

        String cachedRaw = null;
        if (entry != null && entry.raw != null && !entry.raw.isEmpty()) {
            cachedRaw = entry.raw;
            // The callback can therefore fire twice: here with code 200 and the cached body, and
            // again if the network returns a different body or a non-2xx code; on the main thread
            // this first call happens before get() returns.
            deliverParsed(200, cachedRaw, cb);
            // Example: saved 4000 ms ago gives 4000 < 10000 and no request is made; saved 12000 ms
            // ago falls through to the network.
            if (System.currentTimeMillis() - entry.savedAt < FRESH_MS) {
                return;
            }
        }

        // Passing the body already delivered lets the worker suppress a duplicate callback.
        request(app, "GET", path, null, true, cachedRaw, cb);
    }

    public static void getFresh(Context c, String path, Callback cb) {
        request(c.getApplicationContext(), "GET", path, null, isCacheableGet(path), null, cb);
    }

    public static void post(Context c, String path, JSONObject body, Callback cb) {
        // Login, backtests, AI generation and refinement, and broker connection tests leave the
        // caches intact; any other POST clears both before sending.
        if (!path.startsWith("/auth/login")
                && !path.startsWith("/strategies/backtest")
                && !path.startsWith("/strategies/ai/generate")
                && !path.startsWith("/strategies/ai/refine")
                && !path.startsWith("/strategies/ai/backtest")
                && !path.startsWith("/brokers/test-connection")) {
            invalidateCache(c);
        }
        request(c, "POST", path, body, false, null, cb);
    }

    public static void put(Context c, String path, JSONObject body, Callback cb) {
        // Every PUT and DELETE clears both caches before the request, whether or not it later
        // succeeds.
        invalidateCache(c);
        request(c, "PUT", path, body, false, null, cb);
    }

    public static void delete(Context c, String path, Callback cb) {
        invalidateCache(c);
        request(c, "DELETE", path, null, false, null, cb);
    }

    /**
     * A body that fails to parse still reaches the callback as raw text with obj and arr both
     * null.
     */
    private static void deliverParsed(int code, String raw, Callback cb) {
        JSONObject obj = null;
        JSONArray arr = null;
        try {
            String trim = raw.trim();
            if (trim.startsWith("{")) {
                obj = new JSONObject(trim);
            } else if (trim.startsWith("[")) {
                arr = new JSONArray(trim);
            }
        } catch (Exception ignored) {
        }
        final JSONObject fo = obj;
        final JSONArray fa = arr;
        // Runs the callback inline when already on the main thread, otherwise posts it there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb.done(code, fo, fa, raw);
        } else {
            MAIN.post(() -> cb.done(code, fo, fa, raw));
        }
    }

    /**
     * Public entry that never reads or writes the cache, for any HTTP method.
     */
    public static void request(Context c, String method, String path, JSONObject body, Callback cb) {
        request(c, method, path, body, false, null, cb);
    }

    private static void request(
        Context c,
        String method,
        String path,
        JSONObject body,
        boolean cacheableGet,
        String staleRaw,
        Callback cb
    ) {
        Context app = c.getApplicationContext();
        // The token is read on the caller's thread when the request is made; this captured value
        // is both sent and used below to decide whether a 401 means the session expired.
        String token = token(app);

        POOL.execute(() -> {
            HttpURLConnection conn = null;
            int code = -1;
            String text = "";
            try {
                // The path is appended as given, so it must begin with "/" and already be
                // URL-encoded.
                URL url = new URL(BASE + path);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(8000);
                // Substring match: AI, backtest and open-interest paths, including
                // "/strategies/ai/credits", get a 45 s read timeout, others 18 s.
                boolean slow = path.contains("/ai/") || path.contains("/backtest") || path.contains("/open-interest");
                conn.setReadTimeout(slow ? 45000 : 18000);
                conn.setRequestProperty("Accept", "application/json");
                // Because gzip is requested explicitly, HttpURLConnection no longer decompresses
                // on its own, which is why the stream is wrapped below.
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("Connection", "keep-alive");
                if (body != null) {
                    conn.setRequestProperty("Content-Type", "application/json");
                }
                if (token != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    // Fixed-length mode sends a Content-Length header and streams the bytes
                    // without buffering them again.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bytes);
                    }
                }
                code = conn.getResponseCode();
                // Error bodies come from the error stream, which can be null; text then stays
                // empty.
                InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (is != null) {
                    InputStream wrapped = is;
                    String enc = conn.getContentEncoding();
                    if (enc != null && enc.toLowerCase(Locale.US).contains("gzip")) {
                        wrapped = new GZIPInputStream(is);
                    }
                    // Closing the reader closes the underlying stream, which lets the connection
                    // be reused under keep-alive.
                    try (java.io.BufferedReader br = new java.io.BufferedReader(
                            new java.io.InputStreamReader(wrapped, StandardCharsets.UTF_8), 8192)) {
                        StringBuilder sb = new StringBuilder(512);
                        char[] buf = new char[4096];
                        int n;
                        while ((n = br.read(buf)) != -1) {
                            sb.append(buf, 0, n);
                        }
                        text = sb.toString();
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a timeout, DNS failure or bad gzip data, becomes code -1
                // even if a status was already read; the text is "null" when the exception has no
                // message.
                text = String.valueOf(e.getMessage());
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
                code = -1;
            } catch (Error err) {
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
                // An Error is rethrown after disconnecting, so no callback is delivered for it.
                throw err;
            }
            // Only non-empty 2xx bodies are stored, so a failed call never overwrites a good
            // entry; the new savedAt makes the next ten seconds of get() calls skip the network.
            if (cacheableGet && code >= 200 && code < 300 && !text.isEmpty()) {
                MEM_CACHE.put(path, new CacheEntry(text, System.currentTimeMillis()));
                if (shouldPersistOnDisk(path)) {
                    cachePrefs(app).edit().putString("c:" + path, text).apply();
                }
            }

            // A cached body was already delivered: skip if unchanged or if the network failed.
            if (staleRaw != null && code >= 200 && code < 300 && text.equals(staleRaw)) {
                return;
            }
            // A non-2xx status still passes, so a caller that already saw cached data gets a
            // second call carrying the error code.
            if (staleRaw != null && code == -1) {
                return;
            }

            final int fcode = code;
            final JSONObject fobj;
            final JSONArray farr;
            JSONObject tmpObj = null;
            JSONArray tmpArr = null;
            try {
                String trim = text.trim();
                if (trim.startsWith("{")) {
                    tmpObj = new JSONObject(trim);
                } else if (trim.startsWith("[")) {
                    tmpArr = new JSONArray(trim);
                }
            } catch (Exception ignored) {
            }
            fobj = tmpObj;
            farr = tmpArr;
            final String ftext = text;
            MAIN.post(() -> {
                // A 401 counts as an expired session only when a token was sent and the path is
                // not login; the callback is then never called, while a failed login still reaches
                // it.
                if (fcode == 401 && token != null && !path.startsWith("/auth/login")) {
                    logout(app);
                    Ui.toast(app, "Session expired. Please sign in.");
                    android.content.Intent i = new android.content.Intent(app, AuthActivity.class);
                    // Starts the sign-in screen in a new task and clears the existing back stack.
                    i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(i);
                    return;
                }
                cb.done(fcode, fobj, farr, ftext);
            });
        });
    }

    /**
     * Every method runs on the main thread; onPhase and onDelta may repeat, and a stream ends with
     * at most one call to onDone or onError.
     */
    public interface StreamListener {
        void onPhase(String label);
        void onDelta(String text);
        void onDone(JSONObject result);
        void onError(int code, String message);
    }

    public static void postStream(Context c, String path, JSONObject body, StreamListener listener) {
        Context app = c.getApplicationContext();
        String token = token(app);
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            int code = -1;
            boolean delivered = false;
            try {
                conn = (HttpURLConnection) new URL(BASE + path).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                // The read timeout applies to each wait for data, so a stream with no event or
                // line for 35 s fails with a timeout.
                conn.setReadTimeout(35000);
                conn.setRequestProperty("Accept", "text/event-stream");
                // Asking for an uncompressed response lets each event line be read as soon as it
                // arrives.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Content-Type", "application/json");
                if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    conn.setDoOutput(true);
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bytes);
                        os.flush();
                    }
                }
                code = conn.getResponseCode();
                // Error bodies are joined without line breaks and reported with the HTTP status.
                if (code >= 400) {
                    String err = "";
                    try (InputStream es = conn.getErrorStream()) {
                        if (es != null) {
                            java.io.BufferedReader er = new java.io.BufferedReader(
                                new java.io.InputStreamReader(es, StandardCharsets.UTF_8));
                            StringBuilder esb = new StringBuilder();
                            String eline;
                            while ((eline = er.readLine()) != null) esb.append(eline);
                            err = esb.toString();
                        }
                    } catch (Exception ignored) {}
                    final int fcode = code;
                    final String ferr = err;
                    MAIN.post(() -> listener.onError(fcode, ferr));
                    return;
                }
                // Server-sent events: each "data:" line carries a JSON event.
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 256)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!line.startsWith("data:")) continue;
                        // Example: "data: {"type":"delta","text":"Hi"}" becomes the payload
                        // {"type":"delta","text":"Hi"}, which leads to onDelta("Hi").
                        final String payload = line.substring(5).trim();
                        // Blank payloads and "[DONE]" sentinels are skipped rather than treated as
                        // the end of the stream.
                        if (payload.isEmpty() || "[DONE]".equals(payload)) continue;
                        try {
                            // Payloads that are not valid JSON, and events of unknown type, are
                            // dropped silently.
                            JSONObject ev = new JSONObject(payload);
                            final String type = ev.optString("type", "");
                            if ("phase".equals(type)) {
                                final String label = ev.optString("label", "");
                                if (!label.isEmpty()) MAIN.post(() -> listener.onPhase(label));
                            } else if ("delta".equals(type)) {
                                final String t = ev.optString("text", "");
                                if (!t.isEmpty()) MAIN.post(() -> listener.onDelta(t));
                            } else if ("done".equals(type)) {
                                delivered = true;
                                // onDone receives the whole event object, and reading stops here,
                                // leaving any later lines unread.
                                MAIN.post(() -> listener.onDone(ev));
                                return;
                            } else if ("error".equals(type)) {
                                delivered = true;
                                final String msg = ev.optString("message", "Stream error");
                                // Error events are reported as 500 whatever the HTTP status was.
                                MAIN.post(() -> listener.onError(500, msg));
                                return;
                            }
                        } catch (Exception ignored) {}
                    }
                }
                // Reaching end of stream without a done or error event reports the successful HTTP
                // status with a closed-stream message.
                if (!delivered) {
                    final int fc = code;
                    MAIN.post(() -> listener.onError(fc, "Stream closed unexpectedly"));
                }
            } catch (Exception e) {
                // Failures after a terminal event has been posted are not reported; code stays -1
                // if the failure came before a status was read.
                if (!delivered) {
                    final String msg = String.valueOf(e.getMessage());
                    final int fc = code;
                    MAIN.post(() -> listener.onError(fc, msg));
                }
            } finally {
                if (conn != null) { try { conn.disconnect(); } catch (Exception ignored) {} }
            }
        });
    }

    /**
     * Example: {"detail":[{"msg":"field required"}]} gives "field required"; a string detail is
     * returned as is, and anything else, including a parse error, gives fallback.
     */
    public static String errorMessage(int code, JSONObject obj, String fallback) {
        // Code -1 means the request never completed, so a fixed network message is returned
        // whatever obj holds.
        if (code == -1) return "No internet connection. Please check your network.";
        try {
            if (obj != null && obj.has("detail")) {
                Object d = obj.get("detail");
                if (d instanceof String) return (String) d;
                if (d instanceof JSONArray && ((JSONArray) d).length() > 0) {
                    JSONObject item = ((JSONArray) d).optJSONObject(0);
                    if (item != null && item.has("msg")) return item.getString("msg");
                }
            }
        } catch (Exception ignored) { }
        return fallback;
    }
}
