package se.fennevik.fast.io;

/**
 * Exceptions related to dictionary values
 *
 */
public class DictionaryValueException extends FastCodecException {

    /**
     * Special object to signal that a dictionary value is undefined.
     *
     */
    public static final Object UNDEFINED = new Object();

    private static final long serialVersionUID = 1L;
    private final String dictionary;
    private final String dictionaryKey;
    private final Object dictionaryRecoverValue;

    DictionaryValueException(String msg, String field, FastCodec.Dictionary dictionary, Object dictionaryRecoverValue) {
        // Copies the name and key out of the dictionary when constructed, so the dictionary
        // argument must not be null.
        this(msg, field, dictionary.getDictionaryName(), dictionary.getDictionaryKey(), dictionaryRecoverValue);
    }

    DictionaryValueException(String msg, String field, String dictionary, String dictionaryKey,
            Object dictionaryRecoverValue) {
        super(msg, field);
        this.dictionary = dictionary;
        this.dictionaryKey = dictionaryKey;
        this.dictionaryRecoverValue = dictionaryRecoverValue;
    }
    /**
     * Get the dictionary name
     * @return the dictionary name
     */
    public String getDictionary() {
        return dictionary;
    }
    /**
     * Get the dictionary key
     * @return the dictionary key
     */
    public String getDictionaryKey() {
        return dictionaryKey;
    }
    /**
     * @return the {@link #UNDEFINED} object or
     * the dictionary value to be set for recovery
     */
    public Object getDictionaryRecoverValue() {
        return dictionaryRecoverValue;
    }
    /**
     * @return true if the recover value is defined; use
     * this to distinguish from {@link #UNDEFINED}
     */
    public boolean isDictionaryRecoverValueDefined() {
        // Compares by identity with the UNDEFINED sentinel, so a null recover value counts as
        // defined and is written back rather than reset.
        return dictionaryRecoverValue != UNDEFINED;
    }
    /**
     * Recover the dictionary
     * @param codec the {@link FastCodec} to recover
     */
    public void recover(FastCodec codec) {
        // Restores the codec entry named by this exception: a defined recover value is written
        // back, otherwise the entry is cleared to undefined.
        if (isDictionaryRecoverValueDefined()) {
            codec.setDictionaryValue(dictionary, dictionaryKey, dictionaryRecoverValue);
        } else {
            codec.resetDictionaryValue(dictionary, dictionaryKey);
        }
    }
}
