package app.progress3;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.model.QuestionRecord;
import app.model.WordItem;
import app.progress2.Group;
import app.progress2.Note;
import app.progress2.Option;
import app.progress2.Settings2;

/**
 * Reads the texts of an app's words (gameId 2 words, 3 phrases) for the matching game (one Note
 * per word: position its place in the list, title the native text, body the course text) and for
 * the word list (one Option per word). Small lists are read at once, large ones in the
 * background and handed to the listener as a Group.
 */
public class WordsLoadTask extends AsyncTask<Integer, Void, Group> {

    public interface Listener {
        void onLoaded(Group groupHolder);
    }

    public final WeakReference<Context> contextRef;
    public final int gameId, gameType, learnLanguageId, nativeLanguageId, topicId, subtopicId;
    public final Settings2 settings;
    public final ArrayList<WordItem> words;
    public Listener listener;
    public ArrayList<Note> notes;
    public ArrayList<Option> options;

    public WordsLoadTask(Context context, int gameId, int gameType, int learnLanguageId, int nativeLanguageId, int topicId, int subtopicId, Settings2 settings, ArrayList<WordItem> words) {
        this.contextRef = new WeakReference<>(context);
        this.gameId = gameId;
        this.gameType = gameType;
        this.learnLanguageId = learnLanguageId;
        this.nativeLanguageId = nativeLanguageId;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.settings = settings;
        this.words = words;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Words whose texts are missing are left out.
     */
    public ArrayList<Note> getAllWords() {
        load();
        return notes;
    }

    /**
     * The same words as list rows: rank the place, title the course text, description the native
     * text.
     */
    public ArrayList<Option> getDataList() {
        load();
        return options;
    }

    public final void load() {
        if (notes != null) {
            return;
        }
        notes = new ArrayList<>();
        options = new ArrayList<>();
        if (contextRef.get() == null || words == null) {
            return;
        }
        int appType = gameId >= 100 ? gameId / 100 : gameId;
        GameListLoader loader = new GameListLoader(contextRef.get(), gameType, learnLanguageId, nativeLanguageId, settings);
        for (WordItem word : words) {
            if (isCancelled()) {
                break;
            }
            QuestionRecord record = loader.loadPresentation(appType, word.getWordId());
            if (record.nativeWord != null && record.getText() != null) {
                // The note's position is the item's id: the match game finds notes by it and
                // records its answers under it.
                notes.add(new Note(word.getWordId(), record.nativeWord, record.getText(), false, notes.size()));
                options.add(new Option(options.size(), record.getText(), record.nativeWord, null, false));
            }
        }
    }

    @Override
    public Group doInBackground(Integer... circleId) {
        load();
        return new Group(notes, options);
    }

    @Override
    public void onPostExecute(Group group) {
        if (listener != null) {
            listener.onLoaded(group);
        }
    }
}
