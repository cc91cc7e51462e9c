package app.quiz;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.ProgressDatabaseHelper;
import app.database.WordsDatabase;
import app.util.AppUtils;
import app.util.GameSessionManager;

/**
 * Base of the quiz helpers: the context and the course (learn language) whose word and phrase
 * tables they read.
 */
public class QuizBase {
    public Context context;
    public int languageCode;

    public QuizBase(Context context) {
        this.context = context;
        this.languageCode = AppUtils.getCurrentCourseId(context);
    }

    /**
     * The texts of up to counter words of the session, joined with a leading space each, like
     * PhraseQuizHelper.loadPhrasesFromDb does for phrases.
     */
    public String loadWordsFromDb(int counter) {
        StringBuilder result = new StringBuilder();
        ArrayList<?> ids = GameSessionManager.getInstance(context).getItemIds(2, counter);
        if (ids.isEmpty())
            return "";

        String[] args = new String[ids.size() + 1];
        StringBuilder marks = new StringBuilder();
        args[0] = String.valueOf(languageCode);
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
            args[i + 1] = String.valueOf(ids.get(i));
        }

        String table = "Words_" + languageCode;
        ProgressDatabaseHelper db = WordsDatabase.getInstance(context);
        db.attachDatabase(context, table);
        Cursor c = db.query("Select LanguageTranslation from " + table + ".WordTranslations where LanguageID = ? and WordID in (" + marks + ")", args);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    result.append(" ").append(c.getString(0));
                    c.moveToNext();
                }
            }
            c.close();
        }
        return result.toString();
    }
}
