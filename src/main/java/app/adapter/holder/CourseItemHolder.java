/*
 * Caches the child views of one course row when the holder is created, so a RecyclerView adapter
 * can bind title, flag, checkbox and done state without repeated lookups; the public fields and
 * the getters hand out the same references.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

public class CourseItemHolder extends RecyclerView.ViewHolder {
    public ImageView courseFlagImage, doneImage;
    public TextView titleText;
    public TextView descriptionText;
    public CheckBox checkBox;
    public View bottomLine;

    /**
     * Each lookup runs once per holder, not once per bind; an id missing from the layout leaves
     * its field null, and a view of another type makes the cast throw ClassCastException.
     */
    public CourseItemHolder(View itemView) {
        super(itemView);
        courseFlagImage = (ImageView) itemView.findViewById(R.id.courseFlagImg);
        titleText = (TextView) itemView.findViewById(R.id.titleTxt);
        descriptionText = (TextView) itemView.findViewById(R.id.descriptionTxt);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        doneImage = (ImageView) itemView.findViewById(R.id.doneImg);
        bottomLine = itemView.findViewById(R.id.bottomLine);
    }

    public View getBottomLine() {
        return bottomLine;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getDescriptionText() {
        return descriptionText;
    }

    public ImageView getDoneImage() {
        return doneImage;
    }

    public ImageView getCourseFlagImage() {
        return courseFlagImage;
    }

    public TextView getTitleText() {
        return titleText;
    }
}
