/*
 * Builds the favorites tab. When the user is premium for the current theme, is signed in and has
 * saved entries, it shows one list with every entry not of type 3, and below it a shared list with
 * the type-3 entries. Otherwise it shows the sync layout or a locked layout whose button posts a
 * Step event. bindFavoriteView draws the tab: onViewCreated calls it once context and rootView are
 * set, and it runs again for each DataChangedEvent of type 1 or 2. The EventBus subscription lives
 * from onStart to onDestroyView. Opening an item pushes a FavoriteFragment on top, and when that
 * finishes the lists are refreshed in place or rebuilt.
 */
package favorites2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Iterator;

import adapters.FavoriteAdapter;
import favorites.FavoriteFragment;
import app.events.DataChangedEvent;
import favorites.FavoriteEntry;
import favoritemodel.FavoriteItem;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import app.progress2.Step;
import app.progress3.SettingsStore;
import app.sync2.FavoriteRepository;
import app.perf.PerformanceTracer;
import app.util.AppUtils;
import app.util.ClickBinder;

public class FavoriteTabFragment extends FavoritesFragment {
    /**
     * Reloaded from AppUtils on each bindFavoriteView call; bindSharedList reads the same list, so
     * it sees what that call loaded.
     */
    public ArrayList<FavoriteEntry> favoriteItems;

    public static FavoriteTabFragment newInstance() {
        return new FavoriteTabFragment();
    }

