/*
 * Lets the user choose how many items go into a review with a seek bar whose lower limit and
 * starting value come from the remote configuration helper. onViewCreated reads those limits,
 * fills the labels and installs the seek bar, reset and back handlers. The release and reset
 * handlers share the itemsPerReview field, recompute the bar's upper end with roundToStep and
 * animate the bar and the line container to it, then save the value for the last app under the key
 * "ir" and upload it. closeFragment notifies any listener registered through setOnCloseListener
 * before removing the fragment.
 */
package app.review;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import app.progress2.LayoutDefaults;
import app.sync.SyncManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

public class ItemsPerReviewFragment extends Fragment {

    /**
     * Current chosen count; 30 is only a starting value, replaced in onViewCreated by the
     * configured value and later by every release or reset.
     */
    private int itemsPerReview = 30;
    /**
     * Id of the last app from AppPreferences, used as the scene under which the "ir" setting is
     * saved.
     */
    private int appId;
    /**
     * Created lazily by getListenerHolder, so it stays null until setOnCloseListener is called;
     * closeFragment checks for that.
     */
    private ListenerHolder listenerHolder;

    /**
     * Notifies the close listener first, while the fragment is still attached, then asks AppUtils
     * to remove it from the activity; both the back button and the hardware back key end here.
     */
    public void closeFragment() {
        if (listenerHolder != null && ListenerHolder.getCallback(listenerHolder) != null) {
            ListenerHolder.getCallback(listenerHolder).onClose();
        }
        AppUtils.removeFragment(getActivity(), this);
    }

