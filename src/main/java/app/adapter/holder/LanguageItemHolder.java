/*
 * Holds the image, name, description, checkbox and divider of one language row, looked up once so
 * the adapter can rebind the row when it is recycled.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class LanguageItemHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextViewCustom nameText, descriptionText;
    public CheckBox checkBox;
    public View line;

    /**
     * The same five views are looked up for every viewType; the value is accepted but does not
     * change which fields get set.
     */
    public LanguageItemHolder(View itemView, int viewType) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.image);
        nameText = (TextViewCustom) itemView.findViewById(R.id.name);
        descriptionText = (TextViewCustom) itemView.findViewById(R.id.description);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        line = itemView.findViewById(R.id.line);
    }
}
