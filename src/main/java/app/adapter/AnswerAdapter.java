package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.AnswerItem;
import app.util.AppUtils;

/**
 * The end-game list of right or wrong answers: each row shows the course word (detail) and its
 * translation (extra). In a plain list (TYPE_LIST) the row's icon plays the word; in the other
 * type it marks the word as known (correct list) or not. A tap goes to the listener with the row.
 */
public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {

    public interface OnAnswerClickListener {
        void onAnswerClick(AnswerViewHolder holder, AnswerItem word, int position);
    }

    private final Context context;
    private final ArrayList<AnswerItem> items;
    private final int gameIndex;
    private final int gameType;
    private final boolean showCorrect;
    /**
     * The course's jump style (Settings2.getJumpStyle); as in the games, 1 adds the text the
     * answer was recorded with in grey brackets when it differs from the word.
     */
    private final int jumpStyle;
    private OnAnswerClickListener listener;

    public AnswerAdapter(Context context, ArrayList<AnswerItem> items, int gameIndex, int gameType, boolean showCorrect, int jumpStyle) {
        this.context = context;
        this.items = items;
        this.gameIndex = gameIndex;
        this.gameType = gameType;
        this.showCorrect = showCorrect;
        this.jumpStyle = jumpStyle;
    }

    public void setOnAnswerClickListener(OnAnswerClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public AnswerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AnswerViewHolder(LayoutInflater.from(context).inflate(R.layout.answer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerViewHolder holder, int position) {
        AnswerItem item = items.get(position);
        String word = item.getDetail() != null ? item.getDetail() : item.getText();
        if (jumpStyle == 1 && item.getText() != null && !item.getText().equals(word)) {
            holder.textView.setText(AppUtils.fromHtml(word + "<font color=#89768A>  (" + item.getText() + ") </font>"));
        } else {
            holder.textView.setText(word);
        }
        holder.translationView.setText(item.getExtra());
        holder.translationView.setVisibility(item.getExtra() == null ? View.GONE : View.VISIBLE);
        if (gameType == AnswerItem.TYPE_LIST) {
            holder.image.setImageResource(R.drawable.ic_sound_normal);
        } else {
            holder.image.setImageResource(showCorrect ? R.drawable.rectangle_background_true : R.drawable.rectangle_background_wrong);
        }
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onAnswerClick(holder, items.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class AnswerViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextViewCustom textView, translationView;

        public AnswerViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.answerImage);
            textView = itemView.findViewById(R.id.answerTxt);
            translationView = itemView.findViewById(R.id.translationTxt);
        }

        public ImageView getImage() {
            return image;
        }

        public TextViewCustom getTextView() {
            return textView;
        }
    }
}
