/*
 * Shows the end screen for a finished subtopic: a full, unanimated star circle around the
 * subtopic's icon, sized from the icon's own dimensions, with share and continue buttons.
 * getSubtopicIcon builds the icon's drawable name from gameKind and subtopicId. The back key and a
 * type-4 GameEvent both call openGameScreen. Continue opens fragment 33 or 23 on the host,
 * depending on AppUtils.isAlternateContinue. gameKind and activityRef are inherited from
 * BaseQuizFragment, and events arrive only between onStart and onStop.
 */
package app.endgame;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.animations.EndGameCircleStar;

import app.base.BaseQuizFragment;
import app.events.GameEvent;
import app.util.AppUtils;
import app.util.ClickBinder;
import compat.DrawableLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameSubtopicFragment extends BaseQuizFragment {

    public Context context;
    /**
     * Stays 0 when no SubtopicID argument is given, and then selects d_words_sub_0 or d_ph_sub_0.
     */
    public int subtopicId;


    public EndGameSubtopicFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_subtopic, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null) {
            switch (event.getType()) {
                // Only type 4 is acted on; other event types are ignored.
                case 4:
                    openGameScreen();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The key listener needs a view to attach to, and the view may be null at this point.
        if (getView() == null) {
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int event_key_code, KeyEvent event_Key) {
                // Only back key-up is consumed, so one press opens the game screen once and the
                // activity's own back handling is skipped.
                if (event_Key.getAction() == android.view.KeyEvent.ACTION_UP &&
                        event_key_code == android.view.KeyEvent.KEYCODE_BACK) {
                    openGameScreen();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips re-registering, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();

        // With no context the screen is left as inflated, with no icon and no click handlers.
        if (context == null)
            return;

        EndGameCircleStar circleStar = view.findViewById(R.id.circleStar);
        ImageView subtopicIconImg = view.findViewById(R.id.subtopicIconImg);
        LinearLayout shareBtn = view.findViewById(R.id.shareBtn);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);

        // The share button is hidden when share mode is 0 and shown for any other value.
        shareBtn.setVisibility(AppUtils.getShareMode(context) == 0 ? View.GONE : View.VISIBLE);

        if (getArguments() != null) {
            subtopicId = getArguments().getInt("SubtopicID", 0);
        }

        // The circle is drawn already full, with no animation.
        circleStar.setProgress(1f);
        circleStar.setAnimated(false);

        // gameKind is the host's app, copied in BaseCircleGameFragment.onViewCreated.
        int subtopicIcon = getSubtopicIcon(gameKind, subtopicId);
        subtopicIconImg.setImageResource(subtopicIcon);

        // The drawable is loaded a second time only to read its intrinsic size.
        Drawable drawable = DrawableLoader.getDrawable(context, subtopicIcon);

        // scale the icon from its intrinsic size, larger on tablets
        if (drawable != null) {
            int originalWidth = drawable.getIntrinsicWidth();
            int originalHeight = drawable.getIntrinsicHeight();

            ViewGroup.LayoutParams layoutParams = subtopicIconImg.getLayoutParams();
            // Example: a 100x80 icon becomes 175x140 when the tablet integer is 1, and 125x100
            // otherwise. The int casts drop fractions.
            float scaleSize = getResources().getInteger(R.integer.tablete) == 1 ? 1.75f : 1.25f;
            layoutParams.width = (int) (originalWidth * scaleSize);
            layoutParams.height = (int) (originalHeight * scaleSize);
            subtopicIconImg.setLayoutParams(layoutParams);
        }

        new ClickBinder(shareBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                EndGameShareFragment shareFragment = new EndGameShareFragment();

                Bundle bundle = new Bundle();
                // Passes game id 29, the subtopic and gameKind to the share screen.
                bundle.putInt("GameID", 29);
                bundle.putInt("SubtopicID", subtopicId);
                bundle.putInt("AppID", gameKind);
                shareFragment.setArguments(bundle);

                FragmentTransaction transaction = ((AbstractActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                transaction.replace(R.id.popup_menu_container, shareFragment).commitAllowingStateLoss();

                return false;
            }
        });

        new ClickBinder(continueBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                if (AppUtils.isAlternateContinue(context)) {
                    // Both branches open a fragment on the host held by activityRef; they differ
                    // only in the first argument, 33 versus 23.
                    activityRef.get().openFragment(33, 1);
                } else {
                    wpActivity wp = activityRef.get();
                    wp.openFragment(23, 1);
                }

                return false;
            }
        });
    }


    /**
     * Looks up resource ids by name. With subtopic 5, appId 2 gives d_words_sub_5 and appId 3
     * gives d_ph_sub_5; any other appId gives the transparent placeholder. Reads the context
     * field, so it must run after onViewCreated has set it.
     */
    public final int getSubtopicIcon(int appId, int subtopicId) {
        switch (appId) {
            case 2:
                return AppUtils.getDrawableId(context, "d_words_sub_" + subtopicId);
            case 3:
                return AppUtils.getDrawableId(context, "d_ph_sub_" + subtopicId);
            default:
                return R.drawable.item_transparency;
        }
    }

    /**
     * Opens a new fragment on the host with the current gameKind, using the same fixed arguments
     * that EndGameStreakFragment uses for non-1 apps.
     */
    public final void openGameScreen() {
        wpActivity master = activityRef.get();
        master.openNewFragment(gameKind, 24, -1, 1, true);
    }
}
