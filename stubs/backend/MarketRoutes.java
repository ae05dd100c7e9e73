/*
 * Backend stand-in (stubs/): routes to be filled in.
 */
package backend;

final class MarketRoutes {
    private MarketRoutes() { }

    static void register(Backend b) {
    }
}
