/*
 * Backend stand-in (stubs/): routes to be filled in.
 */
package backend;

final class StrategyRoutes {
    private StrategyRoutes() { }

    static void register(Backend b) {
    }
}
