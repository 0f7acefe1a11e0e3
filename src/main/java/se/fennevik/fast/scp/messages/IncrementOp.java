/*
 * Message form of an increment operator, holding its dictionary name and key; the initial value,
 * kept on the owning instruction, is joined back in toTemplateFieldOperator. Other is neither
 * filled by the converting constructor nor read when converting back. It is reachable only through
 * its accessors and apptype.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateFieldOperator;

public class IncrementOp {
	private String Dictionary;
	private Key Key;
	private OtherValue Other;

	public IncrementOp() {

	}

	public IncrementOp(TemplateFieldOperator.Increment op) {
		this.Dictionary = op.getDictionaryName();

		// Without a dictionary key, Key stays null and converts back to a null key. When present,
		// it is wrapped with an empty namespace, and only its name is read back.
		if (op.getDictionaryKey() != null)
			this.Key = new Key("", op.getDictionaryKey());
	}

	public TemplateFieldOperator.Increment toTemplateFieldOperator(String initialValue) {
		String key = null;
		if (this.Key != null)
			key = this.Key.getName();

		return new TemplateFieldOperator.Increment(initialValue, this.Dictionary, key);
	}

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

	@java.lang.Override
	public java.lang.String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("IncrementOp[");
		sb.append("Dictionary=").append(Dictionary).append(',');
		sb.append("Key=").append(Key).append(',');
		sb.append("Other=").append(Other).append(',');
		sb.setCharAt(sb.length() - 1, ']');
		return sb.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		fields.add(new AppField.StringUnicode(null, "Dictionary", Boolean.TRUE, IncrementOp::getDictionary,
				IncrementOp::setDictionary));
		fields.add(new AppField.Group(null, "Key", Boolean.TRUE, IncrementOp::getKey, IncrementOp::setKey, "Key"));
		fields.add(new AppField.Group(null, "Other", Boolean.TRUE, IncrementOp::getOther, IncrementOp::setOther,
				"Other"));
		return new AppType("16028", "IncrementOp", IncrementOp.class, IncrementOp::new, fields);
	}
}
