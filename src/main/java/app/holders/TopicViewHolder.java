package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.circleProgressDownloader.CircleProgressBar;
import com.norvotix.widgets.textview.TextViewCustom;

/**
 * The views of one topic card of the dashboard (DashboardGenerator) and of the review tab
 * (ReviewTabFragment): the card itself (tapped, tagged and highlighted), the app icon and title,
 * the switcher between the topic's picture and the alphabet picture with their progress rings,
 * and the container the subtopics open into. Views a layout lacks stay null.
 */
public class TopicViewHolder extends RecyclerView.ViewHolder {
    private final View cardView;
    private final ImageView iconView, topicImage, alphabetImage;
    private final TextViewCustom titleView;
    private final ViewSwitcher switcher;
    private final CircleProgressBar progressBar, alphabetProgressBar;
    private final LinearLayout subItemsContainer;

    public TopicViewHolder(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.topicCard);
        iconView = itemView.findViewById(R.id.topicIcon);
        titleView = itemView.findViewById(R.id.topicTitle);
        switcher = itemView.findViewById(R.id.topicSwitcher);
        progressBar = itemView.findViewById(R.id.topicProgress);
        topicImage = itemView.findViewById(R.id.topicImage);
        alphabetProgressBar = itemView.findViewById(R.id.alphabetProgress);
        alphabetImage = itemView.findViewById(R.id.alphabetImage);
        subItemsContainer = itemView.findViewById(R.id.subitems_container);
    }

    public View getRootLayout() {
        return itemView;
    }

    public View getCardView() {
        return cardView;
    }

    /**
     * The card is also the header the first topic is tagged by, the view that takes the taps and
     * the one whose background marks it.
     */
    public View getHeaderView() {
        return cardView;
    }

    public View getClickView() {
        return cardView;
    }

    public View getBackgroundView() {
        return cardView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextViewCustom getTitleView() {
        return titleView;
    }

    public ViewSwitcher getSwitcher() {
        return switcher;
    }

    public CircleProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getTopicImage() {
        return topicImage;
    }

    public CircleProgressBar getAlphabetProgressBar() {
        return alphabetProgressBar;
    }

    public ImageView getAlphabetImage() {
        return alphabetImage;
    }

    public LinearLayout getSubItemsContainer() {
        return subItemsContainer;
    }

    public LinearLayout getContainer() {
        return subItemsContainer;
    }
}
