/*
 * Backend stand-in (stubs/): routes to be filled in.
 */
package backend;

final class AiRoutes {
    private AiRoutes() { }

    static void register(Backend b) {
    }
}
