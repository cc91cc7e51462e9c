/*
 * Builds and runs the settings list of the more menu: createMenuItems turns current preferences
 * and settings into MenuItem2 rows, MoreMenuAdapter shows them in a RecyclerView, and one switch
 * in the adapter's click listener routes each row id. Toggle rows write the new value and then
 * clear and refill menuItems, so every row is rebuilt from stored state. Dialog rows open
 * MessageDialog, InfoDialog or PromoCodeDialog, and any other id goes out on EventBus as an
 * ActionEvent. The child mode value read in onViewCreated is kept in initialChildMode and compared
 * again in onDestroyView, so a change is announced once when the view goes away. The host is cast
 * to BaseSignInActivity each time rows are built, and to MainActivity in the account and promo
 * branches.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.signin.BaseSignInActivity;
import app.sync.AnalyticsLogger;
import app.util.AppUtils;
import app.util.AppPreferences;
import store.ui.MoreMenuAdapter;

import app.events.ActionEvent;
import app.model.MenuItem2;
import app.progress2.Step;

import dialogs.InfoDialog;
import dialogs.MessageDialog;
import dialogs.PromoCodeDialog;

public class MoreMenuFragment3 extends BaseFragment {

    /**
     * Host activity captured in onViewCreated and used by every click branch. If there was no host
     * at that point, no list or adapter is ever set up.
     */
    public Context context;
    /**
     * Child mode (channel) value at view creation. onDestroyView compares the current value
     * against it to decide whether to post ActionEvent(1).
     */
    public int initialChildMode;
    /**
     * True while the promo code dialog was opened less than 500 ms ago, so a quick second tap on
     * that row opens nothing.
     */
    public boolean busy;
    /**
     * The row list handed to MoreMenuAdapter. Toggles refill this same object in place rather than
     * assigning a new list.
     */
    public ArrayList<MenuItem2> menuItems;

    /**
     * The font row's description: the word for the stored text size step (AppPreferences text font
     * dimension, 0 to 2).
     */
    public final String getFontLabel() {
        // The stored step indexes the array directly, so the array needs an entry for each value
        // case 15 can store: 0, 1 and 2.
        return getResources().getStringArray(R.array.more_menu_font_sizes)[AppPreferences.getTextFontDimension(getHostActivity())];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.more_menu_parent_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks menu 4 as current on every resume; the back handler below passes the same 4 to
        // closeMenu.
        setCurrentMenu(4);

        // The view must hold focus for its key listener to receive the back key, hence focusable
        // in touch mode and requestFocus. With no view yet, no handler is bound.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-up of back is handled and consumed. Its key-down and all other
                    // keys return false and go on to default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeMenu(4);
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getHostActivity();
        rootView = view;
        // settings comes from BaseFragment; this snapshot is what onDestroyView compares against.
        initialChildMode = settings.getChannel();
        // Cleared for each new view, so a busy state left from an earlier view cannot block the
        // promo row.
        busy = false;

        if (context != null) {
            menuItems = createMenuItems(context);
            RecyclerView mRecyclerView = view.findViewById(R.id.recycle_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The 4 given to the adapter is the same menu id used with setCurrentMenu and
            // closeMenu.
            MoreMenuAdapter adapter = new MoreMenuAdapter(context, menuItems, 4);
            mRecyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new MoreMenuAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int id) {
                    // Cases match the first MenuItem2 argument in createMenuItems. Rows 18 and 24
                    // have no case and fall to default.
                    switch (id) {
                        case 10: // child mode
                            // Flips between 1 and 0, and any stored value other than 1 becomes 1:
                            // 0 gives 1, 1 gives 0. The logged value is read back after the write.
                            settings.setChannel(context, settings.getChannel() == 1 ? 0 : 1);
                            new AnalyticsLogger().logSetting(context, "ch", settings.getChannel());

                            // Rebuild so the toggle row shows its new state; the same rebuild
                            // follows each settings change below.
                            menuItems.clear();
                            menuItems.addAll(createMenuItems(context));

                            break;

                        case 14: // tutorial reset
                            MessageDialog md = new MessageDialog(context);
                            md.showSimple(context.getString(R.string.tutorial_reset_title), context.getString(R.string.tutorial_reset_message), context.getString(R.string.button_no), context.getString(R.string.button_yes), true);
                            // Listeners are set after showSimple. onRightClick goes with the
                            // fourth label (yes), as the other dialogs here pair their third label
                            // with onLeftClick.
                            md.setListeners(new MessageDialog.ButtonListener() {
                                @Override
                                public boolean onRightClick() {
                                    // Yes resets the tutorial and clears the hands-free viewed
                                    // flag, then confirms with an info dialog. Both buttons return
                                    // false.
                                    AppUtils.resetTutorial(context, true);
                                    AppPreferences.setHandsFreeViewed(context, false);

                                    InfoDialog id = new InfoDialog();
                                    id.showInfo(context, getResources().getString(R.string.tu_re_ti), getResources().getString(R.string.tu_re_me));

                                    return false;
                                }

                                @Override
                                public boolean onLeftClick() {
                                    return false;
                                }
                            });
                            break;

                        case 21: // remove account
                            // Removal takes two dialogs. Confirming the first (ok label, left
                            // button) opens an info dialog, and only that dialog's dismissal
                            // starts the removal.
                            MessageDialog md1 = new MessageDialog(context);
                            md1.showSimple(context.getResources().getString(R.string.remove_account_first_dialog_title),
                                    context.getResources().getString(R.string.remove_account_first_dialog_message),
                                    context.getResources().getString(R.string.remove_account_first_dialog_button_ok),
                                    context.getResources().getString(R.string.remove_account_first_dialog_button_cancel), true);

                            md1.setListeners(new MessageDialog.ButtonListener() {
                                @Override
                                public boolean onLeftClick() {
                                    // If context is null when the button is pressed, nothing is
                                    // shown and no removal starts.
                                    if (context != null) {
                                        InfoDialog id = new InfoDialog();

                                        // On dismissal the host, cast to MainActivity, begins
                                        // account removal and then clears course fragments with
                                        // false, in that order.
                                        id.setListener(new InfoDialog.InfoListener() {
                                            @Override
                                            public void onDismiss() {
                                                ((MainActivity) context).beginAccountRemoval();
                                                ((MainActivity) context).clearCourseFragments(false);
                                            }
                                        });
                                        // showInfo runs after setListener, so the dismiss callback
                                        // is in place before the dialog can close.
                                        id.showInfo(context, getString(R.string.remove_account_second_dialog_title), getString(R.string.remove_account_second_dialog_message));
                                    }

                                    return false;
                                }

                                @Override
                                public boolean onRightClick() {
                                    return false;
                                }
                            });
                            break;

                        case 17: // promo code
                            // Three checks in order: a connection type other than 0, a signed-in
                            // user, then the busy flag. Each failing check has its own dialog,
                            // except busy, which silently drops the tap.
                            if (AppUtils.getConnectionType(context) != 0) {
                                if (AppUtils.isSignedIn(context)) {
                                    if (!busy) {
                                        // busy is raised before the dialog opens and lowered by a
                                        // Handler 500 ms later, whether or not the dialog is still
                                        // showing.
                                        busy = true;

                                        PromoCodeDialog promoCodeDialog = new PromoCodeDialog(context);
                                        promoCodeDialog.showDialog();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                busy = false;
                                            }
                                        }, 500);

                                    }

                                } else {
                                    // Not signed in: the left button (ok label) clears course
                                    // fragments with true, and the right button only closes the
                                    // dialog.
                                    MessageDialog messageDialog = new MessageDialog(context);
                                    messageDialog.showSimple(getResources().getString(R.string.dialog_register_to_use_promocde_title), getResources().getString(R.string.dialog_register_to_use_promocode_message),
                                            getResources().getString(R.string.dialog_register_to_buy_with_flowers_button_ok), getResources().getString(R.string.dialog_register_to_buy_with_flowers_button_cancel), false);

                                    messageDialog.setListeners(new MessageDialog.ButtonListener() {
                                        @Override
                                        public boolean onRightClick() {
                                            return false;
                                        }

                                        @Override
                                        public boolean onLeftClick() {
                                            ((MainActivity) context).clearCourseFragments(true);

                                            return false;
                                        }
                                    });
                                }
                            } else {
                                // No connection: only an info dialog is shown, whatever the
                                // sign-in state.
                                InfoDialog info = new InfoDialog();
                                info.showInfo(context, context.getString(R.string.internet_connection_title), context.getString(R.string.internet_connection_message));
                            }

                            break;

                        case 23: { // consent setting
                            // Same 1/0 flip as child mode, logged under "dp". The row exists only
                            // while consent is available, so this case is reachable only then.
                            settings.setDisplayPosition(context, settings.getDisplayPosition() == 1 ? 0 : 1);
                            new AnalyticsLogger().logSetting(context, "dp", settings.getDisplayPosition());
                            menuItems.clear();
                            menuItems.addAll(createMenuItems(context));
                        }
                        break;

                        case 25: // app animations
                            // Boolean flip. Unlike the child mode and consent toggles, it is not
                            // logged.
                            AppPreferences.setAppAnimationsState(context, !AppPreferences.isAppAnimationsEnabled(context));
                            menuItems.clear();
                            menuItems.addAll(createMenuItems(context));
                            break;

                        case 28: { // sound mode
                            // Same 1/0 flip as child mode, also not logged.
                            settings.setSoundMode(context, settings.getSoundMode() == 1 ? 0 : 1);
                            menuItems.clear();
                            menuItems.addAll(createMenuItems(context));
                        }
                        break;

                        case 15: // font: the text size steps 0 to 2 in turn
                            // Steps wrap around: 0 to 1, 1 to 2, 2 to 0. The rebuilt font row then
                            // shows the word for the new step through getFontLabel.
                            AppPreferences.setTextFontDimension(context, (AppPreferences.getTextFontDimension(context) + 1) % 3);
                            menuItems.clear();
                            menuItems.addAll(createMenuItems(context));
                            break;

                        case 27: // appearance, flipped as the toggles are; Step 23 restyles the main screen
                            AppPreferences.setAppearanceState(context, AppPreferences.getAppearanceState(context) == 1 ? 0 : 1);
                            // Posted after the write, so subscribers reading the appearance state
                            // see the new value.
                            EventBus.getDefault().post(new Step(23));
                            menuItems.clear();
                            menuItems.addAll(createMenuItems(context));
                            break;

                        default:
                            // Ids without a case, such as 18 and 24, are passed on with this
                            // fragment's fragmentId and a third value of 1 for a subscriber to act
                            // on.
                            EventBus.getDefault().post(new ActionEvent(fragmentId, id, 1));
                            break;
                    }
                }
            });
        }
    }

    // Numeric icon arguments are drawable resource ids.
    public final ArrayList<MenuItem2> createMenuItems(Context context) {
        // Rows are added in fixed display order. The first MenuItem2 argument is the id the click
        // switch reads, so ids must stay unique and match its cases.
        ArrayList<MenuItem2> items = new ArrayList<>();

        items.add(new MenuItem2(18, 1, getResources().getString(R.string.more_menu_item_course_settings), 2131231072));

        items.add(new MenuItem2(15, 1, getResources().getString(R.string.more_menu_item_font), getFontLabel()));

        // The description index is the state plus one: state 0 reads entry 1 and state 1 reads
        // entry 2, so the array needs at least three entries.
        items.add(new MenuItem2(27, 1, getResources().getString(R.string.more_menu_item_appearance), getResources().getStringArray(R.array.more_menu_appearance_states)[AppPreferences.getAppearanceState(context) + 1], 2131230838));

        items.add(new MenuItem2(24, 1, getResources().getString(R.string.more_menu_item_transfer_progress), 2131232352));

        // Rows passing 2 as the second argument end with a boolean read from the current setting,
        // so a rebuild after a toggle shows the new state.
        items.add(new MenuItem2(25, 2, getResources().getString(R.string.more_menu_item_app_animations), getResources().getString(R.string.more_menu_item_app_animations_description), 2131232356, AppPreferences.isAppAnimationsEnabled(context)));

        items.add(new MenuItem2(28, 2, getResources().getString(R.string.more_menu_item_sound), 2131231972, settings.getSoundMode() == 1));

        items.add(new MenuItem2(10, 2, getResources().getString(R.string.more_menu_item_child), getResources().getString(R.string.more_menu_item_child_description), 2131231903, settings.getChannel() == 1));

        items.add(new MenuItem2(14, 4, getResources().getString(R.string.more_menu_item_tutorial), 2131232220));

        // Without consent available this row is left out, and id 23 never reaches the click
        // switch.
        if (AppPreferences.isConsentAvailable(context))
            items.add(new MenuItem2(23, 2, getResources().getString(R.string.consent_setting_item_name), getResources().getString(R.string.consent_setting_item_description), 2131232362, settings.getDisplayPosition() == 1));

        items.add(new MenuItem2(17, 4, getResources().getString(R.string.more_menu_item_promo_code), 2131232127));

        // context must be a BaseSignInActivity here. The remove account row appears only for a
        // signed-in user.
        if (((BaseSignInActivity) context).isUserSignedIn())
            items.add(new MenuItem2(21, 4, getResources().getString(R.string.remove_account_settings_item), getResources().getString(R.string.remove_account_settings_item_description), 2131232210));

        return items;
    }

    @Override
    public void onDestroyView() {
        // A child mode change made while the menu was open is announced once here with
        // ActionEvent(1). Toggling twice returns to the snapshot and posts nothing.
        if (settings != null && initialChildMode != settings.getChannel())
            EventBus.getDefault().post(new app.events.ActionEvent(1));

        super.onDestroyView();
    }
}
