/*
 * An abstract quiz fragment that holds the lesson's word list, picks the question to ask, looks up
 * translations and shows answer feedback. onViewCreated loads the font, text direction, settings
 * and a GameListLoader, then reads the serialized word list from the arguments and calls
 * buildSelection. buildSelection fills selectedItems, loads the first one as current and resets
 * gameKind from it. gameKind and stage then choose the word or phrase tables that getTranslation
 * and translationsMatch query with raw SQL, so those lookups follow whatever question
 * buildSelection last loaded.
 */
package app.base;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.WordsDatabase;
import app.game.circle.BaseCircleGameFragment;
import compat.DrawableLoader;
import app.model.QuestionRecord;
import app.model.WordItem;
import app.model.WordListHolder;
import app.progress3.GameListLoader;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Shared quiz logic: word list handling, question selection,
 * translation lookups and answer feedback.
 */
public abstract class BaseQuizFragment extends BaseCircleGameFragment {

    /* ------------------------------------------------------------------
     *  Common fields
     * ------------------------------------------------------------------ */
    public ArrayList<WordItem> allWords      = new ArrayList<>();
    /**
     * Rebuilt by buildSelection; its first element becomes the current question.
     */
    public ArrayList<WordItem> selectedItems = new ArrayList<>();
    /**
     * The number of words not yet done, set once in onViewCreated by countRemaining.
     */
    public int remainingCount = 0;
    /**
     * Set true while animateImage's swipe runs, so overlapping calls are ignored.
     */
    public boolean animating  = false;
    /**
     * The index of the last animated image, reset to 0 when the animation ends. Because it also
     * starts at 0, a call with index 0 never animates.
     */
    public int  lastPosition  = 0;
    public boolean rightToLeft;
    public QuestionRecord  current;
    /**
     * Created in onViewCreated; buildSelection calls it, so buildSelection must not run before
     * onViewCreated has built it.
     */
    public GameListLoader  dataSource;
    public Typeface        monoFont;

    /* ------------------------------------------------------------------
     *  Lifecycle
     * ------------------------------------------------------------------ */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves nothing of its own. The word list is read from the fragment arguments, which the
        // platform keeps when it re-creates the fragment.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context, assets and preferences cannot be read, so setup stops here and
        // dataSource stays null.
        if (getContext() == null) return;

        monoFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoMono-Regular.ttf");
        rightToLeft = AppPreferences.isRightToLeft(getContext());

        // Falls back to stored preferences only when no settings were supplied beforehand.
        if (gameSettings == null) {
            gameSettings = AppPreferences.getSettings(getHostActivity());
        }

        // Built after the settings fallback so that the loader receives those settings.
        dataSource = new GameListLoader(getContext(), gameMode, lessonId, stage, gameSettings);

