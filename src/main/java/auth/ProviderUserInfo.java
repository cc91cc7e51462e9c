/*
 * Builds on AuthCredentialBase, passing both constructor strings straight to its constructor.
 */
package auth;

public final class ProviderUserInfo extends AuthCredentialBase {

    public ProviderUserInfo(String authSignDomain, String authSignRestEndPoint) {
        super(authSignDomain, authSignRestEndPoint);
    }

    public final ProviderUserInfo withCredential(AuthCredential credential) {
        return this;
    }

    public final ProviderUserInfo withTenantId(String tenantId) {
        return this;
    }

    public final ProviderUserInfo withDisplayName(String displayName) {
        return this;
    }
}
