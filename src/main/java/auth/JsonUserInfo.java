package auth;

import org.json.JSONObject;

import safeparcel.AbstractSafeParcelable;

/**
 * Parcelable user info that can also be serialised to a JSON object.
 */
public abstract class JsonUserInfo extends AbstractSafeParcelable {
    public abstract JSONObject toJson();
}
