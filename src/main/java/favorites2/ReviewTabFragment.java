/*
 * Builds the review tab as a vertical list of topic rows and opens a review screen when a subtopic
 * is tapped. The alphabet topic appears only when enabled; the words and phrases topics always
 * appear. Each topic's subtopics are grouped into rows. Each row is inflated from a first, center
 * or last layout according to its place in the list. A ReviewTopicClickListener expands or
 * collapses each row, and the topic whose id matches the stored last-reviewed app is rebuilt
 * already expanded and scrolled into view. Subtopic taps go through openSubtopicFragment, which
 * replaces the popup container in MainActivity. EventBus registration runs from onStart to
 * onDestroyView, and an event of type 17 rebuilds the whole list. The click and animation
 * listeners read and write scrollView, scrollTop, topicCount, screenHeight and toolbarHeight
 * directly, so those fields are shared state.
 */
package favorites2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import app.events.MessageEvent;
import app.holders.TopicViewHolder;
import app.perf.PerformanceTracer;
import app.progress2.Step;
import app.progress3.SettingsStore;
import compat.DrawableLoader;
import app.review.LevelFragment;
import app.review.ReviewAlphabetFragment;
import app.review.ReviewRulesFragment;
import app.review.ReviewSubtopicFragment;
import app.review.ReviewTimeFragment;
import app.subtopics.SubtopicExpander;
import app.topics.SubtopicItem;
import app.topics.SubtopicRow;
import app.topics.TopicItem;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReviewTabFragment extends Fragment {

    public LinearLayout container;
    public NestedScrollView scrollView;
    public Context context;
    public int topicCount;
    public int courseId;
    public LayoutInflater inflater;
    /**
     * Holds the one-shot "action" argument read in onViewCreated; openSubtopicFragment resets it
     * to -1.
     */
    public int pendingAction;
    /**
     * Screen height in pixels. It stays 0 unless the context is an Activity when the view is
     * created. computeScrollDuration and the collapse size in ReviewTopicClickListener read it.
     */
    public int screenHeight = 0;
    /**
     * Action bar height plus the status bar height from getStatusBarHeight, in pixels; 0 until
     * onViewCreated runs.
     */
    public int toolbarHeight = 0;
    public NestedScrollView.OnScrollChangeListener changeListener;

    /**
     * Last recorded scroll offset, or the top of a row that a scroll was started toward.
     */
    public int scrollTop = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_tab_review, container, false);
    }

    /**
     * Returns 0 unless the integer resource tablete equals 1 and the activity window is available.
     * It then uses the top of the window's visible frame and falls back to the system
     * status_bar_height dimension when that top is 0. If both are unavailable the result stays 0.
     */
    public final int getStatusBarHeight() {
        int result = 0;
        if (context.getResources().getInteger(R.integer.tablete) == 1 && getActivity() != null && getActivity().getWindow() != null) {
            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            int statusBarHeight = rectangle.top;

            if (statusBarHeight > 0) {
                result = statusBarHeight;
            } else {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        // The trace starts before super and stops after populateTopics, so it covers the whole
        // setup. When getContext() is null, only the trace runs.
        Trace myTrace = PerformanceTracer.startTrace("tabFavorite");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            context = getContext();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            container = view.findViewById(R.id.scrollContainer);
            scrollView = view.findViewById(R.id.nestedScrollView);

            // A jump to exactly 0 from beyond 300 px is not recorded, so scrollTop keeps its
            // earlier value in that case. Every other scroll updates it.
            changeListener = (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (scrollY == 0 && oldScrollY > 300) {
                    return;
                }
                scrollTop = scrollY;
            };

            scrollView.setOnScrollChangeListener(changeListener);
            scrollView.setTag("scrollViewReview");

            if (getArguments() != null && getArguments().containsKey("action")) {
                pendingAction = getArguments().getInt("action");
                // Removing the key makes the action run once; if the fragment is recreated with
                // the same arguments bundle, the subtopic screen is not opened again.
                getArguments().remove("action");
                // Action 1 stores app 2 and opens subtopic 7 of it; action 2 does the same for app
                // 3; other values do nothing. Because this runs before populateTopics, the stored
                // id makes the matching topic row come up expanded. Subtopic 7 falls through to
                // ReviewSubtopicFragment in openSubtopicFragment.
                switch (pendingAction) {
                    case 1: {
                        AppPreferences.setReviewLastApp(context, 2);
                        openSubtopicFragment(2, 7);
                    }
                    break;
                    case 2: {
                        AppPreferences.setReviewLastApp(context, 3);
                        openSubtopicFragment(3, 7);
                    }
                    break;
                }
            }

            courseId = AppUtils.getCurrentCourseId(context);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            if (context instanceof Activity) {
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                screenHeight = displaymetrics.heightPixels;
            }

            if (context.getTheme() != null) {
                final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                        new int[]{android.R.attr.actionBarSize});
                // The action bar size is read from the theme attribute, and the array is recycled
                // right after the single read.
                toolbarHeight = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();
                toolbarHeight += getStatusBarHeight();
            }
            populateTopics();
        }
        myTrace.stop();
    }

    /**
     * Sticky delivery means a type 17 event posted before registration still arrives once onStart
     * registers. The container is emptied first so the rebuilt rows are not added after the old
     * ones.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {
            if (event.getType() == 17) {
                container.removeAllViews();
                populateTopics();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run several times while the view lives, and EventBus rejects registering the
        // same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // After these fields are cleared, the null check in animateScrollTo's update listener
        // stops any scroll animation still running.
        context = null;
        inflater = null;
        scrollView.removeAllViewsInLayout();
        scrollView = null;
        container.removeAllViewsInLayout();
        container = null;
        changeListener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onStart so events no longer rebuild a container that
        // belongs to a destroyed view.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Maps a topic's index to 1 (first), 3 (last) or 2 (in between); index 0 is tested first, so a
     * one-item list gives 1. An id that is not found also gives 1. With three topics, indexes 0, 1
     * and 2 give 1, 2 and 3; with two topics they give 1 and 3.
     */
    public final int getTopicPosition(ArrayList<TopicItem> topicList, int currentTopicID) {
        int topicPosition = 1;
        for (int i = 0; i < topicList.size(); i++) {
            if (topicList.get(i).getId() == currentTopicID) {
                if (i == 0) {
                    topicPosition = 1;
                } else if (i == (topicList.size() - 1)) {
                    topicPosition = 3;
                } else {
                    topicPosition = 2;
                }
                break;
            }
        }
        return topicPosition;
    }

    /**
     * Builds topics with ids 1 (alphabet), 2 (words) and 3 (phrases). It then appends one inflated
     * row per topic to container, so callers must clear the container first to avoid duplicates.
     */
    public final void populateTopics() {

        ArrayList<TopicItem> topics = new ArrayList<>();
        ArrayList<SubtopicItem> subTopicList;

        // The rules subtopic is added only when both alphabet flags are on. Without the alphabet
        // topic, topicCount ends up as 2 instead of 3.
        if (AppUtils.isAlphabetReviewEnabled(context, courseId)) {
            subTopicList = new ArrayList<>();
            subTopicList.add(new SubtopicItem(1, getResources().getString(R.string.review_subtopic_abc), 2131230732));
            if (AppUtils.isAlphabetRulesEnabled(context, courseId)) {
                subTopicList.add(new SubtopicItem(2, getResources().getString(R.string.review_subtopic_rules), 2131230733));
            }

            topics.add(new TopicItem(1, getResources().getString(R.string.review_topic_alphabet), 2131230731, false, groupSubtopicsIntoRows(subTopicList)));
        }

        // create subtopic list
        subTopicList = new ArrayList<SubtopicItem>();
        subTopicList.add(new SubtopicItem(3, getResources().getString(R.string.review_words_subtopic_time), 2131232377));
        subTopicList.add(new SubtopicItem(4, getResources().getString(R.string.review_words_subtopic_learning), 2131232378));
        subTopicList.add(new SubtopicItem(5, getResources().getString(R.string.review_words_subtopic_mistakes), 2131232379));
        subTopicList.add(new SubtopicItem(6, getResources().getString(R.string.review_words_subtopic_learned), 2131232380));
        subTopicList.add(new SubtopicItem(7, getResources().getString(R.string.review_words_subtopic_forgotten), 2131232381));

        // The articles subtopic, id 8, is added only when articles are enabled for the course; its
        // icon depends on isArticleMasculine.
        if (AppUtils.isArticlesEnabled(courseId)) {
            subTopicList.add(new SubtopicItem(8, getResources().getString(R.string.review_words_subtopic_articles), SettingsStore.getInstance(context).isArticleMasculine(AppUtils.getCurrentCourseId(context))? 2131232382 : 2131232383));
        }

        topics.add(new TopicItem(2, getResources().getString(R.string.review_topic_words), 2131232376, false, groupSubtopicsIntoRows(subTopicList)));


        // create subtopic list
        subTopicList = new ArrayList<SubtopicItem>();
        subTopicList.add(new SubtopicItem(3, getResources().getString(R.string.review_phr_subtopic_time), 2131232083));
        subTopicList.add(new SubtopicItem(4, getResources().getString(R.string.review_phr_subtopic_learning), 2131232084));
        subTopicList.add(new SubtopicItem(5, getResources().getString(R.string.review_phr_subtopic_mistakes), 2131232085));
        subTopicList.add(new SubtopicItem(6, getResources().getString(R.string.review_phr_subtopic_learned), 2131232086));
        subTopicList.add(new SubtopicItem(7, getResources().getString(R.string.review_phr_subtopic_forgotten), 2131232087));
        topics.add(new TopicItem(3, getResources().getString(R.string.review_topic_phrases), 2131232088, false, groupSubtopicsIntoRows(subTopicList)));


        // The click and animation listeners compare row positions against this count to find the
        // last topic and the last three topics.
        topicCount = topics.size();

        for (int i = 0; i < topics.size(); i++) {

            TopicItem topic = topics.get(i);
            // Topic ids are unique here, so the lookup by id classifies the row at index i.
            int topicPosition = getTopicPosition(topics, topic.getId());

            View viewFirst = null, viewCenter = null, viewLast = null;
            TopicViewHolder holder = null;

            if (topicPosition == 1) {
                viewFirst = inflater.inflate(R.layout.dashboard_topic_first_review, null, false);
                holder = new TopicViewHolder(viewFirst);
            } else if (topicPosition == 2) {
                viewCenter = inflater.inflate(R.layout.dashboard_topic_center_review, null, false);
                holder = new TopicViewHolder(viewCenter);
            } else if (topicPosition == 3) {
                viewLast = inflater.inflate(R.layout.dashboard_topic_last_review, null, false);
                holder = new TopicViewHolder(viewLast);
            }


            // topicPosition is always 1, 2 or 3, so exactly one of the three views is non-null and
            // gets added.
            container.addView(viewFirst != null ? viewFirst : viewCenter != null ? viewCenter : viewLast);
            if (holder != null) {
                if (holder.getTitleView() != null) {
                    holder.getTitleView().setText(topic.getName());

                    holder.getTitleView().setTag("review_topic_" + topic.getName());
                }

                if (holder.getIconView() != null) {
                    holder.getIconView().setImageResource(topic.getIconRes());
                }

                ClickBinder clickBinder = new ClickBinder(holder.getClickView(), true);
                clickBinder.bind(createTopicClickListener(holder, topic, i, topicPosition));

                // The topic whose id matches the stored last-reviewed app gets its subtopic layout
                // created here at once and marked expanded. ReviewTopicClickListener then finds
                // that layout and toggles it closed on the first tap.
                if (topic.getId() == AppPreferences.getReviewLastApp(context)) {
                    topic.setExpanded(true);
                    SubtopicExpander exp = new SubtopicExpander(
                            context,
                            inflater,
                            holder.getContainer(),
                            topic,
                            i,
                            holder.getTitleView().getTextSize(),
                            topicPosition
                    );
                    ExpandableRelativeLayout layout = exp.createLayout();
                    exp.setClickListener(createSubtopicListener());
                    if (layout != null) {
                        layout.setExpanded(true);
                        // The last row's root background is swapped as
                        // ReviewTopicAnimationListener.onExpandEnd does, so a pre-expanded last
                        // row looks the same as one expanded by a tap.
                        if (topicPosition == 3)
                        {
                            holder.getRootLayout().setBackground(DrawableLoader.getDrawable(context, 2131232347));
                        }
                    }

                    View topicRow = holder.itemView;
                    // getTop is only valid after layout, so the scroll waits for the first global
                    // layout pass. The listener removes itself so it runs once, then jumps the
                    // scroll view to the row with duration 0.
                    topicRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            topicRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            scrollTop = topicRow.getTop();
                            animateScrollTo(scrollTop, 0);
                        }
                    });
                }
            }
        }
    }

    /**
     * App 1 opens ReviewAlphabetFragment for subtopic 1 and ReviewRulesFragment for any other
     * subtopic. For other apps, subtopic 3 opens ReviewTimeFragment; 4, 5, 6 and 8 open
     * LevelFragment; anything else, such as 7, opens ReviewSubtopicFragment. The context must be a
     * MainActivity, because the transaction is taken from its support fragment manager.
     */
    public final void openSubtopicFragment(int appID, int subtopicID) {
        Fragment fragment;
        pendingAction = -1;

        Bundle args = new Bundle();

        if (appID == 1) {
            if (subtopicID == 1) {
                fragment = new ReviewAlphabetFragment();
            } else {
                fragment = new ReviewRulesFragment();
            }
        } else {
            if (subtopicID == 3) {
                fragment = new ReviewTimeFragment();
            } else if (subtopicID == 4 || subtopicID == 5 || subtopicID == 6 || subtopicID == 8) {
                fragment = new LevelFragment();
            } else {
                fragment = new ReviewSubtopicFragment();
            }
        }

        args.putInt("AppID", appID);
        args.putInt("subtopicID", subtopicID);
        fragment.setArguments(args);
        // Step(6) is posted before the transaction is committed.
        EventBus.getDefault().post(new Step(6));

        FragmentTransaction fragTransaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
        fragTransaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
        fragTransaction.replace(R.id.popup_menu_container, fragment, null).commit();
    }

    public final ClickBinder.ClickCallback createTopicClickListener(TopicViewHolder holder, TopicItem topic, int position, int topicPosition) {

        return new ReviewTopicClickListener(ReviewTabFragment.this, holder, topic, position, topicPosition);
    }

    /**
     * Scales a 600 ms maximum by how far the row sits below the toolbar, relative to the largest
     * possible distance. Example: screen 2000, row 200, toolbar 150, padding 50 gives maxScroll
     * 1600. A row at screen y 1000 gives realScroll 800, so the duration is 600 * 0.5 = 300 ms. A
     * distance of 0 returns 0, and any distance of at least maxScroll returns the full 600.
     */
    public final long computeScrollDuration(View view) {
        float padding = context.getResources().getDimensionPixelSize(R.dimen.padding_normal);

        float maxScroll = (screenHeight - view.getMeasuredHeight() - toolbarHeight - padding);
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        float realScroll = Math.abs(location[1] - toolbarHeight - padding);
        if (realScroll > 0) {
            float percent = (maxScroll > realScroll) ? (realScroll / maxScroll) : 1;
            return (long) (600 * percent);
        }
        return 0;
    }

    /**
     * Returns -1 when the view is not shown; otherwise it returns the visible area as a truncated
     * percentage of the full area. Example: a 1000x400 view with 1000x100 visible gives 25.
     */
    public static int computeVisiblePercent(View view) {
        int percent = -1;
        if (view.isShown()) {
            Rect currentViewport = new Rect();
            view.getGlobalVisibleRect(currentViewport);

            int width = currentViewport.width();
            int height = currentViewport.height();

            int area = width * height;
            int maxArea = view.getWidth() * view.getHeight();
            percent = (int) (((double) area * 100) / maxArea);
        }

        return percent;
    }

    /**
     * Animates from the current scrollY to y; with duration 0 the animator still runs and lands on
     * y at once.
     */
    public final void animateScrollTo(int y, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(scrollView.getScrollY(), y);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            if (scrollView != null) {
                scrollView.scrollTo(0, animatedValue);
            }
        });
        animator.start();
    }

    public final SubtopicExpander.SubtopicClickListener createSubtopicListener() {
        return (view, appId, subIdx) -> openSubtopicFragment(appId, subIdx);
    }

    /**
     * In landscape, rows take 2, 3, 2, 3… items. In portrait, the first element's extra counter
     * step makes rows take 2, 1, 2, 1… items. Any leftover items form a final shorter row.
     * Example: five items give rows [0,1] and [2,3,4] in landscape, and [0,1], [2], [3,4] in
     * portrait.
     */
    public final ArrayList<SubtopicRow> groupSubtopicsIntoRows(ArrayList<SubtopicItem> itemList) {
        ArrayList<SubtopicRow> result = new ArrayList<>();
        ArrayList<SubtopicItem> tempList = new ArrayList<>();

        boolean isPortrait = context.getResources().getBoolean(R.bool.portrait_only);

        // grouped2 flips each time a row closes and selects the next size: 2 or 3, minus 1 in
        // portrait.
        boolean grouped2 = !isPortrait;
        int groupSize = 2 - (isPortrait ? 1 : 0);
        int counter = groupSize;

        for (int i = 0; i < itemList.size(); i++) {
            new StringBuilder().append(i).append(itemList.get(i).getName());

            SubtopicItem current = itemList.get(i);

            if (i == 0 && isPortrait) //если это первый элемент, добавляем еще 1 в ту же группу
            {
                counter++;
            }

            // Items are added while counter stays above zero after the decrement, so a row holds
            // groupSize items, the last of which closes it.
            counter--;

            if (counter > 0) //продолжаем добавлят подтемы в группу, если еще можем
            {
                tempList.add(current);
            } else
            // Если counter == 0, завершаем текущую группу и начинаем новую
            {
                grouped2 = !grouped2;
                groupSize = grouped2 ? 2 : 3;
                groupSize -= isPortrait ? 1 : 0;
                counter = groupSize;

                tempList.add(current);
                result.add(new SubtopicRow(tempList)); // Завершаем группу
                tempList = new ArrayList<>();  // Начинаем новую группу
            }

            // Если это последний элемент, завершаем группу
            if (i == itemList.size() - 1 && !tempList.isEmpty()) {
                if (tempList.size() == 3 - (isPortrait ? 1 : 0)) {
                    result.add(new SubtopicRow(tempList)); // Добавляем этот список и создаем новый
                    tempList = new ArrayList<>();
                }
                result.add(new SubtopicRow(tempList)); // Добавляем оставшиеся элементы
            }
        }

        return result;
    }
}
