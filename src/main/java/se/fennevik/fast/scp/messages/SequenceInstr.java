/*
 * Converts between a template's sequence field and its message form. The constructor flattens a
 * TemplateField.Sequence into strings, an int flag, a TypeRefValue, a LengthValue2, an OtherValue
 * carrying the dictionary name, and a list of child instruction messages built by Helper.
 * toField() reverses each of those steps, again going through Helper for the children and for the
 * length operator. apptype() lists the eight properties in declaration order.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

public class SequenceInstr {

	private String Ns;
	private String Name;
	private String AuxId;

	/**
	 * 0: Mandatory Sequence
	 * 1: Optional Sequence
	 */
	private int Optional;

	private OtherValue Other;
	private TypeRefValue TypeRef;
	private LengthValue2 Length;
	/**
	 * Each element is whatever Helper.toMsgFromField returns for a child field, which is why the
	 * list holds Object. The order follows the template field's children.
	 */
	private List<Object> Instructions;

	// Constructors
	public SequenceInstr() {
	}

	public SequenceInstr(TemplateField.Sequence field) {
		// On this path the namespace is always the empty string, and the same goes for the TypeRef
		// and the length name. It is not taken from the field.
		this.Ns = "";
		this.Name = field.getName();
		this.AuxId = field.getID();
		// Encodes the boolean as the int flag: true gives 1 and false gives 0.
		this.Optional = field.isOptional() ? 1 : 0;

		// Type Ref
		if (field.getTypeRef() != null) {
			this.TypeRef = new TypeRefValue();
			this.TypeRef.setNs("");
			this.TypeRef.setName(field.getTypeRef());
		}

		// Instructions
		this.Instructions = new ArrayList<Object>(field.getFields().size());
		// Children are converted one by one in order, so the message list lines up with the
		// template's field list.
		for (TemplateField f : field.getFields()) {
			this.Instructions.add(Helper.toMsgFromField(f));
		}

		// Length
		if (field.getLengthName() != null || field.getLengthOp() != null) {
			this.Length = new LengthValue2();
			if (field.getLengthName() != null) {
				this.Length.setName(new NameValue("", field.getLengthName(), null));
			}
			if (field.getLengthOp() != null) {
				// The initial value is stored apart from the operator object. toField() formats it
				// back to a string and hands it to the operator conversion.
				this.Length.setInitialValue(field.getLengthOp().getInitialValueAsUInt32());
				this.Length.setOperator(Helper.toMsgFromTemplateFieldOperator(field.getLengthOp()));
			}
		}

		// Optional Elements
		if (field.getDictionaryName() != null) {
			this.Other = new OtherValue();
			List<AttributeValue> foreignAttrs = new ArrayList<AttributeValue>(1);

			// The dictionary travels as one foreign attribute in the NS_FAST namespace named
			// "dictionary", which is exactly the pair that toField() searches for.
			foreignAttrs.add(new AttributeValue(Helper.NS_FAST, "dictionary", field.getDictionaryName()));

			Other.setForeignAttributes(foreignAttrs);
		}
	}

	/**
	 * Rebuilds a TemplateField.Sequence from the message fields. The id comes from AuxId,
	 * optionality from the int flag, and the children come from Helper.toFieldFromMsg in list
	 * order.
	 */
	public TemplateField.Sequence toField() {
		// Optional Element Variables
		String dictionary = null;

		// Inspect Optional Elements
		if (Other != null) {
			// Scan Foreign Attributes
			for (AttributeValue foreignAttr : Other.getForeignAttributes()) {
				// Extract FAST Attribute
				if (Helper.NS_FAST.equals(foreignAttr.getNs())) {
					// The first attribute that matches both the namespace and the name wins, and
					// break stops the scan. Attributes in other namespaces or with other names are
					// ignored.
					if ("dictionary".equals(foreignAttr.getName())) {
						// Extract Dictionary Attribute
						dictionary = foreignAttr.getValue();
						break;
					}
				}
			}
		}

		// Instructions
		List<TemplateField> fields = new ArrayList<TemplateField>(this.Instructions.size());
		for (Object instr : this.Instructions) {
			fields.add(Helper.toFieldFromMsg(instr));
		}

		// Length
		String lengthName = null;
		TemplateFieldOperator lengthOp = null;
		if (Length != null) {
			if (Length.getName() != null) {
				// Only the inner name is kept; the NameValue's namespace and auxiliary id are
				// dropped.
				lengthName = Length.getName().getName();
			}
			String lengthOpInitialValue = null;
			if (Length.getInitialValue() != null) {
				lengthOpInitialValue = TemplateFieldOperator.formatUInt32(Length.getInitialValue());
			}
			// When the operator is null, lengthOp stays null and the formatted initial value is
			// discarded, so an initial value with no operator does not reach the template field.
			if (Length.getOperator() != null) {
				lengthOp = Helper.toTemplateFieldOperatorFromMsg(Length.getOperator(), lengthOpInitialValue);
			}
		}

		// Type Ref
		String typeRefName = null;
		if (TypeRef != null) {
			typeRefName = TypeRef.getName();
		}

		// Only the TypeRef's name is used here; its namespace is dropped, just like the length
		// name's.
		return new TemplateField.Sequence(this.AuxId, this.Name, this.Optional == 1, fields, dictionary, lengthName, lengthOp, typeRefName);
	}

	// Accessors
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

	public TypeRefValue getTypeRef() {
		return TypeRef;
	}

	public void setTypeRef(TypeRefValue TypeRef) {
		this.TypeRef = TypeRef;
	}

	public LengthValue2 getLength() {
		return Length;
	}

	public void setLength(LengthValue2 Length) {
		this.Length = Length;
	}

	public List<Object> getInstructions() {
		return Instructions;
	}

	public void setInstructions(List<Object> Instructions) {
		this.Instructions = Instructions;
	}

	// Object Overrides
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("SequenceInstr[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("AuxId=").append(AuxId).append(',');
		str.append("Optional=").append(Optional).append(',');
		str.append("Other=").append(Other).append(',');
		str.append("TypeRef=").append(TypeRef).append(',');
		str.append("Length=").append(Length).append(',');
        str.append("Instructions=").append(Instructions).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, SequenceInstr::getNs, SequenceInstr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, SequenceInstr::getName, SequenceInstr::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", true, SequenceInstr::getAuxId, SequenceInstr::setAuxId));
		// The int flag is mapped through a UInt32 field.
		fields.add(new AppField.UInt32(null, "Optional", false, SequenceInstr::getOptional, SequenceInstr::setOptional));
		fields.add(new AppField.Group(null, "Other", true, SequenceInstr::getOther, SequenceInstr::setOther, "Other"));
		fields.add(new AppField.Group(null, "TypeRef", true, SequenceInstr::getTypeRef, SequenceInstr::setTypeRef, "TypeRef"));
		// "LengthValue2" matches the name that LengthValue2.apptype() registers.
		fields.add(new AppField.Group(null, "Length", true, SequenceInstr::getLength, SequenceInstr::setLength, "LengthValue2"));
		// The element type name is null because the instructions are of mixed message types.
		fields.add(new AppField.Sequence(null, "Instructions", false, SequenceInstr::getInstructions, SequenceInstr::setInstructions, AppField.Type.REFERENCE, null));

		return new AppType("16023", "SequenceInstr", SequenceInstr.class, SequenceInstr::new, fields);
	}
}
