/*
 * Converts MfaEnrollment records into auth.ProviderInfo entries typed as JsonUserInfo, keeping
 * only enrollments whose phone info is non-empty.
 */
package app.auth;

import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import api.MfaEnrollment;
import auth.JsonUserInfo;

public final class UserInfoFactory {
    /**
     * Returns null for null input or an empty phone info. toUserInfoList drops such entries.
     */
    public static JsonUserInfo toUserInfo(MfaEnrollment source) {
        if (source == null) {
            return null;
        }
        // checkNotEmpty cannot fail here because emptiness was tested just before. The arguments
        // are enrollment id, display name, enrolledAt and phone info.
        return !TextUtils.isEmpty(source.getPhoneInfo()) ? new auth.ProviderInfo(source.getEnrollmentId(), source.getDisplayName(), source.getEnrolledAt(), Preconditions.checkNotEmpty(source.getPhoneInfo())) : null;
    }

    public static List<JsonUserInfo> toUserInfoList(List<MfaEnrollment> list) {
        if (list == null || list.isEmpty()) {
            // Null or empty input gives a new empty list, never null.
            return new ArrayList();
        }
        ArrayList arrayList = new ArrayList();
        Iterator<MfaEnrollment> it = list.iterator();
        while (it.hasNext()) {
            JsonUserInfo userInfo = toUserInfo(it.next());
            // Example: enrollments with phone info "a" and "", plus one null record, give a
            // one-entry list.
            if (userInfo != null) {
                arrayList.add(userInfo);
            }
        }
        return arrayList;
    }
}
