/*
 * Handles the options dialog's actions for one row, or for the level itself when item is null and
 * position is -1, by forwarding each action to the FavoritesFragment that opened the dialog. Mode
 * actions set adapter mode 2, 3 or 4 and then call updateToolbar with the same number. Delete,
 * rename and items-per-review hand off to DeleteConfirmListener, RenameCallback and
 * RefreshCallback, which read fragment, item and position back from this object.
 */
package favorites2;

import android.content.res.Resources;

import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import app.progress2.Step;

import app.util.AppUtils;

import app.review.ItemsPerReviewFragment;

import favoriteui.OptionsDialog;
import favoriteui.RenameDialog;

import dialogs.MessageDialog;

import favoritemodel.FavoriteItem;

import org.greenrobot.eventbus.EventBus;

public class ItemActionsListener implements OptionsDialog.ActionListener {
        public final FavoritesFragment fragment;
        public final FavoriteItem item;
        public final int position;

        public ItemActionsListener(FavoritesFragment fragment, FavoriteItem item, int position) {
            this.fragment = fragment;
            this.item = item;
            this.position = position;
        }

        @Override
        public void onSearch(int currentFragment) {
            fragment.openSearch(currentFragment);
        }

        @Override
        public void onDelete() {
            // Without an item, as from openMainList, delete does nothing.
            if (item != null) {
                MessageDialog dialog = new MessageDialog(fragment.context);
                Resources res = fragment.context.getResources();
                dialog.showSimple(res.getString(R.string.fa_di_de_ti), res.getString(R.string.fa_di_de_ms_pl), res.getString(R.string.fa_di_de_de), res.getString(R.string.fa_di_de_ca), false);
                dialog.setListeners(new DeleteConfirmListener(this));
            }
        }

        @Override
        public void onCreateNew() {
            fragment.showRenameDialog();
        }

        @Override
        public void onGroupMode() {
            if (fragment.adapter != null) {
                fragment.adapter.setMode(3);
            }
            fragment.updateToolbar(3);
        }

        @Override
        public void onToggleImagePlacement() {
            // Stores, through the fragment's repository, the placement computed for the item's
            // table.
            fragment.favoriteRepo.setImagePlacement(AppUtils.getImagePlacement(item.getTable()));
        }

        @Override
        public void onOpen() {
            // Falls back to the level's own favorite when the item has no table.
            FavoriteItem openItem = item != null && item.getTable() != null ? item : fragment.favorite;
            fragment.openContent(openItem);
        }

        @Override
        public void onOpenFavorite() {
            fragment.openFavoriteFragment(item);
        }

        @Override
        public void onDeleteMode() {
            // The mode is set only when the view and adapter exist, but the toolbar is redrawn and
            // the bottom bar opened regardless. Size 0 opens the bar at DISABLED_ALPHA.
            if (fragment.rootView != null && fragment.adapter != null) {
                fragment.adapter.setMode(4);
            }
            fragment.updateToolbar(4);
            fragment.animateBottomBar(0, 0);
        }

        @Override
        public void onItemsPerReview() {
            EventBus.getDefault().post(new Step(6));
            ItemsPerReviewFragment cf = new ItemsPerReviewFragment();
            FragmentTransaction transaction = ((MainActivity) fragment.getContext()).getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
            transaction.add(R.id.popup_menu_container, cf, "favoriteUnitsPerSession").commit();

            // On close, the limits are reloaded and Step 7 is posted.
            cf.setOnCloseListener(new RefreshCallback(this));
        }

        @Override
        public void onRemoveMode() {
            if (fragment.adapter != null) {
                fragment.adapter.setMode(2);
            }
            fragment.updateToolbar(2);
        }

        @Override
        public void onRename() {
            if (item != null) {
                RenameDialog d = new RenameDialog(fragment.context);
                d.setInitialText(item.getTitle());
                d.setOnNameEnteredListener(new RenameCallback(this));
            }
        }

        @Override
        public void onPlay() {
            // Type 11 plays every entry, and type 12 practises the shuffled subset chosen by
            // selectWords.
            fragment.startGame(item, 11);
        }

        @Override
        public void onPractice() {
            fragment.startGame(item, 12);
        }
    }
