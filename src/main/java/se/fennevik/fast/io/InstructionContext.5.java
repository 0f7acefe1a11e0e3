package se.fennevik.fast.io;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayDeque;
import java.util.BitSet;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

/*
 * Inner instruction classes for ASCII string fields and decimal fields, which
 * encode values in two passes through the shared encode1 result queue.
 */
class InstructionContext {
    /**
     * Mandatory and optional string instructions differ only in using the null-capable read and
     * write calls. The password flag is passed through to the stream unchanged.
     */
    class StringAsciiFieldNoOpOInstruction extends Instruction {
        private boolean passwordField = false;
        
        StringAsciiFieldNoOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final boolean passwordField) {
            super(fieldAccessor);
            this.passwordField = passwordField;
        }
        
        StringAsciiFieldNoOpOInstruction(final FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readStringAsciiNull(passwordField));
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }
        
        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            // Record the queue size before queuing, so the entries this call adds can be counted
            // and checked against what encode2 takes.
            encode1ResultSize = encode1Result.size();
            
            putEncode1Result(getFieldFromCurrentObjectNull());
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            // One count is recorded for each encode1 call. encode2 removes the first one, so both
            // passes must visit instructions in the same order.
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            try {
                // The cast assumes encode1 queued a String or null. Any other queued type fails
                // here with a ClassCastException.
                out.writeStringAsciiNull((String) takeEncode1Result(), passwordField);
            } catch (final IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            // Entries taken equal the size before minus the size after. A mismatch means the two
            // passes disagree about this field's layout.
            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = ((Integer) encode1ResultSizes.removeFirst()).intValue();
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
     * Mandatory tail operator using one pmap bit. A set bit means a tail follows on the wire. A
     * clear bit means the previous dictionary value is reused.
     */
    class StringAsciiFieldTailOpMInstruction extends Instruction {
        private final FastCodec.Dictionary dictionary;
        private final String defaultBaseValue;
        
        StringAsciiFieldTailOpMInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Tail op, final FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            
            String value;
            try {
                value = op.getInitialValueAsStringAscii();
            } catch (final CharacterCodingException e) {
                // Initial values are expected to have been validated as ASCII already. A failure
                // here is raised as an Error, not as a codec exception.
                throw new Error("TemplateFieldOperator initial value should already have been validated as ASCII string", e);
            }
            // With no initial value the base is the empty string, so the first tail becomes the
            // whole value.
            if (value != null) {
                defaultBaseValue = value;
            } else {
                defaultBaseValue = "";
            }
        }
        
        @Override
        public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
            // The bit is consumed whether or not it is set, which keeps pmapPosition in step for
            // the fields that follow.
            if (pmap.get(pmapPosition.getAndIncr())) {
                // type tail pma=1
                String value;
                try {
                    value = in.readStringAscii();
                } catch (final IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
                final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                String base = (String) dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }
                final int baseLen = base.length();
                final int tailLen = value.length();
                // The tail replaces the last tailLen characters of the base. Base "abcdef" with
                // tail "xy" gives "abcdxy". A tail at least as long as the base replaces it
                // entirely.
                if (tailLen < baseLen) {
                    final StringBuilder str = new StringBuilder(baseLen);
                    str.append(base, 0, baseLen - tailLen);
                    str.append(value);
                    value = str.toString();
                }
                dictionaryEntry.setValue(value);
                setFieldInCurrentObject(value);
            } else {
                // type tail pma=0
                final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                // Unlike the bit-set branch, this branch has no fallback to defaultBaseValue. The
                // entry must already hold a value.
                final Object value = dictionaryEntry.getValue();
                if (value == null) {
                    // Both cases fail. The check only chooses the message, separating a never-set
                    // entry from one that holds null.
                    if (!(dictionaryEntry.isDefined())) {
                        throw new DictionaryValueException("Previous value is undefined", debugField, dictionary, "");
                    } else {
                        throw new DictionaryValueException("Previous value is empty", debugField, dictionary, "");
                    }
                }
                setFieldInCurrentObject(value);
            }
        }

        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            final String stringToEncode = (String) getFieldFromCurrentObject();
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            String base = (String) dictionaryEntry.getValue();
            if (base == null) {
                base = defaultBaseValue;
            }
            final int baseLen = base.length();
            final int valueLen = stringToEncode.length();
            // A tail can only replace characters or extend the string, so a shorter value cannot
            // be expressed.
            if (valueLen < baseLen) {
                throw new FastCodecException("String length cannot decrease with tail operator", debugField);
            }
            // Longer than the base: the whole string is sent. Decode then replaces the base
            // outright, because the tail is not shorter than it.
            if (valueLen > baseLen) {
                // use entire string
                pmap.set(pmapPosition.getAndIncr());
                dictionaryEntry.setValue(stringToEncode);
                putEncode1Result(stringToEncode);
            } else {
                int idx = 0;
                // Equal lengths: find the first differing character. The tail from there covers
                // every change. Base "abcdef" and value "abcdxy" give idx 4 and tail "xy".
                for (; idx < valueLen; idx++) {
                    if (base.charAt(idx) != stringToEncode.charAt(idx)) {
                        break;
                    }
                }
                // Identical to the base: the bit stays clear and nothing is queued, so encode2
                // writes nothing and decode reuses the dictionary value.
                if (idx == valueLen) {
                    // String can be omitted, unchanged value
                    pmapPosition.incr();
                } else {
                    // send the tail from the first differing character
                    pmap.set(pmapPosition.getAndIncr());
                    dictionaryEntry.setValue(stringToEncode);
                    putEncode1Result(stringToEncode.substring(idx));
                }
            }
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            
            // encode2 reads the bit that encode1 set, so it must start from the same pmapPosition.
            // A set bit is the only case where a result was queued.
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    out.writeStringAscii((String) takeEncode1Result());
                } catch (final IOException ex) {
                    throw new FastCodecException("Write value failed", debugField, ex);
                }
            }
            
            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = ((Integer) encode1ResultSizes.removeFirst()).intValue();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 1;
        }
    }

    /**
     * Optional decimal made of separate exponent and mantissa instructions. Both are driven
     * through their own field accessors. pmap bits are the sum of the two parts.
     */
    class DecimalFieldIndividualOpOInstruction extends Instruction {
        private final int pmapBitsRequired;
        
        private final Instruction expInstr;
        private final Instruction manInstr;
        
        DecimalFieldIndividualOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final Instruction expInstr, final Instruction manInstr) {
            super(fieldAccessor);
            this.expInstr = expInstr;
            this.manInstr = manInstr;
            this.pmapBitsRequired = expInstr.getPMapBitsRequired() + manInstr.getPMapBitsRequired();
        }
        
        @Override
        public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
            // "The exponent 'e' and the mantissa 'm' are modeled as separate
            // fields and are grouped together into a decimal type."
            expInstr.decode(pmap, pmapPosition, in);
            // The exponent instruction's decode leaves its value in its own field accessor, which
            // is read back here. A null exponent means the whole decimal is absent, and no
            // mantissa is read.
            final Integer exp = (Integer) expInstr.fieldAccessor.getField(null);
            if (exp == null) {
                setFieldInCurrentObject(null);
            } else {
                manInstr.decode(pmap, pmapPosition, in);
                final long mantissa = ((Long) manInstr.fieldAccessor.getField(null)).longValue();
                // The exponent is the negated scale. Exponent -2 with mantissa 12345 gives 123.45.
                setFieldInCurrentObject(BigDecimal.valueOf(mantissa, -exp.intValue()));
            }
        }

        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            final BigDecimal valueToEncodeNull = (BigDecimal) getFieldFromCurrentObjectNull();
            // The leading Boolean tells encode2 which sub-instructions ran. true means only the
            // exponent, encoded as null.
            if (valueToEncodeNull == null) {
                // "Both exponent and mantissa, will use the same PMAP bit; i.e. if
                // one is absent the other one will be too."
                putEncode1Result(true);
                // The exponent field is set to null before its encode1 runs, so it encodes an
                // absent value.
                expInstr.fieldAccessor.setField(null, null);
                expInstr.encode1(pmap, pmapPosition);
            } else {
                final BigDecimal decValue = valueToEncodeNull;
                // Inverse of decode: 123.45 has scale 2 and unscaled value 12345, so exponent -2
                // and mantissa 12345.
                final Integer expValue = Integer.valueOf(-decValue.scale());
                final Long manValue = Long.valueOf(decValue.unscaledValue().longValue());
                putEncode1Result(false);
                expInstr.fieldAccessor.setField(null, expValue);
                // The exponent is encoded before the mantissa, matching decode order. Their
                // results follow this instruction's Boolean in the queue.
                expInstr.encode1(pmap, pmapPosition);
                manInstr.fieldAccessor.setField(null, manValue);
                manInstr.encode1(pmap, pmapPosition);
            }
            
            // The count includes entries queued by the nested exponent and mantissa instructions,
            // since they share the same queue.
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            
            // Take the Boolean first. The nested encode2 calls then take their own entries, so the
            // totals match the count from encode1.
            if (((Boolean) takeEncode1Result()).booleanValue()) {
                expInstr.encode2(pmap, pmapPosition, out);
            } else {
                expInstr.encode2(pmap, pmapPosition, out);
                manInstr.encode2(pmap, pmapPosition, out);
            }
            
            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = ((Integer) encode1ResultSizes.removeFirst()).intValue();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return pmapBitsRequired;
        }
    }

    /**
     * Mandatory no-operator string. It has no pmap bit and no dictionary, and the value is written
     * as is.
     */
    class StringAsciiFieldNoOpMInstruction extends Instruction {
        private boolean passwordField = false;
        
        StringAsciiFieldNoOpMInstruction(final FieldAccessor<?, ?> fieldAccessor, final boolean passwordField) {
            super(fieldAccessor);
            this.passwordField = passwordField;
        }
        
        StringAsciiFieldNoOpMInstruction(final FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readStringAscii(passwordField));
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            putEncode1Result(getFieldFromCurrentObject());
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            
            try {
                out.writeStringAscii((String) takeEncode1Result(), passwordField);
            } catch (final IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            
            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = ((Integer) encode1ResultSizes.removeFirst()).intValue();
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
     * Mandatory delta operator. Each value is sent as an int32 delta plus an ASCII string, applied
     * to the previous dictionary value. It uses no pmap bit.
     */
    class StringAsciiFieldDeltaOpMInstruction extends Instruction {
        private final FastCodec.Dictionary dictionary;
        private final String defaultBaseValue;
        
        StringAsciiFieldDeltaOpMInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Delta op, final FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            
            String value;
            try {
                value = op.getInitialValueAsStringAscii();
            } catch (final CharacterCodingException e) {
                throw new Error("TemplateFieldOperator initial value should already have been validated as ASCII string", e);
            }
            if (value != null) {
                defaultBaseValue = value;
            } else {
                defaultBaseValue = "";
            }
        }
        
        @Override
        public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
            int delta;
            String value;
            try {
                delta = in.readInt32();
                value = in.readStringAscii();
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }

            // "Unlike the copy operator, the delta operator doesn't need
            // to make a distinction between a mandatory and optional field."
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            String base;
            // An undefined entry falls back to the initial value, or to "". An entry that is
            // defined but holds null is an error.
            if (dictionaryEntry.isDefined()) {
                base = (String) dictionaryEntry.getValue();
                if (base == null) {
                    throw new DictionaryValueException("Previous value is empty" + ", delta=" + delta + ", value=" + value, debugField, dictionary, "");
                }
            } else {
                base = defaultBaseValue;
            }
            final int baseLen = base.length();
            // A negative delta removes -delta-1 characters from the front and prepends the string.
            // With base "abcdef", delta -4 and "xy", 3 are removed, giving "xydef".
            if (delta < 0) {
                // The offset of one lets -1 mean "remove nothing from the front", which a plain
                // zero could not express, since zero means remove nothing from the end.
                delta = -delta - 1;
                if (delta > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }
                final StringBuilder str = new StringBuilder(baseLen - delta + value.length());
                str.append(value);
                str.append(base, delta, baseLen);
                value = str.toString();
            } else {
                // A non-negative delta removes that many characters from the end and appends the
                // string. Base "abcdef", delta 3 and "xyz" give "abcxyz".
                if (delta > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }
                final StringBuilder str = new StringBuilder(baseLen - delta + value.length());
                str.append(base, 0, baseLen - delta);
                str.append(value);
                value = str.toString();
            }
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }

        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            final String stringToEncode = (String) getFieldFromCurrentObject();
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            String base;
            if (dictionaryEntry.isDefined()) {
                base = (String) dictionaryEntry.getValue();
                if (base == null) {
                    throw new FastCodecException("Previous value is empty", debugField);
                }
            } else {
                base = defaultBaseValue;
            }
            final int valueLen = stringToEncode.length();
            final int baseLen = base.length();
            // Prefix and suffix matching are both bounded by the shorter string, so neither index
            // can run off either string.
            int minLen = valueLen;
            if (baseLen < minLen) {
                minLen = baseLen;
            }
            int prefixIdx = 0;
            for (; prefixIdx < minLen; prefixIdx++) {
                if (base.charAt(prefixIdx) != stringToEncode.charAt(prefixIdx)) {
                    break;
                }
            }
            int suffixIdx = 0;
            // The suffix is only measured when the prefix stops early. If one string starts with
            // the other, the prefix already covers the shorter length and wins.
            if (prefixIdx < minLen) {
                int valueIdx = valueLen - 1;
                int baseIdx = baseLen - 1;
                for (; suffixIdx < minLen;) {
                    if (base.charAt(baseIdx--) == stringToEncode.charAt(valueIdx--)) {
                        suffixIdx++;
                    } else {
                        break;
                    }
                }
            }
            // The dictionary stores the full value, which is what decode rebuilds and stores, so
            // both sides stay in step.
            dictionaryEntry.setValue(stringToEncode);
            // The longer common part gives the shorter transmitted string. A tie uses the prefix
            // form. Base "abcdef" and value "abcxyz" give prefix 3, delta 3, "xyz".
            if (prefixIdx >= suffixIdx) {
                // Use prefix
                final int delta = baseLen - prefixIdx;
                putEncode1Result(delta);
                putEncode1Result(stringToEncode.substring(prefixIdx));
            } else {
                // Use suffix
                final int delta = - (baseLen - suffixIdx) - 1; // Offset by one so that
                                                               // a negative delta can also remove nothing
                putEncode1Result(delta);
                // Suffix form: base "abcdef" and value "xydef" share suffix 3, giving delta
                // -(6-3)-1 = -4 and "xy".
                putEncode1Result(stringToEncode.substring(0, valueLen - suffixIdx));
            }
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            
            try {
                // Two entries are taken in the order encode1 queued them: the delta, then the
                // string.
                out.writeInt32(((Integer) takeEncode1Result()).intValue());
                out.writeStringAscii((String) takeEncode1Result());
            } catch (final IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            
            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = ((Integer) encode1ResultSizes.removeFirst()).intValue();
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
     * Optional delta operator. A null delta on the wire means the field is absent. No string
     * follows it, and the dictionary is left unchanged.
     */
    class StringAsciiFieldDeltaOpOInstruction extends Instruction {
        private final FastCodec.Dictionary dictionary;
        private final String defaultBaseValue;

        StringAsciiFieldDeltaOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Delta op, final FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            
            String value;
            try {
                value = op.getInitialValueAsStringAscii();
            } catch (final CharacterCodingException e) {
                throw new Error("TemplateFieldOperator initial value should already have been validated as ASCII string", e);
            }
            if (value != null) {
                defaultBaseValue = value;
            } else {
                defaultBaseValue = "";
            }
        }
        
        @Override
        public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
            Integer deltaObj;
            try {
                deltaObj = in.readInt32Null();
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            
            // The dictionary is not touched for an absent value, so the next present value is
            // still based on the last present one.
            if (deltaObj == null) {
                setFieldInCurrentObject(null);
                return;
            }
            final int delta = deltaObj.intValue();
            
            String value;
            try {
                value = in.readStringAscii();
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            String base;
            if (dictionaryEntry.isDefined()) {
                base = (String) dictionaryEntry.getValue();
                if (base == null) {
                    throw new DictionaryValueException("Previous value is empty" + ", delta=" + delta + ", value=" + value, debugField, dictionary, "");
                }
            } else {
                base = defaultBaseValue;
            }
            final int baseLen = base.length();
            // Same reconstruction as the mandatory form. d removes characters from the front when
            // negative and from the end otherwise.
            int d = delta;
            if (d < 0) {
                d = -d - 1;
                if (d > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(d));
                }
                final StringBuilder str = new StringBuilder(baseLen - d + value.length());
                str.append(value);
                str.append(base, d, baseLen);
                value = str.toString();
            } else {
                if (d > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(d));
                }
                final StringBuilder str = new StringBuilder(baseLen - d + value.length());
                str.append(base, 0, baseLen - d);
                str.append(value);
                value = str.toString();
            }
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }

        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            final String stringToEncodeNull = (String) getFieldFromCurrentObjectNull();
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            
            // An absent value queues a single null, which encode2 writes as a null delta. Nothing
            // else is queued for it.
            if (stringToEncodeNull == null) {
                putEncode1Result(null);
            } else {
                String base;
                if (dictionaryEntry.isDefined()) {
                    base = (String) dictionaryEntry.getValue();
                    if (base == null) {
                        throw new FastCodecException("Previous value is empty", debugField);
                    }
                } else {
                    base = defaultBaseValue;
                }
                final int valueLen = stringToEncodeNull.length();
                final int baseLen = base.length();
                int minLen = valueLen;
                if (baseLen < minLen) {
                    minLen = baseLen;
                }
                int prefixIdx = 0;
                for (; prefixIdx < minLen; prefixIdx++) {
                    if (base.charAt(prefixIdx) != stringToEncodeNull.charAt(prefixIdx)) {
                        break;
                    }
                }
                int suffixIdx = 0;
                if (prefixIdx < minLen) {
                    int valueIdx = valueLen - 1;
                    int baseIdx = baseLen - 1;
                    for (; suffixIdx < minLen; ) {
                        if (base.charAt(baseIdx--) == stringToEncodeNull.charAt(valueIdx--)) {
                            suffixIdx++;
                        } else {
                            break;
                        }
                    }
                }
                dictionaryEntry.setValue(stringToEncodeNull);
                // Same prefix and suffix choice as the mandatory form. Ties use the prefix.
                if (prefixIdx >= suffixIdx) {
                    // Use prefix
                    final int delta = baseLen - prefixIdx;
                    putEncode1Result(delta);
                    putEncode1Result(stringToEncodeNull.substring(prefixIdx));
                } else {
                    // Use suffix
                    final int delta = - (baseLen - suffixIdx) - 1; // Offset by one
                                                                   // so that a
                                                                   // negative delta
                                                                   // can also
                                                                   // remove nothing
                    putEncode1Result(delta);
                    putEncode1Result(stringToEncodeNull.substring(0, valueLen - suffixIdx));
                }
            }
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            
            // A null delta means encode1 queued only one entry, so the string is taken only when a
            // delta is present.
            final Integer delta = (Integer) takeEncode1Result();
            try {
                if (delta == null) {
                    out.writeInt32Null(null);
                } else {
                    out.writeInt32Null(delta);
                    out.writeStringAscii((String) takeEncode1Result());
                }
            } catch (final IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            
            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = ((Integer) encode1ResultSizes.removeFirst()).intValue();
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
     * FIFO queue shared by every instruction of this context. encode1 puts entries on it and
     * encode2 takes them back in the same order.
     */
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<Object>();
}
