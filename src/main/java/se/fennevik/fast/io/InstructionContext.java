package se.fennevik.fast.io;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

class InstructionContext {
	private static final Logger log = LoggerFactory.getLogger(InstructionContext.class.getName());
	
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final FastCodec fastCodec;
	
	InstructionContext(FastCodec fastCodec) {
		this.fastCodec = fastCodec;
	}	

	/**
	 * The top of this stack is the object whose fields the instructions currently read or set.
	 */
	final QuickStack<Object> currentObject = new QuickStack<Object>();


	private Object peekCurrentObject() {
        return currentObject.peek();
    }

    private void pushCurrentObject(Object obj) {
        currentObject.push(obj);
    }

    private Object popCurrentObject() {
        Object obj = currentObject.pop();
        return obj;
    }

    /**
     * Clears all encode/decode state held by this context.
     */
    final void cleanup() {
        // Clears both stacks and the shared result queue, so leftovers from a failed encode or
        // decode cannot reach the next message.
        currentFastAppType.clear();
        currentObject.clear();
        encode1Result.clear();
        currentInstrEncode1Result = null;
    }

    final QuickStack<FastAppType> currentFastAppType = new QuickStack<FastAppType>();

    final FastAppType currentFastAppType() {
        return currentFastAppType.peek();
    }

    private void pushCurrentFastAppType(FastAppType fastAppType) {
        currentFastAppType.push(fastAppType);
    }

    private FastAppType popCurrentFastAppType() {
        return currentFastAppType.pop();
    }

    private final ArrayDeque<Object> encode1Result = new ArrayDeque<Object>();

    // Placeholder for null results, as ArrayDeque does not accept null elements
    private final Object nullObject = new Object();

    private Object currentInstrEncode1Result;

    private void putEncode1Result(Object value) {
        encode1Result.add(value != null ? value : nullObject);
    }

    /**
     * Results come out in the order encode1 queued them (FIFO), so encode2 has to visit the
     * instructions in the same order as encode1. The value is also kept in
     * currentInstrEncode1Result so toString can show it.
     */
    private Object takeEncode1Result() {
        Object obj = encode1Result.removeFirst();
        currentInstrEncode1Result = obj != nullObject ? obj : null;
        return currentInstrEncode1Result;
    }

    private Object templateDecode(FastInputStream in) throws FastCodecException {
		return fastCodec.internalDecodeTemplate(in);
    }

    /**
     * Encoding a nested template must start from an empty result queue. Otherwise its own
     * encode1/encode2 pairs would take values that belong to the enclosing instructions, and their
     * count checks would fail.
     */
    private void templateEncode(Object value, FastOutputStream out) throws FastCodecException {
        // Back up results from encode1
        List<Object> prevResult = new ArrayList<Object>(encode1Result);
        encode1Result.clear();
        fastCodec.internalEncodeTemplate(value, out);
        // Restore
        encode1Result.addAll(prevResult);
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean equalsNull(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        }
        if (obj1 != null && obj2 != null) {
            return obj1.equals(obj2);
        }
        return false;
    }

    /**
     * One field operation of a template. Encoding takes two passes. encode1 decides the
     * presence-map bits and queues any value to be written on the shared result queue. encode2
     * walks the same presence-map bits, writes the queued values and checks that it consumed
     * exactly what its encode1 call queued. Decode consumes the same bits as the encoder sets.
     */
    abstract class Instruction {
        final FieldAccessor fieldAccessor;
        private Object valueToEncodeNull;
        protected String debugField;
        /**
         * One entry per encode1 call, removed in FIFO order by encode2. This lets an instruction
         * that runs several times before its encode2 calls, for example inside a sequence, match
         * each call with its own count.
         */
        protected ArrayDeque<Integer> encode1ResultSizes = new ArrayDeque<Integer>();
        protected int encode1ResultSize;
        protected int encode2ResultSize;

        Instruction(FieldAccessor<?,?> fieldAccessor) {
            this.fieldAccessor = fieldAccessor;
        }

        public void setDebugField(String debugField) {
            this.debugField = debugField;
        }

        /**
         * With no accessor, the decoded value is dropped without error. Any failure from the
         * accessor is rethrown with the field name so it can be traced.
         */
        protected final void setFieldInCurrentObject(Object value) {
            if (fieldAccessor == null) {
                return;
            }
            try {
                fieldAccessor.setField(peekCurrentObject(), value);
            } catch (Exception e) {
                throw new RuntimeException("Could not set decoded value (" + value + ") for field " + debugField, e);
            }
        }

