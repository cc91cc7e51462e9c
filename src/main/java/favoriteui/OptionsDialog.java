/*
 * Builds a dialog of tappable text rows for one list type, each row carrying an action number.
 * show decides which rows appear, addOption creates a row, and a tap hides the dialog and passes
 * the number to onAction, which calls the matching listener method. The listener is looked up only
 * at tap time, and currentFragment, stored by show, is the value handed to onSearch.
 */
package favoriteui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.turkish.R;

import dialogs.DialogVisibility;

/**
 * The options of a favourites screen, by list type: 8 the add menu (new list, search, items per
 * review), 5 the list tools (group, remove, delete), 2 and 3 an item (open, show its items,
 * rename, image position, delete; 2 is pinned and cannot be deleted), 4 a folder (show its items,
 * rename, delete), 7 a word or phrase (play, practice, delete). Each option closes the dialog and calls the action listener, which may be set
 * after show.
 */
public class OptionsDialog {
    /**
     * Used to create the option rows and to read the screen density for their padding.
     */
    public Context context;
    public Dialog dialog;
    public ActionListener listener;
    /**
     * Stored by show so that the search action reports the screen the dialog was opened from.
     */
    public int currentFragment;

    public interface ActionListener {
        void onSearch(int currentFragment);

        void onDelete();

        void onCreateNew();

        void onGroupMode();

        void onToggleImagePlacement();

        void onOpen();

        void onOpenFavorite();

        void onDeleteMode();

        void onItemsPerReview();

        void onRemoveMode();

        void onRename();

        void onPlay();

        void onPractice();
    }

    public OptionsDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * count is the number of items of a list (type 5): grouping needs two.
     */
    public void show(String table, int itemType, int type, int count, int favoriteId, int currentFragment) {
        this.currentFragment = currentFragment;
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options_layout);
        LinearLayout list = dialog.findViewById(R.id.optionsDialogList);

        // Types 8, 5, 4 and 7 have their own rows; every other type, including 2 and 3, gets the
        // default item rows.
        switch (type) {
            case 8:
                addOption(list, R.string.fav_opt_new, 1);
                addOption(list, R.string.fav_opt_search, 2);
                addOption(list, R.string.fav_opt_per_review, 3);
                break;
            case 5:
                // With count 1 only the remove and delete-mode rows appear; count 2 or more adds
                // grouping first.
                if (count >= 2) {
                    addOption(list, R.string.fav_opt_group, 4);
                }
                addOption(list, R.string.fav_opt_remove, 5);
                addOption(list, R.string.fav_opt_delete_mode, 6);
                break;
            case 4:
                addOption(list, R.string.fav_opt_open_list, 8);
                addOption(list, R.string.fav_opt_rename, 9);
                addOption(list, R.string.fav_opt_delete, 11);
                break;
            case 7:
                addOption(list, R.string.fav_opt_play, 12);
                addOption(list, R.string.fav_opt_practice, 13);
                addOption(list, R.string.fav_opt_delete, 11);
                break;
            default:
                addOption(list, R.string.fav_opt_open, 7);
                addOption(list, R.string.fav_opt_open_list, 8);
                addOption(list, R.string.fav_opt_rename, 9);
                addOption(list, R.string.fav_opt_image, 10);
                // Type 2 gets the four rows without delete (11), type 3 and other types get all
                // five.
                if (type != 2) {
                    addOption(list, R.string.fav_opt_delete, 11);
                }
                break;
        }

        new DialogVisibility().show(true, dialog);
    }

    public final void addOption(LinearLayout list, int textRes, final int action) {
        TextView option = new TextView(context);
        option.setText(textRes);
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setTextSize(18f);
        // Sixteen density-independent pixels as real pixels: density 2.0 gives 32 px, 1.5 gives 24
        // px, on all four sides.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        option.setPadding(padding, padding, padding, padding);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden before the action runs, whether or not a listener is set.
                new DialogVisibility().show(false, dialog);
                onAction(action);
            }
        });
        list.addView(option);
    }

    public final void onAction(int action) {
        // With no listener a tap only closes the dialog; because the check happens here, a
        // listener set after show still receives the tap.
        if (listener == null)
            return;
        // The numbers match those given in show; a number not listed here does nothing.
        switch (action) {
            case 1: listener.onCreateNew(); break;
            case 2: listener.onSearch(currentFragment); break;
            case 3: listener.onItemsPerReview(); break;
            case 4: listener.onGroupMode(); break;
            case 5: listener.onRemoveMode(); break;
            case 6: listener.onDeleteMode(); break;
            case 7: listener.onOpen(); break;
            case 8: listener.onOpenFavorite(); break;
            case 9: listener.onRename(); break;
            case 10: listener.onToggleImagePlacement(); break;
            case 11: listener.onDelete(); break;
            case 12: listener.onPlay(); break;
            case 13: listener.onPractice(); break;
        }
    }
}
