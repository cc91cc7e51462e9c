/*
 * Stand-in for com.google.firebase.auth.PhoneAuthCredential (firebase-auth), which no registry
 * serves: the credential of a verified phone number, as auth.CredentialCreator rebuilds it and
 * auth.PhoneAuthCallbacks receives it.
 */
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import auth.AuthCredential;
import auth.CredentialCreator;

/**
 * Firebase's class has a public getSmsCode(), but this stub has no getter for any of its fields;
 * they are only copied and written to a parcel.
 */
public class PhoneAuthCredential extends AuthCredential {
    public static final Parcelable.Creator<PhoneAuthCredential> CREATOR = new CredentialCreator();
    private final String sessionInfo;
    private final String smsCode;
    private final boolean hasVerificationProof;
    private final String phoneNumber;
    private final boolean autoCreate;
    private final String temporaryProof;
    private final String mfaPendingCredential;

    public PhoneAuthCredential(String sessionInfo, String smsCode, boolean hasVerificationProof, String phoneNumber, boolean autoCreate, String temporaryProof, String mfaPendingCredential) {
        this.sessionInfo = sessionInfo;
        this.smsCode = smsCode;
        this.hasVerificationProof = hasVerificationProof;
        this.phoneNumber = phoneNumber;
        this.autoCreate = autoCreate;
        this.temporaryProof = temporaryProof;
        this.mfaPendingCredential = mfaPendingCredential;
    }

    @Override
    public String getProviderId() {
        return "phone";
    }

    @Override
    public AuthCredential copy() {
        return new PhoneAuthCredential(sessionInfo, smsCode, hasVerificationProof, phoneNumber, autoCreate, temporaryProof, mfaPendingCredential);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Ids 1 to 7 as CredentialCreator reads them.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, sessionInfo, false);
        SafeParcelWriter.writeString(parcel, 2, smsCode, false);
        SafeParcelWriter.writeBoolean(parcel, 3, hasVerificationProof);
        SafeParcelWriter.writeString(parcel, 4, phoneNumber, false);
        SafeParcelWriter.writeBoolean(parcel, 5, autoCreate);
        SafeParcelWriter.writeString(parcel, 6, temporaryProof, false);
        SafeParcelWriter.writeString(parcel, 7, mfaPendingCredential, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
