package speech;

/**
 * An IPA symbol that matched a character of the word, with the id of its IPA row.
 */
public class IpaCandidate {
    public int id;
    public String ipa;

    public IpaCandidate(int id, String ipa) {
        this.id = id;
        this.ipa = ipa;
    }

    public int getId() {
        return id;
    }

    public String getIpa() {
        return ipa;
    }
}
