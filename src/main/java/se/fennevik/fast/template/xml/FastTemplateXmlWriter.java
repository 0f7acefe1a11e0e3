/*
 * Serialises Templates back to FAST template XML as text on a PrintWriter, using the element and
 * attribute names the parser reads. write(Templates) emits the root element and then each
 * template. Templates and container fields dispatch each field by type to writers for simple
 * fields, sequences, groups and template references, and sequences and groups recurse through that
 * dispatcher one indent level deeper. Operators become self-closing child elements, and an
 * optional name-to-tid map adds a tid attribute per template. The writer holds no state and does
 * not flush the output.
 */
package se.fennevik.fast.template.xml;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;
import se.fennevik.fast.template.Templates;

public class FastTemplateXmlWriter {

	/**
	 * Writes two spaces per level and returns out so that calls can chain; a count of zero or
	 * below writes nothing.
	 */
	private PrintWriter indent(final PrintWriter out, final int count) {
		for (int i = 0; i < count; ++i)
			out.append("  ");
		return out;
	}

	/**
	 * Each template's tid is looked up in mapping by name, so a name with no entry gets no tid
	 * attribute, and templates sharing a name get the same one. The closing root tag has no
	 * trailing newline.
	 */
	public void write(final Templates templates, final Map<String, Long> mapping, final PrintWriter out) throws IOException {

		// Write template definitions:
		out.append("<templates xmlns=\"http://www.fixprotocol.org/ns/fast/td/1.1\" xmlns:scp=\"http://www.fixprotocol.org/ns/fast/scp/1.1\"");
		if (templates.getDictionaryName() != null)
			out.append(" dictionary=\"").append(templates.getDictionaryName()).append("\"");
		out.append(">\n");

		// Templates are written in the order getTemplates returns them, one indent level inside
		// the root.
		for (final Template template : templates.getTemplates()) {
			final Long tid = mapping.get(template.getName());
			write(template, tid, out);
		}

		// Write root element end tag:
		out.append("</templates>");
	}

	/**
	 * Attribute order is name, id, reset, dictionary, tid. reset is written as yes only when true,
	 * the only value parseTemplate reads as true.
	 */
	private void write(final Template template, final Long tid, final PrintWriter out) throws IOException {
		indent(out, 1).append("<template name=\"").append(template.getName()).append("\"");

		if (template.getID() != null)
			out.append(" id=\"").append(template.getID()).append("\"");
		if (template.isReset())
			out.append(" reset=\"yes\"");
		if (template.getDictionaryName() != null)
			out.append(" dictionary=\"").append(template.getDictionaryName()).append("\"");
		if (tid != null)
			out.append(" tid=\"").append(tid.toString()).append("\"");

		out.append(">\n");

		// typeRef is written before the fields. The parser finds it among the direct children in
		// any position, so this order is only a layout choice.
		if (template.getTypeRef() != null)
			indent(out, 2).append("<typeRef name=\"").append(template.getTypeRef()).append("\"/>\n");

		// Write fields:
		for (final TemplateField templateField : template.getFields())
			write(templateField, 2, out);

		indent(out, 1).append("</template>\n");
	}

	/**
	 * Simple types share one writer, while containers and references each have their own. A type
	 * with no case writes nothing.
	 */
	private void write(final TemplateField templateField, final int indentLevel, final PrintWriter out) throws IOException {
		switch (templateField.getType()) {
			case BYTE_VECTOR :
			case INT32 :
			case INT64 :
			case UINT32 :
			case UINT64 :
			case DECIMAL :
			case STRING_ASCII :
			case STRING_UNICODE :
				writeSimpleField(templateField, indentLevel, out);
				break;

			case SEQUENCE :
				writeSequenceField((TemplateField.Sequence) templateField, indentLevel, out);
				break;

			case GROUP :
				writeGroupField((TemplateField.Group) templateField, indentLevel, out);
				break;

			case TEMPLATE_REF :
				writeTemplateRef((TemplateField.TemplateRef) templateField, indentLevel, out);
				break;
			default :
				break;
		}
	}

