/*
 * Loads word or phrase items from the language databases on a background thread and turns them
 * into lists of game rows. doInBackground picks one of three loaders by the mode field, and every
 * loader ends in queryPresentations, which attaches the native and learn language databases and
 * reads one WordItem per presentation row. On the UI thread, onPostExecute hands the list to a
 * callback kept in a CallbackHolder, so setResultCallback must run before the task finishes. The
 * build methods (buildQuestionSet, buildGameList, buildPracticeList, buildGameSet) then pair those
 * items with game ids from AppUtils, using pickGame, filterGames and the two ordering helpers.
 * loadPresentation reads the full detail of one item into a QuestionRecord.
 */
package app.progress3;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.database.WordsDatabase;
import app.model.GameListItem;
import app.model.QuestionRecord;
import app.model.WordItem;
import app.progress2.Achievement;
import app.progress2.LayoutDefaults;
import app.progress2.Settings2;
import app.model.LoadRequest;
import app.util.AppPreferences;
import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Runs the load on a background thread; the ints given to the constructor stay fixed, while holder
 * and settings can change after construction.
 */
public class GameListLoader extends AsyncTask<LoadRequest, Void, ArrayList<WordItem>> {

    /**
     * Receives the loaded list on the UI thread; the list is null when the mode matched no loader.
     */
    public interface ResultCallback {
        void onResult(ArrayList<WordItem> loadedWords);
    }

    /**
     * Wraps the one callback so that getHolder can create the wrapper lazily and onPostExecute can
     * test it for null before calling.
     */
    public static class CallbackHolder {
        public ResultCallback callback;

        public CallbackHolder() {}

        /**
         * Reads the callback through the holder passed in; the holder must not be null, which is
         * why onPostExecute checks holder first.
         */
        public static ResultCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        /**
         * Stores the callback in the given holder and returns the same callback, replacing any
         * earlier one.
         */
        public static ResultCallback setCallback(CallbackHolder holder, ResultCallback callback) {
            holder.callback = callback;
            return callback;
        }
    }

    /**
     * Null until getHolder or setResultCallback creates it; onPostExecute skips the callback while
     * it is null.
     */
    public CallbackHolder holder;

    /**
     * Held weakly so the task does not keep the Context alive; every database helper and AppUtils
     * call reads it through get().
     */
    public final WeakReference<Context> contextRef;
    /**
     * Chooses the loader in doInBackground: 8 reads all items of the configured level, topic and
     * subtopic, 9 reads ids for one app type, and 10 reads mixed word and phrase ids.
     * queryPresentations and buildQuestionSet also test it.
     */
    public final int mode;
    public final int topicId;
    public final int subtopicId;
    /**
     * Spliced as raw text into the "LevelID in (...)" clause of queryPresentations, so it must
     * hold SQL-ready comma-separated ids, for example "1,2".
     */
    public final String levelIds;
    public final int nativeLanguageId;
    public final int learnLanguageId;

    /**
     * Source of the jump style in loadPresentation and in every build method; the three-argument
     * constructor leaves it null, so those methods need one of the other two constructors.
     */
    public Settings2 settings;