        //Load the word list passed in the arguments
        if (getArguments() != null && getArguments().containsKey("ListWords")) {
            // The "ListWords" argument must hold a WordListHolder, or this cast throws a
            // ClassCastException.
            WordListHolder holder = (WordListHolder) getArguments().getSerializable("ListWords");
            if (holder != null) {
                allWords = holder.getWords();
                // Counted before buildSelection runs; the selection itself does not change the
                // words' done state.
                remainingCount  = countRemaining();
                // Debug
                new StringBuilder().append(lessonId).append(" ").append(subtopicTitle);
                buildSelection();
            }
        }
    }

    /* ------------------------------------------------------------------
     *  Image swipe animation
     * ------------------------------------------------------------------ */
    public void animateImage(ImageView iconView, final int index) {
        // Skips the swipe when there is no view, when one is already running, or when the same
        // index was animated last.
        if (iconView == null || animating || lastPosition == index) return;
        animating = true;

        // Slides the view right by its own measured width, with no vertical movement.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, iconView.getMeasuredWidth(),
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0.0f);

        anim.setDuration(260);
        anim.setFillAfter(false);
        // One reversed repeat makes the view slide out for 260 ms and back for 260 ms. Since
        // fillAfter is false, it ends where it started.
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationEnd(Animation arg0) {
                animating = false; lastPosition = 0;
            }
            @Override public void onAnimationStart(Animation animation) {}
            // Runs at the turning point, while the view is shifted out, so the background swap is
            // hidden as it happens: index 1 gets the rotating bell and any other index the plain
            // bell.
            @Override public void onAnimationRepeat(Animation animation) {
                // The fragment may have been detached from its activity while the animation was
                // running.
                if (getHostActivity() == null) return;
                Drawable bg = DrawableLoader.getDrawable(getHostActivity(),
                        index == 1 ? R.drawable.anim_bell_rotate : R.drawable.anim_bell);
                iconView.setBackground(bg);
            }
        });
        iconView.startAnimation(anim);
        // Recorded after the animation starts; the animating flag already blocks repeat calls
        // until it ends.
        lastPosition = index;
    }

    /* ------------------------------------------------------------------
     *  Case-insensitive character comparison
     * ------------------------------------------------------------------ */
    public boolean charsEqualIgnoreCase(char a, char b) {
        // Two characters count as equal when their lower-case forms agree, so 'İ' matches 'i' while
        // the dotless 'ı' stays apart from 'i'.
        return Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /* ------------------------------------------------------------------
     *  Progress helpers
     * ------------------------------------------------------------------ */
    public int getDoneCount() {
        // Null or empty lists return 0. For example, three words all done give 2, and three words
        // with two done also give 2.
        int done = 0;
        if (allWords != null && !allWords.isEmpty()) {
            for (WordItem word : allWords) {
                if (word.isDone()) {
                    done++;
                }
            }
            // never report every item as done
            if (done == allWords.size()) done--;
        }
        return done;
    }

    public String getTranslation(int  idCorrect) {
        Context context = getContext();
        // The literal string "null" is returned when there is no context or no matching row.
        String answer = "null";
        if (context != null) {
            // word type 2 reads word tables, anything else phrase tables
            String tablePrefix = (gameKind == 2) ? ".WordTranslations" : ".PhraseTranslations";
            // Both the table suffix and the LanguageID filter come from stage, the user's own
            // language; the ids are ints, so they are joined into the SQL without quoting.
            String table   = ((gameKind == 2) ? "Words_" : "Phrases_") + stage;
            // For example, gameKind 2, stage 5 and id 17 give "Select LanguageTranslation from
            // Words_5.WordTranslations where WordID = 17 and LanguageID = 5".
            String query = "Select LanguageTranslation from " + table + tablePrefix + " where " + ((gameKind == 2) ? "WordID" : "PhraseID") + " = " + idCorrect + " and LanguageID = " + stage;

            ProgressDatabaseHelper dbHelper = (gameKind == 2) ? WordsDatabase.getInstance(getContext()) : DatabaseManager2.getInstance(getContext());
            // The table name is passed to attachDatabase, and the query uses that same name as its
            // schema prefix.
            dbHelper.attachDatabase(getContext(), table);

            Cursor cursor = dbHelper.query(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Only the first row's translation is used, even if more rows match.
                    cursor.moveToFirst();
                    answer = cursor.getString(0);
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
        return answer;
    }

    /**
     * Iterates over a snapshot copy of allWords. It is final because onViewCreated calls it during
     * setup.
     */
    public final int countRemaining() {
        int cnt = 0;
        if (allWords != null) {
            ArrayList<WordItem> tmp = new ArrayList<>(allWords);
            if (!tmp.isEmpty()) {
                for (WordItem w : tmp) cnt += w.isDone() ? 0 : 1;
            }
        }
        return cnt;
    }

    /** True if at least one word is done; always false in hands-free mode. */
    public boolean hasAnswered() {
        // Hands-free mode counts as no answer even when some words are done.
        if (handsFree) return false;
        if (allWords != null && !allWords.isEmpty()) {
            for (WordItem w : allWords) {
                if (w.isDone()) return true;
            }
        }
        return false;
    }

    /* ------------------------------------------------------------------
     *  Question selection
     * ------------------------------------------------------------------ */
    /** Collects the words to ask and loads the first one as the current question. */
    public void buildSelection() {
        // A null or empty list leaves selectedItems, current and gameKind unchanged.
        if (allWords == null || allWords.isEmpty()) return;
        selectedItems.clear();
        // Done words are kept only in hands-free mode, and only when AppUtils allows learned items
        // for this gameKind.
        boolean includeAnswered = handsFree && AppUtils.shouldIncludeLearned(getHostActivity(), gameKind);

        for (WordItem it : allWords) {
            // A word is asked when it is not done, when gameMode is 10, or when done words are
            // included.
            if (!it.isDone() || gameMode == 10 || includeAnswered) {
                selectedItems.add(it);
            }
        }
        // When every word is done and none were included, the first word is used anyway, so the
        // get(0) calls below always find an element.
        if (selectedItems.isEmpty()) selectedItems.add(allWords.get(0));

        // The question is loaded by the type and id of the first selected word.
        current = dataSource.loadPresentation(
                selectedItems.get(0).getWordType(),
                selectedItems.get(0).getId());

        // Debug
        new StringBuilder().append(current.getName()).append(" ").append(current.getWordType());

        // Overwrites gameKind, which later chooses the word or phrase tables in getTranslation and
        // translationsMatch.
        gameKind = current.getWordType();
    }

    /* ------------------------------------------------------------------
     *  Wrong-answer visuals
     * ------------------------------------------------------------------ */
    public void showWrongColor(TextViewCustom base) {
        Context mContext = getContext();
        if (mContext != null) {
            // Shows the wrong-answer colour, then after 1000 ms restores the normal text colour
            // with the captured context.
            base.setTextColor(mContext.getResources().getColor(R.color.wrong_write_text_color));
            // A Handler with no looper argument posts to the calling thread's looper, so this must
            // be called from a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    base.setTextColor(mContext.getResources().getColor(R.color.text_type_0_color));
                }
            }, 1000);
        }
    }

    /* ------------------------------------------------------------------
     *  Answer recording and translation checks
     * ------------------------------------------------------------------ */
    public void recordAnswer(int position, int result, int correct, int selected) {
        // The stored translation is looked up for the correct id, not the selected one. The answer
        // is saved for the game being played, whatever the game passes as result.
        activityRef.get().onAnswerSubmitted(gameKind, indexGame, position, activityRef.get().getCurrentGameId(), correct, getTranslation(correct), selected);
    }

    /**
     * Returns true when the ids are equal or when both ids share at least one identical
     * translation text. Unlike getTranslation, the query does not filter on LanguageID.
     */
    public boolean translationsMatch(Context context, int idCorrect, int idExample) {
        if (idCorrect == idExample) return true;
        new StringBuilder().append("wpIdCorrect: ").append(idCorrect).append(" wpIdExample: ").append(idExample);
        String tablePrefix = (gameKind == 2) ? ".WordTranslations" : ".PhraseTranslations";
        String table   = ((gameKind == 2) ? "Words_" : "Phrases_") + stage;
        String column = (gameKind == 2) ? "WordID" : "PhraseID";
        // For example, gameKind 1, stage 3 and ids 4 and 9 match when Phrases_3.PhraseTranslations
        // has a row for 4 and a row for 9 with the same LanguageTranslation.
        String query = "Select a.LanguageTranslation, b.LanguageTranslation from" +
                " (Select LanguageTranslation from "
                +table + tablePrefix + " where " + column + " = " + idCorrect + ")" +
                "as a Join " + table + tablePrefix + " as " +
                "b on b." + column + " = " + idExample +
                " and a.LanguageTranslation = b.LanguageTranslation";

        ProgressDatabaseHelper dbHelper = (gameKind == 2) ? WordsDatabase.getInstance(context) : DatabaseManager2.getInstance(context);
        dbHelper.attachDatabase(context, table);

        Cursor cursor = dbHelper.query(query);

        // A null cursor counts as no match.
        if (cursor != null) {
            // Any joined row is enough for a match; the row values themselves are not read.
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
            }
        }
        return false;
    }
}