        /**
         * Both a missing accessor and a null field value count as a missing required field. The
         * value is also kept in valueToEncodeNull for toString.
         */
        protected final Object getFieldFromCurrentObject() throws RequiredFieldException {
            if (fieldAccessor != null) {
                valueToEncodeNull = fieldAccessor.getField(peekCurrentObject());
                if (valueToEncodeNull != null) {
                    return valueToEncodeNull;
                }
            }
            throw new RequiredFieldException("Required field is missing. Cannot encode.", debugField);
        }

        /**
         * @return The field value, or null if there is no field accessor or the field is not set.
         */
        protected final Object getFieldFromCurrentObjectNull() {
            if (fieldAccessor == null) {
                return null;
            }
            valueToEncodeNull = fieldAccessor.getField(peekCurrentObject());
            return valueToEncodeNull;
        }


        public abstract void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException;

        public abstract void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException;

        public abstract void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException;

        /**
         * Every method of an instruction must advance pmapPosition by exactly this many bits, or
         * all later instructions read the wrong bits.
         */
        public abstract int getPMapBitsRequired();

        @Override
        public String toString() {
            return getClass().getName() + "." + new Exception().getStackTrace()[0].getMethodName() + "()" +
                    " fieldAccessor=" + fieldAccessor +
                    " debugField=" + debugField +
                    " valueToEncodeNull=" + valueToEncodeNull + " valueToEncodeNull.class=" + (valueToEncodeNull != null ? valueToEncodeNull.getClass().getName() : null) +
                    " currentInstrEncode1Result=" + currentInstrEncode1Result + " currentInstrEncode1Result.class=" + (currentInstrEncode1Result != null ? currentInstrEncode1Result.getClass().getName() : null);
        };
    }

    /**
     * Mandatory constant: the value is never on the wire and uses no presence-map bit. Decode
     * always yields the constant, and encode only checks that the field holds it.
     */
    class SimpleFieldConstantOpMInstruction extends Instruction {
        private final Object constantValue;

