package auth;

import safeparcel.SafeParcelable;

/**
 * Marker interface that adds no members beyond SafeParcelable.
 */
public interface UserContract extends SafeParcelable {
}
