/*
 * Describes one field of an application type: an optional ID, a name, a kind, a three-state
 * optional flag, and the getter and setter used to read and write its value on an application
 * object. Each nested subclass fixes the kind and, through its constructors, the value type its
 * getter and setter must handle. Group and Sequence add a referenced type name, and Sequence adds
 * an element type that is checked against that name when constructed. Getter and setter are stored
 * with wildcard types and returned through unchecked casts. Equality and hash include the
 * accessors, so two fields compare equal only when their accessors do.
 */
package se.fennevik.fast.application;

import java.math.BigDecimal;
import java.util.Objects;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.FieldGetter;
import se.fennevik.fast.FieldSetter;

/**
 * Application field.
 */
public abstract class AppField {
    /**
     * May be null; the constructor requires non-null name, type, getter and setter.
     */
    private final String id;
    private final String name;
    private final Type type;
    /**
     * Three states: TRUE explicitly optional, FALSE explicitly mandatory, null unrestricted.
     */
    private final Boolean optional;
    /**
     * Stored as wildcards; the element types are tied together only at construction.
     */
    private final FieldGetter<?, ?> fieldGetter;
    private final FieldSetter<?, ?> fieldSetter;

    /**
     * No subclass here has REFERENCE as its own kind; it appears only as a Sequence element type.
     */
    public enum Type {
        INT32,
        UINT32,
        INT64,
        UINT64,
        DECIMAL,
        STRING_ASCII,
        STRING_UNICODE,
        BYTE_VECTOR,
        SEQUENCE,
        GROUP,
        REFERENCE
    }

    /**
     * Private, so only the nested classes can extend AppField; the shared T and V make getter and
     * setter agree on object and value type.
     */
    private <T, V> AppField(Type type, String id, String name, Boolean optional, FieldGetter<T, V> fieldGetter, FieldSetter<T, V> fieldSetter) {
        this.id = id;
        // Objects.requireNonNull throws NullPointerException, so construction fails fast on a
        // missing name, type, getter or setter.
        this.name = Objects.requireNonNull(name);
        this.type = Objects.requireNonNull(type);
        this.optional = optional;
        this.fieldGetter = Objects.requireNonNull(fieldGetter);
        this.fieldSetter = Objects.requireNonNull(fieldSetter);
    }

    /**
     * Gets a field accessor that delegates to the field getter and setter.
     *
     * @param <T> the type
     * @param <V> the value type
     * @deprecated use {@link #getFieldGetter()} and {@link #getFieldSetter()}
     * @return the field accessor
     */
    @Deprecated
    public <T, V> FieldAccessor<T, V> getFieldAccessor() {
        // The returned accessor looks up the stored getter or setter on every call.
        return new FieldAccessor<T, V>() {
            @Override
            public V getField(T obj) {
                return AppField.this.<T, V>getFieldGetter().getField(obj);
            }

            @Override
            public void setField(T obj, V value) {
                AppField.this.<T, V>getFieldSetter().setField(obj, value);
            }
        };
    }

    /**
     * Gets the field value getter.
     *
     * @param <T> the type
     * @param <V> the value type
     * @return the field getter
     */
    @SuppressWarnings("unchecked")
    public <T, V> FieldGetter<T, V> getFieldGetter() {
        // The cast is unchecked; nothing here verifies that T and V match the stored getter.
        return (FieldGetter<T, V>) fieldGetter;
    }

    /**
     * Gets the field value setter.
     *
     * @param <T> the type
     * @param <V> the value type
     * @return the field setter
     */
    @SuppressWarnings("unchecked")
    public <T, V> FieldSetter<T, V> getFieldSetter() {
        // Also unchecked, like the getter.
        return (FieldSetter<T, V>) fieldSetter;
    }

    /**
     * Indicates if this field is an optional field. If <i>null</i> the field has no restrictions on optional.
     *
     * @return <i>true</i> if explicitly optional, <i>false</i> if explicitly mandatory and <i>null</i> if unrestricted.
     */
    public Boolean getOptional() {
        return optional;
    }

