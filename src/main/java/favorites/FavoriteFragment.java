/*
 * A favorites screen built on FavoritesFragment. When a favorite is present, onViewCreated
 * collapses the bottom bar, binds the add and back buttons and calls setupTopicsList.
 * setupTopicsList fills topicsRecycler with a FavoriteAdapter, attaches an ItemTouchHelper and
 * sends the adapter's events to inherited helpers for the bottom bar, toolbar, buttons, games and
 * navigation. The fragment is also the adapter's StartDragListener and passes drag starts to the
 * touch helper, so setupTopicsList must run before any drag. rootView, context, adapter, favorite
 * and currentFragment come from the superclass.
 */
package favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.FavoriteAdapter;

import app.sync2.StartDragListener;
import app.sync2.TouchHelperCallback;
import app.util.ClickBinder;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import favorites2.FavoritesFragment;
import favorites2.ItemActionsListener;

import favoritemodel.FavoriteItem;

public class FavoriteFragment extends FavoritesFragment implements StartDragListener {
    /**
     * Set in setupTopicsList; onStartDrag needs it to be non-null.
     */
    public ItemTouchHelper touchHelper;

    public final void setupTopicsList() {
        // Nothing is built while the inherited rootView is null.
        if (rootView != null) {
            final RecyclerView topicsRecyclerView = rootView.findViewById(R.id.topicsRecycler);

            topicsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The fragment passes itself as the drag listener and passes the favorite along with
            // its items and topics.
            adapter = new FavoriteAdapter(context, favorite.getItems(), favorite.getTopics(), this, favorite);

            topicsRecyclerView.setAdapter(adapter);

            // inizializza ItemTouchHelper
            TouchHelperCallback callback = new TouchHelperCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(topicsRecyclerView);

            adapter.setActionListener(new FavoriteAdapter.FavoriteActionListener() {
                @Override
                public void onSelected(int position) {
                    animateBottomBar(0, position);

                    int selectionMode = adapter.getSelectionMode();

                    new StringBuilder().append("onSelected: ").append(position);

                    // Only selection modes 3 and 4 update the select-all label. The label switches
                    // between its two strings depending on whether every item is selected.
                    if (selectionMode == 4 || selectionMode == 3) {
                        TextView buttonText = rootView.findViewById(R.id.selectAllBtn);
                        String text;
                        if (adapter != null && adapter.isAllSelected()) {
                            text = getResources().getString(R.string.fa_fn_de_al);
                        } else {
                            text = getResources().getString(R.string.fa_fn_se_al);
                        }
                        buttonText.setText(text);
                    }
                }

                @Override
                public void onPlay(FavoriteItem item, int position) {
                    // Play and practice differ only in the code passed to startGame.
                    startGame(item, 11);
                }

                @Override
                public void onPractice(FavoriteItem item, int position) {
                    startGame(item, 12);
                }

                @Override
                public void onDeleteRequested(FavoriteItem item, int position) {
                    // Delete (a list) and remove (a row of a list) both ask first, as the options'
                    // delete does; the adapter's deleteItem takes what the item is.
                    new ItemActionsListener(FavoriteFragment.this, item, position).onDelete();
                }

                @Override
                public void onModeChanged() {
                    // A mode change refreshes both the toolbar and the buttons.
                    updateToolbar(1);
                    updateButtons();
                }

                @Override
                public void onItemDeleted() {
                    updateButtons();
                }

                @Override
                public void onItemClicked(FavoriteItem item, int position) {
                    // Type 1 opens with 6, and any other type opens with 7.
                    openTypedList(item.getType() == 1 ? 6 : 7, item, position);
                }

                @Override
                public void onEditClicked(FavoriteItem item, int position) {
                    openFavoriteFragment(item);
                }

                @Override
                public void onSelectionCleared() {
                    updateButtons();
                }

                @Override
                public void onRemoveRequested(FavoriteItem item, int position) {
                    new ItemActionsListener(FavoriteFragment.this, item, position).onDelete();
                }
            });
        }
    }

    public void showSelectionDialog() {
        // Uses the inherited back handling; context must be a FragmentActivity.
        handleBack((FragmentActivity) this.context, currentFragment);
    }

    public void restoreAdapter() {
        new StringBuilder().append("restoreAdapter ").append(currentFragment);
        // Refreshes every row and the buttons. Before the adapter exists, nothing happens.
        if (adapter != null) {
            new StringBuilder().append("notifyDataSetChanged ").append(currentFragment);
            adapter.notifyDataSetChanged();
            updateButtons();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper stays null until setupTopicsList has run.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false, because the framework adds the returned view itself.
        return inflater.inflate(R.layout.favorite_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a favorite, the view is left unwired.
        if (favorite != null) {
            LinearLayout bottomBtn = view.findViewById(R.id.bottomBtn);
            LinearLayout backBtn = view.findViewById(R.id.backBtn);
            LinearLayout addBtn = view.findViewById(R.id.addBtn);

            RelativeLayout.LayoutParams bottomBtnLayout = (RelativeLayout.LayoutParams) bottomBtn.getLayoutParams();
            // The bottom bar starts collapsed to zero height.
            bottomBtnLayout.height = 0;
            bottomBtn.setLayoutParams(bottomBtnLayout);

            updateButtons();

            setupTopicsList();

            new ClickBinder(addBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    openMainList();
                    return false;
                }
            });
            new ClickBinder(backBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    // Here context must be a MainActivity, or the cast throws.
                    handleBack((MainActivity) context, currentFragment);
                    return false;
                }
            });

            // Runs after the list and buttons are set up.
            updateToolbar(1);
        }
    }

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }
}
