/*
 * Message form of a signed 32-bit integer template field, built by the converting constructor and
 * turned back by toField. The operator and its initial value are split apart. The operator goes
 * through Helper into an operator message class, while the initial value is kept here as an
 * Integer. toField formats that value back to text and rejoins it with the operator.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class Int32Instr {
	private String Ns;
	private String Name;
	private String AuxId;
	private int Optional;
	private OtherValue Other;
	/**
	 * Held as Object because it may be any of the operator message classes Helper produces.
	 */
	private Object Operator;
	private Integer InitialValue;

	public Int32Instr() {
	}

	public Int32Instr(TemplateField.Int32 field) {
		// Namespace is always set empty here and is not passed back by toField.
		this.Ns = "";
		this.Name = field.getName();
		this.AuxId = field.getID();
		this.Optional = field.isOptional() ? 1 : 0;

		TemplateFieldOperator op = field.getOp();
		// A field without an operator leaves both Operator and InitialValue null, and toField then
		// gets a null operator back from Helper.
		if (op != null) {
			// Read here because the initial value is stored on this instruction, not inside the
			// operator message.
			this.InitialValue = op.getInitialValueAsInt32();
			this.Operator = Helper.toMsgFromTemplateFieldOperator(op);
		}
	}

	public TemplateField.Int32 toField() {
		return new TemplateField.Int32(
				this.AuxId,
				this.Name,
				this.Optional == 1,
				Helper.toTemplateFieldOperatorFromMsg(this.Operator,
						TemplateFieldOperator.formatInt32(this.InitialValue)));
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

	@java.lang.Override
	public java.lang.String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Int32Instr[");
		sb.append("Ns=").append(Ns).append(',');
		sb.append("Name=").append(Name).append(',');
		sb.append("AuxId=").append(AuxId).append(',');
		sb.append("Optional=").append(Optional).append(',');
		sb.append("Other=").append(Other).append(',');
		sb.append("Operator=").append(Operator).append(',');
		sb.append("InitialValue=").append(InitialValue).append(',');
		// Replaces the trailing comma with the closing bracket, giving e.g.
		// Int32Instr[Ns=,Name=n,...,InitialValue=5].
		sb.setCharAt(sb.length() - 1, ']');
		return sb.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Ns", Boolean.FALSE, Int32Instr::getNs, Int32Instr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", Boolean.FALSE, Int32Instr::getName, Int32Instr::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", Boolean.TRUE, Int32Instr::getAuxId, Int32Instr::setAuxId));
		fields.add(
				new AppField.UInt32(null, "Optional", Boolean.FALSE, Int32Instr::getOptional, Int32Instr::setOptional));
		fields.add(new AppField.Group(null, "Other", Boolean.TRUE, Int32Instr::getOther, Int32Instr::setOther,
				"Other"));
		// Registered with a null final argument, unlike Other, since Operator's value may be of
		// several classes.
		fields.add(new AppField.Group(null, "Operator", Boolean.TRUE, Int32Instr::getOperator, Int32Instr::setOperator,
				null));
		// Signed 32-bit and may be absent, matching the nullable Integer field.
		fields.add(new AppField.Int32(null, "InitialValue", Boolean.TRUE, Int32Instr::getInitialValue,
				Int32Instr::setInitialValue));
		return new AppType("16012", "Int32Instr", Int32Instr.class, Int32Instr::new, fields);
	}
}