    /**
     * Rebuilds the tab inside the given root view, and does nothing for a null view. The overlay
     * container is emptied and the shared container hidden (GONE) first, so repeated calls never
     * stack overlays or leave a stale shared list showing.
     */
    public final void bindFavoriteView(View view) {
        if (view != null) {
            this.favoriteItems = AppUtils.getFavoriteEntries(this.context);
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.lockedScreen);
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.sharedContainer);
            relativeLayout.removeAllViewsInLayout();
            linearLayout.setVisibility(8);
            // Captured once so the click callback below sees the same premium flag that picked the
            // layout.
            boolean isEnabledFor = SettingsStore.getInstance(this.context).isPremium(this.themeId);
            // Any failed check shows an overlay instead of the lists. Example: premium and signed
            // in but zero entries leads to the sync layout; not premium leads to the locked layout
            // whatever the other two checks give.
            if (!isEnabledFor || !((MainActivity) this.context).isUserSignedIn() || this.favoriteItems.isEmpty()) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                if (layoutInflater != null) {
                    // Reached only when the list is empty, because the first two checks passed.
                    if (isEnabledFor && ((MainActivity) this.context).isUserSignedIn()) {
                        relativeLayout.addView(layoutInflater.inflate(R.layout.favorite_sync_layout, null, false), -1, -1);
                    } else {
                        // Premium but signed out posts Step 18; not premium posts Step 3.
                        ClickBinder.ClickCallback lockedClickCallback = new ClickBinder.ClickCallback() {
                            @Override
                            public boolean onClick(View view) {
                                EventBus.getDefault().post(new Step(isEnabledFor ? 18 : 3));
                                return false;
                            }
                        };
                        View inflate = layoutInflater.inflate(R.layout.favorite_locked_layout, null, false);
                        // Width and height -1 are MATCH_PARENT, so the overlay fills the
                        // container.
                        relativeLayout.addView(inflate, -1, -1);
                        TextView textView = (TextView) inflate.findViewById(R.id.titleTxt);
                        TextView textView2 = (TextView) inflate.findViewById(R.id.buttonTitleTxt);
                        ImageView imageView = (ImageView) inflate.findViewById(R.id.buttonIcon);
                        // Title, button label and icon all switch on the premium flag; in the
                        // premium (signed-out) case the icon is set to GONE, otherwise VISIBLE.
                        textView.setText(this.context.getResources().getString(isEnabledFor ? R.string.fa_sc_si : R.string.sls_t));
                        textView2.setText(this.context.getResources().getString(isEnabledFor ? R.string.dialog_refer_login_button_login : R.string.fa_sc_lo));
                        imageView.setVisibility(isEnabledFor ? 8 : 0);
                        new ClickBinder((LinearLayout) inflate.findViewById(R.id.favoriteLockedBtn), true).bind(lockedClickCallback);
                        // The app bar is looked up in the activity's content view, not in this
                        // fragment's view.
                        Window window = ((MainActivity) this.context).getWindow();
                        if (window != null) {
                            ViewGroup viewGroup = (ViewGroup) ((ViewGroup) window.getDecorView()).findViewById(android.R.id.content);
                            if (viewGroup != null) {
                                // Keep the locked screen above the bottom of the app bar's height
                                AppBarLayout appBarLayout = (AppBarLayout) viewGroup.findViewById(R.id.appBar);
                                // The cast holds because addView with width and height on a
                                // RelativeLayout gives the child RelativeLayout params.
                                // getMeasuredHeight is 0 if the bar has not been measured yet,
                                // which leaves no margin.
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inflate.getLayoutParams();
                                layoutParams.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight());
                                inflate.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
            } else {
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.favoriteRecycler);
                recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
                // A fresh container collects the items of all non-shared entries; its key is used
                // for every query below.
                this.favorite = new FavoriteItem();
                this.favorite.setSearchText(null);
                Iterator it = this.favoriteItems.iterator();
                while (it.hasNext()) {
                    FavoriteEntry favoriteEntry = (FavoriteEntry) it.next();
                    // Type-3 entries are left to bindSharedList.
                    if (favoriteEntry.getType() != 3) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(favoriteEntry.getId());
                        sb.append(" ");
                        sb.append(this.favorite.getKey());
                        // Each entry's items are queried by entry id and the container's key, then
                        // appended to the container.
                        this.favorite.addItems(new FavoriteRepository(this.context).queryItems(favoriteEntry.getId(), this.favorite.getKey()));
                    }
                }
                // The container itself is passed as the last argument; the shared adapter passes
                // null there.
                this.adapter = new FavoriteAdapter(this.context, this.favorite.getKey(), this.favorite.getItems(), null, this.favorite);
                recyclerView.setAdapter(this.adapter);
                this.adapter.setActionListener(new FavoriteAdapter.FavoriteActionListener() {
                    public void onCountChanged(int count) {
                    }

                    public void onListChanged() {
                        // A change in the list can change whether the add button should show, so
                        // both are refreshed.
                        FavoriteTabFragment.this.updateAddButton();
                        FavoriteTabFragment.this.updateButtons();
                    }

                    public void onPlay(FavoriteItem item, int position) {
                        FavoriteTabFragment.this.startGame(item, 11);
                    }

                    public void onPractice(FavoriteItem item, int position) {
                        FavoriteTabFragment.this.startGame(item, 12);
                    }

                    public void onReset() {
                    }

                    public void onOpenRequested(FavoriteItem item, int position) {
                        FavoriteTabFragment favoriteTabFragment = FavoriteTabFragment.this;
                        // Pinned items open with list type 2, all others with 3.
                        favoriteTabFragment.openTypedList(item.isPinned() ? 2 : 3, item, position);
                    }

                    public void onRefresh() {
                    }

                    public void onOpenFavorite(FavoriteItem item, int position) {
                        FavoriteTabFragment.this.openFavoriteFragment2(item);
                    }
                });
                // Runs only after this.favorite is set, because bindSharedList reads its key.
                bindSharedList(view);
            }
            // Called on every branch, so the add button tracks the premium and sign-in state.
            updateAddButton();
        }
    }

    /**
     * Shows the add button only when the repository allows it, the user is premium and signed in;
     * otherwise hides it. Reads rootView, so it needs onViewCreated to have run. The click binding
     * is made again on each call that shows the button.
     */
    public final void updateAddButton() {
        final LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.addBtn);
        if (this.favoriteRepo.isAllowed(null, 0) && SettingsStore.getInstance(this.context).isPremium(this.themeId) && ((MainActivity) this.context).isUserSignedIn()) {
            linearLayout.setVisibility(0);
            new ClickBinder(linearLayout, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    FavoriteTabFragment.this.showRenameDialog();
                    return false;
                }
            });
            return;
        }
        linearLayout.setVisibility(8);
    }

    /**
     * Fills the shared list from type-3 entries and needs this.favorite to be non-null. If no
     * items are found, the container stays hidden from bindFavoriteView and groupAdapter keeps its
     * earlier value.
     */
    public final void bindSharedList(View view) {
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.sharedContainer);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.sharedRecycler);
        ArrayList<FavoriteItem> arrayList = new ArrayList<>();
        Iterator it = this.favoriteItems.iterator();
        while (it.hasNext()) {
            FavoriteEntry favoriteEntry = (FavoriteEntry) it.next();
            if (favoriteEntry.getType() == 3) {
                StringBuilder sb = new StringBuilder();
                sb.append(favoriteEntry.getId());
                sb.append(" ");
                sb.append(this.favorite.getKey());
                arrayList.addAll(new FavoriteRepository(this.context).queryItems(favoriteEntry.getId(), this.favorite.getKey()));
            }
        }
        if (!arrayList.isEmpty()) {
            linearLayout.setVisibility(0);
            FavoriteAdapter.FavoriteActionListener sharedListener = new FavoriteAdapter.FavoriteActionListener() {
                public void onCountChanged(int count) {
                }

                public void onListChanged() {
                }

                public void onPlay(FavoriteItem item, int position) {
                    FavoriteTabFragment.this.startGame(item, 11);
                }

                public void onPractice(FavoriteItem item, int position) {
                    FavoriteTabFragment.this.startGame(item, 12);
                }

                public void onReset() {
                }

                public void onOpenRequested(FavoriteItem item, int position) {
                    // Type is checked before pinning: a pinned type-3 item opens with 4, a pinned
                    // other item with 2, the rest with 3.
                    int i = 3;
                    if (item.getType() == 3) {
                        i = 4;
                    } else if (item.isPinned()) {
                        i = 2;
                    }
                    FavoriteTabFragment.this.openTypedList(i, item, position);
                }

                public void onRefresh() {
                }

                public void onOpenFavorite(FavoriteItem item, int position) {
                    FavoriteTabFragment.this.openFavoriteFragment2(item);
                }
            };
            this.groupAdapter = new FavoriteAdapter(this.context, this.favorite.getKey(), arrayList, null, null);
            recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
            recyclerView.setAdapter(this.groupAdapter);
            this.groupAdapter.setActionListener(sharedListener);
        }
    }

    /**
     * Stacks a FavoriteFragment over this tab with add, not replace, so this tab stays beneath it.
     */
    public final void openFavoriteFragment2(final FavoriteItem favoriteItem) {
        EventBus.getDefault().post(new Step(6));
        // Example: with currentFragment 2 the new fragment gets tag fav_fragment_3 and a
        // currentFragment argument of 3.
        int nextFragment = this.currentFragment + 1;
        FavoriteFragment newInstance = FavoriteFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("favoriteMainData", favoriteItem);
        bundle.putInt("currentFragment", this.currentFragment + 1);
        newInstance.setArguments(bundle);
        FragmentTransaction customAnimations = ((MainActivity) this.context).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        StringBuilder sb = new StringBuilder();
        sb.append("fav_fragment_");
        sb.append(nextFragment);
        customAnimations.add(R.id.CoursesContentContainer, newInstance, sb.toString()).commit();
        newInstance.setFinishedListener(new OnFinishedListener() {
            public void onFinished() {
                StringBuilder sb = new StringBuilder();
                sb.append("onDestroy ");
                sb.append(FavoriteTabFragment.this.currentFragment);
                // With a main adapter in place, only the opened item's items are reloaded, using
                // the key AppUtils gives for its group id, and both adapters redraw.
                if (FavoriteTabFragment.this.adapter != null) {
                    favoriteItem.setItems(new FavoriteRepository(FavoriteTabFragment.this.context).queryItems(AppUtils.getKeyFor(FavoriteTabFragment.this.context, favoriteItem.getGroupId()), favoriteItem.getKey()));
                    FavoriteTabFragment.this.adapter.notifyDataSetChanged();
                    if (FavoriteTabFragment.this.groupAdapter != null) {
                        FavoriteTabFragment.this.groupAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                FavoriteTabFragment favoriteTabFragment = FavoriteTabFragment.this;
                // No main adapter means an overlay was showing, so the whole tab is rebuilt.
                favoriteTabFragment.bindFavoriteView(favoriteTabFragment.rootView);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return layoutInflater.inflate(R.layout.review_tab_favorite, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onStart, so no events reach a fragment without a view.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread because the handler rebuilds views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DataChangedEvent dataChangedEvent) {
        if (dataChangedEvent != null) {
            // Types 1 and 2 both rebuild the tab; any other type is ignored.
            if (dataChangedEvent.getType() == 1) {
                bindFavoriteView(this.rootView);
            }
            if (dataChangedEvent.getType() == 2) {
                bindFavoriteView(this.rootView);
            }
        }
    }

    @Override
    public void onResume() {
        StringBuilder sb = new StringBuilder();
        sb.append("onResume: tabFavorite ");
        sb.append(this.currentFragment);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run several times while the view lives, and EventBus throws when a
        // subscriber registers twice, so the check guards re-entry.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The trace covers the first bind and is stopped even when there is no context.
        Trace start = PerformanceTracer.startTrace("tabFavorite");
        super.onViewCreated(view, bundle);
        // context and rootView must be set before binding, because bindFavoriteView and
        // updateAddButton both read them.
        if (getContext() != null) {
            this.context = getContext();
            this.rootView = view;
            bindFavoriteView(view);
        }
        start.stop();
    }
}
