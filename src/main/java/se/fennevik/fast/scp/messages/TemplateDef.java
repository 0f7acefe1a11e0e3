/*
 * Converts a Template to and from its SCP message form and describes that form to the application
 * layer. The Template constructor copies the template's values into message members and turns each
 * TemplateField into an instruction object through Helper. toTemplate reverses the mapping and
 * reads the dictionary back from the foreign attributes of Other. apptype lists the members in
 * declaration order, with getter and setter references, so that generic code can fill instances
 * made by the no-argument constructor and read them back.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.TemplateField;

/**
 * Describes a template definition in an SCP message.
 */
public class TemplateDef {
	private String Ns;
	private String Name;
	private String AuxId;
	private Integer TemplateId;
	private TypeRefValue TypeRef;
	/**
	 * Reset flag held as an integer: the constructor writes 0 or 1, and toTemplate treats only 1
	 * as a reset template.
	 */
	private int Reset;
	private OtherValue Other;
	/**
	 * Instruction objects, one for each template field and in field order, made by
	 * Helper.toMsgFromField.
	 */
	private List<Object> Instructions;
	
	/**
	 * No-argument constructor that apptype passes to AppType; every member keeps its default until
	 * a setter runs.
	 */
	public TemplateDef() {
		
	}
	
	/**
	 * Builds the message form of a Template. Ns is always the empty string. TemplateId keeps its
	 * default (null), and Reset is 1 for a reset template. TypeRef and Other are set only when the
	 * template has a type reference or a dictionary.
	 */
	public TemplateDef(Template tmpl) {
		Ns = "";
		Name = tmpl.getName();
		AuxId = tmpl.getID();
		Reset = tmpl.isReset() ? 1 : 0;
		if (tmpl.getTypeRef() != null) {
			TypeRef = new TypeRefValue();
			TypeRef.setNs("");
			TypeRef.setName(tmpl.getTypeRef());
		}
		Instructions = new ArrayList<>(tmpl.getFields().size());
		for (TemplateField field : tmpl.getFields()) {
			Instructions.add(Helper.toMsgFromField(field));
		}
		if (tmpl.getDictionaryName() != null) {
			Other = new OtherValue();
			List<AttributeValue> foreignAttrs = new ArrayList<>(1);
			// The dictionary travels as one foreign attribute in the Helper.NS_FAST namespace
			// named dictionary, which is the exact key that toTemplate searches for.
			foreignAttrs.add(new AttributeValue(Helper.NS_FAST, "dictionary", tmpl.getDictionaryName()));
			Other.setForeignAttributes(foreignAttrs);
		}
	}
	
	/**
	 * Rebuilds a Template from the members. The first foreign attribute in Other with namespace
	 * Helper.NS_FAST and name dictionary supplies the dictionary, which stays null when Other is
	 * null or nothing matches. Instructions must be non-null. Only the name of TypeRef is used,
	 * and TemplateId plays no part.
	 */
	public Template toTemplate() {

		String dictionary = null;
		if (Other != null) {
			for (AttributeValue foreignAttr : Other.getForeignAttributes()) {
				if (Helper.NS_FAST.equals(foreignAttr.getNs()) && "dictionary".equals(foreignAttr.getName())) {
					dictionary = foreignAttr.getValue();
					break;
				}
			}
		}
		
		List<TemplateField> fields = new ArrayList<>(Instructions.size());
		for (Object obj : Instructions) {
			fields.add(Helper.toFieldFromMsg(obj));
		}
		
		String typeRefName = null;
		if (TypeRef != null) {
			typeRefName = TypeRef.getName();
		}
		
		// Reset == 1 gives a reset template, while 0 or any other value, such as 2, gives a
		// non-reset one.
		return new Template(AuxId, Name, fields, dictionary, typeRefName, Reset == 1);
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
	public Integer getTemplateId() {
		return TemplateId;
	}
	public void setTemplateId(Integer TemplateId) {
		this.TemplateId = TemplateId;
	}
	public TypeRefValue getTypeRef() {
		return TypeRef;
	}
	public void setTypeRef(TypeRefValue TypeRef) {
		this.TypeRef = TypeRef;
	}
	public int getReset() {
		return Reset;
	}
	public void setReset(int Reset) {
		this.Reset = Reset;
	}
	public OtherValue getOther() {
		return Other;
	}
	public void setOther(OtherValue Other) {
		this.Other = Other;
	}
	public List<Object> getInstructions() {
		return Instructions;
	}
	public void setInstructions(List<Object> Instructions) {
		this.Instructions = Instructions;
	}
	
	@Override
	public String toString() {
		// Appends every member followed by a comma and then replaces the last comma with ']'. A
		// template named T with ID 7 and no fields prints
		// TemplateDef[Ns=,Name=T,AuxId=7,TemplateId=null,TypeRef=null,Reset=0,Other=null,Instructions=[]].
		StringBuilder str = new StringBuilder();
		str.append("TemplateDef[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("AuxId=").append(AuxId).append(',');
		str.append("TemplateId=").append(TemplateId).append(',');
		str.append("TypeRef=").append(TypeRef).append(',');
		str.append("Reset=").append(Reset).append(',');
		str.append("Other=").append(Other).append(',');
		str.append("Instructions=").append(Instructions).append(',');
		str.setCharAt(str.length() - 1, ']');
		return str.toString();
	}
	
	/**
	 * Gives each member a name, a value kind, a flag and accessor references. TemplateId, TypeRef
	 * and Other, which the Template constructor can leave null, get true. Ns, Reset and
	 * Instructions, which it always sets, get false. Reset is described as UInt32 even though it
	 * is held as an int.
	 */
	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, TemplateDef::getNs, TemplateDef::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, TemplateDef::getName, TemplateDef::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", true, TemplateDef::getAuxId, TemplateDef::setAuxId));
		fields.add(new AppField.UInt32(null, "TemplateId", true, TemplateDef::getTemplateId, TemplateDef::setTemplateId));
		fields.add(new AppField.Group(null, "TypeRef", true, TemplateDef::getTypeRef, TemplateDef::setTypeRef, "TypeRef"));
		fields.add(new AppField.UInt32(null, "Reset", false, TemplateDef::getReset, TemplateDef::setReset));
		fields.add(new AppField.Group(null, "Other", true, TemplateDef::getOther, TemplateDef::setOther, "Other"));
		fields.add(new AppField.Sequence(null, "Instructions", false, TemplateDef::getInstructions, TemplateDef::setInstructions, AppField.Type.REFERENCE, null));
		return new AppType("16011", "TemplateDef", TemplateDef.class, TemplateDef::new, fields);
	}
	
}
