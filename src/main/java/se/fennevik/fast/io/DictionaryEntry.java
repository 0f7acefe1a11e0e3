package se.fennevik.fast.io;

/**
 * Represents the value of a dictionary entry
 *
 */
class DictionaryEntry {

    private Object value = null;
    private boolean defined = false;

    public DictionaryEntry() {}

    /**
     * Reset (undefined) the current dictionary value
     */
    public void clear() {
        defined = false;
        value = null;
    }
    /**
     * Checks if the current dictionary value is defined
     * @return true if defined; otherwise false
     */
    public boolean isDefined() {
        return defined;
    }
    /**
     * Get the current dictionary value
     * @return the current dictionary value
     */
    public Object getValue() {
        return value;
    }
    /**
     * Set the current dictionary value
     * @param value the value to set
     */
    public void setValue(Object value) {
        // Defined is tracked apart from value, so setValue(null) still counts as defined; only
        // clear() makes the entry undefined again.
        this.defined = true;
        this.value = value;
    }
}
