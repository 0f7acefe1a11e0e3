package se.fennevik.fast;

/**
 * Value getter.
 *
 * @param <T>
 * @param <V>
 */
public interface FieldGetter<T, V> {

    /**
     * Get value from type field.
     *
     * @param obj the instance to get value from
     * @return the get value
     */
    V getField(T obj);
}
