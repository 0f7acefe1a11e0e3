/*
 * A bean for a mantissa description: an operator object, a signed 64-bit initial value and an
 * OtherValue, registered under the type name "Mantissa". It mirrors LengthValue2 without the name.
 * The operator is an untyped Object, and the initial value is a nullable Long mapped through an
 * Int64 field rather than UInt32.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class MantissaValue {

	private Object Operator;
	private Long InitialValue;
	private OtherValue Other;

	// Accessors
	public Object getOperator() {
		return Operator;
	}

	public void setOperator(Object Operator) {
		this.Operator = Operator;
	}

	public Long getInitialValue() {
		return InitialValue;
	}

	public void setInitialValue(Long InitialValue) {
		this.InitialValue = InitialValue;
	}

	public OtherValue getOther() {
		return Other;
	}

	public void setOther(OtherValue Other) {
		this.Other = Other;
	}

	// Object Overrides
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("MantissaValue[");
		str.append("Operator=").append(Operator).append(',');
		str.append("InitialValue=").append(InitialValue).append(',');
		str.append("Other=").append(Other).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();

		// Operator passes false as the third argument, unlike the other two properties here and
		// unlike LengthValue2's operator. Its group type name is null because the field is an
		// untyped Object.
		fields.add(new AppField.Group(null, "Operator", false, MantissaValue::getOperator, MantissaValue::setOperator, null));
		fields.add(new AppField.Int64(null, "InitialValue", true, MantissaValue::getInitialValue, MantissaValue::setInitialValue));
		fields.add(new AppField.Group(null, "Other", true, MantissaValue::getOther, MantissaValue::setOther, "Other"));

		return new AppType(null, "Mantissa", MantissaValue.class, MantissaValue::new, fields);
	}
}