    /**
     * Full form, used when queryPresentations must select by level, topic and subtopic, as mode 8
     * does.
     */
    public GameListLoader(Context context, int mode, int learnLanguageId, int nativeLanguageId, String levelIds, int topicId, int subtopicId, Settings2 settings) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.levelIds = levelIds;
        this.nativeLanguageId = nativeLanguageId;
        this.learnLanguageId = learnLanguageId;
        this.settings = settings;
    }

    /**
     * Sets topic and subtopic to 0 and levelIds to null, so it fits modes 9 and 10, which pass
     * explicit ids.
     */
    public GameListLoader(Context context,int mode,int learnLanguageId, int nativeLanguageId, Settings2 settings) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.topicId = 0;
        this.subtopicId = 0;
        this.levelIds = null;
        this.nativeLanguageId = nativeLanguageId;
        this.learnLanguageId = learnLanguageId;
        this.settings = settings;
    }

    /**
     * Leaves settings null as well, so only the loaders that never read settings can run on an
     * instance built this way.
     */
    public GameListLoader(Context context,int mode,int learnLanguageId, int nativeLanguageId) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.topicId = 0;
        this.subtopicId = 0;
        this.levelIds = null;
        this.nativeLanguageId = nativeLanguageId;
        this.learnLanguageId = learnLanguageId;
    }

    /**
     * Reads only the first request and returns null for any mode other than 8, 9 or 10; that null
     * reaches the callback unchanged.
     */
    @Override
    public final ArrayList<WordItem> doInBackground(LoadRequest... loadRequests) {

        ArrayList<WordItem>  words = null;

        switch (mode) {
            case 8:
                // Mode 8 ignores the request's presentations and reads everything under the
                // loader's level, topic and subtopic.
                words = loadAllWords(loadRequests[0].getAppType());
                break;
            case 9:
                // Mode 9 uses a single app type for all pairs; the first element of each pair is
                // not read.
                words = queryByIds(loadRequests[0].getAppType(), loadRequests[0].getPresentations());
                break;
            case 10:
                // Mode 10 may mix app types, so each pair chooses its own database.
                words = loadWordsByIds(loadRequests[0].getPresentations());
                break;
            default:
        }


        return words;
    }


    /**
     * Splits the [appType, id] pairs by type, runs one IN query per database, and then rebuilds
     * the result in the order of the input pairs. For example, [[2,5],[3,7],[2,9]] gives the word
     * list "(5, 9)" and the phrase list "(7)", and the output follows the order 5, 7, 9 with any
     * id that has no row left out.
     */
    public ArrayList<WordItem> loadWordsByIds(ArrayList<int[]> presentations) {

        ArrayList<WordItem> words = new ArrayList<>();
        ArrayList<WordItem> tempWords = new ArrayList<>();
        ArrayList<Integer> wordIds = new ArrayList<>();
        ArrayList<Integer> phraseIds = new ArrayList<>();


        // Any type other than 2 is treated as a phrase id here.
        for (int[] p : presentations) {
            new StringBuilder().append("App: ").append(p[0]).append(", WP: ").append(p[1]);
            if (p[0] == 2)
                wordIds.add(p[1]);
            else
                phraseIds.add(p[1]);
        }

        if (!wordIds.isEmpty()) {

            // Arrays.toString gives "[5, 9]", and the replacements turn it into the SQL list "(5,
            // 9)".
            String inList = Arrays.toString(wordIds.toArray(new Integer[wordIds.size()])).replace("[", "(").replace("]", ")");
            tempWords.addAll(queryPresentations(2, inList));
            new StringBuilder().append("words: ").append(inList).append(" ").append(tempWords.isEmpty());
        }

        if (!phraseIds.isEmpty()) {
            String inList = Arrays.toString(phraseIds.toArray(new Integer[phraseIds.size()])).replace("[", "(").replace("]", ")");
            tempWords.addAll(queryPresentations(3, inList));
            new StringBuilder().append("phrases: ").append(inList).append(" ").append(tempWords.isEmpty());
        }

        // When neither query returns rows, the method returns the empty list and skips the
        // matching pass.
        if (!tempWords.isEmpty()) {

            // Walking the input pairs on the outside keeps the caller's order; a pair repeated in
            // the input adds the same WordItem twice.
            for (int[] p : presentations) {
                for (WordItem w : tempWords) {
                    // A match needs both the app type and the id, because a word and a phrase can
                    // share an id number.
                    if (p[0] == w.getAppType() && p[1] == w.getId()) {
                        words.add(w);
                        break;
                    }
                }
            }
        }
        new StringBuilder().append("result: ").append(words.isEmpty());

        return words;
    }


    /**
     * A null id list makes queryPresentations fall back to its level, topic and subtopic query.
     */
    public ArrayList<WordItem> loadAllWords(int appType) {

        return queryPresentations(appType, null);
    }

    /**
     * The items of one level of the app, in group order; empty when the level has none. In mode 8
     * queryPresentations reads the loader's topic and subtopic instead.
     */
    public ArrayList<WordItem> loadLevelWords(int appType, int levelId) {

        // Words and phrases keep their ids in different columns and databases; type 2 selects the
        // word side, and any other type selects the phrase side.
        String idColumn = appType == 2 ? "WordID" : "PhraseID";
        ProgressDatabaseHelper helper = appType == 2 ? WordsDatabase.getInstance(contextRef.get()) : DatabaseManager2.getInstance(contextRef.get());
        StringBuilder ids = new StringBuilder();
        // Rows come in group order: topic, then subtopic, then the position inside the group.
        Cursor cursor = helper.query("Select p." + idColumn + " from Presentations as p Join GroupRelations as r on r.PresentationID = p.PresentationID "
                + "Join Groups as g on g.GroupID = r.GroupID where g.LevelID = ? order by g.TopicID, g.SubtopicID, r.OrderID", new String[]{String.valueOf(levelId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Builds a plain comma list, for example 12,7,30, without brackets; the
                    // brackets are added in the return line.
                    ids.append(ids.length() > 0 ? "," : "").append(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // An empty level skips the second query and returns an empty list.
        return ids.length() > 0 ? queryPresentations(appType, "(" + ids + ")") : new ArrayList<WordItem>();
    }

    /**
     * Builds "(4,6)" from [[2,4],[2,6]] using only the second element of each pair; an empty list
     * gives "()".
     */
    public ArrayList<WordItem> queryByIds(int appType, ArrayList<int[]> arrayList) {

        StringBuilder query = new StringBuilder();

        query.append("(");
        for (int i = 0; i < arrayList.size(); i++) {
            // The last element gets no trailing comma because of the index check below.
            query.append(arrayList.get(i)[1]);
            if (i != arrayList.size() - 1)
                query.append(",");
        }
        query.append(")");

        return queryPresentations(appType, query.toString());
    }

    /**
     * Builds one QuestionRecord: first the presentation row, then the translations in both
     * languages, then the item's group. If nothing passes the checks, the record from the
     * no-argument constructor is returned.
     */
    public QuestionRecord loadPresentation(int appType, int presentationId) {

        QuestionRecord questionRecord = new QuestionRecord();

        // Type 2 reads word tables with per-column detail, type 3 reads phrase tables, and any
        // other type leaves the record untouched.
        if(appType == 2){
            //build variables
            Settings2 set = AppPreferences.getSettings(contextRef.get(), learnLanguageId);

            // The two attached databases are named by language id, for example Words_4 and Words_7
            // for native 4 and learn 7.
            String firstName = "Words_" + nativeLanguageId;
            String secondName = "Words_" + learnLanguageId;


            int wordId;
            int imageId;
            int audioId;
            int trWordId;

            boolean writeDisabled = false;

            ProgressDatabaseHelper helper = WordsDatabase.getInstance(contextRef.get());
            // Both databases are attached before any query because the translation SQL refers to
            // them by these names.
            helper.attachDatabase(contextRef.get(), firstName);
            helper.attachDatabase(contextRef.get(), secondName);

            String query = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID = " + presentationId + ") as a Join Images as b" +
                    " on a.ImageID = b.ImageID";

            new StringBuilder().append("firstQuery: ").append(query);
            Cursor cursor = helper.query(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // only the first presentation row is read
                    cursor.moveToFirst();

                    // The join with Images drops a word whose ImageID has no Images row, and the
                    // record stays empty in that case.
                    wordId = cursor.getInt(0);
                    // The learned flag is stored on the record as its writeDisabled value.
                    writeDisabled =  AppUtils.isLearned(contextRef.get(), learnLanguageId, appType, wordId);

                    trWordId = cursor.getInt(1);
                    audioId = cursor.getInt(2);
                    imageId = cursor.getInt(3);
                    int animation = cursor.getInt(4);

                    // The translation lookup keys on TranslationWordID, not on the presentation's
                    // WordID.
                    Cursor cursor2 = helper.query(getQueryString(firstName, secondName, trWordId));

                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            cursor2.moveToFirst();

                            // Channel 0 accepts every word and channel 1 only rows whose Adult
                            // column is 0; any other channel accepts none, so the record stays
                            // empty.
                            boolean adult = set.getChannel() == 0 || (set.getChannel() == 1 && cursor2.getInt(cursor2.getColumnIndex("Adult")) == 0);

                            if (adult) {

                                int phon = cursor2.getColumnIndex("Phoneme");
                                int npref = cursor2.getColumnIndex("NativePrefix");
                                int nsuf = cursor2.getColumnIndex("NativeSuffix");
                                int lpref = cursor2.getColumnIndex("LearnPrefix");
                                int lsuf = cursor2.getColumnIndex("LearnSuffix");
                                int trl = cursor2.getColumnIndex("Transliteration");
                                int strM = cursor2.getColumnIndex("TranslationStressMarks");

                                // Each optional text column goes through the same rule: null or
                                // empty becomes null, so later code tests only for null.
                                String phoneme = cursor2.getString(phon) != null && !cursor2.getString(phon).isEmpty() ? cursor2.getString(phon) : null;
                                // Prefixes also lose every '#' character, so "#le" becomes "le";
                                // suffixes are kept as stored.
                                String harfPre = cursor2.getString(npref) != null && !cursor2.getString(npref).isEmpty() ? cursor2.getString(npref).replace("#", "") : null;
                                String harfSuf = cursor2.getString(nsuf) != null && !cursor2.getString(nsuf).isEmpty() ? cursor2.getString(nsuf) : null;
                                String harfPreLr = cursor2.getString(lpref) != null && !cursor2.getString(lpref).isEmpty() ? cursor2.getString(lpref).replace("#", "") : null;
                                String harfSufLr = cursor2.getString(lsuf) != null && !cursor2.getString(lsuf).isEmpty() ? cursor2.getString(lsuf) : null;
                                String transliteration = cursor2.getString(trl) != null && !cursor2.getString(trl).isEmpty() ? cursor2.getString(trl) : null;
                                String strMarks = cursor2.getString(strM) != null && !cursor2.getString(strM).isEmpty() ? cursor2.getString(strM) : null;


                                // Jump styles 0 and 1 accept any word: with 1 the screens show
                                // the transliteration when the word has one, else the word itself.
                                // Other styles leave the record empty.
                                if (settings.getJumpStyle() == 0 || settings.getJumpStyle() == 1) {

                                    // Columns are looked up by the aliases that getQueryString
                                    // assigns, so renaming an alias there breaks this call.
                                    questionRecord = new QuestionRecord(wordId, cursor2.getString(cursor2.getColumnIndex("NativeWord")), cursor2.getString(cursor2.getColumnIndex("LearnWord")),
                                            cursor2.getInt(cursor2.getColumnIndex("NativePosID")), cursor2.getInt(cursor2.getColumnIndex("LearnPosID")), cursor2.getString(cursor2.getColumnIndex("NativePosTrl")), cursor2.getString(cursor2.getColumnIndex("LearnPosTrlNative")),
                                            cursor2.getString(cursor2.getColumnIndex("LearnPosTrl")), cursor2.getInt(cursor2.getColumnIndex("NativeNumbID")), cursor2.getInt(cursor2.getColumnIndex("LearnNumbID")), cursor2.getString(cursor2.getColumnIndex("NativeNumbTrl")), cursor2.getString(cursor2.getColumnIndex("LearnNumbTrlNative")), cursor2.getString(cursor2.getColumnIndex("LearnNumbTrl")),

                                            cursor2.getInt(cursor2.getColumnIndex("NativeGenderID")), cursor2.getInt(cursor2.getColumnIndex("LearnGenderID")), cursor2.getString(cursor2.getColumnIndex("NativeGenderTrl")),
                                            cursor2.getString(cursor2.getColumnIndex("LearnGenderTrlNative")), cursor2.getString(cursor2.getColumnIndex("LearnGenderTrl")),cursor2.getString(cursor2.getColumnIndex("NativeGenderShort")), cursor2.getString(cursor2.getColumnIndex("LearnGenderShortNative")), cursor2.getString(cursor2.getColumnIndex("LearnGenderShort")),
                                            phoneme, transliteration, imageId, audioId,
                                            harfPre, harfSuf, harfPreLr, harfSufLr, animation, writeDisabled, strMarks);
                                }
                            }
                        }
                        cursor2.close();
                    }
                }
                cursor.close();
            }
        }else if(appType == 3){

            //build variables
            Settings2 set = AppPreferences.getSettings(contextRef.get(), learnLanguageId);

            String firstName = "Phrases_" + nativeLanguageId;
            String secondName = "Phrases_" + learnLanguageId;

            int phraseId;
            int audioId;
            int imageId;
            int phraseTrId;

            boolean writeDisabled = false;

            // Phrases use a different helper from words, and the same database is reused for the
            // group lookup below.
            ProgressDatabaseHelper helper = DatabaseManager2.getInstance(contextRef.get());
            helper.attachDatabase(contextRef.get(),firstName);
            helper.attachDatabase(contextRef.get(),secondName);

            // Unlike the word query, this one does not join Images, so a phrase without an image
            // row can still load.
            String query = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID = "+presentationId;

            new StringBuilder().append("firstQuery: ").append(query);
            Cursor cursor = helper.query(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Every matching row is visited, so when several rows pass the channel check,
                    // the last one decides the record.
                    while (!cursor.isAfterLast()) {

                        phraseId = cursor.getInt(0);
                        writeDisabled =  AppUtils.isLearned(contextRef.get(), learnLanguageId, appType, phraseId);

                        phraseTrId = cursor.getInt(1);
                        audioId = cursor.getInt(2);
                        imageId = cursor.getInt(3);

                        // The native translation is keyed by TranslationPhraseID in the native
                        // database and joined to the learn database's row with the same PhraseID;
                        // Phrases supplies the Informal and Adult flags.
                        Cursor cursor1 = helper.query("Select b.PhraseID as PhraseID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord, c.Phoneme as Phoneme, c.Transliteration, d.Informal as Informal," +
                                " c.PhraseSpace as PhraseSpace, d.Adult, c.TranslationStressMarks from (Select * from "+firstName+".PhraseTranslations where LanguageID = "+nativeLanguageId+" and PhraseID = "+phraseTrId+" ) as b Join "
                                +secondName+".PhraseTranslations as c on c.PhraseID = b.PhraseID and c.LanguageID = "+learnLanguageId+" Join Phrases as d on c.PhraseID = d.PhraseID");

                        if (cursor1 != null) {
                            if (cursor1.getCount() > 0) {
                                cursor1.moveToFirst();
                                while (!cursor1.isAfterLast()) {

                                    // Uses the same channel rule as the word branch, with Adult
                                    // read by position (column 7).
                                    boolean adult = set.getChannel() == 0 || (set.getChannel() == 1 && cursor1.getInt(7) == 0);

                                    if (adult) {

                                        String transliteration = cursor1.getString(4) != null && !cursor1.getString(4).isEmpty() ?  cursor1.getString(4) : null;
                                        String strM = cursor1.getString(8) != null && !cursor1.getString(8).isEmpty() ?  cursor1.getString(8) : null;

                                        // The phrase record takes its id from the translation row,
                                        // while image and audio come from the presentation row.
                                        questionRecord =  new QuestionRecord(cursor1.getInt(0), cursor1.getString(1), cursor1.getString(2), cursor1.getString(3) != null && !cursor1.getString(3).isEmpty() ?  cursor1.getString(3) : null, transliteration, imageId, audioId, cursor1.getInt(5), cursor1.getString(6), writeDisabled, strM);
                                    }
                                    cursor1.moveToNext();
                                }
                            }
                            cursor1.close();
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        // The record's topic and subtopic (read as its category and group by the games' wrong-word
        // lists) are those of the item's group.
        if (questionRecord.getId() != 0) {
            // The group lookup runs only for a record with a nonzero id and keys on the requested
            // presentationId.
            ProgressDatabaseHelper groupHelper = appType == 2 ? WordsDatabase.getInstance(contextRef.get()) : DatabaseManager2.getInstance(contextRef.get());
            Cursor group = groupHelper.query("Select g.TopicID, g.SubtopicID from Presentations as p Join GroupRelations as r on r.PresentationID = p.PresentationID "
                    + "Join Groups as g on g.GroupID = r.GroupID where p." + (appType == 2 ? "WordID" : "PhraseID") + " = ?", new String[]{String.valueOf(presentationId)});
            if (group != null) {
                // When the item belongs to several groups, only the first row read is used.
                if (group.moveToFirst()) {
                    questionRecord.topicId = group.getInt(0);
                    questionRecord.subtopicId = group.getInt(1);
                }
                group.close();
            }
        }

        return questionRecord;
    }
    /**
     * Builds the translation SQL for one word: row b comes from the native database filtered to
     * trWordId, row c is the matching row in the learn database, and Words supplies the Adult
     * flag.
     */
    private String getQueryString(String firstName, String secondName, int trWordId){


        // Each CASE keeps 0 when the attribute id is 0 and otherwise looks it up; columns ending
        // in "Native" hold the learn-side attribute translated into the native language, for
        // example LearnPosTrlNative.
        String queryString = "Select b.WordID as WordID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord, " +
                "case when b.PosID = 0 then b.PosID else (Select PosID from PosTranslations where PosID = b.PosID and LanguageID = "+nativeLanguageId+") end as NativePosID, " +
                "case when c.PosID = 0 then c.PosID else (Select PosID from PosTranslations where PosID = c.PosID and LanguageID = "+learnLanguageId+") end as LearnPosID, " +
                "case when b.PosID = 0 then b.PosID else (Select LanguageTranslation from PosTranslations where PosID = b.PosID and LanguageID = "+nativeLanguageId+") end as NativePosTrl, " +
                "case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from PosTranslations where PosID = c.PosID and LanguageID = "+nativeLanguageId+") end as LearnPosTrlNative, " +
                "case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from PosTranslations where PosID = c.PosID and LanguageID = "+learnLanguageId+") end as LearnPosTrl, " +
                "case when b.NumberID = 0 then b.NumberID else (Select NumberID from NumberTranslations where NumberID = b.NumberID and LanguageID = "+nativeLanguageId+") end as NativeNumbID, " +
                "case when c.NumberID = 0 then c.NumberID else (Select NumberID from NumberTranslations where NumberID = c.NumberID and LanguageID = "+learnLanguageId+") end as LearnNumbID, " +
                "case when b.NumberID = 0 then b.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = b.NumberID and LanguageID = "+nativeLanguageId+") end as NativeNumbTrl, " +
                "case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = c.NumberID and LanguageID = "+nativeLanguageId+") end as LearnNumbTrlNative, " +
                "case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = c.NumberID and LanguageID = "+learnLanguageId+") end as LearnNumbTrl, " +
                "case when b.GenderID = 0 then b.GenderID else (Select GenderID from GenderTranslations where GenderID = b.GenderID and LanguageID = "+nativeLanguageId+") end as NativeGenderID, " +
                "case when c.GenderID = 0 then c.GenderID else (Select GenderID from GenderTranslations where GenderID = c.GenderID and LanguageID = "+learnLanguageId+") end as LearnGenderID, " +
                "case when b.GenderID = 0 then b.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = b.GenderID and LanguageID = "+nativeLanguageId+") end as NativeGenderTrl, " +
                "case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = "+nativeLanguageId+") end as LearnGenderTrlNative, " +
                "case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = "+learnLanguageId+") end as LearnGenderTrl," +

                "case when b.GenderID = 0 then b.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = b.GenderID and LanguageID = "+nativeLanguageId+") end as NativeGenderShort, " +
                "case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = "+nativeLanguageId+") end as LearnGenderShortNative, " +
                "case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = "+learnLanguageId+") end as LearnGenderShort," +

                "c.Phoneme as Phoneme, b.Prefix as NativePrefix, b.Suffix as NativeSuffix, c.Prefix as LearnPrefix, c.Suffix as LearnSuffix, " +
                "c.Transliteration as Transliteration, d.Adult as Adult, c.TranslationStressMarks as TranslationStressMarks from (Select * from " + firstName + ".WordTranslations where LanguageID = " + nativeLanguageId + " and WordID = " + trWordId + ") as b Join " +
                "" + secondName + ".WordTranslations as c on c.WordID = b.WordID Join Words as d on d.WordID = c.WordID and c.LanguageID = " + learnLanguageId;


        new StringBuilder().append("query: ").append(queryString);
        return queryString;

    }

    /**
     * Returns one WordItem per row, holding the id, the audio id and the learned flag; any type
     * other than 2 or 3 gives an empty list.
     */
    public final ArrayList<WordItem> queryPresentations(int appType, String presentationIds) {

        // Both databases are attached even though these queries read only the main one;
        // loadPresentation needs them attached for its translation join.
        if(appType == 2){
            //build variables
            String firstName = "Words_" + nativeLanguageId;
            String secondName =  "Words_" + learnLanguageId;
            ArrayList<WordItem> presentations  = new ArrayList<>();
            ProgressDatabaseHelper helper = WordsDatabase.getInstance(contextRef.get());
            helper.attachDatabase(contextRef.get(), firstName);
            helper.attachDatabase(contextRef.get(), secondName);

            int wordId;
            int audioId;

            String query;

            // In mode 8, or when no ids are given, the query selects by levelIds, topicId and
            // subtopicId. A null levelIds becomes the text "null", and "in (null)" matches no row.
            if (mode != 8 && presentationIds != null)
                query =  "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID in "+presentationIds+") as a Join Images as b" +
                        " on a.ImageID = b.ImageID";
            else
                query =  "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID, PresentationID from Presentations where PresentationID in (Select PresentationID from GroupRelations where " +
                        "GroupID in (Select GroupID from Groups where LevelID in ("+levelIds+") and TopicID =  "+topicId+" and SubtopicID = "+subtopicId+"))) as a Join Images as b " +
                        "on b.ImageID = a.ImageID Join GroupRelations as c on a.PresentationID = c.PresentationID order by c.OrderID";

            new StringBuilder().append("firstQuery: ").append(query);
            Cursor cursor = helper.query(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        wordId = cursor.getInt(0);
                        audioId = cursor.getInt(2);
                        // The group query joins GroupRelations, so a presentation with several
                        // group links yields one item per link, ordered by OrderID.
                        presentations.add(new WordItem(appType, wordId, audioId, AppUtils.isLearned(contextRef.get(), learnLanguageId, appType, wordId)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            return presentations;
        }else if (appType == 3){

            String firstName = "Phrases_" + nativeLanguageId;
            String secondName = "Phrases_" + learnLanguageId;
            ProgressDatabaseHelper helper = DatabaseManager2.getInstance(contextRef.get());
            helper.attachDatabase(contextRef.get(),firstName);
            helper.attachDatabase(contextRef.get(), secondName);
            ArrayList<WordItem> phrases = new ArrayList<>();

            String query;

            // Same choice as the word branch, but without the Images join, so phrases are not
            // filtered by image.
            if (mode != 8 && presentationIds != null)
                query =  "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID in " + presentationIds;
            else
                query =  "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID from(Select PhraseID, TranslationPhraseID, AudioID, ImageID, PresentationID from Presentations where PresentationID in " +
                        "(Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in ("+levelIds+") and TopicID =  "+topicId+" and SubtopicID = "+subtopicId+")))" +
                        "as a Join GroupRelations as c on a.PresentationID = c.PresentationID order by c.OrderID";

            new StringBuilder().append("firstQuery: ").append(query);
            Cursor cursor = helper.query(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int phraseId = cursor.getInt(0);
                        int audioId = cursor.getInt(2);
                        phrases.add(new WordItem(appType, phraseId, audioId, AppUtils.isLearned(contextRef.get(), learnLanguageId, appType, phraseId)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            return phrases;
        }
        // Reached only for an app type other than 2 or 3.
        return new ArrayList<>();
    }

    /**
     * Builds the rows for a first-play game: it finds the game whose id equals newWordGame and
     * gives it either one row per unlearned item or one row holding all items. The result is empty
     * when no game list or no items are available, or when no game matches.
     */
    public ArrayList<GameListItem> buildQuestionSet(int appType, ArrayList<WordItem>  fWords, int gameType, int newWordGame) {

        ArrayList<GameListItem> newWords = new ArrayList<>();
        ArrayList<Achievement>achievements = new ArrayList<>();

        // Mode 10 asks for mixed games, because its items can be both words and phrases; the other
        // modes ask for games of one app type. Both pass the count of unlearned items.
        if(mode == 10)
            achievements = AppUtils.getMixedGames(contextRef.get(), AppUtils.getGameProfile(contextRef.get()), 8, -1, settings.getJumpStyle(), countUnlearned(fWords));
        else
            achievements = AppUtils.getGames(contextRef.get(), AppUtils.getGameProfile(contextRef.get()), appType, 8, -1, settings.getJumpStyle(), countUnlearned(fWords));

        new StringBuilder().append(" ").append(achievements.isEmpty());

        // An empty game list or an empty item list skips the loop and returns no rows.
        if(!achievements.isEmpty() && !fWords.isEmpty()) {
            ArrayList<WordItem> wordPresentations = new ArrayList<>(fWords);
            // For game ids 201 and 301 the copy keeps the input order; for every other game it is
            // shuffled.
            if (newWordGame != 201 && newWordGame != 301)
                Collections.shuffle(wordPresentations);

            for (int i = 0; i < achievements.size(); i++) {
                new StringBuilder().append(achievements.get(i).getLevel()).append(" ").append(achievements.get(i).getStars()).append(" ").append(achievements.get(i).getTitle());
                // Only the first game whose id equals newWordGame is used, because of the break
                // below.
                if (achievements.get(i).getStars() == newWordGame) {

                    // Item type 1 means one row per item; learned items get no row, so three items
                    // with one learned give two rows.
                    if(AppUtils.getGameItemType(achievements.get(i).getLevel(), newWordGame) == 1){
                        //one game per unlearned item
                        for(int j = 0; j < wordPresentations.size(); j++){
                            if(!wordPresentations.get(j).isLearned()) {
                                ArrayList<WordItem> wp = new ArrayList<>();
                                wp.add(wordPresentations.get(j));
                                newWords.add(new GameListItem(wordPresentations.get(j).getAppType(), gameType, newWordGame, achievements.get(i).getTitle(), wp));
                            }
                        }

                    }else{
                        // The shared-list row puts the game's level in the first slot and includes
                        // learned items too.
                        newWords.add(new GameListItem(achievements.get(i).getLevel(), gameType, achievements.get(i).getStars(), achievements.get(i).getTitle(), wordPresentations));
                    }

                    // Stops after the first matching game even when several match.
                    break;
                }
            }
        }

        return newWords;
    }

    /**
     * Spreads the items over practice games, one or more passes in a row. Each pass adds rows to
     * the same list, splits some group rows into single-item rows, and shuffles.
     */
    public ArrayList<GameListItem> buildGameList(ArrayList<WordItem>  fWords, int appType, int[] practiceGames){
        LayoutDefaults listFilterSettings = new RemoteConfigHelper().getFavoriteLimits(contextRef.get());

        Achievement achievement;
        ArrayList<GameListItem> gameNames  = new ArrayList<>();
        int len = 0;
        // With more than 100 items there is a single pass; otherwise the pass count comes from the
        // remote layout limits, so a columnCount of 0 returns an empty list.
        if(fWords.size() > 100)
            len = 1;
        else
            len = listFilterSettings.columnCount;


        // Later passes add more rows for the same items and also sweep the rows left by earlier
        // passes.
        for(int i = 0; i < len; i++){

            for (WordItem wPresentation : fWords) {
                //pick a practice game for the presentation
                achievement = pickGame(wPresentation.getAppType(), -1, practiceGames);
                // Item type 1 gets a row of its own. Any other type joins the first existing row
                // of the same app type whose game has item type 3, or starts a new row.
                if(AppUtils.getGameItemType(wPresentation.getAppType(), achievement.getStars()) == 1){
                    ArrayList<WordItem> wp = new ArrayList<>();
                    wp.add(wPresentation);
                    gameNames.add(new GameListItem(wPresentation.getAppType(), appType, achievement.getStars(), achievement.getTitle(), wp));
                    new StringBuilder().append("1: ").append(wPresentation.getAppType()).append(" ").append(wPresentation.getId()).append(" ").append(achievement.getTitle());
                }else {
                    // The item joins the first group row found, even when that row's game differs
                    // from the game just picked for the item.
                    boolean found = false;
                    for (GameListItem l : gameNames) {
                        // Rows are matched on app type and on the row's own game id, not on the
                        // achievement picked for this item.
                        if (l.getAppType() == wPresentation.getAppType() && AppUtils.getGameItemType(l.getAppType(), l.getGameId()) == 3) {
                            found = true;
                            //add to gameList items
                            ArrayList<WordItem> wordItems = l.getItems();
                            // The id check keeps an item from joining the same group row twice
                            // across passes; the equal id counts as found either way.
                            if(!containsId(wordItems, wPresentation.getId())) {
                                wordItems.add(wPresentation);
                                l.setItems(wordItems);
                                new StringBuilder().append("2: ").append(wPresentation.getAppType()).append(" ").append(wPresentation.getId()).append(" ").append(achievement.getTitle());
                            }
                            break;
                        }
                    }

                    // No group row exists yet for this app type, so this item starts one with the
                    // game picked for it.
                    if (!found) {
                        ArrayList<WordItem> wp = new ArrayList<>();
                        wp.add(wPresentation);
                        gameNames.add(new GameListItem(wPresentation.getAppType(), appType, achievement.getStars(), achievement.getTitle(), wp));
                        new StringBuilder().append("3: ").append(wPresentation.getAppType()).append(" ").append(wPresentation.getId()).append(" ").append(achievement.getTitle());
                    }
                }
            }

            //go back through the list and split some multi-item games into single-item rows
            for(int x = gameNames.size()-1; x >= 0; x--) {
                // Walks backwards so that removing row x does not shift rows not yet visited; rows
                // appended at the end are not reached in this sweep but are in the next pass.
                GameListItem item = gameNames.get(x);
                new StringBuilder().append("games: ").append(x).append(" ").append(item.getAppType()).append(" ").append(item.getGameId()).append(" ").append(item.getTitle()).append(", wpSize: ").append(item.getItems().size());

                // Game 209 always splits, game 304 splits only with fewer than 3 items, and game
                // 306 splits in the next branch. The replacement game for each item excludes the
                // row's own game id.
                if (item.getGameId() == 209 || (item.getGameId() == 304 && item.getItems().size() < 3)){
                    for (WordItem it : item.getItems()) {
                        //pick another game for each item
                        achievement = pickGame(it.getAppType(), item.getGameId(), practiceGames);
                        ArrayList<WordItem> wp = new ArrayList<>();
                        wp.add(it);
                        gameNames.add(new GameListItem(item.getAppType(), appType, achievement.getStars(), achievement.getTitle(), wp));
                    }
                    // The group row is removed only after its items have been re-added as single
                    // rows.
                    gameNames.remove(item);
                }else if (item.getGameId() == 306){
                    for (WordItem it : item.getItems()) {
                        //pick another game for each item
                        achievement = pickGame(it.getAppType(), item.getGameId(), practiceGames);
                        ArrayList<WordItem> wp = new ArrayList<>();
                        wp.add(it);
                        gameNames.add(new GameListItem(item.getAppType(), appType, achievement.getStars(), achievement.getTitle(), wp));
                    }
                    gameNames.remove(item);
                }
            }
            // Shuffles the whole list at the end of each pass, so rows from different passes mix.
            Collections.shuffle(gameNames);
        }
        return gameNames;
    }

    /**
     * Shuffles the caller's array in place, then returns the first game in it that is available
     * for app type bs and differs from newWordGame. With none, the result has -1 for both ids and
     * a null title.
     */
    public final Achievement pickGame(int bs, int newWordGame, int[] practiceGames) {

        // Because the shuffle is in place, the caller's practiceGames order changes on every call.
        shuffleArray(practiceGames);

        for (int practiceGame : practiceGames) {
            // getAvailableGames is called again on each loop turn, with the same bs each time.
            if (AppUtils.getAvailableGames(bs).contains(practiceGame) && practiceGame != newWordGame) {
                return new Achievement(bs, practiceGame, AppUtils.getGameTitle(contextRef.get(), bs, practiceGame));
            }
        }

        // The caller adds this result as a row too, so that row gets game id -1.
        return new Achievement(-1, -1, null);
    }


    /**
     * Pairs each unlearned item with one game from the practice list and returns the rows grouped
     * by game. Both lists are shuffled first, and learned items still use up a game slot.
     */
    public ArrayList<GameListItem> buildPracticeList(Context context, int appType,  ArrayList<WordItem> fWords){

        ArrayList<GameListItem>wordList = new ArrayList<>();
        // Runs before the null check; countUnlearned returns 0 for a null list, so this call is
        // safe for null fWords.
        ArrayList<Achievement> achievements = AppUtils.getGames(context, AppUtils.getGameProfile(context), appType, appType == 2 ? 216 : 312, 0,  settings.getJumpStyle(), countUnlearned(fWords));

        // A null item list skips pairing, and filterByGameOrder then returns an empty list.
        if(fWords != null) {
            ArrayList<WordItem> wordPresentations = new ArrayList<>(fWords);
            Collections.shuffle(wordPresentations);
            Collections.shuffle(achievements);
            int count = 0;
            // The inner loop walks items and games together and restarts at the first game, so 5
            // items and 2 games pair as 0-A, 1-B, 2-A, 3-B, 4-A. An empty game list ends at once.
            while (count < wordPresentations.size() && !achievements.isEmpty()) {
                int k = 0;
                while(k < achievements.size() && (count < wordPresentations.size())){

                    // A learned item gets no row but still advances both counters, so the game it
                    // would have used is skipped.
                    if(!wordPresentations.get(count).isLearned()) {
                        ArrayList<WordItem> wp = new ArrayList<>();
                        wp.add(wordPresentations.get(count));

                        Achievement achievement  = achievements.get(k);
                        wordList.add(new GameListItem(appType, appType == 2 ? 216 : 312, achievement.getStars(), achievement.getTitle(), wp));
                    }
                    // Both indexes always advance together, which keeps the pairing fixed per
                    // pass.
                    count++;
                    k++;
                }
            }
        }

        // Reorders rows by a freshly shuffled game order; every row's game comes from the same
        // list, so none are dropped.
        return filterByGameOrder(wordList, achievements);
    }


    /**
     * Builds the rows for a review session, shaped by gameType: 8 uses the three default games, 4
     * and 5 use stored progress bits, 7 hands items to games in turns, and 111 makes one row with
     * every item. Any other type, or no items, gives an empty list.
     */
    public final ArrayList<GameListItem> buildGameSet(int appType,  ArrayList<WordItem> fWords, int gameType){
        ArrayList<GameListItem> gamesSet = new ArrayList<>();
        // Every branch below can assume a non-empty list.
        if(fWords == null || fWords.isEmpty()) return gamesSet;

        // Example with 5 items: 217, 218, 219, then a game other than 219, then a game other than
        // the one before it.
        if(gameType == 8){
            //the first three items get the default games in order, later ones a random game other than the previous one
            ArrayList<Achievement>achievements = defaultGames();
            int count = 0;
            for(int i = 0; i < fWords.size(); i++){
                Achievement achievement;
                // Once count reaches 3 it stops rising, so every later item takes the random
                // branch.
                if(count < 3){
                    achievement = achievements.get(count);
                    count++;
                }else {
                    // The previous row always exists here, since three rows were added before.
                    achievement = randomGameExcept(gamesSet.get(gamesSet.size()-1).getGameId());
                }
                ArrayList<WordItem> wp = new ArrayList<>();
                wp.add(fWords.get(i));
                // The game id fills both the game type and the game id slot.
                gamesSet.add(new GameListItem(appType, achievement.getStars(), achievement.getStars(), achievement.getTitle(), wp));
            }

        }else if(gameType == 4 || gameType == 5){

            // Produces "3, 8, 12" for the SQL IN list of item ids.
            StringBuilder ids = new StringBuilder();
            for(int i = 0; i < fWords.size(); i++){
                ids.append(fWords.get(i).getId());
                if(i < fWords.size()-1)
                    ids.append(", ");
            }

            ArrayList<GameListItem> preFilter = new ArrayList<>();
            // The trailing 3 is passed to getGames in the slot where other callers pass the
            // unlearned count.
            ArrayList<Achievement> achievements = AppUtils.getGames(contextRef.get(), AppUtils.getGameProfile(contextRef.get()), appType, 9, gameType, settings.getJumpStyle(), 3);

            // Progress rows come from the user-data database, not from the word or phrase
            // databases.
            ProgressDatabaseHelper helper = UserDataDatabase.getInstance(contextRef.get());
            // Progress rows are read for AppUtils.getCurrentCourseId, which need not equal
            // learnLanguageId.
            String query = "Select p_WP_ID, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus from " + (appType == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + AppUtils.getCurrentCourseId(contextRef.get()) + " and p_WP_ID in ("+ids+")";
            new StringBuilder().append("review : ").append(gameType).append(" ").append(query);
            // Items without a progress row add nothing, since only returned rows are visited.
            Cursor cursor = helper.query(query);
            if(cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int pWPID = cursor.getInt(0);
                        int playedStatus = cursor.getInt(1);
                        int bestAnswerStatus = cursor.getInt(2);
                        int lastAnswerStatus = cursor.getInt(3);

                        ArrayList<WordItem> wPresentations = new ArrayList<>();
                        // Puts the matching item in, even when findIfExists returns null, so the
                        // list below is never empty.
                        wPresentations.add(findIfExists(fWords, pWPID));
                        if(!wPresentations.isEmpty()){
                            for(Achievement ach: achievements){
                                // Each game has one bit. Type 4 picks games whose bit is clear in
                                // bestAnswerStatus; type 5 picks games whose bit is set in
                                // playedStatus and clear in lastAnswerStatus. Example with bit 4,
                                // played 6 and last 2: 6&4 is nonzero and 2&4 is 0, so type 5
                                // picks it.
                                if((gameType == 4
                                        && (bestAnswerStatus & AppUtils.getGameBit(appType, ach.getStars())) == 0) ||
                                        (gameType == 5 &&
                                                (playedStatus & AppUtils.getGameBit(appType, ach.getStars())) != 0 &&
                                                (lastAnswerStatus & AppUtils.getGameBit(appType, ach.getStars())) == 0)){

                                    // Game ids 216 and 312 go through buildPracticeList, so the
                                    // item is paired with a game from that method's own list.
                                    if (ach.getStars() == 216 || ach.getStars() == 312){
                                        //workbook games are built through the practice list
                                        ArrayList<WordItem> wp = new ArrayList<>();
                                        wp.add(findIfExists(fWords, pWPID));
                                        // buildPracticeList skips learned items, so this can add
                                        // no row.
                                        ArrayList<GameListItem> mmap = buildPracticeList(contextRef.get(), appType, wp);
                                        preFilter.addAll(mmap);
                                    }else
                                        preFilter.add(new GameListItem(appType, ach.getStars(), ach.getStars(), ach.getTitle(), wPresentations));
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            ArrayList<GameListItem> multiWord = new ArrayList<>();
            ArrayList<GameListItem> phraseWord = new ArrayList<>();

            // Runs backwards so remove(i) does not shift entries still to be checked; the pulled
            // rows are stored in reverse order.
            for (int i = preFilter.size()-1; i >= 0; i--) {
                GameListItem item = preFilter.get(i);
                // Rows for 209 and 304 go into one pool, so a merged row takes the game of the
                // first pooled entry, which is the last such row in preFilter order.
                if (item.getGameId() == 209 || item.getGameId() == 304 ) {
                    multiWord.add(preFilter.get(i));
                    preFilter.remove(i);
                }else if (item.getGameId() == 306){
                    phraseWord.add(preFilter.get(i));
                    preFilter.remove(i);
                }
            }

            // All pooled rows become one row holding every item, for example three single-item 209
            // rows become one row with three items.
            if(!multiWord.isEmpty()){
                //make one set
                ArrayList<WordItem> wp = new ArrayList<>();
                for(GameListItem item: multiWord){
                    wp.addAll(item.getItems());
                }
                // Type, id and title all come from the first pooled row.
                preFilter.add(new GameListItem(appType, multiWord.get(0).getGameType(), multiWord.get(0).getGameId(), multiWord.get(0).getTitle(), wp));
            }

            // Rows for 306 merge the same way, into a row of their own.
            if(!phraseWord.isEmpty()){
                //make one list
                ArrayList<WordItem> wp = new ArrayList<>();
                for(GameListItem item: phraseWord){
                    wp.addAll(item.getItems());
                }
                // The merged 306 row uses the first pooled entry's fields, like the row above.
                preFilter.add(new GameListItem(appType, phraseWord.get(0).getGameType(), phraseWord.get(0).getGameId(), phraseWord.get(0).getTitle(), wp));
            }

            // The single-item and merged rows are shuffled together.
            if(!preFilter.isEmpty()) {
                gamesSet.addAll(preFilter);
                Collections.shuffle(gamesSet);
            }

        }else if (gameType == 7){

            // Items are shuffled before they are handed out, so each session gives them to
            // different games.
            ArrayList<GameListItem> gameItems  = new ArrayList<>();
            ArrayList<WordItem> wPresentations = new ArrayList<>(fWords);
            Collections.shuffle(wPresentations);
            // filterGames puts the multi-item games last, so each round fills single-item games
            // first.
            ArrayList<Achievement> achievementArrayList = filterGames(appType, fWords, gameType);
            int gameSize;
            // Caps at 200 and raises small sets to 5, so 3 items give a target of 5 and the two
            // extra slots draw random items.
            if(wPresentations.size() > 200)
                gameSize = 200;
            else
                gameSize = Math.max(wPresentations.size(), 5);

            //hand the items to the games in turn until enough are used
            int count = 0;
            // Each outer round offers every game one turn until the target is reached.
            while (count < gameSize) {
                int before = count;
                int j = 0;
                while (j < achievementArrayList.size()) {
                    new StringBuilder().append(count).append(" ").append(gameSize).append(" ").append(achievementArrayList.get(j).getTitle());
                    // Stops in the middle of a round as soon as the target is met.
                    if (count >= gameSize)
                        break;
                    ArrayList<WordItem> wp = new ArrayList<>();
                    //check how many items to transfer to game
                    if(AppUtils.getGameItemType(appType, achievementArrayList.get(j).getStars()) == 1){
                        //transfer one item
                        wp.add(wPresentations.get(count < wPresentations.size() ? count : new Random().nextInt(wPresentations.size())));
                        // Past the end of the shuffled list, a random index is used instead, so an
                        // item can repeat.
                        count++;
                    }else if((gameSize-count) >= 4){
                        //transfer 4 or 10 items
                        int n = (gameSize-count) >= 10 ? count+10 : count+4;
                        // Takes 10 items when at least 10 slots remain, otherwise 4, and skips the
                        // game when fewer than 4 remain. Example: with 12 items and games A and B
                        // (single) and M (group), A takes 1, B takes 1, and M takes 10.
                        while (count < n){
                            wp.add(wPresentations.get(count < wPresentations.size() ? count : new Random().nextInt(wPresentations.size())));
                            count++;
                        }
                    }

                    // A skipped group game adds no row.
                    if(!wp.isEmpty())
                        gameItems.add(new GameListItem(appType, achievementArrayList.get(j).getStars(), achievementArrayList.get(j).getStars(), achievementArrayList.get(j).getTitle(), wp));

                    j++;
                }
                // When a whole round hands out nothing, for example only group games and 3 slots
                // left, this stops the outer loop.
                if (count == before)
                    break;
            }

            // Groups the rows by game in the order of the filtered game list.
            gamesSet = orderGamesByType(gameItems, achievementArrayList);

        }else if (gameType == 111){

            // Words use game id 201 and phrases use 301.
            int game = appType == 2 ? 201 : 301;

            // The hands-free order is read for the current course, not for learnLanguageId.
            int order = AppPreferences.getHandsFreeOrder(contextRef.get(), AppUtils.getCurrentCourseId(contextRef.get()), appType);

            // Order 2 shuffles the caller's list in place, so the caller sees the new order too.
            if(order == 2)
                Collections.shuffle(fWords);

            // Puts every item in a single row, with the title read from string resources through
            // the context.
            gamesSet.add(new GameListItem(appType, game, game, contextRef.get().getResources().getString(R.string.h_f_v_t), fWords));


        }

        // Empty when gameType matched no branch.
        return gamesSet;
    }
    /**
     * Shuffles the game list in place and then collects the rows game by game in that order. Rows
     * whose game is not in the list are dropped.
     */
    public final ArrayList<GameListItem> filterByGameOrder(ArrayList<GameListItem> wordList, ArrayList<Achievement> achievements){

        // The caller's achievements list is reordered too.
        Collections.shuffle(achievements);

        ArrayList<GameListItem> temp = new ArrayList<>();
        // A game appearing twice in the list would add its rows twice.
        for(int i = 0; i < achievements.size(); i++) {
            for(int j = 0; j < wordList.size(); j++){
                if(achievements.get(i).getStars() == wordList.get(j).getGameId())
                    temp.add(wordList.get(j));
            }
        }

        return temp;
    }


    /**
     * Like filterByGameOrder but without shuffling, so rows follow the given game order. For
     * example, games [209, 217] put every 209 row before every 217 row.
     */
    public final ArrayList<GameListItem> orderGamesByType(ArrayList<GameListItem> wordList, ArrayList<Achievement> achievements){

        ArrayList<GameListItem> temp = new ArrayList<>();
        for(int i = 0; i < achievements.size(); i++) {
            new StringBuilder().append("game: ").append(achievements.get(i).getStars()).append(" ").append(achievements.get(i).getTitle());
            for(int j = 0; j < wordList.size(); j++){
                if(achievements.get(i).getStars() == wordList.get(j).getGameId()) {
                    temp.add(wordList.get(j));
                    new StringBuilder().append(wordList.get(j).getGameId()).append(" ").append(wordList.get(j).getTitle());
                }
            }
        }

        return temp;
    }


    /**
     * Shuffles the three default games until the first one differs from ignore, and returns that
     * first game.
     */
    public final Achievement randomGameExcept(int ignore){

        ArrayList<Achievement>achievements = defaultGames();
        // The loop ends because the three defaults have different ids.
        do{
            Collections.shuffle(achievements);
        }while (achievements.get(0).getStars() == ignore);

        return achievements.get(0);
    }

    /**
     * Fixed list of three word games in the order that buildGameSet gives to its first three
     * items.
     */
    public final ArrayList<Achievement>defaultGames(){

        ArrayList<Achievement>achievements = new ArrayList<>();
        achievements.add(new Achievement(2, 217, "True or False"));
        achievements.add(new Achievement(2, 218, "Choose Article"));
        achievements.add(new Achievement(2, 219, "Write Article"));

        return achievements;
    }


    /**
     * Fetches the games for the review type and moves 209, 304 and 306 to the end while keeping
     * the order within each group.
     */
    public final ArrayList<Achievement> filterGames(int appType, ArrayList<WordItem>  fWords, int newWordGame) {

        // Passes the unlearned count of fWords, so an all-learned list can change which games come
        // back.
        ArrayList<Achievement>achievementArrayList = AppUtils.getGames(contextRef.get(), AppUtils.getGameProfile(contextRef.get()), appType, 9, newWordGame,  settings.getJumpStyle(), countUnlearned(fWords));

        //move multi-item games to the end of the list
        for(int i = 0, n = achievementArrayList.size(); i < n; i++){
            Achievement ach = achievementArrayList.get(i);
            if(ach.getStars() == 209 || ach.getStars() == 304 || ach.getStars() == 306){
                // Appends before removing, so the list never becomes shorter than n during the
                // move.
                achievementArrayList.add(ach);
                // Removes the entry at its old place; everything after it shifts down by one.
                achievementArrayList.remove(achievementArrayList.get(i));
                // Stepping back i rechecks the entry that moved into slot i, and lowering n keeps
                // moved entries from being visited again.
                i--;
                n--;
            }
        }

        return achievementArrayList;
    }
    /**
     * Returns the first item with the given id, or null when none matches.
     */
    public final WordItem findIfExists(ArrayList<WordItem> wordPresentations, int bs) {
        for(WordItem word: wordPresentations){
            if(word.getId() == bs)
                return word;
        }

        return null;
    }

    /**
     * Creates the holder on first use and returns the same one afterwards.
     */
    public final CallbackHolder getHolder() {
        if (holder == null) {
            holder = new CallbackHolder();
        }
        return holder;
    }

    /**
     * Runs on the UI thread and passes the list on only when a callback is set; a null list is
     * passed on as well.
     */
    @Override
    public void onPostExecute(ArrayList<WordItem> loadedWords) {
        super.onPostExecute(loadedWords);
        if (holder != null && CallbackHolder.getCallback(holder) != null) {
            CallbackHolder.getCallback(holder).onResult(loadedWords);
        }
    }

    /**
     * The callback must be set before the task ends, or onPostExecute finds none and the result is
     * lost.
     */
    public void setResultCallback(ResultCallback listener) {
        CallbackHolder.setCallback(getHolder(), listener);
    }

    /**
     * Compares ids only, so a word and a phrase with the same id count as the same item.
     */
    public final boolean containsId(ArrayList<WordItem> items, int wpid) {
        for (WordItem item : items) {
            if (item.getId() == wpid)
                return true;
        }
        return false;
    }

    // shuffles in place; when the drawn index equals the current one, it draws again for the same position
    public static void shuffleArray(int[] ar) {
        // A new Random on each call; arrays of length 0 or 1 are not changed.
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--){
            int index = rnd.nextInt(i + 1);
            if (i == index) {
                // The loop's i-- cancels this increment, so each position swaps only with a
                // strictly lower index.
                i++;
            } else {
                int swap = ar[index];
                ar[index] = ar[i];
                ar[i] = swap;
            }
        }
    }
    /**
     * Counts the items not marked learned, skipping null entries; for example, [learned,
     * unlearned, null] gives 1.
     */
    public final int countUnlearned(ArrayList<WordItem> list) {
        int count = 0;
        // A null or empty list gives 0, so callers can pass lists not yet loaded.
        if(list == null || list.isEmpty()) return count;
        for(WordItem w: list) {
            if(w == null) continue;
            count += !w.isLearned() ? 1 : 0;
        }
        return count;
    }
}
