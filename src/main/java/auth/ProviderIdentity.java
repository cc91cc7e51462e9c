package auth;

/**
 * Identity from a provider, with a uid, the provider's id and a verified flag.
 */
public interface ProviderIdentity {
    String getUid();
    String getProviderId();

    boolean isVerified();
}
