/*
 * Keeps registered application types in three hash maps, looked up by type key, by name and by
 * optional id. Re-registering under a key that is already present replaces the entry in that map
 * only, so the maps can disagree after such overwrites.
 */
package se.fennevik.fast.application;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

// FIXME: Support concurrent updates
public class AppTypeRepository {

    private final Map<Object, AppType>  appTypeByType  = new HashMap<>(32, 0.5f);
    private final Map<String, AppType>  appTypeByName  = new HashMap<>(32, 0.5f);
    private final Map<String, AppType>  appTypeById    = new HashMap<>(32, 0.5f);

    public Collection<AppType> getAll() {
        // One entry per distinct type key, in no guaranteed order.
        return appTypeByType.values();
    }

    public AppTypeRepository() {
    }

    public AppTypeRepository(Collection<AppType> appTypes) {
        registerAll(appTypes);
    }

    public final void registerAll(Collection<AppType> appTypes) {
        appTypes.forEach(this::register);
    }

    public final void register(AppType appType) {
        appTypeByName.put(appType.getName(), appType);
        // A type with a null id is reachable only by name and by type.
        if (appType.getID() != null)
            appTypeById.put(appType.getID(), appType);
        appTypeByType.put(appType.getType(), appType);
    }

    public AppType getByName(String name) {
        return appTypeByName.get(name);
    }

    public AppType getByType(Object type) {
        return appTypeByType.get(type);
    }

    public AppType getById(String id) {
        return appTypeById.get(id);
    }

}
