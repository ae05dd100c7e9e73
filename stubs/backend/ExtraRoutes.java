/*
 * Backend stand-in (stubs/): routes to be filled in.
 */
package backend;

final class ExtraRoutes {
    private ExtraRoutes() { }

    static void register(Backend b) {
    }
}
