package se.fennevik.fast.io;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.BitSet;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * Holds instructions that encode in two passes: encode1 works out each instruction's wire values
 * and pmap bits, and encode2 writes them. Both passes share the queue below.
 */
class InstructionContext {
    /**
     * Delta and tail lengths for Unicode strings are counted in UTF-8 bytes, not chars, so encoder
     * and decoder must both cut in this encoding.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * FIFO of values from encode1 waiting for encode2. In encode2 each instruction must take
     * exactly what it queued in encode1, in the same order, or every later instruction reads the
     * wrong value.
     */
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<Object>();

    /**
     * Delta operator with mandatory presence.
     */
    class StringUnicodeFieldDeltaOpMInstruction extends Instruction {

        private final FastCodec.Dictionary dictionary;
        /**
         * Base used while the dictionary entry is undefined. An absent initial value gives the
         * empty string.
         */
        private final String defaultBaseValue;

        StringUnicodeFieldDeltaOpMInstruction(FieldAccessor<?,?> fieldAccessor, TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);

            this.dictionary = dictionary;

            String value = op.getInitialValue();
            if (value != null) {
                defaultBaseValue = value;
            } else {
                defaultBaseValue = "";
            }
        }

        /**
         * Reads a signed subtraction length, then a byte vector, and applies them to the previous
         * value. A negative length cuts from the front and prepends; zero or positive cuts from
         * the end and appends. No pmap bit is used.
         */
        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            int delta;
            byte[] valueBytes;
            try {
                // Wire order is the length first, then the bytes, matching encode2.
                delta = in.readInt32();
                valueBytes = in.readByteVector();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            String base;
            // An undefined entry falls back to the initial value. A defined but null entry is an
            // error, since there is nothing to subtract from.
            if (dictionaryEntry.isDefined()) {
                base = (String)dictionaryEntry.getValue();
                if (base == null) {
                    throw new DictionaryValueException("Previous value is empty, delta=" + delta + ", value=" + Arrays.toString(valueBytes), debugField, dictionary, "");
                }
            } else {
                base = defaultBaseValue;
            }

            byte[] baseBytes = base.getBytes(UTF8);
            int baseLen = baseBytes.length;
            int valueLen = valueBytes.length;

            String valueStr;
            if (delta < 0) {
                // Wire values -1, -2, ... mean removing 0, 1, ... bytes from the front, which
                // keeps 0 free for the append form. For Integer.MIN_VALUE this wraps to
                // Integer.MAX_VALUE, which the check below rejects.
                delta = -delta - 1;
                if (delta > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }

                // Example: base "ABCD", wire delta -3 (remove 2) and value "Z" give "Z" + "CD" =
                // "ZCD".
                byte[] buf = new byte[(baseLen - delta) + valueLen];
                System.arraycopy(valueBytes, 0, buf, 0, valueLen);
                System.arraycopy(baseBytes, delta, buf, valueLen, baseLen - delta);
                valueBytes = buf;
                valueStr = new String(valueBytes, UTF8);
            } else {
                if (delta > baseLen) {
                    throw new FastCodecException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }

                // Example: base "ABCD", delta 2 and value "XY" keep "AB" and give "ABXY".
                byte[] buf = new byte[(baseLen - delta) + valueLen];
                System.arraycopy(baseBytes, 0, buf, 0, baseLen - delta);
                System.arraycopy(valueBytes, 0, buf, baseLen - delta, valueLen);
                valueBytes = buf;
                valueStr = new String(valueBytes, UTF8);
            }

            // The result becomes the base for the next message, as encode1 stores it.
            dictionaryEntry.setValue(valueStr);
            setFieldInCurrentObject(valueStr);
        }

        /**
         * Keeps whichever is longer, the prefix or the suffix shared with the base. Queues the
         * subtraction length and the remaining bytes for encode2.
         */
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            // Queue size before queuing. The difference at the end is this instruction's count,
            // which encode2 checks.
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            String stringToEncode = (String)getFieldFromCurrentObject();

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            String base;
            if (dictionaryEntry.isDefined()) {
                base = (String)dictionaryEntry.getValue();
                if (base == null) {
                    throw new FastCodecException("Previous value is empty", debugField);
                }
            } else {
                base = defaultBaseValue;
            }

