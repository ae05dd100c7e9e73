/*
 * Backend stand-in (stubs/): the app's real backend can't be had here, so this small server on the
 * JDK's HTTP server answers the calls that shared/api-contract.md lists, from state it keeps in
 * memory: users, their tokens and each user's own data. Every answer is computed from what the app
 * sent. Sign-in is a plain stand-in (a random token per sign-in) and billing answers unpaid.
 * Run alone: java backend.Backend [port]; tests start it in-process.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    /** The stand-in's data files (instruments, blog posts, the update's version file). */
    public static final Path DATA = Paths.get(System.getProperty("normetix.stubs", "stubs"), "data");
    public static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

    /** Answers one call: a JSONObject, JSONArray or Reply, or throws Fail. */
    public interface Route { Object handle(Req r) throws Exception; }

    /** A non-2xx answer, sent as {"detail": text}. */
    public static final class Fail extends RuntimeException {
        final int code;
        public Fail(int code, String detail) { super(detail); this.code = code; }
    }

    /** A reply that is not plain JSON: a status code, a content type and a body writer. */
    public static final class Reply {
        public interface Body { void write(OutputStream out) throws IOException; }
        final int code; final String type; final long length; final Body body;
        /** length -1 streams the body in chunks (server-sent events). */
        public Reply(int code, String type, long length, Body body) {
            this.code = code; this.type = type; this.length = length; this.body = body;
        }
    }

    public static final class Req {
        public final String method, path;
        public final Map<String, String> query;
        public final JSONObject body;
        public final User user;
        /** The {name} parts of the route's pattern, in order. */
        public final List<String> params;

        Req(String method, String path, Map<String, String> query, JSONObject body, User user, List<String> params) {
            this.method = method; this.path = path; this.query = query; this.body = body; this.user = user; this.params = params;
        }

        public String q(String key, String def) { String v = query.get(key); return v == null || v.isEmpty() ? def : v; }
    }

    /** One account and everything the stand-in keeps for it. */
    public static final class User {
        public final int id;
        public final String email, addedDate;
        public volatile String name, password, mobile;
        /** Strategies as saved (create/update body plus id, mode, is_active, is_draft), oldest first. */
        public final List<JSONObject> strategies = new ArrayList<>();
        /** Executions, oldest first: {id, strategy_id, strategy_name, symbol, trade_type, quantity, price, pnl, status, mode, executed_at, ts}. */
        public final List<JSONObject> fills = new ArrayList<>();
        /** Settings objects by name (notifications, trading, risk, ...). */
        public final Map<String, JSONObject> settings = new ConcurrentHashMap<>();

        User(int id, String name, String email, String password) {
            this.id = id; this.name = name; this.email = email; this.password = password;
            this.addedDate = isoTime(System.currentTimeMillis());
        }
    }

    private static final class Entry {
        final String method; final Pattern pattern; final boolean open; final Route route;
        Entry(String method, Pattern pattern, boolean open, Route route) {
            this.method = method; this.pattern = pattern; this.open = open; this.route = route;
        }
    }

    private final HttpServer server;
    private final List<Entry> routes = new ArrayList<>();
    public final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private int nextUserId = 1, nextId = 1;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        server.createContext("/api", this::serve);
        AuthRoutes.register(this);
        MarketRoutes.register(this);
        StrategyRoutes.register(this);
        DashboardRoutes.register(this);
        AiRoutes.register(this);
        ExtraRoutes.register(this);
        UpdateServer.register(this, server);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("backend stand-in on http://127.0.0.1:" + b.port() + "/api");
    }

    /** A route that needs a signed-in user. Pattern parts in braces ("/strategies/{id}") are params. */
    public void on(String method, String pattern, Route r) { add(method, pattern, false, r); }

    /** A route that anyone may call. */
    public void open(String method, String pattern, Route r) { add(method, pattern, true, r); }

    private synchronized void add(String method, String pattern, boolean open, Route r) {
        routes.add(new Entry(method, Pattern.compile(pattern.replaceAll("\\{[a-z_]+}", "([^/]+)")), open, r));
    }

    public synchronized int newId() { return nextId++; }

    public synchronized User register(String name, String email, String password) {
        String key = email.trim().toLowerCase(Locale.US);
        if (usersByEmail.containsKey(key)) throw new Fail(400, "Email already registered");
        User u = new User(nextUserId++, name, key, password);
        usersByEmail.put(key, u);
        return u;
    }

    /** A fresh random token for the user. */
    public String issueToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u);
        return t;
    }

    public static String isoTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(IST);
        return f.format(new Date(ms));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().substring("/api".length());
            Map<String, String> query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) query.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            Object out = dispatch(method, path, query, body, ex.getRequestHeaders().getFirst("Authorization"));
            if (out instanceof Reply) {
                Reply r = (Reply) out;
                ex.getResponseHeaders().set("Content-Type", r.type);
                ex.sendResponseHeaders(r.code, r.length < 0 ? 0 : r.length);
                try (OutputStream os = ex.getResponseBody()) { r.body.write(os); }
            } else {
                send(ex, 200, out == null ? new JSONObject() : out);
            }
        } catch (Fail f) {
            send(ex, f.code, detail(f.getMessage()));
        } catch (Exception e) {
            send(ex, 500, detail("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private Object dispatch(String method, String path, Map<String, String> query, JSONObject body, String auth) throws Exception {
        boolean pathKnown = false;
        for (Entry e : routes) {
            Matcher m = e.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!e.method.equals(method)) continue;
            User user = null;
            if (!e.open) {
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
                user = token == null ? null : tokens.get(token);
                if (user == null) throw new Fail(401, token == null ? "Not authenticated" : "Invalid or expired token");
            }
            List<String> params = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) params.add(decode(m.group(i)));
            return e.route.handle(new Req(method, path, query, body, user, params));
        }
        throw new Fail(pathKnown ? 405 : 404, pathKnown ? "Method Not Allowed" : "Not Found");
    }

    private static JSONObject detail(String text) {
        try { return new JSONObject().put("detail", text); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    // ─── Strategies and their fills: shared by the strategy, dashboard and AI routes ───

    /** The plain symbols of a strategy's scrips (a JSON array or a comma list). */
    public static List<String> symbols(JSONObject s) {
        List<String> out = new ArrayList<>();
        Object scripts = s.opt("scripts");
        if (scripts instanceof JSONArray) {
            JSONArray a = (JSONArray) scripts;
            for (int i = 0; i < a.length(); i++) if (!a.optString(i).isBlank()) out.add(Market.clean(a.optString(i)));
        } else if (scripts != null) {
            for (String p : scripts.toString().split(",")) if (!p.isBlank()) out.add(Market.clean(p));
        }
        return out;
    }

    public static JSONObject findStrategy(User u, int id) throws JSONException {
        synchronized (u) {
            for (JSONObject s : u.strategies) if (s.optInt("id") == id) return s;
        }
        throw new Fail(404, "Strategy not found");
    }

    /** Stores a strategy in a mode (LIVE, PAPER or DRAFTS); one saved active starts running. */
    public JSONObject saveStrategy(User u, JSONObject fields, String mode) throws JSONException {
        JSONObject s = new JSONObject(fields.toString());
        s.put("id", newId());
        s.put("mode", mode);
        s.put("is_draft", "DRAFTS".equals(mode));
        boolean active = !"DRAFTS".equals(mode) && fields.optBoolean("is_active", false);
        s.put("is_active", false);
        s.put("created_at", isoTime(System.currentTimeMillis()));
        synchronized (u) { u.strategies.add(s); }
        if (active) setRunning(u, s, true);
        return s;
    }

    /**
     * Starts or stops a strategy. Starting records an opening fill per scrip at the current price
     * (BUY for a BUY strategy, SELL for a SELL one); stopping records the closing fill with the
     * P&L that the two prices give and marks the opening fill closed.
     */
    public void setRunning(User u, JSONObject s, boolean on) throws JSONException {
        synchronized (u) {
            if (s.optBoolean("is_active") == on) return;
            s.put("is_active", on);
            long now = System.currentTimeMillis();
            boolean sell = "SELL".equalsIgnoreCase(s.optString("strategy_position", "BUY"));
            double qty = Math.max(1, s.optDouble("quantity", 1));
            if (on) {
                for (String sym : symbols(s)) {
                    u.fills.add(fill(s, sym, sell ? "SELL" : "BUY", qty, Market.priceNow(sym), 0, "OPEN", now));
                }
                return;
            }
            for (JSONObject open : new ArrayList<>(u.fills)) {
                if (open.optInt("strategy_id") == s.optInt("id") && "OPEN".equals(open.optString("status"))) {
                    String sym = open.optString("symbol");
                    double entry = open.optDouble("price"), exit = Market.priceNow(sym), q = open.optDouble("quantity");
                    open.put("status", "CLOSED");
                    u.fills.add(fill(s, sym, sell ? "BUY" : "SELL", q, exit,
                            Math.round((exit - entry) * q * (sell ? -1 : 1) * 100) / 100.0, "CLOSED", now));
                }
            }
        }
    }

    private JSONObject fill(JSONObject s, String sym, String side, double qty, double price, double pnl, String status, long ts) throws JSONException {
        return new JSONObject().put("id", newId()).put("strategy_id", s.optInt("id"))
                .put("strategy_name", s.optString("strategy_name")).put("symbol", sym).put("trade_type", side)
                .put("quantity", qty).put("price", price).put("pnl", pnl).put("status", status)
                .put("mode", s.optString("mode")).put("executed_at", isoTime(ts)).put("ts", ts);
    }
}
