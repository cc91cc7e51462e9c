/*
 * Every size comes from the view's smaller side through ringRadius, itemRadius and orbitRadius, so
 * onDraw and onTouchEvent agree on where each game disc and the centre lie. The appear factor
 * scales both the discs' distance from the centre and their drawn radius; startAnimation moves it
 * from 0 to 1. A Handler holds at most one pending hint run. That run is rescheduled by
 * setAutoSelection and by each finished tap, and removed on detach. The selection is kept as an
 * item id in selectedId, which decides the highlight colour.
 */
package com.norvotix.widgets.circleMenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.model.CircleItem;

/**
 * The game chooser circle. The games (CircleItem: id, title, progress 0 to 100, icon) sit on a
 * circle around the subtopic picture, each drawn finished or unfinished with its own progress
 * arc; the outer ring shows the subtopic's progress (inactive, active and known parts, each an
 * end fraction of the ring). A tap on a game selects it (onSelected) and opens it (onClicked); a
 * tap on the centre opens the vocabulary game (onClicked(-2)). With auto selection on, an idle
 * circle selects the next unfinished game after the hint duration, as a hint. startAnimation
 * draws the circle, letting the games grow out of the centre when animating in.
 */
public class CircleMenuView extends View {
    public ArrayList<CircleItem> items = new ArrayList<>();
    /**
     * End fractions of the outer ring, each clamped to 0..1 when drawn; every arc starts at the
     * top.
     */
    public float inactiveProgress, activeProgress, knowProgress;
    public int circleType;
    /**
     * Milliseconds an idle circle waits before the hint; 0 or less turns the hint off.
     */
    public long hintDuration = 7000L;
    public boolean animatingIn, autoSelection;
    /**
     * Id of the highlighted game, -1 for none; it is compared by id, not by list position.
     */
    public int selectedId = -1;
    /**
     * 1 when fully drawn; 0 puts every game at the centre with no size.
     */
    public float appear = 1f;
    public Drawable centerImage;
    public CircleSelectionListener listener;

