/*
 * Stand-in for zendesk.support.guide.HelpCenterActivity (Zendesk Support SDK, not served). There
 * is no help centre here: the screen it opens is an empty page that closes with Back.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public class HelpCenterActivity extends Activity {

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    public static class Builder {
        public void show(Context context) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
