/*
 * Builds a settings screen of slider options, each a SeekBar from 0 to a rounded-up maximum, with
 * a line whose width marks the option's minimum. onViewCreated feeds setupOption a minimum, a
 * current value and strings for children 0, 2, 3, 5 and 6 of parentLayout, reading minima from
 * RemoteConfigHelper and current values from AppPreferences. Releasing the thumb or pressing reset
 * raises the value to at least the minimum, animates the max and line to fit, stores the value
 * under "ir" and uploads it through SyncManager. onDestroy reschedules the streak reminder and
 * tells the listener.
 */
package app.menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import compat.DrawableLoader;
import app.progress2.LayoutDefaults;
import app.sync.SyncManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import notifications.NotificationScheduler;

public class UnitsPerSessionFragment extends BaseFragment
{
	/**
	 * Cached in onViewCreated; onDestroy uses it for rescheduling instead of calling getContext().
	 */
	private Context context;
	private UnitsListener listener;

	/**
	 * Shared by every option: holds the value from whichever option was set up, released or reset
	 * most recently.
	 */
	private int units;

	/**
	 * Notified from onDestroy, after the reminder has been rescheduled.
	 */
	public interface UnitsListener
	{
		void onRelease();
	}

	public void setListener(UnitsListener listener) {
		this.listener = listener;
	}

	/**
	 * Picks the slider maximum for a value: below 90 gives 100, below 190 gives 200, below 290
	 * gives 300, below 390 gives 400, else 500. The cut-offs sit 10 under each hundred, so 185
	 * gets 200 but 195 gets 300, and 500 is returned for any larger value.
	 */
	private int roundUpMax(int value)
	{
		if(value < 90)
		{
			return 100;
		}
		else if(value < 190)
		{
			return 200;
		}
		else if(value < 290)
		{
			return 300;
		}
		else if(value < 390)
		{
			return 400;
		}

		return 500;
	}

