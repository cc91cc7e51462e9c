/*
 * Binds each OfferItem to a row showing the price, an optional label, the discount text, and a
 * check icon and background chosen from its selected flag. The adapter only reports taps along
 * with the position. Nothing here redraws after a tap, so a change of selection shows only once
 * the caller updates the items and notifies the adapter.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.models.OfferItem;
import compat.DrawableLoader;

/**
 * The paywall offers (PremiumWelcomeFragment): price, its label (the lifetime offer's old price is
 * struck through), the discount and a check on the selected one. A tap goes to the listener,
 * which moves the selection.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferHolder> {

    public interface OnOfferClickListener {
        /**
         * position is the adapter position at the time of the tap; a row without a position sends
         * no report.
         */
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final ArrayList<OfferItem> offers;
    private OnOfferClickListener listener;

    public OfferAdapter(Context context, ArrayList<OfferItem> offers) {
        this.context = context;
        this.offers = offers;
    }

    public void setOnOfferClickListener(OnOfferClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public OfferHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OfferHolder(LayoutInflater.from(context).inflate(R.layout.offer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OfferHolder holder, int position) {
        OfferItem offer = offers.get(position);
        holder.priceText.setText(offer.getPrice());
        holder.labelText.setText(offer.getLabel());
        // A null label hides the label view; an empty string leaves it visible but blank.
        holder.labelText.setVisibility(offer.getLabel() != null ? View.VISIBLE : View.GONE);
        if (offer.getType() == 3) {
            // The strike-through flag is set or cleared on every bind because holders are
            // recycled; otherwise a holder last used for a type 3 offer would keep it for another
            // offer.
            holder.labelText.setPaintFlags(holder.labelText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.labelText.setPaintFlags(holder.labelText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // A discount of zero or less shows nothing. For example, a discount of 30 shows "-30%".
        holder.discountText.setText(offer.getDiscount() > 0 ? "-" + offer.getDiscount() + "%" : "");
        holder.checkImage.setImageResource(offer.isSelected() ? R.drawable.blue_check : R.drawable.check_unselected);
        // The background follows the same selected flag as the check icon.
        holder.itemView.setBackground(DrawableLoader.getDrawable(context,
                offer.isSelected() ? R.drawable.rectangle_background_true : R.drawable.rectangle_background));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return offers != null ? offers.size() : 0;
    }

    public static class OfferHolder extends RecyclerView.ViewHolder {
        public final TextView priceText, labelText, discountText;
        public final ImageView checkImage;

        public OfferHolder(@NonNull View itemView) {
            super(itemView);
            priceText = itemView.findViewById(R.id.priceTxt);
            labelText = itemView.findViewById(R.id.labelTxt);
            discountText = itemView.findViewById(R.id.discountTxt);
            checkImage = itemView.findViewById(R.id.checkImg);
        }
    }
}
