/*
 * A mutable namespace-and-name pair. TailOp holds its dictionary key in one. apptype() describes
 * both string properties through getter and setter references and a no-arg factory, under the type
 * name "Key".
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class Key {

	private String Ns;
	private String Name;

	// Constructors
	public Key() {
	}

	public Key(String ns, String name) {
		Ns = ns;
		Name = name;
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

	// Object Overrides
	public String toString() {
		// Each field is appended with a trailing comma, and the last comma is then overwritten
		// with ']'. For example, new Key("a", "b") prints Key[Ns=a,Name=b], and a null field
		// prints as null.
		StringBuilder str = new StringBuilder();
		str.append("Key[");
		str.append("Ns=").append(Ns).append(',');
		str.append("Name=").append(Name).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();

		fields.add(new AppField.StringUnicode(null, "Ns", false, Key::getNs, Key::setNs));
		fields.add(new AppField.StringUnicode(null, "Name", false, Key::getName, Key::setName));

		return new AppType(null, "Key", Key.class, Key::new, fields);
	}
}
