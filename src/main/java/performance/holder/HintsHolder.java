/*
 * Caches the card's views in final fields when the holder is built, so binding a reused row only
 * calls the getters. Five text views take the counts and the experience line, and four plain views
 * serve as the buttons. The holder itself sets neither text nor listeners.
 */
package performance.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

/**
 * The flowers and hints card of the performance screen: four counts, the experience line and the
 * info and help buttons.
 */
public class HintsHolder extends RecyclerView.ViewHolder {
    private final TextView topCountText, leftCountText, rightCountText, bottomCountText, experienceText;
    /**
     * These are typed as plain View, so callers get only the generic View API for them, such as
     * click listeners and visibility.
     */
    private final View flowersInfoButton, hintsInfoButton, lessonsInfoButton, performanceHelpButton;

    /**
     * Each lookup runs once per holder, not on every bind; an id absent from the inflated layout
     * yields a null field.
     */
    public HintsHolder(View itemView) {
        super(itemView);
        topCountText = itemView.findViewById(R.id.topCountTxt);
        leftCountText = itemView.findViewById(R.id.leftCountTxt);
        rightCountText = itemView.findViewById(R.id.rightCountTxt);
        bottomCountText = itemView.findViewById(R.id.bottomCountTxt);
        experienceText = itemView.findViewById(R.id.experienceTxt);
        flowersInfoButton = itemView.findViewById(R.id.flowersInfoBtn);
        hintsInfoButton = itemView.findViewById(R.id.hintsInfoBtn);
        lessonsInfoButton = itemView.findViewById(R.id.lessonsInfoBtn);
        performanceHelpButton = itemView.findViewById(R.id.performanceHelpBtn);
    }

    public TextView getTopCountText() {
        return topCountText;
    }

    public TextView getLeftCountText() {
        return leftCountText;
    }

    public TextView getRightCountText() {
        return rightCountText;
    }

    public TextView getBottomCountText() {
        return bottomCountText;
    }

    public TextView getExperienceText() {
        return experienceText;
    }

    public View getFlowersInfoButton() {
        return flowersInfoButton;
    }

    public View getHintsInfoButton() {
        return hintsInfoButton;
    }

    public View getLessonsInfoButton() {
        return lessonsInfoButton;
    }

    public View getPerformanceHelpButton() {
        return performanceHelpButton;
    }
}
