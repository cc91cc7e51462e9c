/*
 * Builds phonetics lesson content from the course Media table, a per-language words database, a
 * user progress database and a JSON shape file. Most methods assemble a SQL string, read the
 * returned cursor from the first row to past the last, close it, and turn the rows into HTML
 * snippets, ShapeItem, MediaItem or PhonemeItem lists, a translation, or a fallback word pair. The
 * class keeps no fields, so calls share no in-memory state. The one state that carries over
 * between calls is the per-formula word position that loadQuizItems reads from and writes to
 * AppPreferences. Every database method closes the cursors it opens before returning.
 */
package phonetics.lesson;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import media.AudioSource;
import media.MediaItem;

import com.norvotix.turkish.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.DatabaseManager;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.database.WordsDatabase;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import drawing.ShapeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import phoneme.PhonemeItem;

/**
 * Holds no fields, so any instance behaves the same and methods can be called in any order.
 */
public class PhoneticMediaQueries {

    /**
     * Joins each child of parentMediaId (alias a) with its own children b that have InfoN1 = 1, so
     * one child with several such children yields several rows. Each row's a.InfoS1 and b.InfoS2
     * go to RulesDataSource.buildSource, and the colored HTML of every source is appended in
     * cursor order. A null or empty cursor returns "".
     */
    public String buildChildTitlesHtml(Context context, int parentMediaId) {
        String query = "Select a.InfoS1, b.InfoS2, b.InfoS1 from " +
                "(" +
                "Select MediaID, InfoS1 from Media where ParentMediaID = " + parentMediaId +
                ")as a " +
                "Join " +
                "Media as b " +
                "on a.MediaID = b.ParentMediaID and b.InfoN1 = 1";

        Cursor mCodesData = DatabaseManager.getInstance(context).query(query);
        String titleMessage = "";

        if (mCodesData != null) {
            if (mCodesData.getCount() > 0) {
                mCodesData.moveToFirst();
                while (!mCodesData.isAfterLast()) {
                    AudioSource audioSource = new RulesDataSource().buildSource(mCodesData.getString(0), mCodesData.getString(1));
                    titleMessage += audioSource.toColoredHtml("#582E54", "#FFFFFF", "#FFFFFF");
                    // Adds the separator only between entries: three rows give "x, y, z" with no
                    // trailing comma.
                    titleMessage += !mCodesData.isLast() ? "<font color=#FFFFFF>, </font>" : "";
                    mCodesData.moveToNext();
                }
            }
            mCodesData.close();
        }

        return titleMessage;
    }

    /**
     * Requires text to contain first or second, because splitAroundChars returns null otherwise
     * and indexing codes would throw. The single marker character becomes bold orange, and the
     * text on each side of it uses the text_type_0_color resource value.
     */
    public String formatHighlightedWord(Context context, String text, char first, char second) {
        String[] codes = splitAroundChars(text, first, second);
        String hexSmall = context.getResources().getString(R.color.text_type_0_color);
        return "<font color='" + hexSmall + "'>" + codes[0] + "</font>"
                + "<font color='#FF9800'><b>" + codes[1] + "</b></font>"
                + "<font color='" + hexSmall + "'>" + codes[2] + "</font>";
    }

