package se.fennevik.fast;

/**
 * Factory interface that is used to create instance T.
 *
 * @param <T> The object type to create.
 */
public interface ObjectFactory<T> {

    /**
     * Creates a new instance of type T.
     *
     * @return The newly created instance.
     */
    T newInstance();
}
