/*
 * Looks up the views of a settings row. The name, image, divider and share button are looked up
 * for every row, and extra controls are added according to viewType. Fields for controls a type
 * lacks stay null, so callers must match the getters to the type.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class SettingsItemHolder extends RecyclerView.ViewHolder {
    public TextViewCustom nameText, descriptionText, nameToText;
    public ImageView image;
    public SwitchCompat switchSetting;
    public RadioButton radioButton;
    public View viewLine;
    public LinearLayout shareAdButton;

    public SettingsItemHolder(View itemView, int viewType) {
        super(itemView);

        nameText = (TextViewCustom) itemView.findViewById(R.id.nameItem);
        image = (ImageView) itemView.findViewById(R.id.imageItem);
        viewLine = itemView.findViewById(R.id.viewLine);
        // These are independent ifs, so one type can gain several controls: types 5 and 8 get
        // nameToText here and radioButton below, type 2 gets a switch with a description, types 1
        // and 4 get only a description, and type 3 gets only a radio button.
        if (viewType == 5 || viewType == 8) {
            nameToText = (TextViewCustom) itemView.findViewById(R.id.nameItemTo);
        }
        if (viewType == 2) {
            switchSetting = (SwitchCompat) itemView.findViewById(R.id.switchSett);
            descriptionText = (TextViewCustom) itemView.findViewById(R.id.description_txt);
        }
        if (viewType == 1 || viewType == 4) {
            descriptionText = (TextViewCustom) itemView.findViewById(R.id.description_txt);
        }
        // A type outside 1 to 5 and 8, such as 6 or 7, ends up with only the four common views
        // set.
        if (viewType == 3 || viewType == 5 || viewType == 8) {
            radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
        }
        // Looked up for every type; in layouts without shareAdBtn this field is null.
        shareAdButton = (LinearLayout) itemView.findViewById(R.id.shareAdBtn);
    }

    public TextViewCustom getDescriptionText() {
        return descriptionText;
    }

    public ImageView getImage() {
        return image;
    }

    public TextViewCustom getNameText() {
        return nameText;
    }

    public TextViewCustom getNameToText() {
        return nameToText;
    }

    public RadioButton getRadioButton() {
        return radioButton;
    }

    public LinearLayout getShareAdButton() {
        return shareAdButton;
    }

    public SwitchCompat getSwitchSetting() {
        return switchSetting;
    }

    public View getViewLine() {
        return viewLine;
    }
}
