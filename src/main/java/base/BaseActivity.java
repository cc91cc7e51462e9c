package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's activities (sign-in based screens, the game screen, the NPS survey).
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Called by ReferralHelper when the user's referral status changes, after the new status is
     * stored. Screens that show the referral state override it.
     */
    public void onReferralStatusChanged() {
    }
}
