package se.fennevik.fast.io;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.BitSet;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

class InstructionContext {

    /**
     * Queue shared by every instruction in this context. Each encode1 appends its values, and the
     * matching encode2 takes the same number back, so encode2 must run for the same instructions
     * in the same order as encode1.
     */
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<Object>();  

    /**
     * Nullable 64-bit field coded as a difference from the previous value kept in the dictionary.
     * The wire form is a nullable 65-bit difference plus a sign flag.
     */
    class Int64FieldDeltaOpOInstruction extends Instruction {

        private final FastCodec.Dictionary dictionary;

        private final long defaultBaseValue;

        Int64FieldDeltaOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op,
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            Long initialValue = op.getInitialValueAsInt64();
            // With no initial value, an undefined entry uses 0 as the base.
            defaultBaseValue = initialValue == null ? 0L : initialValue;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            Long deltaObj;
            try {
                deltaObj = in.readInt64Null();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            // A null delta means the field is absent. The dictionary entry is left unchanged, so
            // the next present value still builds on the last one stored.
            if (deltaObj == null) {
                setFieldInCurrentObject(null);
                return;
            }
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            long delta = deltaObj;
            // An entry never set starts from the initial value. For example, initial 10 and delta
            // 5 give 15.
            if (!dictionaryEntry.isDefined()) {
                delta += defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new DictionaryValueException("Previous value is empty, delta=" + delta,
                        debugField, dictionary, 0L);
            } else {
                // Previous 100 and delta -3 give 97. That value is stored back and becomes the
                // base for the next message.
                delta += (Long) dictionaryEntry.getValue();
            }
            final Long value = delta;
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }

        /**
         * Computes the difference here and only writes it in encode2. The dictionary is updated
         * now, so the next encode1 for this entry already sees this value as its base.
         */
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            final Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            // A null field pushes exactly one null and no sign flag. encode2 relies on this and
            // takes only one value when it sees null.
            if(valueToEncodeNull == null) {
                putEncode1Result(null);
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
                return;
            }
            long delta;
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if (!dictionaryEntry.isDefined()) {
                delta = defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new FastCodecException("Previous value is empty", debugField);
            } else {
                delta = (Long) dictionaryEntry.getValue();
            }
            // The new value is stored before the cast to Long, so a value of another type leaves
            // the entry updated even though encoding then fails.
            dictionaryEntry.setValue(valueToEncodeNull);
            final long valueLong = (Long) valueToEncodeNull;
            // The sign is taken from the comparison, not from the result. The subtraction can
            // wrap. For example, base Long.MAX_VALUE and value Long.MIN_VALUE give a wrapped
            // difference of 1, while the flag stays true.
            boolean negative = false;
            if(valueLong < delta) {
                negative = true;
            }
            delta = valueLong - delta;
            // Order matters: the difference is pushed first and the flag second, and encode2 takes
            // them in that order.
            putEncode1Result(delta);
            putEncode1Result(Boolean.valueOf(negative));
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out)
                throws FastCodecException {
            // Queue size before taking. After the writes, the drop is compared with the count
            // encode1 recorded for this instruction.
            encode2ResultSize = encode1Result.size();
            final Long value = (Long) takeEncode1Result();
            try {
                // A null needs no flag, and encode1 pushed none, so nothing more is taken here.
                if(value == null) {               
                    out.writeInt65Null(null, false);
                } else {
                   out.writeInt65Null(value, (Boolean)takeEncode1Result());
                }
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            // Removes the count from the front, pairing this call with the oldest encode1 still
            // outstanding.
            encode1ResultSize = encode1ResultSizes.removeFirst();
            // A mismatch means encode1 and encode2 disagree on how many values this field uses,
            // and later fields would read the wrong entries.
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        }

        /**
         * These operators use no presence-map bit. The value or null marker is always on the wire.
         */
        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }    
    
    /**
     * Non-null 64-bit value written as is, with no dictionary state.
     */
    class Int64FieldNoOpMInstruction extends Instruction {

        Int64FieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readInt64());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            // Pushes one value per call. A null from getFieldFromCurrentObject would only fail
            // later, at the cast or write in encode2.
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
                out.writeInt64((Long) takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }

    /**
     * Nullable 64-bit value written as is. A null field is pushed and written as the null form.
     */
    class Int64FieldNoOpOInstruction extends Instruction {