	/**
	 * Animates the line's percent width from its current value to min/max over 350 ms, so it ends
	 * where the minimum sits on the bar; e.g. min 20 and max 100 give 0.2. Each frame writes the
	 * width back through setLayoutParams so the layout updates.
	 */
	private void runLineAnimation(final LinearLayout lineContainer, final int min, final int max)
	{
		ConstraintLayout.LayoutParams lps = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();
		float currentWeight = lps.matchConstraintPercentWidth;
		ValueAnimator animator = ValueAnimator.ofFloat(currentWeight, (float)min/max);
		animator.setDuration(350);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				ConstraintLayout.LayoutParams lps = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();
				lps.matchConstraintPercentWidth = (Float) animation.getAnimatedValue();
				lineContainer.setLayoutParams(lps);
			}
		});
	}

	/**
	 * Animates the SeekBar maximum from its current value to newMax over 350 ms, setting it on
	 * each frame.
	 */
	private void runMaxAnimation (final SeekBar seekBar, final int newMax)
	{
		ValueAnimator animator = ValueAnimator.ofInt(seekBar.getMax(), newMax);
		animator.setDuration(350);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				seekBar.setMax((Integer) animation.getAnimatedValue());
			}
		});
	}

	/**
	 * Animates the thumb from the current progress to the target over 350 ms; it runs alongside
	 * any max animation started at the same time.
	 */
	private void runProgressAnimation (final SeekBar seekBar, final int progress)
	{
		ValueAnimator animator = ValueAnimator.ofInt(seekBar.getProgress(), progress);
		animator.setDuration(350);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				seekBar.setProgress((Integer) animation.getAnimatedValue());
			}
		});
	}

	/**
	 * Wires one option row: scene, action and subAction choose where its value is stored, wordCode
	 * formats every number shown, and minValue is the lowest value saved. A null layout, such as
	 * getChildAt past the last child, returns without touching units.
	 */
	private void setupOption(final int scene, final int action, final int subAction, View layout, final int minValue, final int currentValue, int titleId, int descriptionId, final int wordCode)
	{
		if(layout == null)
		{
			return;
		}

		units = currentValue;

		final int maxValue = roundUpMax(currentValue);
		final TextView titleTxt = layout.findViewById(R.id.reviewCategoryTxt);
		final TextView descriptionTxt = layout.findViewById(R.id.descriptionTxt);
		final TextView wpCountTxt = layout.findViewById(R.id.wpCountTxt);
		final TextView minvalueTxt = layout.findViewById(R.id.minValueTxt);
		final TextView maxValueTxt = layout.findViewById(R.id.maxValueTxt);
		final SeekBar seekBar = layout.findViewById(R.id.seekBar);
		final LinearLayout resetBtn = layout.findViewById(R.id.resetBtn);
		final LinearLayout lineContainer = layout.findViewById(R.id.lineContainer);

		titleTxt.setText(
				getResources().getString(titleId));
		descriptionTxt.setText(
				getResources().getString(descriptionId));

		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();
		// The line starts at min/max of the initial maximum, e.g. min 20 with current 150 gives
		// max 200 and width 0.1.
		layoutParams.matchConstraintPercentWidth = (float)minValue/maxValue;
		lineContainer.setLayoutParams(layoutParams);

		minvalueTxt.setText(
				getResources().getString(wordCode, String.valueOf(minValue)));
		maxValueTxt.setText(
				getResources().getString(wordCode, String.valueOf(maxValue)));
		wpCountTxt.setText(
				getResources().getString(wordCode, String.valueOf(units)));
		seekBar.setMax(maxValue);
		seekBar.setProgress(units);
		seekBar.setThumb(DrawableLoader.getDrawable(getContext (), 2131232074));
		seekBar.getProgressDrawable().setColorFilter(DrawableLoader.getColor(getContext(), R.color.text_type_0_color), PorterDuff.Mode.MULTIPLY);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only the count text follows the drag; clamping, saving and rescaling
						// wait for the thumb's release.
						wpCountTxt.setText(getResources().getString(wordCode, String.valueOf(progress)));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// intentionally blank
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// A release below the minimum first rescales the bar to 0–100, keeping the
						// thumb's relative position, then animates it up to the minimum; e.g. max
						// 200, progress 30, min 50 gives max 100 and progress 15, animated to 50.
						if(seekBar.getProgress() < minValue)
						{
							int prevMax = seekBar.getMax();
							int prevProgress = seekBar.getProgress();
							int newProgress = minValue;
							seekBar.setMax(100);
							seekBar.setProgress((int)((float)prevProgress/prevMax*100));
							runProgressAnimation(seekBar, newProgress);
						}

						int progress = seekBar.getProgress()>=minValue?seekBar.getProgress():minValue;
						int _max = roundUpMax(progress);
						units = progress;
						float _line = (float)minValue/_max;

						new StringBuilder().append("min: ").append(minValue).append(" , progress: ")
								.append(progress).append(", max: ")
								.append(_max).append("  , line: ").append(_line);

						maxValueTxt.setText(
								getResources().getString(wordCode, String.valueOf(_max)));
						wpCountTxt.setText(
								getResources().getString(wordCode, String.valueOf(progress)));

						runMaxAnimation(seekBar, _max);
						runLineAnimation(lineContainer, minValue, _max);

						// subAction 0 stores a scene-level "ir" setting and uploads it as a simple
						// setting; any other subAction stores and uploads it keyed by action and
						// subAction as well.
						if (subAction == 0) {
							AppPreferences.putSettingForScene(getContext(), scene, "ir", units);
							new SyncManager().uploadSimpleSetting(getContext(), "ir", units);
						}
						else{
							AppPreferences.putSetting(getContext(), scene, action, "ir", subAction, units);
							new SyncManager().uploadSetting(getContext(), "ir", action, subAction, units);
						}
					}
		});

		ClickBinder resetBtnClick = new ClickBinder(resetBtn, true);
		resetBtnClick.bind(new ClickBinder.ClickCallback() {
			@Override
			public boolean onClick(View view) {

				//set to min value
				int prevMax = seekBar.getMax();
				int prevProgress = seekBar.getProgress();

				units = minValue;

				int _max = roundUpMax(units);

				maxValueTxt.setText(
						getResources().getString(wordCode, String.valueOf(_max)));
				wpCountTxt.setText(
						getResources().getString(wordCode, String.valueOf(minValue)));

				seekBar.setMax(_max);
				seekBar.setProgress((int)((float)prevProgress/prevMax*_max));
				runProgressAnimation(seekBar, units);
				runLineAnimation(lineContainer, minValue, _max);

				// Saved the same way as a release, so reset values are stored and uploaded too.
				if (subAction == 0) {
					AppPreferences.putSettingForScene(getContext(), scene, "ir", units);
					new SyncManager().uploadSimpleSetting(getContext(), "ir", units);
				}
				else{
					AppPreferences.putSetting(getContext(), scene, action, "ir", subAction, units);
					new SyncManager().uploadSetting(getContext(), "ir", action, subAction, units);
				}
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.more_menu_units_per_session_layout, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Uses the context cached in onViewCreated; the streak reminder is rescheduled each time
		// the screen is destroyed, whether or not any value changed.
		NotificationScheduler scheduler = new NotificationScheduler();
		scheduler.rescheduleReminderStreak(context);

		if(listener != null) {
			listener.onRelease();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// 32 identifies this menu both for setCurrentMenu and for closeMenu, which runs on the
		// back key's release.
		setCurrentMenu(32);
		if (getView() != null)
		{
			getView().setFocusableInTouchMode (true);
			getView().requestFocus ();
			getView().setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
					{
						closeMenu(32);
						return true;
					}

					return false;
				}
			});
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		context = getContext();

		// With no context, no option is set up and units stays 0.
		if(context != null) {

			int scene = AppUtils.getCurrentCourseId(context);

			LinearLayout parentLayout = view.findViewById(R.id.parentLayout);

			// The first row's minimum is the favorite limits' iconSize and its start value is
			// iconPadding; with subAction 0 it is saved as a scene setting.
			LayoutDefaults ld = new RemoteConfigHelper().getFavoriteLimits(context);

			setupOption(scene, 0, 0, parentLayout.getChildAt(0), ld.iconSize, ld.iconPadding, R.string.fav_op_r_fa, R.string.fav_op_m, R.string.fav_op_u);


			// Rows 2 and 3 store action 2 with subActions 1 and 2, and rows 5 and 6 store action
			// 3; each reads its start value from the same "ir" key it later writes and uses the
			// review item limit as its minimum. Children 1 and 4 are passed over.
			setupOption(scene, 2, 1, (parentLayout.getChildAt(2)), new RemoteConfigHelper().getReviewItemLimit(getContext()), AppPreferences.getSetting(getContext(), scene, 2, "ir", 1), R.string.fav_op_r_ti, R.string.rev_co_de_w, R.string.rev_it_w);
			setupOption(scene, 2, 2, (parentLayout.getChildAt(3)), new RemoteConfigHelper().getReviewItemLimit(getContext()), AppPreferences.getSetting(getContext(), scene, 2, "ir", 2), R.string.fav_op_r_fo, R.string.rev_co_de_w, R.string.rev_it_w);

			setupOption(scene, 3, 1, (parentLayout.getChildAt(5)), new RemoteConfigHelper().getReviewItemLimit(getContext()), AppPreferences.getSetting(getContext(), scene, 3, "ir", 1), R.string.fav_op_r_ti, R.string.rev_co_de_p, R.string.rev_it_p);
			setupOption(scene, 3, 2, (parentLayout.getChildAt(6)), new RemoteConfigHelper().getReviewItemLimit(getContext()), AppPreferences.getSetting(getContext(), scene, 3, "ir", 2), R.string.fav_op_r_fo, R.string.rev_co_de_p, R.string.rev_it_p);
		}
	}

}
