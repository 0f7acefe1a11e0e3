/*
 * A bean for a length element that holds a namespace, a name, an auxiliary id and an OtherValue
 * group. apptype() registers the four properties under the type name "Length". The Other group is
 * linked by "Other", the name that OtherValue.apptype() registers. SequenceInstr stores its length
 * in LengthValue2 instead, which nests the name inside a NameValue rather than holding the strings
 * directly.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class LengthValue {

	private String Ns;
	private String Name;
	private String AuxId;
	private OtherValue Other;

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

	public OtherValue getOther() {
		return Other;
	}

	public void setOther(OtherValue Other) {
		this.Other = Other;
	}

	// Object Overrides
	public String toString() {
		// Same trailing-comma scheme as the other beans: a value with Ns "", Name "n" and nothing
		// else set prints LengthValue[Ns=,Name=n,AuxId=null,Other=null].
		StringBuilder str = new StringBuilder();
		str.append("LengthValue[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("AuxId=").append(AuxId).append(',');
		str.append("Other=").append(Other).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();

		fields.add(new AppField.StringUnicode(null, "Ns", false, LengthValue::getNs, LengthValue::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, LengthValue::getName, LengthValue::setName));
		// AuxId and Other pass true as the third argument, while Ns and Name pass false.
		fields.add(new AppField.StringUnicode(null, "AuxId", true, LengthValue::getAuxId, LengthValue::setAuxId));
		fields.add(new AppField.Group(null, "Other", true, LengthValue::getOther, LengthValue::setOther, "Other"));

		return new AppType(null, "Length", LengthValue.class, LengthValue::new, fields);
	}
}