    /**
     * Re-reads and parses the whole shape file on each call. It takes the object stored under the
     * decimal form of mediaId, and each string in that object's key array becomes the path data of
     * one STROKE-styled ShapeItem.
     */
    public List<ShapeItem> loadStrokes(Context context, int mediaId, String key) {
        List<ShapeItem> strokes = new ArrayList<>();
        JSONObject jsonObject = readJson(new File(ResourceUtils.getShapeDataPath(context)));
        // isNull is true for both an absent key and a JSON null, so either case returns an empty
        // list; a missing or unparsable file gives a null object from readJson with the same
        // result.
        if (jsonObject != null && !jsonObject.isNull(String.valueOf(mediaId))) {
            try {
                // getJSONArray throws when key is absent or not an array; the exception is caught
                // below and the list stays empty.
                JSONArray jsonArray = jsonObject.getJSONObject(String.valueOf(mediaId)).getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    jsonArray.getString(i);
                    ShapeItem item = new ShapeItem();
                    item.setPathData(jsonArray.getString(i));
                    item.setStyle(Paint.Style.STROKE);
                    strokes.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strokes;
    }

    /**
     * Same lookup as loadStrokes on the same file, but each path string becomes a FILL-styled
     * ShapeItem.
     */
    public List<ShapeItem> loadFills(Context context, int mediaId, String key) {
        List<ShapeItem> fills = new ArrayList<>();
        JSONObject jsonObject = readJson(new File(ResourceUtils.getShapeDataPath(context)));
        if (jsonObject != null && !jsonObject.isNull(String.valueOf(mediaId))) {
            try {
                JSONArray jsonArray = jsonObject.getJSONObject(String.valueOf(mediaId)).getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    ShapeItem item = new ShapeItem();
                    item.setPathData(jsonArray.getString(i));
                    item.setStyle(Paint.Style.FILL);
                    fills.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fills;
    }

    /**
     * Reads InfoN4 of the media row in the current course and treats a nonzero value as a WordID
     * in the words database of the words language. No row, or an InfoN4 of 0, returns "".
     */
    public String getMediaTranslation(Context context, int mediaId) {
        int languageId = AppUtils.getCurrentCourseId(context);
        int wordsLanguageId = AppUtils.getWordsLanguageId(context);
        String query = "Select InfoN4 from Media where LanguageID = " + languageId + " and MediaID = " + mediaId;
        Cursor cursor = DatabaseManager.getInstance(context).query(query);
        String translation = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getInt(0) != 0) {
                    translation = loadWordTranslation(context, wordsLanguageId, cursor.getInt(0));
                }
            }
            cursor.close();
        }
        return translation;
    }

    /**
     * Attaches the database named Words_<wordsLanguageId> to the WordsDatabase connection so its
     * table can be schema-qualified. For example, wordsLanguageId 3 queries
     * Words_3.WordTranslations. Returns the first matching LanguageTranslation, or "" when there
     * is none.
     */
    public String loadWordTranslation(Context context, int wordsLanguageId, int wordId) {
        ProgressDatabaseHelper db = WordsDatabase.getInstance(context);
        String wordsDbName = "Words_" + wordsLanguageId;
        db.attachDatabase(context, wordsDbName);
        String query = "Select LanguageTranslation from " + wordsDbName + ".WordTranslations where WordID = " + wordId;
        Cursor cursor = db.query(query);
        String translation = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translation = cursor.getString(0);
            }
            cursor.close();
        }
        return translation;
    }

    /**
     * Returns -1 when no row for mediaId exists in the current course, so callers can tell a
     * missing row from a stored value.
     */
    public int getMediaInfoN1(Context context, int mediaId) {
        int languageId = AppUtils.getCurrentCourseId(context);
        String query = "Select InfoN1 from Media where MediaID = " + mediaId + " and LanguageID = " + languageId;
        Cursor cursor = DatabaseManager.getInstance(context).query(query);
        int result = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Splits text into {before, marker, after} around one marker character and returns null when
     * no marker is found. A space argument means "no second marker": with c2 == ' ', both tests
     * below check only c1.
     */
    public String[] splitAroundChars(String text, char c1, char c2) {
        if (text.contains(String.valueOf(c2 != ' ' ? c2 : c1)) || text.contains(String.valueOf(c1 != ' ' ? c1 : c2))) {
            // Prefers the first c1; only when c1 is absent does the first c2 count, unless c2 is a
            // space.
            int firstIndex = text.contains(String.valueOf(c1)) ? text.indexOf(String.valueOf(c1)) : (c2 == ' ' ? -1 : text.indexOf(String.valueOf(c2)));
            int lastIndex = text.lastIndexOf(String.valueOf(c1));
            if (c2 != ' ') {
                lastIndex = Math.max(lastIndex, text.lastIndexOf(String.valueOf(c2)));
            }
            // A marker in the last position wins over an earlier one unless the first marker sits
            // at index 0. Examples with c1 '-': "ab-cd-" gives first 2 and last 5 (the end), so
            // the split is at 5, giving {"ab-cd", "-", ""}; "-abc-" keeps 0, giving {"", "-",
            // "abc-"}; "ab-cd" keeps 2, giving {"ab", "-", "cd"}.
            if (firstIndex != 0 && (lastIndex == text.length() - 1 || firstIndex == -1)) {
                firstIndex = lastIndex;
            }
            StringBuilder before = new StringBuilder();
            StringBuilder middle = new StringBuilder();
            StringBuilder after = new StringBuilder();
            // Each character goes to exactly one part, so the middle part always holds the single
            // character at firstIndex.
            for (int i = 0; i < text.length(); ++i) {
                if (i < firstIndex) {
                    before.append(text.charAt(i));
                }
                if (i == firstIndex) {
                    middle.append(text.charAt(i));
                }
                if (i > firstIndex) {
                    after.append(text.charAt(i));
                }
            }
            return new String[]{String.valueOf(before), String.valueOf(middle), String.valueOf(after)};
        }
        return null;
    }

    /**
     * Builds a quiz list for one topic. For each formula (TypeID 11 child with words), it adds up
     * to two review words from progress, then new words that continue from the formula's saved
     * OrderID position, wrapping to the start when too few remain. The added list keeps each
     * MediaID in the result at most once. Item fields are word MediaID, ParentMediaID, InfoS1,
     * InfoS2, and the formula's InfoS1, MediaID and ParentMediaID from the LEFT JOIN.
     */
    public ArrayList<MediaItem> loadQuizItems(Context context, int subLessonID, int parentMediaID) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        ProgressDatabaseHelper db = UserDataDatabase.getInstance(context);

        ArrayList<Integer> added = new ArrayList<>();
        int langID = AppUtils.getCurrentCourseId(context);
        // Selects only TypeID 11 children of the topic that have at least one TypeID 14 child in
        // the current course, so formulas without words are never visited.
        String query = "Select MediaID FROM Media" +
                " WHERE TypeID = 11 AND ParentMediaID = " + parentMediaID + " and MediaID IN(select ParentMediaID from Media where LanguageID = "+langID+" and TypeID = 14 and ParentMediaID IN(Select MediaID from Media where LanguageID = "+langID+" and TypeID = 11 and ParentMediaID = "+parentMediaID+"))";
        ProgressDatabaseHelper mediaDb = DatabaseManager.getInstance(context);
        Cursor mCodesData = mediaDb.query(query);
        if (mCodesData != null && mCodesData.getCount() > 0) {
            mCodesData.moveToFirst();

            // The remaining item limit is shared by all formulas of the topic
            int maxCount = 6;
            while (!mCodesData.isAfterLast()) {
                // Takes the two words with LastType = -1 and the most Wrong answers for this game,
                // topic and formula, then shuffles those two.
                query = "Select * from (SELECT WordID FROM alphabetWordsState WHERE GameID = " + subLessonID
                        + " and LastType = -1 and TopicID = " + parentMediaID + " and FormulaID = " + mCodesData.getInt(0)
                        + " order by Wrong DESC Limit 2)order by  random()";
                Cursor data = db.query(query);
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();

                    while (!data.isAfterLast()) {
                        String query1 = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, m.OrderID as OrderID from" +
                                " (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID" +
                                " FROM Media" +
                                " WHERE MediaID = " + data.getInt(0) + ") as m" +
                                " LEFT JOIN Media AS f" +
                                " ON m.ParentMediaID = f.MediaID ";

                        Cursor cursor = mediaDb.query(query1);

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                items.add(new MediaItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                                added.add(cursor.getInt(0));
                                // Only review words lower the budget, and never below 0. For
                                // example, two review words for the first formula leave 4 for
                                // every later query.
                                maxCount = Math.max(0, maxCount - 1);
                                cursor.moveToNext();
                            }
                            cursor.close();
                        } else if (cursor != null) {
                            cursor.close();
                        }

                        data.moveToNext();
                    }
                    data.close();
                } else if (data != null) {
                    data.close();
                }

                // Continues after the OrderID saved for this formula, in OrderID order, limited by
                // the remaining budget.
                String query1 = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, m.OrderID as OrderID from" +
                        " (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID" +
                        " FROM Media" +
                        " WHERE TypeID = 14 and LanguageID = " + langID + " AND  ParentMediaID = " + mCodesData.getInt(0) + " and OrderID > " + AppPreferences.getWordsOrder(context, mCodesData.getInt(0)) + " order by OrderID Limit " + maxCount + ") as m" +
                        " LEFT JOIN Media AS f" +
                        " ON m.ParentMediaID = f.MediaID ";

                Cursor data1 = mediaDb.query(query1);

                if (data1 != null && data1.getCount() > 0) {
                    data1.moveToFirst();
                    while (!data1.isAfterLast()) {
                        // Skips words already taken as review words or from an earlier query, so
                        // each MediaID appears once.
                        if ((added.size() > 0) ? !added.contains(data1.getInt(0)) : true) {
                            items.add(new MediaItem(data1.getInt(0), data1.getInt(1), data1.getString(2), data1.getString(3), data1.getString(4), data1.getInt(5), data1.getInt(6)));
                            added.add(data1.getInt(0));
                        }

                        data1.moveToNext();
                    }

                    // Wrap-around: if the saved position left fewer rows than the budget, the rest
                    // comes from the formula's start. With budget 4, saved order 10 and one word
                    // at OrderID 12, this fetches 3 from the start (say OrderIDs 1, 2, 3), and the
                    // saved position becomes 3.
                    if (data1.getCount() < maxCount) {
                        String query2 = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, m.OrderID as OrderID from" +
                                " (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID" +
                                " FROM Media" +
                                " WHERE TypeID = 14 and LanguageID = " + langID + " AND  ParentMediaID = " + mCodesData.getInt(0) + " and OrderID > 0 order by OrderID Limit " + (maxCount - data1.getCount()) + ") as m" +
                                " LEFT JOIN Media AS f" +
                                " ON m.ParentMediaID = f.MediaID ";

                        data1.close();

                        Cursor data2 = mediaDb.query(query2);

                        if (data2 != null && data2.getCount() > 0) {
                            data2.moveToFirst();
                            while (!data2.isAfterLast()) {
                                if ((added.size() > 0) ? !added.contains(data2.getInt(0)) : true) {
                                    items.add(new MediaItem(data2.getInt(0), data2.getInt(1), data2.getString(2), data2.getString(3), data2.getString(4), data2.getInt(5), data2.getInt(6)));
                                    added.add(data2.getInt(0));
                                }

                                data2.moveToNext();
                            }

                            data2.moveToLast();
                            // Saves the OrderID of the last row fetched, even when that row was
                            // skipped as a duplicate, so the next call continues after it.
                            AppPreferences.setWordsOrder(context, mCodesData.getInt(0), data2.getInt(7));
                            data2.close();
                        } else if (data2 != null) {
                            data2.close();
                        }
                    } else {
                        // The full budget came from after the saved position, so the position
                        // advances to the last OrderID fetched.
                        data1.moveToLast();
                        AppPreferences.setWordsOrder(context, mCodesData.getInt(0), data1.getInt(7));
                        data1.close();
                    }
                } else {
                    if (data1 != null) {
                        data1.close();
                    }
                    // Nothing is left after the saved position (or the budget is 0), so this
                    // restarts from the beginning. A Limit of 0 returns no rows, which leaves the
                    // saved position unchanged.
                    String query2 = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, m.OrderID as OrderID from" +
                            " (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID" +
                            " FROM Media" +
                            " WHERE TypeID = 14 and LanguageID = " + langID + " AND  ParentMediaID = " + mCodesData.getInt(0) + " and OrderID > 0 order by OrderID Limit " + maxCount + ") as m" +
                            " LEFT JOIN Media AS f" +
                            " ON m.ParentMediaID = f.MediaID ";

                    Cursor data2 = mediaDb.query(query2);
                    if (data2 != null && data2.getCount() > 0) {
                        data2.moveToFirst();
                        while (!data2.isAfterLast()) {
                            if ((added.size() > 0) ? !added.contains(data2.getInt(0)) : true) {
                                items.add(new MediaItem(data2.getInt(0), data2.getInt(1), data2.getString(2), data2.getString(3), data2.getString(4), data2.getInt(5), data2.getInt(6)));
                                added.add(data2.getInt(0));
                            }

                            data2.moveToNext();
                        }

                        data2.moveToLast();
                        AppPreferences.setWordsOrder(context, mCodesData.getInt(0), data2.getInt(7));
                        data2.close();
                    } else if (data2 != null) {
                        data2.close();
                    }
                }

                mCodesData.moveToNext();
            }

            mCodesData.close();
        } else if (mCodesData != null) {
            mCodesData.close();
        }

        return items;
    }

    /**
     * Expands the given Media IDs to their grandchildren. For each grandchild, it adds up to three
     * TypeID 14 children joined with that grandchild's own row, then shuffles the combined list.
     */
    public ArrayList<MediaItem> loadRandomPhonemes(Context context, ArrayList<String> list) {
        ArrayList<MediaItem> p = new ArrayList<MediaItem>();
        // Arrays.toString wraps the list in brackets and joins it with ", ", so ["12", "15"]
        // becomes "(12, 15)". Entries are inserted unquoted and are read as SQL literals.
        String whereStatement = Arrays.toString(list.toArray(new String[list.size()])).replace("[", "(").replace("]", ")");
        String query = "Select MediaID from Media where ParentMediaID in " +
                "(Select MediaID from Media where ParentMediaId in " +
                "(Select MediaID from Media where MediaID in " +
                whereStatement + "))";
        Cursor mCodesData = DatabaseManager.getInstance(context).query(query);
        if (mCodesData != null) {
            if (mCodesData.getCount() > 0) {
                mCodesData.moveToFirst();
                while (!mCodesData.isAfterLast()) {
                    // The limit of 3 is applied inside the subquery before the random ordering, so
                    // random() only reorders those three rows.
                    String query1 = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID from" +
                            " (Select MediaID, ParentMediaID, InfoS1, InfoS2" +
                            " FROM Media" +
                            " WHERE TypeID = 14 AND  ParentMediaID = " + mCodesData.getInt(0) + " limit 3) as m" +
                            " LEFT JOIN Media AS f" +
                            " ON m.ParentMediaID = f.MediaID" +
                            " order by random()";
                    Cursor cursor = DatabaseManager.getInstance(context).query(query1);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                p.add(new MediaItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                    mCodesData.moveToNext();
                }
            }
            mCodesData.close();
        }
        // Shuffles across groups, so items from one grandchild are not kept together.
        Collections.shuffle(p);

        return p;
    }

    /**
     * Picks up to count random phonemes from the grandchildren of TypeID 5, InfoN1 = 1 media in
     * the current course, leaving out every ID in exclude.
     */
    public ArrayList<PhonemeItem> loadRandomExcluding(Context context, ArrayList<PhonemeItem> exclude, int count) {
        StringBuilder excludeId = new StringBuilder();
        for (PhonemeItem item : exclude) {
            excludeId.append(item.getId()).append(", ");
        }
        // Trims the trailing ", ". With an empty exclude list the length is 0 and replace(-2, 0)
        // throws, so callers must pass at least one item.
        excludeId.replace(excludeId.length() - 2, excludeId.length(), "");

        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where " +
                "ParentMediaID in " +
                "(" +
                "Select MediaID from Media where ParentMediaID " +
                "in " +
                "(" +
                "Select MediaID from Media where LanguageID = " + AppUtils.getCurrentCourseId(context) + " and TypeID = 5 and InfoN1 = 1" +
                ")) " +
                "and MediaID not in (" + excludeId + ")" +
                " order by random() Limit " + count;

        ArrayList<PhonemeItem> items = new ArrayList<>();
        Cursor c = DatabaseManager.getInstance(context).query(query);

        if (c != null) {
            // On an empty result, moveToFirst leaves the cursor past the end, so the loop body
            // does not run.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // The letter comes from AppUtils.parseLetter on InfoS1, and the alternate letter
                // is the first character of InfoS2, or ' ' when InfoS2 is empty.
                items.add(new PhonemeItem(
                        c.getInt(0),
                        c.getString(1),
                        AppUtils.parseLetter(c.getString(1)),
                        !c.getString(2).isEmpty() ? c.getString(2).charAt(0) : ' ',
                        c.getString(3),
                        c.getString(4),
                        c.getInt(5)
                ));

                c.moveToNext();
            }

            c.close();
        }

        Collections.shuffle(items);
        return items;
    }

    /**
     * Picks up to count random siblings of item (same ParentMediaID, current course, not item
     * itself) whose letters differ from the item's, and builds them the same way as
     * loadRandomExcluding.
     */
    public ArrayList<PhonemeItem> loadSimilarItems(Context context, PhonemeItem item, int count) {
        ArrayList<PhonemeItem> items = new ArrayList<>();
        ProgressDatabaseHelper db = DatabaseManager.getInstance(context);
        String exclude = "";

        // A space letter means "no letter", so no clause is added for it. Otherwise rows sharing
        // the item's InfoS1 or InfoS2 letter are dropped.
        exclude += item.getLetter() != ' ' ? " And InfoS1 != '" + item.getLetter() + "'" : "";
        exclude += item.getAltLetter() != ' ' ? " And InfoS2 != '" + item.getAltLetter() + "'" : "";

        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where " +
                "parentMediaID " +
                "in " +
                "(" +
                "Select parentMediaID from Media where MediaID = " + item.getId() +
                ") " +
                "and MediaID != " + item.getId() + " and languageID = " + AppUtils.getCurrentCourseId(context) + exclude +
                " order by random() " +
                "Limit " + count;

        Cursor cursor = db.query(query);

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                PhonemeItem phonemeItem = new PhonemeItem(
                        cursor.getInt(0),
                        cursor.getString(1),
                        AppUtils.parseLetter(cursor.getString(1)),
                        !cursor.getString(2).isEmpty() ? cursor.getString(2).charAt(0) : ' ',
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5)
                );
                items.add(phonemeItem);

                cursor.moveToNext();
            }
            cursor.close();
        }

        Collections.shuffle(items);
        return items;
    }

    /**
     * Finds a substitute word for a formula containing "(sp", trying three queries that get
     * broader in turn. It returns {MediaID, InfoS1} of the first random match, or null when all
     * three come back empty.
     */
    public String[] findFallbackWord(Context context, int parentMediaId, String wordName, int formulaId, String formula, String phoneme) {
        String[] data = new String[2];

        //Find the biggest sp part of word and create query parameters
        int spIndex = formula.indexOf("(sp");
        // Walks back from "(sp" to the nearest '+' to find where that part of the formula starts;
        // reaching index 0 means the part starts at the beginning.
        int endIndexWrite = spIndex;
        int partStart;
        while (true) {
            if (spIndex <= 0) {
                spIndex = 0;
                partStart = 0;
                break;
            }
            if (formula.charAt(spIndex) == '+') {
                partStart = spIndex + 1;
                break;
            }
            --spIndex;
        }

        // For "b+ar(sp)": "(sp" is at 4 and '+' is at 1, so spPartBiggest is "ar(sp" and
        // spPartWithPlus is "+ar(sp". For "ar(sp)" both start at 0, and the plus is added below.
        String spPartBiggest = formula.substring(partStart, endIndexWrite + 3);
        String spPartWithPlus = formula.substring(spIndex, endIndexWrite + 3);

        //If the first symbol in found part is not "+" - add "+" at the start
        if (spPartWithPlus.charAt(0) != '+') {
            spPartWithPlus = "+" + spPartWithPlus;
        }

        // Stage 1 looks for words without the phoneme in InfoS3 and different from wordName. Their
        // formula must sit under a TypeID 9 group other than the phoneme and must start with the
        // sp part or contain it after a '+'.
        String query_1 = "Select MediaID, InfoS1, InfoS2, InfoS3" +
                " from Media where TypeID = 14" +
                " and InfoS3 NOT LIKE '%" + phoneme + "%'" +
                " and (InfoS1 != '" + wordName + "'" +
                " and ParentMediaID in (Select MediaID from Media" +
                " where ParentMediaID in (Select MediaID from Media where TypeID = 9" +
                " and InfoS1 != '" + phoneme + "' and LanguageID = " + AppUtils.getCurrentCourseId(context) + ")" +
                " and (InfoS1 LIKE '" + spPartBiggest + "%'" +
                " or InfoS1 LIKE '%" + spPartWithPlus + "%')))" +
                " order by Random()";

        // Stores the query text in a Crashlytics custom key. The same key is overwritten at each
        // stage, so a crash report shows the last query that ran.
        FirebaseCrashlytics.getInstance().setCustomKey("frewfrewfe","query_1: "+query_1);

        ProgressDatabaseHelper db = DatabaseManager.getInstance(context);
        Cursor cursor = db.query(query_1);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    data[0] = cursor.getString(0);
                    data[1] = cursor.getString(1);

                    // The spGet key records which stage (1, 2 or 3) supplied the word, along with
                    // its InfoS2 and InfoS3.
                    FirebaseCrashlytics.getInstance().setCustomKey("spGet","1: phoneme: "+ phoneme + " formula: " + formula + " wordF:  formuleID: "+ formulaId +" topicID: "+ parentMediaId+ cursor.getString(2) + " pron: "+cursor.getString(3));
                    cursor.close();

                    return data;
                }
            } else {
                // Runs only when stage 1 found nothing. It repeats the backward scan to get the
                // text between the '+' and "(sp".
                spIndex = formula.indexOf("(sp");
                endIndexWrite = spIndex;
                while (true) {
                    if (spIndex <= 0) {
                        spIndex = 0;
                        break;
                    }
                    if (formula.charAt(spIndex) == '+') {
                        break;
                    }
                    --spIndex;
                }

                // For "b+ar(sp)" this takes "+ar", and the leading '+' is stripped to give "ar".
                String temp = formula.substring(spIndex, endIndexWrite);
                if (temp.charAt(0) == '+') {
                    temp = temp.substring(1);
                }

                // Stage 2 matches any course word containing that text, drops names already used
                // under the phoneme's own formulas, and groups by InfoS1 so each word text appears
                // once.
                String query_2 = "SELECT MediaID, InfoS1, InfoS2, InfoS3 " +
                        "FROM Media " +
                        "WHERE TypeID = 14 " +
                        "and LanguageID = " + AppUtils.getCurrentCourseId(context) + " " +
                        "and InfoS1 LIKE '%" + temp + "%' " +
                        "AND InfoS3 NOT LIKE '%" + phoneme + "%'  AND InfoS1 NOT IN (" +
                        "SELECT InfoS1 " +
                        "FROM Media " +
                        "WHERE ParentMediaID IN (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where InfoS1 = '" + phoneme + "')))  " +
                        "GROUP BY InfoS1 " +
                        "order by random()";

                FirebaseCrashlytics.getInstance().setCustomKey("frewfrewfe","query_2: "+query_2);

                Cursor secondCursor = db.query(query_2);

                if (secondCursor != null) {
                    if (secondCursor.getCount() > 0) {
                        secondCursor.moveToFirst();
                        if (!secondCursor.isAfterLast()) {
                            data[0] = secondCursor.getString(0);
                            data[1] = secondCursor.getString(1);

                            FirebaseCrashlytics.getInstance().setCustomKey("spGet","2: phoneme: "+ phoneme + " formula: " + formula + " wordF:  formuleID: "+ formulaId +" topicID: "+ parentMediaId+ secondCursor.getString(2) + " pron: "+secondCursor.getString(3));
                            secondCursor.close();
                            cursor.close();

                            return data;
                        }
                    } else {
                        // Stage 3 drops the sp requirement: any word outside this formula, other
                        // than wordName and without the phoneme, under another TypeID 9 group.
                        String query_3 = "Select MediaID, InfoS1, InfoS2, InfoS3 from Media where TypeID = 14" +
                                " and InfoS3 NOT LIKE '%" + phoneme + "%' and ParentMediaID != " + formulaId + " and InfoS1 != '" + wordName + "' and ParentMediaID in (Select MediaID from Media" +
                                " where ParentMediaID in (Select MediaID from Media where TypeID = 9" +
                                " and InfoS1 != '" + phoneme + "' and LanguageID = " + AppUtils.getCurrentCourseId(context) + ")) order by random()";

                        FirebaseCrashlytics.getInstance().setCustomKey("frewfrewfe","query_3: "+query_3);

                        Cursor thirdCursor = db.query(query_3);
                        if (thirdCursor != null) {
                            if (thirdCursor.getCount() > 0) {
                                thirdCursor.moveToFirst();
                                if (!thirdCursor.isAfterLast()) {
                                    data[0] = thirdCursor.getString(0);
                                    data[1] = thirdCursor.getString(1);

                                    FirebaseCrashlytics.getInstance().setCustomKey("spGet","3: phoneme: "+ phoneme + " formula: " + formula + " wordF:  formuleID: "+ formulaId +" topicID: "+ parentMediaId+ thirdCursor.getString(2) + " pron: "+thirdCursor.getString(3));
                                    thirdCursor.close();
                                    secondCursor.close();
                                    cursor.close();

                                    return data;
                                }
                            }
                            thirdCursor.close();
                        }
                    }

                    secondCursor.close();
                }
            }
            cursor.close();
        }

        // Reached when the first cursor is null or every stage returned no rows.
        return null;
    }

    /**
     * Fills a phoneme card. Each view lookup is null-checked, so layouts without some of these
     * views are still accepted.
     */
    public void bindPhonemeView(Context context, View view, PhonemeItem item) {
        if (context == null || view == null || item == null) {
            return;
        }

        TextView phonemeTxt = view.findViewById(R.id.phonemeTxt);
        View letterBorderContent = view.findViewById(R.id.letterContainer);
        LinearLayout lengthHeaderContainer = view.findViewById(R.id.letter_type_container);
        TextView lengthTxt = view.findViewById(R.id.typeTxt);
        TextView lengthTypeTxt = view.findViewById(R.id.typeNameTxt);

        if (phonemeTxt != null) {
            // Shows the phoneme between slashes, for example "/a/", or clears the text when there
            // is no phoneme.
            String firstLetter = (item.getPhoneme() != null && !item.getPhoneme().isEmpty()) ? "/" + item.getPhoneme() + "/" : "";
            phonemeTxt.setText(firstLetter);
        }

        // Only hides the container; nothing here makes it visible again.
        if (letterBorderContent != null && (item.getPhoneme() == null || item.getPhoneme().isEmpty())) {
            letterBorderContent.setVisibility(View.GONE);
        }

        if (lengthTxt != null && lengthTypeTxt != null) {
            String shortTitle = "[" + AppUtils.getLocalizedText(context, "InfoShort", 56) + "]";
            String longTitle = "[" + AppUtils.getLocalizedText(context, "InfoShort", 55) + "]";
            String shortTitleFull = AppUtils.getLocalizedText(context, "Info", 56);
            String longTitleFull = AppUtils.getLocalizedText(context, "Info", 55);

            // "vowel" uses localized entry 56 and "cons" uses entry 55, as a bracketed short label
            // plus a full label. Any other type hides the header, but only when both text views
            // exist.
            if (item.getType().trim().equals("vowel")) {
                lengthTxt.setText(shortTitle);
                lengthTypeTxt.setText(shortTitleFull);
            } else if (item.getType().trim().equals("cons")) {
                lengthTxt.setText(longTitle);
                lengthTypeTxt.setText(longTitleFull);
            } else {
                if (lengthHeaderContainer != null) {
                    lengthHeaderContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null when the file is missing or when reading or parsing throws, so callers treat
     * both cases as "no data".
     */
    public final JSONObject readJson(File file) {
        JSONObject object = null;
        if (file.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                // Sizes the buffer from available() and decodes it with a single read as UTF-8
                // text.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                object = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                ex.printStackTrace();
                ex.getMessage();
            }
        }
        return object;
    }
}
