/*
 * Drives an Android SpeechRecognizer session for one free-form utterance in the configured
 * language and returns the top match with listed words partly masked. startListening creates the
 * recognizer with this object as its RecognitionListener. The busy flag is set at start and
 * cleared by the first result or error, so each session delivers at most one result. Callbacks
 * reach a single SpeechCallback through the lazily created holder, and Crashlytics custom keys
 * record the last stage reached.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class SpeechRecognizerHelper implements RecognitionListener {
    public SpeechRecognizer recognizer;
    public SpeechListenerHolder holder;
    /**
     * True while a session awaits its result; stopListening does not reset it.
     */
    public boolean busy;
    public String language = "en";
    public int maxResults = 1;
    /**
     * Loaded on the first startListening and reused afterwards.
     */
    public ArrayList<String> wordsToMask;

    public interface SpeechCallback {
        void onReady();

        void onResult(String result);

        void onStop2();

        void onRecognitionError(int code);
    }

    public boolean isAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public void startListening(Context context) {
        FirebaseCrashlytics.getInstance().setCustomKey("sdfjifrekuvhbrke", "call open speech");

        if (wordsToMask == null) {
            wordsToMask = AppUtils.getMaskWords(context);
        }


        if (recognizer == null) {
            busy = true;
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

            recognizer.setRecognitionListener(this);
            recognizer.startListening(intent);
        } else {
            // An existing recognizer is destroyed, and a new session starts only when busy is
            // false, i.e. the previous session already delivered; a call during a live session
            // only stops it.
            stopListening(context);

            if (!busy) {
                startListening(context);
            }
        }
    }

    public void stopListening(Context context) {
        try {
            // The recognizer is destroyed only while recognition is available, but the field is
            // cleared and onStop2 fires either way.
            if (recognizer != null && SpeechRecognizer.isRecognitionAvailable(context)) {
                recognizer.destroy();
            }
        } catch (IllegalArgumentException e) {

        }

        recognizer = null;

        if (holder != null && holder.listener != null) {
            holder.listener.onStop2();
        }
    }

    /**
     * Only the first listed word found in the input is masked, keeping its first letter and
     * starring the rest: with "bad" listed, "so bad" becomes "so b**". A null list or an empty
     * word throws inside the try, and the input comes back unchanged.
     */
    public final String maskWords(String input) {
        try {
            for (String suspectWord : wordsToMask) {
                if (suspectWord.equalsIgnoreCase(input) || input.contains(suspectWord)) {
                    input = input.replace(suspectWord, suspectWord.substring(0, 1) + suspectWord.substring(1).replaceAll(".","*"));
                    break;
                }
            }
        } catch (Exception ignored) {

        }
        return input;
    }

    /*********** Interface *********/

    public final SpeechListenerHolder getOrCreateHolder() {
        if (holder != null) {
            return holder;
        }

        holder = new SpeechListenerHolder();
        return holder;
    }

    /**
     * Language and result count are read only when startListening builds the next recognizer
     * intent.
     */
    public void setLanguage(String lan) {
        this.language = lan;
    }

    public void setMaxResults(int results) {
        this.maxResults = results;
    }

    public void setCallback(SpeechCallback listener) {
        getOrCreateHolder().listener = listener;
    }

    /************ Default ********/

    @Override
    public void onReadyForSpeech(Bundle params) {
        FirebaseCrashlytics.getInstance().setCustomKey("sdfjifrekuvhbrke", "onReadyForSpeech");

        if (holder != null && holder.listener != null) {
            holder.listener.onReady();
        }
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        FirebaseCrashlytics.getInstance().setCustomKey("sdfjifrekuvhbrke", "onError");
        // Clearing busy here means any later onResults for this session is ignored.
        busy = false;

        if (holder != null && holder.listener != null) {
            holder.listener.onRecognitionError(error);
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Results arriving when busy is already false are dropped.
        if (busy) {
            busy = false;
            if (holder != null && holder.listener != null) {
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first match is used; a missing or empty one is passed on as null.
                if (matches != null && matches.size() > 0 && !matches.get(0).isEmpty()) {
                    String maskedResult = maskWords(matches.get(0));

                    FirebaseCrashlytics.getInstance().setCustomKey("sdfjifrekuvhbrke", "onResults: " + maskedResult);

                    holder.listener.onResult(maskedResult);

                } else {
                    holder.listener.onResult(null);
                }
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    public static class SpeechListenerHolder {
        public SpeechCallback listener;
    }
}
