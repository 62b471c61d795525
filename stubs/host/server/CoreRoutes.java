package server;

/** The server stand-in's paths for the core issue: the token check, rankings and group chats. */
final class CoreRoutes {

    private CoreRoutes() {
    }

    static void register(NakamapServer server) {
        server.route("GET", "/1/me", r -> r.user());
    }
}
