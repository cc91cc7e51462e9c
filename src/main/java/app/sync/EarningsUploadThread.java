/*
 * Uploads a course's pending daily earnings off the calling thread. Entries come from
 * StreakRepository.getPendingEntries; if there are none, it returns before checking the user or
 * the connection. Each entry is written under an/gd/<course>_<yy:M:d> with co, du in seconds and
 * an ed server stamp, and an EarningsUploadListener for each write confirms it. The context must
 * be a BaseSignInActivity.
 */
package app.sync;

import auth.User;

import android.content.Context;

import app.progress3.StreakRepository;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EarningsUploadThread extends Thread{
    public final Context context;
    public final int courseId;

    public EarningsUploadThread(CloudSync thisObj, Context context, int courseId){
        this.context = context;
        this.courseId = courseId;
    }

    @Override
    public void run(){
        StreakRepository streakRepo = new StreakRepository(context);
        ArrayList<long[]> flowers = streakRepo.getPendingEntries(courseId);

        if(flowers.isEmpty())
            return;

        User user = ((BaseSignInActivity) context).getCurrentUser();
        if(user == null || !AppUtils.isOnline(context))
            return;

        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("v1")
                .child("users").child(user.getUid()).child("an").child("gd");

        // Locale.US fixes the digits of the date key. EarningsStateListener formats with this same
        // instance to find the key again.
        Format format = new SimpleDateFormat("yy:M:d", Locale.US);
        for (long[] flower: flowers){
            // each upload gets its own copy, read later by its completion listener
            final long[] item = new long[3];
            Date date = new Date(AppUtils.dayIndexToMillis((int)flower[1]));
            String dateFormat = format.format(date);
            String key = flower[0] + "_" + dateFormat;

            Map<String, Object> map = new HashMap<>();
            map.put("/" + key + "/co/", flower[0]);
            // Stored milliseconds become whole seconds, so 90500 ms is sent as 90.
            map.put("/" + key + "/du/", flower[2] / 1000);
            map.put("/" + key + "/ed/", ServerValue.TIMESTAMP);

            item[0] = flower[0];
            item[1] = flower[1];
            item[2] = flower[2];

            // The stamp is read when this entry is sent, and its listener queries from one past
            // it.
            long timestamp = AppPreferences.getCnlTimestamp(context, "gd");

            OnCompleteListener onCompleteListener = new EarningsUploadListener(this, item, format, streakRepo, ref, timestamp);

            ref.updateChildren(map).addOnCompleteListener(onCompleteListener);
        }
    }

}
