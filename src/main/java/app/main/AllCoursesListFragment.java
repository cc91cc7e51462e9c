/*
 * Builds the list of courses by hand: one TextView row per language id from 1 up to the last index
 * of AppUtils.LANGUAGE_CODES, skipping the native language. Courses in LaunchCounter's started
 * list get a check mark after their name. Tapping a row passes its id to selectCourse, which
 * writes it through LaunchCounter and then either lets MainActivity reset its course view or
 * simply removes this screen.
 */
package app.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.progress3.LaunchCounter;
import app.util.AppUtils;

/**
 * Every course that can be learned from the native language, by name; the started ones are
 * marked. Choosing one adds it to the started courses, makes it current and goes back to the
 * course list, which MainActivity.resetCourseView refreshes.
 */
public class AllCoursesListFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_list_screen_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = view.getContext();

        ((TextView) view.findViewById(R.id.favScreenTitle)).setText(R.string.more_menu_item_courses);
        view.findViewById(R.id.favScreenBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens once the fragment is detached.
                if (getActivity() != null) {
                    AppUtils.removeFragment(getActivity(), AllCoursesListFragment.this);
                }
            }
        });

        // Read once when the view is built, so the check marks do not change while this screen
        // stays open.
        ArrayList<Integer> started = new LaunchCounter(context).getCourses();
        int nativeId = AppUtils.getNativeLanguageId(context);
        LinearLayout list = view.findViewById(R.id.favScreenList);

        // Ids start at 1, so index 0 of LANGUAGE_CODES never gets a row.
        for (int id = 1; id < AppUtils.LANGUAGE_CODES.length; id++) {
            if (id == nativeId)
                continue;
            final int courseId = id;
            TextView row = new TextView(context);
            String name = AppUtils.getLanguageName(context, courseId);
            row.setText(started.contains(courseId) ? name + " \u2713" : name);
            row.setTextSize(18f);
            // setPadding takes pixels, so rows are 24 px taller above and below, whatever the
            // screen density.
            row.setPadding(0, 24, 0, 24);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is captured in the final courseId, so each row keeps its own value.
                    selectCourse(courseId);
                }
            });
            list.addView(row);
        }
    }

    public final void selectCourse(int courseId) {
        if (getActivity() == null)
            return;
        // setCourseId and setCourseSelected are called in this order, both before the view is
        // reset.
        LaunchCounter counter = new LaunchCounter(getActivity());
        counter.setCourseId(courseId);
        counter.setCourseSelected(courseId);

        // Under MainActivity, resetCourseView handles the return to the course list; any other
        // host only has this screen removed.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).resetCourseView();
        } else {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
