/*
 * displayStats stores the records and fills the given LinearLayout with one equally weighted date
 * label per record, then invalidates. onDraw always draws the baseline, and for a non-empty list
 * finds both maxima in one pass and scales each record's pair of bars against them. The labels
 * line up under the bars' slots when the container spans the view's width, because both divide the
 * width equally by the record count.
 */
package com.norvotix.widgets.graphPerformance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.progress.ScoreRecord;

/**
 * Bar chart of the stats screen: two bars per record, the record's score (items learned) and its
 * progress (minutes studied), each against the highest of its kind shown, with their values above
 * them. The records' dates are written under the bars, one label per bar, into the given container.
 */
public class GraphView extends View {
    /**
     * A null list passed to displayStats becomes an empty one, so onDraw can call isEmpty without
     * a null check.
     */
    public ArrayList<ScoreRecord> records = new ArrayList<>();
    public int appId;
    public int fieldType;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        barPaint.setColor(Color.parseColor("#FFB300"));
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setStrokeWidth(2f);
        timePaint.setColor(Color.parseColor("#1E88E5"));
        valuePaint.setColor(Color.DKGRAY);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        // Paint text size is in pixels; multiplying 9 by scaledDensity gives 9 sp, so the values
        // follow the user's font size setting.
        valuePaint.setTextSize(9f * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Minutes studied as shown: whole minutes, or seconds under a minute ("11 s").
     */
    public static String formatMinutes(float minutes) {
        // Examples: 0.5 gives "30 s", 2.6 gives "3 min", 0 gives "0 min"; 0.995 rounds to "60 s"
        // because the seconds branch is chosen before rounding.
        return minutes > 0 && minutes < 1 ? Math.round(minutes * 60) + " s" : Math.round(minutes) + " min";
    }

    public void displayStats(int appId, ArrayList<ScoreRecord> stats, LinearLayout labelContainer, int fieldType) {
        this.appId = appId;
        this.fieldType = fieldType;
        records = stats != null ? stats : new ArrayList<ScoreRecord>();

        if (labelContainer != null) {
            labelContainer.removeAllViews();
            // Day number and short month name in the device locale; a record without a date still
            // gets an empty label so the slots stay aligned.
            SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.getDefault());
            for (ScoreRecord record : records) {
                TextView label = new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setTextSize(10f);
                label.setText(record.date != null ? format.format(record.date) : "");
                // Width 0 with weight 1 gives each label the same share of the container.
                labelContainer.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line is raised by its stroke width so it is not clipped at the bottom edge.
        float bottom = getHeight() - axisPaint.getStrokeWidth();
        canvas.drawLine(0, bottom, getWidth(), bottom, axisPaint);
        if (records.isEmpty())
            return;

        // Both maxima start at 0, so with only zero or negative values every bar gets a fraction
        // of 0 and no division by 0 happens.
        int max = 0;
        float maxMinutes = 0f;
        for (ScoreRecord record : records) {
            max = Math.max(max, record.score);
            maxMinutes = Math.max(maxMinutes, record.progress);
        }

        // Room above the bars for their values.
        float top = valuePaint.getTextSize() * 2.4f;
        // For width 600 and 4 records: slot 150, bar width 52.5; in the first slot the score bar
        // spans 22.5 to 75 and the time bar 75 to 127.5, leaving 22.5 empty at the right.
        float slot = getWidth() / (float) records.size();
        float barWidth = slot * 0.35f;
        for (int i = 0; i < records.size(); i++) {
            ScoreRecord record = records.get(i);
            // Example: scores 5 and 10 with bottom 200 and top 30: the score 5 gives fraction 0.5
            // and a bar top of 200 - 170 * 0.5 = 115.
            float fraction = max > 0 ? Math.max(0, record.score) / (float) max : 0f;
            float timeFraction = maxMinutes > 0 ? Math.max(0, record.progress) / maxMinutes : 0f;
            float left = slot * i + slot * 0.15f;
            float scoreTop = bottom - (bottom - top) * fraction;
            float timeTop = bottom - (bottom - top) * timeFraction;
            canvas.drawRect(left, scoreTop, left + barWidth, bottom, barPaint);
            canvas.drawRect(left + barWidth, timeTop, left + 2 * barWidth, bottom, timePaint);
            // The score is always written, even for 0; the time is written only when positive,
            // higher above its bar (1.3 text sizes instead of 0.3).
            canvas.drawText(String.valueOf(record.score), left + barWidth / 2f, scoreTop - valuePaint.getTextSize() * 0.3f, valuePaint);
            if (record.progress > 0) {
                canvas.drawText(formatMinutes(record.progress), left + barWidth * 1.5f, timeTop - valuePaint.getTextSize() * 1.3f, valuePaint);
            }
        }
    }
}
