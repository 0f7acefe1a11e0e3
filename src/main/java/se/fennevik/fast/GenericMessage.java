/*
 * A message whose fields are held by name in a hash map, plus static helpers that turn FAST
 * templates into application types whose factories create these messages and whose field getters
 * and setters read and write that map by field name. createFastCodecFactory hands those types, the
 * templates and TYPE_ACCESSOR to a FastCodecFactory. createAppTypes converts each template in
 * turn. While walking nested group and sequence fields it registers extra types in one shared
 * name-keyed map, and merges types of the same name through union. Template references are either
 * expanded in place or left unbound.
 */
package se.fennevik.fast;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.application.AppTypeTypeAccessor;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.Templates;

/**
 * A generic message.
 *
 * <p>Typically used in dynamic working environments where the objects to decode are not know at application design time.
 */
public class GenericMessage implements Iterable<Map.Entry<String, Object>> {
    /**
     * Casts its argument, so an object of any other class throws ClassCastException; the result is
     * the message's type name.
     */
    public static final AppTypeTypeAccessor TYPE_ACCESSOR = o -> ((GenericMessage) o).getType();

    private final String type;
    /**
     * HashMap order is unspecified, which is why toString sorts the entries.
     */
    private final Map<String, Object> fieldsByName = new HashMap<>();

    /**
     * Creates an instance of a generic message.
     *
     * @param type The type of the message.
     */
    public GenericMessage(String type) {
        // The type is not checked; hashCode and equals use Objects methods, so a null type is
        // tolerated there.
        this.type = type;
    }

    /**
     * Gets the type of the message.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets a value of this message.
     *
     * @param field the field to set
     * @param value the value to set
     * @return this instance
     */
    public GenericMessage set(String field, Object value) {
        // Replaces any earlier value under the same name; a null value is stored as an entry, so
        // get cannot tell it from an absent field.
        fieldsByName.put(field, value);
        return this;
    }

    /**
     * Gets the value of a field.
     *
     * @param field the field
     * @return the value
     */
    public Object get(String field) {
        // Null both for a missing field and for one set to null.
        return fieldsByName.get(field);
    }

    /**
     * Returns an iterator over the entries to this object.
     *
     * @return the iterator
     */
    @Override
    public Iterator<Map.Entry<String, Object>> iterator() {
        // Iterates the live map in unspecified order; removing through the iterator removes the
        // field from the message.
        return fieldsByName.entrySet().iterator();
    }

    /**
     * Returns the entries of this object, the map can be altered and the result is undefined.
     *
     * @return the map
     */
    public Map<String, Object> entries() {
        // The live map, not a copy, so changes here change the message and its equality and hash.
        return fieldsByName;
    }