    /**
     * The ID of this field if any.
     *
     * @return the ID or null if none exists
     */
    public String getID() {
        return id;
    }

    /**
     * The name of this field.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the type of the field.
     *
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Gets the type name of the field.
     *
     * @return the type name
     */
    public String getTypeName() {
        // The enum constant name, e.g. "INT32"; most subclasses override this with a mixed-case
        // name, but ByteVector does not, so its type name is "BYTE_VECTOR".
        return type.name();
    }

    /**
     * Validates that the provided optional flag is allowed for this field. It is valid if this field has no restriction on
     * optional, or if the flag matches the explicit optional setting of this field.
     *
     * @param optional the optional flag to validate
     * @return <i>true</i> when valid, <i>false</i> if not valid
     */
    public boolean validateOptional(boolean optional) {
        // The stored Boolean unboxes only when non-null; null accepts both flags, while TRUE
        // rejects false and FALSE rejects true.
        return (this.optional == null) || (this.optional == optional);
    }

    /**
     * Application field type for signed integer of 4 bytes length.
     */
    public static class Int32 extends AppField {

        public <T> Int32(String id, String name, Boolean optional, FieldAccessor<T, Integer> fieldAccessor) {
            // The same accessor object serves as both getter and setter.
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> Int32(String id, String name, Boolean optional, FieldGetter<T, Integer> fieldGetter, FieldSetter<T, Integer> fieldSetter) {
            // Each scalar subclass passes its own fixed kind, so callers cannot supply a
            // mismatched one.
            super(Type.INT32, id, name, optional, fieldGetter, fieldSetter);
        }

        @Override
        public String getTypeName() {
            return "Int32";
        }
    }

    /**
     * Application field type for unsigned integer of 4 bytes length.
     */
    public static class UInt32 extends AppField {

        @Deprecated
        public <T> UInt32(String id, String name, Boolean optional, FieldAccessor<T, Integer> fieldAccessor) {
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> UInt32(String id, String name, Boolean optional, FieldGetter<T, Integer> fieldGetter, FieldSetter<T, Integer> fieldSetter) {
            super(Type.UINT32, id, name, optional, fieldGetter, fieldSetter);
        }

        @Override
        public String getTypeName() {
            return "UInt32";
        }
    }

    /**
     * Application field type for signed integer of 8 bytes length.
     */
    public static class Int64 extends AppField {

        @Deprecated
        public <T> Int64(String id, String name, Boolean optional, FieldAccessor<T, Long> fieldAccessor) {
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> Int64(String id, String name, Boolean optional, FieldGetter<T, Long> fieldGetter, FieldSetter<T, Long> fieldSetter) {
            super(Type.INT64, id, name, optional, fieldGetter, fieldSetter);
        }

        @Override
        public String getTypeName() {
            return "Int64";
        }
    }

    /**
     * Application field type for unsigned integer of 8 bytes length.
     */
    public static class UInt64 extends AppField {

        @Deprecated
        public <T> UInt64(String id, String name, Boolean optional, FieldAccessor<T, Long> fieldAccessor) {
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> UInt64(String id, String name, Boolean optional, FieldGetter<T, Long> fieldGetter, FieldSetter<T, Long> fieldSetter) {
            super(Type.UINT64, id, name, optional, fieldGetter, fieldSetter);
        }

        @Override
        public String getTypeName() {
            return "UInt64";
        }
    }

    /**
     * Application field type for floating decimal number.
     */
    public static class Decimal extends AppField {

        @Deprecated
        public <T> Decimal(String id, String name, Boolean optional, FieldAccessor<T, BigDecimal> fieldAccessor) {
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> Decimal(String id, String name, Boolean optional, FieldGetter<T, BigDecimal> fieldGetter, FieldSetter<T, BigDecimal> fieldSetter) {
            super(Type.DECIMAL, id, name, optional, fieldGetter, fieldSetter);
        }

        @Override
        public String getTypeName() {
            return "Decimal";
        }
    }

