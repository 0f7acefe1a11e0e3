/*
 * Reports a template parse failure together with the DOM element at fault. getMessage returns the
 * plain text followed by the chain of enclosing elements, innermost first, each shown as a start
 * tag with up to five attributes. getPlainMessage gives the text alone.
 */
package se.fennevik.fast.template.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TemplateParseException extends Exception {

	private final Element element;
	private final String plainMessage;

	public TemplateParseException(final String msg, final Element elem) {
		super(msg + toElementStackTrace(elem));
		element = elem;
		plainMessage = msg;
	}

	public Element getElement() {
		return element;
	}

	public String getPlainMessage() {
		return plainMessage;
	}

	/**
	 * Follows parent links until a parent that is not an element, such as the Document, and a null
	 * elem yields an empty trail. For example, a missing name on <int32 id="7"> inside <template
	 * name="t"> adds two lines: first the int32, then the template.
	 */
	private static String toElementStackTrace(Element elem) {
		final StringBuilder str = new StringBuilder(500);
		while (elem != null) {
			str.append("\n  in element ");
			append(str, elem);

			final Node node = elem.getParentNode();
			if (node instanceof Element)
				elem = (Element) node;
			else
				elem = null;
		}
		return str.toString();
	}

	private static final int MAX_ATTR_COUNT = 5;

	private static StringBuilder append(final StringBuilder str, final Element elem) {
		str.append('<').append(elem.getNodeName());
		final NamedNodeMap attrs = elem.getAttributes();
		// An element with seven attributes shows the first five, then "...". Order follows the
		// NamedNodeMap, which DOM does not guarantee to match source order.
		final int count = Math.min(MAX_ATTR_COUNT, attrs.getLength());
		for (int i = 0; i < count; ++i)
			str.append(' ')
					.append(attrs.item(i).getNodeName()).append("=\"").append(attrs.item(i).getNodeValue()).append('"');
		if (count < attrs.getLength())
			str.append(" ...");
		str.append('>');
		return str;
	}
}
