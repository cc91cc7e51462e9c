/*
 * Abstract parcelable whose subclasses must render themselves as a JSONObject.
 */
package auth;

import org.json.JSONObject;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public abstract class JsonUserInfo extends AbstractSafeParcelable {
    public abstract JSONObject toJson();
}
