package app.progress3;

import android.content.Context;

/**
 * Credits a hints package bought in the hints store.
 */
public class BoughtHintController {

    public void saveBoughtHints(Context context, int easyHints, int smartHints) {
        new FlowerWallet().addFlowers(context, easyHints, smartHints);
    }
}
