/*
 * A message with no fields. apptype() registers an empty field list under the name "Reset", and
 * toString() always prints Reset[].
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class Reset {

	// Static Fields
	static public final String NAME = Reset.class.getSimpleName();

	// Object Overrides
	public String toString() {
		return "Reset[]";
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();


		return new AppType("120", "Reset", Reset.class, Reset::new, fields);
	}
}
