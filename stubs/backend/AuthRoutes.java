/*
 * Backend stand-in (stubs/): routes to be filled in.
 */
package backend;

final class AuthRoutes {
    private AuthRoutes() { }

    static void register(Backend b) {
    }
}
