/*
 * Serialises an object to JSON by finding its AppType through the type accessor and the
 * repository, then writing a "$type" member followed by one member per field in field order. Each
 * value is formatted by its field type: numbers as text, strings escaped, byte arrays as unpadded
 * Base64, groups and references as nested objects found through the same lookup, and sequences as
 * arrays of their element type. The two flags are instance state read on every write, and output
 * is appended to a StringBuilder supplied by the caller.
 */
package se.fennevik.fast.application.json;

import static java.lang.Math.abs;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.application.AppTypeRepository;
import se.fennevik.fast.application.AppTypeTypeAccessor;

/**
 * Writes an application model object instance to JSON.
 */
public class AppTypeJsonWriter {

    /**
     * In plain mode, decimals whose scale has an absolute value of 20 or more still use toString.
     * For example, 1E+25 has scale -25, so it stays "1E+25" instead of 26 digits.
     */
    private static final int MAX_PLAIN_DECIMALS = 20;

    private final AppTypeRepository apptypeRepo;
    private final AppTypeTypeAccessor typeAccessor;
    private boolean writeNull = false;
    private boolean writePlainDecimals = false;
    /**
     * Drops '=' padding, so a single byte encodes as two characters instead of four.
     */
    Base64.Encoder base64 = Base64.getEncoder().withoutPadding();

    public AppTypeJsonWriter(AppTypeRepository apptypeRepo,
                             AppTypeTypeAccessor typeAccessor) {
        this.apptypeRepo = Objects.requireNonNull(apptypeRepo);
        this.typeAccessor = Objects.requireNonNull(typeAccessor);
    }

    public void setWriteNull(boolean b) {
        this.writeNull = b;
    }

    public void setWritePlainDecimals(boolean b) {
        this.writePlainDecimals = b;
    }

    public StringBuilder writeObject(Object obj, StringBuilder appendTo) {
        Object type = typeAccessor.getType(obj);
        AppType apptype = apptypeRepo.getByType(type);
        // Nothing has been appended yet for this object. A nested value of unknown type still
        // throws after its parent's earlier members are already in appendTo.
        if (apptype == null) {
            throw new IllegalArgumentException("Unknown apptype");
        }

        // Example: type Order with qty=5 and a null note, with writeNull off, gives
        // {"$type":"Order", "qty":5}.
        appendTo.append("{\"$type\":");
        writeStringValue(apptype.getName(), appendTo);
        for (AppField field: apptype.getFields()) {
            Object value = field.getFieldGetter().getField(obj);
            if (value == null && !writeNull) {
                continue;
            }
            appendTo.append(", ");
            writeStringValue(field.getName(), appendTo).append(":");
            // value is null here only when writeNull is set.
            if (value != null) {
                writeFieldValue(field, value, appendTo);
            } else {
                appendTo.append("null");
            }
        }
        appendTo.append("}");
        return appendTo;
    }

    private void writeFieldValue(AppField field, Object value, StringBuilder appendTo) {
        if (field.getType() == AppField.Type.SEQUENCE) {
            // pass the element type
            AppField.Sequence sequence = (AppField.Sequence)field;
            writeValue(AppField.Type.SEQUENCE, sequence.getElementType(),
                      value, appendTo);
        } else {
            writeValue(field.getType(), null, value, appendTo);
        }
    }

    private void writeValue(
            AppField.Type type, AppField.Type elementType,
            Object value,
            StringBuilder appendTo)
    {
        switch (type) {
        case INT32:
        case INT64:
            // Appending the boxed value writes its signed decimal text.
            appendTo.append(value);
            break;
        case UINT32:
            // The stored bits are read as unsigned: Integer -1 prints as 4294967295, and Long -1
            // as 18446744073709551615.
            appendTo.append(Integer.toUnsignedString((Integer) value));
            break;
        case UINT64:
            appendTo.append(Long.toUnsignedString((Long) value));
            break;
        case DECIMAL:
            writeDecimalValue((BigDecimal) value, appendTo);
            break;
        case STRING_ASCII:
        case STRING_UNICODE:
            writeStringValue((String)value, appendTo);
            break;
        case BYTE_VECTOR:
            writeBinaryValue((byte[])value, appendTo);
            break;
        case GROUP:
        case REFERENCE:
            // The nested object's type comes from the value's own type via the accessor, and it
            // gets its own "$type" member.
            writeObject(value, appendTo);
            break;
        case SEQUENCE:
            writeSequenceValue(elementType, (List<Object>)value, appendTo);
            break;
        default:
            throw new RuntimeException("Unhandled case: " + type);
        }
    }

    private void writeDecimalValue(BigDecimal value, StringBuilder appendTo) {
        if (writePlainDecimals && value != null &&
            abs(value.scale()) < MAX_PLAIN_DECIMALS)
        {
            // Avoids exponent notation: 0.0000001 has scale 7 and prints as "0.0000001" rather
            // than "1E-7".
            appendTo.append(value.toPlainString());
        } else {
            appendTo.append(value);
        }
    }

    private static StringBuilder writeStringValue(String s, StringBuilder appendTo) {
        appendTo.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // The listed characters get their short escapes and other control characters a hex
            // escape; every other character is copied unchanged.
            switch (ch) {
            case '"':
                appendTo.append("\\\"");
                continue;
            case '\\':
                appendTo.append("\\\\");
                continue;
            case '\b':
                appendTo.append("\\b");
                continue;
            case '\f':
                appendTo.append("\\f");
                continue;
            case '\n':
                appendTo.append("\\n");
                continue;
            case '\r':
                appendTo.append("\\r");
                continue;
            case '\t':
                appendTo.append("\\t");
                continue;
            default:
                if (ch < 0x20) {
                    appendTo.append(String.format("\\u%04x", (int) ch));
                    continue;
                }
            }
            appendTo.append(ch);
        }
        return appendTo.append('"');
    }

    private void writeBinaryValue(byte[] b, StringBuilder appendTo) {
        appendTo.append('"').append(base64.encodeToString(b)).append('"');
    }

    private void writeSequenceValue(
            AppField.Type elementType, List<Object> values,
            StringBuilder appendTo)
    {
        appendTo.append("[");
        boolean comma = false;
        // Elements are separated by ", ", with no separator before the first. An empty list gives
        // "[]".
        for (Object value: values) {
            if (comma) appendTo.append(", ");
            // Each element is written with the sequence's element type, and no element type is
            // passed further down.
            writeValue(elementType, null, value, appendTo);
            comma = true;
        }
        appendTo.append("]");
    }
}
