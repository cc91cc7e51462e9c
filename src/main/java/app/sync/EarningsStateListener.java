/*
 * Confirms a single earnings upload. It receives the first an/gd entry whose ed is past the stamp
 * held when that upload started, and looks for the child keyed by the uploaded course and date.
 * When found, the entry is marked saved in StreakRepository and its ed becomes the "gd" stamp.
 */
package app.sync;

import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;

public class EarningsStateListener implements ValueEventListener {
    public final EarningsUploadListener outer;

    public EarningsStateListener(EarningsUploadListener thisObj) {
        this.outer = thisObj;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(!AppUtils.isOnline(outer.outer.context))
            return;

        if(dataSnapshot.getValue() != null){
            // Rebuilds the key from the day index with the upload thread's Locale.US yy:M:d
            // formatter, so it matches the key that was written.
            Date date = new Date(AppUtils.dayIndexToMillis((int)outer.entry[1]));
            String dateFormat = outer.dateFormat.format(date);

            dataSnapshot = dataSnapshot.child(outer.entry[0] + "_" + dateFormat);

            if(dataSnapshot.getValue() != null){
                long flowerUpdatedTimestamp = Long.parseLong(String.valueOf(dataSnapshot.child("ed").getValue()));
                outer.repository.markSaved(outer.outer.context, (int)outer.entry[0], (int)outer.entry[1]);
                AppPreferences.setCnlTimestamp(outer.outer.context, "gd", flowerUpdatedTimestamp);
            }

        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
