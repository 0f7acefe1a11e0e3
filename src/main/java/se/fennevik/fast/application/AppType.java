/*
 * Describes an application object type: a required name, an optional id, an opaque type key, a
 * factory for new instances, and fields indexed both by id and by name. The constructor registers
 * the given fields in iteration order and rejects duplicate ids or names. The name-keyed map keeps
 * that order, and the order drives getFields, toTemplate (which turns each field into the matching
 * TemplateField) and shallowCopyObject (which moves each field value from one object to another
 * through the field's getter and setter). Equality and hashing cover all of this state, including
 * the fields.
 */
package se.fennevik.fast.application;

import static java.lang.Boolean.TRUE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import se.fennevik.fast.ObjectFactory;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.TemplateField;

/**
 * An application type.  Not exactly the same as a {@link Template} as it
 * references the java type generically as an {@code Object}.  On the other hand,
 * an {@code AppType} specifies the mapping to java fields while a {@link Template}
 * is FIX protocol specific.
 */
public class AppType {

    /**
     * May be null. The other constructor arguments are checked with requireNonNull, so a null
     * there fails with NullPointerException before any field is added.
     */
    private final String                 id; // optional
    private final String                 name;
    private final Object                 type;
    private final ObjectFactory<?>       factory;
    /**
     * Holds only fields whose id is non-null, so it can be smaller than fieldByName. fieldByName
     * is a LinkedHashMap, so it iterates in the order the fields were passed in.
     */
    private final Map<String, AppField>  fieldById   = new HashMap<>();
    private final Map<String, AppField>  fieldByName = new LinkedHashMap<>();

    public AppType(
        String id, String name,
        Object type, ObjectFactory<?> factory, Collection<AppField> fields)
    {
        this.id = id;
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
        this.factory = Objects.requireNonNull(factory);

        // The first duplicate throws IllegalArgumentException out of the constructor, so no
        // AppType is produced. A null collection fails here with NullPointerException.
        fields.forEach(this::addField);
    }

    private void addField(AppField field) {
        String fieldId = field.getID();
        String fieldName = field.getName();  // must not be null
        // Both duplicate checks run before either map is written, so a rejected field changes
        // neither map. Fields without an id never clash on id: two id-less fields are accepted as
        // long as their names differ.
        if (fieldId != null && fieldById.containsKey(fieldId)) {
            throw new IllegalArgumentException("Duplicate field id: " + fieldId);
        }
        if (fieldByName.containsKey(fieldName)) {
            throw new IllegalArgumentException("Duplicate field name: " + fieldName);
        }

        if (fieldId != null) // optional
            fieldById.put(fieldId, field);
        fieldByName.put(fieldName, field);
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    // FIXME: Hide from callers
    public <T> ObjectFactory<T> getFactory() {
        // Unchecked cast. The caller's T is not verified against what the factory creates, so a
        // wrong T shows up only as a ClassCastException where the created object is used.
        return (ObjectFactory<T>)factory;
    }

    /**
     * The underlying Java class; throws {@link ClassCastException}
     * if type is not a Java class.
     */
    @Deprecated
    public Class<?> getJavaClass() {
        return (Class<?>)type;
    }

    public Object getType() {
        return type;
    }

    public Collection<AppField> getFields() {
        // A view backed by the map. Fields are added only during construction, so its contents
        // stay fixed afterwards.
        return fieldByName.values(); // keep field order
    }

    public AppField getFieldById(String id) {
        // Returns null for an unknown id, and also for any field that was registered without an
        // id.
        return fieldById.get(id);
    }

    public AppField getFieldByName(String name) {
        return fieldByName.get(name);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("AppType[");
        str.append("id=").append(id);
        str.append(",name=").append(name);
        str.append(",type=").append(type);
        str.append(",factory=").append(factory);
        str.append("fields=[");
        boolean first = true;
        // Fields are joined by commas in declaration order; with fields a and b this yields
        // "fields=[a,b]", each element being that field's toString.
        for (AppField field : getFields()) {
            if (first) first = false; else str.append(",");
            str.append(field);
        }
        str.append("]");
        str.append("]");
        return str.toString();
    }

    @Override
    public int hashCode() {
        // Mixes the same five components that equals compares, each step being 89 * hash +
        // component hash. A null id contributes 0.
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.id);
        hash = 89 * hash + Objects.hashCode(this.name);
        hash = 89 * hash + Objects.hashCode(this.type);
        hash = 89 * hash + Objects.hashCode(this.factory);
        hash = 89 * hash + Objects.hashCode(this.fieldByName);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final AppType other = (AppType)obj;
        // fieldByName is compared with Map equality, which ignores iteration order. The same
        // fields declared in a different order therefore compare equal, even though toTemplate
        // would list them in a different order.
        return  Objects.equals(id, other.id) &&
                Objects.equals(name, other.name) &&
                Objects.equals(type, other.type) &&
                Objects.equals(factory, other.factory) &&
                Objects.equals(fieldByName, other.fieldByName);
    }

