/*
 * Message form of a template reference that names no particular template. Apart from an optional
 * Other group it stores nothing, so converting a field in and back out carries no data.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;

public class DynamicTemplateRefInstr
{
    private OtherValue Other; // [0..1]

    public DynamicTemplateRefInstr()
    {
    }

    /**
     * Nothing is read from field, and Other stays null.
     */
    public DynamicTemplateRefInstr(TemplateField.TemplateRef field)
    {
    }

    /**
     * Always builds a TemplateField.TemplateRef with a null argument, whatever this instance
     * holds.
     */
    public TemplateField.TemplateRef toField()
    {
        return new TemplateField.TemplateRef(null);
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
        str.append("DynamicTemplateRefInstr[");
        str.append("Other=").append(Other).append(',');
        // The trailing comma becomes the bracket, so a fresh instance prints as
        // DynamicTemplateRefInstr[Other=null].
        str.setCharAt(str.length() - 1, ']');
        return str.toString();
    }

    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        fields.add(new AppField.Group(null, "Other", Boolean.TRUE, DynamicTemplateRefInstr::getOther, DynamicTemplateRefInstr::setOther, "Other"));
        return new AppType("16022", "DynamicTemplateRefInstr", DynamicTemplateRefInstr.class, DynamicTemplateRefInstr::new, fields);
    }
}
