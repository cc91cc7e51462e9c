/*
 * Renders a list of letter strings as square chips cellWidth wide, in the case that startsUpper
 * picks, with the chip at hintPosition given the true-style background. A tap is ignored once
 * disable has run or when the row has no position. Otherwise the HighlightProvider is asked for a
 * mark, ButtonsHelper draws it on the tapped chip for 2 or 3, and the OnLetterClickListener is
 * told afterwards. The ButtonsHelper is built once from the container passed to the constructor.
 * updateLetters replaces the list and the hint together and rebinds every chip.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.util.ButtonsHelper;
import compat.DrawableLoader;

/**
 * The letter chips of the fill-in-the-blank game. A tap is marked right or wrong as the
 * HighlightProvider says (2 right, 3 wrong, 1 no mark) and passed to the listener. startsUpper 1
 * shows the letters upper case. updateLetters swaps the letters and marks the hinted one.
 */
public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.LetterHolder> {

    public interface HighlightProvider {
        /**
         * The value 2 or 3 draws a mark; any other value, including 1, only passes the tap on.
         */
        int getHighlight(int position);
    }

    public interface OnLetterClickListener {
        void onLetterClick(View v, int position);
    }

    private final Context context;
    private ArrayList<String> letters;
    private final ButtonsHelper buttonsHelper;
    private final int cellWidth;
    /**
     * Only the value 1 gives upper case; any other value shows lower case.
     */
    private final int startsUpper;
    private HighlightProvider highlightProvider;
    private OnLetterClickListener listener;
    /**
     * Starts true, and only disable changes it; nothing here turns taps back on.
     */
    private boolean enabled = true;
    /**
     * The letter shown as the hint, -1 for none.
     */
    private int hintPosition = -1;

    public LetterAdapter(Context context, ArrayList<String> letters, RelativeLayout buttonsContainer, int cellWidth, int startsUpper) {
        this.context = context;
        this.letters = letters;
        this.buttonsHelper = new ButtonsHelper(context, buttonsContainer);
        this.cellWidth = cellWidth;
        this.startsUpper = startsUpper;
    }

    public void setHighlightProvider(HighlightProvider highlightProvider) {
        this.highlightProvider = highlightProvider;
    }

    public void setOnLetterClickListener(OnLetterClickListener listener) {
        this.listener = listener;
    }

    /**
     * Taps are ignored from now on.
     */
    public void disable() {
        enabled = false;
    }

    /**
     * position becomes the hinted chip. With -1, or with any index outside the new list, no chip
     * gets the hint background.
     */
    public void updateLetters(ArrayList<String> letters, int position) {
        this.letters = letters;
        this.hintPosition = position;
        // The whole list is refreshed, since the new list may differ in length and the old hinted
        // chip must lose its background too.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LetterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.letter_chip_item, parent, false);
        view.getLayoutParams().width = cellWidth;
        view.getLayoutParams().height = cellWidth;
        return new LetterHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LetterHolder holder, int position) {
        String letter = letters.get(position);
        // toUpperCase and toLowerCase with no Locale use the device's default locale, so the
        // mapping of i and ı follows that setting.
        holder.letterText.setText(startsUpper == 1 ? letter.toUpperCase() : letter.toLowerCase());
        // The background is set on every bind, so a recycled chip loses an earlier hint
        // background.
        holder.itemView.setBackground(DrawableLoader.getDrawable(context,
                position == hintPosition ? R.drawable.rectangle_background_true : R.drawable.rectangle_background));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (!enabled || pos == RecyclerView.NO_POSITION) return;
            // With no provider set, the mark defaults to 1, so taps pass through with no mark.
            int highlight = highlightProvider != null ? highlightProvider.getHighlight(pos) : 1;
            if (highlight == 2 || highlight == 3) {
                // The chip is marked before the listener runs, so the listener already sees the
                // marked view.
                buttonsHelper.markAnswer(v, 0, highlight);
            }
            if (listener != null) {
                listener.onLetterClick(v, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return letters != null ? letters.size() : 0;
    }

    public static class LetterHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom letterText;

        public LetterHolder(@NonNull View itemView) {
            super(itemView);
            letterText = itemView.findViewById(R.id.letterTxt);
        }
    }
}
