/*
 * Update server stand-in (stubs/): to be filled in.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

final class UpdateServer {
    private UpdateServer() { }

    static void register(Backend b, HttpServer server) {
    }
}
