/*
 * Holds one unsigned 64-bit field instruction of a template in SCP message form and converts it
 * both ways. The constructor takes name, ID and optional flag from a TemplateField.UInt64. Only
 * when an operator is present does it also take the initial value as a 64-bit number and a message
 * form of the operator made by Helper. toField builds the field again from these members. apptype
 * describes them in declaration order for the application layer.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class UInt64Instr {
	private String Ns;
	private String Name;
	private String AuxId;
	/**
	 * Optional flag held as 0 or 1, and only 1 makes the rebuilt field optional.
	 */
	private int Optional;
	private OtherValue Other;
	/**
	 * Operator message object, or null for a field without an operator.
	 */
	private Object Operator;
	/**
	 * Boxed Long that stays null without an operator. It is filled with getInitialValueAsUInt64
	 * and read back through formatUInt64.
	 */
	private Long InitialValue;
	
	public UInt64Instr() {
		
	}
	
	public UInt64Instr(TemplateField.UInt64 field) {
		Ns = "";
		Name = field.getName();
		AuxId = field.getID();
		Optional = field.isOptional() ? 1 : 0;
		TemplateFieldOperator op = field.getOp();
		if (op != null) {
			InitialValue = op.getInitialValueAsUInt64();
			Operator = Helper.toMsgFromTemplateFieldOperator(op);
		}
	}
	
	/**
	 * Turns InitialValue into text with formatUInt64 and passes it with Operator to Helper to
	 * rebuild the operator. Other and Ns do not reach the field.
	 */
	public TemplateField.UInt64 toField() {
		return new TemplateField.UInt64(AuxId, Name, Optional == 1, Helper.toTemplateFieldOperatorFromMsg(Operator, TemplateFieldOperator.formatUInt64(InitialValue)));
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
	public Long getInitialValue() {
		return InitialValue;
	}
	public void setInitialValue(Long InitialValue) {
		this.InitialValue = InitialValue;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("UInt64Instr[");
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
		fields.add(new AppField.StringUnicode(null, "Ns", false, UInt64Instr::getNs, UInt64Instr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, UInt64Instr::getName, UInt64Instr::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", true, UInt64Instr::getAuxId, UInt64Instr::setAuxId));
		fields.add(new AppField.UInt32(null, "Optional", false, UInt64Instr::getOptional, UInt64Instr::setOptional));
		fields.add(new AppField.Group(null, "Other", true, UInt64Instr::getOther, UInt64Instr::setOther, "Other"));
		fields.add(new AppField.Group(null, "Operator", true, UInt64Instr::getOperator, UInt64Instr::setOperator, null));
		// InitialValue is described as UInt64 here, while Optional stays UInt32.
		fields.add(new AppField.UInt64(null, "InitialValue", true, UInt64Instr::getInitialValue, UInt64Instr::setInitialValue));
		return new AppType("16015", "UInt64Instr", UInt64Instr.class, UInt64Instr::new, fields);
	}
	
}
