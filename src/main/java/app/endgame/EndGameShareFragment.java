/*
 * Builds a shareable card for one of three achievements (a finished subtopic, a day streak, or a
 * reached goal), chosen by the "GameID" argument. That id picks both the layout in onCreateView
 * and the setup method in onViewCreated. The share button draws the card view into a bitmap, saves
 * it to the device's image store, and sends it through a chooser with a text line and a store
 * link. Only one saved image is kept at a time: replaceImageUri deletes the previous one when a
 * new image is shared and when the view is destroyed. Closing by button, the back key, or a type-4
 * GameEvent removes the fragment with a slide-down animation.
 */
package app.endgame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.turkish.R;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.utils.animations.EndGameCircleStar;
import com.google.firebase.perf.metrics.Trace;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import app.events.GameEvent;
import app.progress.Lesson;
import app.progress3.StreakRepository;
import app.perf.PerformanceTracer;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import performance.ui.WeekAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameShareFragment extends Fragment {
    public Context context;
    public int appId, subtopicId;
    public Uri imageUri;
    public View shareView;
    /**
     * The default of 30 means the streak card is shown when no arguments are given.
     */
    public int gameId = 30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Missing arguments fall back to app 2, subtopic 0 and game 30.
        if(getArguments() != null){
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("SubtopicID", 0);
            gameId = getArguments().getInt("GameID", 30);
        }

        // Ids 31 and 30 get the goal and streak layouts. Any other id, 29 included, gets the
        // subtopic layout.
        return inflater.inflate(
                gameId == 31  ? R.layout.fragment_end_game_goal_share : gameId == 30 ? R.layout.fragment_end_game_streak_share : R.layout.fragment_end_game_subtopic_share,
                container,
                false);
    }

    @Override
    public void onDestroyView() {
        // Passing null deletes the last shared image without storing a new uri.
        replaceImageUri(null);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null && event.getType() == 4) {
            dismissFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is required for the key listener to see the back key. ACTION_UP is consumed so the
        // back press only dismisses this fragment.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            dismissFragment();
                            return true;
                        }
                    }
                    return false;
                }
            });

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because EventBus rejects registering a subscriber that is already registered.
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
        // The trace covers view setup, including the layout-specific setup methods. Asynchronous
        // loading started from them is not covered.
        Trace trace = PerformanceTracer.startTrace("AdShare");
        super.onViewCreated(view, savedInstanceState);

        // When no context is present, no click handlers or layout setup are attached, but the
        // trace is still stopped.
        if((context = getContext()) != null){
            View closeBtn = view.findViewById(R.id.closeBtn);
            LinearLayout moreBtn = view.findViewById(R.id.moreBtn);
            shareView = view.findViewById(R.id.textImageContainer);

            new ClickBinder(closeBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    dismissFragment();
                    return false;
                }
            });

            new ClickBinder(moreBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    shareImage();
                    return false;
                }
            });

            // Ids other than 29, 30 and 31 inflate the subtopic layout but get no setup, so the
            // star and icon stay in their layout defaults.
            switch (gameId){
                case 29:{
                    setupSubtopicLayout(view);
                    break;
                }
                case 30:{
                    setupStreakLayout(view);
                    break;
                }
                case 31:{
                    setupGoalLayout(view);
                    break;
                }
                default:
                    break;
            }
        }

        trace.stop();
    }

    public final void setupSubtopicLayout(View view) {
        EndGameCircleStar endGameCircleStar = view.findViewById(R.id.circleStar);

        // A progress of 1 with animation turned off draws the star as already complete.
        endGameCircleStar.setProgress(1f);
        endGameCircleStar.setAnimated(false);

        ImageView iconImg = view.findViewById(R.id.subtopicIconImg);

        iconImg.setImageResource(getSubtopicIcon(appId, subtopicId));
    }

    public final void setupStreakLayout(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        TextView topMsgTxt = view.findViewById(R.id.topMsgTxt);
        TextView streakTxt = view.findViewById(R.id.streakTxt);
        TextView streakDescTxt = view.findViewById(R.id.streakDescTxt);

        recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The stored current streak is shown plus one. For example, a stored 4 shows 5 with the
        // plural string, and a stored 0 shows 1 with the singular string.
        int streakCount = AppPreferences.getBestStreakCurrent(context) + 1;
        topMsgTxt.setText(getResources().getString(R.string.sh_n_t_s, String.valueOf(streakCount)));

        streakTxt.setText(String.valueOf(streakCount));
        streakDescTxt.setText(getResources().getString(streakCount == 1 ? R.string.str_st_si : R.string.str_st_pl, String.valueOf(streakCount)));

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the width is measured
                        // and the data loaded only once.
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // One week of days fills the row
                        int itemsWidth = recyclerView.getMeasuredWidth();
                        // The width is split into seven equal items. For example, 700 px gives
                        // each day 100 px, and any remainder is dropped by integer division.
                        int imgWidth = itemsWidth / 7;

                        StreakRepository streakRepository = new StreakRepository(context);
                        streakRepository.setCallback(new StreakRepository.WordListCallback() {
                            @Override
                            public void onLoaded(ArrayList<Lesson> data) {
                                WeekAdapter adapter = new WeekAdapter(context, data, imgWidth, true);
                                recyclerView.setAdapter(adapter);
                                // Layout is suppressed once the week is bound, which keeps the row
                                // fixed as it was drawn for capture.
                                recyclerView.suppressLayout(true);
                            }
                        });
                        streakRepository.execute(true);
                    }
                });
    }

    public final void setupGoalLayout(View view) {
        LottieAnimationView lottieAnimationView = view.findViewById(R.id.lottieView);
        lottieAnimationView.setFrame(3);
    }

    // Deletes the previously shared image and remembers the new one
    public final void replaceImageUri(Uri newUri){
        // Deletion needs both getActivity() and a stored uri; any error from the content resolver is
        // ignored.
        if(getActivity() != null && imageUri != null){
            try {
                getActivity().getApplicationContext().getContentResolver().delete(imageUri, null, null);
            } catch (Exception ignored) {}
        }

        // A null newUri leaves imageUri pointing to the image that was just deleted.
        if(newUri != null){
            imageUri = newUri;
        }
    }

    public final void shareImage() {
        if(getActivity() != null){
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");

            // If capture fails, no intent is sent and the previously saved image is kept.
            Uri uri = captureShareImage();
            if (uri != null) {
                replaceImageUri(uri);

                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The message text depends on the card type: the goal string for id 31, the
                // streak/subtopic string otherwise. A store link built from this app's package
                // name follows it.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().
                        getString(gameId == 31 ? R.string.s_t_l_g : R.string.s_t_l_s)
                        + "\n\n " +
                        "https://play.google.com/store/apps/details?id=" +
                        getActivity().getPackageName() +
                        "\n");

                startActivity(Intent.createChooser(sendIntent, getString(R.string.dialog_share_earn_btn_yes)));
            }
        }
    }

    public final void dismissFragment() {
        try {
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The animations must be set before remove so they apply to this transaction.
                // Exceptions are swallowed, which covers commits attempted after the activity has
                // saved its state.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                fragmentTransaction.remove(this).commit();
            }
        } catch (Exception ignored) {}
    }

    public Uri captureShareImage() {
        Uri bmpUri = null;
        try {
            if (getActivity() != null && shareView != null) {
                // The bitmap takes the view's current size. If the view has not been laid out yet
                // (zero width or height), createBitmap throws, the exception is caught, and null
                // is returned.
                Bitmap b = Bitmap.createBitmap(shareView.getWidth(), shareView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                shareView.draw(c);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                // insertImage returns null when saving fails. Uri.parse then throws, and the catch
                // turns that into a null result.
                String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), b, "goal_streak_share.jpg", null);
                bmpUri = Uri.parse(path);
            }
        } catch (Exception ignored) {}

        return bmpUri;
    }

    /**
     * Icons are looked up by drawable name. For example, app 2 with subtopic 5 looks up
     * "d_words_sub_5" and app 3 uses "d_ph_sub_5". Any other app keeps the transparent
     * placeholder.
     */
    public final int getSubtopicIcon(int appId, int subtopicId){
        int id = R.drawable.item_transparency;

        switch (appId)
        {
            case 2:
            {   //Words
                id = AppUtils.getDrawableId(context, "d_words_sub_"+subtopicId);
                break;
            }
            case 3:
            {   //Phrases
                id = AppUtils.getDrawableId(context, "d_ph_sub_"+subtopicId);
                break;
            }
        }

        return id;
    }
}
