package app.base;

/**
 * Spelling game (217). The spelling itself (letter chips or keyboard, hints, scoring and the end
 * of the game) is WriteWordFragment's.
 */
public class SpellGameFragment extends WriteWordFragment {
}
