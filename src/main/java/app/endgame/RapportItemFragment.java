/*
 * Shows one reported row with a comment box and writes a report document to Firestore when the
 * user sends it. onViewCreated reads the app id, the rule or word context and the ReportItem from
 * the arguments, and send builds the stored fields from them. Sending, the back button and the
 * hardware back key all end in close, which removes the fragment through AppUtils. Without a
 * report, the row text stays empty and send writes nothing.
 */
package app.endgame;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.norvotix.turkish.R;

import java.util.HashMap;

import app.model.QuestionRecord;
import app.util.AppUtils;
import grammar.RulesData;
import items.ReportItem;

/**
 * One row of the report screen (argument reportData) with the user's comment. Sending stores the
 * report (course, app, row kind, reported id, its text, the rule or word it belongs to, comment)
 * under "reports" and closes the screen.
 */
public class RapportItemFragment extends Fragment {
    public int appId;
    public RulesData rules;
    public QuestionRecord wpDescription;
    public ReportItem report;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rapport_item_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the fields stay 0 and null, so send returns early because report
            // is null.
            appId = getArguments().getInt("AppID");
            rules = (RulesData) getArguments().getSerializable("rulesData");
            wpDescription = (QuestionRecord) getArguments().getSerializable("wpDescription");
            report = (ReportItem) getArguments().getSerializable("reportData");
        }

        ((TextView) view.findViewById(R.id.rapportTitleTxt)).setText(R.string.report_title_text);
        if (report != null) {
            // The text is appended only when present: title "T" with text "x" shows "T: x", while
            // a null text shows just "T".
            String text = report.getText() != null ? report.getTitle() + ": " + report.getText() : report.getTitle();
            ((TextView) view.findViewById(R.id.rapportItemTxt)).setText(text);
        }

        final EditText comment = view.findViewById(R.id.rapportCommentEdit);
        view.findViewById(R.id.rapportSendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is trimmed and may be empty; it is stored either way.
                send(comment.getText().toString().trim());
            }
        });
        view.findViewById(R.id.rapportBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Focusing the root view lets its key listener receive the back key while this screen
            // is shown.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on key release means one press closes the screen once. Returning
                    // true consumes the key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        close();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public final void send(String text) {
        if (getContext() == null || report == null)
            return;

        HashMap<String, Object> data = new HashMap<>();
        data.put("course", AppUtils.getCurrentCourseId(getContext()));
        data.put("app", appId);
        data.put("type", report.getType());
        data.put("id", report.getId());
        data.put("text", report.getText());
        data.put("value", report.getValue());
        // Prefers the rule id, then the word or phrase description id, and falls back to 0 when
        // both are null.
        data.put("parent", rules != null ? rules.getRuleId() : wpDescription != null ? wpDescription.getId() : 0);
        data.put("comment", text);
        data.put("time", AppUtils.currentTimeMillis());

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The document id joins the user id, or "anonymous", with an underscore to a fresh
        // millisecond reading, which can differ slightly from the stored "time".
        String reportId = (user != null ? user.getUid() : "anonymous") + "_" + AppUtils.currentTimeMillis();
        // No completion listener is attached, so close runs at once without waiting for the write.
        FirebaseFirestore.getInstance().collection("reports").document(reportId).set(data, SetOptions.merge());

        close();
    }

    public final void close() {
        // Skipped when the fragment is detached, because removal needs the activity.
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
