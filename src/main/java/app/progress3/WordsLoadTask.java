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
 * Builds the pairs of a matching game (209 words, 304 phrases): one Note per word, its position
 * the word's place in the list, its title the native text and its body the course text. Small
 * lists are read at once with getAllWords; large ones in the background, handed to the listener
 * as a Group.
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
        ArrayList<Note> notes = new ArrayList<>();
        if (contextRef.get() == null || words == null) {
            return notes;
        }
        int appType = gameId == 304 ? 3 : 2;
        GameListLoader loader = new GameListLoader(contextRef.get(), gameType, learnLanguageId, nativeLanguageId, settings);
        for (WordItem word : words) {
            if (isCancelled()) {
                break;
            }
            QuestionRecord record = loader.loadPresentation(appType, word.getWordId());
            if (record.nativeWord != null && record.getText() != null) {
                notes.add(new Note(notes.size(), record.nativeWord, record.getText(), false, notes.size()));
            }
        }
        return notes;
    }

    @Override
    public Group doInBackground(Integer... circleId) {
        return new Group(getAllWords(), new ArrayList<Option>());
    }

    @Override
    public void onPostExecute(Group group) {
        if (listener != null) {
            listener.onLoaded(group);
        }
    }
}
