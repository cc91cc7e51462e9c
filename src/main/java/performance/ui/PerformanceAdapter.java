/*
 * Fills a vertical list of performance cards, one per Module. Each module's number picks both the
 * layout inflated in onCreateViewHolder and the bind method run in onBindViewHolder. Bind methods
 * read stats through AppUtils, AppPreferences and the progress helpers. Several of them defer work
 * to a background thread, a delayed Handler post, a streak loader or a global-layout pass. Those
 * deferred steps read the context through the static getters and stop when it is null, which is
 * how they notice that release has run. The daily-goal card hosts a fragment through the shared
 * FragmentManager, and release removes that fragment and clears the held references.
 */
package performance.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.progress.Badge;
import app.progress.Dimensions;
import app.progress.Hint;
import app.progress.Lesson;
import app.progress.Margins;
import app.progress.Module;
import app.progress.ProgressSegments;
import app.progress.Reward;
import app.progress.Theme;
import app.progress2.Step;
import app.progress3.ProgressColorHelper;
import app.progress3.ProgressTask;
import app.progress3.StreakRepository;
import app.tabs.TabsHelper;
import helpers.SupportHelper;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.widgets.circleProgress.CircleProgressView;

import org.greenrobot.eventbus.EventBus;

import performance.DailyGoalFragment;
import performance.holder.ActiveWordsHolder;
import performance.holder.AchievementsHolder;
import performance.holder.DailyGoalHolder;
import performance.holder.HintsHolder;
import performance.holder.MapHolder;
import performance.holder.ProgressHolder;
import performance.holder.StatusHolder;
import performance.holder.StreakHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PerformanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Cleared to null by release; the deferred callbacks test this field through getContext before
     * they touch views or resources.
     */
    public Context context;
    public FragmentManager fragmentManager;
    /**
     * Holds the most recent fragment added by addDailyGoal, so release can remove it; each new
     * bind of the daily-goal row overwrites it.
     */
    public DailyGoalFragment dailyGoalFragment;
    /**
     * Backing list owned by the caller; its order gives the card order, and each element's
     * getNumber gives that row's view type.
     */
    public ArrayList<Module> items;
    public LayoutInflater inflater;
    public SupportHelper analytics;
    /**
     * Read once in the constructor and passed unchanged to the section and progress queries in
     * bindProgress and setupTabs.
     */
    public int firstDayOfWeek;

    public PerformanceAdapter(Context context, FragmentManager fragmentManager, final ArrayList<Module> items) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.items = items;
        inflater = LayoutInflater.from(context);
        analytics = new SupportHelper(context);
        firstDayOfWeek = AppUtils.getFirstDayOfWeek(context);
    }

    /**
     * Reports whether any segment has a value above zero; a null or empty list gives false.
     * bindProgress uses this to decide whether the tablet segments still need filling.
     */
    public final boolean hasProgress(ArrayList<CircleProgressView.ProgressItem> progressItems) {
        if (progressItems != null && !progressItems.isEmpty()) {
            for (CircleProgressView.ProgressItem item : progressItems) {
                if (item.getValue() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes the daily-goal fragment with a state-loss-tolerant commit and ignores any failure,
     * then nulls every reference. After this call getItemCount and the bind methods must not run,
     * because items, context and inflater are null.
     */
    public void release() {
        if (fragmentManager != null && dailyGoalFragment != null) {
            try {
                fragmentManager.beginTransaction().remove(dailyGoalFragment).commitAllowingStateLoss();
            } catch (Exception ignore) {

            }
        }

        dailyGoalFragment = null;
        context = null;
        fragmentManager = null;
        items = null;
        inflater = null;
        analytics = null;
    }

    public final void bindAchievements(RecyclerView.ViewHolder holder, Reward item) {
        AchievementsHolder itemHolder = (AchievementsHolder) holder;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The view type is the module's number, so equal numbers share recycled holders;
     * onBindViewHolder reads it back from the holder to choose the bind method.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getNumber();
    }

    /**
     * Computes two progress values off the main thread, then applies them on the UI thread. The
     * help-article click is bound at once, without waiting for those values.
     */
    public final void bindActiveWords(RecyclerView.ViewHolder holder) {
        final ActiveWordsHolder itemHolder = (ActiveWordsHolder) holder;

        new Thread() {
            @Override
            public void run() {
                // The context may already be null here if release ran before the thread started;
                // in that case nothing is computed or posted.
                final Context ctx = getContext(PerformanceAdapter.this);
                if (ctx != null) {
                    float wordsProgress;
                    float phrasesProgress;

                    // On tablets both values come from AppPreferences.getStatsBattery with type 2
                    // and type 3. Otherwise both are 0, and that shows both bars at zero with
                    // their info buttons bound.
                    if (AppUtils.isTablet(ctx)) {
                        wordsProgress = AppPreferences.getStatsBattery(ctx, getFirstDayOfWeek(PerformanceAdapter.this), 2);
                        phrasesProgress = AppPreferences.getStatsBattery(ctx, getFirstDayOfWeek(PerformanceAdapter.this), 3);
                    } else {
                        wordsProgress = 0;
                        phrasesProgress = 0;
                    }

                    final Dimensions dimensions = new Dimensions(wordsProgress, phrasesProgress);

                    ((MainActivity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks again after the thread hop: the adapter may have been
                            // released, or the activity may be finishing, between the post and
                            // this run.
                            if (getContext(PerformanceAdapter.this) != null && !((MainActivity) getContext(PerformanceAdapter.this)).isFinishing()) {
                                boolean isTablet = AppUtils.isTablet(getContext(PerformanceAdapter.this));

                                itemHolder.getHeaderLayout().setVisibility(isTablet ? View.GONE : View.VISIBLE);

                                // The whole group is hidden only when both values are negative. If
                                // just one of them is -1, only that bar and its info button become
                                // invisible, and the space they use stays in the layout.
                                if (dimensions.getWidth() < 0 && dimensions.getHeight() < 0) {
                                    itemHolder.getProgressGroup().setVisibility(View.GONE);
                                } else {
                                    itemHolder.getProgressGroup().setVisibility(View.VISIBLE);

                                    if (dimensions.getWidth() == -1) {

                                        itemHolder.getWordsProgress().setVisibility(View.INVISIBLE);

                                        itemHolder.getWordsInfoButton().setVisibility(View.INVISIBLE);
                                    } else {
                                        itemHolder.getWordsProgress().setProgress(dimensions.getWidth());

                                        // A value below 1, such as 0.4, binds the info button to
                                        // post Step(13, 1) on the EventBus; 1 or more hides the
                                        // button instead.
                                        if (dimensions.getWidth() < 1) {
                                            new ClickBinder(itemHolder.getWordsInfoButton(), true).bind(new ClickBinder.ClickCallback() {
                                                @Override
                                                public boolean onClick(View view) {
                                                    EventBus.getDefault().post(new Step(13, 1));
                                                    return false;
                                                }
                                            });
                                        } else {
                                            itemHolder.getWordsInfoButton().setVisibility(View.INVISIBLE);
                                        }
                                    }

                                    if (dimensions.getHeight() == -1) {
                                        itemHolder.getPhrasesProgress().setVisibility(View.INVISIBLE);

                                        itemHolder.getPhrasesInfoButton().setVisibility(View.INVISIBLE);
                                    } else {
                                        itemHolder.getPhrasesProgress().setProgress(dimensions.getHeight());

                                        // Same rule as for words: below 1 binds the info button to
                                        // post Step(13, 2), and otherwise the button is hidden.
                                        if (dimensions.getHeight() < 1) {
                                            new ClickBinder(itemHolder.getPhrasesInfoButton(), true).bind(new ClickBinder.ClickCallback() {
                                                @Override
                                                public boolean onClick(View view) {
                                                    EventBus.getDefault().post(new Step(13, 2));
                                                    return false;
                                                }
                                            });
                                        } else {
                                            itemHolder.getPhrasesInfoButton().setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }


                        }
                    });
                }
            }
        }.start();

        // The button is optional in the layout; when it is absent no click is bound.
        if (itemHolder.getActiveWordsButton() != null) {
            new ClickBinder(itemHolder.getActiveWordsButton(), true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    getAnalytics(PerformanceAdapter.this).openArticle(getContext(PerformanceAdapter.this), 360033235174L);
                    return false;
                }
            });
        }
    }

    /**
     * The static getters give the anonymous callbacks a way to read the current field values, and
     * they return null once release has run.
     */
    public static Context getContext(PerformanceAdapter adapter) {
        return adapter.context;
    }

    public static SupportHelper getAnalytics(PerformanceAdapter adapter) {
        return adapter.analytics;
    }

    /**
     * Writes the four Margins counts into the hints card and formats the experience text. It reads
     * the first-day value again from AppUtils instead of using the stored field.
     */
    public final void bindStats(RecyclerView.ViewHolder holder, Margins item) {
        final HintsHolder itemHolder = (HintsHolder) holder;
        itemHolder.getLeftCountText().setText(String.valueOf(item.getLeft()));
        itemHolder.getTopCountText().setText(String.valueOf(item.getTop()));
        itemHolder.getRightCountText().setText(String.valueOf(item.getRight()));
        itemHolder.getBottomCountText().setText(String.valueOf(item.getBottom()));

        itemHolder.getExperienceText().setText(context.getResources().getString(R.string.stats_experience_text, AppUtils.formatExperience(context, AppUtils.getFirstDayOfWeek(context))));

        // Each of the three info buttons is optional and opens its own fixed help article when it
        // is present.
        if (itemHolder.getFlowersInfoButton() != null) {
            new ClickBinder(itemHolder.getFlowersInfoButton(), true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    getAnalytics(PerformanceAdapter.this).openArticle(getContext(PerformanceAdapter.this), 360023898913L);
                    return false;
                }
            });
        }

        if (itemHolder.getHintsInfoButton() != null) {
            new ClickBinder(itemHolder.getHintsInfoButton(), true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    getAnalytics(PerformanceAdapter.this).openArticle(getContext(PerformanceAdapter.this), 360023721514L);
                    return false;
                }
            });
        }

        if (itemHolder.getLessonsInfoButton() != null) {
            new ClickBinder(itemHolder.getLessonsInfoButton(), true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    getAnalytics(PerformanceAdapter.this).openArticle(getContext(PerformanceAdapter.this), 360023721474L);
                    return false;
                }
            });
        }

        // The help button is not null-checked, so the hints layout must contain it; a click posts
        // Step(3, 1) on the EventBus.
        new ClickBinder(itemHolder.getPerformanceHelpButton(), true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                EventBus.getDefault().post(new Step(3, 1));
                return false;
            }
        });
    }

    public final void bindEmpty(RecyclerView.ViewHolder holder, Theme item) {
        MapHolder itemHolder = (MapHolder) holder;
        itemHolder.showEmptyState();
        // Only the empty state is shown for this item type.
    }

    /**
     * Phones show the segments exactly as given. Tablets hide the progress container, and when no
     * segment is above zero they first fill the segments in place from ProgressTask counts and
     * ProgressColorHelper values.
     */
    public final void bindProgress(RecyclerView.ViewHolder holder, ProgressSegments item) {
        ProgressHolder itemHolder = (ProgressHolder) holder;

        boolean isTablet = AppUtils.isTablet(context);

        itemHolder.getProgressContainer().setVisibility(isTablet ? View.GONE : View.VISIBLE);

        if (isTablet) {
            // The segments are changed in place on the module. If any value written here is above
            // zero, later binds of the same item skip this fill.
            if (!hasProgress(item.getSegments())) {
                boolean hasAlphabet = AppUtils.hasAlphabetSection(context, firstDayOfWeek);
                boolean hasRules = AppUtils.hasRulesSection(context, firstDayOfWeek);

                ProgressColorHelper helper = new ProgressColorHelper();

                // Alphabet, when present, always takes slot 0; each slot is filled only if the
                // list is long enough to hold it.
                if (item.getSegments().size() > 0 && hasAlphabet) {
                    int[] alphabet = new ProgressTask(context, firstDayOfWeek).countProgressDays(1);

                    item.getSegments().get(0).setValue(helper.getProgressValue(context, firstDayOfWeek, 1));
                    item.getSegments().get(0).setLearned(alphabet[0]);
                    item.getSegments().get(0).setTotal(alphabet[1]);
                }

                // Rules take slot 1 after an alphabet section and slot 0 without one, so the size
                // check uses the same index.
                if (item.getSegments().size() > (hasAlphabet ? 1 : 0) && hasRules) {
                    int[] rules = new ProgressTask(context, firstDayOfWeek).countProgressDays(2);

                    item.getSegments().get((hasAlphabet ? 1 : 0)).setValue(helper.getProgressValue(context, firstDayOfWeek, 2));
                    item.getSegments().get((hasAlphabet ? 1 : 0)).setLearned(rules[0]);
                    item.getSegments().get((hasAlphabet ? 1 : 0)).setTotal(rules[1]);
                }

                // Segments run alphabet, rules, words, phrases; missing sections are skipped
                int wIndex = hasAlphabet && hasRules ? 2 : (!hasAlphabet && !hasRules) ? 0 : 1;
                int pIndex = hasAlphabet && hasRules ? 3 : (!hasAlphabet && !hasRules) ? 1 : 2;

                // Example: no alphabet but rules present gives rules at 0, words at 1 (wIndex) and
                // phrases at 2 (pIndex). With neither section, words sit at 0 and phrases at 1.
                if (item.getSegments().size() > wIndex) {
                    // Words and phrases use countLearnedDays, while alphabet and rules use
                    // countProgressDays; in each result, index 0 is the learned count and index 1
                    // the total.
                    int[] words = new ProgressTask(context, firstDayOfWeek).countLearnedDays(2);

                    item.getSegments().get(wIndex).setValue(helper.getProgressValue(context, firstDayOfWeek, 2));
                    item.getSegments().get(wIndex).setLearned(words[0]);
                    item.getSegments().get(wIndex).setTotal(words[1]);
                }

                if (item.getSegments().size() > pIndex) {
                    int[] phrases = new ProgressTask(context, firstDayOfWeek).countLearnedDays(3);

                    item.getSegments().get(pIndex).setValue(helper.getProgressValue(context, firstDayOfWeek, 3));
                    item.getSegments().get(pIndex).setLearned(phrases[0]);
                    item.getSegments().get(pIndex).setTotal(phrases[1]);
                }

                // The view gets a new list holding the same segment objects, so later changes to
                // the module's list do not add or remove entries in the view.
                itemHolder.getProgressView().setItems(new ArrayList<>(item.getSegments()));
            } else {
                itemHolder.getProgressView().setItems(new ArrayList<>(item.getSegments()));
            }

        } else {
            itemHolder.getProgressView().setItems(new ArrayList<>(item.getSegments()));
        }

        // Tabs are built after a delay on every bind, each time with a new pager adapter.
        setupTabs(itemHolder);

        // The info button is optional and opens a fixed help article.
        if (itemHolder.getInfoButton() != null) {
            new ClickBinder(itemHolder.getInfoButton(), true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    getAnalytics(PerformanceAdapter.this).openArticle(getContext(PerformanceAdapter.this), 360037769654L);

                    return false;
                }
            });
        }
    }

    public final void bindStatus(RecyclerView.ViewHolder holder, Badge item) {
        StatusHolder itemHolder = (StatusHolder) holder;
    }

    /**
     * Builds a seven-day strip starting at the remote-config start weekday, plus best and current
     * streak texts. Phones build the days locally with zero streaks; tablets load them through
     * StreakRepository behind a loading animation.
     */
    public final void bindStreak(RecyclerView.ViewHolder holder, Hint item) {
        final StreakHolder itemHolder = (StreakHolder) holder;
        // Layouts without the days list or its container leave this card unbound.
        if (itemHolder.daysRecycler == null || itemHolder.daysContainer == null) {
            return;
        }

        itemHolder.daysContainer.setVisibility(AppUtils.isTablet(context) ? View.GONE : View.VISIBLE);

        SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        itemHolder.daysRecycler.setLayoutManager(layoutManager);

        RemoteConfigHelper helper = new RemoteConfigHelper();

        int startWDay = helper.getStartWeekDay(context);

        Locale locale = AppUtils.getLocale(context);

        Calendar calendar = Calendar.getInstance(locale);
        // Today's weekday is read before the calendar is moved, so the comparisons below use the
        // real current day.
        int today = calendar.get(Calendar.DAY_OF_WEEK);

        calendar.setFirstDayOfWeek(startWDay);
        // Sets the calendar to the start weekday within the current week as defined by the new
        // first day, so the loop walks one full week from that day.
        calendar.set(Calendar.DAY_OF_WEEK, startWDay);

        if (!AppUtils.isTablet(context)) {
            final ArrayList<Lesson> weekDays = new ArrayList<>();

            for (int i = 0; i < 7; i++) {
                String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);

                new StringBuilder().append(calendar.get(Calendar.DATE)).append(" ").append(day).append(" ")
                        .append(calendar.get(Calendar.DAY_OF_WEEK)).append(" ").append(today);

                int icon;
                // Example: the week starts Monday (2) and today is Wednesday (4). Monday and
                // Tuesday fall below 4 and get the active icon. Wednesday through Saturday fail
                // the below-today test. Sunday (1) is numerically earliest, but when the week does
                // not start on Sunday and it is not today, it is treated as the last day and stays
                // inactive.
                if ((startWDay != Calendar.SUNDAY && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && today != calendar.get(Calendar.DAY_OF_WEEK)) || calendar.get(Calendar.DAY_OF_WEEK) >= today) {
                    icon = R.drawable.congratulations_no_days;
                } else {
                    icon = R.drawable.congratulations_no_days_active;
                }

                // The third argument is true only for the entry whose weekday equals today.
                weekDays.add(new Lesson(icon, day, calendar.get(Calendar.DAY_OF_WEEK) == today));
                calendar.add(Calendar.DATE, 1); //Add one day
            }

            // The column width needs the list's measured width, so the adapter is created after
            // layout. The listener removes itself first so it runs only once per bind.
            itemHolder.daysRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    itemHolder.daysRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    itemHolder.loadingView.setVisibility(View.GONE);

                    // Integer division splits the width into seven equal columns and drops any
                    // leftover pixels.
                    int columnWidth = itemHolder.daysRecycler.getMeasuredWidth() / 7;

                    WeekAdapter adapter = new WeekAdapter(getContext(PerformanceAdapter.this), weekDays, columnWidth, true);
                    itemHolder.daysRecycler.setAdapter(adapter);
                    // Layout is suppressed after the adapter is set, which keeps the seven-column
                    // strip fixed.
                    itemHolder.daysRecycler.suppressLayout(true);
                }
            });

            // The phone path shows zero for both streaks and always uses the plural string
            // resources.
            itemHolder.bestStreakText.setTextHtml(context.getResources().getString(R.string.dg_pr_st_bp, String.valueOf(0)));
            itemHolder.currentStreakText.setTextHtml(context.getResources().getString(R.string.dg_pr_st_cp, String.valueOf(0)));

            itemHolder.bestStreakText.setVisibility(View.VISIBLE);
            itemHolder.currentStreakText.setVisibility(View.VISIBLE);
        } else {
            itemHolder.loadingView.setAnimation("pizza_loading.json");
            itemHolder.loadingView.playAnimation();
            itemHolder.loadingView.setVisibility(View.VISIBLE);
            itemHolder.loadingView.animate().alpha(1.0f).setDuration(350).start();

            itemHolder.bestStreakText.setVisibility(View.INVISIBLE);
            itemHolder.currentStreakText.setVisibility(View.INVISIBLE);

            // The loader's callback runs the same layout-then-adapter sequence as the phone path,
            // using the loaded days.
            StreakRepository streakRepository = new StreakRepository(context);
            streakRepository.setCallback(new StreakRepository.WordListCallback() {
                @Override
                public void onLoaded(final ArrayList<Lesson> weekDays) {
                    // This is skipped when the adapter was released while the loader was working.
                    if (getContext(PerformanceAdapter.this) != null) {
                        itemHolder.daysRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                itemHolder.daysRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                itemHolder.loadingView.cancelAnimation();
                                itemHolder.loadingView.setVisibility(View.GONE);
                                itemHolder.loadingView.animate().alpha(0.0f).setDuration(350).start();

                                // A null day list leaves the strip empty, but the loading view is
                                // still hidden.
                                if (getContext(PerformanceAdapter.this) != null && weekDays != null) {
                                    int columnWidth = itemHolder.daysRecycler.getMeasuredWidth() / 7;

                                    WeekAdapter adapter = new WeekAdapter(getContext(PerformanceAdapter.this), weekDays, columnWidth, true);
                                    itemHolder.daysRecycler.setAdapter(adapter);
                                    itemHolder.daysRecycler.suppressLayout(true);
                                }
                            }
                        });

                        itemHolder.bestStreakText.setVisibility(View.VISIBLE);
                        itemHolder.currentStreakText.setVisibility(View.VISIBLE);

                        int bestValue = AppPreferences.getBestStreakBest(getContext(PerformanceAdapter.this));
                        int currentValue = AppPreferences.getBestStreakCurrent(getContext(PerformanceAdapter.this));

                        // A value of exactly 1 picks the singular string; every other value, 0
                        // included, picks the plural one.
                        itemHolder.bestStreakText.setTextHtml(getContext(PerformanceAdapter.this).getResources().getString(bestValue == 1 ? R.string.dg_pr_st_bs : R.string.dg_pr_st_bp, String.valueOf(bestValue)));
                        itemHolder.currentStreakText.setTextHtml(getContext(PerformanceAdapter.this).getResources().getString(currentValue == 1 ? R.string.dg_pr_st_cs : R.string.dg_pr_st_cp, String.valueOf(currentValue)));
                    }
                }
            });
            streakRepository.execute(new Boolean[]{false});
        }
    }

    /**
     * Called from a post on the row view, so the frame lookup sees the attached row. Nothing
     * happens without a manager, after the manager has saved its state, or when the row has no
     * dailyGoalFrame.
     */
    public final void addDailyGoal(RecyclerView.ViewHolder holder) {
        try {
            if (fragmentManager != null) {
                if (!fragmentManager.isStateSaved()) {
                    View frameContainer = holder.itemView.findViewById(R.id.dailyGoalFrame);

                    if (frameContainer != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        // Each bind makes a new fragment that replaces any earlier one in the
                        // frame and overwrites the field. Any exception while adding is swallowed
                        // and the frame stays empty.
                        dailyGoalFragment = new DailyGoalFragment();
                        transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
                        transaction.replace(R.id.dailyGoalFrame, dailyGoalFragment).commitNowAllowingStateLoss();
                    }
                }
            }
        } catch (Exception ignore) {

        }

    }

    /**
     * Waits 500 ms on a Handler created on the calling thread, then builds the pager pages, the
     * tab titles, the page-to-segment sync and a height fix for the pager.
     */
    public final void setupTabs(final ProgressHolder holder) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This stops if the adapter was released during the delay, or if the holder's
                // layout has no pager.
                if (getContext(PerformanceAdapter.this) != null && holder.getPager() != null) {
                    // Page keys are 0 alphabet, 1 rules, 2 words and 3 phrases; alphabet and rules
                    // are added only when their sections exist, so the page order matches the
                    // segment order set in bindProgress.
                    ArrayList<Integer> items = new ArrayList<>();

                    if (AppUtils.hasAlphabetSection(getContext(PerformanceAdapter.this), getFirstDayOfWeek(PerformanceAdapter.this))) {
                        items.add(0);
                    }

                    if (AppUtils.hasRulesSection(getContext(PerformanceAdapter.this), getFirstDayOfWeek(PerformanceAdapter.this))) {
                        items.add(1);
                    }

                    items.add(2);
                    items.add(3);

                    PerformancePagerAdapter pagerAdapter = new PerformancePagerAdapter(getFragmentManager(PerformanceAdapter.this), items);
                    holder.getPager().setAdapter(pagerAdapter);

                    // Two pages means only words and phrases; four means every section. The titles
                    // are passed in page order.
                    if (items.size() == 2) {
                        new TabsHelper(getContext(PerformanceAdapter.this), holder.getTabLayout(), holder.getPager(),
                                0,
                                getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_words_title),
                                getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_phrases_title));
                    } else {
                        if (items.size() == 4) {
                            new TabsHelper(getContext(PerformanceAdapter.this), holder.getTabLayout(), holder.getPager(),
                                    2,
                                    getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_alphabet_title),
                                    getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_rules_title),
                                    getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_words_title),
                                    getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_phrases_title));
                        } else {
                            // Any other count is three tabs, titled alphabet or rules, then words
                            // and phrases.
                            new TabsHelper(getContext(PerformanceAdapter.this), holder.getTabLayout(), holder.getPager(),
                                    1,
                                    getContext(PerformanceAdapter.this).getResources().getString(items.get(0) == 0 ? R.string.stats_tab_app_alphabet_title : R.string.stats_tab_app_rules_title),
                                    getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_words_title),
                                    getContext(PerformanceAdapter.this).getResources().getString(R.string.stats_tab_app_phrases_title));
                        }
                    }

                    // Selecting a page highlights the segment at the same position in the progress
                    // view; this holds because both lists use the same order.
                    holder.getPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            new StringBuilder().append("position: ").append(position);

                            holder.getProgressView().setCurrentSelected(position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int position) {

                        }
                    });

                    // Only when the pager has not been measured yet and already has a first page
                    // does this wait for that page's layout.
                    final View childView = holder.getPager().getChildAt(0);
                    if (childView != null && holder.getPager().getMeasuredHeight() == 0) {
                        childView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                childView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (getContext(PerformanceAdapter.this) != null) {
                                    // The cast requires the pager's parent to be a LinearLayout.
                                    // The new height is the page's measured height plus the normal
                                    // padding.
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getPager().getLayoutParams();
                                    params.height = childView.getMeasuredHeight() + getContext(PerformanceAdapter.this).getResources().getDimensionPixelSize(R.dimen.padding_normal);
                                    holder.getPager().setLayoutParams(params);

                                    new StringBuilder().append(" childView.getMeasuredHeight() ").append(childView.getMeasuredHeight());
                                }
                            }
                        });
                    }
                }
            }
        }, 500);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is read from the holder, which onCreateViewHolder built for the value that
        // getItemViewType returned for this position.
        int viewType = holder.getItemViewType();

        switch (viewType) {
            case 0:
                // Any view type not listed below gets a map layout but no bind.
                bindEmpty(holder, items.get(position).getTheme());

                break;
            case 1:
                bindStats(holder, items.get(position).getBounds());
                break;
            case 6:
                bindProgress(holder, items.get(position).getProgressSegments());
                break;
            case 2:
                // The fragment's frame is found only once the row is in the screen's views.
                holder.itemView.post(() -> addDailyGoal(holder));

                break;
            case 3:
                bindStreak(holder, items.get(position).getHint());

                break;
            case 4:
                bindAchievements(holder, items.get(position).getReward());

                break;
            case 5:
                bindStatus(holder, items.get(position).getBadge());

                break;
            case 7:
                bindActiveWords(holder);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        new StringBuilder().append(AppUtils.getVersionName(context)).append(" ");
        RecyclerView.ViewHolder holder;
        View view;

        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.performance_map, parent, false);
                holder = new MapHolder(view);

                break;
            case 1:
                view = inflater.inflate(R.layout.performance_flowers_hints, parent, false);
                holder = new HintsHolder(view);

                break;
            case 6:
                view = inflater.inflate(R.layout.performance_progress, parent, false);
                holder = new ProgressHolder(view);

                break;
            case 2:
                view = inflater.inflate(R.layout.performance_daily_goal_layout, parent, false);
                holder = new DailyGoalHolder(view);

                break;

            case 3:
                view = inflater.inflate(R.layout.performance_streak, parent, false);
                holder = new StreakHolder(view);

                break;

            case 4:
                view = inflater.inflate(R.layout.performance_achievements, parent, false);
                holder = new AchievementsHolder(view);

                break;
            case 5:
                view = inflater.inflate(R.layout.performance_status, parent, false);
                holder = new StatusHolder(view);

                break;
            case 7:
                view = inflater.inflate(R.layout.performance_active_words, parent, false);
                holder = new ActiveWordsHolder(view);

                break;
            default:
                view = inflater.inflate(R.layout.performance_map, parent, false);
                holder = new MapHolder(view);

                break;
        }

        return holder;
    }

    /**
     * Static access for the deferred callbacks; unlike context, this int is not cleared by
     * release.
     */
    public static int getFirstDayOfWeek(PerformanceAdapter adapter) {
        return adapter.firstDayOfWeek;
    }

    /**
     * Returns null after release; setupTabs passes it unchecked to the pager adapter.
     */
    public static FragmentManager getFragmentManager(PerformanceAdapter adapter) {
        return adapter.fragmentManager;
    }
}
