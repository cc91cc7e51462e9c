/*
 * Reloads the fragment's limits from remote config when the items-per-review screen closes, so
 * later word selection uses the new iconSize, then posts Step 7.
 */
package favorites2;

import com.norvotix.utils.RemoteConfigHelper;

import app.progress2.Step;

import app.review.ItemsPerReviewFragment;

import org.greenrobot.eventbus.EventBus;

public class RefreshCallback implements ItemsPerReviewFragment.OnCloseListener {

    public final ItemActionsListener owner;

    public RefreshCallback(ItemActionsListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClose() {
        owner.fragment.config = new RemoteConfigHelper().getFavoriteLimits(owner.fragment.context);
        EventBus.getDefault().post(new Step(7));
    }
}