	/**
	 * Both string types map to string. The Unicode kind is told apart by the charset attribute the
	 * field writers add, and ASCII gets none, which the parser reads back as ascii.
	 */
	private static String toXmlName(final TemplateField.Type type) {
		switch (type) {
			case INT32 :
				return "int32";
			case UINT32 :
				return "uInt32";
			case INT64 :
				return "int64";
			case UINT64 :
				return "uInt64";
			case DECIMAL :
				return "decimal";
			case STRING_ASCII :
				return "string";
			case STRING_UNICODE :
				return "string";
			case BYTE_VECTOR :
				return "byteVector";
			case SEQUENCE :
				return "sequence";
			case GROUP :
				return "group";
			case TEMPLATE_REF :
				return "templateRef";
		}
		throw new Error("Unhandled case");
	}

	/**
	 * Inside the element, the order is length, typeRef, then member fields. length is written only
	 * when it has a name, matching the parser's requirement of a name on length, and its operator
	 * sits one level deeper.
	 */
	private void writeSequenceField(final TemplateField.Sequence field, final int indentLevel, final PrintWriter out) throws IOException {
		indent(out, indentLevel).append("<").append(toXmlName(field.getType()));
		if (field.getType() == TemplateField.Type.STRING_UNICODE)
			out.append(" charset=\"unicode\"");

		out.append(" name=\"").append(field.getName()).append("\"");

		if (field.isOptional())
			out.append(" presence=\"optional\"");
		if (field.getID() != null)
			out.append(" id=\"").append(field.getID()).append("\"");
		if (field.getDictionaryName() != null)
			out.append(" dictionary=\"").append(field.getDictionaryName()).append("\"");
		out.append(">\n");

		if (field.getLengthName() != null) {
			indent(out, indentLevel + 1).append("<length name=\"").append(field.getLengthName()).append("\">\n");
			if (field.getLengthOp() != null)
				write(field.getLengthOp(), indentLevel + 2, out);
			indent(out, indentLevel + 1).append("</length>\n");
		}

		if (field.getTypeRef() != null)
			indent(out, indentLevel + 1).append("<typeRef name=\"").append(field.getTypeRef()).append("\"/>\n");

		for (final TemplateField f : field.getFields())
			write(f, indentLevel + 1, out);

		indent(out, indentLevel).append("</").append(toXmlName(field.getType())).append(">\n");
	}

	/**
	 * Same layout as a sequence, without the length element.
	 */
	private void writeGroupField(final TemplateField.Group field, final int indentLevel, final PrintWriter out) throws IOException {
		indent(out, indentLevel).append("<").append(toXmlName(field.getType()));
		if (field.getType() == TemplateField.Type.STRING_UNICODE)
			out.append(" charset=\"unicode\"");

		out.append(" name=\"").append(field.getName()).append("\"");

		if (field.isOptional())
			out.append(" presence=\"optional\"");
		if (field.getID() != null)
			out.append(" id=\"").append(field.getID()).append("\"");
		if (field.getDictionaryName() != null)
			out.append(" dictionary=\"").append(field.getDictionaryName()).append("\"");
		out.append(">\n");

		if (field.getTypeRef() != null)
			indent(out, indentLevel + 1).append("<typeRef name=\"").append(field.getTypeRef()).append("\"/>\n");

		for (final TemplateField f : field.getFields())
			write(f, indentLevel + 1, out);

		indent(out, indentLevel).append("</").append(toXmlName(field.getType())).append(">\n");
	}

	/**
	 * The opening and closing tags always sit on separate lines, even without an operator. For
	 * example, a mandatory int32 named x with no operator becomes <int32 name="x">, a newline,
	 * then </int32>.
	 */
	private void writeSimpleField(final TemplateField templateField, final int indentLevel, final PrintWriter out) {
		indent(out, indentLevel).append("<").append(toXmlName(templateField.getType()));
		if (templateField.getType() == TemplateField.Type.STRING_UNICODE)
			out.append(" charset=\"unicode\"");

		out.append(" name=\"").append(templateField.getName()).append("\"");

		if (templateField.isOptional())
			out.append(" presence=\"optional\"");
		if (templateField.getID() != null)
			out.append(" id=\"").append(templateField.getID()).append("\"");

		// Fetched before the tag is closed, but written only after it; for a split decimal this is
		// null and the exponent and mantissa blocks below carry the operators.
		final TemplateFieldOperator op = getFieldOp(templateField);

		out.append(">\n");
		if (op != null)
			write(op, indentLevel + 1, out);
		// A decimal with separate exponent and mantissa operators has no single operator.
		if (templateField.getType() == TemplateField.Type.DECIMAL && !((TemplateField.Decimal) templateField).hasSingleOp()) {
			// Both wrappers are written even when one operator is null, so the parser again finds
			// an exponent or mantissa and rebuilds the two-operator form with null for the missing
			// side.
			final TemplateField.Decimal decimal = (TemplateField.Decimal) templateField;
			indent(out, indentLevel + 1).append("<exponent>\n");
			if (decimal.getExponentOp() != null)
				write(decimal.getExponentOp(), indentLevel + 2, out);
			indent(out, indentLevel + 1).append("</exponent>\n");
			indent(out, indentLevel + 1).append("<mantissa>\n");
			if (decimal.getMantissaOp() != null)
				write(decimal.getMantissaOp(), indentLevel + 2, out);
			indent(out, indentLevel + 1).append("</mantissa>\n");
		}
		indent(out, indentLevel).append("</").append(toXmlName(templateField.getType())).append(">\n");

	}

