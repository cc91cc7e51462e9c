package app.model;

/**
 * Review progress of one word: the average over its game columns (1 is full) and the review
 * stage (score), also read as ratio, progress and level.
 */
public class WordProgress {
    public float average;
    public int score;

    public WordProgress(float average, int score) {
        this.average = average;
        this.score = score;
    }

    public float getAverage() {
        return average;
    }

    public void setAverage(float average) {
        this.average = average;
    }

    public float getRatio() {
        return average;
    }

    public float getProgress() {
        return average;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getLevel() {
        return score;
    }
}
