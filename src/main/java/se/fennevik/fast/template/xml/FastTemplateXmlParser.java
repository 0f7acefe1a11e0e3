/*
 * Builds in-memory FAST template definitions from a DOM tree, and separately extracts a map from
 * template name to numeric id. A public entry point first checks the root tag. parseTemplate then
 * reads a template's attributes, its typeRef and its field children. parseFieldElems walks direct
 * children and hands each recognised field element to parseFieldElem, which recurses for groups
 * and sequences and takes at most one operator per field through parseFirstFieldOpElem.
 * Unrecognised child elements are skipped rather than rejected, while missing required attributes
 * and bad presence or charset values raise TemplateParseException with the element's path.
 */
package se.fennevik.fast.template.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;
import se.fennevik.fast.template.Templates;

public class FastTemplateXmlParser {

	// XML STRUCTURE:

	private static final String ROOT_ELEM_NAME = "templates";
	private static final String TEMPLATE_ELEM_NAME = "template";
	private static final String TEMPLATE_NAME_ATTR_NAME = "name";
	private static final String FIELD_NAME_ATTR_NAME = "name";
	private static final String DICTIONARY_NAME_ATTR_NAME = "dictionary";
	private static final String DICTIONARY_KEY_ATTR_NAME = "key";

	/**
	 * Tags treated as fields by parseFieldElems; any other child tag, such as typeRef or length,
	 * is passed over there. Every name in this set has its own branch in parseFieldElem.
	 */
	private static final Set<String> VALID_FIELD_ELEM_NAMES = new HashSet<String>(Arrays.asList(
			"int32",
			"uInt32",
			"int64",
			"uInt64",
			"decimal",

			"string",
			"byteVector",

			"group",
			"sequence",

			"templateRef"));
	/**
	 * Tags recognised as operators. parseFirstFieldOpElem takes the first direct child whose tag
	 * is in this set, and parseFieldOpElem has a branch for each of the six.
	 */
	private static final Set<String> VALID_FIELD_OP_ELEM_NAMES = new HashSet<String>(Arrays.asList(
			"constant",
			"default",
			"copy",
			"increment",
			"delta",
			"tail"));

	/**
	 * Accepts only a document whose root is a single template; a templates root is rejected here
	 * and must go through parseTemplates.
	 */
	public Template parseTemplate(final Document doc) throws TemplateParseException {
		final Element rootElem = doc.getDocumentElement();
		if (!rootElem.getTagName().equals(TEMPLATE_ELEM_NAME))
			throw new TemplateParseException("Unknown element type: " + rootElem.getTagName(), rootElem);
		return parseTemplate(rootElem);
	}

	/**
	 * Rejects any root other than templates before collecting the template elements below it.
	 */
	public Templates parseTemplates(final Document doc) throws TemplateParseException {
		final Element rootElem = doc.getDocumentElement();
		if (!rootElem.getTagName().equals(ROOT_ELEM_NAME))
			throw new TemplateParseException("Unknown root element type: " + rootElem.getTagName(), rootElem);
		return parseTemplates(rootElem);
	}

	private Templates parseTemplates(final Element rootElem) throws TemplateParseException {
		// Parse template definitions:
		final NodeList templateElems = rootElem.getElementsByTagName(TEMPLATE_ELEM_NAME);
		// getElementsByTagName matches template elements at any depth, not only direct children,
		// in document order. Each match yields one entry, or the whole call throws, so the list is
		// sized to the match count.
		final List<Template> templates = new ArrayList<Template>(templateElems.getLength());
		for (int i = 0; i < templateElems.getLength(); ++i)
			templates.add(parseTemplate((Element) templateElems.item(i)));

		// Create Templates:
		return new Templates(templates, getAttrNull(rootElem, DICTIONARY_NAME_ATTR_NAME));
	}

