/*
 * Abstract holder whose subclasses supply a list of JsonUserInfo objects.
 */
package auth;

import java.util.List;

public abstract class UserInfoListHolder {
    public abstract List<JsonUserInfo> getUserInfos();
}
