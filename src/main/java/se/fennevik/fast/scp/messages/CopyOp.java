/*
 * Message form of a copy field operator, holding an optional dictionary name and dictionary key.
 * The conversion constructor takes both from a template Copy operator. toTemplateFieldOperator
 * rebuilds the operator from them plus an initial value the caller supplies, since this class
 * keeps none.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateFieldOperator;

public class CopyOp
{
    private String Dictionary; // [0..1]
    private Key Key; // [0..1]
    private OtherValue Other; // [0..1]

    public CopyOp()
    {
    }

    /**
     * Dictionary is copied even when null. A Key is created only when the operator has a
     * dictionary key, and it is built with an empty string as its first argument and the key as
     * its second.
     */
    public CopyOp(TemplateFieldOperator.Copy op)
    {
        Dictionary = op.getDictionaryName();
        if (op.getDictionaryKey() != null)
        {
            Key = new Key("", op.getDictionaryKey());
        }
    }

    /**
     * A null Key becomes a null key name, so an operator without a key rebuilds as one without a
     * key. The key name is read back through Key.getName(). Other takes no part in the conversion
     * and does not survive a round trip.
     */
    public TemplateFieldOperator.Copy toTemplateFieldOperator(String initialValue)
    {
        String keyName = null;
        if (Key != null)
        {
            keyName = Key.getName();
        }
        return new TemplateFieldOperator.Copy(initialValue, Dictionary, keyName);
    }

    public String getDictionary()
    {
        return Dictionary;
    }

    public void setDictionary(String Dictionary)
    {
        this.Dictionary = Dictionary;
    }

    public Key getKey()
    {
        return Key;
    }

    public void setKey(Key Key)
    {
        this.Key = Key;
    }

    public OtherValue getOther()
    {
        return Other;
    }

    public void setOther(OtherValue Other)
    {
        this.Other = Other;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("CopyOp[");
        str.append("Dictionary=").append(Dictionary).append(',');
        str.append("Key=").append(Key).append(',');
        str.append("Other=").append(Other).append(',');
        str.setCharAt(str.length() - 1, ']');
        return str.toString();
    }

    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        fields.add(new AppField.StringUnicode(null, "Dictionary", Boolean.TRUE, CopyOp::getDictionary, CopyOp::setDictionary));
        fields.add(new AppField.Group(null, "Key", Boolean.TRUE, CopyOp::getKey, CopyOp::setKey, "Key"));
        fields.add(new AppField.Group(null, "Other", Boolean.TRUE, CopyOp::getOther, CopyOp::setOther, "Other"));
        return new AppType("16027", "CopyOp", CopyOp.class, CopyOp::new, fields);
    }
}
