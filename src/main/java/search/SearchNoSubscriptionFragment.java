/*
 * Shows the search screen for users without a subscription: a count of available words and
 * phrases, a line naming the course language and a button. The line names the native language too
 * when it differs from the course language. The button posts Step(3) on the event bus. Views are
 * bound in onViewCreated. After a configuration change the layout is inflated again inside the
 * existing root view and bound anew.
 */
package search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import app.progress2.Step;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import org.greenrobot.eventbus.EventBus;

public class SearchNoSubscriptionFragment extends Fragment {

    public static SearchNoSubscriptionFragment newInstance() {
        return new SearchNoSubscriptionFragment();
    }

    /**
     * The old children are removed and the new layout is added under the current root, so the root
     * view itself stays in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup parent = (ViewGroup) getView();
            if (parent != null && getActivity() != null) {
                parent.removeAllViewsInLayout();
                View view = onCreateView(getActivity().getLayoutInflater(), parent, null);
                if (view != null) {
                    bindLockedViews(view);
                    parent.addView(view);
                }
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_no_subscription_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindLockedViews(view);
    }

    /**
     * Fills the counts from the stored word and phrase resources, picks the one-language or
     * two-language locked text, and wires the button. Only locked_text_1 is checked for null; the
     * count view is used directly.
     */
    private void bindLockedViews(View view) {
        ((TextView) view.findViewById(R.id.woCountTxt)).
                setText(
                        getResources().getString(
                                R.string.sls_2,
                                String.valueOf(AppPreferences.getAvailableResource(getContext(), "words")),
                                String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases"))
                        )
                );

        TextView textView = (TextView) view.findViewById(R.id.locked_text_1);
        if (textView != null) {

            int lang1 = AppUtils.getCurrentCourseId(getActivity());
            int lang2 = AppUtils.getNativeLanguageId(getActivity());

            String lang1_name = AppUtils.getLanguageName(getActivity(), lang1);

            // Equal course and native ids use the single-name text, for example a course taught in
            // its own language.
            if (lang1 != lang2) {
                String lang2_name = AppUtils.getLanguageName(getActivity(), lang2);
                textView.setText(getResources().getString(R.string.sls_1, lang1_name, lang2_name));
            } else {
                textView.setText(getResources().getString(R.string.sls_0, lang1_name));
            }

        }
        LinearLayout gotoSettingsButton = view.findViewById(R.id.locked_layout_button);
        // The tap posts Step(3) only while the fragment is attached to an activity.
        new ClickBinder(gotoSettingsButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if(getActivity() != null)
                    EventBus.getDefault().post(new Step(3));
                return false;
            }
        });
    }

}
