/* Part of the backend stand-in (see BackendServer): the endpoints and state for wallet, score, rewards, invite and share. */
package backend;

public class MoneyApi {
    private final BackendServer server;

    MoneyApi(BackendServer server) {
        this.server = server;
    }
}
