/*
 * Constructing a TopicExpander builds the whole panel at once, attaches it to container and keeps
 * it for getExpandableLayout. If container or lesson is null, build attaches nothing and returns
 * null. Rows and tiles follow the lesson's unit and section order, and each tile in a row takes an
 * equal share of its width. The click listener reads callback when a tile is tapped, so
 * setCallback may be called after construction.
 */
package expander;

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

import app.events.Lesson;
import app.events.Section;
import app.events.Unit;

/**
 * Builds the panel under a dashboard topic card when it is created: an ExpandableRelativeLayout
 * (expendableRelative, closed at first) with one row per unit of the lesson (subitems_container)
 * holding its sections as tiles (topicBackContainer: icon, title, subtitle; locked ones dimmed),
 * and a spacer (bottomView). A tile tap reports the lesson, its position and the section to the
 * callback, which decides whether it opens.
 */
public class TopicExpander {
    public Context context;
    public LayoutInflater inflater;
    public ViewGroup container;
    public int appType;
    public Lesson lesson;
    /**
     * The index of this topic's card, passed back unchanged to the callback as topicPosition.
     */
    public int position;
    /**
     * A pixel size; tile titles use 80 percent of it, and a value of zero or less keeps their
     * default size.
     */
    public float textSize;
    public int direction;
    public boolean isLandscape;
    public ExpanderCallback callback;
    public ExpandableRelativeLayout expandableLayout;

    public interface ExpanderCallback {
        /**
         * topicId and topicTitle come from the lesson, and mediaId is the section's id.
         */
        void onSubtopicClick(View view, int topicId, String topicTitle, int topicPosition, int mediaId, Section section);
    }

    public TopicExpander(Context context, LayoutInflater inflater, ViewGroup container, int appType, Lesson lesson,
                         int position, float textSize, int direction, boolean isLandscape) {
        this.context = context;
        this.inflater = inflater;
        this.container = container;
        this.appType = appType;
        this.lesson = lesson;
        this.position = position;
        this.textSize = textSize;
        this.direction = direction;
        this.isLandscape = isLandscape;
        // Called last, after every field that build and createTile read has been set.
        expandableLayout = build();
    }

    public ExpandableRelativeLayout getExpandableLayout() {
        return expandableLayout;
    }

    public void setCallback(ExpanderCallback callback) {
        this.callback = callback;
    }

    public final ExpandableRelativeLayout build() {
        if (container == null || lesson == null)
            return null;

        ExpandableRelativeLayout layout = new ExpandableRelativeLayout(context);
        layout.setId(R.id.expendableRelative);

        LinearLayout rows = new LinearLayout(context);
        rows.setId(R.id.subitems_container);
        rows.setOrientation(LinearLayout.VERTICAL);

        // A null unit list leaves the panel with no rows, and a unit with no sections still adds
        // an empty row.
        if (lesson.getUnits() != null) {
            for (Unit unit : lesson.getUnits()) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                if (unit.getSections() != null) {
                    for (Section section : unit.getSections()) {
                        // Width 0 with weight 1 shares the row evenly: three sections in one row
                        // get a third of the width each.
                        row.addView(createTile(section), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    }
                }
                rows.addView(row);
            }
        }
        layout.addView(rows, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View bottomView = new View(context);
        bottomView.setId(R.id.bottomView);
        // The spacer starts hidden with zero height, placed below the rows.
        bottomView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottomParams.addRule(RelativeLayout.BELOW, R.id.subitems_container);
        layout.addView(bottomView, bottomParams);

        // Attached with height 0 and then marked not expanded.
        container.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        layout.setExpanded(false);
        return layout;
    }

    public final View createTile(final Section section) {
        LinearLayout tile = new LinearLayout(context);
        tile.setId(R.id.topicBackContainer);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        // 8 dp converted to pixels and rounded: at density 2.0 the padding is 16 px.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        tile.setPadding(padding, padding, padding, padding);
        // A colour of 0 keeps the default background.
        if (section.color != 0) {
            tile.setBackgroundColor(section.color);
        }
        // Dimming changes only the look; a locked tile keeps its click listener.
        tile.setAlpha(section.isLocked() ? 0.5f : 1f);

        ImageView icon = new ImageView(context);
        // Only a positive resource id is set, so 0 leaves the icon empty.
        if (section.iconRes > 0) {
            icon.setImageResource(section.iconRes);
        }
        // The icon edge is 40 dp in landscape and 48 dp otherwise; at density 3.0 that is 120 or
        // 144 px.
        int size = Math.round((isLandscape ? 40 : 48) * context.getResources().getDisplayMetrics().density);
        tile.addView(icon, new LinearLayout.LayoutParams(size, size));

        TextView title = new TextView(context);
        title.setText(section.getTitle());
        title.setGravity(Gravity.CENTER);
        title.setTextColor(context.getResources().getColor(R.color.text_type_0_color));
        if (textSize > 0) {
            // Example: a textSize of 40 px gives titles of 32 px.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.8f);
        }
        tile.addView(title);

        // A null or empty subtitle adds no view, so the tile holds only the icon and title.
        if (section.getSubtitle() != null && !section.getSubtitle().isEmpty()) {
            TextView subtitle = new TextView(context);
            // The alphabet's subtitles are HTML (the example word with its letter coloured).
            subtitle.setText(android.text.Html.fromHtml(section.getSubtitle()));
            subtitle.setGravity(Gravity.CENTER);
            tile.addView(subtitle);
        }

        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // section.getId() is passed as mediaId, together with the lesson's id and
                    // title and this card's position.
                    callback.onSubtopicClick(v, lesson.getId(), lesson.getTitle(), position, section.getId(), section);
                }
            }
        });
        return tile;
    }
}