    public Template toTemplate() {
        // Presized to the field count. Fields are converted in declaration order, so template
        // field order matches getFields.
        List<TemplateField> fields = new ArrayList<>(fieldByName.size());
        for (AppField appField: fieldByName.values()) {
            fields.add(toField(appField));
        }
        return new Template(
            id, name, fields, null, name, true);
    }

    private static TemplateField toField(AppField appField) {
        // Each scalar type maps to the TemplateField class of the same kind. The optional flag is
        // true only when getOptional() returns Boolean.TRUE, so a null flag yields a mandatory
        // field.
        switch (appField.getType()) {
        case INT32:
            return new TemplateField.Int32(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case UINT32:
            return new TemplateField.UInt32(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case INT64:
            return new TemplateField.Int64(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case UINT64:
            return new TemplateField.UInt64(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case DECIMAL:
            return new TemplateField.Decimal(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case STRING_ASCII:
            return new TemplateField.StringAscii(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case STRING_UNICODE:
            return new TemplateField.StringUnicode(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case BYTE_VECTOR:
            return new TemplateField.ByteVector(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                null);
        case SEQUENCE: {
            // Assumes any field reporting SEQUENCE is an AppField.Sequence; otherwise this throws
            // ClassCastException. Elements are described only by a TemplateRef to the referenced
            // type.
            AppField.Sequence appSeq = (AppField.Sequence) appField;
            TemplateField elemField = new TemplateField.TemplateRef(appSeq.getTypeRef());
            return new TemplateField.Sequence(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                elemField,
                null, null, null, null);
        }
        case GROUP: {
            AppField.Group appGrp = (AppField.Group) appField;
            // A group becomes a one-element field list holding a TemplateRef, so the group's
            // contents come from the referenced template.
            List<TemplateField> fields = new ArrayList<>(1);
            fields.add(new TemplateField.TemplateRef(appGrp.getTypeRef()));
            return new TemplateField.Group(
                appField.getID(), appField.getName(),
                TRUE.equals(appField.getOptional()),
                fields,
                null, null);
        }
        // Any type without a case, such as REFERENCE, ends here and aborts the whole toTemplate
        // call.
        default: throw new RuntimeException("Unhandled case: " + appField.getType());
        }
    }

    /**
     * @param src Must be a {@link #type}.
     * @param dst May be {@code null}, otherwise must be a {@link #type}
     * @return The object to which the values were copied each
     * field of which was set with {@code AppField.getFieldSetter().setField(dst, _)}.
     */
    public Object shallowCopyObject(Object src, Object dst) {
        // The class checks apply only when the type key is a Java Class; other keys leave src and
        // dst unchecked. isAssignableFrom also accepts subclasses, and a null src fails with
        // NullPointerException at getClass().
        if (type instanceof Class<?>) {
            Class<?> javaClass = (Class<?>)type;
            if (!javaClass.isAssignableFrom(src.getClass())) {
                throw new ClassCastException(
                    "Expected " + javaClass.getName() +
                    ", got " + src.getClass().getName());
            }
            if (dst != null && !javaClass.isAssignableFrom(dst.getClass())) {
                throw new ClassCastException(
                    "Expected " + javaClass.getName() +
                    ", got " + dst.getClass().getName());
            }
        }

        if (dst == null) {
            // When no target is given, a fresh factory instance receives the values. Callers must
            // therefore use the returned object rather than their dst argument.
            dst = factory.newInstance();
        }

        // Each value goes from getter to setter with no copying done here, in declaration order.
        for (AppField appField: fieldByName.values()) {
            appField.getFieldSetter().setField(
                dst, appField.getFieldGetter().getField(src));
        }

        return dst;
    }

}
