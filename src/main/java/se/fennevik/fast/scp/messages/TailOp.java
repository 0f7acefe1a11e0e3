/*
 * The message form of a tail operator, holding a dictionary name, a dictionary Key and an
 * OtherValue. The constructor copies from a TemplateFieldOperator.Tail. toTemplateFieldOperator()
 * builds a Tail back from the dictionary name, the key's name and an initial value supplied by the
 * caller, because this message has no initial-value property of its own. apptype() links Key and
 * Other by the type names those classes register.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateFieldOperator;

public class TailOp {

	private String Dictionary;
	private Key Key;
	private OtherValue Other;

	// Constructors
	public TailOp() {
	}

	public TailOp(TemplateFieldOperator.Tail op) {
		this.Dictionary = op.getDictionaryName();
		// A Key is created only when the operator has a dictionary key, and it gets an empty
		// namespace. Otherwise Key stays null.
		if (op.getDictionaryKey() != null) {
			this.Key = new Key("", op.getDictionaryKey());
		}
	}

	public TemplateFieldOperator.Tail toTemplateFieldOperator(String initialValue) {
		String keyName = null;
		// A null Key gives a null key name. Otherwise only the Key's name is passed on and its
		// namespace is dropped, and Other takes no part in the conversion.
		if (Key != null) {
			keyName = Key.getName();
		}
		return new TemplateFieldOperator.Tail(initialValue, this.Dictionary, keyName);
	}

	// Accessors
	public String getDictionary() {
		return Dictionary;
	}

	public void setDictionary(String Dictionary) {
		this.Dictionary = Dictionary;
	}

	public Key getKey() {
		return Key;
	}

	public void setKey(Key Key) {
		this.Key = Key;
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
		str.append("TailOp[");
		str.append("Dictionary=").append(Dictionary).append(',');
		str.append("Key=").append(Key).append(',');
		str.append("Other=").append(Other).append(',');
		str.setCharAt(str.length()-1, ']');
		return str.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<AppField>();
		fields.add(new AppField.StringUnicode(null, "Dictionary", true, TailOp::getDictionary, TailOp::setDictionary));
		fields.add(new AppField.Group(null, "Key", true, TailOp::getKey, TailOp::setKey, "Key"));
		fields.add(new AppField.Group(null, "Other", true, TailOp::getOther, TailOp::setOther, "Other"));

		return new AppType("16030", "TailOp", TailOp.class, TailOp::new, fields);
	}
}
