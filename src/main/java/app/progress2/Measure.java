/*
 * Serializable measurement with an index, a unit and a count, plus either a name or a factor
 * depending on the constructor used. The name constructor leaves factor at 0, and the factor
 * constructor leaves name null. So getFactor and getName only carry a set value when the matching
 * constructor built the object.
 */
package app.progress2;

import java.io.Serializable;

public class Measure implements Serializable {

    public int index;
    public String name;
    public float factor;
    public String unit;
    public int count;

    public Measure(int position, int index, String name, String unit, int count) {
        this.index = index;
        this.name = name;
        this.unit = unit;
        this.count = count;
    }

    public float getFactor() {
        return factor;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public String getUnit() {
        return unit;
    }

    public Measure(int position, int index, float factor, String unit, int count) {
        this.index = index;
        this.factor = factor;
        this.unit = unit;
        this.count = count;

    }
}
