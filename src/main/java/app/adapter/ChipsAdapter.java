/*
 * Shows each Character of the list as a square chip cellWidth pixels on a side, in upper or lower
 * case according to the uppercase flag, whatever the stored case. The single listener hears about
 * each tap twice: type 0 when the finger goes down, then type 1 when the click completes. The list
 * is held as given, so the caller owns its contents and must notify the adapter after changing it.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

/**
 * The letter chips of the spelling game, each cellWidth wide and in the case of the letter to
 * write. A chip reports a touch as type 0 and a tap as type 1, with its position.
 */
public class ChipsAdapter extends RecyclerView.Adapter<ChipsAdapter.ChipHolder> {

    public interface OnChipSelectListener {
        /**
         * view is the chip that was touched or tapped; position is the adapter position read at
         * that moment.
         */
        void onChipSelected(View view, int type, int position);
    }

    private final Context context;
    private final ArrayList<Character> letters;
    private final int cellWidth;
    private final boolean uppercase;
    private OnChipSelectListener listener;

    public ChipsAdapter(Context context, ArrayList<Character> letters, int cellWidth, boolean uppercase) {
        this.context = context;
        this.letters = letters;
        this.cellWidth = cellWidth;
        this.uppercase = uppercase;
    }

    public void setChipSelectListener(OnChipSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.letter_chip_item, parent, false);
        // Width and height are both set to cellWidth, overriding the layout's own values, so every
        // chip is square.
        view.getLayoutParams().width = cellWidth;
        view.getLayoutParams().height = cellWidth;
        return new ChipHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        char letter = letters.get(position);
        // Case is forced for each chip: with uppercase false, a stored 'A' shows as "a".
        holder.letterText.setText(String.valueOf(uppercase ? Character.toUpperCase(letter) : Character.toLowerCase(letter)));
        holder.itemView.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN is reported; the later events of the same gesture are not.
            if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onChipSelected(v, 0, holder.getAdapterPosition());
            }
            // Returning false leaves the event unconsumed, so the view still goes on to perform
            // the click and the click listener below fires; returning true would stop every type 1
            // report.
            return false;
        });
        holder.itemView.setOnClickListener(v -> {
            // A row with no position (being removed or not laid out) sends no type 1 report.
            if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onChipSelected(v, 1, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return letters != null ? letters.size() : 0;
    }

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom letterText;

        public ChipHolder(@NonNull View itemView) {
            super(itemView);
            letterText = itemView.findViewById(R.id.letterTxt);
        }
    }
}
