/*
 * Shows one vocabulary word as a card: picture, learn word, parent word, grammar note and phoneme
 * line, with optional sound, mic and options buttons. onViewCreated loads or restores the word
 * record and the open-panel flags, sets up a SpeechRecognizerHelper with this fragment as its
 * callback, and then calls setupViews, which wires every view. A spoken result goes through
 * searchWord, which grades it with isAnswerCorrect, puts it at the front of speechHistory and
 * shows that history in the same RecyclerView the phoneme panel uses. Commands from other screens
 * arrive as ItemEvent messages on EventBus, and each fragment acts only on those carrying its own
 * word id.
 */
package app.vocabulary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.speechMicView;
import com.norvotix.widgets.textview.TextViewCustom;

import adapters.PhonemesAdapter;
import app.game.circle.GameCircleListener;
import compat.DrawableLoader;
import app.database.LanguageDatabase;
import dialogs.InfoDialog;
import dialogs.MessageDialog;
import app.events.ReloadEvent;
import app.progress3.GameListLoader;
import media.MediaAssets;
import app.events.GameEvent;
import app.events.ItemEvent;
import app.model.QuestionRecord;
import app.model.WordItem;
import app.endgame.PopupMenuFragment;
import app.progress2.Settings2;
import speech.IpaCandidate;
import speech.SpeechAttempt;
import speech.SpeechHistory;
import text.StringDistance;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.DeviceChecker;
import app.util.SpeechRecognizerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VocabularyItemFragment extends Fragment implements
        SpeechRecognizerHelper.SpeechCallback {

    /**
     * Host activity, set in onViewCreated; callbacks cast it to AbstractActivity, so the host must
     * be one.
     */
    public Context context;
    /**
     * The word this card shows; its id filters incoming events, keys the saved panel flags and is
     * the permission request code.
     */
    public QuestionRecord wordDescription;
    /**
     * The same host object cast to wpActivity; it receives game results and circle dismissal and
     * supplies phonemeMode.
     */
    public GameCircleListener wordListener;
    public Settings2 settings;
    /**
     * The parent word and learn word views; setWordText draws a highlight behind one of them and
     * clearLearnSpan or clearParentSpan clears the other one's compound drawables.
     */
    public TextViewCustom parentWordView, learnWordView;
    /**
     * Panel that holds phonemeList, shared by the phoneme breakdown and the speech history; it
     * starts GONE and is toggled between VISIBLE and INVISIBLE.
     */
    public RelativeLayout phonemeContainer;
    public RecyclerView phonemeList;
    /**
     * Close button inside the panel; each time the panel opens it gets a fresh listener for the
     * current mode.
     */
    public LinearLayout closeSpeechLayout;
    /**
     * Set only for landscape on a device whose tablete integer is 0; elsewhere they stay null, and
     * updateSoundButtons checks for that.
     */
    public View normalSoundButton, slowSoundButton, micButton;
    /**
     * Spoken attempts for this word, newest first; it is null until the first attempt or a
     * restore.
     */
    public ArrayList<SpeechAttempt> speechHistory;
    public ImageViewer imageViewer;
    public View rootView;
    /**
     * A wordIndex of 0 makes setupViews play the image animation; an appId of 2 selects game id
     * 201 and exact answer matching, any other value selects 301 and distance matching.
     */
    public int wordIndex, appId, gameType;
    /**
     * Read from wordListener.getGameIdAt(appId); 0 hides the phoneme line and only 3 lets
     * showPhonemePanel open.
     */
    public Integer phonemeMode;
    public SpeechRecognizerHelper speechRecognizer;
    /**
     * When true, the options button and the three sound and mic buttons are hidden and get no
     * listeners.
     */
    public boolean handsFreeEnabled;
    public ConstraintLayout wordContainer;


    /**
     * Open-panel flags; the phoneme and speech-list flags are saved per word id, and the first
     * layout pass reopens whichever one is set.
     */
    public boolean phonemeOpened = false;
    public boolean moreInfoOpened = false;
    public boolean speechListOpened = false;
    /**
     * Stops a second no-connection dialog from stacking while one is shown; the dialog's dismiss
     * listener clears it.
     */
    public boolean internetDialogShown = false;
    /**
     * Set in onDestroyView and cleared in onViewCreated; showSpeechContainer does nothing while it
     * is set, and hideSpeechContainer only posts its event.
     */
    public boolean destroyed;

    /**
     * The recognizer is ready, so the listening overlay is faded in.
     */
    @Override
    public void onReady() {
        showSpeechContainer();
    }

    /**
     * A non-null result is graded and added to the history before the overlay closes. A null
     * result posts ItemEvent type 1 with false, the same event onStop2 and onRecognitionError
     * post, to undo the type 1 true that showSpeechContainer sent.
     */
    @Override
    public void onResult(String text) {
        if (text != null) {
            searchWord(text);
            hideSpeechContainer();
        } else {
            EventBus.getDefault().post(new ItemEvent(1, false));
            hideSpeechContainer();
        }
    }

    @Override
    public void onStop2() {
        EventBus.getDefault().post(new ItemEvent(1, false));
        hideSpeechContainer();
    }

    @Override
    public void onRecognitionError(int errorCode) {
        EventBus.getDefault().post(new ItemEvent(1, false));
        hideSpeechContainer();
    }

    /**
     * Requires a connection type other than 0 and an available recognizer before it starts
     * listening. With no connection it shows one info dialog. With no recognizer it offers to open
     * the speech app's store page through a market URI, falls back to a web store URL when no
     * activity handles that, and ignores a failure there too.
     */
    public final void checkSpeechRecognizer(Context context) {
        if (AppUtils.getConnectionType(context) != 0) {
            if (speechRecognizer.isAvailable(this.context)) {
                speechRecognizer.startListening(this.context);
                // Listening starts first, and only then is the host told the circle is dismissed.
                wordListener.onCircleDismissed();
            } else {
                MessageDialog messageDialog = new MessageDialog(this.context);
                messageDialog.setListeners(new MessageDialog.ButtonListener() {
                    @Override
                    public boolean onRightClick() {
                        try {
                            VocabularyItemFragment.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                        } catch (ActivityNotFoundException anfe) {
                            try {
                                VocabularyItemFragment.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                            } catch (Exception ignored) {
                            }
                        }
                        // Both dialog buttons return false, leaving dismissal to MessageDialog's
                        // own handling.
                        return false;
                    }

                    @Override
                    public boolean onLeftClick() {
                        return false;
                    }
                });
                messageDialog.showSimple(getResources().getString(R.string.dialog_speech_recognizer_not_available_title), getResources().getString(R.string.dialog_speech_recognizer_not_available_message), getResources().getString(R.string.dialog_speech_recognizer_not_available_canclell_btn), getResources().getString(R.string.dialog_speech_recognizer_not_available_install_btn), true);
            }
        } else if (!internetDialogShown) { // show the internet dialog only while none is open
            internetDialogShown = true;
            InfoDialog infoDialog = new InfoDialog();
            infoDialog.setListener(new InfoDialog.InfoListener() {
                @Override
                public void onDismiss() {
                    internetDialogShown = false;
                }
            });
            infoDialog.showInfo(context, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
        }
    }

    /**
     * Posts ItemEvent type 3 with false even after the view is destroyed, so listeners still hear
     * that speech ended. The fade only runs if the overlay is VISIBLE, which keeps a second call
     * from fading an overlay that is already hidden.
     */
    public final void hideSpeechContainer() {
        EventBus.getDefault().post(new ItemEvent(3, false));
        if (!destroyed) {
            RelativeLayout container = null;

            if (rootView != null) {
                container = rootView.findViewById(R.id.speechContainer);
            }
            if (container != null && container.getVisibility() == View.VISIBLE) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(300);
                container.startAnimation(alphaAnimation);
                // The sound buttons are enabled again as soon as the fade starts, not when it
                // ends.
                updateSoundButtons(1);
                final RelativeLayout finalContainer = container;
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only when the fade ends, so the overlay stays drawn while it
                        // fades out over 300 ms.
                        finalContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Compares the spoken text with the word after trimming and stripping the characters in the
     * regex class from both sides. For appId 2, matching ignores case and accepts the bare word,
     * prefix plus word, or prefix plus word plus suffix. Any other appId uses
     * StringDistance.distance on lowercased text against a limit of round(answer length × 0.1). A
     * 4-character answer gives round(0.4) = 0, so it must match exactly; a 15-character answer
     * gives round(1.5) = 2.
     */
    public final boolean isAnswerCorrect(String userAnswer) {
        if (userAnswer == null || userAnswer.isEmpty()) {
            return false;
        }
        String userText = wordDescription.getText().trim();
        userText = userText.replaceAll("[!?,'-.]", "");
        if (appId == 2) {
            String userAsnwerForSearch = userAnswer.trim();
            userAsnwerForSearch = userAsnwerForSearch.replaceAll("[!?,'-.]", "");
            if (userText.equalsIgnoreCase(userAsnwerForSearch))
                return true;
            if ((wordDescription.getPrefix() + userText).equalsIgnoreCase(userAsnwerForSearch))
                return true;
            return (wordDescription.getPrefix() + userText + wordDescription.getSuffix()).equalsIgnoreCase(userAsnwerForSearch);
        } else {
            // accept up to 10% differing characters
            int diff = StringDistance.distance(userAnswer.toLowerCase(), userText.toLowerCase());
            int avg = Math.round(userAnswer.length() * 0.1f);
            return diff <= avg;
        }
    }

    /**
     * Splits on every comma with no trimming. Inner empty pieces are kept and only a trailing
     * empty piece is dropped, so "a,,b" gives [a, , b], "a,b," gives [a, b], ",a" gives [, a] and
     * "" gives an empty list.
     */
    public final ArrayList<String> splitByComma(@NonNull String value) {
        ArrayList<String> result = new ArrayList<>();

        String val = "";
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != ',')
                val += value.charAt(i);
            else {
                result.add(val);
                val = "";
            }
        }
        if (!val.isEmpty())
            result.add(val);
        return result;
    }

    /**
     * For each non-space character, queries the IPA rows whose IPA column contains it, longest IPA
     * first. Each row's comma list is split, and every entry equal to that character, ignoring
     * case, becomes a candidate with the row's IPAID. A space adds null as a word separator, so
     * "ab c" yields a's candidates, b's candidates, null, then c's candidates. A character with no
     * matching entry adds nothing.
     */
    public final ArrayList<IpaCandidate> findIpaCandidates(String userText) {
        ArrayList<IpaCandidate> ipaCandidate = new ArrayList<>();
        LanguageDatabase db = LanguageDatabase.getInstance(getActivity());
        String query;
        Cursor cursor;
        for (int i = 0; i < userText.length(); i++) {
            if (userText.charAt(i) != ' ') {
                // The character is put inside a LIKE pattern with any double quote doubled, so a
                // quote cannot close the string literal.
                query = "Select IPAID, IPA from IPA where IPA Like (\"%" + String.valueOf(userText.charAt(i)).replace("\"", "\"\"") + "%\") order by LENGTH(IPA) DESC";

                cursor = db.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ArrayList<String> splitedIpa = splitByComma(cursor.getString(1));
                            for (int j = 0; j < splitedIpa.size(); j++) {
                                if (splitedIpa.get(j).equalsIgnoreCase(String.valueOf(userText.charAt(i)))) {
                                    ipaCandidate.add(new IpaCandidate(cursor.getInt(0), splitedIpa.get(j)));
                                }
                            }

                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            } else {
                ipaCandidate.add(null);
            }
        }
        // A trailing space would leave a null separator at the end, so it is dropped; inner nulls
        // stay for the adapter.
        if (!ipaCandidate.isEmpty() && ipaCandidate.get(ipaCandidate.size() - 1) == null) {
            ipaCandidate.remove(ipaCandidate.size() - 1);
        }
        return ipaCandidate;
    }

    public final Spanned formatParentheses(String text) {
        // Handle null or empty string cases
        if (text == null || text.isEmpty()) {
            // Null and empty input go straight to AppUtils.fromHtml without any regex work.
            return AppUtils.fromHtml(text);
        }

        String formattedText = text;

        // Find all matches of the parentheses pattern
        Pattern pattern = Pattern.compile("\\((.*?)\\)");
        Matcher matcher = pattern.matcher(text);

        // Underline the content of each pair of parentheses
        while (matcher.find()) {
            String contentInParentheses = matcher.group(1); // Capture the content inside the parentheses
            if (contentInParentheses != null) {
                String originalParentheses = "(" + contentInParentheses + ")";
                String formattedReplacement = "<u>" + contentInParentheses + "</u>";
                // String.replace changes every occurrence of the same bracketed text, so a repeat
                // of that match finds nothing left to replace. With "(a) b (c)" the result is
                // "<u>a</u> b <u>c</u>"; "()" becomes an empty underline.
                formattedText = formattedText.replace(originalParentheses, formattedReplacement);
            }
        }

        return AppUtils.fromHtml(formattedText);
    }

    /**
     * Uses wordDescription, settings, imageViewer, phonemeMode, appId and handsFreeEnabled, so
     * onViewCreated must fill them first. The appId 3 formality note at the end overwrites the
     * grammar description written earlier.
     */
    public final void setupViews(View view) {
        //set option btn
        View optionsButton = view.findViewById(R.id.optionsBtn);
        if (!handsFreeEnabled) {
            new ClickBinder(optionsButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // Opening the menu posts ItemEvent type 5 with the current media and type 1
                    // with true before building the PopupMenuFragment.
                    EventBus.getDefault().post(new ItemEvent(5, MediaAssets.current, 1));
                    EventBus.getDefault().post(new ItemEvent(1, true));
                    FragmentTransaction fragmentTransaction = ((AbstractActivity) context).getSupportFragmentManager().beginTransaction();
                    PopupMenuFragment popupFragment = new PopupMenuFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppID", appId);
                    bundle.putBoolean("isKnow", wordDescription.isKnown());
                    bundle.putInt("GameType", gameType);
                    // What the menu shows, under the names it reads: the game, the lesson's kind,
                    // progress, bees and titles.
                    AbstractActivity host = (AbstractActivity) context;
                    // Same appId mapping used for every game id in this class: 2 gives 201,
                    // anything else 301.
                    bundle.putInt("GameID", appId == 2 ? 201 : 301);
                    bundle.putInt("gameTypeFlag", host.gameType);
                    bundle.putFloat("progress", host instanceof wpActivity ? ((wpActivity) host).subtopicProgress : 0f);
                    bundle.putInt("bees", host.getLocalBees());
                    bundle.putString("TopicTitleGame", host.topicTitle);
                    bundle.putString("SubtopicTitleGame", host.subtopicTitle);
                    popupFragment.setArguments(bundle);
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                    // Under the tag the menu closes itself by.
                    fragmentTransaction.replace(R.id.popup_menu_container, popupFragment, "menuingame").commitAllowingStateLoss();

                    popupFragment.setMenuListener(new PopupMenuFragment.MenuListener() {
                        @Override
                        public void onShowDetails() {
                            if (context instanceof AbstractActivity) {
                                EventBus.getDefault().post(new ItemEvent(1, true));
                                ((AbstractActivity) context).openDetails(appId, wordDescription);
                            }
                        }

                        @Override
                        public void onKnownChanged(boolean isBookmarked) {
                            if (isBookmarked != wordDescription.isKnown()) {
                                AppPreferences.setDialogHiddenWp(context);
                                int itemDBID = wordDescription.getId();
                                boolean prev = wordDescription.isKnown();
                                wordDescription.setKnown(!prev);
                                if (AppUtils.setItemKnown(context, AppUtils.getCurrentCourseId(context), appId, itemDBID, !prev))
                                    EventBus.getDefault().post(new ItemEvent(7, wordDescription.getId()));
                                EventBus.getDefault().post(new ReloadEvent(appId, 102, wordDescription.getId()));
                                EventBus.getDefault().post(new ItemEvent(5, MediaAssets.current, 1));
                            }
                            EventBus.getDefault().post(new ItemEvent(1, false));
                        }
                    });
                    return false;
                }
            });
            // The tag carries the word id so this card's button can be found by tag.
            optionsButton.setTag("options_view_" + wordDescription.getId());
        } else {
            optionsButton.setVisibility(View.GONE);
        }

        //set Image
        if (wordDescription != null) {
            // The last argument is 1L for image type 1 and 0L otherwise; the animation only plays
            // on the card at index 0, after a 500 ms delay.
            imageViewer.loadImage(appId, appId == 2 ? 201 : 301, wordDescription.getImageId(), (wordDescription.getImageType() == 1) ? 1L : 0L);
            if (wordIndex == 0 && wordDescription.getImageType() == 1)
                imageViewer.playImageAnimation(500L);
        }

        parentWordView = view.findViewById(R.id.parent_word);


        TextViewCustom description = view.findViewById(R.id.wordDescription_txt);
        //set parent word
        if (!AppUtils.isWideLayout(context))
            parentWordView.setText(AppUtils.getParentWord(wordDescription));
        else
            parentWordView.setVisibility(View.GONE);
        //set description of parent word
        String textToSet = "";
        // Both branches pick the same grammar text, so any grammar type other than 0 puts it in
        // front of the note.
        String gramaticalText = "";
        if (wordDescription.getGrammarType() != 0) {
            if (wordDescription.getCountableType() != 0 || wordDescription.getPartOfSpeech() != 0)
                gramaticalText = wordDescription.getGrammarText();
            else
                gramaticalText = wordDescription.getGrammarText();
        }

        // Countable type 0 or 4 and part of speech 0 or 5 are left out of the note. For example,
        // grammar "g", a shown part of speech "n" and a shown countable "c" give "g, n, c"; with
        // no grammar text this becomes "n, c" with no leading comma.
        if (wordDescription.getCountableType() != 0 && wordDescription.getCountableType() != 4)
        {
            if (wordDescription.getPartOfSpeech() != 0 && wordDescription.getPartOfSpeech() != 5)
                textToSet = gramaticalText + ((!gramaticalText.isEmpty()) ? ", " : "") + wordDescription.getPartOfSpeechText() + ", " + wordDescription.getCountableText();
            else
                textToSet = gramaticalText + ((gramaticalText.isEmpty()) ? "" : ", ") + wordDescription.getCountableText();
        } else if (wordDescription.getPartOfSpeech() != 0 && wordDescription.getPartOfSpeech() != 5)
            textToSet = gramaticalText + ((gramaticalText.isEmpty()) ? "" : ", ") + wordDescription.getPartOfSpeechText();
        else
            textToSet = gramaticalText;

        // A non-empty note is drawn grey in parentheses after two spaces; an empty note clears the
        // view.
        description.setText(AppUtils.fromHtml((textToSet != null && !textToSet.isEmpty()) ? "<font color=#D0D0D0>  (" + textToSet + ")</font>" : ""));

        //set learn word
        learnWordView = view.findViewById(R.id.learn_word);
        // Screen mode 1 with marked text shows the parentheses as underlines. Otherwise jump style
        // 1 with a transliteration shows that, and anything else shows the plain learn word.
        if (settings.getScreenMode() == 1 && wordDescription.getMarkedText() != null) {
            learnWordView.setText(formatParentheses(wordDescription.getMarkedText()));
        } else if (settings.getJumpStyle() == 1 && wordDescription.getTransliteration() != null) {
            learnWordView.setText(wordDescription.getTransliteration());
        } else {
            learnWordView.setText(AppUtils.getLearnWord(wordDescription));
        }

        //set phoneme
        TextView phonemeView = view.findViewById(R.id.phoneme_word);
        if (phonemeMode != 0) {
            String phonemeText = "";
            // Jump style 1 puts the learn word here, the opposite of the learn-word view above.
            // Transition mode 1 shows the transliteration, and mode 0 shows the IPA between
            // slashes. With no text the view is INVISIBLE, so it still takes up its space.
            if (settings.getJumpStyle() == 1) {
                phonemeText = AppUtils.getLearnWord(wordDescription);
            } else if (settings.resolveTransitionMode(context) == 1 && wordDescription.getTransliteration() != null) {
                phonemeText = wordDescription.getTransliteration();
            } else if (settings.resolveTransitionMode(context) == 0 && wordDescription.getIpa() != null) {
                phonemeText = ("/" + wordDescription.getIpa() + "/");
            }

            if (phonemeText.isEmpty()) {
                phonemeView.setVisibility(View.INVISIBLE);
            } else {
                phonemeView.setText(phonemeText);
                phonemeView.setTag("phoneme_view_" + wordDescription.getId());
            }
        } else {
            phonemeView.setVisibility(View.INVISIBLE);
        }

        //check if tablet
        int orientation = context.getResources().getConfiguration().orientation;
        int deviceType = context.getResources().getInteger(R.integer.tablete);
        if (imageViewer != null) {
            final ViewTreeObserver observer;

            observer = imageViewer.getViewTreeObserver();

            // Work that needs measured sizes runs once, on the first layout pass, and the listener
            // removes itself so it does not run again on later passes.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageViewer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    new StringBuilder().append(wordIndex).append("  ").append(imageViewer.getMeasuredWidth()).append(" ").append(imageViewer.getImageSize());
                    // Reopens the panel saved as open: the phoneme panel with no animation, or the
                    // speech history through searchWord(null), which adds no attempt.
                    if (phonemeOpened) {
                        showPhonemePanel(false, true);
                    } else if (speechListOpened) {
                        searchWord(null);
                    }

                    speechMicView speechMicFloatView = rootView.findViewById(R.id.speechView);
                    if (speechMicFloatView != null) {
                        // The floating mic view is sized from the measured image, so an image size
                        // of 300 gives 200; tapping it closes the listening overlay.
                        speechMicFloatView.configure(context.getResources().getColor(R.color.speech_bg_color), context.getResources().getColor(R.color.speech_icon_bg_color), (int) (imageViewer.getImageSize() / 1.5f));
                        speechMicFloatView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSpeechContainer();
                            }
                        });
                    }
                    if (wordContainer != null) {
                        // The card's measured height is sent as ItemEvent type 10.
                        EventBus.getDefault().post(new ItemEvent(10, wordContainer.getMeasuredHeight()));
                    }
                }
            });
        }

        //set sound and mic button
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && deviceType == 0) {
            normalSoundButton = view.findViewById(R.id.normal_sound_btn);
            slowSoundButton = view.findViewById(R.id.slow_sound_btn);
            micButton = view.findViewById(R.id.mic_btn);


            // Only a landscape layout on a device whose tablete integer is 0 wires these buttons,
            // and only when all three are present.
            if (normalSoundButton != null && slowSoundButton != null && micButton != null) {
                if (!handsFreeEnabled) {
                    normalSoundButton.setBackground(DrawableLoader.getDrawable(context, 2131232103));
                    slowSoundButton.setBackground(DrawableLoader.getDrawable(context, 2131232284));
                    micButton.setBackground(DrawableLoader.getDrawable(context, 2131231956));

                    // Normal and slow playback post ItemEvent type 2 with false and true; the host
                    // plays the sound.
                    new ClickBinder(normalSoundButton, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            EventBus.getDefault().post(new ItemEvent(2, false));
                            return false;
                        }
                    });

                    //set slow sound click listener
                    new ClickBinder(slowSoundButton, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            EventBus.getDefault().post(new ItemEvent(2, true));
                            return false;
                        }
                    });

                    // The mic is wired only when the course language supports speech; otherwise it
                    // stays INVISIBLE, keeping its space.
                    if ((new DeviceChecker().forLanguage(AppUtils.getCurrentCourseId(context))).isSpeechSupported()) {
                        //set mic button
                        new ClickBinder(micButton, true).bind(new ClickBinder.ClickCallback() {
                            @Override
                            public boolean onClick(View v) {
                                // Without the record-audio permission it is requested with the
                                // word id as request code; with it, the recognizer check runs at
                                // once.
                                if (DrawableLoader.checkPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions((AbstractActivity) context, new String[]{"android.permission.RECORD_AUDIO"}, wordDescription.getId());
                                } else {
                                    checkSpeechRecognizer(context);
                                }
                                return false;
                            }
                        });
                    } else {
                        micButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    normalSoundButton.setVisibility(View.GONE);
                    slowSoundButton.setVisibility(View.GONE);
                    micButton.setVisibility(View.GONE);
                }

            }
        }

        if (appId == 3) {
            boolean isFormal = wordDescription.getFormality() == 0;
            description.setText(AppUtils.fromHtml("<font color=#D0D0D0>  (" + ((isFormal) ? getString(R.string.vocabulary_phrase_description_formal) : getString(R.string.vocabulary_phrase_description_informal)) + ")</font>"));
        }
    }

    /**
     * Opens or closes the phoneme panel only when phonemeMode is 3 and the word has IPA. A call
     * from the button fades over 500 ms, while a call from the layout restore uses 0, so the panel
     * appears at once. Opening also needs an image viewer, at least one candidate and the list
     * view, and it clears speechListOpened because the two modes share one panel.
     */
    public final void showPhonemePanel(boolean isFromBtn, boolean isOpen) {
        if (phonemeMode == 3 && wordDescription.getIpa() != null) {
            int duration = 0;
            if (isFromBtn)
                duration = 500;

            if (isOpen) {
                if (imageViewer != null) {
                    ArrayList<IpaCandidate> listCandidates = findIpaCandidates(wordDescription.getIpa());
                    if (listCandidates != null && listCandidates.size() > 0) {
                        if (phonemeList != null) {
                            speechListOpened = false;
                            phonemeOpened = true;
                            closeSpeechLayout = rootView.findViewById(R.id.closeSpeechBtn);
                            if (closeSpeechLayout != null) {
                                closeSpeechLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showPhonemePanel(true, false);
                                        speechListOpened = false;
                                        phonemeOpened = false;
                                        phonemeContainer.setVisibility(View.INVISIBLE);
                                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                                        alphaAnimation.scaleCurrentDuration(500);
                                        alphaAnimation.setDuration(500);
                                        phonemeContainer.startAnimation(alphaAnimation);
                                        EventBus.getDefault().post(new ItemEvent(1, false));
                                    }
                                });
                            }

                            // Candidates are passed with a null history, the reverse of the
                            // speech-history mode, which tells the shared adapter which rows to
                            // show.
                            PhonemesAdapter phonemesAdapter = new PhonemesAdapter(context, appId, listCandidates, null);
                            phonemeList.setAdapter(phonemesAdapter);
                            phonemesAdapter.setListener(new PhonemesAdapter.Listener() {
                            });

                            phonemeList.setBackground(DrawableLoader.getDrawable(context, R.drawable.rectangle_vocabular_list_speach_bacground));
                            phonemeContainer.setVisibility(View.VISIBLE);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                            alphaAnimation.scaleCurrentDuration(duration);
                            alphaAnimation.setDuration(duration);
                            phonemeContainer.startAnimation(alphaAnimation);
                            // Opening posts ItemEvent type 1 with true and closing posts it with
                            // false, the same pairing the options menu and speech list use.
                            EventBus.getDefault().post(new ItemEvent(1, true));
                        }
                    }
                }
            } else {
                phonemeOpened = false;
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.scaleCurrentDuration(duration);
                alphaAnimation.setDuration(duration);
                phonemeContainer.startAnimation(alphaAnimation);
                // INVISIBLE is set right after the fade starts, and the panel is hidden for the
                // rest of the fade.
                phonemeContainer.setVisibility(View.INVISIBLE);
                EventBus.getDefault().post(new ItemEvent(1, false));
            }
        }
    }

    /**
     * Posts ItemEvent type 1 and type 3 with true, which hideSpeechContainer and the recognizer
     * callbacks later reverse. The overlay then fades in over 300 ms and the sound buttons are
     * disabled while listening.
     */
    public final void showSpeechContainer() {
        if (!destroyed) {
            EventBus.getDefault().post(new ItemEvent(1, true));
            EventBus.getDefault().post(new ItemEvent(3, true));

            RelativeLayout container = null;

            if (rootView != null) {
                container = rootView.findViewById(R.id.speechContainer);
            }

            if (container != null) {
                // Both branches pick the same background drawable, so appId does not change the
                // overlay's look.
                container.setBackground(appId == 2 ? getResources().getDrawable(R.drawable.words_speech_container_background) : getResources().getDrawable(R.drawable.words_speech_container_background));
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(300);
                container.startAnimation(alphaAnimation);
                container.setVisibility(View.VISIBLE);
                updateSoundButtons(0);
            }
        }
    }

    /**
     * A non-empty voiceWord is graded, a correct one is reported to the host as a game result with
     * value 1, and the attempt is stored either way. A null or empty voiceWord only reopens the
     * list, which is how the layout pass restores it. Both rootView and phonemeList must already
     * be set.
     */
    public final void searchWord(String voiceWord) {
        EventBus.getDefault().post(new ItemEvent(1, true));
        if (voiceWord != null && !voiceWord.isEmpty()) {
            boolean isCorrect = isAnswerCorrect(voiceWord);
            if (isCorrect)
                wordListener.onGameResult(appId, appId == 2 ? 201 : 301, wordDescription.getId(), wordDescription.getText(), 1);
            SpeechAttempt newHistoryItem = new SpeechAttempt(wordDescription.getId(), voiceWord, wordDescription.getText(), isCorrect);
            if (speechHistory == null) {
                speechHistory = new ArrayList<>();
                speechHistory.add(newHistoryItem);
            } else {
                // keep the newest attempt first
                Collections.reverse(speechHistory);
                speechHistory.add(newHistoryItem);
                Collections.reverse(speechHistory);
            }
        }


        // The shared panel switches to history mode, passing the history with null candidates, and
        // the phoneme flag is cleared.
        speechListOpened = true;
        phonemeOpened = false;
        PhonemesAdapter phonemsAdapter = new PhonemesAdapter(context, appId, null, speechHistory);
        phonemeList.setAdapter(phonemsAdapter);
        closeSpeechLayout = rootView.findViewById(R.id.closeSpeechBtn);

        phonemeList.setBackground(DrawableLoader.getDrawable(context, R.drawable.rectangle_vocabular_list_speach_bacground));
        phonemeContainer.setVisibility(View.VISIBLE);

        closeSpeechLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speechListOpened = false;
                phonemeContainer.setVisibility(View.INVISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.scaleCurrentDuration(500);
                alphaAnimation.setDuration(500);
                phonemeContainer.startAnimation(alphaAnimation);
                EventBus.getDefault().post(new ItemEvent(1, false));
            }
        });
    }

    /**
     * Removes the highlight ImageView that setWordText places at index 0 of the learn-text
     * container; any other child there is left in place.
     */
    public final void removeLearnIcon() {
        RelativeLayout learnContainer = rootView.findViewById(R.id.vocabulary_learn_text);
        if (learnContainer != null && learnContainer.getChildCount() > 0) {
            View child = learnContainer.getChildAt(0);

            if (child instanceof ImageView) {
                learnContainer.removeView(child);
            }
        }
    }

    /**
     * Same as removeLearnIcon, for the parent-text container.
     */
    public final void removeParentIcon() {
        RelativeLayout parentContainer = rootView.findViewById(R.id.vocabulary_parent_text);
        if (parentContainer != null && parentContainer.getChildCount() > 0) {
            View child = parentContainer.getChildAt(0);

            if (child instanceof ImageView) {
                parentContainer.removeView(child);
            }
        }
    }

    /**
     * Scales the view from 0 to full size around its centre over 350 ms; setFillAfter keeps it at
     * full size when the animation ends.
     */
    public void animateIn(View button) {
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setFillAfter(true);
        scale.setDuration(350);

        button.startAnimation(scale);
    }

    /**
     * A value of 0 means listening: the mic gets its listening background and both sound buttons
     * are dimmed to 0.6 alpha and made unclickable. Any other value restores them. Each button is
     * checked for null because only the landscape, non-tablet layout assigns them.
     */
    public final void updateSoundButtons(int isListening) {
        if (micButton != null) {
            if (isListening == 0) {
                micButton.setBackgroundResource(2131231958);
            } else {
                micButton.setBackgroundResource(2131231956);
            }
        }


        if (normalSoundButton != null) {
            if (isListening == 0) {
                normalSoundButton.setAlpha(0.6f);
                normalSoundButton.setClickable(false);
            } else {
                normalSoundButton.setAlpha(1f);
                normalSoundButton.setClickable(true);
            }
        }
        if (slowSoundButton != null) {
            if (isListening == 0) {
                slowSoundButton.setAlpha(0.6f);
                slowSoundButton.setClickable(false);
            } else {
                slowSoundButton.setAlpha(1f);
                slowSoundButton.setClickable(true);
            }
        }
    }

    /**
     * Writes the parent or learn word into the view, then draws a highlight image at index 0 of
     * that word's container, under its siblings. The image takes the view's current width and
     * height, so it should run after layout or the highlight comes out zero-sized.
     */
    public final void setWordText(TextView view, boolean isParent) {
        if (isParent) {
            view.setText(AppUtils.getParentWord(wordDescription));
        } else {
            if (settings.getJumpStyle() == 1 && wordDescription.getTransliteration() != null) {
                view.setText(wordDescription.getTransliteration());
            } else {
                view.setText(AppUtils.getLearnWord(wordDescription));
            }
        }

        ImageView img = new ImageView(getActivity());
        img.setBackground(getResources().getDrawable(R.drawable.backgrount_span_text));
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        RelativeLayout container = rootView.findViewById(isParent ? R.id.vocabulary_parent_text : R.id.vocabulary_learn_text);
        if (container != null) {
            container.addView(img, 0);
            img.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight()));
            animateIn(img);
        }
    }

    /**
     * Highlights the learn word and clears the parent view's compound drawables; event type 11
     * calls it after both old highlights are removed.
     */
    public final void clearLearnSpan() {
        setWordText(learnWordView, false);
        parentWordView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * The parent-word mirror of clearLearnSpan, used by event type 12.
     */
    public final void clearParentSpan() {
        setWordText(parentWordView, true);
        learnWordView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vocabular_item_adapter, container, false);
    }

    /**
     * Marks the view as gone so show and hide calls that arrive later, such as recognizer
     * callbacks, do not touch its views.
     */
    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    /**
     * Every registered card receives each ItemEvent on the main thread, so the cases that act
     * compare the event's item id with this word's id. Type 4 starts the permission and recognizer
     * check, type 6 closes the listening overlay, and types 11 and 12 move the highlight to the
     * learn word or to the parent word.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemEvent event) {
        switch (event.getType()) {
            case 4:
                if (event.getItemId() == wordDescription.getId()) {
                    if (DrawableLoader.checkPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((AbstractActivity) context, new String[]{"android.permission.RECORD_AUDIO"}, wordDescription.getId());
                    } else {
                        checkSpeechRecognizer(context);
                    }
                }
                break;
            case 6:
                if (event.getItemId() == wordDescription.getId()) {
                    hideSpeechContainer();
                }
                break;
            case 9:
                // Type 9 reads both ids and does nothing with them.
                event.getItemId();
                wordDescription.getId();
                break;
            case 11:
                if (event.getItemId() == wordDescription.getId()) {
                    removeParentIcon();
                    removeLearnIcon();
                    clearLearnSpan();
                }
                break;
            case 12:
                if (event.getItemId() == wordDescription.getId()) {
                    removeLearnIcon();
                    removeParentIcon();
                    clearParentSpan();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 52701 with the first permission granted re-runs the recognizer check.
        if (requestCode == 52701 && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            checkSpeechRecognizer(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view is made focusable and focused so its key listener receives the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back on key-up collapses an expanded image first; otherwise it posts a
                    // GameEvent with value 1 for this game. Both branches consume the key; other
                    // keys and key-down pass through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageViewer != null && imageViewer.isExpanded()) {
                            imageViewer.collapse();
                            return true;
                        } else {
                            EventBus.getDefault().post(new GameEvent(appId, appId == 2 ? 201 : 301, 1));
                            return true;
                        }
                    } else {
                        return false;
                    }
                }

            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is saved without a word. The panel flags are keyed by word id so cards sharing
        // one activity keep separate values, and the history is wrapped in a SpeechHistory to be
        // stored as a Serializable.
        if (wordDescription != null) {
            savedInstanceState.putInt("AppID", appId);
            savedInstanceState.putInt("index", wordIndex);
            savedInstanceState.putInt("GameType", gameType);
            savedInstanceState.putSerializable("WPDescription", wordDescription);
            savedInstanceState.putBoolean("phonemeOpened" + wordDescription.getId(), phonemeOpened);
            savedInstanceState.putSerializable("speach_list", new SpeechHistory(speechHistory));
            savedInstanceState.putBoolean("speachListState" + wordDescription.getId(), speechListOpened);
            savedInstanceState.putBoolean("moreInfoOpened", moreInfoOpened);
            savedInstanceState.putBoolean("hands_free_option", handsFreeEnabled);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first; with onStop unregistering, events arrive only while the fragment is started.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The host is cast to wpActivity, so any other activity fails here. A saved state restores the
     * word, flags, history and image. Otherwise the arguments give the GameType (default 8), index
     * and HandsFree flag, and the full record is loaded through GameListLoader. The recognizer is
     * set to one result in the course's speech locale, and setupViews runs last because it reads
     * every field set here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;
        destroyed = false;
        wordListener = (wpActivity) context;
        if (wordListener != null) {
            settings = AppPreferences.getSettings(context);
            imageViewer = view.findViewById(R.id.imageView);
            phonemeContainer = view.findViewById(R.id.phoneme_container);
            phonemeContainer.setVisibility(View.GONE);
            phonemeList = view.findViewById(R.id.PhonemeList);
            phonemeList.setLayoutManager(new LinearLayoutManager(context));
            wordContainer = view.findViewById(R.id.wordContainer);

            if (savedInstanceState != null) {
                wordDescription = (QuestionRecord) savedInstanceState.getSerializable("WPDescription");
                // appId is taken from the record, not from the AppID key that onSaveInstanceState
                // also writes.
                appId = wordDescription.getAppId();
                phonemeOpened = savedInstanceState.getBoolean("phonemeOpened" + wordDescription.getId());
                SpeechHistory hisory = (SpeechHistory) savedInstanceState.getSerializable("speach_list");
                if (hisory != null) {
                    speechHistory = hisory.getItems();

                }
                speechListOpened = savedInstanceState.getBoolean("speachListState" + wordDescription.getId());

                imageViewer.restoreImage(appId, appId == 2 ? 201 : 301, wordDescription.getImageId(), (wordDescription.getImageType() == 1));
                moreInfoOpened = savedInstanceState.getBoolean("moreInfoOpened");
                wordIndex = savedInstanceState.getInt("index");
                gameType = savedInstanceState.getInt("GameType");
                handsFreeEnabled = savedInstanceState.getBoolean("hands_free_option");

            } else {
                if (getArguments() != null) {
                    WordItem item = (WordItem) getArguments().getSerializable("WPDescription");
                    if (item != null) {
                        gameType = getArguments().getInt("GameType", 8);
                        wordDescription = new GameListLoader(context, gameType, AppUtils.getCurrentCourseId(context), AppUtils.getNativeLanguageId(context), settings).loadPresentation(item.getAppType(), item.getWordId());
                        wordIndex = getArguments().getInt("index");
                        handsFreeEnabled = getArguments().getBoolean("HandsFree", false);

                        appId = wordDescription.getAppId();
                    }
                }
            }
            phonemeMode = wordListener.getGameIdAt(appId);
            speechRecognizer = new SpeechRecognizerHelper();
            speechRecognizer.setMaxResults(1);
            String languageCode = (new DeviceChecker().forLanguage(AppUtils.getCurrentCourseId(getContext()))).getSpeechLocale();
            speechRecognizer.setLanguage(languageCode);
            speechRecognizer.setCallback(this);
            setupViews(view);
        }
    }

    /**
     * Each time the fragment is marked visible and has a word and an image viewer, its image
     * animation replays with no delay.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        new StringBuilder().append(visible).append(" ");
        super.setMenuVisibility(visible);
        if (visible && imageViewer != null && wordDescription != null)
            imageViewer.playImageAnimation(0L);
    }

}
