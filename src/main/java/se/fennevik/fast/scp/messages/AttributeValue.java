/*
 * Holds a namespace, name and value as three strings. apptype() describes them as fields of a
 * descriptor named "Attribute" whose type id is null, unlike the numbered message types in this
 * package.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class AttributeValue {

    private String Ns;
    private String Name;
    private String Value;

    /**
     * Stores the three strings as given, nulls included. The no-argument constructor leaves all
     * three null, to be filled through setters.
     */
    public AttributeValue(String Ns, String Name, String Value) {
        this.Ns = Ns;
        this.Name = Name;
        this.Value = Value;
    }

    public AttributeValue() {
    }

    public String getNs() {
        return Ns;
    }

    public void setNs(String Ns) {
        this.Ns = Ns;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String Value) {
        this.Value = Value;
    }

    /**
     * Every part ends in a comma and the final one becomes ']', giving for example
     * AttributeValue[Ns=a,Name=b,Value=c].
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("AttributeValue[");
        str.append("Ns=").append(Ns).append(',');
        str.append("Name=").append(Name).append(',');
        str.append("Value=").append(Value).append(',');
        str.setCharAt(str.length()-1, ']');
        return str.toString();
    }

    /**
     * Builds a new descriptor on each call; all three string fields pass FALSE as the third
     * argument.
     */
    public static AppType apptype() {
        Collection<AppField> fields = new ArrayList<>();

        fields.add(new AppField.StringUnicode(
                null,
                "Ns",
                Boolean.FALSE,
                AttributeValue::getNs,
                AttributeValue::setNs
        ));
        fields.add(new AppField.StringUnicode(
                null,
                "Name",
                Boolean.FALSE,
                AttributeValue::getName,
                AttributeValue::setName
        ));
        fields.add(new AppField.StringUnicode(
                null,
                "Value",
                Boolean.FALSE,
                AttributeValue::getValue,
                AttributeValue::setValue
        ));

        return new AppType(
                null,
                "Attribute",
                AttributeValue.class,
                AttributeValue::new,
                fields);
    }
}
