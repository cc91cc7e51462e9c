package app.review;

import android.content.Context;
import android.content.Intent;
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

import app.model.WordItem;
import app.model.WordListHolder;
import app.progress3.GameListLoader;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

/**
 * A review of all words (app 2) or phrases (app 3) of one kind, such as the forgotten ones
 * (subtopic 7). The start button plays the review game with the app's learned items; the game
 * (wpActivity type 9, review type = subtopic) picks the ones of this kind.
 */
public class ReviewSubtopicFragment extends BaseReviewFragment {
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

        words = new GameListLoader(context, 9, AppUtils.getCurrentCourseId(context), AppUtils.getNativeLanguageId(context), AppPreferences.getSettings(context)).loadAllWords(appId);
        if (words == null) {
            words = new ArrayList<>();
        }
        setContentVisibility(view, View.INVISIBLE, words.isEmpty() ? View.VISIBLE : View.INVISIBLE);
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

    public String getTitle() {
        return getResources().getString(appId == 2 ? R.string.review_words_subtopic_forgotten : R.string.review_phr_subtopic_forgotten);
    }

    @Override
    public void startReview() {
        if (getContext() == null || words.isEmpty())
            return;

        Intent intent = new Intent(getContext(), wpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("gameTypeFlag", 9);
        bundle.putInt("reviewType", subtopicId);
        bundle.putSerializable("listWordsID", new WordListHolder(words));
        intent.putExtras(bundle);
        startActivityForResult(intent, 777);
    }
}
