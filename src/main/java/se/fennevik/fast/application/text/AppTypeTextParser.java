package se.fennevik.fast.application.text;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.application.AppTypeRepository;

public class AppTypeTextParser {

    private static final Pattern UINT_PATTERN = Pattern.compile("[0-9]+");
    private static final Pattern INT_PATTERN = Pattern.compile("-?[0-9]+");
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("-?[0-9]+(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    private static final Pattern HEX_PATTERN = Pattern.compile("([0-9a-fA-F]{2})*");

    private final AppTypeRepository apptypeRepo;

    public AppTypeTextParser(AppTypeRepository apptypeRepo) {
        this.apptypeRepo = Objects.requireNonNull(apptypeRepo);
    }

    public Object parseObject(CharSequence s, ParsePosition pos) throws ParseException {
        return parseObject(null, s, pos);
    }

    Object parseObject(String expectedApptypeName, CharSequence s, ParsePosition pos) throws ParseException {
        String apptypeName = parseIdentifier(s, pos, '[');
        AppType apptype = apptypeRepo.getByName(apptypeName);
        if (apptype == null) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("Unknown apptype " + apptypeName, pos.getErrorIndex());
        }
        if (expectedApptypeName != null && !expectedApptypeName.equals(apptypeName)) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("Expected apptype " + expectedApptypeName, pos.getErrorIndex());
        }
        Object obj = apptype.getFactory().newInstance();
        boolean commaIsValid = false;
        for (int i = pos.getIndex(); i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                continue;
            } else if (ch == ']') {
                pos.setIndex(i + 1);
                return obj;
            } else if (ch == ',') {
                if (!commaIsValid) {
                    pos.setIndex(i);
                    pos.setErrorIndex(i);
                    throw new ParseException("Expected field identifier", pos.getErrorIndex());
                }
                commaIsValid = false;
            } else {
                pos.setIndex(i);
                String fieldName = parseIdentifier(s, pos, '=');
                AppField field = apptype.getFieldByName(fieldName);
                if (field == null) {
                    pos.setErrorIndex(pos.getIndex());
                    throw new ParseException("Unknown field " + fieldName, pos.getErrorIndex());
                }
                skipWhitespaceIfAny(s, pos);
                Object value = parseFieldValue(field, s, pos);
                field.getFieldSetter().setField(obj, value);
                commaIsValid = true;
                i = pos.getIndex() - 1;
            }
        }
        pos.setIndex(s.length());
        pos.setErrorIndex(s.length());
        throw new ParseException("Could not find char: ]", pos.getErrorIndex());
    }

    private void skipWhitespaceIfAny(CharSequence s, ParsePosition pos) {
        for (int i = pos.getIndex(); i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                pos.setIndex(i);
                return;
            }
        }
        pos.setIndex(s.length());
    }

    private String parseIdentifier(CharSequence s, ParsePosition pos, char stopChar) throws ParseException {
        skipWhitespaceIfAny(s, pos);
        StringBuilder name = new StringBuilder();
        boolean whitespaceFound = false;
        for (int i = pos.getIndex(); i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == stopChar) {
                pos.setIndex(i + 1);
                if (name.length() == 0) {
                    pos.setErrorIndex(i);
                    throw new ParseException("Expected identifier string (non-whitespace)", pos.getErrorIndex());
                }
                return name.toString();
            } else if (Character.isWhitespace(ch)) {
                whitespaceFound = true;
            } else {
                if (whitespaceFound) {
                    pos.setIndex(i);
                    pos.setErrorIndex(i);
                    throw new ParseException("Could not find char: " + stopChar, pos.getErrorIndex());
                } else {
                    name.append(ch);
                }
            }
        }
        pos.setIndex(s.length());
        pos.setErrorIndex(s.length());
        throw new ParseException("Could not find char: " + stopChar, pos.getErrorIndex());
    }

    Object parsePrimitiveFieldValue(AppField.Type type, CharSequence s, ParsePosition pos) throws ParseException {
        try {
            switch (type) {
            case INT32:
                return Integer.parseInt(getPattern(INT_PATTERN, s, pos));
            case UINT32:
                return Integer.parseUnsignedInt(getPattern(UINT_PATTERN, s, pos));
            case INT64:
                return Long.parseLong(getPattern(INT_PATTERN, s, pos));
            case UINT64:
                return Long.parseUnsignedLong(getPattern(UINT_PATTERN, s, pos));
            case DECIMAL:
                return parseDecimalValue(s, pos);
            case STRING_UNICODE:
            case STRING_ASCII:
                return parseStringValue(s, pos);
            case BYTE_VECTOR:
                return parseBinaryValue(s, pos);
            default:
                throw new IllegalArgumentException("type: " + type);
            }
        } catch (NumberFormatException e) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException(e.getMessage(), pos.getErrorIndex());
        }
    }

    Object parseFieldValue(AppField field, CharSequence s, ParsePosition pos) throws ParseException {
        if (pos.getIndex() + 4 <= s.length() && s.subSequence(pos.getIndex(), pos.getIndex() + 4).equals("null")) {
            pos.setIndex(pos.getIndex() + 4);
            return null;
        }
        switch (field.getType()) {
        case INT32:
        case UINT32:
        case INT64:
        case UINT64:
        case DECIMAL:
        case STRING_UNICODE:
        case STRING_ASCII:
        case BYTE_VECTOR:
            return parsePrimitiveFieldValue(field.getType(), s, pos);
        case SEQUENCE:
            return parseSequenceValue((AppField.Sequence) field, s, pos);
        case GROUP:
            return parseObject(((AppField.Group) field).getTypeRef(), s, pos);
        case REFERENCE:
            return parseObject(null, s, pos);
        default:
            throw new RuntimeException("Unhandled case: " + field.getType());
        }
    }

    private BigDecimal parseDecimalValue(CharSequence s, ParsePosition pos) throws ParseException {
        try {
            return new BigDecimal(getPattern(DECIMAL_PATTERN, s, pos));
        } catch (NumberFormatException e) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException(e.getMessage(), pos.getErrorIndex());
        }
    }

    private String parseStringValue(CharSequence s, ParsePosition pos) throws ParseException {
        if (pos.getIndex() == s.length()) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("Expected open char: \"", pos.getErrorIndex());
        }
        if (s.charAt(pos.getIndex()) != '"') {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("Expected open char: \"", pos.getErrorIndex());
        }
        StringBuilder str = new StringBuilder();
        for (int i = pos.getIndex() + 1; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '"':
                pos.setIndex(i + 1);
                return str.toString();
            case '\\':
                if (i + 1 >= s.length()) {
                    pos.setIndex(i + 1);
                    pos.setErrorIndex(i + 1);
                    throw new ParseException("Illegal escape sequence", pos.getErrorIndex());
                }
                i++;
                switch (s.charAt(i)) {
                case '\'':
                    str.append('\'');
                    break;
                case '"':
                    str.append('"');
                    break;
                case '\\':
                    str.append('\\');
                    break;
                case '0':
                    str.append('\u0000');
                    break;
                case 'b':
                    str.append('\b');
                    break;
                case 'f':
                    str.append('\f');
                    break;
                case 'n':
                    str.append('\n');
                    break;
                case 'r':
                    str.append('\r');
                    break;
                case 't':
                    str.append('\t');
                    break;
                default:
                    pos.setIndex(i);
                    pos.setErrorIndex(i);
                    throw new ParseException("Illegal escape sequence", pos.getErrorIndex());
                }
                break;
            default:
                str.append(ch);
                break;
            }
        }
        pos.setIndex(s.length());
        pos.setErrorIndex(pos.getIndex());
        throw new ParseException("Expected closing char: \"", pos.getErrorIndex());
    }

    private byte[] parseBinaryValue(CharSequence s, ParsePosition pos) throws ParseException {
        String hex = getPattern(HEX_PATTERN, s, pos);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            char chi = hex.charAt(i * 2);
            char clo = hex.charAt(i * 2 + 1);
            b[i] = (byte) ((parseHex(chi) << 4) | parseHex(clo));
        }
        return b;
    }

    private Object parseSequenceValue(AppField.Sequence sequence, CharSequence s, ParsePosition pos) throws ParseException {
        return parseSequenceValue(sequence.getElementType(), sequence.getTypeRef(), s, pos);
    }

    Object parseSequenceValue(AppField.Type elementType, String elementTypeRef, CharSequence s, ParsePosition pos) throws ParseException {
        Parser elementParser;
        switch (elementType) {
        case INT32:
        case UINT32:
        case INT64:
        case UINT64:
        case DECIMAL:
        case STRING_UNICODE:
        case STRING_ASCII:
        case BYTE_VECTOR:
            elementParser = (_s, _pos) -> parsePrimitiveFieldValue(elementType, _s, _pos);
            break;
        case GROUP:
        case REFERENCE:
            elementParser = (_s, _pos) -> parseObject(elementTypeRef, _s, _pos);
            break;
        default:
            throw new RuntimeException("Unhandled case: " + elementType);
        }
        if (pos.getIndex() == s.length()) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("Expected list open char: [", pos.getErrorIndex());
        }
        if (s.charAt(pos.getIndex()) != '[') {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("Expected list open char: [", pos.getErrorIndex());
        }
        pos.setIndex(pos.getIndex() + 1);
        List<Object> values = new ArrayList<>();
        boolean commaIsValid = false;
        for (int i = pos.getIndex(); i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                continue;
            } else if (ch == ']') {
                pos.setIndex(i + 1);
                return values;
            } else if (ch == ',') {
                if (!commaIsValid) {
                    pos.setIndex(i);
                    pos.setErrorIndex(i);
                    throw new ParseException("Expected field identifier", pos.getErrorIndex());
                }
                commaIsValid = false;
            } else {
                pos.setIndex(i);
                Object value = elementParser.parse(s, pos);
                values.add(value);
                commaIsValid = true;
                i = pos.getIndex() - 1;
            }
        }
        pos.setIndex(s.length());
        pos.setErrorIndex(s.length());
        throw new ParseException("Expected list closing char: ]", pos.getErrorIndex());
    }

    private static String getPattern(Pattern p, CharSequence s, ParsePosition pos) throws ParseException {
        Matcher m = p.matcher(s);
        if (!m.find(pos.getIndex()) || m.start() != pos.getIndex()) {
            pos.setErrorIndex(pos.getIndex());
            throw new ParseException("Does not match pattern: " + p, pos.getErrorIndex());
        }
        pos.setIndex(m.end());
        return m.group();
    }

    private static int parseHex(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        } else if ('a' <= ch && ch <= 'f') {
            return (ch - 'a') + 10;
        } else if ('A' <= ch && ch <= 'F') {
            return (ch - 'A') + 10;
        }
        throw new IllegalArgumentException("Illegal hex char: " + ch);
    }

    @FunctionalInterface
    private interface Parser {
        Object parse(CharSequence s, ParsePosition pos) throws ParseException;
    }

}