	/**
	 * name is required and throws if absent, while id, dictionary and reset are optional. reset is
	 * true only for the exact, case-sensitive value yes, so reset="YES" and a missing attribute
	 * both give false.
	 */
	private Template parseTemplate(final Element elem) throws TemplateParseException {
		final String name = getAttr(elem, TEMPLATE_NAME_ATTR_NAME);
		final String dictionaryName = getAttrNull(elem, DICTIONARY_NAME_ATTR_NAME);
		final String id = getAttrNull(elem, "id");
		final String resetStr = getAttrNull(elem, "reset");
		final boolean reset = (resetStr != null) && resetStr.equals("yes");
		// typeRef and fields are read from the direct children in separate passes, so a typeRef
		// child may stand before, between or after the field elements.
		final String typeRef = parseTypeRef(elem);
		final List<TemplateField> templateFields = parseFieldElems(elem);
		return new Template(id, name, templateFields, dictionaryName, typeRef, reset);
	}

	private List<TemplateField> parseFieldElems(final Element parentElem) throws TemplateParseException {
		// Parse template field definitions:
		final NodeList fieldElems = parentElem.getChildNodes();
		// LinkedList keeps document order. A parent with no field children gives an empty list,
		// not null.
		final List<TemplateField> templateFields = new LinkedList<TemplateField>();
		for (int i = 0; i < fieldElems.getLength(); ++i)
			if (fieldElems.item(i) instanceof Element) {
				final Element fieldElem = (Element) fieldElems.item(i);
				// Whitespace text, comments and elements with other tags are skipped silently, so
				// a misspelled field tag is dropped rather than reported.
				if (VALID_FIELD_ELEM_NAMES.contains(fieldElem.getTagName()))
					templateFields.add(parseFieldElem(fieldElem));
			}
		return templateFields;
	}

