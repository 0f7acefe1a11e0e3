/*
 * Message form of a signed 64-bit integer template field, converted from the field by the
 * constructor and back by toField. The operator and its initial value are kept apart. Helper turns
 * the operator into an operator message object, while the initial value is stored here as a Long.
 * toField formats it back to text and hands both to Helper to rebuild the operator.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class Int64Instr {
	private String Ns;
	private String Name;
	private String AuxId;
	private int Optional;
	private OtherValue Other;
	/**
	 * Typed Object since Helper may return any of several operator message classes.
	 */
	private Object Operator;
	private Long InitialValue;

	public Int64Instr() {

	}

	public Int64Instr(TemplateField.Int64 field) {
		// Namespace starts empty and is ignored by toField.
		this.Ns = "";
		this.Name = field.getName();
		this.AuxId = field.getID();
		this.Optional = field.isOptional() ? 1 : 0;

		TemplateFieldOperator op = field.getOp();
		// With no operator, Operator and InitialValue both stay null, so toField receives a null
		// operator from Helper.
		if (op != null) {
			// Taken from the operator before conversion, because the value is carried on this
			// instruction rather than in the operator message.
			this.InitialValue = op.getInitialValueAsInt64();
			this.Operator = Helper.toMsgFromTemplateFieldOperator(op);
		}
	}

	public TemplateField.Int64 toField() {
		return new TemplateField.Int64(
				this.AuxId,
				this.Name,
				this.Optional == 1,
				Helper.toTemplateFieldOperatorFromMsg(this.Operator,
						TemplateFieldOperator.formatInt64(this.InitialValue)));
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

	@java.lang.Override
	public java.lang.String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Int64Instr[");
		sb.append("Ns=").append(Ns).append(',');
		sb.append("Name=").append(Name).append(',');
		sb.append("AuxId=").append(AuxId).append(',');
		sb.append("Optional=").append(Optional).append(',');
		sb.append("Other=").append(Other).append(',');
		sb.append("Operator=").append(Operator).append(',');
		sb.append("InitialValue=").append(InitialValue).append(',');
		// Each entry leaves a trailing comma that is turned into the closing bracket, e.g.
		// Int64Instr[Ns=,Name=n,...,InitialValue=7].
		sb.setCharAt(sb.length() - 1, ']');
		return sb.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Ns", Boolean.FALSE, Int64Instr::getNs, Int64Instr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", Boolean.FALSE, Int64Instr::getName, Int64Instr::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", Boolean.TRUE, Int64Instr::getAuxId, Int64Instr::setAuxId));
		fields.add(
				new AppField.UInt32(null, "Optional", Boolean.FALSE, Int64Instr::getOptional, Int64Instr::setOptional));
		fields.add(new AppField.Group(null, "Other", Boolean.TRUE, Int64Instr::getOther, Int64Instr::setOther,
				"Other"));
		// Given a null final argument, unlike Other, because Operator's value may be one of
		// several classes.
		fields.add(new AppField.Group(null, "Operator", Boolean.TRUE, Int64Instr::getOperator, Int64Instr::setOperator,
				null));
		// Signed 64-bit and optional, matching the nullable Long field.
		fields.add(new AppField.Int64(null, "InitialValue", Boolean.TRUE, Int64Instr::getInitialValue,
				Int64Instr::setInitialValue));
		return new AppType("16014", "Int64Instr", Int64Instr.class, Int64Instr::new, fields);
	}
}
