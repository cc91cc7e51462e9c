/*
 * Binds one of two lists into the same phoneme row layout: the IPA candidates when that list was
 * given, otherwise the speech attempts. The choice is made on every call by testing candidates for
 * null, so onBindViewHolder and getItemCount always read the same list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import compat.DrawableLoader;
import speech.IpaCandidate;
import speech.SpeechAttempt;

/**
 * The list under a vocabulary word: either the phonemes found in the word's IPA (candidates), or,
 * when candidates is null, the learner's speech attempts, each with what was heard, in the colour
 * of a right or wrong attempt.
 */
public class PhonemesAdapter extends RecyclerView.Adapter<PhonemesAdapter.PhonemeHolder> {

    /**
     * Has no methods; setListener only stores it.
     */
    public interface Listener {
    }

    private final Context context;
    private final int appId;
    private final ArrayList<IpaCandidate> candidates;
    private final ArrayList<SpeechAttempt> attempts;
    private Listener listener;

    public PhonemesAdapter(Context context, int appId, ArrayList<IpaCandidate> candidates, ArrayList<SpeechAttempt> attempts) {
        this.context = context;
        this.appId = appId;
        this.candidates = candidates;
        this.attempts = attempts;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public PhonemeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PhonemeHolder(LayoutInflater.from(context).inflate(R.layout.phoneme_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PhonemeHolder holder, int position) {
        if (candidates != null) {
            holder.phonemeText.setText(candidates.get(position).getIpa());
            // The detail line is cleared for candidates, since a recycled row may still hold an
            // attempt's expected text.
            holder.detailText.setText("");
        } else {
            SpeechAttempt attempt = attempts.get(position);
            holder.phonemeText.setText(attempt.getHeardText());
            // A right attempt takes the type-0 text colour and a wrong one the wrong-write colour.
            holder.phonemeText.setTextColor(DrawableLoader.getColor(context, attempt.isCorrect() ? R.color.text_type_0_color : R.color.wrong_write_text_color));
            // Only a wrong attempt shows the expected text under what was heard; a right one
            // clears the line.
            holder.detailText.setText(attempt.isCorrect() ? "" : attempt.getExpectedText());
        }
    }

    @Override
    public int getItemCount() {
        if (candidates != null) return candidates.size();
        // With neither list given the adapter is empty instead of failing.
        return attempts != null ? attempts.size() : 0;
    }

    public static class PhonemeHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom phonemeText, detailText;

        public PhonemeHolder(@NonNull View itemView) {
            super(itemView);
            phonemeText = itemView.findViewById(R.id.phonemeTxt);
            detailText = itemView.findViewById(R.id.detailTxt);
        }
    }
}
