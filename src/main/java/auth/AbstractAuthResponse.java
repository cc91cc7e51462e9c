/*
 * Abstract parcelable base that adds no members to AbstractSafeParcelable.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class AbstractAuthResponse extends AbstractSafeParcelable {
}
