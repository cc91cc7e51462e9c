package app.model;

/**
 * One tile of the match game: side 1 is the top row, 2 the bottom row; index is its slot.
 */
public class MatchItem {
    public int side, index;
    public String text;
    public boolean animated;

    public MatchItem(int side, String text, int index, boolean animated) {
        this.side = side;
        this.text = text;
        this.index = index;
        this.animated = animated;
    }

    public int getSide() {
        return side;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAnimated() {
        return animated;
    }
}
