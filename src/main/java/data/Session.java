/*
 * Mutable session record holding an id, title, level, count, order, score and start and end
 * timestamps. The last six have setters, so those values can be filled in or changed after
 * construction.
 */
package data;

public class Session {
    public int id, level, count, order, score;
    public String title;
    /**
     * These are longs because millisecond epoch values exceed the int range.
     */
    public long startMillis, endMillis;

    public long getEndMillis() {
        return endMillis;
    }

    public int getScore() {
        return score;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public int getLevel() {
        return level;
    }

    public void ignoreText(String text){
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Takes its values by position. Level, count, order and score are all ints, so passing them in
     * the wrong order still compiles.
     */
    public Session(int id, String title, int level, String item, long startMillis, int count, long endMillis, int order, int score) {
        this.id = id;
        this.title = title;
        this.level = level;
        this.startMillis = startMillis;
        this.count = count;
        this.endMillis = endMillis;
        this.order = order;
        this.score = score;
    }
}
