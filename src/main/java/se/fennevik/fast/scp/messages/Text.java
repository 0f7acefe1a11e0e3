/*
 * Holds one string Value and prints it as Text[Value=...]. apptype() describes the class to the
 * application layer: one Unicode string field named Value, read and written through the getter and
 * setter, with Text::new making empty instances.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

/**
 * A text node in the Content of an Element.
 */
public class Text {

    private String Value;

    public String getValue() {
        return Value;
    }

    public void setValue(String Value) {
        this.Value = Value;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Text[");
        str.append("Value=").append(Value).append(',');
        // The loop-free form still ends each field with a comma, and this swaps the last comma for
        // the closing bracket, so a value x prints as Text[Value=x] and an unset value as
        // Text[Value=null].
        str.setCharAt(str.length()-1, ']');
        return str.toString();
    }

    public static AppType apptype() {
        Collection<AppField> fields = new ArrayList<>();

        fields.add(new AppField.StringUnicode(
                null,
                "Value",
                Boolean.FALSE,
                Text::getValue,
                Text::setValue
        ));

        // The first argument is the app type's id and the second its name; the codec can find this
        // type by either key.
        return new AppType(
                "16033",
                "Text",
                Text.class,
                Text::new,
                fields);
    }
}
