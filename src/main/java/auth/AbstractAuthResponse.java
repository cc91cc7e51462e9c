package auth;

import safeparcel.AbstractSafeParcelable;

/**
 * Common parcelable base for auth responses. It adds no members.
 */
public abstract class AbstractAuthResponse extends AbstractSafeParcelable {
}
