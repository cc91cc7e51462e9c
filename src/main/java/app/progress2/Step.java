/*
 * Records a step as a start value, an end value and a timestamp. End is -1 when only a start is
 * given. Timestamp stays 0 unless the (int, int, long) constructor is used.
 */
package app.progress2;

public class Step {

    public int start;
    public int end = -1;
    public long timestamp;

    public Step(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Step(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * With three int arguments, Java picks this overload over the long-timestamp one. For example,
     * new Step(5, 9, 100) gives start 9 and end 100, with timestamp 0; passing 100L selects the
     * timestamp constructor instead.
     */
    public Step(int kind, int start, int end) {
        this.start = start;
        this.end = end;
    }

    public Step(int start, int end, long timestamp) {
        this.start = start;
        this.end = end;
        this.timestamp = timestamp;
    }
}
