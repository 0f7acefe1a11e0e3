/*
 * Holds an alert's severity, code, optional numeric value and optional description, and describes
 * how these are exchanged. Severity and code travel as unsigned integers equal to their enum
 * ordinals. They are decoded back through private setters that fall back to INFO or OTHER for any
 * out-of-range number.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

/**
 * Message Type 16003
 */
public class Alert {

    public static final String NAME = Alert.class.getSimpleName();

    /**
     * The declaration order of these constants is the wire encoding, because the integer sent is
     * the ordinal. Reordering or inserting constants changes the meaning of numbers already in
     * use.
     */
    public enum Severity {FATAL, ERROR, WARN, INFO}
    public enum Code {CLOSE, UNAUTHORIZED, UNKNOWN_TEMPLATE_ID, UNKNOWN_TEMPLATE_NAME, OTHER}

    /**
     * Cached once, because values() returns a new array on each call.
     */
    private static final Severity[] severityValues = Severity.values();
    private static final Code[] codeValues = Code.values();

    /**
     * Defaults kept when the no-argument constructor is used.
     */
    private Severity severity = Severity.INFO;
    private Code code = Code.OTHER;
    private Integer value;
    private String description;

    public Alert() {
    }

    /**
     * severity and code must not be null, or a NullPointerException is thrown; value and
     * description may be null.
     */
    public Alert(Severity severity, Code code, Integer value, String description) {
        this.severity = Objects.requireNonNull(severity);
        this.code = Objects.requireNonNull(code);
        this.value = value;
        this.description = description;
    }

    public Severity getSeverity() {
        return severity;
    }

    public int getSeverityAsInt() {
        return severity.ordinal();
    }

    public void setSeverity(Severity severity) {
        this.severity = Objects.requireNonNull(severity);
    }

    /**
     * Example: 1 gives ERROR, while 4 or -1 give INFO rather than an exception.
     */
    private void setSeverityAsInt(int i) {
        if (0 <= i && i < severityValues.length)
            severity = severityValues[i];
        else
            severity = Severity.INFO;
    }

    public Code getCode() {
        return code;
    }

    public int getCodeAsInt() {
        return code.ordinal();
    }

    public void setCode(Code code) {
        this.code = Objects.requireNonNull(code);
    }

    /**
     * Example: 2 gives UNKNOWN_TEMPLATE_ID, while 5 or any negative number gives OTHER.
     */
    private void setCodeAsInt(int i) {
        if (0 <= i && i < codeValues.length)
            code = codeValues[i];
        else
            code = Code.OTHER;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer Value) {
        this.value = Value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Alert[");
        str.append("Severity=").append(severity).append(',');
        str.append("Code=").append(code).append(',');
        str.append("Value=").append(value).append(',');
        str.append("Description=").append(description);
        str.append(']');
        return str.toString();
    }

    /**
     * Builds a new descriptor on each call, with four fields. The integer-backed fields go through
     * the ordinal getters and setters. Only Value and Description, the two that may hold null,
     * pass TRUE as the third argument.
     */
    public static AppType apptype() {
        Collection<AppField> fields = new ArrayList<>();

        fields.add(new AppField.UInt32(
                "Severity",
                "Severity",
                Boolean.FALSE,
                Alert::getSeverityAsInt,
                Alert::setSeverityAsInt));
        fields.add(new AppField.UInt32(
                "Code",
                "Code",
                Boolean.FALSE,
                Alert::getCodeAsInt,
                Alert::setCodeAsInt));
        fields.add(new AppField.UInt32(
                "Value",
                "Value",
                Boolean.TRUE,
                Alert::getValue,
                Alert::setValue));
        fields.add(new AppField.StringAscii(
                "Description",
                "Description",
                Boolean.TRUE,
                Alert::getDescription,
                Alert::setDescription));

        return new AppType("16003", "Alert", Alert.class, Alert::new, fields);
    }
}