	private TemplateField parseFieldElem(final Element fieldElem) throws TemplateParseException {
		// templateRef is handled before the name and presence checks. Its name is optional and may
		// be null, and id, presence and dictionary are never read for it.
		if (fieldElem.getTagName().equals("templateRef")) {
			final String name = getAttrNull(fieldElem, FIELD_NAME_ATTR_NAME);
			return new TemplateField.TemplateRef(name);
		}

		// With name and dictionary attributes:
		final String name = getAttr(fieldElem, FIELD_NAME_ATTR_NAME);
		final String id = getAttrNull(fieldElem, "id");
		final String presence = getAttrNull(fieldElem, "presence");
		final String dictionaryName = getAttrNull(fieldElem, DICTIONARY_NAME_ATTR_NAME);
		final boolean optional;
		// presence is compared ignoring case, so Optional and OPTIONAL both count as optional. An
		// absent attribute means mandatory, and any other value throws with the element path.
		if ((presence == null) || presence.equalsIgnoreCase("mandatory"))
			optional = false;
		else if (presence.equalsIgnoreCase("optional"))
			optional = true;
		else
			throw new TemplateParseException("Cannot parse attribute presence: " + presence, fieldElem);
		// group and sequence recurse through parseFieldElems, so members may themselves be groups
		// or sequences to any depth.
		if (fieldElem.getTagName().equals("group")) {
			final String typeRef = parseTypeRef(fieldElem);
			final List<TemplateField> fields = parseFieldElems(fieldElem);
			return new TemplateField.Group(id, name, optional, fields, dictionaryName, typeRef);
		} else if (fieldElem.getTagName().equals("sequence")) {
			final String typeRef = parseTypeRef(fieldElem);
			String lengthName = null;
			String lengthNs = null;
			TemplateFieldOperator lengthOp = null;
			// Only direct children are searched, so a nested sequence's length is not taken. The
			// first length element is used and any later ones are ignored. A length element
			// without a name throws.
			Element lengthElem = null;
			for (Node n = fieldElem.getFirstChild(); n != null && lengthElem == null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getTagName().equals("length"))
					lengthElem = (Element) n;
			// With no length element, all three length values stay null. With one, ns is optional
			// and the operator is its first operator child, or null if it has none.
			if (lengthElem != null) {
				lengthName = getAttr(lengthElem, FIELD_NAME_ATTR_NAME);
				lengthNs = getAttrNull(lengthElem, "ns");
				lengthOp = parseFirstFieldOpElem(lengthElem);
			}
			// length is not in VALID_FIELD_ELEM_NAMES, so it is not also taken as a member field
			// here.
			final List<TemplateField> templateFields = parseFieldElems(fieldElem);
			return new TemplateField.Sequence(id, name, optional, templateFields, dictionaryName, lengthName, lengthOp, typeRef);
		}

		// With a field operator child element:
		else if (fieldElem.getTagName().equals("int32")) {
			// Each integer type takes at most its first operator child; a field with no operator
			// child gets a null operator.
			final TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
			return new TemplateField.Int32(id, name, optional, op);
		} else if (fieldElem.getTagName().equals("int64")) {
			final TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
			return new TemplateField.Int64(id, name, optional, op);
		} else if (fieldElem.getTagName().equals("uInt32")) {
			final TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
			return new TemplateField.UInt32(id, name, optional, op);
		} else if (fieldElem.getTagName().equals("uInt64")) {
			final TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
			return new TemplateField.UInt64(id, name, optional, op);
		} else if (fieldElem.getTagName().equals("decimal")) {
			// getElementsByTagName searches all descendants, not only direct children, and only
			// the first exponent and the first mantissa found are used.
			final NodeList exponentElements = fieldElem.getElementsByTagName("exponent");
			final NodeList mantissaElements = fieldElem.getElementsByTagName("mantissa");
			// Either child switches to the two-operator form, and the missing side gets null. For
			// example, a decimal holding only <mantissa><delta/></mantissa> yields a null
			// exponentOp and a Delta mantissaOp.
			if ((exponentElements.getLength() > 0) || (mantissaElements.getLength() > 0)) {
				TemplateFieldOperator exponentOp = null;
				TemplateFieldOperator mantissaOp = null;
				if (exponentElements.getLength() > 0)
					exponentOp = parseFirstFieldOpElem((Element) exponentElements.item(0));
				if (mantissaElements.getLength() > 0)
					mantissaOp = parseFirstFieldOpElem((Element) mantissaElements.item(0));
				return new TemplateField.Decimal(id, name, optional, exponentOp, mantissaOp);
			}
			// With neither child, a single operator child, if any, applies to the whole decimal.
			final TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
			return new TemplateField.Decimal(id, name, optional, op);
		} else if (fieldElem.getTagName().equals("string")) {
			final String charset = getAttrNull(fieldElem, "charset");
			// Unlike presence, charset is matched case-sensitively. Absent or ascii gives an ASCII
			// string and unicode a Unicode one; any other value, ASCII included, throws.
			if ((charset == null) || charset.equals("ascii")) {
				TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
				return new TemplateField.StringAscii(id, name, optional, op);
			} else if (charset.equals("unicode")) {
				final TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
				return new TemplateField.StringUnicode(id, name, optional, op);
			} else
				throw new TemplateParseException("Cannot parse attribute charset: " + charset, fieldElem);
		} else if (fieldElem.getTagName().equals("byteVector")) {
			final TemplateFieldOperator op = parseFirstFieldOpElem(fieldElem);
			return new TemplateField.ByteVector(id, name, optional, op);
		}

		// parseFieldElems passes only tags from VALID_FIELD_ELEM_NAMES, and each has a branch
		// above, so this line is reached only when a caller passes another tag.
		throw new Error("Element is not a field: " + fieldElem.getTagName());
	}

	/**
	 * Any operator children after the first are ignored, and non-operator children are stepped
	 * over. Returns null when no direct child is an operator.
	 */
	private TemplateFieldOperator parseFirstFieldOpElem(final Element parent) {
		// Parse first template field operation definition (if any):
		final NodeList fieldOpElems = parent.getChildNodes();
		for (int i = 0; i < fieldOpElems.getLength(); ++i)
			if (fieldOpElems.item(i) instanceof Element) {
				final Element e = (Element) fieldOpElems.item(i);
				if (VALID_FIELD_OP_ELEM_NAMES.contains(e.getTagName()))
					return parseFieldOpElem(e);
			}
		return null;
	}

