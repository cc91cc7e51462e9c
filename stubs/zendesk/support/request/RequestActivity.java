/*
 * Stand-in for zendesk.support.request.RequestActivity (Zendesk Support SDK, not served). There is
 * no support service here: the screen shows the request's id, or the subject and tags of a new
 * request, and closes with Back; nothing is sent.
 */
package zendesk.support.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Unlike the Zendesk SDK screen, which loads the request's conversation and lets the user reply,
 * this one only prints what show() put in the intent: the request id if one was given, otherwise
 * the subject and the comma-joined tags.
 */
public class RequestActivity extends Activity {

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView view = new TextView(this);
        String requestId = intent.getStringExtra("request_id");
        if (requestId != null) {
            view.setText(requestId);
        } else {
            String[] tags = intent.getStringArrayExtra("request_tags");
            view.setText(intent.getStringExtra("request_subject") + (tags != null ? "\n" + TextUtils.join(", ", tags) : ""));
        }
        setContentView(view);
    }

    public static class Builder {
        private final Intent extras = new Intent();

        public Builder withRequestId(String requestId) {
            extras.putExtra("request_id", requestId);
            return this;
        }

        public Builder withRequestSubject(String subject) {
            extras.putExtra("request_subject", subject);
            return this;
        }

        public Builder withTags(String... tags) {
            extras.putExtra("request_tags", tags);
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, RequestActivity.class).putExtras(extras);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
