/*
 * Serializable record of an achievement's level, star count and title. The constructor sets them
 * and getters read them. The public fields allow later changes without any checks.
 */
package app.progress2;

import java.io.Serializable;

public class Achievement implements Serializable {

    public int level;
    public int stars;
    public String title;

    public Achievement(int level, int stars, String title) {
        this.level = level;
        this.stars = stars;
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public int getStars() {
        return stars;
    }

    public String getTitle() {
        return title;
    }
}
