package se.fennevik.fast.io;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * Every instruction class here is an inner (non-static) class, so each can only be created through
 * an InstructionContext instance. Class names combine field type, operator and an M or O suffix. M
 * classes override readValue and writeValue, O classes override the ...Null forms, and Constant
 * classes override neither, supplying only the operator's initial value.
 */
class InstructionContext {

    /**
     * The only Int64 instruction here. Its starting value comes from getInitialValueAsInt64, and
     * values are read and written only through the nullable stream methods.
     */
    class Int64FieldIncrementOpOInstruction extends IntFieldIncrementOpOInstruction {
        Int64FieldIncrementOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op,
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsInt64(), dictionary);
        }

        /**
         * Reads through the nullable Int64 form, matching writeValueNull below.
         */
        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readInt64Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeInt64Null((Long) value);
        }

        /**
         * Long arithmetic wraps without error at the top: 9223372036854775807 + 1 gives
         * -9223372036854775808. A null value throws NullPointerException on unboxing, so only a
         * present value may be passed.
         */
        protected Object increment(Object value) {
            return (Long) value + 1L;
        }
    }

    /**
     * Only the operator's initial value, taken as UInt32, is supplied. Like every Constant class
     * here, this one overrides no stream method.
     */
    class UInt32FieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        UInt32FieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsUInt32());
        }
    }

    class UInt32FieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {
        UInt32FieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsUInt32());
        }
    }

    /**
     * Unlike the O variant, the M copy constructor passes an extra type-specific zero value to the
     * superclass.
     */
    class UInt32FieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        UInt32FieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // A plain 0 boxes to Integer, matching the (Integer) casts in readValue and
            // writeValue. Writing 0L here would box to Long and fail those casts.
            super(fieldAccessor, op.getInitialValueAsUInt32(), 0, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt32();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32((Integer) value);
        }
    }

    /**
     * The O copy constructor has no zero-value argument. Reads and writes go through the nullable
     * UInt32 stream methods.
     */
    class UInt32FieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {
        UInt32FieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsUInt32(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readUInt32Null();
        }

        /**
         * Casting null to Integer always succeeds, so the cast itself never rejects an absent
         * value. The same holds for every ...Null writer in this class.
         */
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32Null((Integer) value);
        }
    }

    class UInt32FieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {
        UInt32FieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsUInt32());
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt32();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32((Integer) value);
        }
    }

    class UInt32FieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {
        UInt32FieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsUInt32());
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readUInt32Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32Null((Integer) value);
        }
    }

    class UInt32FieldIncrementOpMInstruction extends IntFieldIncrementOpMInstruction {
        UInt32FieldIncrementOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
            // The int literal 0 boxes to Integer, matching the (Integer) casts in writeValue and
            // increment.
            super(fieldAccessor, op.getInitialValueAsUInt32(), 0, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt32();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32((Integer) value);
        }

        /**
         * Adds in int arithmetic, which wraps without error at the top of the range: 2147483647 +
         * 1 gives -2147483648. The result boxes back to Integer, the type the casts in this class
         * expect.
         */
        protected Object increment(Object value) {
            return ((Integer) value).intValue() + 1;
        }
    }

    class UInt32FieldIncrementOpOInstruction extends IntFieldIncrementOpOInstruction {
        UInt32FieldIncrementOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsUInt32(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readUInt32Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32Null((Integer) value);
        }

        /**
         * Same int wrap-around as the M variant: 2147483647 + 1 gives -2147483648. A null value
         * throws NullPointerException from intValue().
         */
        protected Object increment(Object value) {
            return ((Integer) value).intValue() + 1;
        }
    }

    class UInt64FieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        UInt64FieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsUInt64());
        }
    }

    class UInt64FieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {
        UInt64FieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsUInt64());
        }
    }

    class UInt64FieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        UInt64FieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // The literal is 0L rather than 0, so it boxes to Long like every value this class
            // casts. A plain 0 would box to Integer and fail any (Long) cast.
            super(fieldAccessor, op.getInitialValueAsUInt64(), 0L, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt64();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt64((Long) value);
        }
    }

    class UInt64FieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {
        UInt64FieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsUInt64(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readUInt64Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeUInt64Null((Long) value);
        }
    }

    class UInt64FieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {
        UInt64FieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsUInt64());
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt64();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt64((Long) value);
        }
    }

    class UInt64FieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {
        UInt64FieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsUInt64());
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readUInt64Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeUInt64Null((Long) value);
        }
    }

    class UInt64FieldIncrementOpMInstruction extends IntFieldIncrementOpMInstruction {
        UInt64FieldIncrementOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
            // 0L keeps the boxed type Long, the type writeValue and increment cast to. An int
            // literal here would box to Integer instead.
            super(fieldAccessor, op.getInitialValueAsUInt64(), 0L, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt64();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt64((Long) value);
        }

        protected Object increment(Object value) {
            return (Long) value + 1L;
        }
    }

    class UInt64FieldIncrementOpOInstruction extends IntFieldIncrementOpOInstruction {
        UInt64FieldIncrementOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsUInt64(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readUInt64Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeUInt64Null((Long) value);
        }

        protected Object increment(Object value) {
            return (Long) value + 1L;
        }
    }

    class DecimalFieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        DecimalFieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsDecimal());
        }
    }

    class DecimalFieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {
        DecimalFieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsDecimal());
        }
    }

    class DecimalFieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        DecimalFieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // The Decimal counterpart of 0 and 0L in the integer copy instructions. It must stay a
            // BigDecimal because writeValue casts to BigDecimal.
            super(fieldAccessor, op.getInitialValueAsDecimal(), BigDecimal.ZERO, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readScaledNumber();
        }

        /**
         * The cast requires the value to be a BigDecimal. A value of any other type throws
         * ClassCastException before anything is written.
         */
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeScaledNumber((BigDecimal) value);
        }
    }

    class DecimalFieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {
        DecimalFieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsDecimal(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readScaledNumberNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeScaledNumberNull((BigDecimal) value);
        }
    }

    class DecimalFieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {
        DecimalFieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsDecimal());
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readScaledNumber();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeScaledNumber((BigDecimal) value);
        }
    }

    class DecimalFieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {
        DecimalFieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsDecimal());
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readScaledNumberNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeScaledNumberNull((BigDecimal) value);
        }
    }

    /**
     * ASCII string instructions convert the initial value through getInitialValueAsStringAscii.
     * The Unicode string instructions pass op.getInitialValue() through unconverted.
     */
    class StringAsciiFieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        StringAsciiFieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, getInitialValueAsStringAscii(op));
        }
    }

    class StringAsciiFieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {
        StringAsciiFieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, getInitialValueAsStringAscii(op));
        }
    }

    class StringAsciiFieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        StringAsciiFieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // The empty string plays the role that 0, 0L and BigDecimal.ZERO play in the numeric
            // copy instructions.
            super(fieldAccessor, getInitialValueAsStringAscii(op), "", dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readStringAscii();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeStringAscii((String) value);
        }
    }

    class StringAsciiFieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {
        StringAsciiFieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, getInitialValueAsStringAscii(op), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readStringAsciiNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeStringAsciiNull((String) value);
        }
    }

    class StringAsciiFieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {
        StringAsciiFieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, getInitialValueAsStringAscii(op));
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readStringAscii();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeStringAscii((String) value);
        }
    }

    class StringAsciiFieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {
        StringAsciiFieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, getInitialValueAsStringAscii(op));
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readStringAsciiNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeStringAsciiNull((String) value);
        }
    }

    /**
     * Takes the operator's initial value as is, with no ASCII conversion.
     */
    class StringUnicodeFieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        StringUnicodeFieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValue());
        }
    }

    class StringUnicodeFieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {
        StringUnicodeFieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValue());
        }
    }

    class StringUnicodeFieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        StringUnicodeFieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValue(), "", dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readStringUnicode();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeStringUnicode((String) value);
        }
    }

    class StringUnicodeFieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {
        StringUnicodeFieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValue(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readStringUnicodeNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeStringUnicodeNull((String) value);
        }
    }

    class StringUnicodeFieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {
        StringUnicodeFieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValue());
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readStringUnicode();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeStringUnicode((String) value);
        }
    }

    class StringUnicodeFieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {
        StringUnicodeFieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValue());
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readStringUnicodeNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeStringUnicodeNull((String) value);
        }
    }

    class ByteVectorFieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        ByteVectorFieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsByteVector());
        }
    }

    class ByteVectorFieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {
        ByteVectorFieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsByteVector());
        }
    }

    class ByteVectorFieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        ByteVectorFieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // A new empty array is built for each instruction, so no two instances share this
            // zero-length value.
            super(fieldAccessor, op.getInitialValueAsByteVector(), new byte[0], dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readByteVector();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            // The value must be a byte[]. Any other type fails the cast with ClassCastException.
            out.writeByteVector((byte[]) value);
        }
    }

    class ByteVectorFieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {
        ByteVectorFieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsByteVector(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readByteVectorNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeByteVectorNull((byte[]) value);
        }
    }

    class ByteVectorFieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {
        ByteVectorFieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsByteVector());
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readByteVector();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeByteVector((byte[]) value);
        }
    }

    class ByteVectorFieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {
        ByteVectorFieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            super(fieldAccessor, op.getInitialValueAsByteVector());
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readByteVectorNull();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeByteVectorNull((byte[]) value);
        }
    }

    /**
     * A UInt64 copy instruction whose operator is built with every argument null. Its starting
     * value is whatever getInitialValueAsUInt64 returns for such an operator.
     */
    class TIDInstruction extends UInt64FieldCopyOpMInstruction {
        private final FastCodec.Dictionary dictionary;

        TIDInstruction(FieldAccessor<?, ?> fieldAccessor, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, new TemplateFieldOperator.Copy(null, null, null), dictionary);
            this.dictionary = dictionary;
        }
    }

    /**
     * A negative num throws NegativeArraySizeException from the array allocation. For example,
     * spaces(3) returns a string of three space characters.
     */
    private static String spaces(int num) {
        char[] chars = new char[num];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }
}