	/**
	 * value, dictionary and key are read for every operator, but constant and default keep only
	 * the value.
	 */
	private TemplateFieldOperator parseFieldOpElem(final Element elem) {
		final String initialValue = getAttrNull(elem, "value");
		final String dictionaryName = getAttrNull(elem, DICTIONARY_NAME_ATTR_NAME);
		final String key = getAttrNull(elem, DICTIONARY_KEY_ATTR_NAME);

		if (elem.getTagName().equals("constant"))
			return new TemplateFieldOperator.Constant(initialValue);
		else if (elem.getTagName().equals("default"))
			return new TemplateFieldOperator.Default(initialValue);
		else if (elem.getTagName().equals("copy"))
			return new TemplateFieldOperator.Copy(initialValue, dictionaryName, key);
		else if (elem.getTagName().equals("increment"))
			return new TemplateFieldOperator.Increment(initialValue, dictionaryName, key);
		else if (elem.getTagName().equals("delta"))
			return new TemplateFieldOperator.Delta(initialValue, dictionaryName, key);
		else if (elem.getTagName().equals("tail"))
			return new TemplateFieldOperator.Tail(initialValue, dictionaryName, key);

		// parseFirstFieldOpElem passes only tags from VALID_FIELD_OP_ELEM_NAMES, all handled
		// above.
		throw new Error("Element is not a field operator: " + elem.getTagName());
	}

	/**
	 * Accepts either a single template root or a templates root. As with parseTemplates, the
	 * latter collects template elements at any depth, and attrName names the attribute that holds
	 * the numeric id.
	 */
	public Map<String, Long> parseTidMapping(final Document doc, final String attrName) throws TemplateParseException {
		final Element rootElem = doc.getDocumentElement();
		final Map<String, Long> result = new HashMap<String, Long>();
		switch (rootElem.getTagName()) {
			case "template" :
				parseTidMapping(rootElem, attrName, result);
				break;

			case "templates" :
				final NodeList children = rootElem.getElementsByTagName("template");
				for (int i = 0; i < children.getLength(); ++i)
					parseTidMapping((Element) children.item(i), attrName, result);
				break;

			default :
				throw new TemplateParseException("Unknown element type: " + rootElem.getTagName(), rootElem);
		}
		return result;
	}

	/**
	 * Every template must have a name, even one without attrName. Templates lacking the attribute
	 * are left out of the map, and a later template with the same name overwrites an earlier entry
	 * because put replaces it.
	 */
	private void parseTidMapping(final Element elem, final String attrName, final Map<String, Long> result) throws TemplateParseException {
		final String name = getAttr(elem, TEMPLATE_NAME_ATTR_NAME);
		final String attr = getAttrNull(elem, attrName);
		if (attr == null)
			return;

		try {
			// Long.valueOf accepts an optional sign, so "-5" maps to -5 and "+5" to 5, while "5x"
			// or an out-of-range number is rethrown as a TemplateParseException.
			final Long tid = Long.valueOf(attr);
			result.put(name, tid);
		} catch (final NumberFormatException e) {
			throw new TemplateParseException("Could not parse tid attribute \"" + attrName + "\": " + attr, elem);
		}
	}

	/**
	 * hasAttribute is tested first because DOM getAttribute cannot tell an absent attribute from
	 * an empty one, so only the presence test can signal that the attribute is missing.
	 */
	private static String getAttr(final Element elem, final String attr) throws TemplateParseException {
		if (elem.hasAttribute(attr))
			return elem.getAttribute(attr);
		throw new TemplateParseException("Missing attribute \"" + attr + "\"", elem);
	}

	/**
	 * Same presence test, but returns null for an absent attribute so that callers can tell absent
	 * from present.
	 */
	private static String getAttrNull(final Element elem, final String attr) {
		if (elem.hasAttribute(attr))
			return elem.getAttribute(attr);
		return null;
	}

	/**
	 * Returns the name of the first direct typeRef child, or null when there is none. Unlike
	 * getAttr, it does not check that the name attribute is present.
	 */
	private String parseTypeRef(final Element parent) {
		final NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			final Node n = children.item(i);
			if (n instanceof Element) {
				final Element e = (Element) n;
				if (e.getTagName().equals("typeRef"))
					return e.getAttribute("name");
			}
		}
		return null;
	}
}
