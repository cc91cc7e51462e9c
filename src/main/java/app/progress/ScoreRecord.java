/*
 * Serializable record of one score entry: an integer score, a float progress, a date and a note.
 * Score, progress and note can be changed through setters. The date keeps its constructor value
 * unless the public field is assigned.
 */
package app.progress;

import java.io.Serializable;
import java.util.Date;

public class ScoreRecord implements Serializable {

    public int score;
    public float progress;
    public Date date;
    public String note;

    public ScoreRecord(int score, float progress, Date date, String note) {
        this.score = score;
        this.progress = progress;
        this.date = date;
        this.note = note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
