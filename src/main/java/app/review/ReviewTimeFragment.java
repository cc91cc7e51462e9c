package app.review;

import com.norvotix.turkish.R;

/**
 * The review of the words (app 2) or phrases (app 3) due by time since they were learned
 * (subtopic 3); it plays like the other whole-app reviews.
 */
public class ReviewTimeFragment extends ReviewSubtopicFragment {

    @Override
    public String getTitle() {
        return getResources().getString(appId == 2 ? R.string.review_words_subtopic_time : R.string.review_phr_subtopic_time);
    }
}
