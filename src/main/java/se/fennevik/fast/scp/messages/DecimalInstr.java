/*
 * Message form of a template decimal field that uses one operator for the whole value, not
 * separate exponent and mantissa parts. The conversion constructor copies the name, id,
 * optionality, operator and the operator's initial value out of a TemplateField.Decimal. toField
 * reverses this, with Helper translating between template operators and their message forms.
 * apptype exposes the same properties as getter/setter pairs.
 */
package se.fennevik.fast.scp.messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class DecimalInstr
{
    private String Ns;
    private String Name;
    private String AuxId;
    /**
     * Stores 1 for optional and 0 otherwise; toField compares with 1, so any other number, such as
     * 2, counts as not optional.
     */
    private int Optional;
    private OtherValue Other; // [0..1]
    /**
     * Holds whichever message operator object Helper produced. It is typed Object because it is a
     * choice between several operator classes, and apptype registers it as a group with no fixed
     * group name.
     */
    private Object Operator; // [0..1], choice
    private BigDecimal InitialValue; // [0..1]

    public DecimalInstr()
    {
    }

    /**
     * Ns is set to the empty string. When the field has no operator, both Operator and
     * InitialValue stay null.
     */
    public DecimalInstr(TemplateField.Decimal field)
    {
        Ns = "";
        Name = field.getName();
        AuxId = field.getID();
        Optional = field.isOptional() ? 1 : 0;
        TemplateFieldOperator op = field.getOp();
        if (op != null)
        {
            // The initial value is taken as a BigDecimal, and toField turns it back into text with
            // formatDecimal.
            InitialValue = op.getInitialValueAsDecimal();
            Operator = Helper.toMsgFromTemplateFieldOperator(op);
        }
    }

    /**
     * Unlike the composite form, this calls formatDecimal and the helper without first checking
     * that Operator or InitialValue is set. The initial value is formatted first because the
     * helper takes it as a string.
     */
    public TemplateField.Decimal toField()
    {
        return new TemplateField.Decimal(AuxId, Name, Optional == 1, Helper.toTemplateFieldOperatorFromMsg(Operator, TemplateFieldOperator.formatDecimal(InitialValue)));
    }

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

    public String getAuxId()
    {
        return AuxId;
    }

    public void setAuxId(String AuxId)
    {
        this.AuxId = AuxId;
    }

    public int getOptional()
    {
        return Optional;
    }

    public void setOptional(int Optional)
    {
        this.Optional = Optional;
    }

    public OtherValue getOther()
    {
        return Other;
    }

    public void setOther(OtherValue Other)
    {
        this.Other = Other;
    }

    public Object getOperator()
    {
        return Operator;
    }

    public void setOperator(Object Operator)
    {
        this.Operator = Operator;
    }

    public BigDecimal getInitialValue()
    {
        return InitialValue;
    }

    public void setInitialValue(BigDecimal InitialValue)
    {
        this.InitialValue = InitialValue;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("DecimalInstr[");
        str.append("Ns=").append(Ns).append(',');
        str.append("Name=").append(Name).append(',');
        str.append("AuxId=").append(AuxId).append(',');
        str.append("Optional=").append(Optional).append(',');
        str.append("Other=").append(Other).append(',');
        str.append("Operator=").append(Operator).append(',');
        str.append("InitialValue=").append(InitialValue).append(',');
        str.setCharAt(str.length() - 1, ']');
        return str.toString();
    }

    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        fields.add(new AppField.StringUnicode(null, "Ns", Boolean.FALSE, DecimalInstr::getNs, DecimalInstr::setNs));
        fields.add(new AppField.StringUnicode(null, "Name", Boolean.FALSE, DecimalInstr::getName, DecimalInstr::setName));
        fields.add(new AppField.StringUnicode(null, "AuxId", Boolean.TRUE, DecimalInstr::getAuxId, DecimalInstr::setAuxId));
        fields.add(new AppField.UInt32(null, "Optional", Boolean.FALSE, DecimalInstr::getOptional, DecimalInstr::setOptional));
        fields.add(new AppField.Group(null, "Other", Boolean.TRUE, DecimalInstr::getOther, DecimalInstr::setOther, "Other"));
        fields.add(new AppField.Group(null, "Operator", Boolean.TRUE, DecimalInstr::getOperator, DecimalInstr::setOperator, null));
        fields.add(new AppField.Decimal(null, "InitialValue", Boolean.TRUE, DecimalInstr::getInitialValue, DecimalInstr::setInitialValue));
        return new AppType("16016", "DecimalInstr", DecimalInstr.class, DecimalInstr::new, fields);
    }
}
