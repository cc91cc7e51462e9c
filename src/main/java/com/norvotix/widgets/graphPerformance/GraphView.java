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
 * Bar chart of the stats screen: one bar per record, its height the record's score against the
 * highest score shown. The records' dates are written under the bars, one label per bar, into the
 * given container.
 */
public class GraphView extends View {
    public ArrayList<ScoreRecord> records = new ArrayList<>();
    public int appId;
    public int fieldType;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
    }

    public void displayStats(int appId, ArrayList<ScoreRecord> stats, LinearLayout labelContainer, int fieldType) {
        this.appId = appId;
        this.fieldType = fieldType;
        records = stats != null ? stats : new ArrayList<ScoreRecord>();

        if (labelContainer != null) {
            labelContainer.removeAllViews();
            SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.getDefault());
            for (ScoreRecord record : records) {
                TextView label = new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setTextSize(10f);
                label.setText(record.date != null ? format.format(record.date) : "");
                labelContainer.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float bottom = getHeight() - axisPaint.getStrokeWidth();
        canvas.drawLine(0, bottom, getWidth(), bottom, axisPaint);
        if (records.isEmpty())
            return;

        int max = 0;
        for (ScoreRecord record : records) {
            max = Math.max(max, record.score);
        }

        float slot = getWidth() / (float) records.size();
        float barWidth = slot * 0.6f;
        for (int i = 0; i < records.size(); i++) {
            float fraction = max > 0 ? Math.max(0, records.get(i).score) / (float) max : 0f;
            float left = slot * i + (slot - barWidth) / 2f;
            canvas.drawRect(left, bottom - bottom * 0.95f * fraction, left + barWidth, bottom, barPaint);
        }
    }
}