	/**
	 * Only the eight simple types carry one operator; sequence, group and templateRef return null.
	 */
	private static TemplateFieldOperator getFieldOp(final TemplateField templateField) {
		switch (templateField.getType()) {
			case INT32 :
				return ((TemplateField.Int32) templateField).getOp();
			case UINT32 :
				return ((TemplateField.UInt32) templateField).getOp();
			case INT64 :
				return ((TemplateField.Int64) templateField).getOp();
			case UINT64 :
				return ((TemplateField.UInt64) templateField).getOp();
			case DECIMAL :
				return ((TemplateField.Decimal) templateField).getOp();
			case STRING_ASCII :
				return ((TemplateField.StringAscii) templateField).getOp();
			case STRING_UNICODE :
				return ((TemplateField.StringUnicode) templateField).getOp();
			case BYTE_VECTOR :
				return ((TemplateField.ByteVector) templateField).getOp();
			case SEQUENCE :
				return null;
			case GROUP :
				return null;
			case TEMPLATE_REF :
				return null;
		}
		throw new Error("Unhandled case");
	}

	private String toXmlName(final TemplateFieldOperator.Type type) {
		switch (type) {
			case CONSTANT :
				return "constant";
			case COPY :
				return "copy";
			case DEFAULT :
				return "default";
			case DELTA :
				return "delta";
			case INCREMENT :
				return "increment";
			case TAIL :
				return "tail";

		}
		throw new Error("Unhandled case");
	}

	/**
	 * Operators are written self-closing, carrying the value, dictionary and key attributes that
	 * are present.
	 */
	private void write(final TemplateFieldOperator op, final int indentLevel, final PrintWriter out) {
		indent(out, indentLevel).append("<").append(toXmlName(op.getType()));

		if (op.getInitialValue() != null)
			out.append(" value=\"").append(op.getInitialValue()).append("\"");

		// Only Copy, Increment, Delta and Tail carry dictionary and key. For Constant and Default
		// both stay null and are omitted, mirroring parseFieldOpElem, which keeps only their
		// value.
		String dictionaryName = null;
		String key = null;
		if (op instanceof TemplateFieldOperator.Copy) {
			dictionaryName = ((TemplateFieldOperator.Copy) op).getDictionaryName();
			key = ((TemplateFieldOperator.Copy) op).getDictionaryKey();
		} else if (op instanceof TemplateFieldOperator.Increment) {
			dictionaryName = ((TemplateFieldOperator.Increment) op).getDictionaryName();
			key = ((TemplateFieldOperator.Increment) op).getDictionaryKey();
		} else if (op instanceof TemplateFieldOperator.Delta) {
			dictionaryName = ((TemplateFieldOperator.Delta) op).getDictionaryName();
			key = ((TemplateFieldOperator.Delta) op).getDictionaryKey();
		} else if (op instanceof TemplateFieldOperator.Tail) {
			dictionaryName = ((TemplateFieldOperator.Tail) op).getDictionaryName();
			key = ((TemplateFieldOperator.Tail) op).getDictionaryKey();
		}
		if (dictionaryName != null)
			out.append(" dictionary=\"").append(dictionaryName).append("\"");
		if (key != null)
			out.append(" key=\"").append(key).append("\"");

		out.append("/>\n");
	}

	/**
	 * name is omitted when null, which the parser reads back as null through getAttrNull.
	 */
	private void writeTemplateRef(final TemplateField.TemplateRef templateRef, final int indentLevel, final PrintWriter out) {
		indent(out, indentLevel).append("<templateRef");
		if (templateRef.getTemplateRef() != null)
			out.append(" name=\"").append(templateRef.getTemplateRef()).append("\"");
		out.append("/>\n");
	}
}
