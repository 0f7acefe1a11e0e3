/*
 * Models the fields of a template as an abstract base with one nested subclass per kind of value,
 * plus groups, sequences and template references. Each value subclass checks at construction which
 * operator types it accepts, through checkOpType. It then test-parses the operator's initial value
 * for its own value type and turns a parse failure into IllegalArgumentException. Group and
 * Sequence hold nested field lists, so normalize walks the tree. At each level the nearest
 * dictionary name is handed down to the operators, and the tree is rebuilt with dictionary names
 * cleared. Fields with nothing to normalize return themselves.
 */
package se.fennevik.fast.template;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A field in a template.
 */
public abstract class TemplateField {
	
	public enum Type {
		INT32, UINT32, INT64, UINT64, DECIMAL, STRING_ASCII, STRING_UNICODE, BYTE_VECTOR, SEQUENCE, GROUP, TEMPLATE_REF
	}
	
	private final String id;
	private final String name;
	private final Type type;
	private final boolean optional;

	/**
	 * The constructor is private, so only the nested subclasses can extend this class. The id may
	 * be null. A name is required for every type listed in the switch; only TEMPLATE_REF, which is
	 * left out, may have none.
	 */
	private TemplateField(Type type, String id, String name, boolean optional) {
		if (type == null)
			throw new NullPointerException("type");
		this.type = type;
		// The cases fall through to a single null check, so a Type constant added later needs a
		// name only if it is also listed here.
		switch (type) {
		case INT32:
		case UINT32:
		case INT64:
		case UINT64:
		case DECIMAL:
		case STRING_ASCII:
		case STRING_UNICODE:
		case BYTE_VECTOR:
		case SEQUENCE:
		case GROUP:
			if (name == null)
				throw new NullPointerException("name");
		}
		this.id = id;
		this.name = name;
		this.optional = optional;
	}
	
	public String getID() {
		return id;
	}
	
	public Type getType() {
		return type;
	}
	
