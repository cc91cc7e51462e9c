/*
 * Binds each FeatureItem to a row inflated from feature_item, setting the icon from its drawable
 * resource id and the text from its text. Rows have no click handling. The list is read as given,
 * and its size is used directly as the row count.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.models.FeatureItem;

/**
 * The Premium features carousel of the paywall: icon and text per feature.
 */
public class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureHolder> {

    private final Context context;
    private final ArrayList<FeatureItem> items;

    public FeatureAdapter(Context context, ArrayList<FeatureItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public FeatureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FeatureHolder(LayoutInflater.from(context).inflate(R.layout.feature_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FeatureHolder holder, int position) {
        FeatureItem item = items.get(position);
        // getIconRes must return a drawable resource id, since it goes straight to
        // setImageResource.
        holder.icon.setImageResource(item.getIconRes());
        holder.text.setText(item.getText());
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so the list must be non-null by the time the RecyclerView
        // first asks for the count.
        return items.size();
    }

    public static class FeatureHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView text;

        public FeatureHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.featureImg);
            text = itemView.findViewById(R.id.featureTxt);
        }
    }
}
