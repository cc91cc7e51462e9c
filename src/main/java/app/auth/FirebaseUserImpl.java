package app.auth;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wd.cn_2;

/**
 * Parcelable user built either from provider entries via Q2 or from a parcel. The "firebase" entry
 * becomes the primary info, and all other entries contribute provider ids.
 */
public final class FirebaseUserImpl extends ah.u_2 {
    public static final Parcelable.Creator<FirebaseUserImpl> CREATOR = new FirebaseUserCreator();
    public cn_2 tokenResponse;
    public UserInfo primaryInfo;
    public final String appName;
    public String className;
    public List<UserInfo> providerUserInfos;
    public List<String> providerIds;
    public String version;
    public Boolean hasSingleProvider;
    public UserMetadata multiFactor;
    public boolean mfaEnabled;
    public ah.y0_2 userMetadata;
    public ProviderInfoList providerData;

    /**
     * Every primaryInfo getter requires primaryInfo to be set. A parcel without field 2 leaves it
     * null.
     */
    @Override
    public final Uri F2() {
        return this.primaryInfo.C2();
    }

    @Override
    public final String B2() {
        return this.primaryInfo.A2();
    }

    public final FirebaseUserImpl setVersion(String str) {
        this.version = str;
        return this;
    }

    /**
     * Returns null when there is no token response or D2() is null. It also returns null when the
     * "firebase" claim is missing or has no tenant.
     */
    @Override
    public final String H2() {
        // tenant taken from the "firebase" claims of the token
        cn_2 response = this.tokenResponse;
        if (response != null && response.D2() != null) {
            Map map = (Map) TokenResultFactory.parseTokenResult(this.tokenResponse.D2()).a().get("firebase");
            if (map != null) {
                return (String) map.get("tenant");
            }
        }
        return null;
    }

    @Override
    public final String I2() {
        return this.primaryInfo.D2();
    }

    public final ah.v_2 getMultiFactor() {
        return this.multiFactor;
    }

    @Override
    public final og.d_2 O2() {
        return og.d_2.m(this.appName);
    }

    /**
     * Requires tokenResponse to be set, as S2 does.
     */
    @Override
    public final String T2() {
        return this.tokenResponse.G2();
    }

    /**
     * J2 also runs during writeToParcel, so the parcel stores the computed value.
     */
    @Override
    public final boolean J2() {
        String provider;
        Boolean bool = this.hasSingleProvider;
        // recomputed unless already known to be false: at most one provider and no custom-token sign-in
        if (bool == null || bool.booleanValue()) {
            cn_2 response = this.tokenResponse;
            if (response != null) {
                provider = TokenResultFactory.parseTokenResult(response.D2()).b();
            } else {
                provider = "";
            }
            this.hasSingleProvider = Boolean.valueOf(this.providerUserInfos.size() <= 1 && (provider == null || !provider.equals("custom")));
        }
        return this.hasSingleProvider.booleanValue();
    }

    @Override
    public final List<? extends ah.m0_2> G2() {
        return this.providerUserInfos;
    }

    @Override
    public final boolean W() {
        return this.primaryInfo.W();
    }

    public final List<UserInfo> getProviderUsers() {
        return this.providerUserInfos;
    }

    @Override
    public final String V0() {
        return this.primaryInfo.V0();
    }

    @Override
    public final String C2() {
        return this.primaryInfo.B2();
    }

    @Override
    public final ah.a0_2 E2() {
        return new UserInfoListHolderImpl(this);
    }

    @Override
    public final cn_2 R2() {
        return this.tokenResponse;
    }

    @Override
    public final List<String> U2() {
        return this.providerIds;
    }

    public final ah.y0_2 getUserMetadata() {
        return this.userMetadata;
    }

    @Override
    public final String S2() {
        return this.tokenResponse.D2();
    }

    @Override
    public final void V2(cn_2 tokenResponse) {
        this.tokenResponse = com.google.android.gms.common.internal.j_2.k(tokenResponse);
    }

    public final void setUserMetadata(ah.y0_2 userMetadata) {
        this.userMetadata = userMetadata;
    }

    public final void setMfaEnabled(boolean mfaEnabled) {
        this.mfaEnabled = mfaEnabled;
    }

    public final void setMultiFactor(UserMetadata userMetadata) {
        this.multiFactor = userMetadata;
    }

    /**
     * Pins the flag to false, so J2 returns false from then on.
     */
    public final FirebaseUserImpl disableProviderCheck() {
        this.hasSingleProvider = Boolean.FALSE;
        return this;
    }

