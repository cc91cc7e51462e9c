package app.model;

/**
 * Total progress of the three dashboard tabs; tabs two and three give an array of totals.
 */
public class ProgressTotals {
    public float tabOneProgress;
    public float[] tabTwoProgress, tabThreeProgress;

    public ProgressTotals(float tabOneProgress, float[] tabTwoProgress, float[] tabThreeProgress) {
        this.tabOneProgress = tabOneProgress;
        this.tabTwoProgress = tabTwoProgress;
        this.tabThreeProgress = tabThreeProgress;
    }

    public float getTabOneProgress() {
        return tabOneProgress;
    }

    public float[] getTabTwoProgress() {
        return tabTwoProgress;
    }

    public float[] getTabThreeProgress() {
        return tabThreeProgress;
    }
}
