package app.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public final class SignInResult implements ah.e_2 {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    public FirebaseUserImpl user;
    public ProviderInfo additionalInfo;
    public ah.y0_2 metadata;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1 to 3 must match the ids read back by SignInResultCreator.
        int start = fd.c_2.a(parcel);
        fd.c_2.o(parcel, 1, this.user, flags, false);
        fd.c_2.o(parcel, 2, this.additionalInfo, flags, false);
        fd.c_2.o(parcel, 3, this.metadata, flags, false);
        fd.c_2.b(parcel, start);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The loop keeps overwriting, so the last provider entry with a non-empty a() wins. If there
     * is none, the ProviderInfo carries only the MFA flag.
     */
    public SignInResult(FirebaseUserImpl firebaseUserImpl) {
        this.user = com.google.android.gms.common.internal.j_2.k(firebaseUserImpl);
        List<UserInfo> list = firebaseUserImpl.getProviderUsers();
        this.additionalInfo = null;
        for (int i = 0; i < list.size(); i++) {
            if (!TextUtils.isEmpty(list.get(i).a())) {
                this.additionalInfo = new ProviderInfo(list.get(i).V0(), list.get(i).a(), firebaseUserImpl.isMfaEnabled());
            }
        }
        if (this.additionalInfo == null) {
            this.additionalInfo = new ProviderInfo(firebaseUserImpl.isMfaEnabled());
        }
        this.metadata = firebaseUserImpl.getUserMetadata();
    }

    /**
     * Used when reading a parcel. There are no checks, so any field may be null when it was
     * absent.
     */
    public SignInResult(FirebaseUserImpl firebaseUserImpl, ProviderInfo providerInfo, ah.y0_2 providerUserData) {
        this.user = firebaseUserImpl;
        this.additionalInfo = providerInfo;
        this.metadata = providerUserData;
    }

    @Override
    public final ah.u_2 getUser() {
        return this.user;
    }

    @Override
    public final ah.c_2 a1() {
        return this.additionalInfo;
    }
}