            byte[] valueBytes = stringToEncode.getBytes(UTF8);
            byte[] baseBytes = base.getBytes(UTF8);
            int valueLen = valueBytes.length;
            int baseLen = baseBytes.length;

            int prefixIdx = 0;
            int minLen = Math.min(valueLen, baseLen);
            while (prefixIdx < minLen && baseBytes[prefixIdx] == valueBytes[prefixIdx]) {
                prefixIdx++;
            }

            int suffixIdx = 0;
            // The suffix is measured only when the prefix stops short of the shorter string.
            // Otherwise it stays 0 and the append form is used.
            if (prefixIdx < minLen) {
                int valueIdx = valueLen - 1;
                int baseIdx = baseLen - 1;
                while (suffixIdx < minLen && baseBytes[baseIdx--] == valueBytes[valueIdx--]) {
                    suffixIdx++;
                }
            }

            // Stored before queuing so the next message deltas against this value, as decode does.
            dictionaryEntry.setValue(stringToEncode);
            // Ties go to the append form. Example: base "ABCD", value "ABXY": prefix 2, suffix 0,
            // so delta 4 - 2 = 2 with bytes "XY".
            if (prefixIdx >= suffixIdx) {
                int delta = baseLen - prefixIdx;
                byte[] buf = new byte[valueLen - prefixIdx];
                System.arraycopy(valueBytes, prefixIdx, buf, 0, buf.length);
                putEncode1Result(delta);
                putEncode1Result(buf);
            } else {
                // Example: base "ABCD", value "ZCD": prefix 0, suffix 2, so delta -(4 - 2) - 1 =
                // -3 with bytes "Z".
                int delta = -(baseLen - suffixIdx) - 1;
                byte[] buf = new byte[valueLen - suffixIdx];
                System.arraycopy(valueBytes, 0, buf, 0, buf.length);
                putEncode1Result(delta);
                putEncode1Result(buf);
            }

            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            // encode2 removes these counts from the front, so encode2 must visit instructions in
            // encode1 order.
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();

            try {
                // Taken in the order encode1 queued them: length, then bytes.
                out.writeInt32((Integer)takeEncode1Result());
                out.writeByteVector((byte[])takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }

            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();

            // Both passes must agree on how many queued values this instruction used.
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }

    /**
     * Delta operator with optional presence.
     */
    class StringUnicodeFieldDeltaOpOInstruction extends Instruction {

        StringUnicodeFieldDeltaOpOInstruction(FieldAccessor<?,?> fieldAccessor, TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            throw new RuntimeException("not implemented!");
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            throw new RuntimeException("not implemented!");
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            throw new RuntimeException("not implemented!");
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }

    /**
     * No-op operator with mandatory presence.
     */
    class StringUnicodeFieldNoOpMInstruction extends Instruction {

        StringUnicodeFieldNoOpMInstruction(FieldAccessor<?,?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readStringUnicode());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            putEncode1Result(getFieldFromCurrentObject());
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();

            try {
                out.writeStringUnicode((String)takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }

            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();

            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }

    /**
     * No-op operator with optional presence.
     */
    class StringUnicodeFieldNoOpOInstruction extends Instruction {

        StringUnicodeFieldNoOpOInstruction(FieldAccessor<?,?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readStringUnicodeNull());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            putEncode1Result(getFieldFromCurrentObjectNull());
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();

            try {
                out.writeStringUnicodeNull((String)takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }

            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();

            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }


    /**
     * Tail operator with mandatory presence.
     */
    class StringUnicodeFieldTailOpMInstruction extends Instruction {

        private final FastCodec.Dictionary dictionary;
        private final String defaultBaseValue;

        StringUnicodeFieldTailOpMInstruction(FieldAccessor<?,?> fieldAccessor, TemplateFieldOperator.Tail op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);

            this.dictionary = dictionary;

            String value = op.getInitialValue();
            if (value != null) {
                defaultBaseValue = value;
            } else {
                defaultBaseValue = "";
            }
        }

