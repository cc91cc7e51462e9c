/*
 * Shows a list of notification cards in a popup container and reacts to the adapter's click, close
 * and view callbacks. onCreateView keeps the activity in contextRef, and onViewCreated calls
 * initViews, which builds a deduplicated list from stored notifications and wires the listener.
 * Click actions 7, 8 and 9 write a preference flag, upload a setting and open an external page,
 * and they leave pendingAction set so onResume can reopen PopupDialog when the user returns. Other
 * callbacks post Step or Progress events on the default EventBus, and dismissFragment removes the
 * fragment with a slide animation.
 */
package app.endgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import adapters.NotificationAdapter;
import dialogs.PopupDialog;
import app.progress2.Step;
import items.NotificationItem;
import app.events.Progress;
import app.sync.SyncManager;
import app.util.AppPreferences;
import app.util.AppUtils;

public class NotificationFragment extends Fragment {

    /**
     * Held weakly so callbacks kept by the adapter do not pin the activity. It is set in
     * onCreateView and nulled in onDestroy, so each use either checks for null or relies on
     * running between those two points.
     */
    public WeakReference<Context> contextRef;
    public NotificationAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Content URI whose row replaceTempUri deletes; passing null deletes the current row but
     * leaves this field unchanged.
     */
    public Uri tempUri;
    /**
     * Last action passed to onItemClick, or -1 when none is pending; onResume reads it and then
     * resets it.
     */
    public int pendingAction = -1;
    public LottieAnimationView loadingAnimation;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_popup_menu_layout, container, false);
        if (getActivity() != null) {
            contextRef = new WeakReference<>(getActivity());
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Actions 7 to 9 are the clicks that start another activity, so a resume that follows one
        // of them means the user has come back from it.
        boolean restartPopup = pendingAction == 7 || pendingAction == 8 || pendingAction == 9;

        // Reset before the dialog is shown, so a later resume for any other reason does not show
        // it again.
        pendingAction = -1;

        if (restartPopup && contextRef != null) {
            new PopupDialog(getActivity()).show();
        }

        if (getView() != null) {
            // The root view must be focusable and focused to receive key events; without this the
            // back-key listener below would never fire.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener((v, keyCode, event) -> {
                // Only the key-up half of the back press is handled, so the down event does not
                // dismiss a second time; returning true consumes it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissFragment();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onDestroy() {
        // The temp URI is deleted and the animation stopped before the fields are nulled below,
        // because hideLoading reads loadingAnimation.
        replaceTempUri(null);
        hideLoading();

        contextRef = null;
        loadingAnimation = null;
        recyclerView = null;
        adapter = null;

        EventBus.getDefault().post(new Step(25));

        super.onDestroy();
    }

    /**
     * Requires contextRef to have been set by onCreateView, because the layout manager and the
     * adapter both take contextRef.get() directly.
     */
    public final void initViews(View view) {
        recyclerView = view.findViewById(R.id.notif_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(contextRef.get()));

        loadingAnimation = view.findViewById(R.id.loadingLottie);

        if (loadingAnimation != null) {
            loadingAnimation.setVisibility(View.INVISIBLE);
            // The animation stays invisible until it is shown; hideLoading returns it to this
            // state and cancels playback.
            loadingAnimation.setAnimation("pizza_loading.json");
        }

        adapter = new NotificationAdapter(contextRef.get(), buildNotificationList());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        addGapDecoration(recyclerView);

        adapter.setActionListener(new NotificationAdapter.ActionListener() {

            @Override
            public void onItemClick(int action) {
                // Every click is recorded here, but onResume acts only on 7, 8 and 9.
                pendingAction = action;
                switch (action) {
                    case 7:
                        try {
                            if (contextRef != null) {
                                // The flag is written locally and then uploaded under key "fl", so
                                // both stores hold 1 before the page is opened.
                                AppPreferences.setNotificationEarningFbLike(contextRef.get(), 1);
                                new SyncManager().uploadSimpleSetting(contextRef.get(), "fl", 1);
                                String url = AppUtils.getFacebookPageUrl(contextRef.get());
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                // Any failure, including having no activity to handle the URL, is
                                // swallowed by the catch below, and the flags already written stay
                                // set.
                                contextRef.get().startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 8:
                        // pendingAction has already been set to 8 above, so onResume still treats
                        // the next resume as pending even when this returns early.
                        if (contextRef == null || getActivity() == null) return;
                        AppPreferences.setNotificationEarningFbShare(contextRef.get(), 1);
                        new SyncManager().uploadSimpleSetting(contextRef.get(), "fh", 1);
                        AppUtils.openFacebookShare(getActivity());
                        break;
                    case 9:
                        if (contextRef == null) return;
                        AppPreferences.setNotificationEarningInsFollow(contextRef.get(), 1);
                        new SyncManager().uploadSimpleSetting(contextRef.get(), "il", 1);
                        Uri uri = Uri.parse("https://www.instagram.com/example_app/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The intent is first restricted to one app package. If nothing in that
                        // package handles it, the fallback opens the same URI with any handler,
                        // and a second failure is ignored.
                        intent.setPackage("com.instagram.android");
                        try {
                            contextRef.get().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                contextRef.get().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException ignored) {}
                        } catch (Exception ignored) {}

                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onItemClose(int action) {
                // Actions 2, 3 and 4 close this fragment before posting their Step, while action 5
                // only posts Progress(1) and leaves the fragment open.
                switch (action) {
                    case 5:
                        EventBus.getDefault().post(new Progress(1));
                        break;
                    case 4:
                        dismissFragment();
                        // Steps for actions 4 and 3 differ only in their last argument, 2 for
                        // action 4 and 1 for action 3.
                        EventBus.getDefault().post(new Step(1, 12, 2));
                        break;
                    case 3:
                        dismissFragment();
                        EventBus.getDefault().post(new Step(1, 12, 1));
                        break;
                    case 2:
                        dismissFragment();
                        EventBus.getDefault().post(new Step(1));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onItemView(int action) {
                switch (action) {
                    case 5:
                        EventBus.getDefault().post(new Progress(1));
                        break;
                    case 7:
                        if (contextRef != null) {
                            AppPreferences.setNotificationEarningFbLike(contextRef.get(), 1);
                            new SyncManager().uploadSimpleSetting(contextRef.get(), "fl", 1);
                        }
                        break;
                    case 8:
                        if (contextRef != null) {
                            AppPreferences.setNotificationEarningFbShare(contextRef.get(), 1);
                            new SyncManager().uploadSimpleSetting(contextRef.get(), "fh", 1);
                        }
                        break;
                    case 9:
                        if (contextRef != null) {
                            AppPreferences.setNotificationEarningInsFollow(contextRef.get(), 1);
                            new SyncManager().uploadSimpleSetting(contextRef.get(), "il", 1);
                        }
                        break;
                    case 2:
                        EventBus.getDefault().post(new Step(0));
                        break;
                    default:
                        break;
                }
            }
        });

        LinearLayout backButton = view.findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissFragment();
            }
        });
    }

    /**
     * Adds a decoration that, while the item animator is running, draws a drawable over the band
     * opened up between children sliding up and children sliding down. When no animation runs it
     * only defers to the default onDraw.
     */
    public final void addGapDecoration(@NonNull RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            public Drawable gapDrawable;
            public boolean gapReady;

            // Created on the first onDraw and reused afterwards, with gapReady guarding the
            // creation.
            public final void initGapDrawable() {
                gapDrawable = new ColorDrawable(Color.TRANSPARENT);
                gapReady = true;
            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (!gapReady) initGapDrawable();

                if (parent.getLayoutManager() == null) {
                    super.onDraw(c, parent, state);
                    return;
                }

                // With no running animation there is no gap to fill, so nothing extra is drawn.
                if (parent.getItemAnimator() == null || !parent.getItemAnimator().isRunning()) {
                    super.onDraw(c, parent, state);
                    return;
                }

                int width = parent.getWidth();

                int top = 0;
                int bottom = 0;
                boolean found = false;

                // Ищем в видимых дочерних view элементы, которые сейчас двигаются вверх (translationY < 0)
                // и те, что движутся вниз (translationY > 0) — мы возьмём "прорез" между ними.
                View movingUp = null;
                View movingDown = null;
                // movingUp keeps the last child with a negative translation and movingDown the
                // first child with a positive one, so the band lies between them in child order.
                for (int i = 0, count = parent.getLayoutManager().getChildCount(); i < count; i++) {
                    View child = parent.getLayoutManager().getChildAt(i);
                    if (child == null) continue;
                    float ty = child.getTranslationY();
                    if (ty < 0) {
                        movingUp = child;
                    } else if (ty > 0) {
                        if (movingDown == null) movingDown = child;
                    }
                }

                if (movingUp != null && movingDown != null) {
                    // берем область между bottom(movingUp) и top(movingDown)
                    top = movingUp.getBottom() + (int) movingUp.getTranslationY();
                    bottom = movingDown.getTop() + (int) movingDown.getTranslationY();
                    found = true;
                } else if (movingUp != null) {
                    // With only upward movers the band runs from the translated bottom to the
                    // layout bottom; bottom 300 with translationY -100 gives 200 to 300.
                    top = movingUp.getBottom() + (int) movingUp.getTranslationY();
                    bottom = movingUp.getBottom(); // fallback
                    found = true;
                } else if (movingDown != null) {
                    // With only downward movers the band runs from the layout top to the
                    // translated top; top 400 with translationY 50 gives 400 to 450.
                    top = movingDown.getTop();
                    bottom = movingDown.getTop() + (int) movingDown.getTranslationY();
                    found = true;
                }

                if (found) {
                    gapDrawable.setBounds(0, top, width, bottom);
                    gapDrawable.draw(c);
                }

                super.onDraw(c, parent, state);
            }
        });
    }

    /**
     * Deletes the stored URI's row through the application content resolver and ignores any
     * failure, then stores newUri only if it is non-null, so a null argument leaves the old value
     * in the field after its row is deleted.
     */
    public final void replaceTempUri(Uri newUri) {
        if (getActivity() != null && tempUri != null) {
            try {
                getActivity().getApplicationContext().getContentResolver().delete(tempUri, null, null);
            } catch (Exception ignored) {}
        }
        if (newUri != null) {
            tempUri = newUri;
        }
    }

    public final void dismissFragment() {
        // Step(7) is posted even when there is no fragment manager and nothing is removed.
        EventBus.getDefault().post(new Step(7));


        FragmentManager fm = getFragmentManager();
        if (fm == null) return;
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        Fragment notificationFragment = fm.findFragmentById(R.id.popup_menu_container);
        // Removal needs both a fragment registered under this tag and a fragment in
        // popup_menu_container, and the container's fragment is the one removed.
        // commitAllowingStateLoss lets this run from key or click handlers after the activity
        // state has been saved.
        if (fm.findFragmentByTag("dashboard_notification_fragment") != null && notificationFragment != null) {
            ft.remove(notificationFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Keeps the stored notifications in order but drops any later entry whose type and id both
     * match one already kept; for example (type 1, id 5), (type 2, id 5), (type 1, id 5) yields
     * the first two. A null or empty store yields a single default item, so the adapter never
     * receives an empty list.
     */
    public final ArrayList<NotificationItem> buildNotificationList() {
        ArrayList<NotificationItem> tmpArray = new ArrayList<>();
        ArrayList<NotificationItem> backedupList = contextRef != null ? AppUtils.getNotifications(contextRef.get()) : null;

        if (backedupList == null || backedupList.isEmpty()) {
            tmpArray.add(new NotificationItem(1, 1, 0, null, null));
        } else {
            for (int i = 0; i < backedupList.size(); i++) {
                boolean addToList = true;
                if (!tmpArray.isEmpty()) {
                    for (NotificationItem obj : tmpArray) {
                        if (obj.getType() == backedupList.get(i).getType() && obj.getId() == backedupList.get(i).getId()) {
                            addToList = false;
                        }
                    }
                }
                if (addToList) {
                    tmpArray.add(backedupList.get(i));
                }
            }
        }
        return tmpArray;
    }

    /**
     * Null-checked so it can run from onDestroy even when initViews found no animation view.
     */
    public final void hideLoading() {
        if (loadingAnimation != null) {
            loadingAnimation.setVisibility(View.INVISIBLE);
            loadingAnimation.cancelAnimation();
        }
    }
}
