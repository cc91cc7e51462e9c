package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.WordsDatabase;
import app.model.QuestionRecord;
import app.model.WrongWordItem;
import app.progress2.Settings2;

/**
 * Word lists for the games: the wrong answers offered next to the right one, in the course
 * language, and the slots of a word to write.
 */
public class WordListLoader {

    public final Context context;
    public final int appType, learnLanguageId, nativeLanguageId;

    /**
     * appType is 2 (words) or 3 (phrases); a game id such as 208 or 302 gives it too. The games pass
     * their stage (the native language) before their lessonId (the course).
     */
    public WordListLoader(Context context, int appType, int nativeLanguageId, int learnLanguageId) {
        this.context = context;
        this.appType = appType >= 100 ? appType / 100 : appType;
        this.learnLanguageId = learnLanguageId;
        this.nativeLanguageId = nativeLanguageId;
    }

    public final ProgressDatabaseHelper helper() {
        return appType == 3 ? DatabaseManager2.getInstance(context) : WordsDatabase.getInstance(context);
    }

    /**
     * Rows of id, course-language text, transliteration and image id of the query's ids.
     */
    public final ArrayList<WrongWordItem> query(String idsQuery, String[] args, int count) {
        ArrayList<WrongWordItem> items = new ArrayList<>();
        String idColumn = appType == 3 ? "PhraseID" : "WordID";
        String table = (appType == 3 ? "Phrases_" : "Words_") + learnLanguageId;
        ProgressDatabaseHelper db = helper();
        db.attachDatabase(context, table);
        Cursor cursor = db.query("Select p." + idColumn + ", t.LanguageTranslation, t.Transliteration, p.ImageID from Presentations as p Join "
                + table + (appType == 3 ? ".PhraseTranslations" : ".WordTranslations") + " as t on t." + idColumn + " = p." + idColumn
                + " and t.LanguageID = ? where p." + idColumn + " in (" + idsQuery + ") group by p." + idColumn + " order by random() limit ?", args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && items.size() < count) {
                    items.add(new WrongWordItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Up to count other items of the same topic and subtopic, in random order.
     */
    public ArrayList<WrongWordItem> loadWrongWords(int topicId, int subtopicId, int excludeId, int count) {
        String idColumn = appType == 3 ? "PhraseID" : "WordID";
        return query("Select " + idColumn + " from Presentations where " + idColumn + " != ? and PresentationID in (Select PresentationID from GroupRelations "
                        + "where GroupID in (Select GroupID from Groups where TopicID = ? and SubtopicID = ?))",
                new String[]{String.valueOf(learnLanguageId), String.valueOf(excludeId), String.valueOf(topicId), String.valueOf(subtopicId), String.valueOf(count)}, count);
    }

    /**
     * The items of these ids, in random order.
     */
    public ArrayList<WrongWordItem> loadByIds(ArrayList<Integer> ids) {
        ArrayList<WrongWordItem> items = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return items;
        }
        StringBuilder marks = new StringBuilder();
        String[] args = new String[ids.size() + 2];
        args[0] = String.valueOf(learnLanguageId);
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i > 0 ? ", ?" : "?");
            args[i + 1] = String.valueOf(ids.get(i));
        }
        args[args.length - 1] = String.valueOf(ids.size());
        return query(marks.toString(), args, ids.size());
    }

    /**
     * One slot per character of the item's text: -1 for a letter still to write, the character's
     * own index for a space or punctuation, which is shown from the start.
     */
    public ArrayList<Integer> load(Settings2 settings, QuestionRecord item) {
        ArrayList<Integer> slots = new ArrayList<>();
        String text = item.getText() != null ? item.getText() : "";
        for (int i = 0; i < text.length(); i++) {
            slots.add(Character.isLetterOrDigit(text.charAt(i)) ? -1 : i);
        }
        return slots;
    }
}
