/*
 * Looks up only the views that belong to the layout chosen by viewType and leaves every other
 * field null, so the adapter must use just the getters that match the type it created.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class PremiumOptionHolder extends RecyclerView.ViewHolder {
    public LinearLayout subsContainer, inAppPurchaseContainer, oneLanguageButton, allLanguageButton, moveView, freeContainer;
    public TextViewCustom untilText;

    public PremiumOptionHolder(View itemView, int viewType) {
        super(itemView);

        // Three cases: type 1 gets the subscription and purchase containers and their buttons,
        // types 4 and 7 get only the until text, and every other type gets only the free
        // container. For example, viewType 4 leaves getSubsContainer() and getFreeContainer()
        // returning null.
        if (viewType == 1) {
            LinearLayout featureTextContainer = (LinearLayout) itemView.findViewById(R.id.feature_text_container);
            subsContainer = (LinearLayout) itemView.findViewById(R.id.premium_subs_container);
            inAppPurchaseContainer = (LinearLayout) itemView.findViewById(R.id.inAppPurchaseContainer);
            oneLanguageButton = (LinearLayout) itemView.findViewById(R.id.oneLanguageBtn);
            allLanguageButton = (LinearLayout) itemView.findViewById(R.id.allLanguageBtn);
            moveView = (LinearLayout) itemView.findViewById(R.id.moveView);
        } else if (viewType == 4 || viewType == 7) {
            untilText = (TextViewCustom) itemView.findViewById(R.id.until_txt);
        } else {
            freeContainer = (LinearLayout) itemView.findViewById(R.id.freeContainer);
        }


    }

    /**
     * Non-null only for view types 4 and 7.
     */
    public TextViewCustom getUntilText() {
        return untilText;
    }

    public LinearLayout getSubsContainer() {
        return subsContainer;
    }

    public LinearLayout getInAppPurchaseContainer() {
        return inAppPurchaseContainer;
    }

    public LinearLayout getOneLanguageButton() {
        return oneLanguageButton;
    }

    public LinearLayout getAllLanguageButton() {
        return allLanguageButton;
    }

    public LinearLayout getMoveView() {
        return moveView;
    }

    public LinearLayout getFreeContainer() {
        return freeContainer;
    }
}
