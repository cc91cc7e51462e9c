/*
 * Serializable wrapper around a list of lessons, which it holds by reference as passed in.
 */
package app.events;

import java.io.Serializable;
import java.util.ArrayList;

public class Module implements Serializable {
    public ArrayList<Lesson> lessons;

    public ArrayList<Lesson> getLessons() {
        return lessons;
    }

    public Module(ArrayList<Lesson> lessons) {
        this.lessons = lessons;
    }
}
