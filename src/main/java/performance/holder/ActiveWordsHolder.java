/*
 * Looks up the card's views once, when the holder is created, and keeps them in final fields. A
 * recycled row is then bound through the getters without searching the view tree again. The holder
 * sets no text, listeners or visibility itself; whoever binds it configures everything it exposes.
 */
package performance.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.utils.animations.EndGameCircleStar;

/**
 * The active words card of the performance screen: header with the active words button, and the
 * words and phrases progress circles with their info buttons.
 */
public class ActiveWordsHolder extends RecyclerView.ViewHolder {
    private final View headerLayout, activeWordsButton, progressGroup;
    private final EndGameCircleStar wordsProgress, phrasesProgress;
    private final View wordsInfoButton, phrasesInfoButton;

    /**
     * Each id must exist in the layout passed in; a missing id leaves its field null, and its
     * getter then returns null.
     */
    public ActiveWordsHolder(View itemView) {
        super(itemView);
        headerLayout = itemView.findViewById(R.id.activeWordsHeader);
        activeWordsButton = itemView.findViewById(R.id.activeWordsBtn);
        progressGroup = itemView.findViewById(R.id.progressGroup);
        wordsProgress = itemView.findViewById(R.id.wordsProgress);
        phrasesProgress = itemView.findViewById(R.id.phrasesProgress);
        wordsInfoButton = itemView.findViewById(R.id.wordsInfoBtn);
        phrasesInfoButton = itemView.findViewById(R.id.phrasesInfoBtn);
    }

    public View getHeaderLayout() {
        return headerLayout;
    }

    public View getActiveWordsButton() {
        return activeWordsButton;
    }

    public View getProgressGroup() {
        return progressGroup;
    }

    /**
     * Both circles are returned as EndGameCircleStar, so callers can use that view's own methods
     * without casting.
     */
    public EndGameCircleStar getWordsProgress() {
        return wordsProgress;
    }

    public EndGameCircleStar getPhrasesProgress() {
        return phrasesProgress;
    }

    public View getWordsInfoButton() {
        return wordsInfoButton;
    }

    public View getPhrasesInfoButton() {
        return phrasesInfoButton;
    }
}
