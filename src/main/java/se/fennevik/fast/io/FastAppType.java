/*
 * Hands out one stateless FastAppType per name, creating it on first request, so equal names yield
 * the identical object, usable as an identity map key.
 */
package se.fennevik.fast.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal class for identify an AppType and related dictionaries
 *
 */
class FastAppType {

    public FastAppType() {}

    static class Allocator {

        private final Map<String, FastAppType> fastAppTypeByName = new HashMap<>();

        public Allocator() {}

        public FastAppType get(String name) {
            // A null name gets no instance rather than a shared one.
            if (name == null) {
                return null;
            }
            FastAppType fastAppType = fastAppTypeByName.get(name);
            if (fastAppType != null) {
                return fastAppType;
            }

            // Later calls with this name return this same instance.
            fastAppType = new FastAppType();
            fastAppTypeByName.put(name, fastAppType);

            return fastAppType;
        }
    }
}
