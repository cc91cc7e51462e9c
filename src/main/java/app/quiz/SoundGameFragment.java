package app.quiz;

import app.base.ReviewGameFragment;

/**
 * Sound game (310): the phrase is only heard, and the learner picks its translation out of four.
 */
public class SoundGameFragment extends ReviewGameFragment {

    @Override
    public String questionText() {
        return "";
    }

    @Override
    public boolean showImage() {
        return false;
    }
}
