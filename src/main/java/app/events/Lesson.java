/*
 * Serializable record of one lesson: its id, index and title, word, correct and answered counts,
 * score and maximum score, completed and unlocked flags, on-screen bounds and the units it
 * contains. getUnitTotal derives a total from those units rather than reading a stored field.
 */
package app.events;

import java.io.Serializable;
import java.util.ArrayList;

public class Lesson implements Serializable {
    public int id, index, wordCount, correctCount, answeredCount, score, maxScore;
    public String title;
    public boolean completed, unlocked;
    public Bounds bounds;
    public ArrayList<Unit> units;

    public int getScore() {
        return score;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public int getAnsweredCount() {
        return answeredCount;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public int getWordCount() {
        return wordCount;
    }

    public ArrayList<Unit> getUnits() {
        return units;
    }

    public Bounds getBounds() {
        return bounds;
    }

    /**
     * Sums getNumber() over every unit. A null or empty list gives 0; for example, units numbered
     * 1, 2 and 3 give 6.
     */
    public int getUnitTotal() {
        int total = 0;
        if (units != null && !units.isEmpty()) {
            for (Unit unit:units)
                total += unit.getNumber();
        }
        return total;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public Lesson(int id, String title, int index, int wordCount, int correctCount, int unitTotal,
                  int answeredCount, int score, int maxScore, Bounds bounds,
                  ArrayList<Unit> units, boolean completed, boolean unlocked) {
        this.id = id;
        this.title = title;
        this.index = index;
        this.wordCount = wordCount;
        this.correctCount = correctCount;
        this.answeredCount = answeredCount;
        this.score = score;
        this.maxScore = maxScore;
        this.bounds = bounds;
        // The list is stored by reference, so later changes to the caller's list show up in this
        // lesson.
        this.units = units;
        this.completed = completed;
        this.unlocked = unlocked;
    }

    /**
     * Only the id is set. The counts stay 0, title, bounds and units stay null, both flags stay
     * false, and getUnitTotal returns 0.
     */
    public Lesson(int id) {
        this.id = id;
    }
}
