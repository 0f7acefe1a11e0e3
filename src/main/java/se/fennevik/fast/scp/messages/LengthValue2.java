/*
 * Holds the length part of a sequence instruction: a NameValue naming the length field, an
 * operator object, an unsigned initial value and an OtherValue. SequenceInstr fills it when built
 * from a TemplateField.Sequence and reads it back in toField(). SequenceInstr's own AppType refers
 * to it as "LengthValue2", the name registered here.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class LengthValue2 {

	private NameValue Name;
	/**
	 * Typed Object because it holds whatever Helper.toMsgFromTemplateFieldOperator returns.
	 * SequenceInstr passes it back to Helper.toTemplateFieldOperatorFromMsg.
	 */
	private Object Operator;
	/**
	 * An Integer rather than an int, so an absent initial value stays null. SequenceInstr formats
	 * it only when it is non-null.
	 */
	private Integer InitialValue;
	private OtherValue Other;

	// Accessors
	public NameValue getName() {
		return Name;
	}

	public void setName(NameValue Name) {
		this.Name = Name;
	}

	public Object getOperator() {
		return Operator;
	}

	public void setOperator(Object Operator) {
		this.Operator = Operator;
	}

	public Integer getInitialValue() {
		return InitialValue;
	}

	public void setInitialValue(Integer InitialValue) {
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
		str.append("LengthValue2[");
		str.append("Name=").append(Name).append(',');
		str.append("Operator=").append(Operator).append(',');
		str.append("InitialValue=").append(InitialValue).append(',');
		str.append("Other=").append(Other).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();
		fields.add(new AppField.Group(null, "Name", true, LengthValue2::getName, LengthValue2::setName, "Name"));
		// The Operator group gets a null type name, unlike Name and Other, to match the untyped
		// field.
		fields.add(new AppField.Group(null, "Operator", true, LengthValue2::getOperator, LengthValue2::setOperator, null));
		fields.add(new AppField.UInt32(null, "InitialValue", true, LengthValue2::getInitialValue, LengthValue2::setInitialValue));
		fields.add(new AppField.Group(null, "Other", true, LengthValue2::getOther, LengthValue2::setOther, "Other"));

		return new AppType(null, "LengthValue2", LengthValue2.class, LengthValue2::new, fields);
	}
}
