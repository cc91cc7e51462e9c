/*
 * Shows a slider for how many items go into one review session, keeps it at or above a floor from
 * remote config, and stores and uploads each value the user commits. onViewCreated reads the
 * stored value, picks a slider scale with roundToBucket, and wires the slider, the reset button
 * and the back button. The slider's release and the reset button share the int[] max scale with
 * the animation helpers. Each of these paths saves through AppPreferences.putSetting and then
 * sends the same value through SyncManager.uploadSetting. dismissWithCallback tells any registered
 * Callback first and then removes the fragment.
 */
package app.review;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import androidx.fragment.app.Fragment;

import app.sync.SyncManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import compat.DrawableLoader;

public class ItemsPerReviewFragment2 extends Fragment {
    /**
     * appId and subtopicId come from the arguments and courseId from AppUtils. appId picks between
     * the "_w" and "_p" strings, and subtopicId picks the 1-or-2 selector used in every settings
     * read and write.
     */
    public int appId, subtopicId, courseId;
    /**
     * The 30 holds only until onViewCreated reads the stored setting. After that it tracks the
     * last value committed by a slider release or by reset.
     */
    public int itemsPerReview = 30;
    public CallbackHolder callbackHolder;
    /**
     * The holder lets a callback be registered through setCallback before or after the view
     * exists. getCallbackHolder creates the holder on first use.
     */
    public static class CallbackHolder {
        public Callback callback;
    }
    public interface Callback {
        void onComplete();
    }

