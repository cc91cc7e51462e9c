package app.auth;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wd.gn_2;

public final class UserInfoFactory {
    /**
     * Returns null for null input or an empty E2(). toUserInfoList drops such entries.
     */
    public static ah.b0_2 toUserInfo(gn_2 source) {
        if (source == null) {
            return null;
        }
        return !TextUtils.isEmpty(source.E2()) ? new ah.i0_2(source.D2(), source.C2(), source.A2(), com.google.android.gms.common.internal.j_2.g(source.E2())) : null;
    }

    /**
     * Never returns null. Null or empty input gives a new empty list.
     */
    public static List<ah.b0_2> toUserInfoList(List<gn_2> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList();
        }
        ArrayList arrayList = new ArrayList();
        Iterator<gn_2> it = list.iterator();
        while (it.hasNext()) {
            ah.b0_2 userInfo = toUserInfo(it.next());
            if (userInfo != null) {
                arrayList.add(userInfo);
            }
        }
        return arrayList;
    }
}
