/*
 * Signs a user up, writes word 7 of course 2 as known under that user's cloud progress, then fires
 * the words dashboard's refresh listener and waits until a progress row for that word appears in
 * the local user-data database. FreshInstall.prepare has to run first, because it resets the
 * process's static state and starts the local servers that the sign-up and the cloud write go to.
 * The check polls the database through FreshInstall.waitFor, so the looper keeps running while the
 * fetch completes.
 */
package app.dashboard2;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.dashboard.FreshInstall;
import app.database.UserDataDatabase;

/**
 * Pulling the words dashboard down fetches the signed-in user's course progress from the
 * cloud (the Realtime Database stand-in) into the progress table.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    /**
     * Runs after each test so the signed-in user does not carry over into the next test in the
     * same JVM.
     */
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static boolean hasProgressRow(Application app, int wpId) {
        // Only the presence of a row is checked, not the isKnow value it holds: any row for the
        // word in course 2 counts as fetched.
        Cursor cursor = UserDataDatabase.getInstance(app).query("Select isKnow from progressWords where languageID = 2 and p_WP_ID = " + wpId);
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) cursor.close();
        return found;
    }

    @Test
    public void pullDownFetchesTheUsersProgress() throws Exception {
        Application app = FreshInstall.prepare(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("learner@example.com", "secret-42");
        assertTrue(FreshInstall.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5));
        ActivityController<MainActivity> main = FreshInstall.startMain();

        // Progress made on another device, already in the cloud.
        FirebaseDatabase.getInstance().getReference("v1").child("users").child(FirebaseAuth.getInstance().getUid())
                .child("wp").child("2_2").updateChildren(java.util.Collections.singletonMap("/7/isKnow", (Object) 1L));
        FreshInstall.run(300);

        // The words tab's dashboard (the course also has an alphabet tab).
        SwipeRefreshLayout swipe = null;
        for (androidx.fragment.app.Fragment tab : main.get().dashboardFragment.getChildFragmentManager().getFragments())
            if (tab instanceof DashboardFragment && ((DashboardFragment) tab).appId == 2) swipe = tab.getView().findViewById(R.id.swipeLayoutDashboard);
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, in place of a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // Word 7 is the key written at "/7/isKnow" under "2_2" above.
        assertTrue(FreshInstall.waitFor(() -> hasProgressRow(app, 7), 10));
    }
}
