/*
 * Builds each page on demand as a new vertical RecyclerView, listing the levels of app 2 on page 0
 * and of app 3 on page 1. A page's rows come from the course levels given by
 * AppUtils.getCourseLevels, each starting at state 0, merged with the entries stored in
 * AvailabilityChecker: a stored entry overwrites a level already listed or is appended after the
 * others. Each tap computes a new state from the old one, stores it or starts a download, updates
 * the tab code, and then replaces the row's entry in the page's own list before redrawing that
 * row. After release, or when the course id is null, new pages are empty and taps on existing
 * pages are ignored.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.progress3.AvailabilityChecker;
import app.progress3.SettingsStore;
import app.util.AppUtils;
import app.util.ContentDownloadManager;

/**
 * The two pages of the levels screen, words (app 2) and phrases (app 3): the course's levels of
 * the app (on the device or not), each with a check. A tap takes the level out of the lessons
 * (state 5) or chooses it: back in (state 2), or, when it is not on the device, fetched, which
 * puts it in. AppUtils.getLevelIds leaves state-5 levels out; the chosen level is the tab's
 * (AppUtils.setTabCode), which LevelsMainFragment keeps in use when the screen closes.
 */
public class LevelsPagerAdapter extends PagerAdapter {

    /**
     * The page position indexes this array, so the page count and the page-to-app mapping both
     * follow its length and order.
     */
    private static final int[] APPS = {2, 3};

    /**
     * Not final because release clears it; each use checks it for null first.
     */
    private FragmentActivity activity;
    private final Integer courseId;

    public LevelsPagerAdapter(FragmentActivity activity, Integer courseId) {
        this.activity = activity;
        this.courseId = courseId;
    }

    /**
     * Drops the activity; the pages do nothing afterwards.
     */
    public void release() {
        activity = null;
    }

    @Override
    public int getCount() {
        return APPS.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new list is made for each instantiation, so a page that is destroyed and then
        // recreated reads the stored states again.
        RecyclerView list = new RecyclerView(container.getContext());
        list.setLayoutManager(new LinearLayoutManager(container.getContext()));
        if (activity != null && courseId != null) {
            int appId = APPS[position];
            AvailabilityChecker checker = new AvailabilityChecker(activity);
            ArrayList<Integer> levels = AppUtils.getCourseLevels(activity, appId);
            ArrayList<AvailabilityChecker.Entry> entries = new ArrayList<>();
            for (int level : levels) {
                entries.add(new AvailabilityChecker.Entry(level, 0));
            }
            // The levels on the device with their state (0: not on the device).
            for (AvailabilityChecker.Entry entry : checker.getEntries(courseId, appId)) {
                // Worked example: course levels [10, 11, 12] with stored entries for 11 (state 2)
                // and 20 (state 5) give the rows 10:0, 11:2, 12:0, 20:5.
                int index = levels.indexOf(entry.getLevelId());
                if (index >= 0) entries.set(index, entry);
                else entries.add(entry);
            }
            list.setAdapter(new RecyclerView.Adapter<LevelHolder>() {
                @NonNull
                @Override
                public LevelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new LevelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alphabet_item, parent, false));
                }

                @Override
                public void onBindViewHolder(@NonNull LevelHolder holder, int index) {
                    AvailabilityChecker.Entry entry = entries.get(index);
                    // Any stored state other than 0 and 5 shows a check, including 1 for a level
                    // whose download was just started.
                    boolean included = entry.getStatus() != 5 && entry.getStatus() != 0;
                    holder.titleText.setText(AppUtils.getLevelTitle(holder.itemView.getContext(), appId, entry.getLevelId()));
                    // The shared row layout has a count field, which stays blank for levels.
                    holder.countText.setText("");
                    holder.checkImage.setImageResource(included ? R.drawable.blue_check : R.drawable.check_unselected);
                    holder.itemView.setOnClickListener(v -> {
                        int pos = holder.getAdapterPosition();
                        if (activity == null || pos == RecyclerView.NO_POSITION) return;
                        AvailabilityChecker.Entry clicked = entries.get(pos);
                        // State changes are 5 to 2 (back in), 0 to 1 (download) and anything else
                        // to 5 (out). For example, a level in state 2 becomes 5, and a second tap
                        // returns it to 2.
                        int state = clicked.getStatus() == 5 ? 2 : clicked.getStatus() == 0 ? 1 : 5;
                        if (state == 1) {
                            // Not on the device yet: the download records it (state 2) when done.
                            ContentDownloadManager.getInstance(activity, SettingsStore.getInstance(activity).isSyncOnMobile(courseId))
                                    .downloadLevel(appId, courseId, 1, clicked.getLevelId());
                        } else {
                            checker.setLevelState(courseId, appId, 1, clicked.getLevelId(), state);
                        }
                        // Choosing a level (state 2 or 1) makes it the tab's level. Taking a level
                        // out resets the tab code to 0 only when it was the tab's current level,
                        // so another chosen level is left alone.
                        if (state != 5) {
                            AppUtils.setTabCode(activity, appId, clicked.getLevelId());
                        } else if (AppUtils.getTabCode(activity, appId) == clicked.getLevelId()) {
                            AppUtils.setTabCode(activity, appId, 0);
                        }
                        // The local entry is replaced so the next tap starts from the new state
                        // without reading the store again. A level being downloaded is held at
                        // state 1 here, so a second tap takes it to 5.
                        entries.set(pos, new AvailabilityChecker.Entry(clicked.getLevelId(), state));
                        notifyItemChanged(pos);
                    });
                }

                @Override
                public int getItemCount() {
                    return entries.size();
                }
            });
        }
        container.addView(list);
        return list;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object returned by instantiateItem is the RecyclerView itself, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public static class LevelHolder extends RecyclerView.ViewHolder {
        public final TextView titleText, countText;
        public final ImageView checkImage;

        public LevelHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleTxt);
            countText = itemView.findViewById(R.id.countTxt);
            checkImage = itemView.findViewById(R.id.checkImg);
        }
    }
}