        /**
         * With the pmap bit set, reads a tail that replaces the end of the previous value. With it
         * clear, reuses the previous value unchanged.
         */
        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            // Consumes the bit at the position encode1 set it, so instruction order must match on
            // both sides.
            if (pmap.get(pmapPos.getAndIncr())) {
                byte[] valueBytes;
                try {
                    valueBytes = in.readByteVector();
                } catch (IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                String base = (String)dictionaryEntry.getValue();
                // A missing previous value falls back to the initial value, or "" when there is
                // none.
                if (base == null) {
                    base = defaultBaseValue;
                }

                byte[] baseBytes = base.getBytes(UTF8);
                int baseLen = baseBytes.length;
                int tailLen = valueBytes.length;

                String value;
                // A tail at least as long as the base replaces the whole value.
                if (tailLen >= baseLen) {
                    value = new String(valueBytes, UTF8);
                } else {
                    // Example: base "ABCD" and tail "XY" keep "AB" and give "ABXY".
                    byte[] buf = new byte[baseLen];
                    System.arraycopy(baseBytes, 0, buf, 0, baseLen - tailLen);
                    System.arraycopy(valueBytes, 0, buf, baseLen - tailLen, tailLen);
                    value = new String(buf, UTF8);
                }
                dictionaryEntry.setValue(value);
                setFieldInCurrentObject(value);
            } else {
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                Object value = dictionaryEntry.getValue();
                if (value == null) {
                    // A clear bit needs a previous value. Undefined and empty are reported
                    // separately.
                    if (!dictionaryEntry.isDefined()) {
                        throw new DictionaryValueException("Previous value is undefined", debugField, dictionary, "");
                    }
                    throw new DictionaryValueException("Previous value is empty", debugField, dictionary, "");
                }
                setFieldInCurrentObject(value);
            }
        }

        /**
         * Sets the pmap bit and queues a tail only when the value differs from the base. The value
         * must be at least as long as the base in UTF-8 bytes, since a tail never shortens it.
         */
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            String stringToEncode = (String)getFieldFromCurrentObject();
            byte[] valueBytes = stringToEncode.getBytes(UTF8);

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            String base = (String)dictionaryEntry.getValue();
            if (base == null) {
                base = defaultBaseValue;
            }

            byte[] baseBytes = base.getBytes(UTF8);
            int baseLen = baseBytes.length;
            int valueLen = valueBytes.length;

            if (valueLen < baseLen) {
                throw new FastCodecException("String unicode byte array length cannot decrease with tail operator", debugField);
            }

            // A longer value is sent whole, because decode treats a tail that is not shorter than
            // the base as a replacement.
            if (valueLen > baseLen) {
                pmap.set(pmapPos.getAndIncr());
            } else {
                // Equal length: send from the first differing byte to the end. Example: base
                // "ABCD", value "ABXY" sends "XY".
                int idx = 0;
                while (idx < valueLen && baseBytes[idx] == valueBytes[idx]) {
                    idx++;
                }
                if (idx == valueLen) {
                    // No change: the bit stays clear, but its position is still consumed so later
                    // pmap positions line up.
                    pmapPos.incr();
                    // Nothing is queued, but encode2 still expects a size entry
                    encode1ResultSize = 0;
                    encode1ResultSizes.add(encode1ResultSize);
                    return;
                } else {
                    pmap.set(pmapPos.getAndIncr());
                    byte[] buf = new byte[valueLen - idx];
                    System.arraycopy(valueBytes, idx, buf, 0, buf.length);
                    valueBytes = buf;
                }
            }

            dictionaryEntry.setValue(stringToEncode);
            putEncode1Result(valueBytes);

            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();

            // The bit from encode1 tells whether a tail was queued. With it clear nothing is
            // taken, matching the zero count.
            if (pmap.get(pmapPos.getAndIncr())) {
                try {
                    out.writeByteVector((byte[])takeEncode1Result());
                } catch (IOException ex) {
                    throw new FastCodecException("Write value failed", debugField, ex);
                }
            }

            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();

            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        /**
         * One pmap bit marks whether a tail is present.
         */
        @Override
        public int getPMapBitsRequired() {
            return 1;
        }

    }

    /**
     * Tail operator with optional presence.
     */
    class StringAsciiFieldTailOpOInstruction extends Instruction {

