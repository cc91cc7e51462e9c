/*
 * Abstract AuthCredential with no added members; concrete subclasses implement getProviderId, copy
 * and writeToParcel.
 */
package auth;

public abstract class StandardAuthCredential extends AuthCredential {
}
