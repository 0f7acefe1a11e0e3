/*
 * Names a field by namespace, name and optional auxiliary id. SequenceInstr wraps a sequence's
 * length-field name in one, with an empty namespace and a null auxiliary id, and reads back only
 * the name. apptype() registers it as "Name", the type name that LengthValue2 gives its Name
 * group.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class NameValue {

	private String Ns;
	private String Name;
	private String AuxId;

	// Constructors
	public NameValue() {
	}

	/**
	 * Stores all three values exactly as given, nulls included.
	 */
	public NameValue(String Ns, String Name, String AuxId) {
		this.Ns = Ns;
		this.Name = Name;
		this.AuxId = AuxId;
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

	// Object Overrides
	public String toString() {
		// For example, new NameValue("", "len", null) prints NameValue[Ns=,Name=len,AuxId=null].
		StringBuilder str = new StringBuilder();
		str.append("NameValue[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("AuxId=").append(AuxId).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, NameValue::getNs, NameValue::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, NameValue::getName, NameValue::setName));
		fields.add(new AppField.StringUnicode(null, "AuxId", true, NameValue::getAuxId, NameValue::setAuxId));

		return new AppType(null, "Name", NameValue.class, NameValue::new, fields);
	}
}
