/*
 * Wraps one mutable int position, so it can be passed around and advanced in place.
 */
package se.fennevik.fast.io;

class IntPosition {
    private int pos;
    
    public IntPosition(int pos) {
        this.pos = pos;
    }

    public int get() {
        return pos;
    }
    
    /**
     * Returns the value before incrementing: a position of 3 yields 3 and becomes 4.
     */
    public int getAndIncr() {
        return pos++;
    }

    public void incr() {
        pos++;
    }

    public void set(int pos) {
        this.pos = pos;
    }

    public String toString() {
        return "IntPosition[pos=" + pos + "]";
    }
}
