package auth;

/**
 * Identity from a provider, with a uid and a verified flag.
 */
public interface ProviderIdentity {
    String getUid();

    boolean isVerified();
}
