/*
 * Abstract callback whose subclasses implement one method that receives an Activity.
 */
package auth;

import android.app.Activity;

public abstract class ActivityCallback {
    public abstract void onActivityAvailable(Activity activity);
}