        Int64FieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readInt64Null());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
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
                out.writeInt64Null((Long) takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        
        }        

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }    
    
     /**
      * 32-bit field coded as a difference from the previous value kept in the dictionary. It reads
      * a non-nullable delta.
      */
     class UInt32FieldDeltaOpMInstruction extends Instruction {

        private final FastCodec.Dictionary dictionary;

        private final int defaultBaseValue;

        UInt32FieldDeltaOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op,
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            Integer initialValue = op.getInitialValueAsUInt32();
            defaultBaseValue = initialValue == null ? 0 : initialValue;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            // The entry is fetched before the read, but it is only changed after a delta has been
            // read successfully.
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            final int delta;
            try {
                delta = in.readInt32();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            int newValue;
            // An undefined entry starts from the initial value, or from 0 when none is given.
            if (!dictionaryEntry.isDefined()) {
                newValue = delta + defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new DictionaryValueException("Previous value is empty, delta=" + delta,
                        debugField, dictionary, 0);
            } else {
                // The sum is int arithmetic, so it wraps on overflow.
                newValue = delta + (Integer) dictionaryEntry.getValue();
            }
            final Integer value = newValue;
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            final Object valueToEncode = getFieldFromCurrentObject();
            // Declared long so that the difference of two int values cannot wrap. For example,
            // value Integer.MIN_VALUE with base Integer.MAX_VALUE gives -4294967295, which fits
            // only in a long.
            long delta;
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if (!dictionaryEntry.isDefined()) {
                delta = defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new FastCodecException("Previous value is empty", debugField);
            } else {
                delta = (Integer) dictionaryEntry.getValue();
            }
            dictionaryEntry.setValue(valueToEncode);
            delta = (Integer) valueToEncode - delta;
            // delta is a long, so the boxed Long matches the cast in encode2.
            putEncode1Result(delta);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out)
                throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            try {
                // Written as a signed 64-bit value because the difference can be negative or wider
                // than 32 bits.
                out.writeInt64((Long) takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }

    /**
     * Nullable 32-bit field coded as a difference from the dictionary value.
     */
    class UInt32FieldDeltaOpOInstruction extends Instruction {

        private final FastCodec.Dictionary dictionary;

        private final int defaultBaseValue;

        UInt32FieldDeltaOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op,
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            Integer initialValue = op.getInitialValueAsUInt32();
            defaultBaseValue = initialValue == null ? 0 : initialValue;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            Integer deltaObj;
            try {
                deltaObj = in.readInt32Null();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            // An absent field leaves the dictionary entry untouched.
            if (deltaObj == null) {
                setFieldInCurrentObject(null);
                return;
            }
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            int delta = deltaObj;
            if (!dictionaryEntry.isDefined()) {
                delta += defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new DictionaryValueException("Previous value is empty, delta=" + delta,
                        debugField, dictionary, 0);
            } else {
                delta += (Integer) dictionaryEntry.getValue();
            }
            final Integer value = delta;
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            final Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            // One null is pushed, and encode2 writes it as the null form of the nullable 64-bit
            // type.
            if(valueToEncodeNull == null) {
                putEncode1Result(null);
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
                return;
            }
            long delta;
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if (!dictionaryEntry.isDefined()) {
                delta = defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new FastCodecException("Previous value is empty", debugField);
            } else {
                delta = (Integer) dictionaryEntry.getValue();
            }
            dictionaryEntry.setValue(valueToEncodeNull);
            // Computed in long arithmetic, as in the non-null variant, so the difference of two
            // int values never wraps.
            delta = (Integer) valueToEncodeNull - delta;
            putEncode1Result(delta);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out)
                throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            try {
                out.writeInt64Null((Long) takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }

    /**
     * Non-null 32-bit value written as is, with no dictionary state.
     */
    class UInt32FieldNoOpMInstruction extends Instruction {

        UInt32FieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readUInt32());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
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
                out.writeUInt32((Integer) takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }  
    
    /**
     * Nullable 32-bit value written as is, with no dictionary state.
     */
    class UInt32FieldNoOpOInstruction extends Instruction {

        UInt32FieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                setFieldInCurrentObject(in.readUInt32Null());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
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
                out.writeUInt32Null((Integer) takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        
        }        

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }  
    
    /**
     * 64-bit field treated as unsigned and coded as a difference from the dictionary value. The
     * difference is written as a 65-bit value with a sign flag.
     */
    class UInt64FieldDeltaOpMInstruction extends Instruction {

        private final FastCodec.Dictionary dictionary;

        private final long defaultBaseValue;

        UInt64FieldDeltaOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op,
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            Long initialValue = op.getInitialValueAsUInt64();
            defaultBaseValue = initialValue == null ? 0L : initialValue;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            final long delta;
            try {
                // The delta read is added with ordinary long arithmetic, which wraps the same way
                // for unsigned values.
                delta = in.readInt64();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            long newValue;
            if (!dictionaryEntry.isDefined()) {
                 newValue = delta + defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new DictionaryValueException("Previous value is empty, delta=" + delta,
                        debugField, dictionary, 0L);
            } else {
                newValue = delta + (Long) dictionaryEntry.getValue();
            }
            final Long value = newValue;
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            final Object valueToEncode = getFieldFromCurrentObject();
            long delta;
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            // An undefined entry starts from the initial value, or from 0 when none is given.
            if (!dictionaryEntry.isDefined()) {
                delta = defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new FastCodecException("Previous value is empty", debugField);
            } else {
                delta = (Long) dictionaryEntry.getValue();
            }
            dictionaryEntry.setValue(valueToEncode);
            final long valueLong = (Long) valueToEncode;
            // The bit patterns are unsigned, so the signed test valueLong < delta would give the
            // wrong sign once either value has its top bit set.
            boolean negative = false;
            // unsigned comparison: valueLong < delta
            if((delta < 0 && (valueLong >= 0))  || ((valueLong < delta) && (delta < 0 || valueLong >= 0))) {
                negative = true;
            }
            // The wrapped 64-bit difference plus the flag keep the full unsigned difference.
            delta = valueLong - delta;
            putEncode1Result(delta);
            putEncode1Result(Boolean.valueOf(negative));
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out)
                throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            try {
                // The difference is taken first and the flag second, the order encode1 pushed
                // them.
                out.writeInt65((Long) takeEncode1Result(), (Boolean) takeEncode1Result());
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if(encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were "
                        + "consumed by encode2; encode1ResultSize=" + encode1ResultSize
                        + " encode2ResultSize=" + encode2ResultSize 
                        + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }

    }    

}
