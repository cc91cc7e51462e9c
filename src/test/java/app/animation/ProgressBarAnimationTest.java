/*
 * Checks with Robolectric that a ProgressBarAnimation retargeted by animateTo starts from the
 * progress the bar shows, not from the values it was built with.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import android.view.animation.Transformation;
import android.widget.ProgressBar;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProgressBarAnimationTest {

    @Test
    public void animateToContinuesFromTheShownProgress() {
        ProgressBar bar = new ProgressBar(ApplicationProvider.getApplicationContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(20);
        ProgressBarAnimation animation = new ProgressBarAnimation(bar, 0, 0);

        animation.animateTo(80);
        animation.applyTransformation(0.5f, new Transformation());

        // Halfway from 20 to 80 is 20 + 0.5 × 60 = 50; starting from the constructor's 0 would
        // give 40 instead.
        assertEquals(50, bar.getProgress());
    }
}
