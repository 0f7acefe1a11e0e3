package se.fennevik.fast.application;

/**
 * Provides a generic way to obtain the type of an object.
 */
public interface AppTypeTypeAccessor {
    /**
     * The result is used as the key for AppTypeRepository.getByType, so it must equal the type the
     * AppType was registered with.
     */
    Object getType(Object obj);
}
