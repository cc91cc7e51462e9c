/*
 * Handles a tap on a review topic row by toggling its expandable subtopic layout. The layout is
 * looked up in the row, or built through SubtopicExpander on the first tap. Expanding a row before
 * the last three first scrolls it to the top, then toggles 10 ms after that scroll's duration.
 * Collapsing a partly hidden row shortens the close size and duration to the visible share. Each
 * toggle records the topic id as the last-reviewed app, or 0 after collapsing; populateTopics uses
 * this to decide which row starts expanded.
 */
package favorites2;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.norvotix.turkish.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import app.subtopics.SubtopicExpander;

import app.util.AppPreferences;
import app.util.ClickBinder;

import app.topics.TopicItem;

import app.holders.TopicViewHolder;

public class ReviewTopicClickListener implements ClickBinder.ClickCallback {
    public final ReviewTabFragment fragment;
    public final TopicViewHolder holder;
    public final TopicItem topic;
    /**
     * Index of the row in the fragment's list; it is compared with fragment.topicCount to detect
     * the last row and the last three rows.
     */
    public final int position;
    public final int topicPosition;

    public ReviewTopicClickListener(ReviewTabFragment fragment, TopicViewHolder holder, TopicItem topic, int position, int topicPosition) {
        this.fragment = fragment;
        this.holder = holder;
        this.topic = topic;
        this.position = position;
        this.topicPosition = topicPosition;
    }

    @Override
    public boolean onClick(View v) {
        // The layout exists already when populateTopics pre-expanded this topic or an earlier tap
        // built it; otherwise it is null.
        ExpandableRelativeLayout expendableRelative = holder.itemView.findViewById(R.id.expendableRelative);
        if (expendableRelative == null) {
            // The finally block repeats the toggle steps of the else branch, so a layout built on
            // this tap is expanded on the same tap. If building fails, the layout stays null and
            // nothing is toggled.
            try {
                SubtopicExpander exp = new SubtopicExpander(
                        fragment.context,
                        fragment.inflater,
                        holder.getContainer(),
                        topic,
                        position,
                        holder.getTitleView().getTextSize(),
                        topicPosition
                );
                expendableRelative = exp.createLayout();
                exp.setClickListener(fragment.createSubtopicListener());
            } finally {
                if (expendableRelative != null) {
                    View bottomView = expendableRelative.findViewById(R.id.bottomView);
                    LinearLayout subitems_container = expendableRelative.findViewById(R.id.subitems_container);

                    expendableRelative.prepareItems(topic.getSubtopics().size(), subitems_container);

                    if (bottomView != null) {
                        // 150 ms per subtopic entry; for example, 3 entries give 450 ms.
                        // ReviewTopicAnimationListener derives its spacer timings from this value.
                        int duration = topic.getSubtopics().size() * 150;

                        expendableRelative.setDuration(duration);
                        // The topic's flag is flipped before the layout's own toggle, so the two
                        // agree once the animation runs.
                        topic.setExpanded(!topic.isExpanded());
                        expendableRelative.setListener(new ReviewTopicAnimationListener(this,duration, bottomView));

                        // Expanding path. The toggle is posted after scrollDuration + 10 ms, so
                        // the scroll finishes before the layout starts growing. Rows in the last
                        // three skip the scroll and toggle after 10 ms; onExpandEnd scrolls them
                        // instead.
                        if (!expendableRelative.isExpanded()) {
                            long scrollDuration = fragment.computeScrollDuration(holder.itemView);
                            if (position < fragment.topicCount - 3) {
                                fragment.scrollTop = holder.itemView.getTop();
                                fragment.animateScrollTo(fragment.scrollTop, scrollDuration);
                            } else {
                                scrollDuration = 0;
                            }
                            //Instantiating the Handler class
                            ExpandableRelativeLayout finalExpendableRelative = expendableRelative;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finalExpendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                                    finalExpendableRelative.toggle();
                                }
                            }, scrollDuration + 10);

                            AppPreferences.setReviewLastApp(fragment.context, topic.getId());
                        } else {
                            // Collapsing path. Example: screenHeight 2000 and 50% visible give a
                            // close size of 50 * 20 + toolbar + row height; screenHeight / 100 is
                            // integer division. With 4 entries, round(0.04 * 50) = 2, so the
                            // duration becomes 500 ms.
                            int visiblePercent = ReviewTabFragment.computeVisiblePercent(holder.getContainer());
                            if (visiblePercent < 100) {
                                expendableRelative.setLayoutCloseSize(visiblePercent *
                                        (fragment.screenHeight / 100) + fragment.toolbarHeight + holder.itemView.getHeight());

                                int closeDuration = Math.round(topic.getSubtopics().size() / 100.0f * visiblePercent);
                                expendableRelative.setDuration(Math.round(closeDuration * 250.0f));
                            }
                            expendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                            expendableRelative.toggle();

                            // Storing 0 means no topic row starts expanded on the next rebuild.
                            AppPreferences.setReviewLastApp(fragment.context, 0);
                        }
                    }
                }
            }
        } else {
            // The layout already exists, so the same toggle steps run on it directly.
            View bottomView = expendableRelative.findViewById(R.id.bottomView);
            LinearLayout subitems_container = expendableRelative.findViewById(R.id.subitems_container);

            expendableRelative.prepareItems(topic.getSubtopics().size(), subitems_container);

            if (bottomView != null) {
                int duration = topic.getSubtopics().size() * 150;

                expendableRelative.setDuration(duration);
                topic.setExpanded(!topic.isExpanded());
                expendableRelative.setListener(new ReviewTopicAnimationListener(this,duration, bottomView));

                if (!expendableRelative.isExpanded()) {
                    long scrollDuration = fragment.computeScrollDuration(holder.itemView);
                    if (position < fragment.topicCount - 3) {
                        fragment.scrollTop = holder.itemView.getTop();
                        fragment.animateScrollTo(fragment.scrollTop, scrollDuration);
                    } else {
                        scrollDuration = 0;
                    }
                    //Instantiating the Handler class
                    ExpandableRelativeLayout finalExpendableRelative = expendableRelative;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalExpendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                            finalExpendableRelative.toggle();
                        }
                    }, scrollDuration + 10);

                    AppPreferences.setReviewLastApp(fragment.context, topic.getId());
                } else {
                    int visiblePercent = ReviewTabFragment.computeVisiblePercent(holder.getContainer());
                    if (visiblePercent < 100) {
                        expendableRelative.setLayoutCloseSize(visiblePercent *
                                (fragment.screenHeight / 100) + fragment.toolbarHeight + holder.itemView.getHeight());

                        int closeDuration = Math.round(topic.getSubtopics().size() / 100.0f * visiblePercent);
                        expendableRelative.setDuration(Math.round(closeDuration * 250.0f));
                    }
                    expendableRelative.setInterpolator(new AccelerateDecelerateInterpolator());
                    expendableRelative.toggle();

                    AppPreferences.setReviewLastApp(fragment.context, 0);
                }
            }
        }
        return false;
    }
}
