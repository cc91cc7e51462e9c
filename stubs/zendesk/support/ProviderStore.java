/*
 * Stand-in for zendesk.support.ProviderStore (Zendesk Support SDK, not served).
 */
package zendesk.support;

public class ProviderStore {
    private final RequestProvider requestProvider = new RequestProvider();

    ProviderStore() {
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}
