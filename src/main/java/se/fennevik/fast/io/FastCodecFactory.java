package se.fennevik.fast.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.application.AppTypeTypeAccessor;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;

/**
 * Utility class for creating {@link FastCodec}s. Several FastCodecs
 * (configured in the same way) can be created from one factory. The factory
 * can be reconfigured between calls to createFastCodec if needed.
 */
public class FastCodecFactory {

    /**
     * Never null; it starts empty and is replaced, never mutated, by setAppTypes.
     */
    private Collection<AppType> apptypes;
    private Templates templates;
    /**
     * Null means created codecs get no tid mappings registered.
     */
    private Map<String, Long> tidMapping;

    private AppTypeTypeAccessor typeAccessor;

    /**
     * Creates an empty factory.
     */
    public FastCodecFactory() {
        this.apptypes = Collections.emptyList();
        // By default the accessor returns each object's runtime class.
        this.typeAccessor = Object::getClass;
    }

    /**
     * Creates a factory for the specified appTypes.
     *
     * @param apptypes the AppTypes to register
     */
    public FastCodecFactory(Collection<AppType> apptypes) {
        this();
        setAppTypes(apptypes);
    }


    /**
     * Sets the collection of AppTypes to use.
     *
     * @return <code>this</code> for convenience of chaining calls
     */
    public final FastCodecFactory setAppTypes(Collection<AppType> apptypes) {
        // Copied first, so later changes to the caller's collection reach neither the factory nor
        // codecs created afterwards. A null argument fails here.
        this.apptypes = Collections.unmodifiableCollection(
                new ArrayList<>(apptypes));
        return this;
    }

    /**
     * Gets the collection of AppTypes to use. This collection will be
     * unmodifiable.
     */
    public Collection<AppType> getAppTypes() {
        return this.apptypes;
    }


    /**
     * Sets the type accessor to use for FastCodecs created by this factory.
     */
    public FastCodecFactory setTypeAccessor(AppTypeTypeAccessor typeAccessor) {
        this.typeAccessor = typeAccessor;
        return this;
    }

    /**
     * Gets the type accessor which is set to be used for FastCodecs created
     * by this factory.
     */
    public AppTypeTypeAccessor getTypeAccessor() {
        return this.typeAccessor;
    }


    /**
     * Sets the Templates to use.
     */
    public FastCodecFactory setTemplates(Templates templates) {
        this.templates = templates;
        return this;
    }

    /**
     * Gets the Templates to use. Might be <code>null</code>.
     */
    public Templates getTemplates() {
        return this.templates;
    }


    /**
     * Sets template names mapped to template identifiers (tids).
     * The map will be cloned to an internal unmodifiable map prior
     * to being used elsewhere.
     *
     * @param map the mapping of template names to tids
     *            (<code>key</code> = template name, <code>value</code> = tid).
     *
     * @throws IllegalArgumentException
     *             if the map contains a duplicate tid (value)
     */
    public FastCodecFactory setTidMapping(Map<String, Long> map) {
        // Null clears the mapping, and configureFastCodec then registers none.
        if (map == null) {
            tidMapping = null;
        } else {
            // Ensure that all tids are unique
            Set<Long> tids = new HashSet<>();
            // Only the tids need checking because names are map keys and already unique. Two null
            // tids also count as a duplicate.
            for (Long tid : map.values()) {
                if (!tids.add(tid)) {
                    throw new IllegalArgumentException("Duplicate tid: " + tid);
                }
            }

            // Copied after validation, so the caller cannot later slip a duplicate tid in.
            tidMapping = Collections.unmodifiableMap(new HashMap<>(map));
        }
        return this;
    }

    /**
     * Gets the mapping of template names to tids. Might be <code>null</code>.
     */
    public Map<String, Long> getTidMapping() {
        return this.tidMapping;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("FastCodecFactory[");
        str.append("apptypes=").append(apptypes).append(", ");
        str.append("templates=").append(templates).append(", ");
        str.append("tidMapping=").append(tidMapping).append("]");
        return str.toString();
    }

    /**
     * Creates a FastCodecFactory from the provided Collection of
     * AppType in which the tids are assigned in the iteration order
     * of the collection.
     *
     * @param apptypes  the AppTypes to encode and decode
     * @return          a new <code>FastCodecFactory</code> pre configured
     *                  with the provided <code>apptypes</code>
     */
    public static FastCodecFactory createFastCodecFactory(
            Collection<AppType> apptypes) {

        List<Template> templates = new ArrayList<>(apptypes.size());
        Map<String, Long> mapping = new HashMap<>();
        // Tids start at 1 and follow the collection's iteration order.
        long nextTid = 1;

        for (AppType apptype : apptypes) {
            Template t = apptype.toTemplate();
            templates.add(t);
            // A template name seen twice keeps only the later tid, while both templates stay in
            // the list.
            mapping.put(t.getName(), nextTid);

            // Skip tids 120-127 and 16000-16383
            nextTid++;
            // Example: the 119th AppType gets tid 119 and the next one gets 128. After 15999 comes
            // 16384.
            if (nextTid == 120) {
                nextTid = 128;
            } else if (nextTid == 16000) {
                nextTid = 16384;
            }
        }

        // The generated tids are distinct, so setTidMapping cannot throw here.
        return new FastCodecFactory()
                .setAppTypes(apptypes)
                .setTemplates(new Templates(templates, null))
                .setTidMapping(mapping);
    }


    /**
     * Creates a new <code>FastCodec</code> configured by this factory.
     *
     * @return a new <code>FastCodec</code> instance.
     */
    public FastCodec createFastCodec() {
        // Each call builds a separate codec from the factory's current settings. Setter calls made
        // later affect only codecs created after them.
        FastCodec codec = new FastCodec(apptypes, typeAccessor);
        configureFastCodec(codec);
        return codec;
    }

    /**
     * Configures the <code>FastCodec</code> with the AppTypes, Templates
     * and tid mapping of this factory.
     *
     * This method can be overridden to configure additional codec
     * aspects.
     */
    public void configureFastCodec(FastCodec codec) {
        for (AppType apptype : apptypes) {
            codec.registerAppType(apptype);
        }
        // AppTypes are always registered first. Templates and tidMapping may be null and are then
        // skipped.
        if (templates != null) {
            codec.registerTemplates(templates);
        }
        if (tidMapping != null) {
            // HashMap order, so mappings are registered in no particular order.
            for (Map.Entry<String, Long> entry : tidMapping.entrySet()) {
                codec.registerMapping(entry.getKey(), entry.getValue());
            }
        }
    }
}
