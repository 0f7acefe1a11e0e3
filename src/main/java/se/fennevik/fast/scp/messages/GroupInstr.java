/*
 * Converts a template group field to and from a flat message object whose properties apptype
 * describes to the message layer. The converting constructor copies the group's name, id, optional
 * flag and type reference into fields. It turns each child into an instruction object through
 * Helper, which calls back here for nested groups. toField reverses the walk. The dictionary name
 * has no field of its own: it rides as a foreign attribute inside Other, so both directions must
 * agree on its namespace and attribute name.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;

public class GroupInstr {
	private String Ns;
	private String Name;
	private String AuxId;
	private int Optional;
	private OtherValue Other;
	private TypeRefValue TypeRef;
	/**
	 * Holds instruction objects of unrelated classes, hence the Object element type; Helper picks
	 * each element's conversion by its runtime class.
	 */
	private List<Object> Instructions;

	public GroupInstr() {
	}

	// Constructor from TemplateField.Group
	public GroupInstr(TemplateField.Group field) {

		this.Ns = "";
		this.Name = field.getName();
		this.AuxId = field.getID();
		// Stored as 1 or 0; toField treats only 1 as optional, so a value such as 2 set through
		// setOptional reads back as mandatory.
		this.Optional = field.isOptional() ? 1 : 0;

		if (field.getTypeRef() != null) {
			this.TypeRef = new TypeRefValue();
			this.TypeRef.setNs("");
			this.TypeRef.setName(field.getTypeRef());
		}

		// Child order is kept, and toField rebuilds the field list by iterating in that same
		// order.
		this.Instructions = new ArrayList<>(field.getFields().size());
		for (TemplateField f : field.getFields())
			this.Instructions.add(Helper.toMsgFromField(f));

		// Other-element for Dictionaries
		if (field.getDictionaryName() != null) {
			// Only created when a dictionary is named, so a group without one keeps Other null and
			// toField skips the attribute scan.
			this.Other = new OtherValue();

			List<AttributeValue> ForeignAttributes = new ArrayList<>(1);

			ForeignAttributes
					.add(new AttributeValue(Helper.NS_FAST, "dictionary", field.getDictionaryName()));
			Other.setForeignAttributes(ForeignAttributes);
		}
	}

	// Convert to TemplateField.Group
	public TemplateField.Group toField() {
		String dictionaryName = null;
		if (Other != null) {
			// Attributes outside the FAST namespace are skipped and the first one named dictionary
			// wins; for example (NS_FAST, "dictionary", "d1") yields dictionaryName "d1".
			for (AttributeValue foreignAttr : Other.getForeignAttributes()) {
				if (!Helper.NS_FAST.equals(foreignAttr.getNs())) {
					continue;
				}

				if ("dictionary".equals(foreignAttr.getName())) {
					dictionaryName = foreignAttr.getValue();
					break;
				}
			}
		}

		List<TemplateField> fields = new ArrayList<>(Instructions.size());
		for (Object instruction : Instructions)
			fields.add(Helper.toFieldFromMsg(instruction));

		String typeRefName = null;
		if (TypeRef != null) {
			// Only the name is read back; the namespace set on TypeRef is not carried into the
			// template field.
			typeRefName = TypeRef.getName();
		}

		return new TemplateField.Group(AuxId, Name, Optional == 1, fields,
				dictionaryName, typeRefName);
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

	public TypeRefValue getTypeRef() {
		return TypeRef;
	}

	public void setTypeRef(TypeRefValue TypeRef) {
		this.TypeRef = TypeRef;
	}

	public List<Object> getInstructions() {
		return Instructions;
	}

	public void setInstructions(List<Object> Instructions) {
		this.Instructions = Instructions;
	}

	@java.lang.Override
	public java.lang.String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GroupInstr[");
		sb.append("Ns=").append(Ns).append(',');
		sb.append("Name=").append(Name).append(',');
		sb.append("AuxId=").append(AuxId).append(',');
		sb.append("Optional=").append(Optional).append(',');
		sb.append("Other=").append(Other).append(',');
		sb.append("TypeRef=").append(TypeRef).append(',');
		sb.append("Instructions=").append(Instructions).append(',');
		// Every entry ends with a comma, so overwriting the last one closes the bracket, e.g.
		// GroupInstr[Ns=,Name=g,...,Instructions=[]].
		sb.setCharAt(sb.length() - 1, ']');
		return sb.toString();
	}

	/**
	 * Lists each property with its name, whether it may be absent, and its getter and setter, so
	 * the message layer can read instances and fill ones made by the no-argument constructor;
	 * Optional travels as an unsigned 32-bit integer.
	 */
	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Ns", Boolean.FALSE, GroupInstr::getNs, GroupInstr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", Boolean.FALSE, GroupInstr::getName, GroupInstr::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", Boolean.TRUE, GroupInstr::getAuxId, GroupInstr::setAuxId));
		fields.add(new AppField.UInt32(null, "Optional", Boolean.FALSE, GroupInstr::getOptional,
				GroupInstr::setOptional));
		fields.add(
				new AppField.Group(null, "Other", Boolean.TRUE, GroupInstr::getOther, GroupInstr::setOther, "Other"));
		fields.add(new AppField.Group(null, "TypeRef", Boolean.TRUE, GroupInstr::getTypeRef, GroupInstr::setTypeRef,
				"TypeRef"));
		fields.add(
				new AppField.Sequence(null, "Instructions", Boolean.FALSE, GroupInstr::getInstructions,
						GroupInstr::setInstructions,
						AppField.Type.REFERENCE,
						null));
		return new AppType("16024",
				"GroupInstr",
				GroupInstr.class, GroupInstr::new, fields);
	}
}
