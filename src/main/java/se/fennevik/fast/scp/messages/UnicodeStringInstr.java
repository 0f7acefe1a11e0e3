/*
 * Holds one Unicode string field instruction of a template in SCP message form and converts it
 * both ways. The constructor copies name, ID and optional flag from a TemplateField.StringUnicode.
 * When an operator exists, it also copies the operator's initial value as text and the operator's
 * message form from Helper. Length is never filled by the constructor or read by toField, so it
 * changes only through its setter, which apptype also registers. toField rebuilds the field from
 * the remaining members.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class UnicodeStringInstr {
	private String Ns;
	private String Name;
	private String AuxId;
	/**
	 * Optional flag held as 0 or 1, and toField treats only 1 as optional.
	 */
	private int Optional;
	private OtherValue Other;
	/**
	 * Message form of the operator from Helper, or null when the field has none.
	 */
	private Object Operator;
	/**
	 * Length group, set only through setLength.
	 */
	private LengthValue Length;
	/**
	 * Initial value kept as text and taken straight from op.getInitialValue with no number
	 * formatting, unlike the integer instructions.
	 */
	private String InitialValue;
	
	public UnicodeStringInstr() {
		
	}
	
	public UnicodeStringInstr(TemplateField.StringUnicode field) {
		Ns = "";
		Name = field.getName();
		AuxId = field.getID();
		Optional = field.isOptional() ? 1 : 0;
		TemplateFieldOperator op = field.getOp();
		if (op != null) {
			InitialValue = op.getInitialValue();
			Operator = Helper.toMsgFromTemplateFieldOperator(op);
		}
	}
	
	/**
	 * Hands InitialValue to Helper unchanged together with Operator. Length, Other and Ns are not
	 * read.
	 */
	public TemplateField.StringUnicode toField() {
		return new TemplateField.StringUnicode(AuxId, Name, Optional == 1, Helper.toTemplateFieldOperatorFromMsg(Operator, InitialValue));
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
	public String getAuxId() {
		return AuxId;
	}
	public void setAuxId(String AuxId) {
		this.AuxId = AuxId;
	}
	public int getOptional() {
		return Optional;
	}
	public void setOptional(int Optional) {
		this.Optional = Optional;
	}
	public OtherValue getOther() {
		return Other;
	}
	public void setOther(OtherValue Other) {
		this.Other = Other;
	}
	public Object getOperator() {
		return Operator;
	}
	public void setOperator(Object Operator) {
		this.Operator = Operator;
	}
	public LengthValue getLength() {
		return Length;
	}
	public void setLength(LengthValue Length) {
		this.Length = Length;
	}
	public String getInitialValue() {
		return InitialValue;
	}
	public void setInitialValue(String InitialValue) {
		this.InitialValue = InitialValue;
	}
	
	@Override
	public String toString() {
		// Each member ends with a comma and the last comma becomes ']', giving for example
		// UnicodeStringInstr[Ns=,Name=Sym,AuxId=null,Optional=0,Other=null,Operator=null,Length=null,InitialValue=null].
		StringBuilder str = new StringBuilder();
		str.append("UnicodeStringInstr[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("AuxId=").append(AuxId).append(',');
		str.append("Optional=").append(Optional).append(',');
		str.append("Other=").append(Other).append(',');
		str.append("Operator=").append(Operator).append(',');
		str.append("Length=").append(Length).append(',');
		str.append("InitialValue=").append(InitialValue).append(',');
		str.setCharAt(str.length() - 1, ']');
		return str.toString();
	}
	
	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, UnicodeStringInstr::getNs, UnicodeStringInstr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, UnicodeStringInstr::getName, UnicodeStringInstr::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", true, UnicodeStringInstr::getAuxId, UnicodeStringInstr::setAuxId));
		fields.add(new AppField.UInt32(null, "Optional", false, UnicodeStringInstr::getOptional, UnicodeStringInstr::setOptional));
		fields.add(new AppField.Group(null, "Other", true, UnicodeStringInstr::getOther, UnicodeStringInstr::setOther, "Other"));
		fields.add(new AppField.Group(null, "Operator", true, UnicodeStringInstr::getOperator, UnicodeStringInstr::setOperator, null));
		// Length is a group whose type is named Length, registered with the flag true like the
		// other members that can stay null.
		fields.add(new AppField.Group(null, "Length", true, UnicodeStringInstr::getLength, UnicodeStringInstr::setLength, "Length"));
		fields.add(new AppField.StringUnicode(null, "InitialValue", true, UnicodeStringInstr::getInitialValue, UnicodeStringInstr::setInitialValue));
		return new AppType("16019", "UnicodeStringInstr", UnicodeStringInstr.class, UnicodeStringInstr::new, fields);
	}
	
}
