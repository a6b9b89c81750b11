/* Part of the backend stand-in (see BackendServer): the endpoints and state for games, ads, downloads and uploads. */
package backend;

public class GameApi {
    private final BackendServer server;

    GameApi(BackendServer server) {
        this.server = server;
    }
}
