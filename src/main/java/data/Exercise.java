/*
 * Serializable exercise record with an id, a numeric type, a length and a list of integer answers,
 * all set by the constructor.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;

public class Exercise implements Serializable {
    public int id;
    public int type;
    public int length;
    /**
     * The constructor stores the caller's list as given, without copying it.
     */
    public ArrayList<Integer> answers;

    public int getId() {
        return id;
    }
    public int getType() {
        return type;
    }
    public int getLength() {
        return length;
    }
    public ArrayList<Integer> getAnswers() {
        return answers;
    }
    public Exercise(int id, int type, int length, ArrayList<Integer> answers) {
        this.id = id;
        this.type = type;
        this.length = length;
        this.answers = answers;
    }
}
