/*
 * Wraps a list of characters in one Serializable object. The list is stored by reference, not
 * copied.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CharacterList implements Serializable {
    public ArrayList<Character> characters;

    public CharacterList(ArrayList<Character> characters) {
        this.characters = characters;
    }

    public ArrayList<Character> getCharacters() {
        return characters;
    }
}
