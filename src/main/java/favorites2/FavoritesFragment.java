/*
 * A fragment for one level of a nested favorites list. It reads its FavoriteItem and depth from
 * its arguments, then drives the toolbar, the bottom action bar, the dialogs and the navigation
 * for that level. The parts are tied together by adapter modes. Mode 1 is normal;
 * ItemActionsListener sets 2, 3 or 4 and then calls updateToolbar with the same number, which
 * rebinds the toolbar and bottom button for that mode. handleBack and confirmAction either return
 * to mode 1 through resetToolbar or pop this level. Games start by picking entries in selectWords,
 * loading them on a GameListLoader and launching the game activity when the words arrive.
 */
package favorites2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import base.BaseActivity;

import app.progress2.LayoutDefaults;
import app.progress2.Step;

import app.model.WordItem;
import app.model.WordListHolder;

import adapters.FavoriteAdapter;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import favorites.FavoriteFragment;
import favoriteui.GroupFragment;
import favoriteui.ContentFragment;
import favoriteui.OptionsDialog;
import favoriteui.RenameDialog;

import dialogs.LoadingDialog;
import dialogs.MessageDialog;

import favoritemodel.FavoriteItem;

import app.sync2.FavoriteRepository;

import search.SearchMainFragment;

import app.progress3.GameListLoader;
import app.progress3.ReviewScheduler;

import app.model.LoadRequest;

import data.Group;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;

public class FavoritesFragment extends Fragment {

    // region // VARS
    public View rootView;
    /**
     * Captured in onViewCreated only when getContext() is non-null. Most methods use it, several
     * cast it to MainActivity, so they must run after the view is created.
     */
    public Context context;
    public int themeId;
    /**
     * The list shown at this level, with its id replaced in onViewCreated by the repository's
     * group id. An id of 0 makes animateBottomBar and updateToolbar return without doing anything.
     */
    public FavoriteItem favorite;
    public FavoriteRepository favoriteRepo;
    /**
     * adapter holds this level's rows and its selection mode. groupAdapter is used for type 3
     * deletes, and both are redrawn when a child level opened from the tab finishes. Most uses
     * check them for null first.
     */
    public FavoriteAdapter adapter, groupAdapter;
    /**
     * Limits read from remote config: strokeWidth caps the depth at which adding is allowed,
     * iconSize caps the words selectWords picks, and animDuration is passed to search as the total
     * count. RefreshCallback reloads it.
     */
    public LayoutDefaults config;

    /**
     * Depth of this level, where 0 is the tab itself. It is set from the "currentFragment"
     * argument (default 1) only when a favorite is passed, and a child level gets this value plus
     * one.
     */
    public int currentFragment = 0;

    /**
     * Recomputed by updateButtons; the add button is hidden only when both are false.
     */
    public boolean canAdd = true, canShare = true;

    /**
     * The most recently started word loader. It is cancelled in onDestroyView, and the result
     * callback also checks isAdded before it starts the game.
     */
    public GameListLoader loadTask;

    /**
     * Created on demand by getListenerHolder; its listener runs in handleBack just before this
     * level is removed.
     */
    public ListenerHolder listenerHolder;
    // endregion

    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Holds one finished listener; setFinishedListener overwrites any earlier one.
     */
    public static class ListenerHolder {
        public FavoritesFragment.OnFinishedListener listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context every field below stays null, and later methods that use context,
        // favoriteRepo or config depend on this having run.
        if (getContext() != null) {

            context = getContext();
            rootView = view;
            themeId = AppUtils.getThemeId(context);

            favoriteRepo = new FavoriteRepository(context);
            config = new RemoteConfigHelper().getFavoriteLimits(context);

            if (getArguments() != null) {
                favorite = (FavoriteItem) getArguments().getSerializable("favoriteMainData");
                if (favorite != null) {
                    // The passed id is mapped to the group id for its table before any other
                    // repository query uses it.
                    favorite.setId(favoriteRepo.getGroupId(favorite.getTable(), favorite.getId()));
                    currentFragment = getArguments().getInt("currentFragment", 1);
                }
            }
        }
    }

