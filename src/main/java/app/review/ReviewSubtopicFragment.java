/*
 * Lists the learned words or phrases of one kind for the current course and starts the review game
 * with them. onViewCreated loads the items within the call through loadWords, which collects
 * matching ids from the progress table and then asks GameListLoader for the items with those ids.
 * The list is kept in words, drives the empty state and the total label, and is sent unchanged to
 * wpActivity by startReview. The title comes from getTitle, which a subclass can replace.
 */
package app.review;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.database.UserDataDatabase;
import app.model.WordItem;
import app.model.WordListHolder;
import app.progress3.GameListLoader;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

/**
 * A review of the words (app 2) or phrases (app 3) of one kind, such as the forgotten ones
 * (subtopic 7). The start button plays the review game (wpActivity type 9, review type = subtopic)
 * with the items of this kind.
 */
public class ReviewSubtopicFragment extends BaseReviewFragment {
    /**
     * Filled in onViewCreated and read by startReview; until then it is empty, so startReview does
     * nothing.
     */
    public ArrayList<WordItem> words = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_simple_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();

        ((TextView) view.findViewById(R.id.titleTxt)).setText(getTitle());
        new ClickBinder(view.findViewById(R.id.backBtn), true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                goBack();
                return false;
            }
        });

        // Loaded within this call, so the state and label below already see the final list.
        words = loadWords(context);
        // The first state is switched off at once because loading is finished; the second is
        // VISIBLE only when nothing matched.
        setContentVisibility(view, View.INVISIBLE, words.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // appId 2 takes the words string, any other id the phrases string.
        updateTotalLabel(words.size(), appId == 2 ? R.string.rev_it_w : R.string.rev_it_p);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The app's learned items (state not 0, cycle above 0, not marked known) this page names:
     * subtopic 3 those whose review is due now, the forgotten ones (7) those whose last answer in
     * a game was wrong.
     */
    public ArrayList<WordItem> loadWords(Context context) {
        int course = AppUtils.getCurrentCourseId(context);
        StringBuilder ids = new StringBuilder();
        // Subtopic 3 keeps rows whose activityExpiration is at or before now; any other subtopic
        // keeps rows whose last answer status differs from the best one. The argument array has
        // two entries for the first case and one for the second, matching the placeholders.
        Cursor cursor = UserDataDatabase.getInstance(context).query("Select p_WP_ID from " + AppUtils.getProgressTableName(context, appId)
                + " where languageID = ? and activityState != 0 and activityCycle > 0 and isKnow != 1 and "
                + (subtopicId == 3 ? "activityExpiration <= ?" : "gamesLastAnswerStatus != gamesBestAnswerStatus"),
                subtopicId == 3 ? new String[]{String.valueOf(course), String.valueOf(AppUtils.currentTimeMillis())} : new String[]{String.valueOf(course)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Ids are joined with commas, e.g. 12, 40 and 7 give "12,40,7", which is wrapped
                // below as "(12,40,7)".
                ids.append(ids.length() > 0 ? "," : "").append(cursor.getInt(0));
            }
            cursor.close();
        }
        // With no matching rows the loader is not called, so it is never given an empty "()".
        if (ids.length() == 0)
            return new ArrayList<>();
        // The loader is built with 9, the same value startReview sends as gameTypeFlag.
        return new GameListLoader(context, 9, course, AppUtils.getNativeLanguageId(context), AppPreferences.getSettings(context)).queryPresentations(appId, "(" + ids + ")");
    }

    /**
     * appId 2 gives the words title, any other id the phrases title.
     */
    public String getTitle() {
        return getResources().getString(appId == 2 ? R.string.review_words_subtopic_forgotten : R.string.review_phr_subtopic_forgotten);
    }

    @Override
    public void startReview() {
        // Nothing starts when the fragment has no context or there is nothing to review.
        if (getContext() == null || words.isEmpty())
            return;

        Intent intent = new Intent(getContext(), wpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("gameTypeFlag", 9);
        bundle.putInt("reviewType", subtopicId);
        // The list travels in a WordListHolder so it can go into the bundle as a Serializable.
        bundle.putSerializable("listWordsID", new WordListHolder(words));
        intent.putExtras(bundle);
        // Started for a result with request code 777.
        startActivityForResult(intent, 777);
    }
}
