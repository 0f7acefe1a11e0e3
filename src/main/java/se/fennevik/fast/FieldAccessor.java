package se.fennevik.fast;

/**
 * Field accessor.
 *
 * @param <T>
 * @param <V>
 */
public interface FieldAccessor<T, V> extends FieldGetter<T, V>, FieldSetter<T, V> {
}
