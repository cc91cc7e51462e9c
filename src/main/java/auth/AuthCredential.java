/*
 * Abstract parcelable credential; concrete subclasses must report a provider id and produce a
 * copy.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class AuthCredential extends AbstractSafeParcelable {

    public abstract String getProviderId();

    public abstract AuthCredential copy();
}
