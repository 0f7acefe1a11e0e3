/*
 * Mirrors a template decimal field that has separate exponent and mantissa operators as a message
 * object, and converts it both ways. The conversion constructor takes the name, id, optionality
 * and each present operator from a TemplateField.Decimal. toField builds an equivalent field from
 * the stored values. Both directions go through Helper to switch between template operators and
 * their message forms. apptype lists the same properties as getter/setter pairs.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class CompositeDecimalInstr
{
    private String Ns;
    private String Name;
    private String AuxId;
    /**
     * Holds 1 for optional and 0 otherwise; toField tests for exactly 1, so any other value such
     * as 2 reads back as not optional.
     */
    private int Optional;
    private OtherValue Other; // [0..1]
    private ExponentValue Exponent; // [0..1]
    private MantissaValue Mantissa; // [0..1]

    public CompositeDecimalInstr()
    {
    }

    /**
     * Ns is set to the empty string, not read from the field. An absent operator leaves its part
     * null, so a field with only a mantissa operator gives Exponent == null.
     */
    public CompositeDecimalInstr(TemplateField.Decimal field)
    {
        Ns = "";
        Name = field.getName();
        AuxId = field.getID();
        Optional = field.isOptional() ? 1 : 0;
        TemplateFieldOperator expOp = field.getExponentOp();
        if (expOp != null)
        {
            Exponent = new ExponentValue();
            // The exponent initial value is read as a 32-bit int and the mantissa's as a 64-bit
            // long; toField undoes this with formatInt32 and formatInt64.
            Exponent.setInitialValue(expOp.getInitialValueAsInt32());
            Exponent.setOperator(Helper.toMsgFromTemplateFieldOperator(expOp));
        }
        TemplateFieldOperator manOp = field.getMantissaOp();
        if (manOp != null)
        {
            Mantissa = new MantissaValue();
            Mantissa.setInitialValue(manOp.getInitialValueAsInt64());
            Mantissa.setOperator(Helper.toMsgFromTemplateFieldOperator(manOp));
        }
    }

    /**
     * Each part is rebuilt only when both the part object and its operator are set; otherwise the
     * Decimal constructor gets a null operator for it. The stored initial value is formatted back
     * to a string first because the helper takes it in text form.
     */
    public TemplateField.Decimal toField()
    {
        TemplateFieldOperator expOp = null;
        if (Exponent != null && Exponent.getOperator() != null)
        {
            expOp = Helper.toTemplateFieldOperatorFromMsg(Exponent.getOperator(), TemplateFieldOperator.formatInt32(Exponent.getInitialValue()));
        }
        TemplateFieldOperator manOp = null;
        if (Mantissa != null && Mantissa.getOperator() != null)
        {
            manOp = Helper.toTemplateFieldOperatorFromMsg(Mantissa.getOperator(), TemplateFieldOperator.formatInt64(Mantissa.getInitialValue()));
        }
        return new TemplateField.Decimal(AuxId, Name, Optional == 1, expOp, manOp);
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

    public ExponentValue getExponent()
    {
        return Exponent;
    }

    public void setExponent(ExponentValue Exponent)
    {
        this.Exponent = Exponent;
    }

    public MantissaValue getMantissa()
    {
        return Mantissa;
    }

    public void setMantissa(MantissaValue Mantissa)
    {
        this.Mantissa = Mantissa;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("CompositeDecimalInstr[");
        str.append("Ns=").append(Ns).append(',');
        str.append("Name=").append(Name).append(',');
        str.append("AuxId=").append(AuxId).append(',');
        str.append("Optional=").append(Optional).append(',');
        str.append("Other=").append(Other).append(',');
        str.append("Exponent=").append(Exponent).append(',');
        str.append("Mantissa=").append(Mantissa).append(',');
        // Every field is followed by a comma and the last comma is overwritten with the closing
        // bracket, so a fresh instance prints as CompositeDecimalInstr[Ns=null,...,Mantissa=null].
        str.setCharAt(str.length() - 1, ']');
        return str.toString();
    }

    /**
     * Ns, Name and Optional are registered with Boolean.FALSE and the rest with Boolean.TRUE. The
     * last argument of each group entry names its group type; "Exponent" matches the name that
     * ExponentValue.apptype registers.
     */
    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        fields.add(new AppField.StringUnicode(null, "Ns", Boolean.FALSE, CompositeDecimalInstr::getNs, CompositeDecimalInstr::setNs));
        fields.add(new AppField.StringUnicode(null, "Name", Boolean.FALSE, CompositeDecimalInstr::getName, CompositeDecimalInstr::setName));
        fields.add(new AppField.StringUnicode(null, "AuxId", Boolean.TRUE, CompositeDecimalInstr::getAuxId, CompositeDecimalInstr::setAuxId));
        fields.add(new AppField.UInt32(null, "Optional", Boolean.FALSE, CompositeDecimalInstr::getOptional, CompositeDecimalInstr::setOptional));
        fields.add(new AppField.Group(null, "Other", Boolean.TRUE, CompositeDecimalInstr::getOther, CompositeDecimalInstr::setOther, "Other"));
        fields.add(new AppField.Group(null, "Exponent", Boolean.TRUE, CompositeDecimalInstr::getExponent, CompositeDecimalInstr::setExponent, "Exponent"));
        fields.add(new AppField.Group(null, "Mantissa", Boolean.TRUE, CompositeDecimalInstr::getMantissa, CompositeDecimalInstr::setMantissa, "Mantissa"));
        return new AppType("16017", "CompositeDecimalInstr", CompositeDecimalInstr.class, CompositeDecimalInstr::new, fields);
    }
}
