/*
 * A FastCodecException subtype built from a message text or from a causing throwable; the codec
 * throws it when a template cannot be found or chosen.
 */
package se.fennevik.fast.io;

public class TemplateException extends FastCodecException {

    private static final long serialVersionUID = 1L;

    public TemplateException(String msg) {
        super(msg);
    }

    public TemplateException(Throwable cause) {
        super(cause);
    }
}
