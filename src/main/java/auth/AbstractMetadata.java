/*
 * Empty abstract parcelable; concrete subclasses must implement writeToParcel themselves.
 */
package auth;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class AbstractMetadata extends AbstractSafeParcelable {
}
