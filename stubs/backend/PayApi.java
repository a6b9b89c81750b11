/* Part of the backend stand-in (see BackendServer): the endpoints and state for orders and payments. */
package backend;

public class PayApi {
    private final BackendServer server;

    PayApi(BackendServer server) {
        this.server = server;
    }
}
