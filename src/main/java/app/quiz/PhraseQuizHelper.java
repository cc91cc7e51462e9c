/*
 * Builds the word or fragment choices for a phrase quiz and checks typed answers against them.
 * buildChoices loads text from the database and cuts it into tokens, by spaces or after each
 * punctuation mark or special character for languages without spaces. It may split tokens into
 * random chunks, then drops items that duplicate or resemble the answers. buildDisplayChoices and
 * buildDisplayWords turn the result into button labels, while containsSimilar and isSameText
 * compare text after normalizing it. Every lookup depends on the fields languageCode and context,
 * which this class does not declare.
 */
package app.quiz;

import android.content.Context;
import android.database.Cursor;

import app.database.DatabaseManager;
import app.database.ProgressDatabaseHelper;
import app.model.QuestionRecord;
import app.util.AppUtils;
import app.util.GameSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class PhraseQuizHelper extends QuizBase {


    public PhraseQuizHelper(Context c) {
        super(c);
    }


    /**
     * Keeps only characters that isAllowedChar accepts, so "a,b." becomes "ab" when comma and
     * period are excluded; the exclusion list is rebuilt for every character.
     */
    public String stripExcluded(String str) {
        String x = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (isAllowedChar(c)) {
                x += Character.toString(c);
            }
        }
        return x;
    }


    public String[] buildChoices(String[] answers, int exerciseID, boolean isQuestion) {
        String phrase;

        // Exercise 11 passes 5 to loadPhrasesFromDb; any other ID passes 10 to loadWordsFromDb.
        if (exerciseID == 11) {
            phrase = loadPhrasesFromDb(5);
        } else {
            phrase = loadWordsFromDb(10);
        }
        ArrayList<String> excludeWords = getExcludedWords();


        String[] words;
        if (AppUtils.isSpaceSeparated(context, languageCode)) {
            words = phrase.split(" ");
        } else {
            // A '#' goes after every excluded string so each token ends at its punctuation:
            // "abc,def." becomes "abc,#def.#" and, after spaces are removed, splits into "abc,"
            // and "def.".
            for (String specialWord : excludeWords) {
                phrase = phrase.replace(specialWord, specialWord + '#');
            }
            words = phrase.replaceAll(" +", "").split("#");
        }
        // Drops blank tokens, including the empty first one from loadPhrasesFromDb's leading
        // space, and tokens that are only an excluded string.
        words = removeEmptyAndExcluded(words, excludeWords);

        // With a single token, or in question mode, tokens are replaced by random chunks of
        // themselves, and 3 to 5 shuffled chunks are kept, or all if there are fewer.
        if (words.length == 1 || isQuestion) {
            ArrayList<String> split = new ArrayList<String>();
            if (words.length > 1) {
                for (int i = 0; i < words.length; i++) {
                    split.addAll(splitIntoChunks(words[i]));
                }
            } else if (words.length == 1) {
                split = splitIntoChunks(words[0]);
            }

            Collections.shuffle(split, new Random());
            int count = (new Random()).nextInt(3) + 3; // rand between 3 and 5.
            int from;
            int to;
            if (split.size() < count) {
                from = 0;
                to = split.size();
            } else {
                from = 0;
                to = count;
            }

            split = new ArrayList<String>(split.subList(from, to));
            words = split.toArray(new String[split.size()]);
        }

        int counter = 0;
        if (answers != null && answers.length > 0) {
            counter = answers.length;
        }
        // Outside question mode the target is the answer count clamped to 3..7, so 0 answers give
        // 3 and 10 give 7; it is then capped at the number of items available.
        if (!isQuestion) {
            counter = (Math.max(3, counter));
            counter = (Math.min(7, counter));
        }

        ArrayList<String> select = new ArrayList<String>(Arrays.asList(words));
        Collections.shuffle(select, new Random());
        if (select.size() < counter) {
            counter = select.size();
        }

        int index = 0;
        HashSet<String> similarWords = collectSimilarWords(excludeWords, answers);
        ArrayList<String> finalList = new ArrayList<String>();
        // Question mode keeps every item unlike earlier picks and the answers, with no count
        // limit; otherwise items failing isExcludedChoice or resembling the similar-word set are
        // also skipped, and the loop stops after counter picks.
        for (int i = 0; i < select.size(); i++) {
            String current = select.get(i);
            if (isQuestion) {
                if (!containsSimilar(current, finalList) && !containsSimilar(current, new ArrayList<String>(Arrays.asList(answers)))) {
                    finalList.add(current);
                }
            } else {
                if (AppUtils.isExcludedChoice(current) || containsSimilar(current, new ArrayList<String>(Arrays.asList(answers))) || containsSimilar(current, new ArrayList<String>(similarWords)) || containsSimilar(current, finalList)) {
                    continue;
                }
                finalList.add(current);
                if (index == counter - 1)
                    break;
                index++;
            }
        }

        words = new String[finalList.size()];
        finalList.toArray(words);
        return words;
    }


    public String[] tokenizeQuestion(QuestionRecord record) {
        ArrayList<String> excludeWords = getExcludedWords();

        String[] words;
        // The spaced phrase is used unless it is null, blank or the literal "NULL"; the fallback
        // splits the raw phrase the same way buildChoices does.
        if (record.getSpacedPhrase() == null || record.getSpacedPhrase().trim().isEmpty() || record.getSpacedPhrase().equalsIgnoreCase("NULL")) {
            String phrase = record.getPhraseText();
            for (String specialWord : excludeWords) {
                phrase = phrase.replace(specialWord, specialWord + '#');
            }
            words = phrase.replaceAll(" +", "").split("#");
        } else {
            words = record.getSpacedPhrase().split(" ");
        }
        words = removeEmptyAndExcluded(words, excludeWords);
        return words;
    }


    // separate word for buttons to display
    public ArrayList<String> buildDisplayChoices(String[] answers, int exerciseID, boolean isQuestion) {
        ArrayList<String> answersNormalize = new ArrayList<String>();
        ArrayList<String> ignoreStrings = getExcludedWords();
        ArrayList<String> temp = normalizeAll(buildChoices(answers, exerciseID, isQuestion));
        for (int i = 0; i < temp.size(); i++) {
            String e = AppUtils.normalizePhrase(context, temp.get(i), languageCode);

            // Question mode drops blank items and wraps the rest in asterisk markers, which
            // isSameText strips before comparing; answer mode erases every excluded string
            // instead.
            if (isQuestion) {
                if (e.trim().isEmpty()) {
                    continue;
                }
                e = " * " + e + " * ";
            } else {
                for (String f : ignoreStrings) {
                    e = e.replace(f, "");
                }
            }
            answersNormalize.add(e);
        }
        return answersNormalize;
    }


    // separate word for buttons
    public ArrayList<String> buildDisplayWords(String[] words, boolean isQuestion) {
        ArrayList<String> answersNormalize = new ArrayList<String>();
        ArrayList<String> ignoreStrings = getExcludedWords();
        ArrayList<String> temp = normalizeAll(words);
        for (int i = 0; i < temp.size(); i++) {
            String e = AppUtils.formatPhrase(context, temp.get(i), languageCode);

            if (isQuestion) {
                // Unlike buildDisplayChoices, a lone token stays unmarked and is kept even if
                // blank.
                if (temp.size() > 1) {
                    if (e.trim().isEmpty()) {
                        continue;
                    }
                    e = " * " + e + " * ";
                }
            } else {
                for (String f : ignoreStrings) {
                    e = e.replace(f, "");
                }
            }

            answersNormalize.add(e);
        }
        return answersNormalize;
    }


    // parsing each string to subString
    public ArrayList<String> splitIntoChunks(String wordOrig) {
        String word = AppUtils.formatPhrase(context, wordOrig, languageCode);
        ArrayList<String> split = new ArrayList<String>();
        // Picks up to three distinct random cut points in [0, length), sorts them and brackets
        // them with 0 and length, skipping equal neighbours so no empty piece appears. For
        // "abcdefgh" with cuts {0, 2, 5} the bounds are [0, 0, 2, 5, 8], giving "ab", "cde",
        // "fgh". Words of three or fewer characters come back as single characters, and an empty
        // word gives an empty list.
        int indexCount = Math.min(3, word.length());

        HashSet<Integer> randomIndexes = new HashSet<Integer>();
        while (randomIndexes.size() < indexCount) {
            randomIndexes.add(((new Random()).nextInt(word.length())));
        }

        ArrayList<Integer> indexes = new ArrayList<Integer>(randomIndexes);
        Collections.sort(indexes);
        indexes.add(0, 0);
        indexes.add(word.length());

        for (int i = 0; i < indexes.size() - 1; i++) {
            if (indexes.get(i).equals(indexes.get(i + 1))) {
                continue;
            }

            String s = word.substring(indexes.get(i), indexes.get(i + 1));
            split.add(s);
        }

        return split;
    }


    // put normalised each word from array to ArrayList
    public ArrayList<String> normalizeAll(String[] array) {
        // Works on a copy so the caller's array keeps its original strings.
        String[] old = array.clone();
        for (int i = 0; i < old.length; i++) {
            old[i] = AppUtils.normalizeWord(old[i], languageCode);
        }

        return new ArrayList<String>(Arrays.asList(old));
    }


    // sql query to db for select several records.
    public String loadPhrasesFromDb(int counter) {
        // Returns an empty string when there is no cursor or no row; otherwise each row's first
        // column is appended after a space.
        String result = "";
        ArrayList<?> scores = GameSessionManager.getInstance(context).getItemIds(3, counter);

        String condition = "";
        for (int i = 0; i < scores.size(); i++) {
            condition += scores.get(i);
            if (i < scores.size() - 1) {
                condition += ",";
            }
        }

        String table = "Phrases_" + languageCode;
        // Space-separated languages read PhraseSpace and others read LanguageTranslation, matching
        // the split rule in buildChoices.
        String sql = "Select " + (AppUtils.isSpaceSeparated(context, languageCode) ? "PhraseSpace" : "LanguageTranslation") + " from " + table + ".PhraseTranslations where LanguageID = " + languageCode + " and PhraseID in (" + condition + ")";

        ProgressDatabaseHelper progressDatabaseHelper = DatabaseManager.getInstance(context);
        // The query names this table as the prefix of PhraseTranslations, so it is attached before
        // the query runs.
        progressDatabaseHelper.attachDatabase(context, table);
        Cursor c = progressDatabaseHelper.query(sql);
        if (c != null) {
            int recCount = c.getCount();
            if (recCount > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    result += " " + c.getString(0);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return result;
    }


    public ArrayList<String> getExcludedWords() {
        // A new list on every call, with punctuation marks first and then special characters.
        ArrayList<String> ignoreStrings = new ArrayList<String>();
        ignoreStrings.addAll(AppUtils.getPunctuationMarks(context, languageCode)); // here we added simbols to exclude in this exercise
        ignoreStrings.addAll(AppUtils.getSpecialCharacters(context, languageCode));
        return ignoreStrings;
    }


    public HashSet<String> collectSimilarWords(ArrayList<String> ignoreStrings, String[] answers) {
        HashSet<String> similarWords = new HashSet<String>();
        try {
            // The lookup runs only for more than one answer; an exception keeps whatever was
            // gathered before it.
            if (answers != null && answers.length > 1) {
                for (String e : answers) {
                    similarWords.addAll(AppUtils.getSimilarWords(context, e, languageCode));
                }
                similarWords.addAll(AppUtils.getSimilarPhrases(context, answers, ignoreStrings, languageCode));
            }
        } catch (Exception ignored) {
        }

        return similarWords;
    }


    public boolean containsSimilar(String seekWord, ArrayList<String> array) {
        try {
            // Both sides are trimmed and stripped of excluded characters, then matched ignoring
            // case; a null or empty list, or any exception, gives false.
            if (array != null && array.size() > 0) {
                seekWord = stripExcluded(seekWord.trim());

                for (int i = 0; i < array.size(); i++) {
                    String s = array.get(i);
                    s = stripExcluded(s.trim());
                    if (seekWord.equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }


    public boolean isSameText(String validText, String text, boolean isQuestion) {
        try {
            // Asterisks are removed only from validText in question mode, undoing
            // buildDisplayChoices' markers; any exception counts as a mismatch.
            text = AppUtils.normalizePhrase(context, text, languageCode);
            if (isQuestion) {
                validText = validText.replaceAll("\\*", "");
            }
            validText = AppUtils.normalizePhrase(context, validText, languageCode);
            return text.trim().equalsIgnoreCase(validText.trim());
        } catch (Exception e) {
            return false;
        }
    }


    public String[] removeEmptyAndExcluded(String[] words, ArrayList<String> ignoreStrings) {
        ArrayList<String> wordsList = new ArrayList<String>(Arrays.asList(words));

        Iterator<String> iterator = wordsList.iterator();
        while (iterator.hasNext()) {
            // Tokens are tested trimmed but kept as they were; only blank tokens or exact excluded
            // strings go, so "abc," stays.
            String next = iterator.next().trim();
            if (next.isEmpty() || next.equals(" ") || ignoreStrings.contains(next.trim())) {
                iterator.remove();
            }
        }

        words = new String[wordsList.size()];
        wordsList.toArray(words);

        return words;
    }


    public boolean isAllowedChar(Character c) {
        ArrayList<String> excludeList = new ArrayList<String>();
        excludeList.addAll(AppUtils.getSpecialCharacters(context, languageCode));
        excludeList.addAll(AppUtils.getPunctuationMarks(context, languageCode));

        for (String s : excludeList) {
            // Blank entries are skipped so they never exclude a space; only one-character entries
            // can match c.
            if (s.trim().length() > 0) {
                if (String.valueOf(c).equals(s)) {
                    return false;
                }
            }
        }
        return true;
    }
}
