/*
 * Stores the settings stamp after a single-setting upload. It receives the whole cg node read by
 * TimestampUploadListener and, when cg has an ed child of its own, saves that value under the "cg"
 * key. Nothing is saved while offline, or when the node or its ed is absent.
 */
package app.sync;

import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class TimestampReadListener implements ValueEventListener {
    public final TimestampUploadListener thisObj;

    public TimestampReadListener(TimestampUploadListener thisObj) {
        this.thisObj = thisObj;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(!AppUtils.isOnline(thisObj.context))
            return;

        long timeStamp;
        if(dataSnapshot.getValue() != null){
            if(dataSnapshot.child("ed").getValue() != null) {
                timeStamp = Long.parseLong(String.valueOf(dataSnapshot.child("ed").getValue()));
                AppPreferences.setCnlTimestamp(thisObj.context, "cg", timeStamp);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
