/*
 * Dispatches conversions between template fields or operators and their message classes. The
 * template-to-message direction switches on the declared type enum and casts, returning null for
 * types it does not list. The message-to-template direction tests the runtime class and throws for
 * anything unrecognised. The instruction classes call back into these methods for their children
 * and operators, so groups are converted recursively.
 */
package se.fennevik.fast.scp.messages;

import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

class Helper {
	/**
	 * Namespace under which GroupInstr stores, and later looks up, the dictionary foreign
	 * attribute.
	 */
	public static final String NS_FAST = "http://www.fixprotocol.org/ns/fast/td/1.1";

	public static Object toMsgFromTemplateFieldOperator(TemplateFieldOperator op) {
		if (op == null)
			return null;
		switch (op.getType()) {
			case CONSTANT:
				return new ConstantOp((TemplateFieldOperator.Constant) op);
			case COPY:
				return new CopyOp((TemplateFieldOperator.Copy) op);
			case DEFAULT:
				return new DefaultOp((TemplateFieldOperator.Default) op);
			case DELTA:
				return new DeltaOp((TemplateFieldOperator.Delta) op);
			case INCREMENT:
				return new IncrementOp((TemplateFieldOperator.Increment) op);
			case TAIL:
				return new TailOp((TemplateFieldOperator.Tail) op);
			default:
				return null;
		}
	}

	public static Object toMsgFromField(TemplateField f) {
		switch (f.getType()) {
			case INT32:
				return new Int32Instr((TemplateField.Int32) f);
			case UINT32:
				return new UInt32Instr((TemplateField.UInt32) f);
			case INT64:
				return new Int64Instr((TemplateField.Int64) f);
			case UINT64:
				return new UInt64Instr((TemplateField.UInt64) f);
			case DECIMAL: {
				TemplateField.Decimal d = (TemplateField.Decimal) f;
				// A decimal with a single operator maps to DecimalInstr; any other decimal becomes
				// CompositeDecimalInstr.
				if (d.hasSingleOp())
					return new DecimalInstr(d);
				else
					return new CompositeDecimalInstr(d);
			}
			case STRING_ASCII:
				return new AsciiStringInstr((TemplateField.StringAscii) f);
			case STRING_UNICODE:
				return new UnicodeStringInstr((TemplateField.StringUnicode) f);
			case BYTE_VECTOR:
				return new ByteVectorInstr((TemplateField.ByteVector) f);
			case SEQUENCE:
				return new SequenceInstr((TemplateField.Sequence) f);
			case TEMPLATE_REF: {
				TemplateField.TemplateRef ref = (TemplateField.TemplateRef) f;
				// A template reference that names a template becomes a static reference; one
				// without a name becomes dynamic.
				if (ref.getTemplateRef() != null) {
					return new StaticTemplateRefInstr(ref);
				} else {
					return new DynamicTemplateRefInstr(ref);
				}
			}
			case GROUP:
				return new GroupInstr((TemplateField.Group) f);
			default:
				return null;
		}
	}

	/**
	 * Each branch calls the matching class's toField, so these checks must cover every class
	 * toMsgFromField can create.
	 */
	public static TemplateField toFieldFromMsg(Object f) {
		if (f instanceof Int32Instr)
			return ((Int32Instr) f).toField();
		if (f instanceof UInt32Instr)
			return ((UInt32Instr) f).toField();
		if (f instanceof Int64Instr)
			return ((Int64Instr) f).toField();
		if (f instanceof UInt64Instr)
			return ((UInt64Instr) f).toField();
		if (f instanceof DecimalInstr)
			return ((DecimalInstr) f).toField();
		if (f instanceof CompositeDecimalInstr)
			return ((CompositeDecimalInstr) f).toField();
		if (f instanceof AsciiStringInstr)
			return ((AsciiStringInstr) f).toField();
		if (f instanceof UnicodeStringInstr)
			return ((UnicodeStringInstr) f).toField();
		if (f instanceof ByteVectorInstr)
			return ((ByteVectorInstr) f).toField();
		if (f instanceof SequenceInstr)
			return ((SequenceInstr) f).toField();
		if (f instanceof GroupInstr)
			return ((GroupInstr) f).toField();
		if (f instanceof StaticTemplateRefInstr)
			return ((StaticTemplateRefInstr) f).toField();
		if (f instanceof DynamicTemplateRefInstr)
			return ((DynamicTemplateRefInstr) f).toField();

		// A null argument fails every instanceof check and reaches here, where f.getClass() throws
		// NullPointerException.
		throw new RuntimeException("Unknown instruction: " + f.getClass());
	}

	/**
	 * The initial value lives on the instruction rather than in the operator message, so callers
	 * pass it in already formatted as text and it is handed to whichever operator class matches.
	 */
	public static TemplateFieldOperator toTemplateFieldOperatorFromMsg(Object op, String initialValue) {
		if (op == null)
			return null;
		if (op instanceof CopyOp)
			return ((CopyOp) op).toTemplateFieldOperator(initialValue);
		if (op instanceof ConstantOp)
			return ((ConstantOp) op).toTemplateFieldOperator(initialValue);
		if (op instanceof DefaultOp)
			return ((DefaultOp) op).toTemplateFieldOperator(initialValue);
		if (op instanceof IncrementOp)
			return ((IncrementOp) op).toTemplateFieldOperator(initialValue);
		if (op instanceof DeltaOp)
			return ((DeltaOp) op).toTemplateFieldOperator(initialValue);
		if (op instanceof TailOp)
			return ((TailOp) op).toTemplateFieldOperator(initialValue);

		throw new RuntimeException("Unknown operator: " + op.getClass());
	}
}
