package phoneme;

/**
 * One phoneme entry of the alphabet: its text and letter, an alternate letter (' ' for none), the
 * phoneme symbol, its type ("vowel" or "cons") and the parent media id.
 */
public class PhonemeItem {
    public int id, parentId;
    public String text, phoneme, type;
    public char letter, altLetter;

    public PhonemeItem(int id, String text, char letter, char altLetter, String phoneme, String type, int parentId) {
        this.id = id;
        this.text = text;
        this.letter = letter;
        this.altLetter = altLetter;
        this.phoneme = phoneme;
        this.type = type;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public char getLetter() {
        return letter;
    }

    public char getAltLetter() {
        return altLetter;
    }

    public String getPhoneme() {
        return phoneme;
    }

    public String getType() {
        return type;
    }

    public int getParentId() {
        return parentId;
    }
}
