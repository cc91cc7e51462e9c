package com.norvotix.widgets.imageView;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import app.util.AppUtils;

/**
 * The picture of a word or phrase in the games. Images are the files the level downloads unpack
 * under ImagesDirectory, in the app's folder (AppUtils.getResourceFolder): "<imageId>.png", and
 * for animated images the frames "<imageId>_1.png", "<imageId>_2.png"... played 100 ms each. A
 * tap enlarges the picture (isExpanded / collapse), two fingers zoom it (TouchImageView). The
 * answer state dims a wrongly chosen picture (state 3) and shows the others normally.
 */
public class ImageViewer extends TouchImageView {
    public static final int FRAME_MILLIS = 100;
    public static final float EXPANDED_SCALE = 1.4f;

    public int appId, imageId, state;
    public boolean expanded;
    public FrameAnimation animationDrawable;
    public final Handler handler = new Handler();

    /**
     * An AnimationDrawable that also tells its whole duration.
     */
    public static class FrameAnimation extends AnimationDrawable {
        public int getDuration() {
            int total = 0;
            for (int i = 0; i < getNumberOfFrames(); i++) {
                total += getDuration(i);
            }
            return total;
        }
    }

    public ImageViewer(Context context) {
        super(context);
        init();
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
    }

    /**
     * Shows image imageId of app appId; a positive animationDelay plays its frames after that many
     * milliseconds.
     */
    public void loadImage(int appId, int kind, int imageId, long animationDelay) {
        loadImage(appId, kind, imageId);
        if (animationDelay > 0) {
            playImageAnimation(animationDelay);
        }
    }

    public void loadImage(int appId, int kind, int imageId) {
        this.appId = appId;
        this.imageId = imageId;
        handler.removeCallbacksAndMessages(null);

        File folder = new File(getContext().getFilesDir(), "ImagesDirectory/" + AppUtils.getResourceFolder(appId));
        animationDrawable = null;
        FrameAnimation frames = new FrameAnimation();
        for (int i = 1; ; i++) {
            File frame = new File(folder, imageId + "_" + i + ".png");
            if (!frame.exists())
                break;
            frames.addFrame(BitmapDrawable.createFromPath(frame.getAbsolutePath()), FRAME_MILLIS);
        }
        if (frames.getNumberOfFrames() > 0) {
            frames.setOneShot(true);
            animationDrawable = frames;
        }

        File still = new File(folder, imageId + ".png");
        Drawable image = still.exists() ? Drawable.createFromPath(still.getAbsolutePath()) : null;
        if (image == null && animationDrawable != null) {
            image = animationDrawable.getFrame(0);
        }
        setImageDrawable(image);
    }

    /**
     * Shows the image again after recreation; animated images show their last frame.
     */
    public void restoreImage(int appId, int kind, int imageId, boolean animated) {
        loadImage(appId, kind, imageId);
        if (animated && animationDrawable != null) {
            setImageDrawable(animationDrawable.getFrame(animationDrawable.getNumberOfFrames() - 1));
        }
    }

    public void playImageAnimation(long delay) {
        if (animationDrawable == null)
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setImageDrawable(animationDrawable);
                animationDrawable.stop();
                animationDrawable.start();
            }
        }, delay);
    }

    public FrameAnimation getAnimationDrawable() {
        if (animationDrawable != null && getDrawable() != animationDrawable) {
            setImageDrawable(animationDrawable);
        }
        return animationDrawable;
    }

    /**
     * The side of the square the picture fills, in pixels.
     */
    public int getImageSize() {
        return Math.min(getMeasuredWidth(), getMeasuredHeight());
    }

    public void setState(int topicId, int state, int level, boolean animate) {
        this.state = state;
        float alpha = state == 3 ? 0.4f : 1f;
        if (animate) {
            animate().alpha(alpha).setDuration(250L).start();
        } else {
            setAlpha(alpha);
        }
    }

    /**
     * setState with a fade, after delay milliseconds.
     */
    public void animateState(final int topicId, final int state, final int level, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(topicId, state, level, true);
            }
        }, delay);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        bringToFront();
        animate().scaleX(EXPANDED_SCALE).scaleY(EXPANDED_SCALE).setDuration(250L).start();
    }

    public void collapse() {
        expanded = false;
        animate().scaleX(1f).scaleY(1f).setDuration(250L).start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }
}