	public boolean isOptional() {
		return optional;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Validates an operator against the types a field allows; a null op means the field has no
	 * operator and is accepted. For example, a mandatory Int32 with a DEFAULT operator and no
	 * initial value throws. The same operator on an optional Int32 passes, as does a COPY operator
	 * with no initial value.
	 */
	private static void checkOpType(TemplateFieldOperator op, boolean optional, TemplateFieldOperator.Type ... opTypes) throws IllegalArgumentException {
		if (op == null)
			return;
		boolean ok = false;

		for (TemplateFieldOperator.Type opType : opTypes) {
			if (opType == op.getType()) {
				ok = true;
				break;
			}
		}
		
		if (!ok)
			throw new IllegalArgumentException("Field operator of type " + op.getType() + " cannot be applied this field");
		
		if (!optional && op.getType() == TemplateFieldOperator.Type.DEFAULT && op.getInitialValue() == null)
			throw new IllegalArgumentException("Mandatory field requires that the default field operator has an initial value");
	}
	
	/**
	 * Returns this field with parentDictName, the nearest enclosing dictionary, applied to its
	 * operators and to those of any nested fields.
	 */
	public abstract TemplateField normalize(String parentDictName);
	
	/**
	 * Accepts CONSTANT, DEFAULT, COPY, INCREMENT and DELTA operators; a TAIL operator is rejected.
	 */
	public static class Int32 extends TemplateField {
		private final TemplateFieldOperator op;
		public Int32(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.INT32, id, name, optional);
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.INCREMENT, TemplateFieldOperator.Type.DELTA);
			// The parsed initial value is discarded; the call only proves that the value parses as
			// a 32-bit signed integer. Callers see IllegalArgumentException for both a wrong
			// operator type and a bad value.
			try {
				if (op != null)
						op.getInitialValueAsInt32();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.op = op;
		}
		public TemplateFieldOperator getOp() {
			return op;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			// With no operator nothing depends on the dictionary, so the same instance is
			// returned. Otherwise a new field is built around the normalized operator, and its
			// constructor re-runs every check.
			if (op == null)
				return this;
			else
				return new Int32(getID(), getName(), isOptional(), op.normalize(parentDictName));
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.Int32[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",op=").append(op);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Accepts the same operator types as Int32, but the initial value must parse as an unsigned
	 * 32-bit value.
	 */
	public static class UInt32 extends TemplateField {
		private final TemplateFieldOperator op;
		public UInt32(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.UINT32, id, name, optional);
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.INCREMENT, TemplateFieldOperator.Type.DELTA);
			try {
				if (op != null)
					op.getInitialValueAsUInt32();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.op = op;
		}
		public TemplateFieldOperator getOp() {
			return op;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			if (op == null)
				return this;
			else
				return new UInt32(getID(), getName(), isOptional(), op.normalize(parentDictName));
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.UInt32[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",op=").append(op);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Accepts the same operator types as Int32; the initial value must parse as a signed 64-bit
	 * value.
	 */
	public static class Int64 extends TemplateField {
		private final TemplateFieldOperator op;
		public Int64(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.INT64, id, name, optional);
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.INCREMENT, TemplateFieldOperator.Type.DELTA);
			try {
				if (op != null)
					op.getInitialValueAsInt64();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.op = op;
		}
		public TemplateFieldOperator getOp() {
			return op;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			if (op == null)
				return this;
			else
				return new Int64(getID(), getName(), isOptional(), op.normalize(parentDictName));
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.Int64[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",op=").append(op);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Accepts the same operator types as Int32; the initial value must parse as an unsigned 64-bit
	 * value.
	 */
	public static class UInt64 extends TemplateField {
		private final TemplateFieldOperator op;
		public UInt64(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.UINT64, id, name, optional);
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.INCREMENT, TemplateFieldOperator.Type.DELTA);
			try {
				if (op != null)
					op.getInitialValueAsUInt64();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.op = op;
		}
		public TemplateFieldOperator getOp() {
			return op;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			if (op == null)
				return this;
			else
				return new UInt64(getID(), getName(), isOptional(), op.normalize(parentDictName));
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.UInt64[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",op=").append(op);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Unlike the integer fields, it accepts TAIL and rejects INCREMENT.
	 */
	public static class StringAscii extends TemplateField {
		private final TemplateFieldOperator op;
		public StringAscii(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.STRING_ASCII, id, name, optional);
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.DELTA, TemplateFieldOperator.Type.TAIL);
			// Here validation fails with CharacterCodingException instead of
			// NumberFormatException, when the initial value cannot be handled as ASCII.
			try {
				if (op != null)
					op.getInitialValueAsStringAscii();
			} catch (CharacterCodingException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.op = op;
		}
		public TemplateFieldOperator getOp() {
			return op;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			if (op == null)
				return this;
			else
				return new StringAscii(getID(), getName(), isOptional(), op.normalize(parentDictName));
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.StringAscii[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",op=").append(op);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Takes the same operator types as StringAscii, but its initial value is not parsed at
	 * construction, so any initial value passes here.
	 */
	public static class StringUnicode extends TemplateField {
		private final TemplateFieldOperator op;
		public StringUnicode(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.STRING_UNICODE, id, name, optional);
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.DELTA, TemplateFieldOperator.Type.TAIL);
			this.op = op;
		}
		public TemplateFieldOperator getOp() {
			return op;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			if (op == null)
				return this;
			else
				return new StringUnicode(getID(), getName(), isOptional(), op.normalize(parentDictName));
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.StringUnicode[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",op=").append(op);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Works in one of two modes, chosen by the constructor used. Either one operator covers the
	 * whole value, or separate exponent and mantissa operators are kept; the unused fields stay
	 * null.
	 */
	public static class Decimal extends TemplateField {
		private final TemplateFieldOperator exponentOp;
		private final TemplateFieldOperator mantissaOp;
		private final TemplateFieldOperator op;
		/**
		 * True for the single-operator constructor and false for the split one. normalize and
		 * toString branch on it rather than on which operators are null.
		 */
		private final boolean singleOp;
		
		public Decimal(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.DECIMAL, id, name, optional);
			// The single-operator form allows no INCREMENT, although the split form allows it for
			// both parts.
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.DELTA);
			try {
				if (op != null)
					op.getInitialValueAsDecimal();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.op = op;
			this.exponentOp = null;
			this.mantissaOp = null;
			this.singleOp = true;
		}
		/**
		 * In the split form the exponent is validated as a 32-bit integer and the mantissa as a
		 * 64-bit integer.
		 */
		public Decimal(String id, String name, boolean optional,
				TemplateFieldOperator exponentOp, TemplateFieldOperator mantissaOp) {
			super(Type.DECIMAL, id, name, optional);
			this.op = null;
			checkOpType(exponentOp, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.INCREMENT, TemplateFieldOperator.Type.DELTA);
			try {
				if (exponentOp != null)
					exponentOp.getInitialValueAsInt32();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.exponentOp = exponentOp;
			// The mantissa is always checked as mandatory. Even on an optional Decimal, a DEFAULT
			// mantissa operator with no initial value throws, while the same exponent operator
			// would pass.
			checkOpType(mantissaOp, false, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.INCREMENT, TemplateFieldOperator.Type.DELTA);
			try {
				if (mantissaOp != null)
					mantissaOp.getInitialValueAsInt64();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.mantissaOp = mantissaOp;
			this.singleOp = false;
		}
		
		public boolean hasSingleOp() {
			return singleOp;
		}
		
		public TemplateFieldOperator getOp() {
			return op;
		}

		public TemplateFieldOperator getMantissaOp() {
			return mantissaOp;
		}
		
		public TemplateFieldOperator getExponentOp() {
			return exponentOp;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			if (singleOp) {
				if (op == null)
					return this;
				else
					return new Decimal(getID(), getName(), isOptional(), op.normalize(parentDictName));
			} else {
				// Returning this is only safe when both parts lack operators. Otherwise each
				// non-null part is normalized, a null part stays null, and the split constructor
				// rebuilds the field.
				if (exponentOp == null && mantissaOp == null)
					return this;
				else {
					return new Decimal(getID(), getName(), isOptional(), exponentOp == null ? null : exponentOp.normalize(parentDictName),
							mantissaOp == null ? null : mantissaOp.normalize(parentDictName));
				}
			}
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.Decimal[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			if (singleOp) {
				sb.append(",op=").append(op);
			} else {
				sb.append(",exponentOp=").append(exponentOp);
				sb.append(",mantissaOp=").append(mantissaOp);
			}
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Accepts TAIL but not INCREMENT; the initial value is parsed as a byte vector.
	 */
	public static class ByteVector extends TemplateField {
		private final TemplateFieldOperator op;
		public ByteVector(String id, String name, boolean optional,
				TemplateFieldOperator op) {
			super(Type.BYTE_VECTOR, id, name, optional);
			checkOpType(op, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.DELTA, TemplateFieldOperator.Type.TAIL);
			try {
				if (op != null)
					op.getInitialValueAsByteVector();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.op = op;
		}
		public TemplateFieldOperator getOp() {
			return op;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			if (op == null)
				return this;
			else
				return new ByteVector(getID(), getName(), isOptional(), op.normalize(parentDictName));
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.ByteVector[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",op=").append(op);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Has no operator of its own; it holds an unmodifiable copy of its nested fields. A null list
	 * throws NullPointerException, while a null dictionaryName means the parent's dictionary
	 * applies on normalize.
	 */
	public static class Group extends TemplateField {
		private final String dictionaryName;
		private final List<TemplateField> fields;
		private final String typeRef;
		public Group(String id, String name, boolean optional, List<TemplateField> fields, String dictionaryName, String typeRef) {
			super(Type.GROUP, id, name, optional);
			this.dictionaryName = dictionaryName;
			if (fields == null)
				throw new NullPointerException("fields");
			this.fields = Collections.unmodifiableList(new ArrayList<TemplateField>(fields));
			this.typeRef = typeRef;
		}
		public String getTypeRef() {
			return typeRef;
		}
		public String getDictionaryName() {
			return dictionaryName;
		}
		public List<TemplateField> getFields() {
			return fields;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			// The group's own dictionary overrides the parent's for all nested fields. The rebuilt
			// group then has a null dictionaryName because the name has already been applied
			// downward.
			String dict = dictionaryName != null ? dictionaryName : parentDictName;
			List<TemplateField> newFields = new ArrayList<TemplateField>(fields.size());
			for (TemplateField f : fields)
				newFields.add(f.normalize(dict));
			
			return new Group(getID(), getName(), isOptional(), newFields, null, typeRef);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.Group[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",dictionaryName=").append(dictionaryName);
			sb.append(",typeRef=").append(typeRef);
			sb.append(",fields=[");
			boolean first = true;
			for (TemplateField templateField : fields) {
				if (first)
					first = false;
				else
					sb.append(",");
				sb.append(templateField);
			}
			sb.append("]");
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Holds repeated nested fields plus an optional length operator. The operator is checked with
	 * the sequence's own optional flag and its initial value must parse as an unsigned 32-bit
	 * value. lengthName is stored as given.
	 */
	public static class Sequence extends TemplateField {
		private final String dictionaryName;
		private final String lengthName;
		private final TemplateFieldOperator lengthOp;
		private final List<TemplateField> fields;
		private final String typeRef;
		public Sequence(String id, String name, boolean optional,
				List<TemplateField> fields, String dictionaryName, String lengthName, TemplateFieldOperator lengthOp, String typeRef) {
			super(Type.SEQUENCE, id, name, optional);
			this.lengthName = lengthName;
			checkOpType(lengthOp, optional, TemplateFieldOperator.Type.CONSTANT, TemplateFieldOperator.Type.DEFAULT,
					TemplateFieldOperator.Type.COPY, TemplateFieldOperator.Type.INCREMENT, TemplateFieldOperator.Type.DELTA);
			try {
				if (lengthOp != null)
					lengthOp.getInitialValueAsUInt32();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal initial value of field operator", e);
			}
			this.lengthOp = lengthOp;
			this.dictionaryName = dictionaryName;
			this.fields = Collections.unmodifiableList(new ArrayList<TemplateField>(fields));
			this.typeRef = typeRef;
		}
		/**
		 * Wraps a single field in a one-element list; the main constructor then copies it into its
		 * own unmodifiable list.
		 */
		public Sequence(String id, String name, boolean optional,
				TemplateField templateField, String dictionaryName, String lengthName, TemplateFieldOperator lengthOp, String typeRef) {
			this(id, name, optional,
					Collections.unmodifiableList(Arrays.asList(templateField)),
					dictionaryName, lengthName, lengthOp, typeRef);
		}
		public String getTypeRef() {
			return typeRef;
		}
		public TemplateFieldOperator getLengthOp() {
			return lengthOp;
		}
		public List<TemplateField> getFields() {
			return fields;
		}
		public String getDictionaryName() {
			return dictionaryName;
		}
		public String getLengthName() {
			return lengthName;
		}
		
		@Override
		public TemplateField normalize(String parentDictName) {
			String dict = dictionaryName != null ? dictionaryName : parentDictName;
			List<TemplateField> newFields = new ArrayList<TemplateField>(fields.size());
			for (TemplateField f : fields)
				newFields.add(f.normalize(dict));
			
			// The length operator is normalized with the sequence's effective dictionary, not the
			// parent's. With dictionaryName "seq" and parent "global", both the length operator
			// and the nested fields receive "seq".
			return new Sequence(getID(), getName(), isOptional(), newFields, null, lengthName, lengthOp == null ? null : lengthOp.normalize(dict), typeRef);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.Sequence[");
			sb.append("id=").append(getID());
			sb.append(",name=").append(getName());
			sb.append(",optional=").append(isOptional());
			sb.append(",dictionaryName=").append(dictionaryName);
			sb.append(",typeRef=").append(typeRef);
			sb.append(",lengthName=").append(lengthName);
			sb.append(",lengthOp=").append(lengthOp);
			sb.append(",fields=[");
			boolean first = true;
			for (TemplateField templateField : fields) {
				if (first)
					first = false;
				else
					sb.append(",");
				sb.append(templateField);
			}
			sb.append("]");
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * Has no id or name and is never optional; the base constructor allows the null name only for
	 * this type. Template skips these entries when checking for duplicate names.
	 */
	public static class TemplateRef extends TemplateField {
		private final String ref;
		public TemplateRef(String ref) {
			super(Type.TEMPLATE_REF, null, null, false);
			this.ref = ref;
		}
		public String getTemplateRef() {
			return ref;
		}
		/**
		 * A reference carries no operator, so there is nothing to apply the dictionary to.
		 */
		@Override
		public TemplateField normalize(String parentDictName) {
			return this;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Field.TemplateRef[");
			sb.append("ref=").append(ref);
			sb.append("]");
			return sb.toString();
		}
	}
}
