/*
 * Runs a word-matching quiz in which cards from two pools sit in numbered slots on the top (or
 * left) and bottom (or right) sides, and the player pairs them by tapping or by dragging one card
 * onto the other. onViewCreated builds the slot id lists from the arguments or the saved bundle,
 * then waits for the first layout before loadMatchesFromHelper puts card views into dragContainer,
 * each tagged with a side prefix plus its slot index. DragTouchListener and the hint button set
 * topSelected and bottomSelected, and tryMatchSelected checks that pair and grades it through
 * MatchPairBuilder. A correct pair sets both slots to -1, removes the views after a delay and
 * refills the freed slots, until every top slot is -1 and endGame runs.
 */
package app.vocabulary;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.perf.metrics.Trace;

import app.base.BaseQuizFragment;
import app.progress2.Note;

import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import app.perf.PerformanceTracer;
import media.MediaAssets;
import compat.DrawableLoader;
import app.model.AllWordsHolder;
import app.model.MatchItem;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import java.util.ArrayList;

public class MatchWordFragment extends BaseQuizFragment {
    /**
     * Set in onViewCreated and cleared in onDestroyView; addTopItem, addBottomItem, the re-layout
     * loop and the delayed match runnable check it, so work queued before the view was destroyed
     * does nothing afterwards.
     */
    public Context context;
    // Drag containers
    public LinearLayout topScrollContainer;
    public LinearLayout bottomScrollContainer;
    /**
     * Holds every card view, positioned over the slot containers of the two scroll containers
     * rather than inside them.
     */
    public RelativeLayout dragContainer;
    // Inflater
    public LayoutInflater inflater;
    // Match helper
    public MatchPairBuilder matchHelper;
    // Data
    public ArrayList<Note> allWords;
    /**
     * topInUse and bottomInUse hold the word id shown in each slot, by slot index, with -1 for an
     * empty slot; a pair is two slots holding the same id, which is how the tutorial highlights
     * find partners.
     */
    public ArrayList<Integer> topInUse, bottomInUse, remainingTop, remainingBottom;
    /**
     * Filled by refillPools through the helper and handed back to pickPairs on each refill; they
     * are also saved and restored with the other lists.
     */
    public ArrayList<Integer> topAlreadyUsed, bottomAlreadyUsed;
    /**
     * Refreshed from matchHelper.getWords() just before saving and given back to the helper with
     * setWords on restore.
     */
    public ArrayList<String> listMatches;
    // Layout defs
    public int cardHeight;
    /**
     * Small padding in pixels, added to every slot's y and used to inset right-aligned bottom
     * cards from the screen edge.
     */
    public int padding;
    /**
     * Number of slots per side; gameMode 3 lowers it to 4, and every loop over card views is
     * bounded by it.
     */
    public int columnCount = 5;
    // Background res (computed once)
    public int topDefaultBg, topTrueBg, topWrongBg, topClickBg;
    public int bottomDefaultBg, bottomTrueBg, bottomWrongBg, bottomClickBg;
    /**
     * Used for both cards in place of the true backgrounds when a match comes from a drag rather
     * than a tap or hint.
     */
    public int matchedBg;
    // Selected items
    public int topSelected = -1, bottomSelected = -1;
    // Animation delays
    public long[] timingOffsets;
    // Misc
    public int currentIndex = 0, languageId = 0;
    /**
     * Set when a saved bundle is present, and makes loadMatchesFromHelper rebuild cards from the
     * saved ids instead of asking the helper for new ones.
     */
    public boolean isRestored = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_match_wp, container, false);
    }
    /**
     * Does nothing when the layout is null, which covers a card view whose inner background layout
     * is missing.
     */
    @Override
    public void setLayoutBackground(LinearLayout layout, int id) {
        if (layout != null) {
            layout.setBackground(DrawableLoader.getDrawable(context, id));
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context = null;
    }
    /**
     * The root view must be focusable in touch mode and hold focus for its key listener to get the
     * back key.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key is handled and consumed; the press and
                    // every other key fall through by returning false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            handleBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
    /**
     * Only non-empty lists and non-default values are written, and onViewCreated reads each key
     * behind containsKey, so a missing key leaves the field at its declared default, such as -1
     * for no selection.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentIndex > 0) outState.putInt("currentIndex", currentIndex);
        // Taken from the helper at save time, so the bundle carries the helper's current word
        // list.
        if (matchHelper != null) {
            listMatches = matchHelper.getWords();
        }
        if (listMatches != null && !listMatches.isEmpty())
            outState.putStringArrayList("listMatches", listMatches);
        if (topInUse != null && !topInUse.isEmpty())
            outState.putIntegerArrayList("top_in_use", topInUse);
        if (remainingTop != null && !remainingTop.isEmpty())
            outState.putIntegerArrayList("remaining_top", remainingTop);
        if (bottomInUse != null && !bottomInUse.isEmpty())
            outState.putIntegerArrayList("bottom_in_use", bottomInUse);
        if (remainingBottom != null && !remainingBottom.isEmpty())
            outState.putIntegerArrayList("remaining_bottom", remainingBottom);
        if (topAlreadyUsed != null && !topAlreadyUsed.isEmpty())
            outState.putIntegerArrayList("top_already_used", topAlreadyUsed);
        if (bottomAlreadyUsed != null && !bottomAlreadyUsed.isEmpty())
            outState.putIntegerArrayList("bottom_already_used", bottomAlreadyUsed);
        if (allWords != null && !allWords.isEmpty())
            outState.putSerializable("all_list_words", new AllWordsHolder(allWords));
        if (topSelected != -1)
            outState.putInt("position_top", topSelected);
        if (bottomSelected != -1)
            outState.putInt("position_bottom", bottomSelected);
    }
    /**
     * Sets up resources, pools and listeners; card views are not created here but in the first
     * global layout callback, once the slot containers have sizes.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace is stopped at the end of this method, so it spans only the synchronous setup
        // and not the deferred card loading.
        Trace trace = PerformanceTracer.startTrace("MatchWP_Fragment");
        super.onViewCreated(view, savedInstanceState);
        context = getHostActivity();
        padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
        matchHelper = new MatchPairBuilder(context);
        timingOffsets = new RemoteConfigHelper().getGameDelays(context);
        languageId = AppUtils.getCurrentCourseId(getHostActivity());
        matchedBg = R.drawable.rectangle_background_true;

        // Backgrounds depend on the layout orientation
        if (orientation == 1) {
            topDefaultBg = R.drawable.rectangle_background_top;
            topTrueBg = R.drawable.rectangle_background_true_top;
            topWrongBg = R.drawable.rectangle_background_wrong_top;
            topClickBg = R.drawable.rectangle_background_click_top;
            bottomDefaultBg = R.drawable.rectangle_background_bottom;
            bottomTrueBg = R.drawable.rectangle_background_true_bottom;
            bottomWrongBg = R.drawable.rectangle_background_wrong_bottom;
            bottomClickBg = R.drawable.rectangle_background_click_bottom;
        } else {
            topDefaultBg = R.drawable.rectangle_background_left;
            topTrueBg = R.drawable.rectangle_background_true_left;
            topWrongBg = R.drawable.rectangle_background_wrong_left;
            topClickBg = R.drawable.rectangle_background_click_left;
            bottomDefaultBg = R.drawable.rectangle_background_right;
            bottomTrueBg = R.drawable.rectangle_background_true_right;
            bottomWrongBg = R.drawable.rectangle_background_wrong_right;
            bottomClickBg = R.drawable.rectangle_background_click_right;
        }

        // Only when consumeFirstHint accepts is any visible selection cleared and the helper's
        // match made the selection and resolved; a refused hint leaves the user's selection as it was.
        new ClickBinder(view.findViewById(R.id.hint_btn), true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // The && means consumeFirstHint is called only when findMatch has found a pair, so
                // a hint is never spent on a board with nothing to match.
                if (matchHelper.findMatch(topInUse, bottomInUse) && consumeFirstHint(cardHeight)) {
                    if (topSelected != -1 || bottomSelected != -1) {
                        resetAllBackgrounds();
                    }
                    topSelected = matchHelper.getMatchedRow();
                    bottomSelected = matchHelper.getMatchedCol();
                    tryMatchSelected(false, true);
                }
                return false;
            }
        });

        // Mode 2 gives 209, any other mode 304; in this class the value is only passed to
        // consumeFirstHint.
        cardHeight = gameMode == 2 ? 209 : 304;
        // With four slots per side, slots 0 to 3 are used and the two containers for slot 4 are
        // hidden further down.
        if (gameMode == 3) columnCount = 4;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Init containers
        topScrollContainer = view.findViewById(R.id.scrollContainerOne);
        bottomScrollContainer = view.findViewById(R.id.scrollContainerTwo);
        dragContainer = view.findViewById(R.id.drag_container);

        // Restore or initialize
        if (savedInstanceState == null) {
            // A fresh start takes the words from the "allListWords" argument; initPools then fills
            // the helper's pools, and the four id lists are read from it.
            if (getArguments() != null) {
                AllWordsHolder holder = (AllWordsHolder) getArguments().getSerializable("allListWords");
                if (holder != null) allWords = holder.getWords();
            }
            matchHelper.initPools(allWords);
            topInUse = matchHelper.getFirstIdsPool();
            remainingTop = matchHelper.getSecondIdsPool();
            bottomInUse = matchHelper.getFirstIdsCopy();
            remainingBottom = matchHelper.getSecondIdsCopy();
        } else {
            // Each list and selection is read only if its key was saved, matching the conditional
            // writes in onSaveInstanceState.
            isRestored = true;
            if (savedInstanceState.containsKey("currentIndex"))
                currentIndex = savedInstanceState.getInt("currentIndex");
            if (savedInstanceState.containsKey("listMatches"))
                listMatches = savedInstanceState.getStringArrayList("listMatches");
            if (savedInstanceState.containsKey("top_in_use"))
                topInUse = savedInstanceState.getIntegerArrayList("top_in_use");
            if (savedInstanceState.containsKey("remaining_top"))
                remainingTop = savedInstanceState.getIntegerArrayList("remaining_top");
            if (savedInstanceState.containsKey("bottom_in_use"))
                bottomInUse = savedInstanceState.getIntegerArrayList("bottom_in_use");
            if (savedInstanceState.containsKey("remaining_bottom"))
                remainingBottom = savedInstanceState.getIntegerArrayList("remaining_bottom");
            if (savedInstanceState.containsKey("position_top"))
                topSelected = savedInstanceState.getInt("position_top");
            if (savedInstanceState.containsKey("position_bottom"))
                bottomSelected = savedInstanceState.getInt("position_bottom");
            if (savedInstanceState.containsKey("top_already_used"))
                topAlreadyUsed = savedInstanceState.getIntegerArrayList("top_already_used");
            if (savedInstanceState.containsKey("bottom_already_used"))
                bottomAlreadyUsed = savedInstanceState.getIntegerArrayList("bottom_already_used");
            AllWordsHolder holder = (AllWordsHolder) savedInstanceState.getSerializable("all_list_words");
            if (holder != null) allWords = holder.getWords();
            matchHelper.setWords(listMatches);
        }

        // Hides the fifth slot container on each side, found by its name "scrollContainerOne_4" or
        // "scrollContainerTwo_4", so the layout matches columnCount 4.
        if (gameMode == 3) {
            topScrollContainer.findViewById(getResources().getIdentifier("scrollContainerOne_4", "id", context.getPackageName())).setVisibility(View.GONE);
            bottomScrollContainer.findViewById(getResources().getIdentifier("scrollContainerTwo_4", "id", context.getPackageName())).setVisibility(View.GONE);
        }

        // The game area grows or shrinks when the sound-off banner above it goes or shows, so the
        // items shown are put on their slots again after such a layout.
        dragContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A layout pass that keeps both width and height is ignored, so card positions are
                // recomputed only when the area really changes size.
                if (bottom - top == oldBottom - oldTop && right - left == oldRight - oldLeft) return;
                // Posting defers the repositioning until this layout pass finishes, so slotBounds
                // reads the slot containers' new positions and sizes.
                dragContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loop stops once context is null, since slotBounds needs it after the
                        // view is destroyed; empty slots have no view and are skipped.
                        for (int i = 0; i < columnCount && context != null; i++) {
                            View row = findTopView(dragContainer, i), col = findBottomView(dragContainer, i);
                            if (row != null) placeItem(row, 1, i);
                            if (col != null) placeItem(col, 2, i);
                        }
                    }
                });
            }
        });
        // Cards are first added here because slotBounds needs measured slot containers, which only
        // exist after the first layout.
        dragContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so the cards are loaded once even though global
                // layout fires many times.
                dragContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                loadMatchesFromHelper();
                // A tutorial count of zero or less turns on the pair highlight, here and after
                // each wrong or empty drop.
                if (AppPreferences.getTutorialCount(context, MediaAssets.MATCH_GAME, topicId) <= 0) {
                    autoMatchPair();
                }
            }
        });
        trace.stop();
    }
    /**
     * Inflates a card for a top slot, places it on that slot, sets its text and background and
     * attaches a DragTouchListener for side 1.
     */
    public final void addTopItem(final String text, final int id, boolean isAnim) {
        if (context != null) {
            final View itemView = inflater.inflate(R.layout.item_drag, null, false);
            if (itemView != null) {
                // The tag is the top prefix plus the slot index, which is how findTopView finds
                // this card later.
                itemView.setTag(matchHelper.topPrefix() + id);
                placeItem(itemView, 1, id);
                dragContainer.addView(itemView);
                TextView txt = itemView.findViewById(R.id.item_drag_text);
                // Top texts go through getLocalizedWord for the current course id before
                // formatting, while bottom texts are only formatted.
                txt.setText(AppUtils.formatText(AppUtils.getLocalizedWord(getHostActivity(), text, languageId)));
                LinearLayout dragLayout = itemView.findViewById(R.id.drag_item);
                LinearLayout bg = dragLayout.findViewById(R.id.drag_bg);
                setLayoutBackground(bg, topDefaultBg);
                if (isAnim) {
                    // Slides in from the left by 1.1 times the container's width over 350 ms,
                    // starting the card off the container's visible area.
                    TranslateAnimation anim = new TranslateAnimation(-(topScrollContainer.getWidth() * 1.1f), 0, 0, 0);
                    anim.setDuration(350);
                    anim.setFillAfter(false);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation a) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation a) {
                        }

                        @Override
                        public void onAnimationEnd(Animation a) {
                            // The touch listener is attached only when the slide ends, so a card
                            // cannot be picked up while it is still moving in.
                            itemView.setOnTouchListener(new DragTouchListener(1, id));
                        }
                    });
                    itemView.setAnimation(anim);
                } else {
                    itemView.setOnTouchListener(new DragTouchListener(1, id));
                }
            }
        }
    }
    /**
     * Mirror of addTopItem for side 2: bottom tag prefix, bottom default background, unlocalized
     * text and a slide in from the right.
     */
    public final void addBottomItem(final String text, final int id, boolean isAnim) {
        if (context != null) {
            final View itemView = inflater.inflate(R.layout.item_drag, null, false);
            if (itemView != null) {
                itemView.setTag(matchHelper.bottomPrefix() + id);
                placeItem(itemView, 2, id);
                dragContainer.addView(itemView);
                TextView txt = itemView.findViewById(R.id.item_drag_text);
                txt.setText(AppUtils.formatText(text));
                LinearLayout dragLayout = itemView.findViewById(R.id.drag_item);
                setLayoutBackground((LinearLayout) dragLayout.findViewById(R.id.drag_bg), bottomDefaultBg);
                if (isAnim) {
                    TranslateAnimation anim = new TranslateAnimation(bottomScrollContainer.getWidth() * 1.1f, 0, 0, 0);
                    anim.setDuration(350);
                    anim.setFillAfter(false);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation a) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation a) {
                        }

                        @Override
                        public void onAnimationEnd(Animation a) {
                            itemView.setOnTouchListener(new DragTouchListener(2, id));
                        }
                    });
                    itemView.setAnimation(anim);
                } else {
                    itemView.setOnTouchListener(new DragTouchListener(2, id));
                }
            }
        }
    }
    /**
     * The slot of an item (side 1 top, 2 bottom) in dragContainer coordinates: x, y, width and
     * height. Outside orientation 1, bottom items are right-aligned on the screen. For example, a
     * 1080 px screen, a 400 px slot and 16 px padding give x = 664. A bottom slot's y is relative
     * to its scroll container, so the container's y is added.
     */
    public final int[] slotBounds(int side, int id) {
        // Finds the slot container by the name "scrollContainerOne_" or "scrollContainerTwo_" plus
        // the index, for example "scrollContainerTwo_2" for bottom slot 2.
        LinearLayout container = (side == 1 ? topScrollContainer : bottomScrollContainer).findViewById(getResources().getIdentifier((side == 1 ? "scrollContainerOne_" : "scrollContainerTwo_") + id, "id", context.getPackageName()));
        float x = (side == 1 || orientation == 1) ? container.getX() : AppUtils.getScreenWidth(getHostActivity()) - container.getWidth() - padding;
        float y = (side == 1 ? 0 : bottomScrollContainer.getY()) + container.getY() + padding;
        return new int[]{Math.round(x), Math.round(y), container.getWidth(), container.getHeight()};
    }
    /** Puts the item on its slot, at the slot's size. */
    public final void placeItem(View itemView, int side, int id) {
        // Used both when a card is added and when the game area changes size, so the card's
        // position and size always follow its slot.
        int[] slot = slotBounds(side, id);
        itemView.setX(slot[0]);
        itemView.setY(slot[1]);
        // Sizes the card's inner layout to the slot's measured width and height, so cards take the
        // size of whatever slot they sit on.
        itemView.findViewById(R.id.drag_item).setLayoutParams(new RelativeLayout.LayoutParams(slot[2], slot[3]));
    }
    /**
     * Handles tap-to-select and drag-to-match for one card, identified by its side (1 top, 2
     * bottom) and slot index, and writes the shared topSelected and bottomSelected fields.
     */
    public class DragTouchListener implements View.OnTouchListener {
        public int side, index;
        // moveState: 0 no target, 1 over the matching item, 2 over a wrong item
        public int downX=-1, downY=-1, moveState=0;
        /**
         * Offset from the touch point to the card's slot corner, kept during a drag so the card
         * does not jump to put its corner under the finger.
         */
        public float touchOffsetX=0f, touchOffsetY=0f;
        public DragTouchListener(int side, int index) {
            this.side = side; this.index = index;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The start position is the item's slot, read on press and release (the slot moves
            // when the game area changes size), not where an earlier drag left it, so a rejected
            // drop always returns the item to its own slot.
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                int[] slot = slotBounds(side, index);
                downX = slot[0];
                downY = slot[1];
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Selection state: tapping a card that is already selected on its side clears
                    // that side's selection back to -1; tapping another card selects it instead.
                    setActiveIndex(-1);
                    if (side == 1) {
                        if (topSelected != index) {
                            topSelected = index;
                            refreshBackgrounds();
                            // When the tutorial highlight is on, selecting a card also highlights
                            // the first card on the other side with the same word id.
                            if (AppPreferences.getTutorialCount(context, MediaAssets.MATCH_GAME, topicId) <= 0) {
                                Integer id = topInUse.get(topSelected);
                                for (int i = 0; i < bottomInUse.size(); i++) {
                                    if (id.equals(bottomInUse.get(i))) {
                                        View view = findBottomView(dragContainer, i);
                                        highlightView(view, true);
                                        break;
                                    }
                                }
                            }
                        } else topSelected = -1;
                    } else if (side == 2) {
                        if (bottomSelected != index) {
                            bottomSelected = index;
                            refreshBackgrounds();
                            if (AppPreferences.getTutorialCount(context, MediaAssets.MATCH_GAME, topicId) <= 0) {
                                Integer id = bottomInUse.get(bottomSelected);
                                for (int i = 0; i < topInUse.size(); i++) {
                                    if (id.equals(topInUse.get(i))) {
                                        View view = findTopView(dragContainer, i);
                                        highlightView(view, true);
                                        break;
                                    }
                                }
                            }
                        } else bottomSelected = -1;
                    }
                    touchOffsetX = downX - event.getRawX();
                    touchOffsetY = downY - event.getRawY();
                    // Brings the card to the front so it is drawn above the others while it is
                    // dragged.
                    v.bringToFront();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // moveState is set again on every MOVE event and is not reset on press, so a
                    // release with no MOVE events keeps the value from this card's previous drag.
                    moveState = 0;
                    // Restoring full alpha on the opposite side every move means that only the
                    // card under the dragged one at this moment stays dimmed.
                    resetAlpha(side == 1 ? 2 : 1);
                    final float x = event.getRawX() + touchOffsetX;
                    final float y = event.getRawY() + touchOffsetY;
                    // Past 20 px from the slot on either axis the card counts as dragged and is
                    // selected, even if the press had just toggled its selection off.
                    if (Math.abs(downX - x) > 20 || Math.abs(downY - y) > 20) {
                        if (side == 1) topSelected = index;
                        else if (side == 2) bottomSelected = index;
                        refreshBackgrounds();
                    }
                    v.animate().x(x).y(y).setDuration(0).start();
                    if (side == 1) {
                        // The first card on the other side that overlaps this one becomes the
                        // partner; empty slots give null views, which viewsOverlapRect rejects.
                        for (int i = 0; i < columnCount; i++) {
                            View col = findBottomView(dragContainer, i);
                            if (viewsOverlapRect(v, col)) {
                                col.setAlpha(0.4f);
                                topSelected = index;
                                bottomSelected = i;
                                // Only previews the pair to set moveState to 1 or 2; grading and
                                // recording happen in tryMatchSelected.
                                moveState = matchHelper.checkPair(allWords, topInUse.get(topSelected), bottomInUse.get(bottomSelected), false) ? 1 : 2;
                                break;
                            }
                        }
                    } else if (side == 2) {
                        for (int i = 0; i < columnCount; i++) {
                            View row = findTopView(dragContainer, i);
                            if (viewsOverlapRect(v, row)) {
                                row.setAlpha(0.4f);
                                bottomSelected = index;
                                topSelected = i;
                                moveState = matchHelper.checkPair(allWords, topInUse.get(topSelected), bottomInUse.get(bottomSelected), false) ? 1 : 2;
                                break;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // If the card lost its selection during this gesture, its click background is
                    // cleared.
                    if ((side == 1 && topSelected != index) ||
                            (side == 2 && bottomSelected != index))
                        refreshBackgrounds();
                    int[] baseOffset = computeOffset(dragContainer, v);
                    // Duration of the return animation: the larger axis distance from the slot
                    // divided by 3, for example 300 px across and 90 px down gives 100 ms.
                    int distance = Math.round(Math.max(Math.abs(baseOffset[0] - downX),Math.abs(baseOffset[1] - downY))/3.0f);
                    // Dropped on a wrong item: fail the match and send the item back
                    if (moveState == 2) {
                        // A wrong drop adds 500, so the example above returns in 600 ms, and the
                        // pair is graded right away, which also clears both selections.
                        distance += 500;
                        tryMatchSelected(false, false);
                    }
                    if (moveState == 0 || moveState == 2) {
                        // Returns shorter than 100 ms are made instant, and the delayed match
                        // check below then runs with no delay.
                        if (distance >= 100) {
                            v.animate().x(downX).y(downY).setDuration(distance).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        } else {
                            v.animate().x(downX).y(downY).setDuration(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                        if (moveState == 0) {
                            // For a release over no card, the selected pair, if both sides are
                            // set, as after tapping one card on each side, is tried once the card
                            // is back on its slot.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tryMatchSelected(false, false);
                                }
                            }, distance >= 100 ? distance : 0);
                        }
                        if (AppPreferences.getTutorialCount(context, MediaAssets.MATCH_GAME, topicId) <= 0) {
                            autoMatchPair();
                        }
                    }
                    // Dropped on the matching item: snap onto it and confirm the match
                    else {
                        if (side == 1) {
                            View item = findBottomView(dragContainer, bottomSelected);
                            // Snaps the card onto its partner's row: in orientation 1 x stays at
                            // its own slot, otherwise it goes to the right-aligned bottom column
                            // with the same padding as slotBounds.
                            float finalX = (orientation == 1) ? downX : AppUtils.getScreenWidth(getHostActivity()) - item.getWidth() - padding;
                            v.animate().x(finalX).y(item.getY()).setDuration(0)
                                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        } else if (side == 2) {
                            View item = findTopView(dragContainer, topSelected);
                            float finalX = (orientation == 1) ? downX : 0;
                            v.animate().x(finalX).y(item.getY()).setDuration(0)
                                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                        // isDragging true makes tryMatchSelected use matchedBg for both cards
                        // instead of the side-specific true backgrounds.
                        tryMatchSelected(true, false);
                    }
                    break;
            }
            return true;
        }
        /**
         * Only the cards of this listener's side are redrawn, and the click background shows only
         * when this card is the selected one on its side.
         */
        public final void refreshBackgrounds() {
            if (side == 1) {
                for (int i=0; i < columnCount; i++) {
                    View view = findTopView(dragContainer, i);
                    if (view != null) {
                        setLayoutBackground((LinearLayout) view.findViewById(R.id.drag_bg),
                                (i == topSelected && topSelected == index)? topClickBg : topDefaultBg);
                    }
                }
            } else if (side == 2) {
                for (int i=0; i < columnCount; i++) {
                    View view = findBottomView(dragContainer, i);
                    if (view != null) {
                        setLayoutBackground((LinearLayout) view.findViewById(R.id.drag_bg),
                                (i == bottomSelected && bottomSelected == index)? bottomClickBg : bottomDefaultBg);
                    }
                }
            }
        }
        /**
         * Group 1 resets the top cards to full alpha, group 2 the bottom cards; any other value
         * does nothing.
         */
        public final void resetAlpha(int group) {
            if (group == 1) {
                for (int i=0; i < columnCount; i++) {
                    View v = findTopView(dragContainer, i);
                    if (v != null) v.setAlpha(1.0f);
                }
            } else if (group == 2) {
                for (int i=0; i < columnCount; i++) {
                    View v = findBottomView(dragContainer, i);
                    if (v != null) v.setAlpha(1.0f);
                }
            }
        }
    }
    /**
     * Both rectangles are moved into dragContainer coordinates with computeOffset, so cards that
     * sit at different depths can be compared.
     */
    public final boolean viewsOverlapRect(View source, View target) {
        if (source == null || target == null) return false;
        Rect sourceRect = new Rect();
        int[] sourcePosition = computeOffset(dragContainer, source);
        source.getDrawingRect(sourceRect);
        sourceRect.offset(sourcePosition[0], sourcePosition[1]);
        Rect targetRect = new Rect();
        int[] targetPosition = computeOffset(dragContainer, target);
        target.getDrawingRect(targetRect);
        targetRect.offset(targetPosition[0], targetPosition[1]);
        // True when the two rectangles share any area; intersect also shrinks sourceRect, which is
        // not used afterwards.
        return sourceRect.intersect(targetRect);
    }
    /**
     * Grades the selected top and bottom slots as a pair; it returns at once unless both
     * selections are set.
     */
    public final void tryMatchSelected(boolean isDragging, boolean isHint) {
        if (topSelected == -1 || bottomSelected == -1) return;
        final int rowIdx = topSelected;
        final int colIdx = bottomSelected;
        // Selections are cleared before any other work, so a second call, from a hint or a delayed
        // release, cannot grade the same pair again.
        topSelected = -1;
        bottomSelected = -1;
        final View rowView = findTopView(dragContainer, rowIdx);
        final View colView = findBottomView(dragContainer, colIdx);
        // If either slot has no card view, the call ends with both selections already cleared.
        if (rowView == null || colView == null) return;
        rowView.setAlpha(1f);
        colView.setAlpha(1f);
        // A wrong pair records answer 0, sets the match state to 0 and flashes both cards with
        // their wrong backgrounds for 500 ms; the cards stay in place.
        if (!matchHelper.checkPair(allWords, topInUse.get(rowIdx), bottomInUse.get(colIdx), true)) {
            setActiveIndex(-1);
            int tutorialCount = AppPreferences.getTutorialCount(context, MediaAssets.MATCH_GAME, topicId);
            if (tutorialCount <= 0)
                autoMatchPair();
            recordAnswer(circleGameId, topicId, topInUse.get(rowIdx), 0);
            notifyMatchEnded();
            AppUtils.animateDragBack(context, rowView.findViewById(R.id.drag_bg), topDefaultBg, topWrongBg, 500);
            AppUtils.animateDragBack(context, colView.findViewById(R.id.drag_bg), bottomDefaultBg, bottomWrongBg, 500);
            return;
        }
        // A right pair is recorded as 2 when it came from a hint and as 1 otherwise, then the
        // progress is advanced.
        recordAnswer(circleGameId, topicId, topInUse.get(rowIdx), isHint ? 2 : 1);
        playSound(1);
        notifyMatchStarted();
        activityRef.get().advanceProgress(gameId, circleGameId, true);
        rowView.setOnTouchListener(null);
        // Marking both slots -1 removes the pair from the tutorial highlight, the end check and
        // the saved state, before the views are even removed.
        topInUse.set(rowIdx, -1);
        colView.setOnTouchListener(null);
        bottomInUse.set(colIdx, -1);
        // The background animation waits timingOffsets[5] ms, plus timingOffsets[3] ms for a hint,
        // and the cards are removed 500 ms after that delay.
        int delay = (int) timingOffsets[5];
        if (isHint) delay += (int) timingOffsets[3];
        AppUtils.animateDragItem(context, rowView.findViewById(R.id.drag_bg), isDragging ? matchedBg : topDefaultBg,
                isDragging ? matchedBg : topTrueBg, 500, delay);
        AppUtils.animateDragItem(context, colView.findViewById(R.id.drag_bg), isDragging ? matchedBg : bottomDefaultBg,
                isDragging ? matchedBg : bottomTrueBg, 500, delay);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (context != null) {
                    dragContainer.removeView(rowView);
                    dragContainer.removeView(colView);
                    // When either side has no ids left, the game ends only if the top side is
                    // empty too; otherwise the two freed slots are refilled.
                    if (matchHelper.allUnset(topInUse) || matchHelper.allUnset(bottomInUse)) {
                        boolean anySet = false;
                        if (topInUse.size() > 0) {
                            for (int i = 0; i < topInUse.size(); i++) {
                                if (topInUse.get(i) != -1) {
                                    anySet = true;
                                    break;
                                }
                            }
                        }
                        // Finish only when every top slot is -1. Clearing the list makes any later
                        // pass through this branch return at the isEmpty check, so endGame runs
                        // once.
                        if (anySet || topInUse.isEmpty()) return;
                        topInUse.clear();
                        endGame(0);
                    } else {
                        // pickPairs is given the freed slot indexes and all pools, and any items
                        // it returns are added as cards.
                        ArrayList<MatchItem> response = matchHelper.pickPairs(rowIdx, colIdx, allWords, remainingTop, remainingBottom, topInUse, bottomInUse, topAlreadyUsed, bottomAlreadyUsed);
                        addMatchItems(response);
                    }
                }

            }
        }, delay + 500);
    }
    /**
     * Match state 1 is set after a right pair and 0 after a wrong one, through the host activity.
     */
    public final void notifyMatchStarted() {
        activityRef.get().setMatchState(1);
    }
    public final void notifyMatchEnded() {
        activityRef.get().setMatchState(0);
    }
    /**
     * Scans the top slots from the last one down and, for the first set id that also appears on
     * the bottom side, highlights both cards; if a selection is set, its id is compared instead of
     * the slot's.
     */
    public final void autoMatchPair() {
        for (int i = topInUse.size() - 1; i >= 0; i--) {
            Integer id = (topSelected == -1) ? topInUse.get(i) : topInUse.get(topSelected);
            if (id > -1) {
                boolean breakIt = false;
                for (int j = bottomInUse.size() - 1; j >= 0; j--) {
                    Integer idj = (bottomSelected == -1) ? bottomInUse.get(j) : bottomInUse.get(bottomSelected);
                    if (id.equals(idj)) {
                        View top = findTopView(dragContainer, i);
                        View bottom = findBottomView(dragContainer, j);
                        highlightView(top, true);
                        highlightView(bottom, true);
                        breakIt = true;
                        break;
                    }
                }
                if (breakIt) break;
            }
        }
    }

    /**
     * Returns null for a slot whose card was removed or never added, which callers check for.
     */
    public View findTopView(RelativeLayout drag_container, int index) {
        String tag = matchHelper.topPrefix() + index;
        return drag_container.findViewWithTag(tag);
    }

    public View findBottomView(RelativeLayout drag_container, int index) {
        String tag = matchHelper.bottomPrefix() + index;
        return drag_container.findViewWithTag(tag);
    }

    /**
     * Side 1 items go to addTopItem and any other side to addBottomItem, each at its own slot
     * index.
     */
    public final void addMatchItems(ArrayList<MatchItem> items) {
        if (items.size() > 0) {
            for (MatchItem i : items) {
                if (i.getSide() == 1)
                    addTopItem(i.getText(), i.getIndex(), i.isAnimated());
                else
                    addBottomItem(i.getText(), i.getIndex(), i.isAnimated());
            }
        }
    }

    /**
     * Puts every visible card on both sides back to its default background.
     */
    public final void resetAllBackgrounds() {
        for (int i = 0; i < columnCount; i++) {
            View viewR = findTopView(dragContainer, i);
            if (viewR != null) {
                setLayoutBackground((LinearLayout) viewR.findViewById(R.id.drag_bg), topDefaultBg);
            }
        }
        for (int i = 0; i < columnCount; i++) {
            View viewR = findBottomView(dragContainer, i);
            if (viewR != null) {
                setLayoutBackground((LinearLayout) viewR.findViewById(R.id.drag_bg), bottomDefaultBg);
            }
        }
    }

    /**
     * Runs once after the first layout: a fresh game asks the helper for up to columnCount pairs,
     * while a restored one rebuilds the cards from the saved ids.
     */
    public final void loadMatchesFromHelper() {
        if (!isRestored) {
            ArrayList<MatchItem> response = matchHelper.refillPools(allWords, topInUse, bottomInUse, remainingTop, remainingBottom, columnCount);
            // The already-used lists are available only after refillPools has run, and pickPairs
            // relies on them later.
            topAlreadyUsed = matchHelper.getFirstIdsUsed();
            bottomAlreadyUsed = matchHelper.getSecondIdsUsed();
            addMatchItems(response);
        } else {
            restoreFromSavedState();
        }
    }

    /**
     * Recreates a card for each saved id that is not -1, using the word's title on top and its
     * body on the bottom, then fills empty slots from the pools.
     */
    public final void restoreFromSavedState() {
        int placeholderCount = 0;
        boolean added = false;
        if (topInUse != null && !topInUse.isEmpty()) {
            for (int i = 0; i < topInUse.size(); i++) {
                int idR = topInUse.get(i);
                if (idR != -1) {
                    Note noteR = matchHelper.findItem(allWords, idR);
                    addTopItem(noteR.getTitle(), i, false);
                    added = true;
                } else {
                    // Counts empty top slots, and each one gets a new pair below when both pools
                    // still have ids.
                    placeholderCount++;
                }
            }
        }
        if (bottomInUse != null && !bottomInUse.isEmpty()) {
            for (int i = 0; i < bottomInUse.size(); i++) {
                int idR = bottomInUse.get(i);
                if (idR != -1) {
                    Note noteR = matchHelper.findItem(allWords, idR);
                    addBottomItem(noteR.getBody(), i, false);
                }
            }
        }
        if (remainingTop != null && remainingTop.size() > 0 && remainingBottom != null && remainingBottom.size() > 0 && placeholderCount > 0) {
            ArrayList<MatchItem> toAdd = new ArrayList<>();
            for (int i = 0; i < placeholderCount; i++) {
                ArrayList<MatchItem> halfs = matchHelper.pickNextPair(allWords, topInUse, bottomInUse, remainingTop, remainingBottom);
                toAdd.addAll(halfs);
            }
            addMatchItems(toAdd);
            added = true;
        }
        // A restored selection gets its click background back so it shows as selected again.
        if (topSelected != -1) {
            View viewR = findTopView(dragContainer, topSelected).findViewById(R.id.drag_bg);
            setLayoutBackground((LinearLayout) viewR, topClickBg);
        }
        if (bottomSelected != -1) {
            View viewR = findBottomView(dragContainer, bottomSelected).findViewById(R.id.drag_bg);
            setLayoutBackground((LinearLayout) viewR, bottomClickBg);
        }

        // If no top card was restored and no pair was added, the game ends after 500 ms.
        if (!added) endGame(500L);
    }
}
