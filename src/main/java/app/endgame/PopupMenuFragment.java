/*
 * Shows the in-game popup menu: a panel revealed over a fading background, listing Measure rows
 * built from the fragment's arguments. onViewCreated reads the arguments, marks the host's menu as
 * open and calls setupMenu, which finds the views and fills the list. dismissMenu clears the open
 * flag and posts a GameEvent and an ItemEvent. It then animates the panel and background out and,
 * after 350 ms, removes the fragment in the popup container. A tap on any row is forwarded to the
 * optional MenuListener.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.animation.AnimationConfig;
import app.animation.AnimationDirection;
import app.animation.ViewAnimator;
import app.events.GameEvent;
import app.events.ItemEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.progress2.Measure;
import popup.PopupMenuAdapter;
import app.animation.ViewRevealHelper;

import org.greenrobot.eventbus.EventBus;

public class PopupMenuFragment extends Fragment {
    public Context context;
    public View rootView;
    public LinearLayout menuContainer;
    public RelativeLayout transparentBackground;
    public RelativeLayout popupContainer;
    /**
     * These are empty only when no arguments are set. With arguments, a missing key makes them
     * null, because Bundle.getString returns null.
     */
    public String topicTitle = "";
    public String subtopicTitle = "";
    /**
     * A value of 1 hides the bees row, and the ids listed in setupMenu add a speech speed row.
     */
    public int gameId = 0;
    public float progress = 0.0f;
    public int appId;
    public int gameTypeFlag;
    public int bees = 0;
    /**
     * Optional; while it is null, row taps do nothing.
     */
    public MenuListener menuListener;

    /**
     * What the host of a word's menu does when a word is opened in detail or marked known.
     */
    public interface MenuListener {
        void onShowDetails();

        void onKnownChanged(boolean isBookmarked);
    }

    public PopupMenuFragment() {
    }

    /**
     * Can be set before or after the view exists, because the row listener reads the field at tap
     * time.
     */
    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_menu_in_game_fragment, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int event_key_code, KeyEvent event_Key) {
                // Only back key-up is consumed, so one press closes the menu once.
                if (event_Key.getAction() == android.view.KeyEvent.ACTION_UP &&
                        event_key_code == android.view.KeyEvent.KEYCODE_BACK) {
                    dismissMenu();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        context = getActivity();

        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // Missing int and float keys read as 0, so gameId 0 and gameTypeFlag 0 add neither
            // title rows nor a speech row.
            appId = arguments.getInt("AppID");
            gameId = arguments.getInt("GameID");
            gameTypeFlag = arguments.getInt("gameTypeFlag");
            progress = arguments.getFloat("progress");
            bees = arguments.getInt("bees");
            topicTitle = arguments.getString("TopicTitleGame");
            subtopicTitle = arguments.getString("SubtopicTitleGame");
        }

        // The host learns that the menu is open; dismissMenu clears this flag again.
        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setMenuOpen(true);
        }

        // Must run after rootView is assigned, because setupMenu finds its views through it.
        setupMenu(savedInstanceState);
    }

    /**
     * The open flag is cleared even when setupMenu never ran. The events, animations and removal
     * happen only if all four views were found.
     */
    public final void dismissMenu() {
        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setMenuOpen(false);
        }

        // setupMenu assigns all four views, and rootView is set before it is called.
        if (rootView != null && menuContainer != null && popupContainer != null && transparentBackground != null) {
            EventBus.getDefault().post(new GameEvent(2));
            // The card's panel closes with the menu, so its sound, slow and mic buttons work again.
            EventBus.getDefault().post(new ItemEvent(1, false));
            new ViewRevealHelper().revealView(menuContainer, false, ((AbstractActivity) context).getSupportFragmentManager(), "menuingame");

            new ViewAnimator.AnimationBuilder(transparentBackground)
                    .setConfig(new AnimationConfig()
                            .setDuration(350L)
                            .setDirection(AnimationDirection.OUT))
                    .build().start();
            // Stops further taps on the outer container from starting a second dismissal during
            // the 350 ms close.
            popupContainer.setClickable(false);

            // Delay the fragment removal to allow animations to complete
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removal happens only while a fragment tagged menuingame is present. It then
                    // removes whatever fragment currently sits in popup_menu_container.
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("menuingame") != null) {
                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.popup_menu_container);

                        if (currentFragment != null) {
                            getFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
                        }
                    }
                }
            }, 350L);
        }
    }

    /**
     * Assigns the three containers that dismissMenu needs, then builds the rows in display order.
     */
    public final void setupMenu(Bundle savedInstanceState) {
        popupContainer = rootView.findViewById(R.id.container_popup);
        menuContainer = rootView.findViewById(R.id.container_menu);
        transparentBackground = rootView.findViewById(R.id.transparent_background);

        ArrayList<Measure> listMeasure = new ArrayList<>();

        // The opening reveal runs only on first creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null) {
            new ViewRevealHelper().revealView(menuContainer, true, null, null);
        }

        new ViewAnimator.AnimationBuilder(transparentBackground)
                .setConfig(new AnimationConfig()
                        .setDuration(350L))
                .build().start();

        // The progress row always comes first.
        listMeasure.add(new Measure(1, -1, progress, context.getResources().getString(R.string.popup_menu_progress), 2));

        // The bee row is added unless gameId is 1 or bee rewards are disabled.
        if (this.gameId != 1 && !AppUtils.isBeeRewardDisabled(context)) {
            listMeasure.add(new Measure(4, 2131230872, String.valueOf(this.bees), context.getResources().getString(R.string.popup_menu_achievements), 4));
        }

        // Only flags 8, 2 and 1 add title rows, each with its own labels. Flag 1 skips the topic
        // row. Example: flag 2 with gameId 1 gives the rows progress, topic, subtopic.
        if (gameTypeFlag == 8 || gameTypeFlag == 2 || gameTypeFlag == 1) {
            String descTopic = "";
            String descSubtopic = "";
            switch (gameTypeFlag) {
                case 8:
                    descTopic = context.getResources().getString(R.string.popup_menu_wp_topic);
                    descSubtopic = context.getResources().getString(R.string.popup_menu_wp_subtopic);
                    break;
                case 2:
                    descTopic = context.getResources().getString(R.string.popup_menu_rules_topic);
                    descSubtopic = context.getResources().getString(R.string.popup_menu_rules_subtopic);
                    break;
                case 1:
                    descTopic = context.getResources().getString(R.string.popup_menu_rules_topic);
                    descSubtopic = context.getResources().getString(R.string.popup_menu_abc_subtopic);
                    break;
            }

            if (gameTypeFlag != 1) {
                listMeasure.add(new Measure(2, -1, topicTitle, descTopic, 1));
            }

            listMeasure.add(new Measure(3, -1, subtopicTitle, descSubtopic, 1));
        }

        // these games also list a speech speed entry
        switch (gameId) {
            case 101:
            case 116:
            case 201:
            case 301:
            case 303:
            case 305:
            case 307:
            case 311:
            case 213:
            case 214:
            case 105:
            case 106:
            case 107:
                // The speech speed shown is the slow speed setting in percent (0.6 shows "60").
                listMeasure.add(new Measure(5, -1, String.valueOf(Math.round(AppPreferences.getSettings(context).getSpeedRatio() * 100)), context.getResources().getString(R.string.popup_menu_speech_speed), 3));
                break;
            default:
                break;
        }

        ListView lv = rootView.findViewById(R.id.popupListView);
        // Rows appear in the order they were added.
        lv.setAdapter(new PopupMenuAdapter(context, appId, listMeasure));

        // A tap on the outer container, outside the list, closes the menu.
        popupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A word card's menu (VocabularyItemFragment) opens the word's details, its report
                // screen, on a row tap.
                if (menuListener != null) {
                    // Every row calls the same method; the tapped position is not passed on.
                    menuListener.onShowDetails();
                }
            }
        });
    }
}
