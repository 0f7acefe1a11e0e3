/*
 * A FastCodecException about a required field, passing the message and the field name to its
 * superclass.
 */
package se.fennevik.fast.io;

public class RequiredFieldException extends FastCodecException {

    private static final long serialVersionUID = 1L;

    public RequiredFieldException(String msg, String field) {
        super(msg, field);
    }
}