        private final String defaultBaseValue;
        private final FastCodec.Dictionary dictionary;

        StringAsciiFieldTailOpOInstruction(FieldAccessor<?,?> fieldAccessor, TemplateFieldOperator.Tail op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);

            this.dictionary = dictionary;

            String value;
            try {
                value = op.getInitialValueAsStringAscii();
            } catch (CharacterCodingException ex) {
                // Raised as an Error, so a coding failure here is not handled as a codec failure.
                throw new Error("TemplateFieldOperator initial value should already have been validated as ASCII string", ex);
            }
            if (value != null) {
                this.defaultBaseValue = value;
            } else {
                this.defaultBaseValue = "";
            }
        }

        /**
         * With the bit set, reads a nullable ASCII string: null clears the dictionary and the
         * field, anything else is a tail on the previous value. With the bit clear, reuses the
         * previous value, which may be null.
         */
        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            if (pmap.get(pmapPos.getAndIncr())) {
                String value;
                try {
                    value = in.readStringAsciiNull();
                } catch (IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

                if (value == null) {
                    dictionaryEntry.setValue(null);
                    setFieldInCurrentObject(null);
                } else {
                    String base = (String)dictionaryEntry.getValue();
                    if (base == null) {
                        base = defaultBaseValue;
                    }

                    // Lengths are in chars, which match bytes for ASCII.
                    int baseLen = base.length();
                    int tailLen = value.length();
                    if (tailLen < baseLen) {
                        StringBuilder str = new StringBuilder(baseLen);
                        str.append(base, 0, baseLen - tailLen);
                        str.append(value);
                        value = str.toString();
                    }
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                }
            } else {
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                // A clear bit needs a defined entry, but a defined null is accepted and gives a
                // null field.
                if (!dictionaryEntry.isDefined()) {
                    throw new DictionaryValueException("Previous value is undefined", debugField, dictionary, "");
                }
                Object value = dictionaryEntry.getValue();
                dictionaryEntry.setValue(value);
                setFieldInCurrentObject(value);
            }
        }

        /**
         * Null is sent only when the previous value is not already a defined null. Non-null values
         * follow the Unicode tail rules, counted in chars.
         */
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            String stringToEncodeNull = (String)getFieldFromCurrentObjectNull();

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if (stringToEncodeNull == null) {
                // The previous value is already a defined null, so nothing is sent and the bit
                // stays clear.
                if (dictionaryEntry.isDefined() && dictionaryEntry.getValue() == null) {
                    pmapPos.incr();
                } else {
                    pmap.set(pmapPos.getAndIncr());
                    dictionaryEntry.setValue(null);
                    // A null goes to encode2 with the bit set and is written as a nullable string.
                    putEncode1Result(null);
                }
            } else {
                String base = (String)dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }

                int baseLen = base.length();
                int valueLen = stringToEncodeNull.length();

                if (valueLen < baseLen) {
                    throw new FastCodecException("String length cannot decrease with tail operator", debugField);
                }

                if (valueLen > baseLen) {
                    pmap.set(pmapPos.getAndIncr());
                    dictionaryEntry.setValue(stringToEncodeNull);
                    putEncode1Result(stringToEncodeNull);
                } else {
                    int idx = 0;
                    while (idx < valueLen && base.charAt(idx) == stringToEncodeNull.charAt(idx)) {
                        idx++;
                    }
                    // Unchanged: the bit stays clear and nothing is queued, so the count recorded
                    // below is 0.
                    if (idx == valueLen) {
                        pmapPos.incr();
                    } else {
                        pmap.set(pmapPos.getAndIncr());
                        dictionaryEntry.setValue(stringToEncodeNull);
                        // Example: base "ABCD", value "ABXY" queues "XY".
                        putEncode1Result(stringToEncodeNull.substring(idx));
                    }
                }
            }

            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();

            if (pmap.get(pmapPos.getAndIncr())) {
                try {
                    out.writeStringAsciiNull((String)takeEncode1Result());
                } catch (IOException ex) {
                    throw new FastCodecException("Write value failed", debugField, ex);
                }
            }

            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();

            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 1;
        }

    }

}
