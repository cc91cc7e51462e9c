/*
 * Builds one topic's panel of subtopic tiles and adds it, collapsed, to the given container.
 * createLayout turns each SubtopicRow into a horizontal row of equal-width tiles from createTile,
 * stacks the rows vertically, and puts a hidden zero-height view under them. The click listener is
 * looked up when a tile is tapped, not when it is built, so setClickListener works before or after
 * createLayout.
 */
package app.subtopics;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import app.topics.SubtopicItem;
import app.topics.SubtopicRow;
import app.topics.TopicItem;

/**
 * Builds the panel under a review-tab topic: an ExpandableRelativeLayout (expendableRelative,
 * closed at first) holding the topic's rows of subtopic tiles (subitems_container, icon and
 * name; the name in the topic title's size scaled down) and a spacer (bottomView) under them. A
 * tile tap reports the topic (app) id and the subtopic id.
 */
public class SubtopicExpander {
    public Context context;
    public LayoutInflater inflater;
    public ViewGroup container;
    public TopicItem topic;
    public int position;
    /**
     * Text size in pixels; tile names use 80% of it, and 0 or less leaves the TextView default.
     */
    public float textSize;
    public int topicPosition;
    /**
     * May be null; taps are ignored while it is.
     */
    public SubtopicClickListener listener;

    public interface SubtopicClickListener {
        void onSubtopicClick(View view, int appId, int subtopicId);
    }

    public SubtopicExpander(Context context, LayoutInflater inflater, ViewGroup container, TopicItem topic,
                            int position, float textSize, int topicPosition) {
        this.context = context;
        this.inflater = inflater;
        this.container = container;
        this.topic = topic;
        this.position = position;
        this.textSize = textSize;
        this.topicPosition = topicPosition;
    }

    public void setClickListener(SubtopicClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null and adds nothing when container or topic is null.
     */
    public ExpandableRelativeLayout createLayout() {
        if (container == null || topic == null)
            return null;

        ExpandableRelativeLayout layout = new ExpandableRelativeLayout(context);
        // The ids let bottomView's BELOW rule find the rows container inside this RelativeLayout.
        layout.setId(R.id.expendableRelative);

        LinearLayout rows = new LinearLayout(context);
        rows.setId(R.id.subitems_container);
        rows.setOrientation(LinearLayout.VERTICAL);

        // With null subtopics the panel still holds an empty rows container and the spacer.
        if (topic.getSubtopics() != null) {
            for (SubtopicRow row : topic.getSubtopics()) {
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (final SubtopicItem item : row.getItems()) {
                    // Width 0 with weight 1 splits each row evenly, e.g. three tiles get a third
                    // of the row each.
                    rowLayout.addView(createTile(item), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                rows.addView(rowLayout);
            }
        }

        RelativeLayout.LayoutParams rowsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(rows, rowsParams);

        View bottomView = new View(context);
        bottomView.setId(R.id.bottomView);
        bottomView.setVisibility(View.GONE);
        // Zero height and GONE, so it takes no space as built.
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottomParams.addRule(RelativeLayout.BELOW, R.id.subitems_container);
        layout.addView(bottomView, bottomParams);

        // Added with height 0 and then set collapsed; the caller gets the layout back to open it.
        container.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        layout.setExpanded(false);
        return layout;
    }

    public final View createTile(final SubtopicItem item) {
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        // Dp converted to pixels, e.g. 8 at density 2.0 gives 16 pixels of padding; the 48 dp icon
        // below becomes 96 pixels.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        tile.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        // The icon is set only for a positive resource id; otherwise the empty ImageView still
        // takes its 48 dp square.
        if (item.getIconRes() > 0) {
            icon.setImageResource(item.getIconRes());
        }
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        tile.addView(icon, new LinearLayout.LayoutParams(size, size));

        TextView name = new TextView(context);
        name.setText(item.getName());
        name.setGravity(Gravity.CENTER);
        if (textSize > 0) {
            // Example: a 40 px title size gives 32 px names.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.8f);
        }
        tile.addView(name);

        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The topic's id goes out as the app id, with the tapped item's id as the
                    // subtopic.
                    listener.onSubtopicClick(v, topic.getId(), item.getId());
                }
            }
        });
        return tile;
    }
}
