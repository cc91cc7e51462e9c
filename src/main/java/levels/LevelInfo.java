package levels;

import java.util.ArrayList;

/**
 * The content version of a course part and its level entries. The version is also read as count
 * and step count; an entry's variant also as its value.
 */
public class LevelInfo {
    public int versionCode;
    public ArrayList<LevelItem> levelItems;

    public LevelInfo(int versionCode, ArrayList<LevelItem> levelItems) {
        this.versionCode = versionCode;
        this.levelItems = levelItems;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getCount() {
        return versionCode;
    }

    public int getStepCount() {
        return versionCode;
    }

    public ArrayList<LevelItem> getLevelItems() {
        return levelItems;
    }

    public ArrayList<LevelItem> getItems() {
        return levelItems;
    }

    public static class LevelItem {
        public int variant;

        public LevelItem(int variant) {
            this.variant = variant;
        }

        public int getVariant() {
            return variant;
        }

        public int getValue() {
            return variant;
        }
    }
}