    /**
     * Never returns null. A missing holder yields a new empty list.
     */
    public final List<ah.b0_2> getProviderDataList() {
        ProviderInfoList providerInfoList = this.providerData;
        return providerInfoList != null ? providerInfoList.A2() : new ArrayList();
    }

    /**
     * Keeps only ah.i0_2 entries. Null or empty input sets providerData to null. A list holding no
     * ah.i0_2 entries gives an empty, non-null holder.
     */
    @Override
    public final void W2(List<ah.b0_2> list) {
        Parcelable.Creator<ProviderInfoList> creator = ProviderInfoList.CREATOR;
        ProviderInfoList providerInfoList;
        if (!(list == null || list.isEmpty())) {
            ArrayList arrayList = new ArrayList();
            for (ah.b0_2 info : list) {
                if (info instanceof ah.i0_2) {
                    arrayList.add((ah.i0_2) info);
                }
            }
            providerInfoList = new ProviderInfoList(arrayList);
        } else {
            providerInfoList = null;
        }
        this.providerData = providerInfoList;
    }

    /**
     * Ids 1 to 12 must match FirebaseUserCreator. Field 8 is written from J2(), not from the raw
     * field.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = fd.c_2.a(parcel);
        fd.c_2.o(parcel, 1, this.tokenResponse, flags, false);
        fd.c_2.o(parcel, 2, this.primaryInfo, flags, false);
        fd.c_2.p(parcel, 3, this.appName, false);
        fd.c_2.p(parcel, 4, this.className, false);
        fd.c_2.t(parcel, 5, this.providerUserInfos, false);
        fd.c_2.r(parcel, 6, this.providerIds, false);
        fd.c_2.p(parcel, 7, this.version, false);
        fd.c_2.d(parcel, 8, J2(), false);
        fd.c_2.o(parcel, 9, this.multiFactor, flags, false);
        fd.c_2.c(parcel, 10, this.mfaEnabled);
        fd.c_2.o(parcel, 11, this.userMetadata, flags, false);
        fd.c_2.o(parcel, 12, this.providerData, flags, false);
        fd.c_2.b(parcel, start);
    }

    /**
     * Sets a fixed class name and version "2". Q2 then fills the provider lists and the primary
     * info.
     */
    public FirebaseUserImpl(og.d_2 firebaseApp, List<? extends ah.m0_2> list) {
        com.google.android.gms.common.internal.j_2.k(firebaseApp);
        this.appName = firebaseApp.n();
        this.className = "com.google.firebase.auth.internal.DefaultFirebaseUser";
        this.version = "2";
        this.Q2(list);
    }

    /**
     * Parcel constructor that stores values as read, without checks. Any of them may be null.
     */
    public FirebaseUserImpl(cn_2 tokenResponse, UserInfo userInfo, String str, String str2, List<UserInfo> list, List<String> list2, String str3, Boolean bool, UserMetadata userMetadata, boolean mfaEnabled, ah.y0_2 providerUserData, ProviderInfoList providerInfoList) {
        this.tokenResponse = tokenResponse;
        this.primaryInfo = userInfo;
        this.appName = str;
        this.className = str2;
        this.providerUserInfos = list;
        this.providerIds = list2;
        this.version = str3;
        this.hasSingleProvider = bool;
        this.multiFactor = userMetadata;
        this.mfaEnabled = mfaEnabled;
        this.userMetadata = providerUserData;
        this.providerData = providerInfoList;
    }

    /**
     * Both lists are rebuilt, but primaryInfo is not cleared first. Entries must be UserInfo.
     * Example: [firebase, google.com, password] gives providerIds [google.com, password] and three
     * providerUserInfos.
     */
    @Override
    public final ah.u_2 Q2(List<? extends ah.m0_2> list) {
        com.google.android.gms.common.internal.j_2.k(list);
        this.providerUserInfos = new ArrayList<>(list.size());
        this.providerIds = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            ah.m0_2 info = list.get(i);
            if (info.V0().equals("firebase")) {
                this.primaryInfo = (UserInfo) info;
            } else {
                this.providerIds.add(info.V0());
            }
            this.providerUserInfos.add((UserInfo) info);
        }
        // When there is no "firebase" entry and no earlier primary, the first entry is used. An
        // empty list throws IndexOutOfBoundsException here.
        if (this.primaryInfo == null) {
            this.primaryInfo = this.providerUserInfos.get(0);
        }
        return this;
    }

    @Override
    public final ah.u_2 P2() {
        return disableProviderCheck();
    }

    public final boolean isMfaEnabled() {
        return this.mfaEnabled;
    }
}
