/*
 * Update server stand-in (stubs/): the app's update host can't be had here, so the stand-in's own
 * HTTP server answers under /updates: the version file data/app-version.json, with its apkUrl
 * (a file name in data/) turned into an address on this same server, and that release file.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class UpdateServer {
    private UpdateServer() { }

    static void register(Backend b, HttpServer server) {
        server.createContext("/updates", UpdateServer::serve);
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject version = new JSONObject(new String(Files.readAllBytes(Backend.DATA.resolve("app-version.json")), StandardCharsets.UTF_8));
            String apk = version.getString("apkUrl");
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/updates/app-version.json")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
                version.put("apkUrl", "http://" + host + "/updates/" + apk);
                send(ex, 200, "application/json", version.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/updates/" + apk)) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Backend.DATA.resolve(apk)));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
