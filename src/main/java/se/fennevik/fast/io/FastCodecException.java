package se.fennevik.fast.io;

import java.io.IOException;

/**
 * Exceptions related to the {@link FastCodec} class.
 *
 */
public class FastCodecException extends IOException {

    private Object fastMessage;
    private String fastField;

    public FastCodecException() {
    }
    public FastCodecException(String message) {
        super(message);
    }
    public FastCodecException(String message, String field) {
        // The field is both appended to the message and stored. For example, "bad" with field "X"
        // becomes "bad (field X)".
        super(messageWithField(message, field));
        initFastField(field);
    }
    public FastCodecException(String message, Object msg) {
        super(message);
        initFastMessage(msg);
    }
    public FastCodecException(String message, Throwable cause) {
        super(message, cause);
    }
    public FastCodecException(String message, String field, Throwable cause) {
        super(messageWithField(message, field), cause);
        initFastField(field);
    }
    public FastCodecException(Throwable cause) {
        super(cause);
    }
    @Deprecated
    public FastCodecException(String msg, String field, Object deltaValue, Object sequenceValue) {
        this(msg, field);
    }

    private static String messageWithField(String msg, String field) {
        if (field != null)
            return msg+" (field "+field+")";
        return msg;
    }

    public final void initFastMessage(Object fastMessage) {
        // The first non-null message wins and later calls are ignored. A null value leaves the
        // field open for a later call.
        if (this.fastMessage != null) {
            // only the top message is interesting
            return;
        }
        this.fastMessage = fastMessage;
    }
    /**
     * Get the Fast message object that caused this exception
     * to be thrown.
     *
     * @return a Fast message object or null
     */
    public Object getFastMessage() {
        return fastMessage;
    }
    /**
     * Get the Fast field that caused this exception to be thrown.
     *
     * @return a Fast field or null
     */
    public String getFastField() {
        return fastField;
    }

    /**
     * @return null
     */
    @Deprecated
    public Object getDeltaValue() {
        return null;
    }
    /**
     * @return null
     */
    @Deprecated
    public Object getSequenceValue() {
        return null;
    }

    public final void initFastField(String fastField) {
        // The first non-null field wins and later calls are ignored.
        if (this.fastField != null) {
            // only the top field is interesting
            return;
        }
        this.fastField = fastField;
    }
    @Override
    public String toString() {
        String message = getLocalizedMessage();
        StringBuilder str = new StringBuilder();
        str.append(getClass().getName());
        // The field may appear twice, because the message already contains it when built with a
        // field. For example: "bad (field X) (field X)".
        if (message != null || fastField != null || fastMessage != null)
            str.append(":");
        if (message != null)
            str.append(" ").append(message);
        if (fastField != null)
            str.append(" (field ").append(fastField).append(")");
        if (fastMessage != null) {
            String fms;
            try {
                // Guards toString so that a failing message object cannot make this exception's
                // own toString throw. Only RuntimeExceptions are caught.
                fms = fastMessage.toString();
            } catch (RuntimeException e) {
                fms = "<toString caused exception>";
            }
            str.append(" (message ").append(fms).append(")");
        }
        return str.toString();
    }

}
