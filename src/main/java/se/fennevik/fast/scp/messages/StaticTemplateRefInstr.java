/*
 * The message form of a static reference to another template by name. The constructor takes the
 * referenced template's name from a TemplateField.TemplateRef and sets an empty namespace.
 * toField() builds a new TemplateRef from the name alone, so Ns and Other exist in the message but
 * never reach the template field. apptype() registers the three properties, with Other linked by
 * the type name "Other".
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;

public class StaticTemplateRefInstr {

	private String Ns;
	private String Name;
	private OtherValue Other;

	// Constructors
	public StaticTemplateRefInstr() {
	}

	public StaticTemplateRefInstr(TemplateField.TemplateRef field) {
		this.Ns = "";
		// Other is not set here and stays null.
		this.Name = field.getTemplateRef();
	}

	public TemplateField.TemplateRef toField() {
		// For example, a message with Name "Header" gives new TemplateRef("Header"), whatever Ns
		// or Other hold.
		return new TemplateField.TemplateRef(Name);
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

	public OtherValue getOther() {
		return Other;
	}

	public void setOther(OtherValue Other) {
		this.Other = Other;
	}

	// Object Overrides
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("StaticTemplateRefInstr[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("Other=").append(Other).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, StaticTemplateRefInstr::getNs, StaticTemplateRefInstr::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, StaticTemplateRefInstr::getName, StaticTemplateRefInstr::setName));
		fields.add(new AppField.Group(null, "Other", true, StaticTemplateRefInstr::getOther, StaticTemplateRefInstr::setOther, "Other"));

		return new AppType("16021", "StaticTemplateRefInstr", StaticTemplateRefInstr.class, StaticTemplateRefInstr::new, fields);
	}
}
