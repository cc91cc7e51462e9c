package app.startup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.norvotix.turkish.R;

import app.adapter.holder.CourseItemHolder;
import app.onboarding.StartUpSettingsFragment.Step;
import app.progress3.LaunchCounter;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * The list of one step of the first settings: the language the user speaks (SPEAK_LANGUAGE), the
 * course to learn (SELECT_COURSE, every other language, the app's own course first chosen), and
 * the two choices again (SHOW_AGE). A tap chooses a row and lets the next button open; changing
 * the spoken language resets the later labels. refresh stores the step's choice.
 */
public class StartUpAdapter extends RecyclerView.Adapter<CourseItemHolder> {

    public interface ExpandListener {
        void onExpandChanged(boolean expand);
    }

    public interface ResetListener {
        void onReset();
    }

    private final FragmentActivity activity;
    private final Step step;
    private final ExpandListener expandListener;
    private final ResetListener resetListener;
    private final ArrayList<Integer> languageIds = new ArrayList<>();
    private int selectedId;

    public StartUpAdapter(FragmentActivity activity, Step step, ExpandListener expandListener, ResetListener resetListener) {
        this.activity = activity;
        this.step = step;
        this.expandListener = expandListener;
        this.resetListener = resetListener;

        int nativeId = AppUtils.getNativeLanguageId(activity);
        if (nativeId <= 0) {
            nativeId = AppUtils.getDeviceNativeLanguage(activity);
        }
        LaunchCounter launchCounter = new LaunchCounter(activity);
        int courseId = launchCounter.getFirstLaunch() != null ? launchCounter.getFirstLaunch() : AppUtils.DEFAULT_COURSE_ID;

        if (step == Step.SHOW_AGE) {
            languageIds.add(nativeId);
            languageIds.add(courseId);
            selectedId = courseId;
        } else {
            for (int id = 1; id < AppUtils.LANGUAGE_CODES.length; id++) {
                // One does not learn the language one speaks, nor speak the app's own course.
                if (step == Step.SPEAK_LANGUAGE ? id != AppUtils.DEFAULT_COURSE_ID : id != nativeId) {
                    languageIds.add(id);
                }
            }
            selectedId = step == Step.SPEAK_LANGUAGE ? nativeId : courseId;
            if (step == Step.SELECT_COURSE && languageIds.remove((Integer) AppUtils.DEFAULT_COURSE_ID)) {
                languageIds.add(0, AppUtils.DEFAULT_COURSE_ID);
            }
        }
        if (expandListener != null) {
            expandListener.onExpandChanged(languageIds.contains(selectedId));
        }
    }

    public int getSelectedPosition() {
        return Math.max(0, languageIds.indexOf(selectedId));
    }

    /**
     * Stores the choice of the step: the spoken language, or the course (started and made
     * current).
     */
    public void refresh() {
        if (!languageIds.contains(selectedId)) return;
        if (step == Step.SPEAK_LANGUAGE) {
            AppPreferences.setNativeLanguage(activity, selectedId);
        } else if (step == Step.SELECT_COURSE) {
            LaunchCounter launchCounter = new LaunchCounter(activity);
            launchCounter.setCourseId(selectedId);
            launchCounter.setCourseSelected(selectedId);
        }
    }

    @NonNull
    @Override
    public CourseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseItemHolder(LayoutInflater.from(activity).inflate(R.layout.course_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CourseItemHolder holder, int position) {
        int languageId = languageIds.get(position);
        holder.getTitleText().setText(AppUtils.getLanguageName(activity, languageId));
        int flag = AppUtils.getDrawableId(activity, "flag_" + languageId);
        if (flag != 0 && holder.getCourseFlagImage() != null) {
            holder.getCourseFlagImage().setImageResource(flag);
        }
        holder.getCheckBox().setChecked(step == Step.SHOW_AGE || languageId == selectedId);
        holder.getBottomLine().setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (step == Step.SHOW_AGE || pos == RecyclerView.NO_POSITION) return;
            int chosen = languageIds.get(pos);
            if (step == Step.SPEAK_LANGUAGE && chosen != selectedId) {
                // The spoken language counts at once: the course step's list, built next, leaves
                // it out, and the later labels are reset.
                AppPreferences.setNativeLanguage(activity, chosen);
                if (resetListener != null) {
                    resetListener.onReset();
                }
            }
            selectedId = chosen;
            notifyDataSetChanged();
            if (expandListener != null) {
                expandListener.onExpandChanged(true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return languageIds.size();
    }
}
