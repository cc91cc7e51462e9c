/*
 * Builds and runs a course settings list: a RecyclerView of rows made from the stored Settings2,
 * where three rows open a sliding panel and the rest each flip one setting. onViewCreated reads
 * the arguments, then setupList loads the settings, may force two of them by menuType, and fills
 * the adapter. Each tap writes a setting, logs it and refills the shared menuItems list in place.
 * A panel is added into moreContainerFrame, and when it closes the list is rebuilt from fresh
 * settings and the back-key listener is armed again. Some toggles exclude each other: turning
 * just-to-speak on turns translation and stress marks off, and turning either of those on turns
 * just-to-speak off.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import store.ui.MoreMenuAdapter;
import app.sync.AnalyticsLogger;
import compat.DrawableLoader;
import dialogs.InfoDialog;
import app.events.RefreshEvent;
import app.events.ActionEvent;
import app.model.MenuItem2;
import app.progress2.SettingsEvent;
import app.util.AppUtils;
import app.util.Analytics;
import app.progress2.Settings2;
import app.util.AppPreferences;

/**
 * getHostActivity, setCurrentMenu, closeMenu and fragmentId come from BaseFragment.
 */
public class MoreMenuFragment extends BaseFragment {
    /**
     * Argument key read into menuType; the other argument key, "openFrom", is written out in
     * onViewCreated.
     */
    public static String ACTION_KEY = "action";

    /**
     * The host activity, set in onViewCreated; setupList does nothing while it is null.
     */
    public Context context;

    /**
     * From the ACTION_KEY argument, -1 without one. 1 makes setupList turn just-to-speak on and
     * stress marks off, 2 the reverse; either value makes onDestroyView show the bottom navigation
     * again.
     */
    public int menuType = -1;

    /**
     * The list object handed to the adapter; refreshes clear and refill it instead of replacing
     * it. Only setupList replaces it, and it also makes a new adapter then.
     */
    public ArrayList<MenuItem2> menuItems = new ArrayList<>();
    public MoreMenuAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Set by an allowed tap on the just-to-speak row; onDestroyView then posts RefreshEvent(1).
     */
    public boolean dirty2;

    /**
     * The view from onViewCreated; setupList finds the RecyclerView in it.
     */
    public View rootView;
    /**
     * The course settings the rows show and the toggles write; reloaded on every setupList.
     */
    public Settings2 courseSettings;
    /**
     * The "openFrom" argument: 2 (also without arguments) when the screen was opened on its own,
     * so the goal, units and speed panels open here (moreContainerFrame); 1 when it sits in the
     * More tab, whose host gets the rows as ActionEvents.
     */
    public int layoutMode = 2;
    /**
     * The microphone icon of the just-to-speak row, hidden again when the screen goes.
     */
    public ImageView imgMicro;

    /**
     * The goal row's description: the daily goal in minutes.
     */
    public final String getGoalDescription() {
        // Reads the settings fresh instead of using courseSettings, so it works before setupList
        // has loaded them; the count goes into the format string as text.
        Context context = getHostActivity();
        return getResources().getString(R.string.dg_v_d, String.valueOf(AppPreferences.getSettings(context).resolveGoalCount(context)));
    }

