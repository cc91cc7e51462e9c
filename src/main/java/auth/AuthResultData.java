/*
 * Parcelable interface exposing a new-user flag and a profile map keyed by string.
 */
package auth;

import java.util.Map;

import com.google.android.gms.common.internal.ReflectedParcelable;

public interface AuthResultData extends ReflectedParcelable {
    boolean isNewUser();

    Map<String, Object> getProfile();
}
