/* Part of the backend stand-in (see BackendServer): the endpoints and state for FRP boxes and NPS windows (HttpHelper.postWithType types). */
package backend;

public class BoxApi {
    private final BackendServer server;

    BoxApi(BackendServer server) {
        this.server = server;
    }
}
