/*
 * Holds one unsigned 32-bit field instruction of a template in SCP message form and converts it
 * both ways. The constructor copies name, ID and optional flag from a TemplateField.UInt32. Only
 * when the field has an operator does it also store the initial value and a message form of the
 * operator made by Helper. toField rebuilds the TemplateField from the same members. apptype
 * exposes the members in declaration order to the application layer.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class UInt32Instr {
	private String Ns;
	private String Name;
	private String AuxId;
	/**
	 * Optional flag stored as 0 or 1, and toField treats only 1 as optional.
	 */
	private int Optional;
	private OtherValue Other;
	/**
	 * Message form of the operator, typed Object to hold whatever
	 * Helper.toMsgFromTemplateFieldOperator returns. It stays null when the field has no operator.
	 */
	private Object Operator;
	/**
	 * Left null when the field has no operator.
	 */
	private Integer InitialValue;
	
	public UInt32Instr() {
		
	}
	
	public UInt32Instr(TemplateField.UInt32 field) {
		Ns = "";
		Name = field.getName();
		AuxId = field.getID();
		Optional = field.isOptional() ? 1 : 0;
		TemplateFieldOperator op = field.getOp();
		if (op != null) {
			InitialValue = op.getInitialValueAsUInt32();
			Operator = Helper.toMsgFromTemplateFieldOperator(op);
		}
	}
	
	/**
	 * Formats InitialValue back to text with TemplateFieldOperator.formatUInt32 and has Helper
	 * combine that text with Operator. Ns and Other are not read here.
	 */
	public TemplateField.UInt32 toField() {
		return new TemplateField.UInt32(AuxId, Name, Optional == 1, Helper.toTemplateFieldOperatorFromMsg(Operator, TemplateFieldOperator.formatUInt32(InitialValue)));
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
	public Integer getInitialValue() {
		return InitialValue;
	}
	public void setInitialValue(Integer InitialValue) {
		this.InitialValue = InitialValue;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("UInt32Instr[");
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
	
	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, UInt32Instr::getNs, UInt32Instr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, UInt32Instr::getName, UInt32Instr::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", true, UInt32Instr::getAuxId, UInt32Instr::setAuxId));
		fields.add(new AppField.UInt32(null, "Optional", false, UInt32Instr::getOptional, UInt32Instr::setOptional));
		fields.add(new AppField.Group(null, "Other", true, UInt32Instr::getOther, UInt32Instr::setOther, "Other"));
		// The Operator group gets a null last argument, unlike Other, whose group type is named
		// Other.
		fields.add(new AppField.Group(null, "Operator", true, UInt32Instr::getOperator, UInt32Instr::setOperator, null));
		fields.add(new AppField.UInt32(null, "InitialValue", true, UInt32Instr::getInitialValue, UInt32Instr::setInitialValue));
		return new AppType("16013", "UInt32Instr", UInt32Instr.class, UInt32Instr::new, fields);
	}
	
}
