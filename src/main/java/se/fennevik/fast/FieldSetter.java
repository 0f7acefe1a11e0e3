package se.fennevik.fast;

/**
 * Value setter.
 *
 * @param <T>
 * @param <V>
 */
public interface FieldSetter<T, V> {

    /**
     * Set value to type field.
     *
     * @param obj the instance to set value to
     * @param value the value to set
     */
    void setField(T obj, V value);
}
