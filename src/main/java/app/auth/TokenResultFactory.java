package app.auth;

import java.util.HashMap;
import java.util.Map;

import wd.nd_2;

public final class TokenResultFactory {
    public static final hd.a_2 logger = new hd.a_2("GetTokenResultFactory");

    /**
     * Never throws on bad claims. An nd_2 parse error is logged and the result gets an empty claim
     * map.
     */
    public static ah.w_2 parseTokenResult(String str) {
        Map<String, Object> map;
        try {
            map = com.google.firebase.auth.internal.a_2.b(str);
        } catch (nd_2 e) {
            logger.b("Error parsing token claims", e);
            map = new HashMap<>();
        }
        return new ah.w_2(str, map);
    }
}
