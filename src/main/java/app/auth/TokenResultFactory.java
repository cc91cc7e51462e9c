package app.auth;

import com.google.android.gms.common.logging.Logger;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.internal.TokenClaims;

import org.json.JSONException;

public final class TokenResultFactory {
    public static final Logger logger = new Logger("GetTokenResultFactory");

    /**
     * Never throws on bad claims. A JSON parse error is logged and the result gets an empty claim
     * map.
     */
    public static GetTokenResult parseTokenResult(String str) {
        Map<String, Object> map;
        try {
            map = TokenClaims.parse(str);
        } catch (JSONException e) {
            logger.e("Error parsing token claims", e);
            map = new HashMap<>();
        }
        return new GetTokenResult(str, map);
    }
}
