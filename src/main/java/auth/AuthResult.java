/*
 * Parcelable interface that pairs an AuthResultData with a User.
 */
package auth;

import com.google.android.gms.common.internal.ReflectedParcelable;

public interface AuthResult extends ReflectedParcelable {
    AuthResultData getAdditionalUserInfo();

    User getUser();
}
