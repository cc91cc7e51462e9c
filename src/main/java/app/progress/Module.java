/*
 * Serializable module identified by a number, which every constructor sets. Each constructor fills
 * at most one other part: the bounds or the progress segments. Reward, theme, badge and hint are
 * never set here, so their getters return null until a caller assigns the public fields. Callers
 * should expect null from any getter other than getNumber.
 */
package app.progress;

import java.io.Serializable;

public class Module implements Serializable {

    public int number;
    public Margins bounds;
    public Reward reward;
    public Theme theme;
    public ProgressSegments progressSegments;
    public Badge badge;
    public Hint hint;

    public Module(int number, Margins bounds) {
        this.number = number;
        this.bounds = bounds;
    }

    public Module(int number, ProgressSegments progressSegments) {
        this.number = number;
        this.progressSegments = progressSegments;
    }

    public Module(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public Reward getReward() {
        return reward;
    }

    public Margins getBounds() {
        return bounds;
    }

    public Theme getTheme() {
        return theme;
    }

    public ProgressSegments getProgressSegments() {
        return progressSegments;
    }

    public Badge getBadge() {
        return badge;
    }

    public Hint getHint() {
        return hint;
    }
}