    /**
     * Animates the view's matchConstraintPercentWidth from its current value to min/max over 350
     * ms, writing the params back on each frame so the layout is measured again. Example: min 20
     * and max 200 end at 0.1; the float casts matter, since int division of 20 by 200 would give
     * 0.
     */
    private void animateLayoutWeight(LinearLayout view, int min, int max) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        float startWeight = params.matchConstraintPercentWidth;
        float endWeight = (float) (((float) min / (float) max));
        ValueAnimator animator = ValueAnimator.ofFloat(startWeight, endWeight);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                float animatedValue = (float) animation.getAnimatedValue();
                layoutParams.matchConstraintPercentWidth = animatedValue;
                view.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Moves the seek bar's upper end from its current max to the new one over 350 ms in
     * whole-number steps, so a change from 100 to 300 is shown gradually.
     */
    private void animateSeekBarMax(SeekBar seekBar, int max) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getMax(), max);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                seekBar.setMax(animatedValue);
            }
        });
    }

    /**
     * Slides the thumb from the current progress to the target with the same 350 ms easing; the
     * release and reset handlers first set a starting progress and then call this.
     */
    private void animateSeekBarProgress(SeekBar seekBar, int progress) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getProgress(), progress);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                seekBar.setProgress(animatedValue);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items_per_review_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested so that the key listener set below receives the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            View.OnKeyListener f_keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release is handled, so one back press closes the fragment once
                    // instead of on both down and up; any other key returns false and is passed
                    // on.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                closeFragment();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            getView().setOnKeyListener(f_keyListener);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All setup needs a context for preferences, remote config and resources; without one the
        // screen stays as inflated.
        if (getContext() != null) {
            appId = AppPreferences.getLastApp(getContext());

            RemoteConfigHelper rCHelper = new RemoteConfigHelper();
            LayoutDefaults options = rCHelper.getFavoriteLimits(getContext());

            // The configured iconPadding value becomes the initial count and iconSize the lower
            // limit; the upper end is the step above the count, e.g. a count of 30 gives 100 and
            // 150 gives 200.
            this.itemsPerReview = options.iconPadding;
            int min = options.iconSize;
            int max = roundToStep(itemsPerReview);

            new StringBuilder().append(min).append(" ").append(max).append(" ").append(itemsPerReview);

            View backButton = view.findViewById(R.id.backBtn);
            ImageView toolbarIconImg = view.findViewById(R.id.toolbarIconImg);
            TextView titleTxt = view.findViewById(R.id.titleTxt);
            TextView reviewCategoryTxt = view.findViewById(R.id.reviewCategoryTxt);
            TextView descriptionTxt = view.findViewById(R.id.descriptionTxt);
            TextView wpCountTxt = view.findViewById(R.id.wpCountTxt);
            TextView minValueTxt = view.findViewById(R.id.minValueTxt);
            TextView maxValueTxt = view.findViewById(R.id.maxValueTxt);
            SeekBar seekBar = view.findViewById(R.id.seekBar);
            LinearLayout resetButton = view.findViewById(R.id.resetBtn);
            LinearLayout lineContainer = view.findViewById(R.id.lineContainer);

            toolbarIconImg.setImageResource(R.drawable.fav_op_ic);
            titleTxt.setText(getResources().getString(R.string.fa_op_un));
            reviewCategoryTxt.setText(getResources().getString(R.string.fav_op_r_fa));
            descriptionTxt.setText(getResources().getString(R.string.fav_op_m));

            // The line container's width share is min over max, e.g. min 10 on a bar up to 100
            // gives 0.1; it is animated again whenever the max changes.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();
            params.matchConstraintPercentWidth = (float) min / (float) max;
            lineContainer.setLayoutParams(params);

            minValueTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(min)));
            maxValueTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(max)));
            wpCountTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(itemsPerReview)));

            // Max is set before progress because SeekBar clamps progress to the current max.
            seekBar.setMax(max);
            seekBar.setProgress(itemsPerReview);

            seekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.circle_draw));

            Drawable progress = seekBar.getProgressDrawable();
            // Tints the track by multiplying its colours with the text colour resource.
            progress.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_type_0_color), PorterDuff.Mode.MULTIPLY);

            SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Updates the count label live while dragging; saving waits for the release in
                    // onStopTrackingTouch.
                    wpCountTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBarNew) {

                    // Releasing below the lower limit re-expresses the progress as a percentage on
                    // a 0 to 100 bar and then animates it up to min. Example: progress 50 of 200
                    // with min 60 becomes 25 of 100, then slides to 60, and roundToStep(60) keeps
                    // the max at 100.
                    if (seekBarNew.getProgress() < min) {
                        int localMax = seekBarNew.getMax();
                        int localProgress = seekBarNew.getProgress();
                        int percent = (int) (localProgress / (float) localMax * 100);

                        seekBarNew.setMax(100);
                        seekBarNew.setProgress(percent);

                        animateSeekBarProgress(seekBarNew, min);
                    }

                    // Values below min are clamped to min, so the stored count never falls under
                    // the configured limit; the max is then the step for that value, e.g. 250
                    // gives 300.
                    int progress = seekBarNew.getProgress() >= min ? seekBarNew.getProgress() : min;
                    int localMax = roundToStep(progress);

                    itemsPerReview = progress;

                    new StringBuilder().append("min: ").append(min).append(" , progress: ").append(progress)
                            .append(", max: ").append(localMax).append("  , line: ").append((float) min / localMax);

                    maxValueTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(localMax)));
                    wpCountTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(progress)));

                    // The bar's max and the line container are animated together, so the
                    // container's share follows min over the new max.
                    animateSeekBarMax(seekBarNew, localMax);
                    animateLayoutWeight(lineContainer, min, localMax);

                    // The value is stored locally for the current app, then sent through
                    // SyncManager under the same "ir" key.
                    AppPreferences.putSettingForScene(getContext(), appId, "ir", itemsPerReview);
                    new SyncManager().uploadSimpleSetting(getContext(), "ir", itemsPerReview);
                }
            };
            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

            ClickBinder resetBinder = new ClickBinder(resetButton, true);
            resetBinder.bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    // The old max and progress are read before anything changes so the thumb can
                    // keep its on-screen position when the max changes.
                    int oldMax = seekBar.getMax();
                    int oldProgress = seekBar.getProgress();

                    itemsPerReview = min;
                    int localMax = roundToStep(itemsPerReview);

                    maxValueTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(localMax)));
                    wpCountTxt.setText(getResources().getString(R.string.fav_op_u, String.valueOf(min)));

                    seekBar.setMax(localMax);
                    // Scales the current progress into the new range so the thumb does not jump
                    // before the animation; e.g. 150 of 200 becomes 75 of 100, then slides down to
                    // min.
                    seekBar.setProgress((int) (oldProgress / (float) oldMax * localMax));

                    animateSeekBarProgress(seekBar, itemsPerReview);
                    animateLayoutWeight(lineContainer, min, localMax);

                    AppPreferences.putSettingForScene(getContext(), appId, "ir", itemsPerReview);
                    new SyncManager().uploadSimpleSetting(getContext(), "ir", itemsPerReview);
                    return false;
                }
            });

            ClickBinder m_Clickbinder = new ClickBinder(backButton, true);
            m_Clickbinder.bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    closeFragment();
                    return false;
                }
            });
        }
    }

    /**
     * Maps a count to the bar's upper end in steps of 100 from 100 to 500: below 90 gives 100,
     * below 190 gives 200 and so on, with 390 and above capped at 500. The 10 below each hundred
     * moves values near the end to the next step, e.g. 95 gives 200, not 100.
     */
    private int roundToStep(int number) {
        int max;
        if (number < 90)
            max = 100;
        else if (number < 190)
            max = 200;
        else if (number < 290)
            max = 300;
        else if (number < 390)
            max = 400;
        else
            max = 500;

        return max;
    }

    /**
     * Holds the close callback; the static accessors take the holder explicitly, and setCallback
     * returns the value it just stored.
     */
    protected static class ListenerHolder {
        ItemsPerReviewFragment.OnCloseListener callback;

        public ListenerHolder() {

        }

        static OnCloseListener getCallback(ItemsPerReviewFragment.ListenerHolder holder) {
            return holder.callback;
        }

        private static OnCloseListener setCallback(ItemsPerReviewFragment.ListenerHolder holder, OnCloseListener callback) {
            holder.callback = callback;
            return holder.callback;
        }
    }

    /**
     * Creates the holder on first use and returns the same one afterwards.
     */
    private ListenerHolder getListenerHolder() {
        if (this.listenerHolder != null) {
            return this.listenerHolder;
        } else {
            this.listenerHolder = new ListenerHolder();
            return this.listenerHolder;
        }
    }

    /**
     * Registers the callback that closeFragment runs before the fragment is removed; a later call
     * replaces the earlier one.
     */
    public void setOnCloseListener(OnCloseListener m_Callback) {
        ListenerHolder.setCallback(getListenerHolder(), m_Callback);
    }

    /**
     * Callback through which the owner learns that this screen is closing.
     */
    public interface OnCloseListener {
        abstract void onClose();
    }


}
