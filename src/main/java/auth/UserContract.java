/*
 * Names a SafeParcelable subtype that declares no members of its own.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public interface UserContract extends SafeParcelable {
}
