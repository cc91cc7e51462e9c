/*
 * Lays out one hints_section_item per HintSection and fills its packagesContainer with one
 * inflated hint_new_item row per HintPackage, so a section's packs are plain child views rather
 * than a nested list. What a row shows depends on the section type. Type 2 rows use the store
 * fields, easy count and price text. Every other type leaves the easy text blank and shows the
 * flower count as the price. Taps carry the section type, so the listener can tell a money
 * purchase from a flower one.
 */
package store.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import store.model.HintPackage;
import store.model.HintSection;

/**
 * The sections of the hints store: Google Play packs (type 2, bought with money) and the easy and
 * smart hints bought with flowers (types 4 and 5). Each package row (hint_new_item) shows its
 * hints and price; a tap hands the section type and package to the listener.
 */
public class HintsAdapter extends RecyclerView.Adapter<HintsAdapter.SectionHolder> {

    public interface OnHintClickListener {
        void onHintClick(int hintType, HintPackage hintPackage);
    }

    private final Context context;
    private final ArrayList<HintSection> sections;
    /**
     * Optional; until it is set, taps on package rows do nothing.
     */
    private OnHintClickListener listener;

    public HintsAdapter(Context context, ArrayList<HintSection> sections) {
        this.context = context;
        this.sections = sections;
    }

    public void setOnHintClickListener(OnHintClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public SectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SectionHolder(LayoutInflater.from(context).inflate(R.layout.hints_section_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SectionHolder holder, int position) {
        HintSection section = sections.get(position);
        // The Play section carries no picture or texts of its own.
        holder.image.setVisibility(section.getImageRes() != 0 ? View.VISIBLE : View.GONE);
        // A value of 0 means the section has no image or icon, so the view is hidden instead of
        // being set. This also keeps a recycled holder from showing the previous section's
        // picture.
        if (section.getImageRes() != 0) holder.image.setImageResource(section.getImageRes());
        holder.icon.setVisibility(section.getIconRes() != 0 ? View.VISIBLE : View.GONE);
        if (section.getIconRes() != 0) holder.icon.setImageResource(section.getIconRes());
        holder.nameText.setText(section.getName());
        holder.descriptionText.setText(section.getDescription());

        // Holders are recycled, so the previous section's rows must be cleared first or they would
        // pile up above the new ones.
        holder.packages.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        ArrayList<HintPackage> packages = section.getPackages();
        for (int i = 0; i < packages.size(); i++) {
            HintPackage hintPackage = packages.get(i);
            View row = inflater.inflate(R.layout.hint_new_item, holder.packages, false);
            ((TextView) row.findViewById(R.id.smartTxt)).setText(String.valueOf(hintPackage.getHints()));
            ((TextView) row.findViewById(R.id.easyTxt)).setText(section.getType() == 2 ? String.valueOf(hintPackage.getEasyCount()) : "");
            ((TextView) row.findViewById(R.id.hints_priceTxt)).setText(section.getType() == 2
                    ? hintPackage.getPriceText() : String.valueOf(hintPackage.getFlowers()));
            row.findViewById(R.id.hints_check).setVisibility(View.GONE);
            // The divider under the last row is made invisible rather than gone, so every row
            // keeps the same height; with three packages, only i = 2 hides it.
            row.findViewById(R.id.hint_line).setVisibility(i == packages.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            // The click captures this bind's section and package objects rather than a position,
            // so a tap reports the pack the row was drawn from.
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onHintClick(section.getType(), hintPackage);
                }
            });
            holder.packages.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        // A null section list is shown as empty instead of failing.
        return sections != null ? sections.size() : 0;
    }

    public static class SectionHolder extends RecyclerView.ViewHolder {
        public final ImageView image, icon;
        public final TextView nameText, descriptionText;
        public final LinearLayout packages;

        public SectionHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sectionImg);
            icon = itemView.findViewById(R.id.sectionIcon);
            nameText = itemView.findViewById(R.id.nameTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            packages = itemView.findViewById(R.id.packagesContainer);
        }
    }
}
