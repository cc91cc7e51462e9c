/*
 * Stand-in for zendesk.support.RequestProvider (Zendesk Support SDK, not served). Each request kept
 * on this device has two numbers: its comment count ("<id>") and the count last read
 * ("<id>.read"); a request with unread comments is an update.
 */
package zendesk.support;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zendesk.service.ZendeskCallback;

import java.util.HashMap;
import java.util.Map;

public class RequestProvider {
    RequestProvider() {
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("zendesk_support_requests", Context.MODE_PRIVATE);
    }

    public void getUpdatesForDevice(final ZendeskCallback<RequestUpdates> callback) {
        SharedPreferences store = store();
        final Map<String, Integer> updates = new HashMap<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            String id = entry.getKey();
            if (id.endsWith(".read")) continue;
            int unread = (Integer) entry.getValue() - store.getInt(id + ".read", 0);
            if (unread > 0) updates.put(id, unread);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new RequestUpdates(updates));
            }
        });
    }

    public void markRequestAsRead(String requestId, int commentCount) {
        store().edit().putInt(requestId + ".read", commentCount).apply();
    }
}
