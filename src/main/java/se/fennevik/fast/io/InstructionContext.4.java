package se.fennevik.fast.io;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.BitSet;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * Holds the instructions that decode and encode the fields. Encoding is done in two
 * passes: encode1 collects the values to write and encode2 writes them.
 */
@SuppressWarnings("javadoc")
class InstructionContext {
    /**
     * Queue shared by every instruction in this context. Each encode1 appends its values and each
     * encode2 takes them back, so encode2 must visit the instructions in the same order as
     * encode1, and each instruction must take exactly what it put.
     */
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<>();

    /**
     * Optional unsigned 64-bit field with the delta operator. The dictionary holds the previous
     * value. A null field is read as the null delta and leaves the dictionary untouched.
     */
    class UInt64FieldDeltaOpOInstruction extends Instruction
    { 
        private final FastCodec.Dictionary dictionary;
        private final long defaultBaseValue;

        UInt64FieldDeltaOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op, 
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            Long initialValue = op.getInitialValueAsUInt64();
            // With no initial value, an undefined dictionary entry uses base 0.
            defaultBaseValue = initialValue == null ? 0L : initialValue.longValue();
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            Long deltaObj;
            try {
                // The delta can be negative, so it is read as a nullable signed int64.
                deltaObj = in.readInt64Null();
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
            
            if(deltaObj == null) {
                setFieldInCurrentObject(null);
                return;
            }

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            long delta = deltaObj;
            // An entry that was never set uses the initial value as base. An entry set to null
            // cannot act as a base and is an error.
            if(!dictionaryEntry.isDefined()) {
                delta += defaultBaseValue;
            }
            else {
                if(dictionaryEntry.getValue() == null) {
                    throw new DictionaryValueException(
                            "Previous value is empty, delta=" + delta, 
                            debugField, dictionary, Long.valueOf(0L));
                }
                // The sum wraps modulo 2^64, which gives the right unsigned result. For example,
                // base 2^64-1 (held as -1) plus delta 1 gives 0.
                delta += (Long)dictionaryEntry.getValue();
            }
            Long value = delta;
            // The dictionary is updated, so the next message's delta applies to this value.
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            // Size before this call, so the number of values put can be recorded for encode2 to
            // check.
            encode1ResultSize = encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull(); 
            if(valueToEncodeNull == null) {
                putEncode1Result(null);
                return;
            }
            
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            long delta;
            if(!dictionaryEntry.isDefined()) {
                delta = defaultBaseValue;
            }
            else {
                if(dictionaryEntry.getValue() == null) {
                    throw new FastCodecException(
                            "Previous value is empty", debugField);
                }
                delta = (Long)dictionaryEntry.getValue();
            }
            // The base has already been read. Overwriting the entry now makes the next value
            // encode against this one, as decode expects.
            dictionaryEntry.setValue(valueToEncodeNull);

            long valueLong = (Long)valueToEncodeNull;
            // The difference is negative when the value is below the base value compared as unsigned.
            boolean negative = false;
            // This equals Long.compareUnsigned(value, base) < 0. When the high bits differ, the
            // value with the high bit set is the larger unsigned one; otherwise the signed
            // comparison agrees.
            if(delta < 0L && valueLong >= 0L || valueLong < delta && (delta < 0L || valueLong >= 0L)) {
                negative = true;
            }
            // The 64-bit difference wraps, and together with the negative flag it forms a 65-bit
            // signed delta. For example, base 5 and value 3 give -2 with the flag set. Base 2^64-1
            // (held as -1) and value 0 give 1 with the flag set, meaning -(2^64-1).
            delta = valueLong - delta;
            putEncode1Result(delta);
            // The flag is put after the delta, and encode2 takes them in that order.
            putEncode1Result(negative);
            // Two values were put here. The count is kept so that encode2 can check it consumed
            // the same number.
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            Long value = (Long)takeEncode1Result();
            try {       
                if(value == null) {
                    out.writeInt65Null(null, false);
                }
                else {
                    // A non-null delta is always followed by its sign flag.
                    out.writeInt65Null(value, (Boolean)takeEncode1Result());
                }
            } catch (IOException e) {
                throw new FastCodecException("Write value failed", debugField, e);
            }
            encode2ResultSize -= encode1Result.size(); 
            // Each encode1 adds one size entry and each encode2 removes the oldest one. If the
            // passes visit instructions in different orders, the counts do not match.
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Mandatory unsigned 64-bit field with no operator. The value is always on the stream, and no
     * dictionary or presence-map bit is used.
     */
    class UInt64FieldNoOpMInstruction extends Instruction
    { 
        UInt64FieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readUInt64());
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            putEncode1Result(getFieldFromCurrentObject());
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            try {       
                out.writeUInt64((Long)takeEncode1Result());
            } catch (IOException e) {
                throw new FastCodecException("Write value failed", debugField, e);
            }
            encode2ResultSize -= encode1Result.size(); 
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Optional unsigned 64-bit field with no operator. Null is read and written using the nullable
     * encoding.
     */
    class UInt64FieldNoOpOInstruction extends Instruction
    { 
        UInt64FieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readUInt64Null());
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            putEncode1Result(getFieldFromCurrentObjectNull());
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            try {       
                out.writeUInt64Null((Long)takeEncode1Result());
            } catch (IOException e) {
                throw new FastCodecException("Write value failed", debugField, e);
            }
            encode2ResultSize -= encode1Result.size(); 
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Optional decimal with the delta operator. Exponent and mantissa are delta-coded separately:
     * the delta is a BigDecimal whose unscaled value is the mantissa difference and whose scale is
     * the scale difference.
     */
    class DecimalFieldDeltaOpOInstruction extends Instruction
    { 
        private final FastCodec.Dictionary dictionary;
        private final BigDecimal defaultBaseValue;

        DecimalFieldDeltaOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op, 
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            BigDecimal value = op.getInitialValueAsDecimal();
            if(value != null) {
                defaultBaseValue = value;
            }
            else {
                defaultBaseValue = new BigDecimal(0);
            }
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            BigDecimal delta = null;
            try {
                delta = in.readScaledNumberNull();                
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
            
            if(delta == null) {
                setFieldInCurrentObject(null);
                return;
            }

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if(!dictionaryEntry.isDefined()) {
                // Mantissas and scales are added separately, not the decimal values. longValue()
                // keeps only the low 64 bits of an unscaled value, so mantissas must fit in a
                // long. With the default base 0 (unscaled 0, scale 0), the decoded value equals
                // the delta.
                delta = BigDecimal.valueOf(delta.unscaledValue().longValue() + defaultBaseValue.unscaledValue().longValue(), delta.scale() + defaultBaseValue.scale());
            }
            else{
                if(((BigDecimal)dictionaryEntry.getValue()) == null) {
                    throw new DictionaryValueException(
                            "Previous value is empty, delta=" + delta, 
                            debugField, dictionary, BigDecimal.ZERO);
                }
                BigDecimal value = (BigDecimal)dictionaryEntry.getValue();
                // Example: base 1.25 (125, scale 2) plus delta (-112, scale -1) gives (13, scale
                // 1), which is 1.3.
                delta = BigDecimal.valueOf(delta.unscaledValue().longValue() + value.unscaledValue().longValue(), delta.scale() + value.scale());
            }
            dictionaryEntry.setValue(delta);
            setFieldInCurrentObject(delta);
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull(); 
            if(valueToEncodeNull == null) {
                putEncode1Result(null);
                return;
            }
            
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            BigDecimal baseValue;
            if(!dictionaryEntry.isDefined()) {
                baseValue = defaultBaseValue;
            }
            else if(dictionaryEntry.getValue() == null) {
                throw new FastCodecException(
                        "Previous value is empty", debugField);
            }
            else {
                baseValue = (BigDecimal)dictionaryEntry.getValue(); 
            }
            // The base is taken first, then the entry is overwritten with the new value, matching
            // decode.
            dictionaryEntry.setValue(valueToEncodeNull);

            BigDecimal decValue = (BigDecimal)valueToEncodeNull;
            // This is the inverse of decode. Value 1.3 (13, scale 1) against base 1.25 (125, scale
            // 2) gives unscaled -112 and scale -1.
            BigDecimal delta = BigDecimal.valueOf(decValue.unscaledValue().longValue() - baseValue.unscaledValue().longValue(), decValue.scale() - baseValue.scale());
            putEncode1Result(delta);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            try {       
                out.writeScaledNumberNull((BigDecimal)takeEncode1Result());
            } catch (IOException e) {
                throw new FastCodecException("Write value failed", debugField, e);
            }
            encode2ResultSize -= encode1Result.size(); 
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return 0;
        }
    }
    
    /**
     * Mandatory decimal with the delta operator. There is no null delta, so every message updates
     * the dictionary.
     */
    class DecimalFieldDeltaOpMInstruction extends Instruction
    { 
        private final FastCodec.Dictionary dictionary;
        private final BigDecimal defaultBaseValue;
        DecimalFieldDeltaOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op, 
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            BigDecimal value = op.getInitialValueAsDecimal();
            if (value != null) {
                defaultBaseValue = value;
            } else {
                defaultBaseValue = new BigDecimal(0);
            }
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            BigDecimal delta;
            try {
                delta = in.readScaledNumber();
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
            if(!dictionaryEntry.isDefined()) {
                delta = BigDecimal.valueOf(delta.unscaledValue().longValue() + defaultBaseValue.unscaledValue().longValue(), delta.scale() + defaultBaseValue.scale());
            }
            else {
                if(((BigDecimal)dictionaryEntry.getValue()) == null) {
                    throw new DictionaryValueException(
                            "Previous value is empty, delta=" + delta, 
                            debugField, dictionary, BigDecimal.ZERO);
                }
                BigDecimal value = (BigDecimal)dictionaryEntry.getValue(); 
                delta = BigDecimal.valueOf(delta.unscaledValue().longValue() + value.unscaledValue().longValue(), delta.scale() + value.scale());                
            }
            dictionaryEntry.setValue(delta);
            setFieldInCurrentObject(delta);
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            Object valueToEncode = getFieldFromCurrentObject(); 
            
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            BigDecimal baseValue;
            if(!dictionaryEntry.isDefined()) {
                baseValue = defaultBaseValue;
            }
            else if(dictionaryEntry.getValue() == null) {
                throw new FastCodecException(
                        "Previous value is empty", debugField);
            }
            else {
                baseValue = (BigDecimal)dictionaryEntry.getValue(); 
            }
            dictionaryEntry.setValue(valueToEncode);

            BigDecimal decValue = (BigDecimal)valueToEncode;
            BigDecimal delta = BigDecimal.valueOf(decValue.unscaledValue().longValue() - baseValue.unscaledValue().longValue(), decValue.scale() - baseValue.scale());
            putEncode1Result(delta);            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            try {       
                out.writeScaledNumber((BigDecimal)takeEncode1Result());
            } catch (IOException e) {
                throw new FastCodecException("Write value failed", debugField, e);
            }
            encode2ResultSize -= encode1Result.size(); 
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Mandatory decimal with no operator. The value is always on the stream.
     */
    class DecimalFieldNoOpMInstruction extends Instruction
    { 
        DecimalFieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readScaledNumber());
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            putEncode1Result(getFieldFromCurrentObject());            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            try {       
                out.writeScaledNumber((BigDecimal)takeEncode1Result());
            } catch (IOException e) {
                throw new FastCodecException("Write value failed", debugField, e);
            }
            encode2ResultSize -= encode1Result.size(); 
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Optional decimal with no operator. Null is read and written using the nullable encoding.
     */
    class DecimalFieldNoOpOInstruction extends Instruction
    { 
        DecimalFieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readScaledNumberNull());
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            putEncode1Result(getFieldFromCurrentObjectNull());
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            try {       
                out.writeScaledNumberNull((BigDecimal)takeEncode1Result());
            } catch (IOException e) {
                throw new FastCodecException("Write value failed", debugField, e);
            }
            encode2ResultSize -= encode1Result.size(); 
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Decimal whose exponent and mantissa each have their own instruction and operator. The child
     * instructions' accessors act as holders for the two parts and are read and written with a
     * null object.
     */
    class DecimalFieldIndividualOpMInstruction extends Instruction
    { 
        private final int pmapBitsRequired;
        private final Instruction expInstr;
        private final Instruction manInstr;
        
        DecimalFieldIndividualOpMInstruction(FieldAccessor<?, ?> fieldAccessor, Instruction expInstr, Instruction manInstr) {
            super(fieldAccessor);
            this.expInstr = expInstr;
            this.manInstr = manInstr;
            // This field uses the presence-map bits of both parts.
            pmapBitsRequired = expInstr.getPMapBitsRequired() + manInstr.getPMapBitsRequired();
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {

            // The exponent comes before the mantissa on the stream, and encode uses the same
            // order.
            expInstr.decode(pmap, pmapPosition, in);
            manInstr.decode(pmap, pmapPosition, in);
            int exp = (Integer)expInstr.fieldAccessor.getField(null);
            long mantissa = (Long)manInstr.fieldAccessor.getField(null);
            // The scale is the negated exponent. For example, exponent -2 and mantissa 125 give
            // 1.25.
            setFieldInCurrentObject(BigDecimal.valueOf(mantissa, -exp));
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // The exponent and the mantissa are encoded by their own instructions.
            BigDecimal bigDecimalToEncode = (BigDecimal)getFieldFromCurrentObject(); 

            // 1.25 has scale 2, which gives exponent -2 and mantissa 125. longValue() keeps only
            // the low 64 bits of the unscaled value.
            Integer expValue = -bigDecimalToEncode.scale();
            Long manValue = bigDecimalToEncode.unscaledValue().longValue();
            // Each part is placed in its child's accessor before that child's encode1 reads it.
            expInstr.fieldAccessor.setField(null, expValue);
            expInstr.encode1(pmap, pmapPosition);
            manInstr.fieldAccessor.setField(null, manValue);            
            manInstr.encode1(pmap, pmapPosition);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            // This entry is added after the children's entries. In encode2, the children's
            // removeFirst calls then take their own entries before this one takes the total.
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            // Same order as encode1: exponent, then mantissa.
            expInstr.encode2(pmap, pmapPosition, out);
            manInstr.encode2(pmap, pmapPosition, out);
            // This counts everything the children took, to compare against the total recorded in
            // encode1.
            encode2ResultSize -= encode1Result.size(); 
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; " + 
                        "encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + 
                        encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        public int getPMapBitsRequired() {
            return pmapBitsRequired;
        }
    }
}
