package app.auth;

import java.util.List;

import auth.JsonUserInfo;
import auth.UserInfoListHolder;

/**
 * Reads the entries from the user each time, so it follows later changes to the user.
 */
public final class UserInfoListHolderImpl extends UserInfoListHolder {
    public final FirebaseUserImpl user;

    public UserInfoListHolderImpl(FirebaseUserImpl user) {
        this.user = user;
    }

    @Override
    public final List<JsonUserInfo> getUserInfos() {
        return this.user.getProviderDataList();
    }
}
