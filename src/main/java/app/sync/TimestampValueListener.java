/*
 * Stores the settings stamp after uploadSettings. It receives the single cg group returned by the
 * ed-ordered query in ConfirmTimestampListener and saves that group's ed under "cg". Nothing is
 * saved while offline.
 */
package app.sync;

import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class TimestampValueListener implements ValueEventListener {
    public final ConfirmTimestampListener thisObj;

    public TimestampValueListener(ConfirmTimestampListener thisObj) {
        this.thisObj = thisObj;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(!AppUtils.isOnline(thisObj.context))
            return;

        // The query is limited to one child, so at most one stamp is written, and a child without
        // ed is skipped.
        for(final DataSnapshot dataItem : dataSnapshot.getChildren()){
            if(dataItem.child("ed").getValue() != null){
                long timestamp = Long.parseLong(String.valueOf(dataItem.child("ed").getValue()));
                AppPreferences.setCnlTimestamp(thisObj.context, "cg", timestamp);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
