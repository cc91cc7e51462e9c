package app.quiz;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import app.database.LanguageDatabase;
import app.model.QuestionRecord;
import app.util.AppUtils;

/**
 * The blank of a fill-in-the-blank question: the longest word of the item's text, found between
 * getStartWord and getEndWord. The letter grid holds the word's letters still to write (from the
 * current position) and up to three other letters of the course's alphabet, in an order that stays
 * the same for a position.
 */
public class WriteWordHelper {

    public static final int EXTRA_LETTERS = 3;

    public final Context context;
    public String text = "";
    public String word = "";
    public int startWord, endWord, position;
    public ArrayList<String> restLetters = new ArrayList<>();

    public WriteWordHelper(Context context) {
        this.context = context;
    }

    public void setItem(QuestionRecord item) {
        text = item.getText() != null ? item.getText() : "";
        startWord = 0;
        endWord = 0;
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean letter = i < text.length() && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '\'');
            if (letter && start == -1) {
                start = i;
            } else if (!letter && start != -1) {
                if (i - start > endWord - startWord) {
                    startWord = start;
                    endWord = i;
                }
                start = -1;
            }
        }
        word = text.substring(startWord, endWord);
        position = 0;
        restLetters = loadRestLetters();
    }

    public final ArrayList<String> loadRestLetters() {
        ArrayList<String> rest = new ArrayList<>();
        Cursor cursor = LanguageDatabase.getInstance(context).query("Select LowCase from Languages where LanguageID = ?",
                new String[]{String.valueOf(AppUtils.getCurrentCourseId(context))});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String alphabet = cursor.getString(0) != null ? cursor.getString(0) : "";
                ArrayList<String> candidates = new ArrayList<>();
                for (int i = 0; i < alphabet.length(); i++) {
                    String letter = String.valueOf(alphabet.charAt(i));
                    if (word.toLowerCase(Locale.getDefault()).indexOf(alphabet.charAt(i)) < 0) {
                        candidates.add(letter);
                    }
                }
                Collections.shuffle(candidates);
                rest.addAll(candidates.subList(0, Math.min(EXTRA_LETTERS, candidates.size())));
            }
            cursor.close();
        }
        return rest;
    }

    public int getStartWord() {
        return startWord;
    }

    public int getEndWord() {
        return endWord;
    }

    public String getWord() {
        return word;
    }

    public ArrayList<String> getRestLetters() {
        return restLetters;
    }

    /**
     * position is the number of the word's characters already written.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public ArrayList<String> getLetters() {
        ArrayList<String> letters = new ArrayList<>();
        for (int i = position; i < word.length(); i++) {
            if (word.charAt(i) != '\'') {
                letters.add(String.valueOf(word.charAt(i)));
            }
        }
        letters.addAll(restLetters);
        Collections.shuffle(letters, new Random(word.hashCode() * 31L + position));
        return letters;
    }

    /**
     * How many characters of the typed input continue the word after writeIndex (case ignored),
     * or -1 when its first character does not; 0 for no input.
     */
    public int matchInput(CharSequence input, int writeIndex) {
        if (input == null || input.length() == 0) {
            return 0;
        }
        int matched = 0;
        while (matched < input.length() && writeIndex + 1 + matched < word.length()
                && Character.toLowerCase(input.charAt(matched)) == Character.toLowerCase(word.charAt(writeIndex + 1 + matched))) {
            matched++;
        }
        if (matched == 0) {
            return -1;
        }
        position = writeIndex + 1 + matched;
        return matched;
    }

    /**
     * The item's text with the blank's written characters and a low line for each one still
     * missing: '\u2017', as AppUtils.formatText, which the display goes through, shows '_' as a space.
     */
    public String buildDisplayText(QuestionRecord item, int writeIndex, int startWord, int endWord) {
        String itemText = item.getText() != null ? item.getText() : text;
        StringBuilder display = new StringBuilder(itemText.substring(0, startWord));
        for (int i = startWord; i < endWord; i++) {
            display.append(i - startWord <= writeIndex ? itemText.charAt(i) : '\u2017');
        }
        return display.append(itemText.substring(endWord)).toString();
    }

    /**
     * Where the next character of the blank sits in the letter grid; -1 when there is none or the
     * system keyboard (type 1) is used.
     */
    public int findNextLetterPosition(QuestionRecord item, int writeIndex, int startWord, int keyboardType) {
        if (keyboardType == 1 || writeIndex + 1 >= word.length()) {
            return -1;
        }
        setPosition(writeIndex + 1);
        ArrayList<String> letters = getLetters();
        char next = Character.toLowerCase(word.charAt(writeIndex + 1));
        for (int i = 0; i < letters.size(); i++) {
            if (Character.toLowerCase(letters.get(i).charAt(0)) == next) {
                return i;
            }
        }
        return -1;
    }
}
