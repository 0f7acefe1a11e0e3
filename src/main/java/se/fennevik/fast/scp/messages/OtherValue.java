/*
 * Carries the foreign attributes and foreign elements attached to an instruction or value.
 * SequenceInstr stores a dictionary name here as a single foreign attribute and scans the
 * attribute list to read it back. apptype() maps both lists as sequences of references to the
 * "Attribute" and "Element" types.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class OtherValue {

	/**
	 * Starts null, unlike ForeignElements. SequenceInstr sets a fresh list whenever it creates an
	 * OtherValue, and its toField() loop iterates this list directly.
	 */
	private List<AttributeValue> ForeignAttributes;
	/**
	 * Starts as an empty list, so a fresh instance prints ForeignElements=[].
	 */
	private List<Element> ForeignElements = new ArrayList<Element>();

	// Accessors
	public List<AttributeValue> getForeignAttributes() {
		// Returns the stored list itself, so changes made through it alter this object.
		return ForeignAttributes;
	}

	public void setForeignAttributes(List<AttributeValue> ForeignAttributes) {
		this.ForeignAttributes = ForeignAttributes;
	}

	public List<Element> getForeignElements() {
		return ForeignElements;
	}

	public void setForeignElements(List<Element> ForeignElements) {
		this.ForeignElements = ForeignElements;
	}

	// Object Overrides
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("OtherValue[");
		str.append("ForeignAttributes=").append(ForeignAttributes).append(',');
		str.append("ForeignElements=").append(ForeignElements).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();
		fields.add(new AppField.Sequence(null, "ForeignAttributes", false, OtherValue::getForeignAttributes, OtherValue::setForeignAttributes, AppField.Type.REFERENCE, "Attribute"));
		fields.add(new AppField.Sequence(null, "ForeignElements", false, OtherValue::getForeignElements, OtherValue::setForeignElements, AppField.Type.REFERENCE, "Element"));

		return new AppType(null, "Other", OtherValue.class, OtherValue::new, fields);
	}
}