    /**
     * Application field type for ASCII string.
     */
    public static class StringAscii extends AppField {

        @Deprecated
        public <T> StringAscii(String id, String name, Boolean optional, FieldAccessor<T, String> fieldAccessor) {
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> StringAscii(String id, String name, Boolean optional, FieldGetter<T, String> fieldGetter, FieldSetter<T, String> fieldSetter) {
            super(Type.STRING_ASCII, id, name, optional, fieldGetter, fieldSetter);
        }

        @Override
        public String getTypeName() {
            return "StringAscii";
        }
    }

    /**
     * Application field type for unicode string.
     */
    public static class StringUnicode extends AppField {

        @Deprecated
        public <T> StringUnicode(String id, String name, Boolean optional, FieldAccessor<T, String> fieldAccessor) {
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> StringUnicode(String id, String name, Boolean optional, FieldGetter<T, String> fieldGetter, FieldSetter<T, String> fieldSetter) {
            super(Type.STRING_UNICODE, id, name, optional, fieldGetter, fieldSetter);
        }

        @Override
        public String getTypeName() {
            return "StringUnicode";
        }
    }

    /**
     * Application field type for byte vector.
     */
    public static class ByteVector extends AppField {

        @Deprecated
        public <T> ByteVector(String id, String name, Boolean optional, FieldAccessor<T, byte[]> fieldAccessor) {
            this(id, name, optional, fieldAccessor, fieldAccessor);
        }

        public <T> ByteVector(String id, String name, Boolean optional, FieldGetter<T, byte[]> fieldGetter, FieldSetter<T, byte[]> fieldSetter) {
            super(Type.BYTE_VECTOR, id, name, optional, fieldGetter, fieldSetter);
        }
    }

    /**
     * Application field type for group.
     */
    public static class Group extends AppField {
        /**
         * May be null; GenericMessage builds groups with no type reference for a lone dynamic
         * template reference.
         */
        private final String typeRef;

        @Deprecated
        public <T, V> Group(String id, String name, Boolean optional, FieldAccessor<T, V> fieldAccessor, String typeRef) {
            this(id, name, optional, fieldAccessor, fieldAccessor, typeRef);
        }

        public <T, V> Group(String id, String name, Boolean optional, FieldGetter<T, V> fieldGetter, FieldSetter<T, V> fieldSetter, String typeRef) {
            super(Type.GROUP, id, name, optional, fieldGetter, fieldSetter);
            // Stored unchecked, unlike Sequence's type reference.
            this.typeRef = typeRef;
        }

        public String getTypeRef() {
            return typeRef;
        }

        @Override
        public String getTypeName() {
            return "Group";
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("AppField.").append(getTypeName()).append("[");
            str.append("id=").append(getID());
            str.append(",name=").append(getName());
            str.append(",optional=").append(getOptional());
            str.append(",fieldGetter=").append(getFieldGetter());
            str.append(",fieldSetter=").append(getFieldSetter());
            str.append(",typeRef=").append(typeRef);
            str.append("]");
            return str.toString();
        }

        @Override
        public int hashCode() {
            // Adds the type reference to the base hash, matching the extra check in equals.
            return super.hashCode() * 89 + Objects.hashCode(typeRef);
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }
            // super.equals has already required the exact same class, so this cast cannot fail.
            Group other = (Group) obj;
            return Objects.equals(typeRef, other.typeRef);
        }
    }

    /**
     * Application field type for sequence.
     */
    public static class Sequence extends AppField {
        /**
         * Name of the element type; its presence is tied to elementType by the checks below.
         */
        private final String typeRef;
        /**
         * Kind of each element; may be null when only a type reference is given.
         */
        private final Type elementType;

        @Deprecated
        public <T, V> Sequence(String id, String name, Boolean optional, FieldAccessor<T, V> fieldAccessor, Type elementType, String typeRef) {
            this(id, name, optional, fieldAccessor, fieldAccessor, elementType, typeRef);
        }