    public final CallbackHolder getCallbackHolder() {
        if (callbackHolder != null) {
            return callbackHolder;
        }
        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    /**
     * The callback fires before the fragment is removed. If setCallback was never called,
     * callbackHolder is still null and only the removal happens.
     */
    public void dismissWithCallback() {
        CallbackHolder holder = callbackHolder;
        if (holder != null && holder.callback!= null) {
            holder.callback.onComplete();
        }

        AppUtils.removeFragment(getActivity(), this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_items_per_review_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getContext() == null)
            return;

        // A missing "AppID" falls back to 2. A missing "subtopicID" gives Bundle's default of 0,
        // which takes the non-3 branches everywhere.
        if(getArguments() != null)
        {
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("subtopicID");
            getArguments().getInt("setting", 1);
        }

        courseId = AppUtils.getCurrentCourseId(getContext());
        // The selector (1 when subtopicId is 3, otherwise 2) is the same value that both save
        // paths below pass to putSetting and uploadSetting.
        itemsPerReview = AppPreferences.getSetting(getContext(), courseId, appId, "ir", subtopicId == 3 ? 1 : 2);

        final RemoteConfigHelper remoteConfig = new RemoteConfigHelper();
        // min is the lowest allowed item count. It also sets how wide lineContainer is drawn
        // relative to the slider.
        final int min = remoteConfig.getReviewItemLimit(getContext());

        // This is a one-element array so the anonymous listeners can replace the current scale. It
        // starts at the bucket above the stored value. For example, a stored 150 gives a bar of
        // 0..200.
        final int[] max =  {roundToBucket(itemsPerReview)};

        ImageView toolbarIconImg = view.findViewById(R.id.toolbarIconImg);

        View backBtn = view.findViewById(R.id.backBtn);
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        TextView reviewCategoryTxt = view.findViewById(R.id.reviewCategoryTxt);
        TextView descriptionTxt = view.findViewById(R.id.descriptionTxt);
        TextView wpCountTxt = view.findViewById(R.id.wpCountTxt);
        TextView minValueTxt = view.findViewById(R.id.minValueTxt);
        TextView maxValueTxt = view.findViewById(R.id.maxValueTxt);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        LinearLayout resetBtn = view.findViewById(R.id.resetBtn);
        LinearLayout lineContainer = view.findViewById(R.id.lineContainer);

        toolbarIconImg.setImageResource(2131232359);

        titleTxt.setText(getResources().getString(appId == 2 ? R.string.rev_op_re_t_w : R.string.rev_op_re_t_p));

        reviewCategoryTxt.setText(getResources().getString(subtopicId == 3 ? R.string.fav_op_r_ti : R.string.fav_op_r_fo));

        descriptionTxt.setText(getResources().getString(appId == 2 ? R.string.rev_co_de_w : R.string.rev_co_de_p));

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();
        // lineContainer's width is the fraction min/max of its constraint width, so it marks where
        // the floor falls on the bar. For example, min 20 on a 0..100 bar gives 0.2.
        params.matchConstraintPercentWidth = (float) min  / max[0];
        lineContainer.setLayoutParams(params);

        minValueTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(min)));
        maxValueTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(max[0])));
        wpCountTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(itemsPerReview)));
        // SeekBar clamps progress to its current max, so the bar takes max[0] before the progress.
        seekBar.setMax(max[0]);
        seekBar.setProgress(itemsPerReview);

        seekBar.setThumb(DrawableLoader.getDrawable(getContext(), 2131232074));
        seekBar.getProgressDrawable().setColorFilter(DrawableLoader.getColor(getContext(), R.color.text_type_0_color), android.graphics.PorterDuff.Mode.MULTIPLY);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This only refreshes the label while the user drags. Nothing is saved until the
                // touch ends.
                wpCountTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(progress)));
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On a release below the floor, the bar switches to a 0..100 scale with the thumb
                // kept at the same relative position, and then animates up to min. For example,
                // progress 15 on a 0..200 bar becomes 7 on 0..100 (15/200*100 = 7.5, truncated),
                // then rises to min.
                if(seekBar.getProgress() < min)
                {
                    int averageProgressMax = seekBar.getMax();
                    int averageProgress = seekBar.getProgress();
                    seekBar.setMax(100);
                    seekBar.setProgress((int) ((averageProgress / (float) averageProgressMax) * 100f));
                    runProgressAnimation(seekBar, min);
                }

                int progress = seekBar.getProgress();

                // The progress animation has only just started, so getProgress still returns the
                // below-floor value. The explicit clamp makes the saved value min in that case.
                if (progress < min) {
                    progress = min;
                } else {
                    progress = seekBar.getProgress();
                }

                // The scale is recomputed from the clamped value. For example, a release at 230
                // gives max 300 and stores 230.
                max[0] =  roundToBucket(progress);
                itemsPerReview = progress;

                new StringBuilder().append("min: ").append(min).append(" , progress: ").append(progress).append(", max: ").append(max[0]).append("  , line: ").append((float) min / max[0]);

                maxValueTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(max[0])));
                wpCountTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(progress)));
                // runMaxAnimation eases the bar from its current max to the new bucket.
                // runLineHeightAnimation resizes the floor marker to min/max on that new scale.
                runMaxAnimation(seekBar, max[0]);
                runLineHeightAnimation(lineContainer, min, max[0]);

                // The setting is written locally first and then uploaded. This happens once per
                // touch release, not on each progress change.
                AppPreferences.putSetting(getContext(), courseId, appId, "ir", subtopicId == 3 ? 1 : 2, itemsPerReview);

                new SyncManager().uploadSetting(getContext(), "ir", appId, subtopicId == 3 ? 1 : 2, itemsPerReview);
            }
        });

        new ClickBinder(resetBtn, true).bind(new ClickBinder.ClickCallback() {
            // Reset reads the floor again from RemoteConfigHelper, makes it the new value, and
            // recomputes the scale from it.
            @Override public boolean onClick(View v) {

                int averageProgressMax = seekBar.getMax();
                int averageProgress = seekBar.getProgress();
                int defaultMin = new RemoteConfigHelper().getReviewItemLimit(getContext());
                itemsPerReview = defaultMin;
                max[0] = roundToBucket(itemsPerReview);

                maxValueTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(max[0])));
                wpCountTxt.setText(getResources().getString(appId == 2 ? R.string.rev_it_w : R.string.rev_it_p, String.valueOf(defaultMin)));

                seekBar.setMax(max[0]);
                // The thumb is first placed at its old relative position on the new scale and then
                // animated to the default. For example, with progress 250 on 0..300 and a default
                // of 20, the scale becomes 0..100, the thumb jumps to 83 (250/300*100) and then
                // eases to 20.
                seekBar.setProgress((int) ((averageProgress / (float) averageProgressMax) * max[0]));
                runProgressAnimation(seekBar, itemsPerReview);

                runLineHeightAnimation(lineContainer, defaultMin, max[0]);
                AppPreferences.putSetting(getContext(), courseId, appId, "ir", subtopicId == 3 ? 1 : 2, itemsPerReview);

                new SyncManager().uploadSetting(getContext(), "ir", appId, subtopicId == 3 ? 1 : 2, itemsPerReview);


                return false;
            }
        });

        new ClickBinder(backBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v)
            {
                dismissWithCallback();
                return false;
            }
        });
    }

    /**
     * Animates lineContainer's matchConstraintPercentWidth from its current fraction to min/max
     * over 350 ms. Each frame writes the value back through setLayoutParams so the constraint
     * layout re-measures.
     */
    public final void runLineHeightAnimation(final LinearLayout lineContainer, int min, int max) {
        float lineTarget = (float) min / max;
        float lineStart = ((ConstraintLayout.LayoutParams) lineContainer.getLayoutParams()).matchConstraintPercentWidth;

        final ValueAnimator lineAnimator = ValueAnimator.ofFloat((float) lineStart, lineTarget);
        lineAnimator.setDuration(350);
        lineAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        lineAnimator.start();

        lineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();

                layoutParams.matchConstraintPercentWidth = animatedValue;
                lineContainer.setLayoutParams(layoutParams);
            }
        });
    }

    public final void runMaxAnimation(final SeekBar seekBar, int max) {
        // Animates the bar's max from its current value to max over 350 ms, in whole-number steps.
        final ValueAnimator seekBarMaxAnimator = ValueAnimator.ofInt(seekBar.getMax(), max);
        seekBarMaxAnimator.setDuration(350);
        seekBarMaxAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        seekBarMaxAnimator.start();

        seekBarMaxAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                seekBar.setMax(animatedValue);
            }
        });
    }

    public final void runProgressAnimation(final SeekBar seekBar, int progress) {
        // Animates progress from the current thumb position to the target over 350 ms. SeekBar
        // clamps each frame to whatever max it has at that moment.
        final ValueAnimator seekBarProgressAnimator = ValueAnimator.ofInt(seekBar.getProgress(), progress);

        seekBarProgressAnimator.setDuration(350);
        seekBarProgressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        seekBarProgressAnimator.start();

        seekBarProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                seekBar.setProgress(animatedValue);
            }
        });
    }

    public void setCallback(Callback callback) {
        // Goes through getCallbackHolder so that a holder exists before the callback is stored.
        getCallbackHolder().callback = callback;
    }
    /**
     * Picks the slider's max from a value. Anything below 90 gives 100, below 190 gives 200, below
     * 290 gives 300, below 390 gives 400, and everything else gives 500. For example, 89 gives 100
     * and 90 gives 200.
     */
    public final int roundToBucket(int progress) {
        if (progress < 90) return 100;
        if (progress < 190) return 200;
        if (progress < 290) return 300;
        if (progress < 390) return 400;

        return 500;
    }
}
