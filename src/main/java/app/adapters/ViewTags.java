/*
 * Keeps the started course ids from LaunchCounter in a list with the current course moved to the
 * front, and shows only that first row or all rows depending on expanded. expand and collapse
 * change the flag, notify the rows after the first, and report the row to scroll to. A row tap
 * writes the new current course to LaunchCounter, redraws the whole list and reports the tapped
 * row. The row order stays the same until reset runs again, so after a tap the current course may
 * sit below the first row.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.adapter.holder.CourseItemHolder;
import app.progress2.Settings2;
import app.progress3.LaunchCounter;
import app.util.AppUtils;

/**
 * The started courses of the course picker, the current one first. Collapsed it shows only the
 * current course, expanded all of them. Choosing a course makes it current (the picker saves the
 * change when it closes) and reports its row, so the list can scroll to it.
 */
public class ViewTags extends RecyclerView.Adapter<CourseItemHolder> {
    public Context context;
    public Settings2 settings;
    public ArrayList<Integer> courses = new ArrayList<>();
    public boolean expanded;
    public OnPositionListener listener;

    public interface OnPositionListener {
        void onPositionChanged(int position);
    }

    public ViewTags(Context context, Settings2 settings) {
        this.context = context;
        this.settings = settings;
        // reset runs here so the list is filled and collapsed before the first bind.
        reset();
    }

    public void setOnPositionListener(OnPositionListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the started courses again, current one first, and collapses the list.
     */
    public void reset() {
        LaunchCounter counter = new LaunchCounter(context);
        // The courses are copied into a new list, so the reordering below does not touch the
        // collection that LaunchCounter returned.
        courses = new ArrayList<>(counter.getCourses());
        Integer current = counter.getCurrent();
        // remove with the boxed Integer removes by value, not by index. If the current course is
        // not among the started ones, nothing is moved and the order stays as read.
        if (courses.remove(current)) {
            courses.add(0, current);
        }
        expanded = false;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (expanded)
            return;
        expanded = true;
        // Rows 1 to n-1 appear. With zero or one course nothing is inserted, but the listener is
        // still told.
        if (courses.size() > 1) {
            notifyItemRangeInserted(1, courses.size() - 1);
        }
        if (listener != null) {
            // Reports the last row so the list can scroll to the rows just shown; with no courses
            // this is -1.
            listener.onPositionChanged(courses.size() - 1);
        }
    }

    public void collapse() {
        if (!expanded)
            return;
        expanded = false;
        if (courses.size() > 1) {
            // Mirrors expand: rows 1 to n-1 go, and the listener is sent back to row 0.
            notifyItemRangeRemoved(1, courses.size() - 1);
        }
        if (listener != null) {
            listener.onPositionChanged(0);
        }
    }

    @Override
    public int getItemCount() {
        // Collapsed, the list shows one row, or none when it is empty. For example, three courses
        // give 1 row collapsed and 3 rows expanded.
        return expanded ? courses.size() : Math.min(1, courses.size());
    }

    @NonNull
    @Override
    public CourseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseItemHolder(LayoutInflater.from(context).inflate(R.layout.course_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CourseItemHolder holder, int position) {
        final int courseId = courses.get(position);
        // Whether a course is current is read from LaunchCounter at bind time, not from the list
        // order, so after a tap the check moves while the rows stay where they are.
        boolean current = courseId == new LaunchCounter(context).getCurrent();

        holder.titleText.setText(AppUtils.getLanguageName(context, courseId));
        // The flag drawable is looked up by resource name; 0 means none was found, and the image
        // is then left unset.
        int flag = AppUtils.getDrawableId(context, "flag_" + courseId);
        if (flag != 0) {
            holder.getCourseFlagImage().setImageResource(flag);
        }
        holder.getCheckBox().setChecked(current);
        // The last visible row hides its divider; INVISIBLE keeps the space it takes.
        holder.getBottomLine().setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read before the redraw below.
                int clicked = holder.getAdapterPosition();
                new LaunchCounter(context).setCourseSelected(courseId);
                // The whole list is redrawn because the previous current row must also lose its
                // check, and its position is not tracked here.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onPositionChanged(clicked);
                }
            }
        });
    }
}
