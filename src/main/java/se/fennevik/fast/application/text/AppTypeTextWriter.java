package se.fennevik.fast.application.text;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.application.AppTypeRepository;
import se.fennevik.fast.application.AppTypeTypeAccessor;

public class AppTypeTextWriter {

    private static final int MAX_PLAIN_DECIMALS = 20;

    private final AppTypeRepository apptypeRepo;
    private final AppTypeTypeAccessor typeAccessor;
    private boolean writeNull = false;
    private boolean writePlainDecimals = false;

    public AppTypeTextWriter(AppTypeRepository apptypeRepo, AppTypeTypeAccessor typeAccessor) {
        this.apptypeRepo = Objects.requireNonNull(apptypeRepo);
        this.typeAccessor = Objects.requireNonNull(typeAccessor);
    }

    public void setWriteNull(boolean writeNull) {
        this.writeNull = writeNull;
    }

    public void setWritePlainDecimals(boolean writePlainDecimals) {
        this.writePlainDecimals = writePlainDecimals;
    }

    public StringBuilder writeObject(Object obj, StringBuilder appendTo) {
        Object type = typeAccessor.getType(obj);
        AppType apptype = apptypeRepo.getByType(type);
        if (apptype == null) {
            throw new IllegalArgumentException("Unknown apptype");
        }
        appendTo.append(apptype.getName()).append(" [");
        boolean comma = false;
        for (AppField field : apptype.getFields()) {
            Object value = field.getFieldGetter().getField(obj);
            if (value != null || writeNull) {
                if (comma) {
                    appendTo.append(", ");
                }
                appendTo.append(field.getName()).append("=");
                if (value != null) {
                    writeFieldValue(field, value, appendTo);
                } else {
                    appendTo.append("null");
                }
                comma = true;
            }
        }
        appendTo.append("]");
        return appendTo;
    }

    private void writeFieldValue(AppField field, Object value, StringBuilder appendTo) {
        if (field.getType() == AppField.Type.SEQUENCE) {
            AppField.Sequence sequence = (AppField.Sequence) field;
            writeValue(AppField.Type.SEQUENCE, sequence.getElementType(), value, appendTo);
        } else {
            writeValue(field.getType(), null, value, appendTo);
        }
    }

    private void writeValue(AppField.Type type, AppField.Type elementType, Object value, StringBuilder appendTo) {
        switch (type) {
        case INT32:
        case INT64:
            appendTo.append(value);
            break;
        case UINT32:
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
            writeStringValue((String) value, appendTo);
            break;
        case BYTE_VECTOR:
            writeBinaryValue((byte[]) value, appendTo);
            break;
        case GROUP:
        case REFERENCE:
            writeObject(value, appendTo);
            break;
        case SEQUENCE:
            writeSequenceValue(elementType, (List<Object>) value, appendTo);
            break;
        default:
            throw new RuntimeException("Unhandled case: " + type);
        }
    }

    private void writeDecimalValue(BigDecimal value, StringBuilder appendTo) {
        if (writePlainDecimals && value != null && Math.abs(value.scale()) < MAX_PLAIN_DECIMALS) {
            appendTo.append(value.toPlainString());
        } else {
            appendTo.append(value);
        }
    }

    private void writeStringValue(String s, StringBuilder appendTo) {
        appendTo.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '\u0000':
                appendTo.append("\\0");
                break;
            case '\b':
                appendTo.append("\\b");
                break;
            case '\t':
                appendTo.append("\\t");
                break;
            case '\n':
                appendTo.append("\\n");
                break;
            case '\f':
                appendTo.append("\\f");
                break;
            case '\r':
                appendTo.append("\\r");
                break;
            case '"':
                appendTo.append("\\\"");
                break;
            case '\\':
                appendTo.append("\\\\");
                break;
            default:
                appendTo.append(ch);
                break;
            }
        }
        appendTo.append('"');
    }

    private void writeBinaryValue(byte[] b, StringBuilder appendTo) {
        for (byte value : b) {
            appendTo
                .append(hex(0xf & (value >> 4)))
                .append(hex(0xf & value));
        }
    }

    private static char hex(int i) {
        if (i < 10) {
            return (char) (i + '0');
        } else {
            return (char) ((i - 10) + 'a');
        }
    }

    private void writeSequenceValue(AppField.Type elementType, List<Object> values, StringBuilder appendTo) {
        appendTo.append("[");
        boolean comma = false;
        for (Object value : values) {
            if (comma) {
                appendTo.append(", ");
            }
            writeValue(elementType, null, value, appendTo);
            comma = true;
        }
        appendTo.append("]");
    }

}
