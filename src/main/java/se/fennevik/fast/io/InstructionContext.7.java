package se.fennevik.fast.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.BitSet;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

class InstructionContext {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<>();

        /**
         * Optional unicode string field with the tail operator. It uses one pmap bit. The splice
         * is done on UTF-8 bytes, so lengths and offsets are byte counts, not char counts. A
         * stored null means the field was explicitly null and is still defined.
         */
        class StringUnicodeFieldTailOpOInstruction extends Instruction {
            private final FastCodec.Dictionary dictionary;
            private final String defaultBaseValue;

            StringUnicodeFieldTailOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Tail op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor);
                this.dictionary = dictionary;
                // The initial value is the base whenever the dictionary holds null. With no
                // initial value the base is empty, so any non-null tail becomes the whole value.
                String value = op.getInitialValue();
                if (null != value)
                    this.defaultBaseValue = value;
                else
                    this.defaultBaseValue = "";
            }

            @Override
            public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
                if (pmap.get(pmapPosition.getAndIncr())) {
                    byte[] valueBytes;
                    try {
                        valueBytes = in.readByteVectorNull();
                    } catch (IOException ex) {
                        throw new FastCodecException("Read value failed", debugField, ex);
                    }
                    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                    // A null on the stream clears the field but leaves the entry defined. A later
                    // absent bit then yields null instead of failing.
                    if (valueBytes == null) {
                        dictionaryEntry.setValue(null);
                        setFieldInCurrentObject(null);
                        return;
                    }
                    String base = (String) dictionaryEntry.getValue();
                    if (base == null) {
                        base = defaultBaseValue;
                    }
                    // The base is re-encoded on every call. A 2-byte UTF-8 character such as "é"
                    // adds 2 to baseLen, not 1.
                    byte[] baseBytes = base.getBytes(UTF8);
                    final int baseLen = baseBytes.length;
                    final int tailLen = valueBytes.length;
                    final String value;
                    // A shorter tail keeps the leading bytes of the base and overwrites only its
                    // last tailLen bytes. For example, base "abcdef" (6 bytes) with tail "XY" (2
                    // bytes) decodes to "abcdXY".
                    if (tailLen >= baseLen) {
                        // a tail at least as long as the base replaces the whole value
                        value = new String(valueBytes, UTF8);
                    } else {
                        byte[] buf = new byte[baseLen];
                        System.arraycopy(baseBytes, 0, buf, 0, baseLen - tailLen);
                        System.arraycopy(valueBytes, 0, buf, baseLen - tailLen, tailLen);
                        value = new String(buf, UTF8);
                    }
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                } else {
                    final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                    // An absent bit is only valid after an earlier value or null has defined the
                    // entry. The stored value, which may be null, is then repeated.
                    if (!dictionaryEntry.isDefined()) {
                        throw new DictionaryValueException("Previous value is undefined", debugField, dictionary, "");
                    }
                    Object value = dictionaryEntry.getValue();
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                }
            }

            @Override
            public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
                // This is the queue size before this instruction adds anything. The difference
                // afterwards is recorded so that encode2 can check it took exactly that many
                // results.
                encode1ResultSize = encode1Result.size();
                String stringToEncodeNull = (String) getFieldFromCurrentObjectNull();
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                if (stringToEncodeNull == null) {
                    // A repeated null sends nothing and clears the bit. The decoder reproduces it
                    // from the defined, null entry.
                    if (dictionaryEntry.isDefined() && dictionaryEntry.getValue() == null) {
                        // this is the same as the previous, do nothing
                        pmapPosition.incr();
                        encode1ResultSize = encode1Result.size() - encode1ResultSize;
                        encode1ResultSizes.add(encode1ResultSize);
                        return;
                    }
                    // expand pmap, puts NULL on the stream, sets the dictionary null, but ensures that it is "defined"
                    pmap.set(pmapPosition.getAndIncr());
                    dictionaryEntry.setValue(null);
                    // The null is queued as a real result so that encode2 writes the null marker
                    // through writeByteVectorNull.
                    putEncode1Result(null);
                    encode1ResultSize = encode1Result.size() - encode1ResultSize;
                    encode1ResultSizes.add(encode1ResultSize);
                    return;
                }
                byte[] valueBytes = stringToEncodeNull.getBytes(UTF8);
                String base = (String) dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }
                byte[] baseBytes = base.getBytes(UTF8);
                final int baseLen = baseBytes.length;
                final int valueLen = valueBytes.length;
                // Decoding never produces a value shorter than its base, because a short tail
                // keeps the base length. A shrinking value therefore cannot be expressed as a
                // tail.
                if (valueLen < baseLen) {
                    throw new FastCodecException("String unicode byte array length cannot decrease with tail operator", debugField);
                }
                // Any tail at least as long as the base replaces the whole value on decode, so a
                // longer value is sent complete.
                if (valueLen > baseLen) {
                    pmap.set(pmapPosition.getAndIncr());
                    putEncode1Result(valueBytes);
                } else {
                    // This scans for the first byte that differs from the base, at the same
                    // length. For example, base "abcdef" and value "abcdXY" differ at idx 4, so
                    // the 2-byte tail "XY" is queued. If no byte differs, the value equals the
                    // base and only the pmap position moves.
                    int idx = 0;
                    while (true) {
                        if (idx < valueLen) {
                            if (baseBytes[idx] == valueBytes[idx]) {
                                idx++;
                                continue;
                            }
                            pmap.set(pmapPosition.getAndIncr());
                            byte[] buf = new byte[valueLen - idx];
                            System.arraycopy(valueBytes, idx, buf, 0, buf.length);
                            putEncode1Result(buf);
                            break;
                        }
                        if (idx == valueLen) {
                            pmapPosition.incr();
                        }
                        break;
                    }
                }
                // The dictionary is updated on every non-null path so that it matches what the
                // decoder stores for the same bits.
                dictionaryEntry.setValue(stringToEncodeNull);
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
            }

            /**
             * The queue is shared and consumed first-in-first-out. encode2 must therefore run over
             * the instructions in the same order as encode1, and it must see the pmap that encode1
             * filled.
             */
            @Override
            public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
                encode2ResultSize = encode1Result.size();
                // A set bit means encode1 queued exactly one result, which may be null. A clear
                // bit means it queued none. The position advances either way to stay aligned with
                // the single bit this field requires.
                if (pmap.get(pmapPosition.getAndIncr())) {
                    try {
                        out.writeByteVectorNull((byte[]) takeEncode1Result());
                    } catch (IOException ex) {
                        throw new FastCodecException("Write value failed", debugField, ex);
                    }
                }
                // This is the number of results taken, computed as the size before minus the size
                // after.
                encode2ResultSize -= encode1Result.size();
                encode1ResultSize = encode1ResultSizes.removeFirst();
                // A mismatch means encode1 and encode2 disagreed on the bit or ran out of order.
                // The shared queue would otherwise feed later fields the wrong bytes.
                if (encode1ResultSize != encode2ResultSize) {
                    throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize
                            + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
                }
            }

            @Override
            public int getPMapBitsRequired() {
                return 1;
            }
        }
        class ByteVectorFieldDeltaOpMInstruction extends Instruction {
            ByteVectorFieldDeltaOpMInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Delta op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor);
            }
            @Override
            public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
                throw new RuntimeException("not implemented!");
            }
            @Override
            public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
                encode1ResultSize = encode1Result.size();
                throw new RuntimeException("not implemented!");
            }
            @Override
            public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
                encode2ResultSize = encode1Result.size();
                throw new RuntimeException("not implemented!");
            }
            @Override
            public int getPMapBitsRequired() {
                return 0;
            }
        }

        class ByteVectorFieldDeltaOpOInstruction extends Instruction {
            ByteVectorFieldDeltaOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Delta op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor);
            }
            @Override
            public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
                throw new RuntimeException("not implemented!");
            }
            @Override
            public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
                encode1ResultSize = encode1Result.size();
                throw new RuntimeException("not implemented!");
            }
            @Override
            public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
                encode2ResultSize = encode1Result.size();
                throw new RuntimeException("not implemented!");
            }

            @Override
            public int getPMapBitsRequired() {
                return 0;
            }
        }

        /**
         * Mandatory byte vector with no operator. It uses no pmap bit, and each encode1 queues
         * exactly one result for encode2.
         */
        class ByteVectorFieldNoOpMInstruction extends Instruction {

            ByteVectorFieldNoOpMInstruction (final FieldAccessor<?, ?> fieldAccessor) {
                super(fieldAccessor);
            }


            @Override
            public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
                try {
                    // Without a pmap bit, a vector is read for every occurrence.
                    setFieldInCurrentObject(in.readByteVector());
                } catch (final IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
            }

            @Override
            public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
				encode1ResultSize = encode1Result.size();
                putEncode1Result(getFieldFromCurrentObject());
				encode1ResultSize = encode1Result.size() - encode1ResultSize;
				encode1ResultSizes.add(encode1ResultSize);
            }

            @Override
            public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
				encode2ResultSize = encode1Result.size();
                try {
                    out.writeByteVector((byte[]) takeEncode1Result());
                } catch (final IOException ex) {
                    throw new FastCodecException("Write value failed", debugField, ex);
                }
				encode2ResultSize -= encode1Result.size();
				encode1ResultSize = encode1ResultSizes.removeFirst();
				if (encode1ResultSize != encode2ResultSize)
					throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize
						+ " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }

            @Override
            public int getPMapBitsRequired() {
                return 0;
            }

        }

        /**
         * Optional byte vector with no operator. The nullable read and write variants carry the
         * null on the stream, so no pmap bit is needed.
         */
        class ByteVectorFieldNoOpOInstruction extends Instruction {

            ByteVectorFieldNoOpOInstruction (final FieldAccessor<?, ?> fieldAccessor) {
                super(fieldAccessor);
            }

            @Override
            public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
                try {
                    setFieldInCurrentObject(in.readByteVectorNull());
                } catch (final IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
            }

            @Override
            public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
				encode1ResultSize = encode1Result.size();
                // The field value is queued even when it is null, so encode2 always has one result
                // to take.
                putEncode1Result(getFieldFromCurrentObjectNull());
				encode1ResultSize = encode1Result.size() - encode1ResultSize;
				encode1ResultSizes.add(encode1ResultSize);
            }

            @Override
            public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
				encode2ResultSize = encode1Result.size();
                try {
                    out.writeByteVectorNull((byte[]) takeEncode1Result());
                } catch (final IOException ex) {
                    throw new FastCodecException("Write value failed", debugField, ex);
                }
				encode2ResultSize -= encode1Result.size();
				encode1ResultSize = encode1ResultSizes.removeFirst();
				if (encode1ResultSize != encode2ResultSize)
					throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize
						+ " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }

            @Override
            public int getPMapBitsRequired() {
                return 0;
            }

        }

        /**
         * Mandatory byte vector with the tail operator. It uses one pmap bit and the non-nullable
         * stream encoding. The base is the dictionary value or, when that is null, the initial
         * value.
         */
        class ByteVectorFieldTailOpMInstruction extends Instruction {
            private final FastCodec.Dictionary dictionary;
            private final byte[] defaultBaseValue;

            ByteVectorFieldTailOpMInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Tail op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor);
                this.dictionary = dictionary;
                byte[] value = op.getInitialValueAsByteVector();
                if (null != value)
                    this.defaultBaseValue = value;
                else
                    this.defaultBaseValue = new byte[0];
            }

            @Override
            public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
                if (pmap.get(pmapPosition.getAndIncr())) {
                    byte[] value;
                    try {
                        value = in.readByteVector();
                    } catch (final IOException ex) {
                        throw new FastCodecException("Read value failed", debugField, ex);
                    }
                    final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                    byte[] base = (byte[]) dictionaryEntry.getValue();
                    if (base == null) {
                        base = defaultBaseValue;
                    }
                    // A tail at least as long as the base is used as the value directly. A shorter
                    // tail overwrites the end of a copy of the base. For example, base {1,2,3,4}
                    // with tail {9} gives {1,2,3,9}.
                    final int baseLen = base.length;
                    final int tailLen = value.length;
                    // a tail at least as long as the base replaces the whole value
                    if (tailLen < baseLen) {
                        byte[] buf = new byte[baseLen];
                        System.arraycopy(base, 0, buf, 0, baseLen - tailLen);
                        System.arraycopy(value, 0, buf, baseLen - tailLen, tailLen);
                        value = buf;
                    }
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                } else {
                    final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                    Object value = dictionaryEntry.getValue();
                    // With the bit clear, a mandatory field must repeat a stored non-null value.
                    // The two messages tell an entry that was never set apart from one holding
                    // null.
                    if (value == null) {
                        if (!dictionaryEntry.isDefined()) {
                            throw new DictionaryValueException("Previous value is undefined", debugField, dictionary, new byte[0]);
                        }
                        throw new DictionaryValueException("Previous value is empty", debugField, dictionary, new byte[0]);
                    }
                    setFieldInCurrentObject(value);
                }
            }

            @Override
            public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
                encode1ResultSize = encode1Result.size();
                byte[] bytesToEncode = (byte[]) getFieldFromCurrentObject();
                final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                // The same base rule as decode is used, so that the bytes kept from the base match
                // on both sides.
                byte[] base = (byte[]) dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }
                final int baseLen = base.length;
                final int valueLen = bytesToEncode.length;
                if (valueLen < baseLen)
                    throw new FastCodecException("Byte array length cannot decrease with tail operator", debugField);

                if (valueLen > baseLen) {
                    // no useful bytes can be found as the value is larger
                    pmap.set(pmapPosition.getAndIncr());
                    // The dictionary is only written when bytes are sent. When the bit is clear,
                    // the entry already holds a value equal to the one being encoded.
                    dictionaryEntry.setValue(bytesToEncode);
                    putEncode1Result(bytesToEncode);
                } else {
                    int idx;
                    // The loop has an empty body on purpose. It stops at the first differing
                    // index, or at valueLen when the value equals the base.
                    for (idx = 0; (idx < valueLen) && (base[idx] == bytesToEncode[idx]); idx++);
                    if (idx == valueLen) {
                        // value is fully inherited from previous
                        pmapPosition.incr();
                    } else {
                        // value different from previous, pump pmap
                        pmap.set(pmapPosition.getAndIncr());
                        // Only the bytes from the first difference to the end are queued. Decode
                        // puts them back over the last valueLen - idx bytes of the base.
                        byte[] buf = new byte[valueLen - idx];
                        System.arraycopy(bytesToEncode, idx, buf, 0, buf.length);
                        dictionaryEntry.setValue(bytesToEncode);
                        putEncode1Result(buf);
                    }
                }
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
            }

            @Override
            public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
                encode2ResultSize = encode1Result.size();
                // The bit set by encode1 decides whether one queued result is written. This keeps
                // queue consumption in step with what encode1 queued.
                if (pmap.get(pmapPosition.getAndIncr())) {
                    try {
                        out.writeByteVector((byte[]) takeEncode1Result());
                    } catch (final IOException ex) {
                        throw new FastCodecException("Write value failed", debugField, ex);
                    }
                }
				encode2ResultSize -= encode1Result.size();
				encode1ResultSize = encode1ResultSizes.removeFirst();
				if (encode1ResultSize != encode2ResultSize)
					throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize
						+ " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }

            @Override
            public int getPMapBitsRequired() {
                return 1;
            }

        }

        /**
         * Optional byte vector with the tail operator. It uses one pmap bit, and a null is sent as
         * the nullable null marker with the bit set. A dictionary holding null means both
         * "explicit null" and "fall back to the initial value".
         */
        class ByteVectorFieldTailOpOInstruction extends Instruction {
            private final FastCodec.Dictionary dictionary;
            private final byte[] defaultBaseValue;

            ByteVectorFieldTailOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Tail op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor);
                this.dictionary = dictionary;
                byte[] value = op.getInitialValueAsByteVector();
                if (null != value)
                    this.defaultBaseValue = value;
                else
                    this.defaultBaseValue = new byte[0];
            }

            @Override
            public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
                if (pmap.get(pmapPosition.getAndIncr())) {
                    byte[] value;
                    try {
                        value = in.readByteVectorNull();
                    } catch (final IOException ex) {
                        throw new FastCodecException("Read value failed", debugField, ex);
                    }
                    final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                    // A decoded null is stored, which keeps the entry defined. A later absent bit
                    // then repeats null instead of failing.
                    if (value == null) {
                        dictionaryEntry.setValue(null);
                        setFieldInCurrentObject(null);
                        return;
                    }
                    // A stored null falls back to the initial value as the base, for the same
                    // reason as in encode1.
                    byte[] base = (byte[]) dictionaryEntry.getValue();
                    if (base == null) {
                        base = defaultBaseValue;
                    }
                    final int baseLen = base.length;
                    final int tailLen = value.length;
                    // a tail at least as long as the base replaces the whole value
                    if (tailLen < baseLen) {
                        byte[] buf = new byte[baseLen];
                        System.arraycopy(base, 0, buf, 0, baseLen - tailLen);
                        System.arraycopy(value, 0, buf, baseLen - tailLen, tailLen);
                        value = buf;
                    }
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                } else {
                    final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                    // Only an entry that was never defined is rejected here. A defined null is a
                    // valid previous value for an optional field.
                    if (!dictionaryEntry.isDefined()) {
                        throw new DictionaryValueException("Previous value is undefined", debugField, dictionary, new byte[0]);
                    }
                    Object value = dictionaryEntry.getValue();
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                }
            }

            @Override
            public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
                encode1ResultSize = encode1Result.size();
                byte[] bytesToEncodeNull = (byte[]) getFieldFromCurrentObjectNull();
                final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                if (bytesToEncodeNull == null) {
                    // A null that repeats a stored null needs neither a bit nor a queued result.
                    // Decode repeats it from the entry.
                    if (dictionaryEntry.isDefined() && dictionaryEntry.getValue() == null) {
                        // this is the same as the previous, do nothing
                        pmapPosition.incr();
                        encode1ResultSize = encode1Result.size() - encode1ResultSize;
                        encode1ResultSizes.add(encode1ResultSize);
                        return;
                    }
                    // expand pmap, puts NULL on the stream, sets the dictionary null, but ensures that it is "defined"
                    pmap.set(pmapPosition.getAndIncr());
                    dictionaryEntry.setValue(null);
                    // The queued null lets encode2 write the null marker and keeps the count of
                    // results at one.
                    putEncode1Result(null);
                    encode1ResultSize = encode1Result.size() - encode1ResultSize;
                    encode1ResultSizes.add(encode1ResultSize);
                    return;
                }
                byte[] base = (byte[]) dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }
                final int baseLen = base.length;
                final int valueLen = bytesToEncodeNull.length;
                // A shorter value cannot be rebuilt from a tail, because decode always keeps at
                // least the base length.
                if (valueLen < baseLen)
                    throw new FastCodecException("Byte array length cannot decrease with tail operator", debugField);

                if (valueLen > baseLen) {
                    // no useful bytes can be found as the value is larger
                    pmap.set(pmapPosition.getAndIncr());
                    dictionaryEntry.setValue(bytesToEncodeNull);
                    putEncode1Result(bytesToEncodeNull);
                } else {
                    int idx;
                    // This finds the first byte that differs from the base. If none differs, the
                    // value is fully inherited and nothing is queued.
                    for (idx = 0; (idx < valueLen) && (base[idx] == bytesToEncodeNull[idx]); idx++);
                    if (idx == valueLen) {
                        // value is fully inherited from previous
                        pmapPosition.incr();
                    } else {
                        // value different from previous, pump pmap
                        pmap.set(pmapPosition.getAndIncr());
                        byte[] buf = new byte[valueLen - idx];
                        System.arraycopy(bytesToEncodeNull, idx, buf, 0, buf.length);
                        dictionaryEntry.setValue(bytesToEncodeNull);
                        putEncode1Result(buf);
                    }
                }
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
            }

            @Override
            public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
                encode2ResultSize = encode1Result.size();
                // The nullable write is needed because encode1 may have queued a null with the bit
                // set.
                if (pmap.get(pmapPosition.getAndIncr())) {
                    try {
                        out.writeByteVectorNull((byte[]) takeEncode1Result());
                    } catch (final IOException ex) {
                        throw new FastCodecException("Write value failed", debugField, ex);
                    }
                }
				encode2ResultSize -= encode1Result.size();
				encode1ResultSize = encode1ResultSizes.removeFirst();
				if (encode1ResultSize != encode2ResultSize)
					throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize
						+ " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }

            @Override
            public int getPMapBitsRequired() {
                return 1;
            }

        }

}
