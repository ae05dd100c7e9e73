/*
 * Backend stand-in (stubs/): routes to be filled in.
 */
package backend;

final class DashboardRoutes {
    private DashboardRoutes() { }

    static void register(Backend b) {
    }
}
