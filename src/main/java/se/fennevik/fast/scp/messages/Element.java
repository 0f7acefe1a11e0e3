/*
 * Generic element holder with a namespace, a name, a list of attribute values and a list of
 * content items of any type. It has no conversion to template types. apptype lists its four
 * properties with their getters and setters, and passes Element::new, which resolves to the
 * implicit no-argument constructor.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class Element
{
    private String Ns;
    private String Name;
    private List<AttributeValue> Attributes;
    /**
     * Items are plain Objects. apptype registers this list as a sequence of
     * AppField.Type.REFERENCE entries with a null type name, so it is not tied to one item class.
     */
    private List<Object> Content;

    public String getNs()
    {
        return Ns;
    }

    public void setNs(String Ns)
    {
        this.Ns = Ns;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String Name)
    {
        this.Name = Name;
    }

    public List<AttributeValue> getAttributes()
    {
        return Attributes;
    }

    public void setAttributes(List<AttributeValue> Attributes)
    {
        this.Attributes = Attributes;
    }

    public List<Object> getContent()
    {
        return Content;
    }

    public void setContent(List<Object> Content)
    {
        this.Content = Content;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("Element[");
        str.append("Ns=").append(Ns).append(',');
        str.append("Name=").append(Name).append(',');
        str.append("Attributes=").append(Attributes).append(',');
        str.append("Content=").append(Content).append(',');
        str.setCharAt(str.length() - 1, ']');
        return str.toString();
    }

    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        fields.add(new AppField.StringUnicode(null, "Ns", Boolean.FALSE, Element::getNs, Element::setNs));
        fields.add(new AppField.StringUnicode(null, "Name", Boolean.FALSE, Element::getName, Element::setName));
        // Attributes is registered as a sequence with no element kind given and an item type named
        // "Attribute", while its Java items are AttributeValue.
        fields.add(new AppField.Sequence(null, "Attributes", Boolean.FALSE, Element::getAttributes, Element::setAttributes, null, "Attribute"));
        fields.add(new AppField.Sequence(null, "Content", Boolean.FALSE, Element::getContent, Element::setContent, AppField.Type.REFERENCE, null));
        return new AppType("16032", "Element", Element.class, Element::new, fields);
    }
}