    @Override
    public String toString() {
        // Sorting by key makes the text independent of hash order, e.g. type "Order" with fields
        // qty=5 and id=1 prints "Order [id=1, qty=5]".
        return type + " [" + fieldsByName.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", ")) + ']';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Combines the same two parts that equals compares, keeping hash and equality consistent.
        hash = 83 * hash + Objects.hashCode(this.type);
        hash = 83 * hash + Objects.hashCode(this.fieldsByName);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a GenericMessage.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GenericMessage other = (GenericMessage) obj;
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        // Map equality compares each value with equals, so byte[] values match only when they are
        // the same array.
        if (!Objects.equals(this.fieldsByName, other.fieldsByName)) {
            return false;
        }
        return true;
    }

    // -------------------
    // Support

    /**
     * Creates a codec factory that supports the specified templates.
     *
     * @param templates the templates
     * @return the codec factory
     */
    public static FastCodecFactory createFastCodecFactory(Templates templates) {
        // The app types are built from the templates first; the templates and type accessor are
        // then set on the same factory by chained calls.
        return new FastCodecFactory(GenericMessage.createAppTypes(templates))
                .setTemplates(templates)
                .setTypeAccessor(TYPE_ACCESSOR);
    }

    /**
     * Creates a list of application types for the specified templates.
     *
     * @param templates the templates
     * @return the applications types
     */
    public static Collection<AppType> createAppTypes(Templates templates) {
        return createAppTypes(templates.getTemplates());
    }

    /**
     * Creates a list of application types for the specified templates.
     *
     * @param templates the templates
     * @return the applications types
     */
    public static Collection<AppType> createAppTypes(Collection<Template> templates) {
        // Lookup for static template references; if two templates share a name, the later one
        // wins.
        Map<String, Template> templatesByName = new HashMap<>();
        templates.forEach(t -> templatesByName.put(t.getName(), t));

        // Shared by every conversion below: nested group and sequence types are added during the
        // stream at 214, before any top-level type, so they come first in iteration order.
        Map<String, AppType> apptypeByName = new LinkedHashMap<>();
        List<AppType> apptypes = templates.stream()
                .map((t) -> templateToAppType(t, templatesByName, apptypeByName))
                .collect(Collectors.toList());
        // A plain put, not union: a template type whose name matches an already registered nested
        // type replaces it in place.
        apptypes.forEach((a) -> apptypeByName.put(a.getName(), a));

        // Values view of the linked map, in first-registration order.
        return apptypeByName.values();
    }

    private static String firstNonNull(String a, String b) {
        // Returns a if it is non-null, otherwise b, which may itself be null.
        return (a != null) ? a : b;
    }

    private static AppType templateToAppType(Template t, Map<String, Template> ts, Map<String, AppType> apptypeByName) {
        // The template's type reference wins over its name; the chosen name serves as both the app
        // type's name and its type.
        String apptypeName = firstNonNull(t.getTypeRef(), t.getName());
        return new AppType(t.getID(), apptypeName, apptypeName, new GenericMessageFactory(apptypeName), templateFieldsToAppFields(t.getFields(), ts, apptypeByName));
    }

    private static List<AppField> templateFieldsToAppFields(List<TemplateField> fs, Map<String, Template> ts, Map<String, AppType> apptypeByName) {
        return fs.stream()
                .map((sf) -> templateFieldToAppFields(sf, ts, apptypeByName))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private static <V> List<AppField> templateFieldToAppFields(TemplateField f, Map<String, Template> ts, Map<String, AppType> apptypeByName) {
        // Getter and setter are keyed only by field name, so fields built from the same name in
        // different places compare equal when their other parts match, which lets union accept
        // them.
        FieldGetter fieldGetter = new GenericMessageFieldGetter<>(f.getName());
        FieldSetter fieldSetter = new GenericMessageFieldSetter<>(f.getName());

        // Left null for every scalar and sequence field, meaning no restriction on optional; only
        // the group branches pass the template's flag.
        Boolean optional = null;

        switch (f.getType()) {
            case GROUP: {
                TemplateField.Group grp = (TemplateField.Group) f;
                // A group holding only a dynamic template reference is bound to the field itself.
                if (isDynamicRefOnly(grp.getFields())) {
                    // No type is created; the group field carries a null type reference.
                    return Collections.singletonList(new AppField.Group(f.getID(), f.getName(), f.isOptional(), fieldGetter, fieldSetter, null));
                }
                // The group's own type reference, or else the field name, becomes the nested
                // type's name.
                String apptypeName = firstNonNull(grp.getTypeRef(), f.getName());
                // The nested type has no ID; converting its fields may register further nested
                // types first.
                AppType groupAppType = new AppType(null, apptypeName, apptypeName, new GenericMessageFactory(apptypeName), templateFieldsToAppFields(grp.getFields(), ts, apptypeByName));
                // Merges with any type already registered under this name; union throws if the two
                // types have different fields under the same name.
                apptypeByName.compute(groupAppType.getName(), (prevAppTypeName, prevAppType) -> union(prevAppType, groupAppType));
                return Collections.singletonList(new AppField.Group(f.getID(), f.getName(), f.isOptional(), fieldGetter, fieldSetter, apptypeName));
            }

            case SEQUENCE: {
                TemplateField.Sequence seq = (TemplateField.Sequence) f;
                if (isDynamicRefOnly(seq.getFields())) {
                    // Element type REFERENCE with a null type reference, a pairing the Sequence
                    // constructor accepts.
                    return Collections.singletonList(new AppField.Sequence(f.getID(), f.getName(), optional, fieldGetter, fieldSetter, AppField.Type.REFERENCE, null));
                }
                // A static template reference among the elements can expand to several fields
                // here.
                List<AppField> appFields = templateFieldsToAppFields(seq.getFields(), ts, apptypeByName);
                // With exactly one element field the sequence holds that field's type directly and
                // no nested type is registered; zero or several fields go on to build a type.
                if (appFields.size() == 1) {
                    return Collections.singletonList(new AppField.Sequence(f.getID(), f.getName(), optional, fieldGetter, fieldSetter, appFields.get(0).getType(), null));
                }
                // Without a type reference, one trailing "s" after at least one character is
                // dropped: "Legs" gives "Leg", while "Data" and "s" stay unchanged.
                String apptypeName = firstNonNull(seq.getTypeRef(), f.getName().replaceFirst("(.)s$", "$1"));
                AppType groupAppType = new AppType(null, apptypeName, apptypeName, new GenericMessageFactory(apptypeName), appFields);
                apptypeByName.compute(groupAppType.getName(), (prevAppTypeName, prevAppType) -> union(prevAppType, groupAppType));
                // The sequence's elements are groups of the type just registered.
                return Collections.singletonList(new AppField.Sequence(f.getID(), f.getName(), optional, fieldGetter, fieldSetter, AppField.Type.GROUP, apptypeName));
            }

            case TEMPLATE_REF: {
                TemplateField.TemplateRef ref = (TemplateField.TemplateRef) f;
                if (ref.getTemplateRef() != null) {
                    Template t = ts.get(ref.getTemplateRef());
                    if (t == null) {
                        // Unknown names abort the whole createAppTypes call.
                        throw new IllegalArgumentException("Unknown template reference: " + ref.getTemplateRef());
                    }
                    // A static reference is inlined: the referenced template's fields become plain
                    // fields of the enclosing type.
                    return templateFieldsToAppFields(t.getFields(), ts, apptypeByName);
                }
                // A dynamic reference elsewhere is bound to no app field.
                return Collections.emptyList();
            }

            // Each scalar template type maps to its AppField counterpart, sharing the name-keyed
            // getter and setter.
            case INT32:
                return Collections.singletonList(new AppField.Int32(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            case UINT32:
                return Collections.singletonList(new AppField.UInt32(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            case INT64:
                return Collections.singletonList(new AppField.Int64(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            case UINT64:
                return Collections.singletonList(new AppField.UInt64(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            case DECIMAL:
                return Collections.singletonList(new AppField.Decimal(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            case STRING_ASCII:
                return Collections.singletonList(new AppField.StringAscii(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            case STRING_UNICODE:
                return Collections.singletonList(new AppField.StringUnicode(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            case BYTE_VECTOR:
                return Collections.singletonList(new AppField.ByteVector(f.getID(), f.getName(), optional, fieldGetter, fieldSetter));

            default:
                // Any other field type is silently dropped from the enclosing type.
                return Collections.emptyList();
        }

    }

    private static boolean isDynamicRefOnly(List<TemplateField> fs) {
        // True only for a list of exactly one TEMPLATE_REF with no template name; an empty list
        // gives false.
        return fs.size() == 1 && fs.get(0).getType() == TemplateField.Type.TEMPLATE_REF
                && ((TemplateField.TemplateRef) fs.get(0)).getTemplateRef() == null;
    }

    private static AppType union(AppType at1, AppType at2) {
        // A null side means nothing is registered yet, and an equal pair needs no merge.
        if (at1 == null) {
            return at2;
        } else if (at2 == null || at1.equals(at2)) {
            return at1;
        }
        if (!at1.getName().equals(at2.getName())) {
            throw new IllegalArgumentException("Different names");
        }
        if (!at1.getType().equals(at2.getType())) {
            throw new IllegalArgumentException("Different types");
        }

        // at1's fields come first in their order; at2's fields are then checked or appended, e.g.
        // [a, b] merged with [b, c] where both b's are equal gives [a, b, c].
        Map<String, AppField> fieldsByName = new LinkedHashMap<>();
        at1.getFields().forEach((f1) -> fieldsByName.put(f1.getName(), f1));
        at2.getFields().forEach((f2) -> fieldsByName.compute(f2.getName(), (fname, f1) -> {
            // A field name present on both sides must hold equal fields; otherwise the merge
            // throws.
            if (f1 == null || f1.equals(f2)) {
                // only one or they are equal
                return f2;
            } else {
                throw new IllegalArgumentException("Found different fields for same name: " + fname + " in " + at1.getName());
            }
        }));
        // The ID and factory of at1 are kept in the merged type.
        return new AppType(at1.getID(), at1.getName(), at1.getType(), at1.getFactory(), fieldsByName.values());
    }

    // -------------------
    // Helper objects

    private static class GenericMessageFactory implements ObjectFactory<GenericMessage> {
        private final String type;

        GenericMessageFactory(String type) {
            this.type = type;
        }

        @Override
        public GenericMessage newInstance() {
            // A fresh, empty message of the stored type on each call.
            return new GenericMessage(type);
        }

        @Override
        public int hashCode() {
            return type.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final GenericMessageFactory other = (GenericMessageFactory) obj;
            // Equality by type name only, so factories created separately for the same name
            // compare equal.
            return Objects.equals(this.type, other.type);
        }

        @Override
        public String toString() {
            return "GenericMessageFactory [" + type + ']';
        }
    }

    private static class GenericMessageFieldGetter<V> implements FieldGetter<GenericMessage, V> {
        private final String fieldName;

        GenericMessageFieldGetter(String fieldName) {
            this.fieldName = fieldName;
        }

        @SuppressWarnings("unchecked")
        @Override
        public V getField(GenericMessage obj) {
            // The cast is unchecked; a value of the wrong class surfaces as a ClassCastException
            // where the caller uses it as V.
            return (V) obj.get(fieldName);
        }

        @Override
        public int hashCode() {
            return fieldName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final GenericMessageFieldGetter<?> other = (GenericMessageFieldGetter<?>) obj;
            // Equal when the field names match, so getters built in separate places for one name
            // compare equal.
            return Objects.equals(this.fieldName, other.fieldName);
        }

        @Override
        public String toString() {
            return "GenericMessageFieldGetter [" + fieldName + ']';
        }
    }

    private static class GenericMessageFieldSetter<V> implements FieldSetter<GenericMessage, V> {
        private final String fieldName;

        GenericMessageFieldSetter(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public void setField(GenericMessage obj, V value) {
            // Stores through set, replacing any earlier value of the field.
            obj.set(fieldName, value);
        }

        @Override
        public int hashCode() {
            return fieldName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final GenericMessageFieldSetter<?> other = (GenericMessageFieldSetter<?>) obj;
            // Equal when the field names match, as with the getter.
            return Objects.equals(this.fieldName, other.fieldName);
        }

        @Override
        public String toString() {
            return "GenericMessageFieldSetter [" + fieldName + ']';
        }
    }
}
