/*
 * Message form of a constant field operator; it holds only an optional Other group and becomes a
 * TemplateFieldOperator.Constant when given the initial value kept by the owning instruction.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateFieldOperator;

public class ConstantOp
{
    private OtherValue Other; // [0..1]

    public ConstantOp()
    {
    }

    /**
     * Reads nothing from op, so an instance built from a template operator has Other left null.
     */
    public ConstantOp(TemplateFieldOperator.Constant op)
    {
    }

    /**
     * The initial value comes from the caller because this class stores none; Other does not
     * affect the result.
     */
    public TemplateFieldOperator.Constant toTemplateFieldOperator(String initialValue)
    {
        return new TemplateFieldOperator.Constant(initialValue);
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
        str.append("ConstantOp[");
        str.append("Other=").append(Other).append(',');
        str.setCharAt(str.length() - 1, ']');
        return str.toString();
    }

    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        fields.add(new AppField.Group(null, "Other", Boolean.TRUE, ConstantOp::getOther, ConstantOp::setOther, "Other"));
        return new AppType("16025", "ConstantOp", ConstantOp.class, ConstantOp::new, fields);
    }
}