    public int knowColor = Color.parseColor("#4CAF50"), marginColor = Color.LTGRAY, progressBackgroundColor = Color.parseColor("#E6E6E6"),
            progressColor = Color.parseColor("#FFB300"), unfinishedColor = Color.WHITE, finishedColor = Color.parseColor("#FFE082"),
            clickedColor = Color.parseColor("#FFCA28"), linesColor = Color.LTGRAY, waveCenterColor = Color.WHITE,
            inactiveColor = Color.parseColor("#BDBDBD"), activeColor = Color.parseColor("#FFB300"),
            titleColor = Color.parseColor("#212121"), titleEdgeColor = Color.WHITE;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Handler handler = new Handler();
    /**
     * Selects the next unfinished game once. It is not reposted, so another hint needs another tap
     * or another setAutoSelection call.
     */
    public final Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            selectNextUnfinished();
        }
    };

    /**
     * Both calls report an item id; -1 carries no selection, -2 is the centre.
     */
    public static class CircleSelectionListener {
        public boolean onSelected(int id) {
            return false;
        }

        public boolean onClicked(int id) {
            return false;
        }
    }

    public CircleMenuView(Context context) {
        super(context);
    }

    public CircleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListItems(ArrayList<CircleItem> items) {
        // A null list becomes empty, so drawing and touch can loop without checks.
        this.items = items != null ? items : new ArrayList<CircleItem>();
    }

    public void setInactiveProgress(float inactiveProgress) {
        this.inactiveProgress = inactiveProgress;
    }

    public void setActiveProgress(float activeProgress) {
        this.activeProgress = activeProgress;
    }

    public void setKnowProgress(float knowProgress) {
        this.knowProgress = knowProgress;
    }

    public void setCenterImage(int resId) {
        // An id of 0 or less clears the picture.
        centerImage = resId > 0 ? ContextCompat.getDrawable(getContext(), resId) : null;
        invalidate();
    }

    /**
     * 1 is the game chooser of a subtopic.
     */
    public void setCircleType(int circleType) {
        this.circleType = circleType;
    }

    public void setHintDuration(long hintDuration) {
        this.hintDuration = hintDuration;
    }

    public void setAnimatingIn(boolean animatingIn) {
        this.animatingIn = animatingIn;
    }

    public void setAutoSelection(boolean autoSelection) {
        this.autoSelection = autoSelection;
        // Turning it off still clears a pending hint, since scheduleHint always removes it first.
        scheduleHint();
    }

    public void setOnSelectedListener(CircleSelectionListener listener) {
        this.listener = listener;
    }

    public void setKnowColor(int color) {
        knowColor = color;
    }

    public void setMarginColor(int color) {
        marginColor = color;
    }

    public void setProgressBackgroundColor(int color) {
        progressBackgroundColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setUnfinishedColor(int color) {
        unfinishedColor = color;
    }

    public void setFinishedColor(int color) {
        finishedColor = color;
    }

    public void setClickedColor(int color) {
        clickedColor = color;
    }

    public void setLinesColor(int color) {
        linesColor = color;
    }

    public void setWaveCenterColor(int color) {
        waveCenterColor = color;
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
    }

    public void setActiveColor(int color) {
        activeColor = color;
    }

    /**
     * Takes the items given so far: nothing is selected and the circle is drawn anew.
     */
    public void setupItems() {
        selectedId = -1;
        invalidate();
    }

    public void startAnimation() {
        // Without animating in, the games appear at once at full size.
        if (!animatingIn) {
            appear = 1f;
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                appear = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Set to 0 before starting, so a frame drawn before the first update already shows the
        // games collapsed at the centre.
        appear = 0f;
        animator.start();
    }

    public final void scheduleHint() {
        handler.removeCallbacks(hintRunnable);
        if (autoSelection && hintDuration > 0) {
            handler.postDelayed(hintRunnable, hintDuration);
        }
    }

    public final void selectNextUnfinished() {
        for (CircleItem item : items) {
            // Takes the first item in list order that is below 100 and not already selected. With
            // progresses 100, 40, 0 and the second selected, the third is chosen; when none
            // qualify, nothing changes.
            if (item.getProgress() < 100f && item.getId() != selectedId) {
                select(item.getId());
                return;
            }
        }
    }

    public final void select(int id) {
        selectedId = id;
        invalidate();
        if (listener != null) {
            listener.onSelected(id);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(hintRunnable);
    }

    public final float ringRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.92f;
    }

    public final float itemRadius() {
        // More than six games get smaller discs: 0.16 instead of 0.2 of the ring radius.
        return ringRadius() * (items.size() > 6 ? 0.16f : 0.2f);
    }

    public final float orbitRadius() {
        // For a 500 px square: ring 230, disc 46, orbit 230 - 73.6 = 156.4, so the discs stay
        // inside the outer ring.
        return ringRadius() - itemRadius() * 1.6f;
    }

    public final float[] itemCenter(int index) {
        // Game 0 sits at the top and the rest follow clockwise at equal angles, since y grows
        // downward; 4 games sit top, right, bottom, left. max(1, ...) keeps the division defined
        // for an empty list.
        double angle = 2 * Math.PI * index / Math.max(1, items.size()) - Math.PI / 2;
        float distance = orbitRadius() * appear;
        return new float[]{getWidth() / 2f + (float) (distance * Math.cos(angle)), getHeight() / 2f + (float) (distance * Math.sin(angle))};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every other action returns true, so the view keeps receiving the gesture and gets its
        // ACTION_UP.
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;

        // Any tap restarts the idle wait for the hint.
        scheduleHint();
        float x = event.getX(), y = event.getY();
        for (int i = 0; i < items.size(); i++) {
            float[] c = itemCenter(i);
            // The hit circle is 1.2 times the full disc radius, even while the discs are still
            // growing in; the first game in list order that matches wins.
            if (Math.hypot(x - c[0], y - c[1]) <= itemRadius() * 1.2f) {
                int id = items.get(i).getId();
                select(id);
                if (listener != null) {
                    listener.onClicked(id);
                }
                return true;
            }
        }

        // Same centre radius as drawn: in the 500 px example 156.4 - 64.4 = 92 px. A tap outside
        // the games and the centre only restarts the hint wait.
        float centerRadius = orbitRadius() - itemRadius() * 1.4f;
        if (Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) <= centerRadius && listener != null) {
            listener.onClicked(-2);
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float ring = ringRadius();
        float stroke = ring * 0.06f;

        // Outer progress ring.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        rect.set(cx - ring, cy - ring, cx + ring, cy + ring);
        paint.setColor(progressBackgroundColor);
        // A full background ring comes first. drawArc then paints the inactive, active and known
        // parts from the top, each over the one before. With 0.8, 0.5 and 0.2, the ring shows
        // known up to 0.2, active to 0.5, inactive to 0.8 and background beyond.
        canvas.drawCircle(cx, cy, ring, paint);
        drawArc(canvas, inactiveColor, inactiveProgress);
        drawArc(canvas, activeColor, activeProgress);
        drawArc(canvas, knowColor, knowProgress);

        // Margin and the lines to each game.
        paint.setStrokeWidth(stroke / 3f);
        paint.setColor(marginColor);
        canvas.drawCircle(cx, cy, ring - stroke, paint);
        paint.setColor(linesColor);
        for (int i = 0; i < items.size(); i++) {
            float[] c = itemCenter(i);
            // The lines are drawn before the centre and the discs, which cover their ends.
            canvas.drawLine(cx, cy, c[0], c[1], paint);
        }

        // Centre with the subtopic picture.
        float centerRadius = Math.max(0f, orbitRadius() - itemRadius() * 1.4f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(waveCenterColor);
        canvas.drawCircle(cx, cy, centerRadius, paint);
        if (centerImage != null) {
            // The picture fills a square 1.4 times the centre radius wide.
            int half = Math.round(centerRadius * 0.7f);
            centerImage.setBounds(Math.round(cx) - half, Math.round(cy) - half, Math.round(cx) + half, Math.round(cy) + half);
            centerImage.draw(canvas);
        }

        // The games.
        float radius = itemRadius() * appear;
        for (int i = 0; i < items.size(); i++) {
            CircleItem item = items.get(i);
            float[] c = itemCenter(i);
            paint.setStyle(Paint.Style.FILL);
            // The selected colour wins over finished (100 or more), which wins over unfinished.
            paint.setColor(item.getId() == selectedId ? clickedColor : item.getProgress() >= 100f ? finishedColor : unfinishedColor);
            canvas.drawCircle(c[0], c[1], radius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke / 2f);
            paint.setColor(progressColor);
            rect.set(c[0] - radius, c[1] - radius, c[0] + radius, c[1] + radius);
            // The disc's own arc is capped at a full turn: progress 50 gives half a circle from
            // the top.
            canvas.drawArc(rect, -90f, 360f * Math.min(100f, item.getProgress()) / 100f, false, paint);

            if (item.getDrawable() != null) {
                int half = Math.round(radius * 0.6f);
                item.getDrawable().setBounds(Math.round(c[0]) - half, Math.round(c[1]) - half, Math.round(c[0]) + half, Math.round(c[1]) + half);
                item.getDrawable().draw(canvas);
            }
            // Skipped while the discs have no size at the start of the grow-in.
            if (item.getTitle() != null && radius > 0f) {
                drawTitle(canvas, item.getTitle(), c[0], c[1], radius);
            }
        }
        // Leaves rect holding the outer ring's bounds again after the discs used it.
        rect.set(cx - ring, cy - ring, cx + ring, cy + ring);
    }

    /**
     * Writes a game's title across its disc, split at the space nearest its middle, as large as
     * fits: dark letters edged in white read on every disc colour and on the disc's picture.
     */
    public final void drawTitle(Canvas canvas, String title, float x, float y, float radius) {
        // Picks the space closest to the middle; on a tie the earlier one stays, as the test is
        // strict. "Word Match" (length 10, middle 5) splits at index 4 into "Word" and "Match".
        int split = -1;
        for (int i = 0; i < title.length(); i++) {
            if (title.charAt(i) == ' ' && (split < 0 || Math.abs(i - title.length() / 2f) < Math.abs(split - title.length() / 2f)))
                split = i;
        }
        String[] lines = split < 0 ? new String[]{title} : new String[]{title.substring(0, split), title.substring(split + 1)};
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextSize(radius * 0.5f);
        float widest = 0f;
        for (String line : lines) {
            widest = Math.max(widest, titlePaint.measureText(line));
        }
        if (widest > radius * 2.2f) {
            // Scales the size so the widest line is exactly 2.2 radii: a 66 px line on a 20 px
            // disc drops the size from 10 to 10 x 44 / 66 = 6.67.
            titlePaint.setTextSize(radius * 0.5f * radius * 2.2f / widest);
        }
        Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        for (int i = 0; i < lines.length; i++) {
            // Lines are centred around y, one font spacing apart (two lines sit at -0.5 and +0.5
            // spacing). Subtracting half of ascent plus descent centres the glyphs on that point,
            // ascent being negative.
            float baseline = y + (i - (lines.length - 1) / 2f) * titlePaint.getFontSpacing() - (metrics.ascent + metrics.descent) / 2f;
            // The edge-coloured outline, a quarter of the text size wide, is drawn first and the
            // fill over it, so the edge shows as a rim around each letter.
            titlePaint.setStyle(Paint.Style.STROKE);
            titlePaint.setStrokeWidth(titlePaint.getTextSize() / 4f);
            titlePaint.setColor(titleEdgeColor);
            canvas.drawText(lines[i], x, baseline, titlePaint);
            titlePaint.setStyle(Paint.Style.FILL);
            titlePaint.setColor(titleColor);
            canvas.drawText(lines[i], x, baseline, titlePaint);
        }
    }

    public final void drawArc(Canvas canvas, int color, float end) {
        // Clamped to 0..1; an empty part draws nothing.
        float value = Math.max(0f, Math.min(1f, end));
        if (value <= 0f)
            return;
        float ring = ringRadius();
        rect.set(getWidth() / 2f - ring, getHeight() / 2f - ring, getWidth() / 2f + ring, getHeight() / 2f + ring);
        paint.setColor(color);
        canvas.drawArc(rect, -90f, 360f * value, false, paint);
    }
}
