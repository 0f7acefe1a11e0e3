/*
 * Declares a template by namespace, name and numeric id. It is a plain bean with an empty
 * constructor and a full constructor. apptype() registers the three properties, mapping the id
 * through a UInt32 field.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class TemplateDecl {

	private String Ns;
	private String Name;
	/**
	 * Because this is an int, an instance made with the empty constructor has id 0 until it is
	 * set.
	 */
	private int TemplateId;

	// Constructors
	public TemplateDecl() {
	}

	public TemplateDecl(String Ns, String Name, int TemplateId) {
		this.Ns = Ns;
		this.Name = Name;
		this.TemplateId = TemplateId;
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

	public int getTemplateId() {
		return TemplateId;
	}

	public void setTemplateId(int TemplateId) {
		this.TemplateId = TemplateId;
	}

	// Object Overrides
	public String toString() {
		// For example, new TemplateDecl("", "T", 5) prints TemplateDecl[Ns=,Name=T,TemplateId=5];
		// the id is always printed as a number, never null.
		StringBuilder str = new StringBuilder();
		str.append("TemplateDecl[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.append("TemplateId=").append(TemplateId).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();
		fields.add(new AppField.StringUnicode(null, "Ns", false, TemplateDecl::getNs, TemplateDecl::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, TemplateDecl::getName, TemplateDecl::setName));
		fields.add(new AppField.UInt32(null, "TemplateId", false, TemplateDecl::getTemplateId, TemplateDecl::setTemplateId));

		return new AppType("16010", "TemplateDecl", TemplateDecl.class, TemplateDecl::new, fields);
	}
}
