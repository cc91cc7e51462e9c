/*
 * Stand-in for the Zendesk Support SDK (zendesk.support.Support), which no registry serves. There
 * is no support service here: the support requests and their comment counts are kept on this
 * device (shared preferences "zendesk_support_requests").
 */
package zendesk.support;

public enum Support {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();

    public ProviderStore provider() {
        return providerStore;
    }
}
