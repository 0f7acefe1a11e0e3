/*
 * Exponent part of a composite decimal instruction: the operator in message form, an optional
 * 32-bit initial value and an optional Other group. It has no conversion code of its own.
 * CompositeDecimalInstr fills it through the setters and reads it back through the getters.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class ExponentValue
{
    /**
     * Typed Object because it holds whichever operator message Helper returns. apptype registers
     * it with Boolean.FALSE and no group name, unlike the two optional entries.
     */
    private Object Operator; // choice
    private Integer InitialValue; // [0..1]
    private OtherValue Other; // [0..1]

    public Object getOperator()
    {
        return Operator;
    }

    public void setOperator(Object Operator)
    {
        this.Operator = Operator;
    }

    public Integer getInitialValue()
    {
        return InitialValue;
    }

    public void setInitialValue(Integer InitialValue)
    {
        this.InitialValue = InitialValue;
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
        str.append("ExponentValue[");
        str.append("Operator=").append(Operator).append(',');
        str.append("InitialValue=").append(InitialValue).append(',');
        str.append("Other=").append(Other).append(',');
        str.setCharAt(str.length() - 1, ']');
        return str.toString();
    }

    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        fields.add(new AppField.Group(null, "Operator", Boolean.FALSE, ExponentValue::getOperator, ExponentValue::setOperator, null));
        fields.add(new AppField.Int32(null, "InitialValue", Boolean.TRUE, ExponentValue::getInitialValue, ExponentValue::setInitialValue));
        fields.add(new AppField.Group(null, "Other", Boolean.TRUE, ExponentValue::getOther, ExponentValue::setOther, "Other"));
        // The type id is null and the name is "Exponent", which is the group name
        // CompositeDecimalInstr uses for its exponent entry.
        return new AppType(null, "Exponent", ExponentValue.class, ExponentValue::new, fields);
    }
}
