package app.progress3;

import android.content.Context;

/**
 * Credits a hints package bought in the hints store.
 */
public class BoughtHintController {

    public void saveBoughtHints(Context context, int flowers, int hints) {
        new FlowerWallet().addFlowers(context, flowers, hints);
    }
}
