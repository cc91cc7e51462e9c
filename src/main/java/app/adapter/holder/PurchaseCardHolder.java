/*
 * Binds the views of one purchase card and picks between two layouts by viewType; unlike the other
 * holders it has no getters, so the adapter reads the public fields directly.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

public class PurchaseCardHolder extends RecyclerView.ViewHolder {
    /**
     * Which of these fields are set depends on viewType; any field outside the chosen branch stays
     * null.
     */
    public LinearLayout shieldButton, buy1Button, buy2Button, buy3Button, buy4Button;
    public ImageView iconImage, easyOneImage, easyTwoImage, easyThreeImage;
    public TextView nameText, descriptionText, price1Text, price2Text, price3Text, price4Text, count1Text,
            count2Text, count3Text, smartCount1Text, easyCount1Text, smartCount2Text, easyCount2Text,
            smartCount3Text, easyCount3Text, easyCount4Text, smartCount4Text;

    public PurchaseCardHolder(View itemView, int viewType) {
        super(itemView);

        // Type 1 is the shield card: only shieldButton is assigned, so every text, image and buy
        // field stays null for it.
        if (viewType == 1) {
            shieldButton = (LinearLayout) itemView.findViewById(R.id.shieldButton);
            TextView priceText = (TextView) itemView.findViewById(R.id.priceTxt);
        } else {
            iconImage = (ImageView) itemView.findViewById(R.id.iconImg);
            nameText = (TextView) itemView.findViewById(R.id.nameTxt);
            descriptionText = (TextView) itemView.findViewById(R.id.descriptionTxt);
            price1Text = (TextView) itemView.findViewById(R.id.price1Txt);
            price2Text = (TextView) itemView.findViewById(R.id.price2Txt);
            price3Text = (TextView) itemView.findViewById(R.id.price3Txt);
            price4Text = (TextView) itemView.findViewById(R.id.price4Txt);
            count1Text = (TextView) itemView.findViewById(R.id.count1Txt);
            count2Text = (TextView) itemView.findViewById(R.id.count2Txt);
            count3Text = (TextView) itemView.findViewById(R.id.count3Txt);
            easyOneImage = (ImageView) itemView.findViewById(R.id.easyOneImg);
            easyTwoImage = (ImageView) itemView.findViewById(R.id.easyTwoImg);
            easyThreeImage = (ImageView) itemView.findViewById(R.id.easyThreeImg);
            // The buy buttons are LinearLayouts, so the adapter attaches click listeners to these
            // containers rather than to Button widgets.
            buy1Button = (LinearLayout) itemView.findViewById(R.id.buy1Btn);
            buy2Button = (LinearLayout) itemView.findViewById(R.id.buy2Btn);
            buy3Button = (LinearLayout) itemView.findViewById(R.id.buy3Btn);
            buy4Button = (LinearLayout) itemView.findViewById(R.id.buy4Btn);
            easyCount1Text = (TextView) itemView.findViewById(R.id.easyCount1Txt);
            smartCount1Text = (TextView) itemView.findViewById(R.id.smartCount1Txt);
            easyCount2Text = (TextView) itemView.findViewById(R.id.easyCount2Txt);
            smartCount2Text = (TextView) itemView.findViewById(R.id.smartCount2Txt);
            easyCount3Text = (TextView) itemView.findViewById(R.id.easyCount3Txt);
            smartCount3Text = (TextView) itemView.findViewById(R.id.smartCount3Txt);
            easyCount4Text = (TextView) itemView.findViewById(R.id.easyCount4Txt);
            smartCount4Text = (TextView) itemView.findViewById(R.id.smartCount4Txt);
        }


    }
}
