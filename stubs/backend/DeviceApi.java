/* Part of the backend stand-in (see BackendServer): the endpoints and state for the user's devices. */
package backend;

public class DeviceApi {
    private final BackendServer server;

    DeviceApi(BackendServer server) {
        this.server = server;
    }
}
