/*
 * Holds six two-element integer arrays of limits, filled with fixed values by the constructor.
 * Both slots of each pair are equal except in levelSteps, which holds 50 and 100. The arrays are
 * public, so callers can change entries after construction.
 */
package app.progress2;

public class Thresholds {

    public int[] levelSteps = new int[2];
    public int[] minSteps = new int[2];
    public int[] smallRange = new int[2];
    public int[] mediumRange = new int[2];
    public int[] largeRange = new int[2];
    public int[] maxRange = new int[2];

    public Thresholds() {
        levelSteps[0] = 50;
        levelSteps[1] = 100;

        minSteps[0] = 10;
        minSteps[1] = 10;

        smallRange[0] = 50;
        smallRange[1] = 50;

        mediumRange[0] = 250;
        mediumRange[1] = 250;

        largeRange[0] = 300;
        largeRange[1] = 300;

        maxRange[0] = 2000;
        maxRange[1] = 2000;
    }
}
