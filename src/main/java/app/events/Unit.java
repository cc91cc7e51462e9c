/*
 * Serializable unit made of a number and its sections. Lesson.getUnitTotal adds these numbers up
 * across a lesson's units.
 */
package app.events;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit implements Serializable {
    public int number;
    public ArrayList<Section> sections;

    public int getNumber() {
        return number;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    public Unit(int number, ArrayList<Section> sections) {
        this.number = number;
        this.sections = sections;
    }
}