        public <T, V> Sequence(String id, String name, Boolean optional, FieldGetter<T, V> fieldGetter, FieldSetter<T, V> fieldSetter, Type elementType, String typeRef) {
            super(Type.SEQUENCE, id, name, optional, fieldGetter, fieldSetter);

            // A null element type needs a type reference, e.g. elementType null with typeRef null
            // throws NullPointerException("typeRef").
            if (elementType == null) {
                if (typeRef == null) {
                    throw new NullPointerException("typeRef");
                }
            } else {
                switch (elementType) {
                    // Group elements need a named type to instantiate.
                    case GROUP:
                        if (typeRef == null) {
                            throw new NullPointerException("typeRef");
                        }
                        break;
                    case INT32:
                    case UINT32:
                    case INT64:
                    case UINT64:
                    case DECIMAL:
                    case STRING_ASCII:
                    case STRING_UNICODE:
                    case BYTE_VECTOR:
                    // Scalar and nested-sequence elements must not name a type; passing INT32 with
                    // a type reference throws IllegalArgumentException.
                    case SEQUENCE:
                        if (typeRef != null) {
                            throw new IllegalArgumentException("Invalid elementType (" + elementType + ") and typeRef (" + typeRef + ") combination");
                        }
                        break;
                }
            }

            this.typeRef = typeRef;
            this.elementType = elementType;
        }

        @Override
        public String getTypeName() {
            return "Sequence";
        }

        public String getTypeRef() {
            return typeRef;
        }

        public Type getElementType() {
            return elementType;
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("AppField.").append(getTypeName()).append("[");
            str.append("id=").append(getID());
            str.append(",name=").append(getName());
            str.append(",optional=").append(getOptional());
            str.append(",fieldGetter=").append(getFieldGetter());
            str.append(",fieldSetter=").append(getFieldSetter());
            str.append(",typeRef=").append(typeRef);
            str.append(",elementType=").append(elementType);
            str.append("]");
            return str.toString();
        }

        @Override
        public int hashCode() {
            // Adds the type reference and element type to the base hash, matching the extra checks
            // in equals.
            return super.hashCode() * 89 + Objects.hashCode(typeRef) + Objects.hashCode(elementType);
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }
            Sequence other = (Sequence) obj;
            // Enum constants are singletons, so == compares element types exactly, including both
            // null.
            return Objects.equals(typeRef, other.typeRef) && elementType == other.elementType;
        }
    }

    @Override
    public String toString() {
        // Overridden by Group and Sequence to add their extra parts; scalar subclasses print only
        // these base parts.
        StringBuilder str = new StringBuilder();
        str.append("AppField.").append(getTypeName()).append("[");
        str.append("id=").append(id);
        str.append(",name=").append(name);
        str.append(",optional=").append(optional);
        str.append(",fieldGetter=").append(fieldGetter);
        str.append(",fieldSetter=").append(fieldSetter);
        str.append("]");
        return str.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an Int32 and a UInt32 with otherwise identical parts are unequal
        // even though their kinds would differ anyway.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AppField other = (AppField) obj;
        // The accessors take part, so fields differing only in getter or setter are unequal.
        return Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && type == other.type
                && Objects.equals(optional, other.optional)
                && Objects.equals(fieldGetter, other.fieldGetter)
                && Objects.equals(fieldSetter, other.fieldSetter);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Combines the same six parts that equals compares, keeping hash and equality consistent.
        hash = 59 * hash + Objects.hashCode(id);
        hash = 59 * hash + Objects.hashCode(name);
        hash = 59 * hash + Objects.hashCode(type);
        hash = 59 * hash + Objects.hashCode(optional);
        hash = 59 * hash + Objects.hashCode(fieldGetter);
        hash = 59 * hash + Objects.hashCode(fieldSetter);
        return hash;
    }
}