    /**
     * Makes a new list on each call from courseSettings, which must already be loaded, as
     * setupList and the panel callbacks do first. The first MenuItem2 argument is the row id the
     * click switch tests; rows built with 1 are the panel rows, rows built with 2 carry a final
     * boolean for the switch. Rows keep a fixed order and the optional ones appear only when the
     * course has the feature, so the list holds four to ten rows.
     */
    public final ArrayList<MenuItem2> buildMenuItems(Context context) {
        boolean articlesAvailable = AppUtils.hasArticles(context);

        boolean translationAvailable = AppUtils.hasTranslation(context);
        boolean phonemeAvailable = AppUtils.hasPhoneme(context);
        boolean stressAvailable = AppUtils.hasStressMarks(context);
        // Only affects the checked state here; the just-to-speak row is still listed when
        // translation exists, and a tap then shows a dialog.
        boolean justToSpeakBlocked = AppUtils.isJustToSpeakUnavailable(context);

        ArrayList<MenuItem2> menuItems = new ArrayList<>();

        menuItems.add(new MenuItem2(9, 1, getResources().getString(R.string.more_menu_item_goal), getGoalDescription()));
        menuItems.add(new MenuItem2(32, 1, getResources().getString(R.string.more_menu_item_units_t), getResources().getString(R.string.more_menu_item_units_d), 2131232359));
        menuItems.add(new MenuItem2(31, 1, context.getResources().getString(R.string.more_menu_item_play_speed), context.getResources().getString(R.string.more_menu_item_play_speed_descr), 2131232108));

        // Phoneme and translation read the same transition mode: 0 checks phoneme, 1 checks
        // translation, -1 (what the toggles write to switch off) checks neither, so at most one of
        // the two is on.
        if (phonemeAvailable) {
            menuItems.add(new MenuItem2(19, 2, context.getResources().getString(R.string.more_menu_item_trans_phoneme), context.getResources().getString(R.string.more_menu_item_trans_pho_desc),
                    2131232097, courseSettings.resolveTransitionMode(context) == 0));
        }

        if (translationAvailable) {
            menuItems.add(new MenuItem2(20, 2, AppUtils.getTranslationTitle(getContext()), context.getResources().getString(R.string.more_menu_item_trans_trans_desc),
                    2131232353, courseSettings.resolveTransitionMode(context) == 1));
        }

        if (articlesAvailable) {
            menuItems.add(new MenuItem2(12, 2, context.getResources().getString(R.string.more_menu_item_articles), context.getResources().getString(R.string.more_menu_item_articles_description),
                    2131232111, courseSettings.getLayoutMode() == 1));
        }

        // Listed under the translation flag, not a flag of its own.
        if (translationAvailable) {
            menuItems.add(new MenuItem2(22, 2, context.getResources().getString(R.string.more_menu_item_just_to_speak), context.getResources().getString(R.string.more_menu_item_just_to_speak_description),
                    2131231901, !justToSpeakBlocked && courseSettings.getJumpStyle() == 1));
        }

        if (stressAvailable) {
            menuItems.add(new MenuItem2(26, 2, context.getResources().getString(R.string.more_menu_item_stress_marks), context.getResources().getString(R.string.more_menu_item_stress_marks_description),
                    2131232317, courseSettings.getScreenMode() == 1));
        }

        // Listed for every course.
        menuItems.add(new MenuItem2(30, 2, context.getResources().getString(R.string.more_menu_item_fast), context.getResources().getString(R.string.more_menu_item_fast_description),
                2131231714, courseSettings.getSoundFxLevel() == 1));

        String keyboardCode = AppUtils.getKeyboardCode(context);

        // Listed only when the course's keyboard code is supported.
        if (AppUtils.isKeyboardSupported(keyboardCode)) {
            menuItems.add(new MenuItem2(13, 2, getResources().getString(R.string.more_menu_item_keyboard), getResources().getString(R.string.more_menu_item_keyboard_description),
                    2131231902, courseSettings.getKeyboardMode() == 1));
        }

        return menuItems;
    }

    public final void setupList() {
        // onViewCreated sets both before calling; an earlier call returns without building the
        // list.
        if (context == null || rootView == null)
            return;

        // Records the step in crash reports under a fixed key; the panel callbacks later write
        // other values under the same key.
        FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "initializeAdapter");
        // Loaded before buildMenuItems, which reads it.
        courseSettings = AppPreferences.getSettings(getHostActivity());

        // Written on every setupList call, so it overrides what was stored before; both pairs
        // leave just-to-speak and stress marks opposite.
        if (menuType == 1) {
            courseSettings.setJumpStyle(context, 1);
            courseSettings.setScreenMode(context, 0);
        } else if (menuType == 2) {
            courseSettings.setJumpStyle(context, 0);
            courseSettings.setScreenMode(context, 1);
        }

        menuItems = buildMenuItems(context);
        recyclerView = rootView.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // 18 is the same value this fragment passes to setCurrentMenu and closeMenu.
        adapter = new MoreMenuAdapter(context, menuItems, 18);
        recyclerView.setAdapter(adapter);

