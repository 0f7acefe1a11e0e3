/*
 * Immutable description of one template: an id, a required name, a field list, an optional
 * dictionary name, a type reference and a reset flag. The constructor copies the field list into
 * an unmodifiable list and rejects duplicate field names. normalize applies the template's
 * dictionary, or the parent's when it has none, to every field. It returns a copy whose own
 * dictionary name is null.
 */
package se.fennevik.fast.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A template holds the fields used when compressing or decompressing data.
 */
public class Template {

	private final String id;
	private final boolean reset;
	private final String dictionaryName;
	private final List<TemplateField> fields;
	private final String name;
	private final String typeRef;
	
	public Template(String id, String name, List<TemplateField> fields,
			String dictionaryName, String typeRef, boolean reset) {
		if (name == null)
			throw new NullPointerException("name");
		if (fields == null)
			throw new NullPointerException("fields");
		this.id = id;
		this.name = name;
		this.fields = Collections.unmodifiableList(new ArrayList<TemplateField>(fields));
		this.dictionaryName = dictionaryName;
		this.typeRef = typeRef;
		this.reset = reset;
		
		// verify that names are unique
		Set<String> fieldNames = new HashSet<String>();
		for (TemplateField templateField : fields) {
			if (templateField.getType() == TemplateField.Type.TEMPLATE_REF)
				continue;
			else if (!fieldNames.add(templateField.getName()))
				throw new IllegalArgumentException("Duplicate field name: " + templateField.getName());
		}
	}
	
	public String getID() {
		return id;
	}
	
	public String getDictionaryName() {
		return dictionaryName;
	}
	
	public List<TemplateField> getFields() {
		return fields;
	}
	
	
	public String getName() {
		return name;
	}
	
	public String getTypeRef() {
		return typeRef;
	}
	
	public boolean isReset() {
		return reset;
	}
	
	public Template normalize(String parentDictName) {
		// The template's own dictionary overrides the parent's: with dictionaryName null and
		// parent "global", every field is normalized with "global".
		String dict = dictionaryName != null ? dictionaryName : parentDictName;
		ArrayList<TemplateField> newFields = new ArrayList<TemplateField>(fields.size());
		for (TemplateField f : fields)
			newFields.add(f.normalize(dict));
		
		// The dictionary name has already been pushed into the fields, so the copy carries null
		// for it.
		return new Template(id, name, newFields, null, typeRef, reset);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Template[");
		sb.append("id=").append(id);
		sb.append(",name=").append(name);
		sb.append(",dictionaryName=").append(dictionaryName);
		sb.append(",typeRef=").append(typeRef);
		sb.append(",reset=").append(reset);
		sb.append(",fields=[");
		boolean first = true;
		for (TemplateField templateField : fields) {
			if (first)
				first = false;
			else
				sb.append(",");
			sb.append(templateField);
		}
		sb.append("]");
		sb.append("]");
		return sb.toString();
	}
}
