package data;

import java.io.Serializable;
import java.util.ArrayList;

import app.progress2.Option;

/**
 * Carries the rows of the word list game through a Bundle.
 */
public class BundleWordList implements Serializable {
    public ArrayList<Option> list;

    public BundleWordList(ArrayList<Option> list) {
        this.list = list;
    }

    public ArrayList<Option> getList() {
        return list;
    }
}