        //callback
        adapter.setOnItemClickListener(new MoreMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The cases match the row ids set in buildMenuItems.
                switch (position) {
                    // Units row. With layoutMode 2 the panel opens here; otherwise the host gets
                    // an ActionEvent with this fragment's id, the row id and 1.
                    case 32: {
                        if (layoutMode == 2) {
                            openReminderPanel(MoreMenuFragment.this);
                        } else {
                            EventBus.getDefault().post(new ActionEvent(fragmentId, position, 1));
                        }
                        break;
                    }
                    case 30: {
                        // Flips between 0 and 1; the logged value is read after the write, so it
                        // is the new one.
                        courseSettings.setSoundFxLevel(context, courseSettings.getSoundFxLevel() == 1 ? 0 : 1);
                        new AnalyticsLogger().logSetting(context, "sf", courseSettings.getSoundFxLevel());
                        break;
                    }
                    // Goal row; showCoursePanel adds GoalPickerFragment.
                    case 9: {

                        if (layoutMode == 2) {
                            openCoursePanel(MoreMenuFragment.this);
                        } else {
                            EventBus.getDefault().post(new ActionEvent(fragmentId, position, 1));
                        }

                        break;
                    }
                    // Play speed row; showFeedbackPanel adds FeedbackPanelFragment.
                    case 31: {
                        if (layoutMode == 2) {
                            openFeedbackPanel(MoreMenuFragment.this);
                        } else {
                            EventBus.getDefault().post(new ActionEvent(fragmentId, position, 1));
                        }
                        break;
                    }
                    case 22: {
                        // When blocked, the dialog is the only effect: the setting and dirty2 stay
                        // as they were.
                        if (AppUtils.isJustToSpeakUnavailable(context)) {
                            new InfoDialog().showInfo(context, context.getString(R.string.dialog_courses_just_to_speak_available_title), context.getString(R.string.dialog_courses_just_to_speak_available_message));

                        } else {
                            courseSettings.setJumpStyle(context, courseSettings.getJumpStyle() == 1 ? 0 : 1);
                            new AnalyticsLogger().logSetting(context, "js", courseSettings.getJumpStyle());

                            // Turning just-to-speak on clears what excludes it: transition mode 1
                            // becomes -1 and stress marks go off, while phoneme mode 0 is kept.
                            // Example: jump 0, transition 1, screen 1 ends as jump 1, transition
                            // -1, screen 0, with three log calls.
                            if (courseSettings.getJumpStyle() == 1) {
                                if (courseSettings.resolveTransitionMode(context) == 1) {
                                    courseSettings.setTransitionMode(context, -1);
                                    new AnalyticsLogger().logSetting(context, "tr", -1);
                                }
                                if (courseSettings.getScreenMode() == 1) {
                                    courseSettings.setScreenMode(context, 0);
                                    new AnalyticsLogger().logSetting(context, "sm", 0);
                                }
                            }

                            // Set on each allowed tap, whether it switches on or off.
                            dirty2 = true;
                        }
                        break;
                    }
                    case 19: { // phoneme

                        // 0 goes to -1 and any other value to 0, so switching phoneme on also
                        // switches translation off; just-to-speak is left as it is.
                        courseSettings.setTransitionMode(context, courseSettings.resolveTransitionMode(context) == 0 ? -1 : 0);
                        // Re-read after the write, so the log gets the new mode.
                        new AnalyticsLogger().logSetting(context, "tr", courseSettings.resolveTransitionMode(context));

                        break;
                    }
                    case 20: { // translation

                        // 1 goes to -1 and anything else to 1; from phoneme (0) this moves
                        // straight to translation.
                        courseSettings.setTransitionMode(context, courseSettings.resolveTransitionMode(context) == 1 ? -1 : 1);
                        new AnalyticsLogger().logSetting(context, "tr", courseSettings.resolveTransitionMode(context));

                        // Turning translation on forces just-to-speak off, logged as js 0.
                        if (courseSettings.resolveTransitionMode(context) == 1 && courseSettings.getJumpStyle() == 1) {
                            courseSettings.setJumpStyle(context, 0);
                            new AnalyticsLogger().logSetting(context, "js", 0);
                        }


                        break;
                    }
                    case 26: { // stress marks

                        // Flips between 0 and 1 and logs the new value.
                        courseSettings.setScreenMode(context, courseSettings.getScreenMode() == 1 ? 0 : 1);
                        new AnalyticsLogger().logSetting(context, "sm", courseSettings.getScreenMode());

                        // Turning stress marks on sets jump style 0 and logs it, even when it was
                        // 0 already.
                        if (courseSettings.getScreenMode() == 1) {
                            courseSettings.setJumpStyle(context, 0);
                            new AnalyticsLogger().logSetting(context, "js", 0);
                        }

                        break;
                    }
                    case 12: { // articles

                        // Plain flip between 0 and 1, logged under "la".
                        courseSettings.setLayoutMode(context, courseSettings.getLayoutMode() == 1 ? 0 : 1);
                        new AnalyticsLogger().logSetting(context, "la", courseSettings.getLayoutMode());

                        break;
                    }
                    case 13: { // keyboard

                        // Plain flip between 0 and 1, logged under "kb".
                        courseSettings.setKeyboardMode(context, courseSettings.getKeyboardMode() == 1 ? 0 : 1);
                        new AnalyticsLogger().logSetting(context, "kb", courseSettings.getKeyboardMode());
                        break;
                    }
                }
                // The adapter turned the tapped switch before this call: the rows show the settings
                // now stored (a refused or excluding tap included). The list is refilled in place,
                // so the object handed to the adapter in setupList keeps holding the items.
                menuItems.clear();
                menuItems.addAll(buildMenuItems(context));
            }
        });
    }


    /**
     * Adds GoalPickerFragment into moreContainerFrame; add keeps this fragment and its view in
     * place beneath. Nothing happens when getFragmentManager returns null.
     */
    public final void showCoursePanel() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            final Fragment frag = new GoalPickerFragment();
            // Set before add so the slide animations apply to it.
            transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);

            ((GoalPickerFragment) frag).setListener(new GoalPickerFragment.DismissListener() {
                @Override
                public void onDismiss() {
                    // Arms the back key on this view again, which also requests focus for it.
                    enableBackKeyStatic(MoreMenuFragment.this);
                    FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "destroyed-1");

                    // The screen may already be gone when the panel closes; then only the
                    // back-key listener is restored. Else the list shows the settings now stored.
                    if (isAdded() && getAdapter(MoreMenuFragment.this) != null && getRecyclerView(MoreMenuFragment.this) != null) {
                        // Reloaded because the panel may have written settings that buildMenuItems
                        // reads.
                        courseSettings = AppPreferences.getSettings(getHostActivity());

                        getMenuItems(MoreMenuFragment.this).clear();
                        getMenuItems(MoreMenuFragment.this).addAll(buildMenuItems(context));
                        // Needed here, unlike after a tap, since no switch in the adapter has
                        // changed.
                        getAdapter(MoreMenuFragment.this).notifyDataSetChanged();
                        FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "notifyDataSetChanged-1");
                    }
                }
            });

            transaction
                    .add(R.id.moreContainerFrame, frag)
                    .commit();
        }
    }

    /**
     * Same flow as showCoursePanel with FeedbackPanelFragment; its close callback writes the
     * crash-key values ending in 3.
     */
    public final void showFeedbackPanel() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            final Fragment frag = new FeedbackPanelFragment();
            transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);

            ((FeedbackPanelFragment) frag).setOnClosedListener(new FeedbackPanelFragment.OnFeedbackClosedListener() {
                @Override
                public void onClosed() {
                    enableBackKeyStatic(MoreMenuFragment.this);
                    FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "destroyed-3");
                    if (isAdded() && getAdapter(MoreMenuFragment.this) != null && getRecyclerView(MoreMenuFragment.this) != null) {
                        courseSettings = AppPreferences.getSettings(getHostActivity());

                        getMenuItems(MoreMenuFragment.this).clear();
                        getMenuItems(MoreMenuFragment.this).addAll(buildMenuItems(context));
                        getAdapter(MoreMenuFragment.this).notifyDataSetChanged();
                        FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "notifyDataSetChanged-3");
                    }
                }
            });

            transaction
                    .add(R.id.moreContainerFrame, frag)
                    .commit();
        }
    }

    /**
     * Same flow as showCoursePanel with UnitsPerSessionFragment, whose onRelease callback writes
     * the crash-key values ending in 2.
     */
    public final void showReminderPanel() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            final Fragment frag = new UnitsPerSessionFragment();
            transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);

            ((UnitsPerSessionFragment) frag).setListener(new UnitsPerSessionFragment.UnitsListener() {
                @Override
                public void onRelease() {
                    enableBackKeyStatic(MoreMenuFragment.this);
                    FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "destroyed-2");
                    if (isAdded() && getAdapter(MoreMenuFragment.this) != null && getRecyclerView(MoreMenuFragment.this) != null) {
                        courseSettings = AppPreferences.getSettings(getHostActivity());

                        getMenuItems(MoreMenuFragment.this).clear();
                        getMenuItems(MoreMenuFragment.this).addAll(buildMenuItems(context));
                        getAdapter(MoreMenuFragment.this).notifyDataSetChanged();
                        FirebaseCrashlytics.getInstance().setCustomKey("vjfoinfvoefve", "notifyDataSetChanged-2");
                    }
                }
            });

            transaction
                    .add(R.id.moreContainerFrame, frag)
                    .commit();
        }
    }

    /**
     * Makes the view focusable in touch mode and focused so it receives key events, then sets a
     * new key listener in place of any earlier one. Does nothing when the view is gone.
     */
    public final void enableBackKeyListener() {
        if (getView() != null) {

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of back is handled: it calls closeMenu(18) and is consumed;
                    // the press and all other keys return false and go on to default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            closeMenu(18);

                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment system adds the view to container.
        return inflater.inflate(R.layout.more_menu_parent_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only a just-to-speak change asks for a refresh when the screen goes.
        if (dirty2) {
            EventBus.getDefault().post(new RefreshEvent(1));
        }

        ImageView imgMicro = this.imgMicro;
        if (imgMicro != null)
            imgMicro.setVisibility(View.GONE);

        // Only the menuType launches show the bottom navigation again; the instanceof test also
        // rules out a null context.
        if (menuType == 1 || menuType == 2) {
            Context context = this.context;
            if (context != null && context instanceof MainActivity) {
                ((MainActivity) context).showBottomNavigation();
            }
        }
    }

    @Override
    public void onResume() {
        // Marks 18 as the current menu and arms the back key each time the screen comes back,
        // before the base class resumes.
        setCurrentMenu(18);

        enableBackKeyListener();

        super.onResume();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored first, since setupList returns early without them.
        context = getHostActivity();
        rootView = view;

        Bundle bundle = getArguments();

        // Without arguments menuType stays -1 and layoutMode 2, the background keeps the layout's
        // colour and no SettingsEvent is posted.
        if (bundle != null) {
            menuType = bundle.getInt(ACTION_KEY, -1);
            layoutMode = bundle.getInt("openFrom", 2);

            LinearLayout recyclerContainer = rootView.findViewById(R.id.recyclerContainer);
            if (recyclerContainer != null) {
                recyclerContainer.setBackgroundColor(DrawableLoader.getColor(context, R.color.app_background));
            }

            EventBus.getDefault().post(new SettingsEvent(6));
        }

        setupList();

        if (context instanceof MainActivity)
            ((MainActivity) context).updateNotificationBadge();

        // Logged each time the view is created.
        new Analytics().logScreen(getHostActivity(), "Settings - Courses");
    }

    /* STATIC SCOPE */
    public static boolean setDirty2(MoreMenuFragment instance, boolean dirty2) {
        // Sets the flag on the given instance and returns the same value.
        instance.dirty2 = dirty2;
        return dirty2;
    }

    public static ArrayList getMenuItems(MoreMenuFragment instance) {
        // Returns the field itself, so the panel callbacks clear and refill the list the adapter
        // holds.
        return instance.menuItems;
    }

    public static ArrayList buildMenuItemsFor(MoreMenuFragment instance, Context context) {
        // Builds a new list without touching menuItems.
        return instance.buildMenuItems(context);
    }

    public static void openCoursePanel(MoreMenuFragment instance) {
        // Thin static entries to the instance methods; the click handler and panel callbacks call
        // through them.
        instance.showCoursePanel();
    }

    public static void openReminderPanel(MoreMenuFragment instance) {
        instance.showReminderPanel();
    }

    public static void openFeedbackPanel(MoreMenuFragment instance) {
        instance.showFeedbackPanel();
    }

    public static void enableBackKeyStatic(MoreMenuFragment instance) {
        instance.enableBackKeyListener();
    }

    public static MoreMenuAdapter getAdapter(MoreMenuFragment instance) {
        // Null before setupList has run, which the panel callbacks check.
        return instance.adapter;
    }

    public static RecyclerView getRecyclerView(MoreMenuFragment instance) {
        return instance.recyclerView;
    }

    public static Context contextOf(MoreMenuFragment instance) {
        // Null until onViewCreated.
        return instance.context;
    }

}