    /**
     * Back handling for a level at depth level. While the adapter is in a mode other than 1, back
     * only leaves that mode: at once for mode 2, through a yes/no dialog otherwise. Otherwise it
     * runs the finished listener, re-attaches and restores the FavoriteFragment tagged one level
     * up, and removes this fragment. For example, level 3 looks for "fav_fragment_2".
     */
    public void handleBack(FragmentActivity contextActivity, int level) {
        if (level == 1) {
            // Leaving level 1 posts Step 7, while opening content or a child level posts Step 6.
            EventBus.getDefault().post(new Step(7));
        }
        if (adapter != null && adapter.getMode() != 1) {
            confirmAction(adapter.getMode());
        } else {
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onFinished();
            }
            FragmentManager fm = contextActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            Fragment fr = fm.findFragmentByTag("fav_fragment_" + (level - 1));
            if (fr != null) {
                if (fr instanceof FavoriteFragment) {
                    if (fr.isDetached()) {
                        ft.attach(fr);
                    }
                    ((FavoriteFragment) fr).restoreAdapter();
                }
            }
            // The parent's attach and this removal share one transaction, so the parent reappears
            // as this level slides out to the right.
            ft.remove(FavoritesFragment.this).commit();
        }
    }

    /**
     * Needs favorite and favoriteRepo to be set. For example, currentFragment 3 with strokeWidth 2
     * gives canAdd false whatever the repository says.
     */
    public void updateButtons() {
        // Adding also needs this level to be no deeper than the maxDepth limit (config.strokeWidth).
        canAdd = favoriteRepo.canAddTo(favorite.getTable(), favorite.getId()) && currentFragment <= config.strokeWidth;
        // A list with id 0 can never be shared, and the repository is not asked in that case.
        canShare = favorite.getId() != 0 && favoriteRepo.canShareTo(favorite.getTable(), favorite.getId());
        if (rootView != null) {
            LinearLayout addBtn = rootView.findViewById(R.id.addBtn);
            addBtn.setVisibility(!canAdd && !canShare ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Game type 11 uses every entry, and other types use a shuffled subset chosen by selectWords.
     * A loading dialog covers the load, and the callback launches wpActivity with request code
     * 123.
     */
    public void startGame(FavoriteItem item, int gameType) {
        ArrayList<int[]> listWordsID = selectWords(item, gameType);
        // A list whose games were never chosen (none came from the cloud) plays every word and
        // phrase game; the choice is stored and uploaded with the list.
        if (AppPreferences.getFavoriteGames(context, item.getTable()).isEmpty()) {
            ArrayList<Integer> games = new ArrayList<>();
            for (int game : ReviewScheduler.WORD_GAMES) games.add(game);
            for (int game : ReviewScheduler.PHRASE_GAMES) games.add(game);
            AppPreferences.setFavoriteGames(context, item.getTable(), games);
            AppPreferences.setFavoriteGamesChanged(context, item.getTable(), true);
        }
        // After the defaulting above, this is false only if the stored games are still empty,
        // which is the only case that opens the content instead.
        if (!AppPreferences.getFavoriteGames(context, item.getTable()).isEmpty()) {
            // With no words selected, nothing is shown or started.
            if (listWordsID != null && !listWordsID.isEmpty()) {
                LoadingDialog loading = new LoadingDialog();
                loading.show(context, 500L);

                loadTask = new GameListLoader(context,
                        10,
                        AppUtils.getCurrentCourseId(context),
                        AppUtils.getNativeLanguageId(context),
                        AppPreferences.getSettings(context));

                loadTask.setResultCallback(new GameListLoader.ResultCallback() {
                    @Override
                    public void onResult(ArrayList<WordItem> words) {
                        loading.dismiss();
                        // The loading dialog is closed first in every case. A null result, or a
                        // fragment that is no longer added, then stops before an activity is
                        // started from a detached fragment.
                        if (words == null || !isAdded()) return;

                        Intent i = new Intent(context, wpActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("gameTypeFlag", 10);
                        b.putInt("favoriteType", gameType);
                        b.putInt("favoriteParent", item.getId());
                        // The loaded words travel as one Serializable extra wrapped in
                        // WordListHolder.
                        b.putSerializable("listWordsID", new WordListHolder(words));
                        b.putString("favoriteTable", item.getTable());

                        i.putExtras(b);
                        ((MainActivity) context).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                        startActivityForResult(i, 123);
                    }
                });

                loadTask.execute(new LoadRequest(listWordsID));
            }
        } else {
            openContent(item);
        }
    }

    /**
     * Leaves a selection mode. Mode 2 resets at once; any other mode first asks with a yes/no
     * dialog. The left button resets, and the right button keeps the current mode.
     */
    public final void confirmAction(int mode) {
        if (mode == 2) {
            resetToolbar();
        } else {
            MessageDialog md = new MessageDialog(context);
            Resources res = context.getResources();
            md.showSimple(res.getString(R.string.fa_di_ac_ti), res.getString(R.string.fa_di_ac_mg),
                    res.getString(R.string.fa_di_ac_ye), res.getString(R.string.fa_di_ac_no), false);
            md.setListeners(new MessageDialog.ButtonListener() {
                @Override
                public boolean onLeftClick() {
                    resetToolbar();
                    return false;
                }

                @Override
                public boolean onRightClick() {
                    return false;
                }
            });
        }
    }

    /**
     * Replaces the container's contents with a ContentFragment for the item's table.
     * commitAllowingStateLoss lets this run after the activity has saved its state, but the change
     * can then be lost if that state is restored.
     */
    public final void openContent(FavoriteItem item) {
        FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
        Fragment contentFragment = new ContentFragment();
        Bundle b = new Bundle();
        b.putString("table", item.getTable());
        contentFragment.setArguments(b);
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        transaction.replace(R.id.CoursesContentContainer, contentFragment).commitAllowingStateLoss();
        EventBus.getDefault().post(new Step(6));
    }

    /**
     * Used to create a new list, so the dialog starts with no text. After a name is entered, the
     * adapter renames this level's table, the toolbar is redrawn for levels other than the root,
     * and the buttons are recomputed.
     */
    public void showRenameDialog() {
        RenameDialog d = new RenameDialog(context);
        d.setInitialText(null);
        d.setOnNameEnteredListener(new RenameDialog.OnNameEnteredListener() {
            @Override
            public void onNameEntered(String name) {
                if (adapter != null) {
                    adapter.renameItem(favorite.getTable(), name);
                }
                if (favorite.getId() != 0) {
                    updateToolbar(1);
                }

                updateButtons();
            }
        });
    }

    /**
     * Option type 8 with no item and position -1 targets this level's own favorite.
     */
    public void openMainList() {
        showOptions(8, null, -1, 0);
    }

    public void openFilteredList(int count) {
        showOptions(5, null, -1, count);
    }

    public void openTypedList(int type, FavoriteItem item, int position) {
        showOptions(type, item, position, 0);
    }

    /**
     * The table and type come from the item when it has a table, and from this level's favorite
     * otherwise. The listener keeps item and position for delete and rename. For example,
     * openFilteredList(7) arrives here as type 5, no item, count 7.
     */
    public void showOptions(int type, FavoriteItem item, int position, int count) {
        OptionsDialog dialog = new OptionsDialog(context);
        dialog.show(
                item != null && item.getTable() != null ? item.getTable() : favorite.getTable(),
                item != null ? item.getType() : favorite.getType(),
                type, count, favorite.getId(), currentFragment
        );
        dialog.setActionListener(new ItemActionsListener(this, item, position));
    }

    /**
     * Pushes the child level with add rather than replace, so this level stays underneath. The tag
     * carries the next depth: from depth 1 the child is "fav_fragment_2".
     */
    public void openFavoriteFragment(FavoriteItem item) {
        EventBus.getDefault().post(new Step(6));
        int nextLevel = currentFragment + 1;

        FavoriteFragment newFragment = FavoriteFragment.newInstance();
        Bundle b = new Bundle();
        b.putSerializable("favoriteMainData", item);
        b.putInt("currentFragment", currentFragment + 1);
        newFragment.setArguments(b);

        ((MainActivity) context).getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.CoursesContentContainer, newFragment, "fav_fragment_" + (nextLevel))
                .commitAllowingStateLoss();

        // The tab (level 0) is not found by tag in handleBack: its rows' counts are redrawn here.
        if (currentFragment == 0) {
            // Only the tab registers this; there the finished listener redraws both adapters so
            // changed row counts show.
            newFragment.setFinishedListener(new OnFinishedListener() {
                @Override
                public void onFinished() {
                    if (adapter != null) adapter.notifyDataSetChanged();
                    if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Type 0 opens the bar and any other type closes it. When opening, alpha goes to 1 if size > 0
     * and to DISABLED_ALPHA if size is 0, each only when it crosses that threshold. Height
     * animates between 0 and value = 2 × padding_normal + 2 × normal_text_size; for example, 16px
     * padding and 14px text give 60px.
     */
    public void animateBottomBar(int type, int size) {
        if (rootView != null && favorite.getId() != 0) {
            int value = getResources().getDimensionPixelSize(R.dimen.padding_normal) * 2 +
                    getResources().getDimensionPixelSize(R.dimen.normal_text_size) * 2;

            LinearLayout bottomBtn = rootView.findViewById(R.id.bottomBtn);
            RelativeLayout.LayoutParams alp = (RelativeLayout.LayoutParams) bottomBtn.getLayoutParams();
            if (type == 0) {
                if (size > 0) {
                    if (bottomBtn.getAlpha() < 1F) {
                        bottomBtn.animate().alpha(1F).setDuration(150).start();
                    }
                } else {
                    if (bottomBtn.getAlpha() == 1F) {
                        bottomBtn.animate().alpha(FavoriteAdapter.DISABLED_ALPHA).setDuration(150).start();
                    }
                }

                // Opens only from fully collapsed, so repeated type 0 calls do not restart the
                // growth.
                if (alp.height == 0) {
                    ValueAnimator anim = ValueAnimator.ofInt(0, value);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            // The same params object is changed on each frame and set again so the
                            // view lays out at the new height.
                            alp.height = val;
                            bottomBtn.setLayoutParams(alp);
                        }
                    });
                    anim.setDuration(150);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.start();
                }
            } else {

                // Closes only from a positive height, so repeated close calls do nothing.
                if (alp.height > 0) {
                    ValueAnimator anim = ValueAnimator.ofInt(value, 0);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            alp.height = val;
                            bottomBtn.setLayoutParams(alp);
                        }
                    });
                    anim.setDuration(150);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.start();
                }
            }
        }
    }

    public void setFinishedListener(FavoritesFragment.OnFinishedListener listener) {
        getListenerHolder().listener = listener;
    }

    public final FavoritesFragment.ListenerHolder getListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }

        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Returns to mode 1, redraws the normal toolbar and closes the bottom bar. confirmAction, the
     * delete confirmation and back handling all use it.
     */
    public final void resetToolbar() {
        if (adapter != null) {
            adapter.setMode(1);
        }
        updateToolbar(1);
        animateBottomBar(4, 0);
    }

    /**
     * Rebinds the toolbar for a mode: 1 normal, 2, 3 for grouping the selection and 4 for deleting
     * it. It does nothing before the view exists or on the root list (id 0). Click listeners are
     * set again on every call.
     */
    public void updateToolbar(int type) {
        if (rootView == null || favorite.getId() == 0) return;

        LinearLayout backBtn = rootView.findViewById(R.id.backBtn);
        TextView selectAllBtn = rootView.findViewById(R.id.selectAllBtn);
        TextView toolbarTitleTxt = rootView.findViewById(R.id.toolbarTitleTxt);
        LinearLayout stateBtn = rootView.findViewById(R.id.stateBtn);
        ImageView stateIcon = rootView.findViewById(R.id.stateIcon);
        LinearLayout addBtn = rootView.findViewById(R.id.addBtn);
        LinearLayout bottomBtn = rootView.findViewById(R.id.bottomBtn);
        LinearLayout addContainer = rootView.findViewById(R.id.addContainer);

        TextView bottomButtonTxt = rootView.findViewById(R.id.bottomButtonTxt);

        // Type 3 lists hide the add container, and nothing in this method shows it again.
        if (addContainer != null && favorite.getType() == 3) {
            addContainer.setVisibility(View.GONE);
        }

        // Toggles between selecting all and clearing the selection; the label then names the
        // opposite action. Clearing closes the bottom bar through type 4, and selecting opens it.
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    if (adapter.isAllSelected()) {
                        selectAllBtn.setText(getResources().getString(R.string.fa_fn_se_al));
                        adapter.clearSelection();
                        animateBottomBar(4, adapter.getItemCount());
                    } else {
                        selectAllBtn.setText(getResources().getString(R.string.fa_fn_de_al));
                        adapter.selectAll();
                        animateBottomBar(0, adapter.getItemCount());
                    }
                }
            }
        });

        switch (type) {
            case 1:
                if (addBtn.getAlpha() < 1F) {
                    addBtn.animate().alpha(1F).setDuration(150).start();
                }
                backBtn.setVisibility(View.VISIBLE);
                selectAllBtn.setVisibility(View.GONE);
                toolbarTitleTxt.setText(favorite.getTitle());
                stateIcon.setImageResource(2131232072);
                if (favorite.getType() != 3) {
                    // The filter button shows when there is no adapter or at least two rows; with
                    // one row it is invisible and keeps any earlier click listener.
                    if (adapter == null || adapter.getItemCount() >= 2) {
                        stateIcon.setVisibility(View.VISIBLE);
                        stateBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (adapter != null) {
                                    openFilteredList(adapter.getItemCount());
                                }
                            }
                        });
                    } else {
                        stateIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stateIcon.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                backBtn.setVisibility(View.INVISIBLE);
                selectAllBtn.setVisibility(View.GONE);
                toolbarTitleTxt.setText(context.getResources().getString(R.string.fa_fn_re));
                stateIcon.setImageResource(2131230959);
                break;
            case 3:
                backBtn.setVisibility(View.INVISIBLE);
                selectAllBtn.setVisibility(View.VISIBLE);
                toolbarTitleTxt.setText(context.getResources().getString(R.string.fa_op_gr));
                stateIcon.setImageResource(2131230959);
                bottomButtonTxt.setText(context.getResources().getString(R.string.fa_to_mo));
                new ClickBinder(bottomBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {

                        // Opens a GroupFragment over this level for a new group in the same table:
                        // kind 1, type 1, depth 1, carrying the selected items and the group id
                        // the repository gives for id 1.
                        FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();

                        GroupFragment groupFragment = GroupFragment.newInstance();
                        Bundle b = new Bundle();
                        FavoriteItem group = new FavoriteItem();
                        group.setKind(1);
                        group.setType(1);
                        group.setId(new FavoriteRepository(context).getGroupId(favorite.getTable(), 1));
                        group.setTable(favorite.getTable());
                        b.putSerializable("favoriteMainData", group);
                        b.putInt("currentFragment", 1);
                        b.putSerializable("listToGroup", adapter.getSelectedItems());
                        groupFragment.setArguments(b);

                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                        transaction.add(R.id.CoursesContentContainer, groupFragment, "fav_group_fragment_1").commitAllowingStateLoss();

                        // commit only schedules the transaction, so setting the callback
                        // afterwards still comes before the fragment runs.
                        groupFragment.setGroupCallback(new GroupFragment.GroupCallback() {
                            @Override
                            public void onGroupCreated() {
                                if (adapter != null) {
                                    adapter.setMode(1);
                                }
                                updateToolbar(1);
                                animateBottomBar(4, 0);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onGroupUpdated() {
                                if (adapter != null) {
                                    if (favorite != null) {
                                        // When the group is updated, favorite's id is resolved
                                        // through getGroupId again before the adapter returns to
                                        // mode 1.
                                        favorite.setId(new FavoriteRepository(context).getGroupId(favorite.getTable(), favorite.getId()));
                                    }

                                    adapter.setMode(1);
                                }
                                updateToolbar(1);
                                animateBottomBar(4, 0);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        return false;
                    }
                });


                break;
            case 4:
                backBtn.setVisibility(View.GONE);
                toolbarTitleTxt.setText(context.getResources().getString(R.string.fa_fn_de));
                selectAllBtn.setVisibility(View.VISIBLE);
                stateIcon.setImageResource(2131230959);
                bottomButtonTxt.setText(context.getResources().getString(R.string.fa_to_del));
                new ClickBinder(bottomBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {

                        // Confirming deletes every selected row and resets to mode 1; cancelling
                        // stays in delete mode.
                        MessageDialog md = new MessageDialog(context);
                        md.showSimple(
                                context.getResources().getString(R.string.fa_di_de_ti),
                                context.getResources().getString(R.string.fa_di_de_ms_pl),
                                context.getResources().getString(R.string.fa_di_de_de),
                                context.getResources().getString(R.string.fa_di_de_ca),
                                false
                        );
                        md.setListeners(new MessageDialog.ButtonListener() {
                            @Override
                            public boolean onLeftClick() {
                                if (adapter != null) {
                                    adapter.deleteSelected();
                                }
                                resetToolbar();
                                return false;
                            }

                            @Override
                            public boolean onRightClick() {
                                return false;
                            }
                        });
                        return false;
                    }
                });

                break;
        }

        // In the three selection modes the add button is dimmed, and stateBtn becomes the exit
        // control by passing the same type to confirmAction.
        if (type == 3 || type == 2 || type == 4) {
            if (addBtn.getAlpha() == 1F) {
                addBtn.animate().alpha(FavoriteAdapter.DISABLED_ALPHA).setDuration(150);
            }

            stateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAction(type);
                }
            });
        }

        if (adapter != null) {
            // stateBtn hides for type 3 lists and for empty lists, and the empty placeholder shows
            // exactly when the adapter has no rows.
            stateBtn.setVisibility(favorite.getType() != 3 && adapter.getItemCount() != 0 ? View.VISIBLE : View.INVISIBLE);
            ConstraintLayout emptyContainer = rootView.findViewById(R.id.emptyContainer);
            emptyContainer.setVisibility(adapter.getItemCount() != 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Adds a SearchMainFragment in favourite mode over the container. Children of kind 2 are
     * passed as unlocked page ids and children of kind 3 as locked ones, each list only when it is
     * non-empty. A returned group's item ids are moved into this table.
     */
    public final void openSearch(int currentFragment) {
        FragmentManager childFm = ((BaseActivity) context).getSupportFragmentManager();
        SearchMainFragment sf = new SearchMainFragment();
        sf.setFavouriteMode(true);

        sf.setRequestedPage(currentFragment);

        if (favorite.getChildren() != null) {
            ArrayList<Integer> unlocked = new ArrayList<>();
            ArrayList<Integer> locked = new ArrayList<>();

            for (FavoriteItem fi : favorite.getChildren()) {
                if (fi.getKind() == 2) {
                    unlocked.add(fi.getId());
                }
                if (fi.getKind() == 3) {
                    locked.add(fi.getId());
                }
            }

            if (!unlocked.isEmpty()) {
                sf.setUnlockedPages(unlocked);
            }

            if (!locked.isEmpty()) {
                sf.setLockedPages(locked);
            }

            // Set only when the favorite has children.
            sf.setTotalCount(config.animDuration);
        }

        childFm.beginTransaction().add(R.id.CoursesContentContainer, sf, "fav_search_frag").commit();
        sf.setResultListener(new SearchMainFragment.OnSearchResultListener() {
            @Override
            public void onSearchResult(Group g) {
                if (g == null || adapter == null) {
                    return;
                }
                ArrayList<Integer> moved = g.getItemIds();
                if (moved != null && !moved.isEmpty()) {
                    // For example, a group with id 2 moves with mode 2, and a group with id 5
                    // moves with mode 3.
                    int mode = g.getId() == 2 ? 2 : 3;
                    adapter.moveToGroup(favorite.getTable(), mode, moved);

                    updateToolbar(1);
                }
            }
        });
    }

    // Type 11 takes every entry; otherwise shuffled entries answered wrong (flag 0) come first, up to the limit
    public final ArrayList<int[]> selectWords(FavoriteItem item, int gameType) {
        // Each entry is an int array whose index 2 holds the flag that the passes below test.
        ArrayList<int[]> word_list = item.getEntries(context);
        if (gameType == 11) {
            return word_list;
        }

        // Shuffles the list in place, so each pass takes entries in random order.
        Collections.shuffle(word_list);

        int limit = config.iconSize;
        ArrayList<int[]> selected = new ArrayList<>();

        // Example with limit 3: a shuffled flag order of 1,0,1,0,0 yields the three flag-0
        // entries. With only one flag-0 entry, the second pass adds the first two nonzero ones.
        for (int[] ints : word_list) {
            if (ints[2] == 0 && selected.size() < limit) {
                selected.add(ints);
            }
        }

        // The second pass runs only when too few flag-0 entries exist. If the list is shorter than
        // the limit, every entry is returned.
        if (selected.size() < limit) {
            for (int[] ints : word_list) {
                if (ints[2] != 0 && selected.size() < limit) {
                    selected.add(ints);
                }
            }
        }

        return selected;
    }

}