        SimpleFieldConstantOpMInstruction(FieldAccessor<?,?> fieldAccessor, Object constantValue) {
            super(fieldAccessor);
            this.constantValue = constantValue;
        }

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            setFieldInCurrentObject(constantValue);
		}

        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncode = getFieldFromCurrentObject();
            if (!constantValue.equals(valueToEncode)) {
                throw new FastCodecException("Cannot encode value (" + valueToEncode + ") that differs from constant value (" + constantValue + ")", debugField);
            }
            // Difference between queue sizes after and before, i.e. the number of results queued
            // by this call; here it is always 0.
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            // Nothing is taken between the two size reads, so this is 0 and matches encode1's 0.
            encode2ResultSize -= InstructionContext.this.encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        /**
         * @return 0
         */
        public int getPMapBitsRequired() {
            return 0;
        }                
    }

    /**
     * Optional constant: one presence-map bit tells whether the field is present. A set bit
     * decodes to the constant and an unset bit to null, and no value bytes are ever written.
     */
    class SimpleFieldConstantOpOInstruction extends Instruction {
        private final Object constantValue;

        SimpleFieldConstantOpOInstruction(FieldAccessor<?,?> fieldAccessor, Object constantValue) {
            super(fieldAccessor);
            this.constantValue = constantValue;
        }

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
			if (pmap.get(pmapPosition.getAndIncr()))
				setFieldInCurrentObject(constantValue);
			else
				setFieldInCurrentObject(null);
		}

        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            // An absent field is encoded by leaving the bit unset.
            if (valueToEncodeNull == null) {
                pmapPosition.incr();
            } else {
                if (!constantValue.equals(valueToEncodeNull)) {
                    throw new FastCodecException("Cannot encode value (" + valueToEncodeNull + ") that differs from constant value (" + constantValue + ")", debugField);
                }
                pmap.set(pmapPosition.getAndIncr());
            }
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
			encode1ResultSizes.add(encode1ResultSize);
		}

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            // The bit was already decided in encode1; encode2 only skips past it so the following
            // instructions stay aligned.
            pmapPosition.incr();
            encode2ResultSize -= InstructionContext.this.encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
		}

        /**
         * @return 1
         */
        public int getPMapBitsRequired() {
            return 1;
        }
    }

    /**
     * Mandatory copy: an unset bit means "same as the previous value in the dictionary". If the
     * entry is still undefined, an unset bit means the initial value instead.
     */
    abstract class SimpleFieldCopyOpMInstruction extends Instruction {
        private final Object initialValue;
        private final Object defaultValue;
        private final FastCodec.Dictionary dictionary;

        protected abstract Object readValue(FastInputStream in) throws IOException;
        protected abstract void writeValue(Object value, FastOutputStream out) throws IOException;

        SimpleFieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, Object initialValue, Object defaultValue, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.initialValue = initialValue;
            this.defaultValue = defaultValue;
            this.dictionary = dictionary;
        }

        FastCodec.Dictionary getDictionary() {
            return dictionary;
        }

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

            Object value = null;
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    value = readValue(in);
                } catch (IOException e) {
                    throw new FastCodecException("Read value failed", debugField, e);
                }
                dictionaryEntry.setValue(value);
                setFieldInCurrentObject(value);
            } else if (dictionaryEntry.isDefined()) {
                value = dictionaryEntry.getValue();
                // The entry is defined but empty, which a mandatory field cannot take.
                if (value == null) {
                    throw new DictionaryValueException("Value is absent in stream and dictionary value is empty", debugField, dictionary, defaultValue);
                }
                setFieldInCurrentObject(value);
            } else {
                // With no initial value, an undefined entry cannot stand in for an absent value.
                if (initialValue == null) {
                    throw new DictionaryValueException("Value is absent in stream and dictionary value is undefined", debugField, dictionary, defaultValue);
				}
                dictionaryEntry.setValue(initialValue);
                setFieldInCurrentObject(initialValue);
            }
        }

        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            // Never null here, because getFieldFromCurrentObject throws instead.
            Object valueToEncode = getFieldFromCurrentObject();
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            // Mirrors the decoder's undefined branch: it will also store the initial value in the
            // dictionary, so both sides stay in step.
            if (!dictionaryEntry.isDefined() && valueToEncode.equals(initialValue)) {
                pmapPosition.incr(); // unset
                dictionaryEntry.setValue(initialValue);
            } else if (valueToEncode.equals(dictionaryEntry.getValue())) {
                pmapPosition.incr(); // unset
            } else {
                pmap.set(pmapPosition.getAndIncr()); // set
                dictionaryEntry.setValue(valueToEncode);
                // Queued for encode2, which writes it only because this bit is set.
                putEncode1Result(valueToEncode);
            }
            // Example: the queue holds 3 before and 4 after, giving 1. encode2 then sees 4 before
            // and 3 after taking it, also 1, so the check passes.
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
			encode1ResultSizes.add(encode1ResultSize);
		}

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    writeValue(takeEncode1Result(), out);
                } catch (IOException e) {
                    throw new FastCodecException("Write value failed", debugField, e);
                }
            }
            encode2ResultSize -= InstructionContext.this.encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        /**
         * @return 1
         */
        public int getPMapBitsRequired() {
            return 1;
        }                
    }

    /**
     * Optional copy: like the mandatory form, but null is a legal value, both in the field and in
     * the dictionary. A set bit may carry an explicit null.
     */
    abstract class SimpleFieldCopyOpOInstruction extends Instruction {
        private final Object initialValue;
        private final FastCodec.Dictionary dictionary;

        SimpleFieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, Object initialValue, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.initialValue = initialValue;
            this.dictionary = dictionary;
        }

        protected abstract Object readValueNull(FastInputStream in) throws IOException;
        protected abstract void writeValueNull(Object value, FastOutputStream out) throws IOException;

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    Object value = readValueNull(in);
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                } catch (IOException e) {
                    throw new FastCodecException("Read value failed", debugField, e);
                }
            } else if (!dictionaryEntry.isDefined()) {
                dictionaryEntry.setValue(initialValue);
                setFieldInCurrentObject(initialValue);
            } else {
                setFieldInCurrentObject(dictionaryEntry.getValue());
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            // equalsNull lets an absent field match a null initial value or a null dictionary
            // value.
            if (!dictionaryEntry.isDefined() && equalsNull(valueToEncodeNull, initialValue)) {
                pmapPosition.incr(); // unset
                dictionaryEntry.setValue(initialValue);
            } else if (equalsNull(valueToEncodeNull, dictionaryEntry.getValue())) {
                pmapPosition.incr(); // unset
                if (!dictionaryEntry.isDefined()) {
                    dictionaryEntry.setValue(null);
                }
            } else {
                pmap.set(pmapPosition.getAndIncr()); // set
                dictionaryEntry.setValue(valueToEncodeNull);
                // A null value is queued as the placeholder and comes back out as null for
                // writeValueNull.
                putEncode1Result(valueToEncodeNull);
            }
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    writeValueNull(takeEncode1Result(), out);
                } catch (IOException e) {
                    throw new FastCodecException("Write value failed", debugField, e);
                }
            }
            encode2ResultSize -= InstructionContext.this.encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        /**
         * @return 1
         */
        public int getPMapBitsRequired() {
            return 1;
        }                
    }

    /**
     * Mandatory default: an unset bit means the default value, and a set bit carries the value.
     * The dictionary is not used.
     */
    abstract class SimpleFieldDefaultOpMInstruction extends Instruction {
        private final Object defaultValue;

        SimpleFieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, Object defaultValue) {
            super(fieldAccessor);
            // The unset-bit case has nothing else to decode to, so a default is required.
            if (defaultValue == null) {
                throw new IllegalArgumentException("Missing initial value [ERR S5]");
            }
            this.defaultValue = defaultValue;
        }

        protected abstract Object readValue(FastInputStream in) throws IOException;
        protected abstract void writeValue(Object value, FastOutputStream out) throws IOException;

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    setFieldInCurrentObject(readValue(in));
                } catch (IOException e) {
                    throw new FastCodecException("Read value failed", debugField, e);
                }
            } else {
                setFieldInCurrentObject(defaultValue);
            }
        }

        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncode = getFieldFromCurrentObject();
            if (valueToEncode.equals(defaultValue)) {
                pmapPosition.incr(); // unset
            } else {
                pmap.set(pmapPosition.getAndIncr()); // set
                putEncode1Result(valueToEncode);
            }
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
		}

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    writeValue(takeEncode1Result(), out);
                } catch (IOException e) {
                    throw new FastCodecException("Write value failed", debugField, e);
                }
            }
            encode2ResultSize -= InstructionContext.this.encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        /**
         * @return 1
         */
        public int getPMapBitsRequired() {
            return 1;
        }                
    }

    /**
     * Optional default: the default may be null. With a null default, an absent field costs only
     * an unset bit.
     */
    abstract class SimpleFieldDefaultOpOInstruction extends Instruction {
        private final Object defaultValue;

        SimpleFieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, Object defaultValue) {
            super(fieldAccessor);
            this.defaultValue = defaultValue;
        }

        protected abstract Object readValueNull(FastInputStream in) throws IOException;
        protected abstract void writeValueNull(Object value, FastOutputStream out) throws IOException;

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    setFieldInCurrentObject(readValueNull(in));
                } catch (IOException e) {
                    throw new FastCodecException("Read value failed", debugField, e);
                }
            } else {
                setFieldInCurrentObject(defaultValue);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            // Null and equal non-null values both go as an unset bit. Anything else, including
            // null against a non-null default, is sent explicitly.
            if (equalsNull(valueToEncodeNull, defaultValue)) {
                pmapPosition.incr(); // unset
            } else {
                pmap.set(pmapPosition.getAndIncr()); // set
                putEncode1Result(valueToEncodeNull);
            }
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    writeValueNull(takeEncode1Result(), out);
                } catch (IOException e) {
                    throw new FastCodecException("Write value failed", debugField, e);
                }
            }
            encode2ResultSize -= InstructionContext.this.encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize=" + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        /**
         * @return 1
         */
        public int getPMapBitsRequired() {
            return 1;
        }                
    }

    static String getInitialValueAsStringAscii(TemplateFieldOperator op) {
        try {
            return op.getInitialValueAsStringAscii();
        } catch (CharacterCodingException e) {
            // The checked exception is turned into an Error because the value is expected to have
            // passed an ASCII check already; reaching here means that check was skipped.
            throw new Error("TemplateFieldOperator initial value should already have been validated as ASCII string", e);
        }
    }

}
