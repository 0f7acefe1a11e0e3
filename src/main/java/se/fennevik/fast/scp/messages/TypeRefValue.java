/*
 * Carries a type reference inside template messages as a namespace, a name and extra data in
 * Other. TemplateDef fills only Ns, with an empty string, and Name, and reads back only Name.
 * apptype exposes all three members under the group name TypeRef, the name that TemplateDef's own
 * apptype refers to.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class TypeRefValue {
	private String Ns;
	private String Name;
	private OtherValue Other;
	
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
	public OtherValue getOther() {
		return Other;
	}
	public void setOther(OtherValue Other) {
		this.Other = Other;
	}
	
	@Override
	public String toString() {
		// Ends each member with a comma and turns the last comma into ']', giving for example
		// TypeRefValue[Ns=,Name=Price,Other=null].
		StringBuilder str = new StringBuilder();
		str.append("TypeRefValue[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("Other=").append(Other).append(',');
		str.setCharAt(str.length() - 1, ']');
		return str.toString();
	}
	
	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, TypeRefValue::getNs, TypeRefValue::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, TypeRefValue::getName, TypeRefValue::setName));
		fields.add(new AppField.Group(null, "Other", true, TypeRefValue::getOther, TypeRefValue::setOther, "Other"));
		return new AppType(null, "TypeRef", TypeRefValue.class, TypeRefValue::new, fields);
	}
	
}
