/*
 * Encodes and decodes messages in the FAST style as a tree of instruction objects that all share
 * this context's state. Decoding is a single pass: each instruction reads presence-map (pmap) bits
 * at a shared position, reads its value from the input stream when needed, and stores the result
 * into the object on top of the current-object stack, often through a dictionary entry that
 * carries the previous value. Encoding takes two passes over the same tree in the same order.
 * encode1 reads field values, sets pmap bits and queues what must be written in a shared FIFO;
 * encode2 then reads those bits back, takes the queued values in order and writes them. The split
 * lets a presence map be written ahead of the fields it governs, although its bits are only known
 * once every field has been examined. Groups, templates and sequences push objects and application
 * types onto stacks around their children, and every instruction checks that its encode2 took
 * exactly as many queue entries as its encode1 added.
 */
package se.fennevik.fast.io;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.ObjectFactory;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * All instruction classes below are inner, non-static classes, so every instruction built from one
 * context works on that context's two stacks and its one queue. A single context therefore carries
 * the state of one encode or decode run at a time.
 */
class InstructionContext {
	private static final Logger log = LoggerFactory.getLogger(InstructionContext.class.getName());
	
	/**
	 * Charset the unicode-string delta and tail instructions use to turn strings into bytes. Their
	 * subtraction lengths and tail lengths count these bytes, not characters.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Owning codec. It is used for nested dynamic-template decoding and encoding, and it supplies
	 * the sequence length limit.
	 */
	private final FastCodec fastCodec;
	
	InstructionContext(FastCodec fastCodec) {
		this.fastCodec = fastCodec;
	}	

	/**
	 * Stack of objects being decoded into or encoded from. setFieldInCurrentObject and the field
	 * getters act on its top. Group and template instructions push a child object around their
	 * fields and pop it afterwards.
	 */
	final QuickStack<Object> currentObject = new QuickStack<Object>();


	private Object peekCurrentObject() {
        // Only looks at the top; the caller that pushed is also the one that pops, so the stack
        // returns to its earlier depth after each group or template.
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
        // Empties both stacks and the pass-to-pass queue, and forgets the last taken value, so
        // that pushes or queued values left behind by a run that stopped midway cannot leak into
        // the next message.
        currentFastAppType.clear();
        currentObject.clear();
        encode1Result.clear();
        currentInstrEncode1Result = null;
    }

    /**
     * Stack of application types. Group, sequence and template instructions push their type while
     * their children run and pop it afterwards; currentFastAppType() reports the top, or whatever
     * peek gives on an empty stack.
     */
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

    /**
     * FIFO that carries values from encode1 to encode2. Each instruction's encode1 appends entries
     * in tree order and its encode2 removes entries from the front in that same order, so the two
     * walks must visit the instructions in an identical sequence.
     */
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<Object>();

    // Placeholder for null results, as ArrayDeque does not accept null elements
    private final Object nullObject = new Object();

    /**
     * Last value taken from the queue, with the placeholder turned back into null. It is kept so
     * that Instruction.toString can report it when an encode fails.
     */
    private Object currentInstrEncode1Result;

    private void putEncode1Result(Object value) {
        // Null is replaced by the placeholder, so an absent optional value still occupies one
        // queue slot, and the matching encode2 still has one entry to take.
        encode1Result.add(value != null ? value : nullObject);
    }

    private Object takeEncode1Result() {
        // removeFirst throws NoSuchElementException on an empty queue. This is what happens when
        // an encode2 tries to take more entries than the encode1 calls queued.
        Object obj = encode1Result.removeFirst();
        currentInstrEncode1Result = obj != nullObject ? obj : null;
        return currentInstrEncode1Result;
    }

    private Object templateDecode(FastInputStream in) throws FastCodecException {
		// Decodes one whole nested message through the owning codec. The dynamic template
		// reference instructions store the returned object in their field.
		return fastCodec.internalDecodeTemplate(in);
    }

    /**
     * Runs a nested template encoding through the owning codec without disturbing this encoding's
     * pending entries. The entries are copied aside, the queue is emptied so the nested encoding
     * starts from an empty queue, and the copies are appended back afterwards.
     */
    private void templateEncode(Object value, FastOutputStream out) throws FastCodecException {
        // Back up results from encode1
        List<Object> prevResult = new ArrayList<Object>(encode1Result);
        encode1Result.clear();
        // Anything the nested encoding leaves in the queue ends up ahead of the restored entries,
        // because addAll appends at the end.
        fastCodec.internalEncodeTemplate(value, out);
        // Restore
        encode1Result.addAll(prevResult);
    }

    /**
     * Null-aware equality: two nulls are equal, and a null never equals a non-null. The optional
     * operators use it because null is both a legal field value and a legal initial or default
     * value.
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
     * Byte vectors compare by content and decimals by value, so 100 matches a constant parsed as
     * 1E+2.
     */
    private static boolean equalsConstant(Object constantValue, Object value) {
        if (constantValue instanceof byte[] && value instanceof byte[]) {
            return Arrays.equals((byte[]) constantValue, (byte[]) value);
        }
        if (constantValue instanceof BigDecimal && value instanceof BigDecimal) {
            return ((BigDecimal) constantValue).compareTo((BigDecimal) value) == 0;
        }
        // Every other type falls back to equals on the constant, so this path requires
        // constantValue to be non-null.
        return constantValue.equals(value);
    }

    /**
     * Base of every instruction. Subclasses implement decode for the one-pass read and encode1 and
     * encode2 for the two-pass write. Each reports through getPMapBitsRequired how many bits it
     * takes from the pmap it is handed, and template and composite instructions add these numbers
     * up.
     */
    abstract class Instruction {
        /**
         * Accessor for the field this instruction reads and writes on the current object. It may
         * be null: set calls are then skipped, the mandatory getter fails and the nullable getter
         * returns null.
         */
        final FieldAccessor fieldAccessor;
        /**
         * Last value read from the field during encoding, kept only for toString.
         */
        private Object valueToEncodeNull;
        /**
         * Field name used in exception messages. It is set after construction through
         * setDebugField and stays null until then.
         */
        protected String debugField;
        /**
         * One entry per encode1 call, holding how many queue entries that call added. It is a
         * deque because one instruction object can run several times per message, for instance as
         * a sequence element. encode2 removes entries in the same order, so each encode2 call is
         * checked against its own encode1 twin.
         */
        protected ArrayDeque<Integer> encode1ResultSizes = new ArrayDeque<Integer>();
        /**
         * Scratch counters. Each encode1 or encode2 sets them first to the queue size on entry and
         * then to the difference on exit; they carry nothing between calls.
         */
        protected int encode1ResultSize;
        protected int encode2ResultSize;

        Instruction(FieldAccessor<?,?> fieldAccessor) {
            this.fieldAccessor = fieldAccessor;
        }

        /**
         * Sets the name reported in exceptions; it affects no encoding or decoding result.
         */
        public void setDebugField(String debugField) {
            this.debugField = debugField;
        }

        protected final void setFieldInCurrentObject(Object value) {
            // With no accessor the decoded value is dropped, and the stream position has still
            // moved past it.
            if (fieldAccessor == null) {
                return;
            }
            try {
                // The value goes to the object on top of the current-object stack, which is the
                // innermost group or template object.
                fieldAccessor.setField(peekCurrentObject(), value);
            } catch (Exception e) {
                // Any failure inside the accessor is rethrown unchecked, with the value and field
                // name added to the message.
                throw new RuntimeException("Could not set decoded value (" + value + ") for field " + debugField, e);
            }
        }

        protected final Object getFieldFromCurrentObject() throws RequiredFieldException {
            // Mandatory read: a missing accessor and a null value both end in
            // RequiredFieldException, so every caller can treat the result as non-null.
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
            // Unlike the mandatory getter, a null result here is an ordinary absent value and is
            // passed on to the caller.
            valueToEncodeNull = fieldAccessor.getField(peekCurrentObject());
            return valueToEncodeNull;
        }


        /**
         * Reads this instruction's value from the stream, takes getPMapBitsRequired() bits from
         * pmap starting at pmapPosition and moving it forward, and stores the result in the
         * current object. Sequence elements are called with a null pmap and a null position.
         */
        public abstract void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException;

        /**
         * First encode pass: reads the value from the current object, updates any dictionary
         * entry, sets or skips its pmap bits and queues whatever encode2 must write. It writes
         * nothing to the stream.
         */
        public abstract void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException;

        /**
         * Second encode pass: must run in the same order as encode1, move the pmap position by the
         * same number of bits and take exactly the queue entries that encode1 added.
         */
        public abstract void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException;

        /**
         * Bits this instruction takes from the pmap it is handed. Bits in a presence map the
         * instruction reads or writes on its own are not counted here.
         */
        public abstract int getPMapBitsRequired();

        @Override
        public String toString() {
            // Describes the class, accessor, field name, last field value and last taken queue
            // value, with their classes. The ClassCastException wrappers in TemplateInstruction
            // include this text to show which instruction failed.
            return getClass().getName() + "." + new Exception().getStackTrace()[0].getMethodName() + "()" +
                    " fieldAccessor=" + fieldAccessor +
                    " debugField=" + debugField +
                    " valueToEncodeNull=" + valueToEncodeNull + " valueToEncodeNull.class=" + (valueToEncodeNull != null ? valueToEncodeNull.getClass().getName() : null) +
                    " currentInstrEncode1Result=" + currentInstrEncode1Result + " currentInstrEncode1Result.class=" + (currentInstrEncode1Result != null ? currentInstrEncode1Result.getClass().getName() : null);
        };
    }

    /**
     * Constant operator for a mandatory field. The value is never sent and takes no pmap bit:
     * decode stores the constant, and encode only checks that the field holds it.
     */
    class SimpleFieldConstantOpMInstruction extends Instruction {
        private final Object constantValue;

        SimpleFieldConstantOpMInstruction(FieldAccessor<?,?> fieldAccessor, Object constantValue) {
            super(fieldAccessor);
            this.constantValue = constantValue;
        }

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            // Nothing is read from the stream; the constant fixed at construction is stored
            // directly.
            setFieldInCurrentObject(constantValue);
		}

        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            // Counted like every other encode1 although nothing is queued, so the size entry
            // recorded below is 0 and encode2 still has a matching entry to remove.
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncode = getFieldFromCurrentObject();
            // A different value would come back out of decode as the constant, so encoding it is
            // refused.
            if (!equalsConstant(constantValue, valueToEncode)) {
                throw new FastCodecException("Cannot encode value (" + valueToEncode + ") that differs from constant value (" + constantValue + ")", debugField);
            }
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            // Nothing is taken here, so the before and after sizes are equal and the difference is
            // 0, matching the 0 recorded by encode1.
            encode2ResultSize = InstructionContext.this.encode1Result.size();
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
     * Constant operator for an optional field. One pmap bit says whether the field is present: a
     * set bit decodes as the constant and a clear bit as null. No value is ever written to the
     * stream.
     */
    class SimpleFieldConstantOpOInstruction extends Instruction {
        private final Object constantValue;

        SimpleFieldConstantOpOInstruction(FieldAccessor<?,?> fieldAccessor, Object constantValue) {
            super(fieldAccessor);
            this.constantValue = constantValue;
        }

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
			// A set bit means present with the constant; a clear bit means the field is absent.
			if (pmap.get(pmapPosition.getAndIncr()))
				setFieldInCurrentObject(constantValue);
			else
				setFieldInCurrentObject(null);
		}

        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            // An absent field leaves its bit clear, but the position still advances so that later
            // fields keep their bit indexes.
            if (valueToEncodeNull == null) {
                pmapPosition.incr();
            } else {
                // A present value must equal the constant, because a set bit can only ever be
                // decoded back into the constant.
                if (!equalsConstant(constantValue, valueToEncodeNull)) {
                    throw new FastCodecException("Cannot encode value (" + valueToEncodeNull + ") that differs from constant value (" + constantValue + ")", debugField);
                }
                pmap.set(pmapPosition.getAndIncr());
            }
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
			encode1ResultSizes.add(encode1ResultSize);
		}

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            // The bit was settled in encode1; here the position only advances, to stay aligned
            // with encode1 and with decode.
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
     * Copy operator for a mandatory field. A set pmap bit means the value follows in the stream
     * and replaces the dictionary entry; a clear bit repeats the dictionary value, or the initial
     * value while the entry is still undefined. Subclasses supply the typed read and write;
     * defaultValue is only handed to the dictionary exceptions.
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
            // The entry is the dictionary's current slot for this field. Every branch below reads
            // or updates it, and this keeps decode in step with encode1's choices.
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

            Object value = null;
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    value = readValue(in);
                } catch (IOException e) {
                    throw new FastCodecException("Read value failed", debugField, e);
                }
                // The sent value becomes the new previous value, so later clear bits repeat it.
                dictionaryEntry.setValue(value);
                setFieldInCurrentObject(value);
            } else if (dictionaryEntry.isDefined()) {
                value = dictionaryEntry.getValue();
                if (value == null) {
                    throw new DictionaryValueException("Value is absent in stream and dictionary value is empty", debugField, dictionary, defaultValue);
                }
                setFieldInCurrentObject(value);
            } else {
                // Clear bit with an undefined entry uses the initial value and stores it, so the
                // entry becomes defined. Without an initial value a clear bit here cannot be
                // decoded at all.
                if (initialValue == null) {
                    throw new DictionaryValueException("Value is absent in stream and dictionary value is undefined", debugField, dictionary, defaultValue);
				}
                dictionaryEntry.setValue(initialValue);
                setFieldInCurrentObject(initialValue);
            }
        }

        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncode = getFieldFromCurrentObject();
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            // Mirrors decode case by case. Example with initial value 5 and values 5, 5, 7: the
            // first finds the entry undefined and equal to 5, so its bit stays clear and the entry
            // is set to 5, as decode will do. The second equals the stored 5 and also stays clear.
            // The third sets its bit, stores 7 and queues 7 for encode2.
            if (!dictionaryEntry.isDefined() && valueToEncode.equals(initialValue)) {
                pmapPosition.incr(); // unset
                dictionaryEntry.setValue(initialValue);
            } else if (valueToEncode.equals(dictionaryEntry.getValue())) {
                pmapPosition.incr(); // unset
            } else {
                pmap.set(pmapPosition.getAndIncr()); // set
                dictionaryEntry.setValue(valueToEncode);
                putEncode1Result(valueToEncode);
            }
            encode1ResultSize = InstructionContext.this.encode1Result.size() - encode1ResultSize;
			encode1ResultSizes.add(encode1ResultSize);
		}

        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();
            // A set bit means encode1 queued the value, so it is taken and written; a clear bit
            // writes nothing and takes nothing.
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
     * Copy operator for an optional field. Null is a legal value: it can be stored in the
     * dictionary and sent through the nullable read and write, and a missing initial value means
     * null.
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
            // A set bit reads a nullable value, which may be null, and stores it anyway, so the
            // entry becomes defined even when it holds null.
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
                // Clear bit and defined entry: repeat whatever is stored, null included.
                setFieldInCurrentObject(dictionaryEntry.getValue());
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            // The bit stays clear in exactly the two cases decode reproduces: the entry is
            // undefined and the value equals the initial value (two nulls count as equal), or the
            // entry is defined and the value equals what it holds. Example with no initial value:
            // a null field on an undefined entry stays clear and stores null; a later 3 then sets
            // the bit and queues 3.
            if (!dictionaryEntry.isDefined() && equalsNull(valueToEncodeNull, initialValue)) {
                pmapPosition.incr(); // unset
                dictionaryEntry.setValue(initialValue);
            } else if (dictionaryEntry.isDefined() && equalsNull(valueToEncodeNull, dictionaryEntry.getValue())) {
                pmapPosition.incr(); // unset
            } else {
                // The queued value may be null; encode2 then writes the nullable null form, which
                // decode reads back as null.
                pmap.set(pmapPosition.getAndIncr()); // set
                dictionaryEntry.setValue(valueToEncodeNull);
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
     * Default operator for a mandatory field. A clear pmap bit means the default value, and a set
     * bit means the value follows in the stream. No dictionary is involved, so each message is
     * decoded on its own.
     */
    abstract class SimpleFieldDefaultOpMInstruction extends Instruction {
        private final Object defaultValue;

        SimpleFieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, Object defaultValue) {
            super(fieldAccessor);
            // A mandatory default field needs a default in order to decode a clear bit, so a
            // missing one is rejected at construction.
            if (defaultValue == null) {
                throw new IllegalArgumentException("Missing initial value [ERR S5]");
            }
            this.defaultValue = defaultValue;
        }

        protected abstract Object readValue(FastInputStream in) throws IOException;
        protected abstract void writeValue(Object value, FastOutputStream out) throws IOException;

        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            // The set-bit value is used for this message only; nothing is remembered for the next
            // one.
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
            // Equal to the default: clear bit and nothing queued. For example, with default 0 a
            // value of 0 costs only the bit, while 42 sets the bit and queues 42.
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
     * Default operator for an optional field. The default may be null, so a clear bit can mean
     * absent. A set bit reads a nullable value, which lets a null be sent explicitly when the
     * default is not null.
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
                // The default may itself be null, in which case a clear bit leaves the field
                // absent.
                setFieldInCurrentObject(defaultValue);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            // Example with default 7: a field holding 7 keeps its bit clear. A null differs from
            // 7, so it sets the bit and queues null, and the stream carries the null form.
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

    /**
     * Reads the operator's initial value as an ASCII string. A CharacterCodingException is turned
     * into an Error, because the template is expected to have checked the value before this point.
     */
    static String getInitialValueAsStringAscii(TemplateFieldOperator op) {
        try {
            return op.getInitialValueAsStringAscii();
        } catch (CharacterCodingException e) {
            throw new Error("TemplateFieldOperator initial value should already have been validated as ASCII string", e);
        }
    }

    /**
     * Increment operator for a mandatory integer field. A set pmap bit sends the value; a clear
     * bit means the previous dictionary value plus one, or the initial value while the entry is
     * undefined. Subclasses supply the reading, writing and the typed increment.
     */
    abstract class IntFieldIncrementOpMInstruction extends Instruction {

	private final FastCodec.Dictionary dictionary;
	private final Object initialValue;
	private final Object defaultValue;

	IntFieldIncrementOpMInstruction(FieldAccessor<?, ?> fieldAccessor,
		Object initialValue, Object defaultValue, FastCodec.Dictionary dictionary) {
	    super(fieldAccessor);
	    this.initialValue = initialValue;
	    this.defaultValue = defaultValue;
	    this.dictionary = dictionary;
	}

	protected abstract Object readValue(FastInputStream in) throws IOException;

	@Override
	public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
		throws FastCodecException {
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    // A sent value replaces the dictionary entry, and later clear bits count on from it.
	    if (pmap.get(pmapPosition.getAndIncr())) {
		try {
		    Object value = readValue(in);
		    dictionaryEntry.setValue(value);
		    setFieldInCurrentObject(value);
		} catch (IOException e) {
		    throw new FastCodecException("Read value failed",
			    debugField, e);
		}
	    } else {
		// Clear bit with an undefined entry starts at the initial value, which therefore has to
		// exist.
		if (!dictionaryEntry.isDefined()) {
		    if (initialValue == null) {
			throw new DictionaryValueException(
				"Previous value is undefined", debugField,
				dictionary, defaultValue);
		    }
		    dictionaryEntry.setValue(initialValue);
		    setFieldInCurrentObject(initialValue);
		} else {
		    // Clear bit with a defined entry: a stored null cannot be incremented, so decoding
		    // fails.
		    if (dictionaryEntry.getValue() == null) {
			throw new DictionaryValueException(
				"Previous value is empty", debugField,
				dictionary, defaultValue);
		    }
		    // The incremented value is stored back so the next clear bit continues from it. For
		    // example, after 10 is sent, two clear bits decode as 11 and then 12.
		    Object value = increment(dictionaryEntry.getValue());
		    dictionaryEntry.setValue(value);
		    setFieldInCurrentObject(value);
		}
	    }
	}

	protected abstract void writeValue(Object value, FastOutputStream out)
		throws IOException;

	protected abstract Object increment(Object value);

	@Override
	public void encode1(BitSet pmap, IntPosition pmapPosition)
		throws FastCodecException {
	    // Remember the queue size to count the results this call adds
	    encode1ResultSize = encode1Result.size();

	    Object valueToEncode = getFieldFromCurrentObject();
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    // Example with initial value 10 and values 10, 11, 15: 10 finds the entry undefined and
	    // equal, so its bit stays clear and the entry is defined as 10. 11 equals 10 + 1, so the
	    // bit stays clear and 11 is stored. 15 differs from 12, so the bit is set and 15 is stored
	    // and queued.
	    if (!dictionaryEntry.isDefined()
		    && valueToEncode.equals(initialValue)) {
		pmapPosition.incr();
		dictionaryEntry.setValue(initialValue);
	    } else if (dictionaryEntry.getValue() != null) {
		Object incrValue = increment(dictionaryEntry.getValue());
		if (valueToEncode.equals(incrValue)) {
		    pmapPosition.incr();
		    dictionaryEntry.setValue(incrValue);
		} else {
		    pmap.set(pmapPosition.getAndIncr());
		    dictionaryEntry.setValue(valueToEncode);
		    putEncode1Result(valueToEncode);
		}
	    } else {
		// Here the entry is undefined, or holds null, and the value is not the initial value, so
		// it must be sent.
		pmap.set(pmapPosition.getAndIncr());
		dictionaryEntry.setValue(valueToEncode);
		putEncode1Result(valueToEncode);
	    }

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    // Only a set bit has a queued value to write; an incremented or initial value costs
	    // nothing in the stream.
	    if (pmap.get(pmapPosition.getAndIncr())) {
		try {
		    writeValue(takeEncode1Result(), out);
		} catch (IOException e) {
		    throw new FastCodecException("Write value failed",
			    debugField, e);
		}
	    }

	    encode2ResultSize -= encode1Result.size();
	    encode1ResultSize = encode1ResultSizes.removeFirst();

	    if (encode1ResultSize != encode2ResultSize) {
		throw new FastCodecException(
			"Not all results from encode1 were consumed by encode2; encode1ResultSize="
				+ encode1ResultSize + " encode2ResultSize="
				+ encode2ResultSize + " encode1Result="
				+ encode1Result);
	    }
	}

	@Override
	public int getPMapBitsRequired() {
	    return 1;
	}

    }

    /**
     * Increment operator for an optional integer field. Null can be sent with a set bit and stored
     * in the dictionary, and a clear bit after a stored null decodes as null instead of failing.
     */
    abstract class IntFieldIncrementOpOInstruction extends Instruction {

	private final FastCodec.Dictionary dictionary;
	private final Object initialValue;

	IntFieldIncrementOpOInstruction(FieldAccessor<?, ?> fieldAccessor,
		Object initialValue, FastCodec.Dictionary dictionary) {
	    super(fieldAccessor);
	    this.initialValue = initialValue;
	    this.dictionary = dictionary;
	}

	protected abstract Object readValueNull(FastInputStream in)
		throws IOException;

	@Override
	public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
		throws FastCodecException {
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    // Set bit: a nullable value is read, stored and used, null included.
	    if (pmap.get(pmapPosition.getAndIncr())) {
		try {
		    Object value = readValueNull(in);
		    dictionaryEntry.setValue(value);
		    setFieldInCurrentObject(value);
		} catch (IOException e) {
		    throw new FastCodecException("Read value failed",
			    debugField, e);
		}
	    } else {
		// Clear bit: an undefined entry gives the initial value, possibly null; a stored value
		// gives that value plus one; a stored null gives null.
		if (!dictionaryEntry.isDefined()) {
		    dictionaryEntry.setValue(initialValue);
		    setFieldInCurrentObject(initialValue);
		} else if (dictionaryEntry.getValue() != null) {
		    Object value = increment(dictionaryEntry.getValue());
		    dictionaryEntry.setValue(value);
		    setFieldInCurrentObject(value);
		} else {
		    setFieldInCurrentObject(null);
		}
	    }
	}

	protected abstract void writeValueNull(Object value, FastOutputStream out)
		throws IOException;

	protected abstract Object increment(Object value);

	@Override
	public void encode1(BitSet pmap, IntPosition pmapPosition)
		throws FastCodecException {
	    // Remember the queue size to count the results this call adds
	    encode1ResultSize = encode1Result.size();

	    Object valueToEncodeNull = getFieldFromCurrentObjectNull();
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    // With a stored non-null previous value, a null field must be sent, because a clear bit
	    // would decode as the previous value plus one. A non-null value keeps its bit clear only
	    // when it equals that increment.
	    if (dictionaryEntry.getValue() != null) {
		if (valueToEncodeNull == null) {
		    pmap.set(pmapPosition.getAndIncr());
		    dictionaryEntry.setValue(valueToEncodeNull);
		    putEncode1Result(valueToEncodeNull);
		} else {
		    Object incrValue = increment(dictionaryEntry.getValue());
		    if (valueToEncodeNull.equals(incrValue)) {
			pmapPosition.incr();
			dictionaryEntry.setValue(incrValue);
		    } else {
			pmap.set(pmapPosition.getAndIncr());
			dictionaryEntry.setValue(valueToEncodeNull);
			putEncode1Result(valueToEncodeNull);
		    }
		}
	    } else {
		// No stored value: the bit stays clear only when the entry is undefined and the field
		// equals the initial value, which decode reproduces. Anything else, null included, is
		// sent.
		if (!dictionaryEntry.isDefined() && equalsNull(valueToEncodeNull, initialValue)) {
		    pmapPosition.incr();
		    dictionaryEntry.setValue(initialValue);
		} else {
		    pmap.set(pmapPosition.getAndIncr());
		    dictionaryEntry.setValue(valueToEncodeNull);
		    putEncode1Result(valueToEncodeNull);
		}
	    }

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    // The queued value may be null, which the nullable writer puts on the wire as absent.
	    if (pmap.get(pmapPosition.getAndIncr())) {
		try {
		    writeValueNull(takeEncode1Result(), out);
		} catch (IOException e) {
		    throw new FastCodecException("Write value failed",
			    debugField, e);
		}
	    }

	    encode2ResultSize -= encode1Result.size();
	    encode1ResultSize = encode1ResultSizes.removeFirst();

	    if (encode1ResultSize != encode2ResultSize) {
		throw new FastCodecException(
			"Not all results from encode1 were consumed by encode2; encode1ResultSize="
				+ encode1ResultSize + " encode2ResultSize="
				+ encode2ResultSize + " encode1Result="
				+ encode1Result);
	    }
	}

	@Override
	public int getPMapBitsRequired() {
	    return 1;
	}

    }

    /**
     * Instruction that uses a delta operation to encode or decode a value. It does
     * not use the pmap.
     */
    class Int32FieldDeltaOpMInstruction extends Instruction {

	/**
	 * Dictionary whose current entry holds the previous value as an Integer.
	 */
	private final FastCodec.Dictionary dictionary;
	/**
	 * Base used while the entry is undefined: the operator's initial value, or 0 when it has none.
	 */
	private final int defaultBaseValue;

	Int32FieldDeltaOpMInstruction(FieldAccessor<?, ?> fieldAccessor,
		TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
	    super(fieldAccessor);
	    this.dictionary = dictionary;
	    Integer initialValue = op.getInitialValueAsInt32();
	    this.defaultBaseValue = (initialValue == null) ? 0 : initialValue;
	}

	/**
	 * A mandatory delta always has a delta in the stream and uses no pmap bit; the pmap arguments
	 * are ignored.
	 */
	@Override
	public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
		throws FastCodecException {
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    int delta;
	    try {
		delta = in.readInt32();
	    } catch (IOException e) {
		throw new FastCodecException("Read value failed", debugField, e);
	    }

	    // value = base + delta in int arithmetic. For example, previous 100 and delta -3 give 97,
	    // which becomes the new previous value.
	    if (!dictionaryEntry.isDefined()) {
		delta += defaultBaseValue;
	    } else {
		// A defined entry holding null cannot serve as a base.
		if (dictionaryEntry.getValue() == null) {
		    throw new DictionaryValueException("Previous value is empty, delta="
			    + delta, debugField, dictionary, 0);
		}
		delta += (Integer) dictionaryEntry.getValue();
	    }

	    Integer value = Integer.valueOf(delta);
	    dictionaryEntry.setValue(value);
	    setFieldInCurrentObject(value);
	}

	@Override
	public void encode1(BitSet pmap, IntPosition pmapPosition)
		throws FastCodecException {
	    // Remember the queue size to count the results this call adds
	    encode1ResultSize = encode1Result.size();

	    Object valueToEncode = getFieldFromCurrentObject();
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    long delta; // long so that the difference of two ints cannot overflow
	    // The base is chosen exactly as decode chooses it, so the delta that decode adds restores
	    // the value.
	    if (!dictionaryEntry.isDefined()) {
		delta = defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new FastCodecException("Previous value is empty",
			    debugField);
		}
		delta = (Integer) dictionaryEntry.getValue();
	    }

	    // The entry is updated before the subtraction, since the base is already held in delta.
	    dictionaryEntry.setValue(valueToEncode);

	    // Example: previous 100 and value 97 give a delta of -3, queued as a Long.
	    delta = (Integer) valueToEncode - delta;
	    putEncode1Result(Long.valueOf(delta));

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    try {
		// The Long queued by encode1 is written with the 64-bit writer.
		out.writeInt64((Long) takeEncode1Result());
	    } catch (IOException e) {
		throw new FastCodecException("Write value failed", debugField, e);
	    }

	    encode2ResultSize -= encode1Result.size();
	    encode1ResultSize = encode1ResultSizes.removeFirst();

	    if (encode1ResultSize != encode2ResultSize) {
		throw new FastCodecException(
			"Not all results from encode1 were consumed by encode2; encode1ResultSize="
				+ encode1ResultSize + " encode2ResultSize="
				+ encode2ResultSize + " encode1Result="
				+ encode1Result);
	    }
	}

	@Override
	public int getPMapBitsRequired() {
	    // Delta operator does not use the pmap
	    return 0;
	}

    }

    /**
     * Instruction that uses a delta operation to encode or decode a value. It does
     * not use the pmap.
     */
    class Int32FieldDeltaOpOInstruction extends Instruction {

	private final FastCodec.Dictionary dictionary;
	private final int defaultBaseValue;

	Int32FieldDeltaOpOInstruction(FieldAccessor<?, ?> fieldAccessor,
		TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
	    super(fieldAccessor);
	    this.dictionary = dictionary;
	    Integer initialValue = op.getInitialValueAsInt32();
	    this.defaultBaseValue = (initialValue == null) ? 0 : initialValue;
	}

	@Override
	public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
		throws FastCodecException {
	    // A nullable 64-bit delta is read; null means the field is absent and the dictionary entry
	    // is left as it was.
	    Long deltaObj;
	    try {
		deltaObj = in.readInt64Null();
	    } catch (IOException e) {
		throw new FastCodecException("Read value failed", debugField, e);
	    }
	    if (deltaObj == null) {
		setFieldInCurrentObject(null);
		return;
	    }

	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
	    // A non-null delta is narrowed to int and added to the base in int arithmetic.
	    int delta = deltaObj.intValue();

	    if (!dictionaryEntry.isDefined()) {
		delta += defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new DictionaryValueException("Previous value is empty, delta="
			    + delta, debugField, dictionary, 0);
		}
		delta += (Integer) dictionaryEntry.getValue();
	    }

	    Integer value = Integer.valueOf(delta);
	    dictionaryEntry.setValue(value);
	    setFieldInCurrentObject(value);
	}

	@Override
	public void encode1(BitSet pmap, IntPosition pmapPosition)
		throws FastCodecException {
	    // Remember the queue size to count the results this call adds
	    encode1ResultSize = encode1Result.size();

	    Object valueToEncodeNull = getFieldFromCurrentObjectNull();
	    // Absent value: a single null is queued and the dictionary is not touched, which matches
	    // decode leaving the entry alone on a null delta.
	    if (valueToEncodeNull == null) {
		putEncode1Result(null);
		encode1ResultSize = encode1Result.size() - encode1ResultSize;
		encode1ResultSizes.add(encode1ResultSize);
		return;
	    }

	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    long delta; // long so that the difference of two ints cannot overflow
	    if (!dictionaryEntry.isDefined()) {
		delta = defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new FastCodecException("Previous value is empty",
			    debugField);
		}
		// A defined entry supplies the previous Integer as the base; the value is then subtracted
		// from it in long.
		delta = (Integer) dictionaryEntry.getValue();
	    }

	    dictionaryEntry.setValue(valueToEncodeNull);

	    delta = (Integer) valueToEncodeNull - delta;
	    putEncode1Result(Long.valueOf(delta));

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    try {
		// A null from encode1 is written as the nullable null form, which decode reads back as an
		// absent field.
		out.writeInt64Null((Long) takeEncode1Result());
	    } catch (IOException e) {
		throw new FastCodecException("Write value failed", debugField, e);
	    }

	    encode2ResultSize -= encode1Result.size();
	    encode1ResultSize = encode1ResultSizes.removeFirst();

	    if (encode1ResultSize != encode2ResultSize) {
		throw new FastCodecException(
			"Not all results from encode1 were consumed by encode2; encode1ResultSize="
				+ encode1ResultSize + " encode2ResultSize="
				+ encode2ResultSize + " encode1Result="
				+ encode1Result);
	    }
	}

	@Override
	public int getPMapBitsRequired() {
	    // Delta operator does not use the pmap
	    return 0;
	}

    }

    /**
     * Instruction that does not perform any operation to encode or decode a value.
     * It does not use the pmap.
     */
    class Int32FieldNoOpMInstruction extends Instruction {

	Int32FieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
	    super(fieldAccessor);
	}

	@Override
	public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
		throws FastCodecException {
	    try {
		// No operator: the value is always in the stream, and no dictionary or pmap bit is
		// involved.
		setFieldInCurrentObject(in.readInt32());
	    } catch (IOException ex) {
		throw new FastCodecException("Read value failed", debugField, ex);
	    }
	}

	@Override
	public void encode1(BitSet pmap, IntPosition pmapPosition)
		throws FastCodecException {
	    // Remember the queue size to count the results this call adds
	    encode1ResultSize = encode1Result.size();

	    Object valueToEncode = getFieldFromCurrentObject();
	    // Queued as is; getFieldFromCurrentObject has already rejected null.
	    putEncode1Result(valueToEncode);

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    try {
		// The queued value must be an Integer, or the cast fails with a ClassCastException that
		// TemplateInstruction reports with this instruction's description.
		out.writeInt32((Integer) takeEncode1Result());
	    } catch (IOException ex) {
		throw new FastCodecException("Write value failed", debugField, ex);
	    }

	    encode2ResultSize -= encode1Result.size();
	    encode1ResultSize = encode1ResultSizes.removeFirst();

	    if (encode1ResultSize != encode2ResultSize) {
		throw new FastCodecException(
			"Not all results from encode1 were consumed by encode2; encode1ResultSize="
				+ encode1ResultSize + " encode2ResultSize="
				+ encode2ResultSize + " encode1Result="
				+ encode1Result);
	    }
	}

	@Override
	public int getPMapBitsRequired() {
	    return 0;
	}

    }

    /**
     * Instruction that does not perform any operation to encode or decode a value.
     * It does not use the pmap.
     */
    class Int32FieldNoOpOInstruction extends Instruction {

	Int32FieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
	    super(fieldAccessor);
	}

	@Override
	public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
		throws FastCodecException {
	    try {
		// Nullable read: null stands for an absent field.
		setFieldInCurrentObject(in.readInt32Null());
	    } catch (IOException ex) {
		throw new FastCodecException("Read value failed", debugField, ex);
	    }
	}

	@Override
	public void encode1(BitSet pmap, IntPosition pmapPosition)
		throws FastCodecException {
	    // Remember the queue size to count the results this call adds
	    encode1ResultSize = encode1Result.size();

	    Object valueToEncodeNull = getFieldFromCurrentObjectNull();
	    // Null is queued too, and written as the nullable null form.
	    putEncode1Result(valueToEncodeNull);

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    try {
		out.writeInt32Null((Integer) takeEncode1Result());
	    } catch (IOException ex) {
		throw new FastCodecException("Write value failed", debugField, ex);
	    }

	    encode2ResultSize -= encode1Result.size();
	    encode1ResultSize = encode1ResultSizes.removeFirst();

	    if (encode1ResultSize != encode2ResultSize) {
		throw new FastCodecException(
			"Not all results from encode1 were consumed by encode2; encode1ResultSize="
				+ encode1ResultSize + " encode2ResultSize="
				+ encode2ResultSize + " encode1Result="
				+ encode1Result);
	    }
	}

	@Override
	public int getPMapBitsRequired() {
	    return 0;
	}

    }

    /**
     * Instruction that uses a delta operation to encode or decode a value. It does
     * not use the pmap.
     */
    class Int64FieldDeltaOpMInstruction extends Instruction {

	/**
	 * Dictionary whose current entry holds the previous value as a Long.
	 */
	private final FastCodec.Dictionary dictionary;
	/**
	 * Base used while the entry is undefined: the initial value, or 0 when there is none.
	 */
	private final long defaultBaseValue;

	Int64FieldDeltaOpMInstruction(FieldAccessor<?, ?> fieldAccessor,
		TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
	    super(fieldAccessor);
	    this.dictionary = dictionary;
	    Long initialValue = op.getInitialValueAsInt64();
	    this.defaultBaseValue = (initialValue == null) ? 0L : initialValue;
	}

	@Override
	public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
		throws FastCodecException {
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    long delta;
	    try {
		delta = in.readInt64();
	    } catch (IOException ex) {
		throw new FastCodecException("Read value failed", debugField, ex);
	    }

	    // Long addition may wrap, but encode1 computed the delta as value minus base with the same
	    // wrapping, so adding the base back restores the value. Example: base Long.MAX_VALUE and
	    // value Long.MIN_VALUE give a wrapped delta of 1, and MAX_VALUE + 1 wraps back to
	    // MIN_VALUE.
	    if (!dictionaryEntry.isDefined()) {
		delta += defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new DictionaryValueException("Previous value is empty, delta="
			    + delta, debugField, dictionary, 0L);
		}
		// The stored previous Long is the base once the entry is defined; it is rejected above if
		// it holds null.
		delta += (Long) dictionaryEntry.getValue();
	    }

	    Long value = Long.valueOf(delta);
	    dictionaryEntry.setValue(value);
	    setFieldInCurrentObject(value);
	}

	@Override
	public void encode1(BitSet pmap, IntPosition pmapPosition)
		throws FastCodecException {
	    // Remember the queue size to count the results this call adds
	    encode1ResultSize = encode1Result.size();

	    Object valueToEncode = getFieldFromCurrentObject();
	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();

	    long delta;
	    if (!dictionaryEntry.isDefined()) {
		delta = defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new FastCodecException("Previous value is empty",
			    debugField);
		}
		delta = (Long) dictionaryEntry.getValue();
	    }

	    dictionaryEntry.setValue(valueToEncode);

	    long valueLong = (Long) valueToEncode;
	    // The true difference can need 65 bits, so its sign is recorded apart from the wrapped
	    // 64-bit result: negative is set when the value is below the base. In the example above
	    // the wrapped difference is 1 while the true difference is -(2^64 - 1), so negative is
	    // true.
	    boolean negative = false;
	    if (valueLong < delta) {
		negative = true;
	    }

	    delta = valueLong - delta;
	    // The wrapped difference and then the sign are queued as two separate entries, so this
	    // encode1 records a size of 2.
	    putEncode1Result(delta);
	    putEncode1Result(negative);

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    try {
		// Java evaluates the two arguments left to right, so the first take yields the difference
		// and the second the sign, in the order encode1 queued them.
		out.writeInt65((Long) takeEncode1Result(), (Boolean) takeEncode1Result());
	    } catch (IOException ex) {
		throw new FastCodecException("Write value failed", debugField, ex);
	    }

	    encode2ResultSize -= encode1Result.size();
	    encode1ResultSize = encode1ResultSizes.removeFirst();

	    if (encode1ResultSize != encode2ResultSize) {
		throw new FastCodecException(
			"Not all results from encode1 were consumed by encode2; encode1ResultSize="
				+ encode1ResultSize + " encode2ResultSize="
				+ encode2ResultSize + " encode1Result="
				+ encode1Result);
	    }
	}

	@Override
	public int getPMapBitsRequired() {
	    // Delta operator does not use the pmap
	    return 0;
	}

    }

    /**
     * Delta operator for an optional 64-bit field. A null delta marks an absent field and leaves
     * the dictionary alone; otherwise it works like the mandatory form, with the sign flag queued
     * after the wrapped difference.
     */
    class Int64FieldDeltaOpOInstruction extends Instruction {

        private final FastCodec.Dictionary dictionary;

        private final long defaultBaseValue;

        Int64FieldDeltaOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Delta op,
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            Long initialValue = op.getInitialValueAsInt64();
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
            // A null delta means the field is absent; the dictionary is untouched.
            if (deltaObj == null) {
                setFieldInCurrentObject(null);
                return;
            }
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            long delta = deltaObj;
            if (!dictionaryEntry.isDefined()) {
                delta += defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new DictionaryValueException("Previous value is empty, delta=" + delta,
                        debugField, dictionary, 0L);
            } else {
                delta += (Long) dictionaryEntry.getValue();
            }
            final Long value = delta;
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            final Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            // An absent value queues a single null, so in that case encode2 must take one entry,
            // not two.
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
            dictionaryEntry.setValue(valueToEncodeNull);
            final long valueLong = (Long) valueToEncodeNull;
            boolean negative = false;
            if(valueLong < delta) {
                negative = true;
            }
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
            // The first entry decides the layout: a null was queued on its own, otherwise the sign
            // flag follows it.
            final Long value = (Long) takeEncode1Result();
            try {
                if(value == null) {               
                    out.writeInt65Null(null, false);
                } else {
                   out.writeInt65Null(value, (Boolean)takeEncode1Result());
                }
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
    
    class Int64FieldNoOpMInstruction extends Instruction {

        Int64FieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                // Mandatory 64-bit value read directly from the stream; no dictionary or pmap bit
                // is involved.
                setFieldInCurrentObject(in.readInt64());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // Queued as returned; the mandatory getter has already failed on null.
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

    class Int64FieldNoOpOInstruction extends Instruction {

        Int64FieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                // Nullable 64-bit read: null stands for an absent field.
                setFieldInCurrentObject(in.readInt64Null());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // The value is queued even when null, so encode2 always has exactly one entry to take.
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
      * Delta operator for a mandatory unsigned 32-bit field held in an Integer. Decode adds a
      * signed 32-bit delta to the base in int arithmetic; encode1 subtracts in long and encode2
      * writes the difference with the 64-bit writer.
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
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            final int delta;
            try {
                delta = in.readInt32();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            int newValue;
            // Example: previous 7 and delta 3 give 10, which is stored as the new previous value.
            if (!dictionaryEntry.isDefined()) {
                newValue = delta + defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new DictionaryValueException("Previous value is empty, delta=" + delta,
                        debugField, dictionary, 0);
            } else {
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
            // The difference of the two Integers is computed in long and autoboxed to Long when
            // queued. For example, previous 7 and value 10 queue 3, which encode2 casts back to
            // Long.
            delta = (Integer) valueToEncode - delta;
            putEncode1Result(delta);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out)
                throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            try {
                // One entry is taken, matching the single delta queued by encode1.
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
            // A nullable 64-bit delta is read; null marks an absent field and leaves the
            // dictionary as it was.
            Long deltaObj;
            try {
                deltaObj = in.readInt64Null();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            if (deltaObj == null) {
                setFieldInCurrentObject(null);
                return;
            }
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            // A non-null delta is narrowed to int before it is added to the Integer base.
            int delta = deltaObj.intValue();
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
            // An absent value queues a single null and skips the dictionary, so the previous value
            // survives for the next message.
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
                // A null entry writes the nullable null form; otherwise the Long difference is
                // written.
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

    class UInt32FieldNoOpMInstruction extends Instruction {

        UInt32FieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                // Unsigned read with no operator: always present, with no dictionary or pmap bit.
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
    
    class UInt32FieldNoOpOInstruction extends Instruction {

        UInt32FieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in)
                throws FastCodecException {
            try {
                // Nullable unsigned read: null means absent.
                setFieldInCurrentObject(in.readUInt32Null());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // Null is queued like any value, so encode2 takes one entry in every case.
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
     * Delta operator for a mandatory unsigned 64-bit field held in a long. As for the signed form,
     * the wrapped difference and a sign flag are queued, but the sign comes from an unsigned
     * comparison.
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
                delta = in.readInt64();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            long newValue;
            // The unsigned value lives in a long, so adding the wrapped delta back to the base in
            // long arithmetic restores the bit pattern encode1 started from.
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
            if (!dictionaryEntry.isDefined()) {
                delta = defaultBaseValue;
            } else if (dictionaryEntry.getValue() == null) {
                throw new FastCodecException("Previous value is empty", debugField);
            } else {
                delta = (Long) dictionaryEntry.getValue();
            }
            dictionaryEntry.setValue(valueToEncode);
            // The sign test treats both numbers as unsigned, where a negative long is larger than
            // every non-negative one. It is true when only the base is negative, or when both have
            // the same sign and the value is smaller. Example: base -1, which is 2^64 - 1
            // unsigned, and value 0 give negative true and a wrapped difference of 1; base 1 and
            // value -1 give false.
            final long valueLong = (Long) valueToEncode;
            boolean negative = false;
            // unsigned comparison: valueLong < delta
            if((delta < 0 && (valueLong >= 0))  || ((valueLong < delta) && (delta < 0 || valueLong >= 0))) {
                negative = true;
            }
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
                // The difference is taken before the sign because the two arguments are evaluated
                // left to right.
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

    /**
     * Delta operator for an optional unsigned 64-bit field. A null delta marks an absent field and
     * leaves the dictionary untouched; otherwise the difference and the unsigned sign flag are
     * queued as in the mandatory form.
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
            defaultBaseValue = initialValue == null ? 0L : initialValue.longValue();
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            Long deltaObj;
            try {
                deltaObj = in.readInt64Null();
            } catch (IOException e) {
                throw new FastCodecException("Read value failed", debugField, e);
            }
            
            // A null delta means absent, and no dictionary update happens.
            if(deltaObj == null) {
                setFieldInCurrentObject(null);
                return;
            }

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            long delta = deltaObj;
            if(!dictionaryEntry.isDefined()) {
                delta += defaultBaseValue;
            }
            else {
                if(dictionaryEntry.getValue() == null) {
                    throw new DictionaryValueException(
                            "Previous value is empty, delta=" + delta, 
                            debugField, dictionary, Long.valueOf(0L));
                }
                delta += (Long)dictionaryEntry.getValue();
            }
            Long value = delta;
            dictionaryEntry.setValue(value);
            setFieldInCurrentObject(value);
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull(); 
            // An absent value queues a lone null, which encode2 recognizes as the whole entry for
            // this call.
            if(valueToEncodeNull == null) {
                putEncode1Result(null);
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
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
            dictionaryEntry.setValue(valueToEncodeNull);

            long valueLong = (Long)valueToEncodeNull;
            // The difference is negative when the value is below the base value compared as unsigned.
            boolean negative = false;
            if(delta < 0L && valueLong >= 0L || valueLong < delta && (delta < 0L || valueLong >= 0L)) {
                negative = true;
            }
            // The wrapped 64-bit difference goes first in the queue, then the sign flag.
            delta = valueLong - delta;
            putEncode1Result(delta);
            putEncode1Result(negative);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size(); 
            // The first entry decides whether a sign flag follows it in the queue.
            Long value = (Long)takeEncode1Result();
            try {       
                if(value == null) {
                    out.writeInt65Null(null, false);
                }
                else {
                    out.writeInt65Null(value, (Boolean)takeEncode1Result());
                }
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

    class UInt64FieldNoOpMInstruction extends Instruction
    { 
        UInt64FieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                // Unsigned 64-bit value with no operator, always present.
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

    class UInt64FieldNoOpOInstruction extends Instruction
    { 
        UInt64FieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                // Nullable unsigned 64-bit read: null means absent.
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
     * Delta operator for an optional decimal. The delta is itself a scaled number whose unscaled
     * value and scale are both differences from those of the base. A null delta marks an absent
     * field and leaves the dictionary alone.
     */
    class DecimalFieldDeltaOpOInstruction extends Instruction
    { 
        private final FastCodec.Dictionary dictionary;
        /**
         * Base used while the entry is undefined: the initial value, or zero with scale 0.
         */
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
                // Adds the unscaled values and the scales separately, reversing encode1. Example:
                // base 12.5 (unscaled 125, scale 1) and a delta with unscaled 1150 and scale 1
                // give unscaled 1275 with scale 2, which is 12.75.
                delta = BigDecimal.valueOf(delta.unscaledValue().longValue() + defaultBaseValue.unscaledValue().longValue(), delta.scale() + defaultBaseValue.scale());
            }
            else{
                if(((BigDecimal)dictionaryEntry.getValue()) == null) {
                    throw new DictionaryValueException(
                            "Previous value is empty, delta=" + delta, 
                            debugField, dictionary, BigDecimal.ZERO);
                }
                BigDecimal value = (BigDecimal)dictionaryEntry.getValue();
                // Once the entry is defined, its stored BigDecimal is the base for the same two
                // separate additions.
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
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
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
            dictionaryEntry.setValue(valueToEncodeNull);

            BigDecimal decValue = (BigDecimal)valueToEncodeNull;
            // Subtracts the unscaled values and the scales separately: 12.75 (1275, scale 2)
            // against base 12.5 (125, scale 1) gives unscaled 1150 with scale 1.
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
                // A null entry writes the nullable null form, which decode takes as an absent
                // field.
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
     * Delta operator for a mandatory decimal. The delta is always present and is combined with the
     * base by adding unscaled values and scales separately.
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
                // With an undefined entry the base is the initial value or zero; the unscaled
                // values and the scales are added separately.
                delta = BigDecimal.valueOf(delta.unscaledValue().longValue() + defaultBaseValue.unscaledValue().longValue(), delta.scale() + defaultBaseValue.scale());
            }
            else {
                if(((BigDecimal)dictionaryEntry.getValue()) == null) {
                    throw new DictionaryValueException(
                            "Previous value is empty, delta=" + delta, 
                            debugField, dictionary, BigDecimal.ZERO);
                }
                BigDecimal value = (BigDecimal)dictionaryEntry.getValue(); 
                // The stored previous decimal is the base once defined; the sum replaces it in the
                // dictionary.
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
            // Same separate subtraction as the optional form; the field value replaced the
            // dictionary entry just above.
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

    class DecimalFieldNoOpMInstruction extends Instruction
    { 
        DecimalFieldNoOpMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                // Mandatory decimal with no operator, read as a scaled number every time.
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

    class DecimalFieldNoOpOInstruction extends Instruction
    { 
        DecimalFieldNoOpOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }
        
        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {
            try {
                // Nullable scaled number: null means absent.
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
     * Decimal whose exponent and mantissa are encoded by two separate sub-instructions, each with
     * its own operator, pmap bits and dictionary.
     */
    class DecimalFieldIndividualOpMInstruction extends Instruction
    { 
        /**
         * Sum of both sub-instructions' bits, since both draw from the same pmap one after the
         * other.
         */
        private final int pmapBitsRequired;
        private final Instruction expInstr;
        private final Instruction manInstr;
        
        DecimalFieldIndividualOpMInstruction(FieldAccessor<?, ?> fieldAccessor, Instruction expInstr, Instruction manInstr) {
            super(fieldAccessor);
            this.expInstr = expInstr;
            this.manInstr = manInstr;
            pmapBitsRequired = expInstr.getPMapBitsRequired() + manInstr.getPMapBitsRequired();
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition,
                FastInputStream in) throws FastCodecException {

            expInstr.decode(pmap, pmapPosition, in);
            manInstr.decode(pmap, pmapPosition, in);
            // The sub-instructions store their values through their own accessors, which are read
            // back here with null as the object. These accessors must therefore hold the value
            // themselves rather than in the current object.
            int exp = (Integer)expInstr.fieldAccessor.getField(null);
            long mantissa = (Long)manInstr.fieldAccessor.getField(null);
            // value = mantissa × 10^exponent. Exponent -2 and mantissa 1234 give
            // BigDecimal.valueOf(1234, 2), which is 12.34.
            setFieldInCurrentObject(BigDecimal.valueOf(mantissa, -exp));
        }
        
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) 
                throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // The exponent and the mantissa are encoded by their own instructions.
            BigDecimal bigDecimalToEncode = (BigDecimal)getFieldFromCurrentObject(); 

            // The reverse split: 12.34 has scale 2 and unscaled value 1234, so the exponent is -2
            // and the mantissa is 1234.
            Integer expValue = -bigDecimalToEncode.scale();
            Long manValue = bigDecimalToEncode.unscaledValue().longValue();
            // Each part is placed in the sub-instruction's accessor with null as the object, and
            // that sub-instruction's encode1 reads it back from there.
            expInstr.fieldAccessor.setField(null, expValue);
            expInstr.encode1(pmap, pmapPosition);
            manInstr.fieldAccessor.setField(null, manValue);            
            manInstr.encode1(pmap, pmapPosition);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }
        
        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) 
                throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            // Same order as encode1, so each sub-instruction takes back its own queue entries and
            // pmap bits.
            expInstr.encode2(pmap, pmapPosition, out);
            manInstr.encode2(pmap, pmapPosition, out);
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

    /**
     * No-operator optional ASCII string. The password flag is passed unchanged to the stream's
     * nullable read and write.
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
                // Nullable read: null means the field is absent.
                setFieldInCurrentObject(in.readStringAsciiNull(passwordField));
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }
        
        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            // Null is queued as well and becomes the nullable null form on the wire.
            putEncode1Result(getFieldFromCurrentObjectNull());
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            try {
                out.writeStringAsciiNull((String) takeEncode1Result(), passwordField);
            } catch (final IOException ex) {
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
     * Tail operator for a mandatory ASCII string. A set bit sends a tail that overwrites the end
     * of the previous value; a clear bit repeats the previous value. The base is the dictionary
     * value, or the initial value (empty when none) while the entry holds nothing.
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
                // A tail shorter than the base replaces only the base's last characters: base
                // "ABCDE" with tail "XY" gives "ABCXY". A tail as long as the base or longer
                // becomes the whole value.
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
                // A clear bit leaves the dictionary as it is and only repeats its value.
                Object value = dictionaryEntry.getValue();
                if (value == null) {
                    // An undefined entry gives the base value, which the encoder leaves out. An
                    // entry that holds null fails.
                    if (!(dictionaryEntry.isDefined())) {
                        value = defaultBaseValue;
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
            // Decode can only keep or overwrite the base's characters, so a shorter value cannot
            // be expressed.
            if (valueLen < baseLen) {
                throw new FastCodecException("String length cannot decrease with tail operator", debugField);
            }
            if (valueLen > baseLen) {
                // use entire string
                pmap.set(pmapPosition.getAndIncr());
                dictionaryEntry.setValue(stringToEncode);
                putEncode1Result(stringToEncode);
            } else {
                // Equal lengths: scan for the first differing character. For base "ABCDE" and
                // value "ABXYE" that is index 2, so the tail "XYE" is queued, and decode keeps
                // "AB" from the base.
                int idx = 0;
                for (; idx < valueLen; idx++) {
                    if (base.charAt(idx) != stringToEncode.charAt(idx)) {
                        break;
                    }
                }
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
            
            // A clear bit means the value matched the base and nothing was queued.
            if (pmap.get(pmapPosition.getAndIncr())) {
                try {
                    out.writeStringAscii((String) takeEncode1Result());
                } catch (final IOException ex) {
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

    /**
     * Optional decimal whose exponent and mantissa use separate sub-instructions. A null exponent
     * stands for the whole decimal being absent.
     */
    class DecimalFieldIndividualOpOInstruction extends Instruction {
        private final int pmapBitsRequired;
        
        private final Instruction expInstr;
        private final Instruction manInstr;
        
        DecimalFieldIndividualOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final Instruction expInstr, final Instruction manInstr) {
            super(fieldAccessor);
            this.expInstr = expInstr;
            this.manInstr = manInstr;
            // Bits of both parts are counted, even though the mantissa's bits are only taken when
            // the exponent is present.
            this.pmapBitsRequired = expInstr.getPMapBitsRequired() + manInstr.getPMapBitsRequired();
        }
        
        @Override
        public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
            // "The exponent 'e' and the mantissa 'm' are modeled as separate
            // fields and are grouped together into a decimal type."
            expInstr.decode(pmap, pmapPosition, in);
            final Integer exp = (Integer) expInstr.fieldAccessor.getField(null);
            // A null exponent means the whole decimal is absent, and then no mantissa is in the
            // stream, so none is read.
            if (exp == null) {
                setFieldInCurrentObject(null);
            } else {
                manInstr.decode(pmap, pmapPosition, in);
                final long mantissa = ((Long) manInstr.fieldAccessor.getField(null)).longValue();
                // Same combination as the mandatory form: mantissa scaled by the negated exponent.
                setFieldInCurrentObject(BigDecimal.valueOf(mantissa, -exp.intValue()));
            }
        }

        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            final BigDecimal valueToEncodeNull = (BigDecimal) getFieldFromCurrentObjectNull();
            // A leading Boolean tells encode2 whether the mantissa's encode1 ran. For an absent
            // decimal only the exponent is encoded, with null. If encode2 called the mantissa
            // anyway, it would remove a size entry and a queue value that were never added.
            if (valueToEncodeNull == null) {
                // "Both exponent and mantissa, will use the same PMAP bit; i.e. if
                // one is absent the other one will be too."
                putEncode1Result(true);
                expInstr.fieldAccessor.setField(null, null);
                expInstr.encode1(pmap, pmapPosition);
            } else {
                final BigDecimal decValue = valueToEncodeNull;
                // Exponent is the negated scale and mantissa the unscaled value, as in the
                // mandatory form.
                final Integer expValue = Integer.valueOf(-decValue.scale());
                final Long manValue = Long.valueOf(decValue.unscaledValue().longValue());
                putEncode1Result(false);
                expInstr.fieldAccessor.setField(null, expValue);
                expInstr.encode1(pmap, pmapPosition);
                manInstr.fieldAccessor.setField(null, manValue);
                manInstr.encode1(pmap, pmapPosition);
            }
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            
            // The flag is taken first; true means only the exponent was encoded.
            if (((Boolean) takeEncode1Result()).booleanValue()) {
                expInstr.encode2(pmap, pmapPosition, out);
            } else {
                expInstr.encode2(pmap, pmapPosition, out);
                manInstr.encode2(pmap, pmapPosition, out);
            }
            
            encode2ResultSize = encode2ResultSize - encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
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
     * No-operator mandatory ASCII string. The password flag is passed unchanged to the stream's
     * read and write.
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
                // Mandatory read; the flag is passed to the stream as is.
                setFieldInCurrentObject(in.readStringAscii(passwordField));
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            // The mandatory getter has already refused null, so a String is always queued.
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
     * Delta operator for a mandatory ASCII string. The stream carries a signed subtraction length
     * and a string. A non-negative length removes that many characters from the end of the base
     * and appends; a negative one removes -length - 1 characters from the front and prepends. The
     * base is the dictionary value, or the initial value (empty when none) while the entry is
     * undefined.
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
            if (dictionaryEntry.isDefined()) {
                base = (String) dictionaryEntry.getValue();
                if (base == null) {
                    throw new DictionaryValueException("Previous value is empty" + ", delta=" + delta + ", value=" + value, debugField, dictionary, "");
                }
            } else {
                base = defaultBaseValue;
            }
            final int baseLen = base.length();
            // Examples with base "HELLO": length 2 with "P!" gives "HEL" + "P!" = "HELP!"; length
            // -2 removes 1 character from the front and gives "J" + "ELLO" = "JELLO".
            if (delta < 0) {
                delta = -delta - 1;
                if (delta > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }
                final StringBuilder str = new StringBuilder(baseLen - delta + value.length());
                str.append(value);
                str.append(base, delta, baseLen);
                value = str.toString();
            } else {
                // Removing more characters than the base has cannot be done, so it fails.
                if (delta > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }
                final StringBuilder str = new StringBuilder(baseLen - delta + value.length());
                str.append(base, 0, baseLen - delta);
                str.append(value);
                value = str.toString();
            }
            // The rebuilt string becomes the base for the next message.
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
            // Both scans below are bounded by the shorter of the two lengths.
            int minLen = valueLen;
            if (baseLen < minLen) {
                minLen = baseLen;
            }
            // prefixIdx counts the leading characters shared with the base.
            int prefixIdx = 0;
            for (; prefixIdx < minLen; prefixIdx++) {
                if (base.charAt(prefixIdx) != stringToEncode.charAt(prefixIdx)) {
                    break;
                }
            }
            int suffixIdx = 0;
            // The trailing count is only measured when the prefix stops short of the shorter
            // length; otherwise the prefix already covers everything shared.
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
            dictionaryEntry.setValue(stringToEncode);
            // The longer shared part wins, and ties go to the prefix form. Base "HELLO" and value
            // "HELP!": prefix 3, suffix 0, so length 5 - 3 = 2 with "P!". Base "HELLO" and value
            // "JELLO": prefix 0, suffix 4, so length -(5 - 4) - 1 = -2 with "J".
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
                putEncode1Result(stringToEncode.substring(0, valueLen - suffixIdx));
            }
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(Integer.valueOf(encode1ResultSize));
        }
        
        @Override
        public void encode2(final BitSet pmap, final IntPosition pmapPosition, final FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            
            try {
                // Length first, then the string: the order encode1 queued them and decode reads
                // them.
                out.writeInt32(((Integer) takeEncode1Result()).intValue());
                out.writeStringAscii((String) takeEncode1Result());
            } catch (final IOException ex) {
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
     * Delta operator for an optional ASCII string. A nullable subtraction length marks absence
     * with null, in which case no string follows and the dictionary is left alone; otherwise it
     * behaves like the mandatory form.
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
                // A null length means the field is absent, no string follows, and the dictionary
                // keeps its value.
                deltaObj = in.readInt32Null();
            } catch (final IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            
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
            int d = delta;
            // A negative length prepends and removes -d - 1 characters from the front; otherwise d
            // characters are removed from the end and the string is appended.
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
            
            // Absent: a single null is queued and the dictionary is untouched.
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
                // The prefix-versus-suffix choice and the offset by one match the mandatory form.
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
            
            // A null length was queued alone; otherwise the string follows it in the queue and is
            // written after the length.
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
     * Delta operator with mandatory presence.
     */
    class StringUnicodeFieldDeltaOpMInstruction extends Instruction {

        /**
         * Dictionary whose entry holds the previous value as a String; it is converted to UTF-8
         * whenever it serves as a base.
         */
        private final FastCodec.Dictionary dictionary;
        private final String defaultBaseValue;

        StringUnicodeFieldDeltaOpMInstruction(FieldAccessor<?,?> fieldAccessor, TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);

            this.dictionary = dictionary;

            // The raw initial value is used, with no ASCII check, and an empty base when there is
            // none.
            String value = op.getInitialValue();
            if (value != null) {
                defaultBaseValue = value;
            } else {
                defaultBaseValue = "";
            }
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            int delta;
            byte[] valueBytes;
            try {
                delta = in.readInt32();
                valueBytes = in.readByteVector();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            String base;
            if (dictionaryEntry.isDefined()) {
                base = (String)dictionaryEntry.getValue();
                if (base == null) {
                    throw new DictionaryValueException("Previous value is empty, delta=" + delta + ", value=" + Arrays.toString(valueBytes), debugField, dictionary, "");
                }
            } else {
                base = defaultBaseValue;
            }

            // The base is converted to UTF-8, and lengths count bytes, matching the byte
            // comparison in encode1.
            byte[] baseBytes = base.getBytes(UTF8);
            int baseLen = baseBytes.length;
            int valueLen = valueBytes.length;

            String valueStr;
            if (delta < 0) {
                delta = -delta - 1;
                if (delta > baseLen) {
                    throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }

                // The parts are joined as bytes before the String is built, so a split that cut a
                // multi-byte character during encoding is whole again once both halves are
                // together.
                byte[] buf = new byte[(baseLen - delta) + valueLen];
                System.arraycopy(valueBytes, 0, buf, 0, valueLen);
                System.arraycopy(baseBytes, delta, buf, valueLen, baseLen - delta);
                valueBytes = buf;
                valueStr = new String(valueBytes, UTF8);
            } else {
                if (delta > baseLen) {
                    throw new FastCodecException("Delta is larger than length of previous value", debugField, dictionary, spaces(delta));
                }

                byte[] buf = new byte[(baseLen - delta) + valueLen];
                System.arraycopy(baseBytes, 0, buf, 0, baseLen - delta);
                System.arraycopy(valueBytes, 0, buf, baseLen - delta, valueLen);
                valueBytes = buf;
                valueStr = new String(valueBytes, UTF8);
            }

            dictionaryEntry.setValue(valueStr);
            setFieldInCurrentObject(valueStr);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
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

            // Prefix and suffix are measured on UTF-8 bytes, not characters.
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
            // The trailing scan runs only when the prefix ends before the shorter length.
            if (prefixIdx < minLen) {
                int valueIdx = valueLen - 1;
                int baseIdx = baseLen - 1;
                while (suffixIdx < minLen && baseBytes[baseIdx--] == valueBytes[valueIdx--]) {
                    suffixIdx++;
                }
            }

            dictionaryEntry.setValue(stringToEncode);
            // Ties go to the prefix form, as in the ASCII delta; the queued tail is a byte array,
            // not a String.
            if (prefixIdx >= suffixIdx) {
                int delta = baseLen - prefixIdx;
                byte[] buf = new byte[valueLen - prefixIdx];
                System.arraycopy(valueBytes, prefixIdx, buf, 0, buf.length);
                putEncode1Result(delta);
                putEncode1Result(buf);
            } else {
                int delta = -(baseLen - suffixIdx) - 1;
                byte[] buf = new byte[valueLen - suffixIdx];
                System.arraycopy(valueBytes, 0, buf, 0, buf.length);
                putEncode1Result(delta);
                putEncode1Result(buf);
            }

            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = InstructionContext.this.encode1Result.size();

            try {
                // The length and then the bytes are taken in the order encode1 queued them.
                out.writeInt32((Integer)takeEncode1Result());
                out.writeByteVector((byte[])takeEncode1Result());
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
     * Delta operator on the bytes of a value, as StringUnicodeFieldDeltaOpMInstruction does it: a
     * signed subtraction length, then the difference as a byte vector. A negative length removes
     * -length - 1 bytes from the front of the base and prepends, any other removes that many bytes
     * from the end and appends. The base is the previous value in the dictionary, or the initial
     * value while the entry is undefined. An optional field has a nullable subtraction length,
     * whose null alone stands for an absent value and leaves the dictionary untouched. No pmap
     * bit is used.
     */
    abstract class BytesFieldDeltaOpInstruction extends Instruction {

        /**
         * Dictionary whose entry holds the previous value in the field's own type; toBytes
         * converts it when it is used as a base.
         */
        private final FastCodec.Dictionary dictionary;
        /**
         * Base used while the entry is undefined: the initial value's bytes, or an empty array.
         */
        private final byte[] defaultBaseValue;
        /**
         * True for optional fields: the subtraction length is nullable on the wire and a null
         * field value is allowed.
         */
        private final boolean optional;

        BytesFieldDeltaOpInstruction(FieldAccessor<?,?> fieldAccessor, byte[] initialValue, FastCodec.Dictionary dictionary, boolean optional) {
            super(fieldAccessor);
            this.dictionary = dictionary;
            this.defaultBaseValue = initialValue != null ? initialValue : new byte[0];
            this.optional = optional;
        }

        /**
         * Turns a dictionary or field value into the bytes the delta is computed over.
         */
        protected abstract byte[] toBytes(Object value);

        /**
         * Turns decoded bytes back into the field's value type for the field and the dictionary.
         */
        protected abstract Object fromBytes(byte[] bytes);

        /**
         * Chooses the base the way decode and encode1 both need it: the default while the entry is
         * undefined, an error if it holds null, and otherwise its value as bytes.
         */
        private byte[] getBaseBytes() throws FastCodecException {
            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if (!dictionaryEntry.isDefined()) {
                return defaultBaseValue;
            }
            if (dictionaryEntry.getValue() == null) {
                throw new DictionaryValueException("Previous value is empty", debugField, dictionary, fromBytes(new byte[0]));
            }
            return toBytes(dictionaryEntry.getValue());
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            Integer delta;
            byte[] valueBytes = null;
            try {
                // A mandatory field always reads a length; boxing it lets both forms share the
                // null test below.
                delta = optional ? in.readInt32Null() : Integer.valueOf(in.readInt32());
                if (delta != null) {
                    valueBytes = in.readByteVector();
                }
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            if (delta == null) {
                setFieldInCurrentObject(null);
                return;
            }

            byte[] baseBytes = getBaseBytes();
            int baseLen = baseBytes.length;
            int valueLen = valueBytes.length;
            // subtract is the number of base bytes removed: 3 for a length of 3, and 2 for a
            // length of -3.
            int subtract = delta < 0 ? -delta - 1 : delta;
            if (subtract > baseLen) {
                throw new DictionaryValueException("Delta is larger than length of previous value", debugField, dictionary, fromBytes(new byte[subtract]));
            }
            // The result is the kept base bytes plus the sent bytes. For base {1,2,3,4}, length 1
            // and sent bytes {9}, the result is {1,2,3,9}; with length -2 it is {9,2,3,4}.
            byte[] buf = new byte[(baseLen - subtract) + valueLen];
            if (delta < 0) {
                System.arraycopy(valueBytes, 0, buf, 0, valueLen);
                System.arraycopy(baseBytes, subtract, buf, valueLen, baseLen - subtract);
            } else {
                System.arraycopy(baseBytes, 0, buf, 0, baseLen - subtract);
                System.arraycopy(valueBytes, 0, buf, baseLen - subtract, valueLen);
            }
            // The dictionary holds the converted value, so for strings it holds a String, and
            // getBaseBytes re-encodes it for the next message.
            Object value = fromBytes(buf);
            dictionary.getCurrentEntry().setValue(value);
            setFieldInCurrentObject(value);
        }

        /**
         * Keeps whichever is longer, the prefix or the suffix shared with the base, and queues the
         * subtraction length and the remaining bytes; an absent value queues a null alone.
         */
        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // A mandatory field uses the throwing getter, so a null only reaches the queue for
            // optional fields.
            Object valueToEncode = optional ? getFieldFromCurrentObjectNull() : getFieldFromCurrentObject();
            if (valueToEncode == null) {
                putEncode1Result(null);
            } else {
                byte[] baseBytes = getBaseBytes();
                byte[] valueBytes = toBytes(valueToEncode);
                int valueLen = valueBytes.length;
                int baseLen = baseBytes.length;

                int prefixIdx = 0;
                int minLen = Math.min(valueLen, baseLen);
                while (prefixIdx < minLen && baseBytes[prefixIdx] == valueBytes[prefixIdx]) {
                    prefixIdx++;
                }
                int suffixIdx = 0;
                if (prefixIdx < minLen) {
                    // Trailing bytes are compared from each end inward, up to the shorter length.
                    while (suffixIdx < minLen && baseBytes[baseLen - 1 - suffixIdx] == valueBytes[valueLen - 1 - suffixIdx]) {
                        suffixIdx++;
                    }
                }

                // The dictionary is updated only for a present value; an absent one leaves the
                // entry unchanged, as decode does.
                dictionary.getCurrentEntry().setValue(valueToEncode);
                // Ties go to the append form.
                if (prefixIdx >= suffixIdx) {
                    // Append form: drop baseLen - prefixIdx bytes from the end and add the rest of
                    // the value.
                    putEncode1Result(baseLen - prefixIdx);
                    putEncode1Result(Arrays.copyOfRange(valueBytes, prefixIdx, valueLen));
                } else {
                    // Prepend form: drop baseLen - suffixIdx bytes from the front, offset by one
                    // so that -1 removes nothing, and put the differing head of the value in
                    // front.
                    putEncode1Result(-(baseLen - suffixIdx) - 1);
                    putEncode1Result(Arrays.copyOf(valueBytes, valueLen - suffixIdx));
                }
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPos, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            Integer delta = (Integer) takeEncode1Result();
            try {
                // Optional fields use the nullable integer form, so a null length can mark
                // absence; only a non-null length is followed by bytes.
                if (optional) {
                    out.writeInt32Null(delta);
                } else {
                    out.writeInt32(delta);
                }
                if (delta != null) {
                    out.writeByteVector((byte[]) takeEncode1Result());
                }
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
     * Delta operator with optional presence. The delta is counted in UTF-8 bytes.
     */
    class StringUnicodeFieldDeltaOpOInstruction extends BytesFieldDeltaOpInstruction {

        /**
         * The initial value is turned into UTF-8 bytes up front; without one the base is empty.
         * The last argument marks the field optional.
         */
        StringUnicodeFieldDeltaOpOInstruction(FieldAccessor<?,?> fieldAccessor, TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValue() != null ? op.getInitialValue().getBytes(UTF8) : null, dictionary, true);
        }

        @Override
        protected byte[] toBytes(Object value) {
            return ((String) value).getBytes(UTF8);
        }

        @Override
        protected Object fromBytes(byte[] bytes) {
            return new String(bytes, UTF8);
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
                // Mandatory unicode string with no operator, read every time.
                setFieldInCurrentObject(in.readStringUnicode());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            // Queued as the String from the field; encode2 writes it with the unicode writer.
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
                // Nullable unicode read: null means absent.
                setFieldInCurrentObject(in.readStringUnicodeNull());
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            // Null is queued too, so encode2 always takes exactly one entry.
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

        /**
         * Dictionary whose entry holds the previous value as a String; it is re-encoded as UTF-8
         * for each comparison.
         */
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

        @Override
        public void decode(BitSet pmap, IntPosition pmapPos, FastInputStream in) throws FastCodecException {
            if (pmap.get(pmapPos.getAndIncr())) {
                byte[] valueBytes;
                try {
                    valueBytes = in.readByteVector();
                } catch (IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                String base = (String)dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }

                // Lengths are in UTF-8 bytes. The tail overwrites the last bytes of the base, and
                // the joined bytes are decoded into a String once.
                byte[] baseBytes = base.getBytes(UTF8);
                int baseLen = baseBytes.length;
                int tailLen = valueBytes.length;

                String value;
                if (tailLen >= baseLen) {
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
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                Object value = dictionaryEntry.getValue();
                if (value == null) {
                    // An undefined entry gives the base value, which the encoder leaves out. An
                    // entry that holds null fails.
                    if (!dictionaryEntry.isDefined()) {
                        value = defaultBaseValue;
                    } else {
                        throw new DictionaryValueException("Previous value is empty", debugField, dictionary, "");
                    }
                }
                setFieldInCurrentObject(value);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            // The mandatory getter refuses null, so the string below always exists.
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

            // The comparison is in bytes, so a value with fewer characters is accepted as long as
            // its UTF-8 form is not shorter than the base's.
            if (valueLen < baseLen) {
                throw new FastCodecException("String unicode byte array length cannot decrease with tail operator", debugField);
            }

            // A longer value cannot be a tail of the base, so it is sent whole: its bit is set,
            // and its full bytes are queued below.
            if (valueLen > baseLen) {
                pmap.set(pmapPos.getAndIncr());
            } else {
                int idx = 0;
                while (idx < valueLen && baseBytes[idx] == valueBytes[idx]) {
                    idx++;
                }
                // All bytes match: the bit stays clear and the dictionary is left unchanged, which
                // decode matches by repeating the stored value.
                if (idx == valueLen) {
                    pmapPos.incr();
                    // Nothing is queued, but encode2 still expects a size entry
                    encode1ResultSize = 0;
                    encode1ResultSizes.add(encode1ResultSize);
                    return;
                } else {
                    pmap.set(pmapPos.getAndIncr());
                    // Only the bytes from the first difference onward are sent; decode keeps the
                    // base bytes in front of them.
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

            // A set bit means encode1 queued bytes for this call; a clear bit takes nothing.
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

        @Override
        public int getPMapBitsRequired() {
            return 1;
        }

    }

    /**
     * Tail operator with optional presence.
     */
    class StringAsciiFieldTailOpOInstruction extends Instruction {

        /**
         * Base used while the dictionary holds no value: the ASCII initial value, or an empty
         * string.
         */
        private final String defaultBaseValue;
        private final FastCodec.Dictionary dictionary;

        StringAsciiFieldTailOpOInstruction(FieldAccessor<?,?> fieldAccessor, TemplateFieldOperator.Tail op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor);

            this.dictionary = dictionary;

            String value;
            try {
                value = op.getInitialValueAsStringAscii();
            } catch (CharacterCodingException ex) {
                throw new Error("TemplateFieldOperator initial value should already have been validated as ASCII string", ex);
            }
            if (value != null) {
                this.defaultBaseValue = value;
            } else {
                this.defaultBaseValue = "";
            }
        }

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

                // A set bit with a null in the stream makes the field absent and stores null, so a
                // later clear bit repeats the null.
                if (value == null) {
                    dictionaryEntry.setValue(null);
                    setFieldInCurrentObject(null);
                } else {
                    String base = (String)dictionaryEntry.getValue();
                    if (base == null) {
                        base = defaultBaseValue;
                    }

                    int baseLen = base.length();
                    int tailLen = value.length();
                    // Same overwrite rule as the mandatory ASCII tail: a tail shorter than the
                    // base replaces only its last characters.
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
                // An undefined entry gives the base value, which the encoder leaves out. A defined
                // null gives a null field.
                Object value = dictionaryEntry.isDefined() ? dictionaryEntry.getValue() : defaultBaseValue;
                // The decoded value is stored even when the bit was clear, so an undefined entry
                // becomes defined with the base value.
                dictionaryEntry.setValue(value);
                setFieldInCurrentObject(value);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPos) throws FastCodecException {
            encode1ResultSize = InstructionContext.this.encode1Result.size();
            String stringToEncodeNull = (String)getFieldFromCurrentObjectNull();

            DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
            if (stringToEncodeNull == null) {
                // A null after a stored null costs only a clear bit; otherwise the null is sent
                // with a set bit and stored, so decode can tell it from a repeat.
                if (dictionaryEntry.isDefined() && dictionaryEntry.getValue() == null) {
                    pmapPos.incr();
                } else {
                    pmap.set(pmapPos.getAndIncr());
                    dictionaryEntry.setValue(null);
                    putEncode1Result(null);
                }
            } else {
                String base = (String)dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }

                int baseLen = base.length();
                int valueLen = stringToEncodeNull.length();

                // A shorter value cannot come out of the tail rule, so it is refused.
                if (valueLen < baseLen) {
                    throw new FastCodecException("String length cannot decrease with tail operator", debugField);
                }

                // After a null the whole value is sent, as a clear bit would repeat the null.
                if (valueLen > baseLen || dictionaryEntry.isDefined() && dictionaryEntry.getValue() == null) {
                    pmap.set(pmapPos.getAndIncr());
                    dictionaryEntry.setValue(stringToEncodeNull);
                    putEncode1Result(stringToEncodeNull);
                } else {
                    // Equal lengths with no stored null: look for the first differing character
                    // and send the rest, or keep the bit clear when nothing differs.
                    int idx = 0;
                    while (idx < valueLen && base.charAt(idx) == stringToEncodeNull.charAt(idx)) {
                        idx++;
                    }
                    if (idx == valueLen) {
                        pmapPos.incr();
                    } else {
                        pmap.set(pmapPos.getAndIncr());
                        dictionaryEntry.setValue(stringToEncodeNull);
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
                    // The queued entry may be null, written as the nullable null form.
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

        /**
         * Tail operator for an optional unicode string, on UTF-8 bytes. A set bit carries a
         * nullable byte vector, where null makes the field absent and stores null; a clear bit
         * repeats the stored value or gives the base while the entry is undefined.
         */
        class StringUnicodeFieldTailOpOInstruction extends Instruction {
            private final FastCodec.Dictionary dictionary;
            private final String defaultBaseValue;

            StringUnicodeFieldTailOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Tail op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor);
                this.dictionary = dictionary;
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
                    // A null in the stream stores null, so a later clear bit repeats the absence.
                    if (valueBytes == null) {
                        dictionaryEntry.setValue(null);
                        setFieldInCurrentObject(null);
                        return;
                    }
                    String base = (String) dictionaryEntry.getValue();
                    if (base == null) {
                        base = defaultBaseValue;
                    }
                    // The base is compared in UTF-8 bytes, as encode1 does.
                    byte[] baseBytes = base.getBytes(UTF8);
                    final int baseLen = baseBytes.length;
                    final int tailLen = valueBytes.length;
                    final String value;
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
                    // An absent bit repeats the stored value, which may be null, or gives the base
                    // value, which the encoder leaves out, while the entry is undefined.
                    Object value = dictionaryEntry.isDefined() ? dictionaryEntry.getValue() : defaultBaseValue;
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                }
            }

            @Override
            public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
                encode1ResultSize = encode1Result.size();
                String stringToEncodeNull = (String) getFieldFromCurrentObjectNull();
                DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                if (stringToEncodeNull == null) {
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
                    putEncode1Result(null);
                    encode1ResultSize = encode1Result.size() - encode1ResultSize;
                    encode1ResultSizes.add(encode1ResultSize);
                    return;
                }
                // The value and the base are compared as UTF-8 bytes from here on.
                byte[] valueBytes = stringToEncodeNull.getBytes(UTF8);
                String base = (String) dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }
                byte[] baseBytes = base.getBytes(UTF8);
                final int baseLen = baseBytes.length;
                final int valueLen = valueBytes.length;
                if (valueLen < baseLen) {
                    throw new FastCodecException("String unicode byte array length cannot decrease with tail operator", debugField);
                }
                // Any tail at least as long as the base replaces the whole value on decode, so a
                // longer value is sent complete, and so is any value after a null, as a clear bit
                // would repeat the null.
                if (valueLen > baseLen || dictionaryEntry.isDefined() && dictionaryEntry.getValue() == null) {
                    pmap.set(pmapPosition.getAndIncr());
                    putEncode1Result(valueBytes);
                } else {
                    int idx = 0;
                    // Scan for the first differing byte. A difference sends the tail from that
                    // byte with a set bit; a full match leaves the bit clear and queues nothing.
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
                // Stored on every non-null path, including the clear-bit path, where it equals the
                // value decode will store.
                dictionaryEntry.setValue(stringToEncodeNull);
                encode1ResultSize = encode1Result.size() - encode1ResultSize;
                encode1ResultSizes.add(encode1ResultSize);
            }

            @Override
            public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
                encode2ResultSize = encode1Result.size();
                if (pmap.get(pmapPosition.getAndIncr())) {
                    try {
                        // A set bit always has one entry queued, possibly null, which is written
                        // with the nullable byte-vector writer.
                        out.writeByteVectorNull((byte[]) takeEncode1Result());
                    } catch (IOException ex) {
                        throw new FastCodecException("Write value failed", debugField, ex);
                    }
                }
                encode2ResultSize -= encode1Result.size();
                encode1ResultSize = encode1ResultSizes.removeFirst();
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
        /**
         * Mandatory byte-vector delta. The value is its own byte form, so both conversions return
         * their argument unchanged.
         */
        class ByteVectorFieldDeltaOpMInstruction extends BytesFieldDeltaOpInstruction {
            ByteVectorFieldDeltaOpMInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Delta op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor, op.getInitialValueAsByteVector(), dictionary, false);
            }
            @Override
            protected byte[] toBytes(Object value) {
                return (byte[]) value;
            }
            @Override
            protected Object fromBytes(byte[] bytes) {
                return bytes;
            }
        }

        /**
         * Optional byte-vector delta: same conversions, with the nullable subtraction length
         * marking absence.
         */
        class ByteVectorFieldDeltaOpOInstruction extends BytesFieldDeltaOpInstruction {
            ByteVectorFieldDeltaOpOInstruction(final FieldAccessor<?, ?> fieldAccessor, final TemplateFieldOperator.Delta op, final FastCodec.Dictionary dictionary) {
                super(fieldAccessor, op.getInitialValueAsByteVector(), dictionary, true);
            }
            @Override
            protected byte[] toBytes(Object value) {
                return (byte[]) value;
            }
            @Override
            protected Object fromBytes(byte[] bytes) {
                return bytes;
            }
        }

        class ByteVectorFieldNoOpMInstruction extends Instruction {

            ByteVectorFieldNoOpMInstruction (final FieldAccessor<?, ?> fieldAccessor) {
                super(fieldAccessor);
            }


            @Override
            public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
                try {
                    // Mandatory byte vector with no operator, always in the stream.
                    setFieldInCurrentObject(in.readByteVector());
                } catch (final IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
            }

            @Override
            public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
				encode1ResultSize = encode1Result.size();
                // The array is queued as returned by the getter, which refuses null.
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

        class ByteVectorFieldNoOpOInstruction extends Instruction {

            ByteVectorFieldNoOpOInstruction (final FieldAccessor<?, ?> fieldAccessor) {
                super(fieldAccessor);
            }

            @Override
            public void decode(final BitSet pmap, final IntPosition pmapPosition, final FastInputStream in) throws FastCodecException {
                try {
                    // Nullable byte vector: null means absent.
                    setFieldInCurrentObject(in.readByteVectorNull());
                } catch (final IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
            }

            @Override
            public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
				encode1ResultSize = encode1Result.size();
                // Null is queued too, so one entry is taken in encode2 in every case.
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
         * Tail operator for a mandatory byte vector. A set bit sends bytes that overwrite the end
         * of the previous value; a clear bit repeats it, or the initial value while the entry is
         * undefined.
         */
        class ByteVectorFieldTailOpMInstruction extends Instruction {
            private final FastCodec.Dictionary dictionary;
            /**
             * Base used while the dictionary holds nothing: the initial bytes, or an empty array.
             */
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
                    final int baseLen = base.length;
                    final int tailLen = value.length;
                    // a tail at least as long as the base replaces the whole value
                    if (tailLen < baseLen) {
                        // Example: base {1,2,3,4} with tail {8,9} gives {1,2,8,9}.
                        byte[] buf = new byte[baseLen];
                        System.arraycopy(base, 0, buf, 0, baseLen - tailLen);
                        System.arraycopy(value, 0, buf, baseLen - tailLen, tailLen);
                        value = buf;
                    }
                    dictionaryEntry.setValue(value);
                    setFieldInCurrentObject(value);
                } else {
                    final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                    // Only a stored null on a defined entry fails; an undefined entry gives the
                    // base.
                    Object value = dictionaryEntry.getValue();
                    // With the bit clear, a mandatory field repeats a stored non-null value, or the
                    // base value while the entry is undefined. An entry holding null fails.
                    if (value == null) {
                        if (!dictionaryEntry.isDefined()) {
                            value = defaultBaseValue;
                        } else {
                            throw new DictionaryValueException("Previous value is empty", debugField, dictionary, new byte[0]);
                        }
                    }
                    setFieldInCurrentObject(value);
                }
            }

            @Override
            public void encode1(final BitSet pmap, final IntPosition pmapPosition) throws FastCodecException {
                encode1ResultSize = encode1Result.size();
                byte[] bytesToEncode = (byte[]) getFieldFromCurrentObject();
                final DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
                byte[] base = (byte[]) dictionaryEntry.getValue();
                if (base == null) {
                    base = defaultBaseValue;
                }
                final int baseLen = base.length;
                final int valueLen = bytesToEncode.length;
                // A shorter value cannot be produced by overwriting the end of the base, so it is
                // refused.
                if (valueLen < baseLen)
                    throw new FastCodecException("Byte array length cannot decrease with tail operator", debugField);

                if (valueLen > baseLen) {
                    // no useful bytes can be found as the value is larger
                    pmap.set(pmapPosition.getAndIncr());
                    dictionaryEntry.setValue(bytesToEncode);
                    putEncode1Result(bytesToEncode);
                } else {
                    int idx;
                    // Finds the first index where the value differs from the base; the loop body
                    // is empty.
                    for (idx = 0; (idx < valueLen) && (base[idx] == bytesToEncode[idx]); idx++);
                    if (idx == valueLen) {
                        // value is fully inherited from previous
                        pmapPosition.incr();
                    } else {
                        // value different from previous, pump pmap
                        pmap.set(pmapPosition.getAndIncr());
                        // The tail from the first difference is sent; for base {1,2,3,4} and value
                        // {1,2,7,4} that is {7,4}.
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
                // A clear bit means the value equaled the base and nothing was queued.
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
         * Tail operator for an optional byte vector. A set bit carries a nullable vector, and a
         * null stores null so that a clear bit can repeat the absence.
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
                    // An explicit null in the stream makes the field absent and records null in
                    // the dictionary.
                    if (value == null) {
                        dictionaryEntry.setValue(null);
                        setFieldInCurrentObject(null);
                        return;
                    }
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
                    // A defined null is a valid previous value for an optional field. An undefined
                    // entry gives the base value, which the encoder leaves out.
                    Object value = dictionaryEntry.isDefined() ? dictionaryEntry.getValue() : defaultBaseValue;
                    // Storing the chosen value defines the entry even when it was undefined, so
                    // the encoder's next base matches.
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
                if (valueLen < baseLen)
                    throw new FastCodecException("Byte array length cannot decrease with tail operator", debugField);

                // A longer value cannot be a tail, and after a stored null the whole value must be
                // sent, since a clear bit would repeat the null.
                if (valueLen > baseLen || dictionaryEntry.isDefined() && dictionaryEntry.getValue() == null) {
                    // no useful bytes can be found as the value is larger, or follows a null that
                    // a clear bit would repeat
                    pmap.set(pmapPosition.getAndIncr());
                    dictionaryEntry.setValue(bytesToEncodeNull);
                    putEncode1Result(bytesToEncodeNull);
                } else {
                    int idx;
                    // Finds the first differing byte; reaching the end means the value equals the
                    // base.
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
                if (pmap.get(pmapPosition.getAndIncr())) {
                    try {
                        // The queued entry may be null, written as the nullable null form.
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

    /**
     * Mandatory group without its own pmap bit: its fields share the enclosing pmap and position.
     * With a factory the fields go into a new child object stored in this field; without one they
     * act on the enclosing object.
     */
    class GroupFieldMInstruction extends Instruction {
        private final ObjectFactory<?> factory;
        private final FastAppType fastAppType;
        /**
         * Child instructions in template order; decode, encode1 and encode2 all walk them in this
         * same order.
         */
        private final Instruction[] fields;

        GroupFieldMInstruction(FieldAccessor<?, ?> fieldAccessor, ObjectFactory<?> factory, FastAppType fastAppType, List<Instruction> fields) {
            super(fieldAccessor);
            this.factory = factory;
            this.fastAppType = fastAppType;
            this.fields = fields.toArray(new Instruction[fields.size()]);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }
            if (factory != null) {
                // A fresh object becomes the target of the child fields until it is popped.
                pushCurrentObject(factory.newInstance());
            }
            for (Instruction fieldInstr : fields) {
                fieldInstr.decode(pmap, pmapPosition, in);
            }
            if (factory != null) {
                // The child is popped before the set, so the set lands on the parent, which is
                // then on top of the stack.
                setFieldInCurrentObject(popCurrentObject());
            }
            if (fastAppType != null) {
                popCurrentFastAppType();
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }
            if (factory != null) {
                // The group's own field value becomes the object its fields read from.
                pushCurrentObject(getFieldFromCurrentObject());
            }
            for (Instruction fieldInstr : fields) {
                fieldInstr.encode1(pmap, pmapPosition);
            }
            if (factory != null) {
                popCurrentObject();
            }
            if (fastAppType != null) {
                popCurrentFastAppType();
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            // No pushes here: encode2 works only from pmap bits and queued values, not from
            // objects.
            for (Instruction fieldInstr : fields) {
                fieldInstr.encode2(pmap, pmapPosition, out);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException(
                        "Not all results from encode1 were consumed by encode2; " +
                        "encode1ResultSize=" + encode1ResultSize +
                        " encode2ResultSize=" + encode2ResultSize +
                        " encode1Result=" + encode1Result
                );
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Optional group with one pmap bit for presence. Its fields use the same enclosing pmap, right
     * after that bit, when the group is present.
     */
    class GroupFieldOInstruction extends Instruction {
        private final ObjectFactory<?> factory;
        private final FastAppType fastAppType;
        private final Instruction[] fields;

        GroupFieldOInstruction(FieldAccessor<?, ?> fieldAccessor, ObjectFactory<?> factory, FastAppType fastAppType, List<Instruction> fields) {
            super(fieldAccessor);
            this.factory = factory;
            this.fastAppType = fastAppType;
            this.fields = fields.toArray(new Instruction[fields.size()]);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            // A set bit decodes the whole group; its fields' bits follow in the same pmap.
            if (pmap.get(pmapPosition.getAndIncr())) {
                if (fastAppType != null) {
                    pushCurrentFastAppType(fastAppType);
                }
                if (factory != null) {
                    pushCurrentObject(factory.newInstance());
                }
                for (Instruction fieldInstr : fields) {
                    fieldInstr.decode(pmap, pmapPosition, in);
                }
                if (factory != null) {
                    setFieldInCurrentObject(popCurrentObject());
                }
                if (fastAppType != null) {
                    popCurrentFastAppType();
                }
            } else {
                // An absent group stores null and takes none of its children's bits.
                setFieldInCurrentObject(null);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // Presence is known only from the group's own object, so without a factory the group
            // cannot be encoded.
            if (factory != null) {
                Object valueToEncodeNull = getFieldFromCurrentObjectNull();
                if (valueToEncodeNull != null) {
                    pmap.set(pmapPosition.getAndIncr());
                    if (fastAppType != null) {
                        pushCurrentFastAppType(fastAppType);
                    }
                    if (factory != null) {
                        pushCurrentObject(valueToEncodeNull);
                    }
                    for (Instruction fieldInstr : fields) {
                        fieldInstr.encode1(pmap, pmapPosition);
                    }
                    if (factory != null) {
                        popCurrentObject();
                    }
                    if (fastAppType != null) {
                        popCurrentFastAppType();
                    }
                } else {
                    // An absent group skips its bit and runs no child encode1, so nothing is
                    // queued for it.
                    pmapPosition.incr();
                }
            } else {
                throw new FastCodecException("Cannot encode flattened optional group (cannot determine if group is present)", debugField);
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            // A clear bit means encode1 ran none of the children, so none may run here.
            if (pmap.get(pmapPosition.getAndIncr())) {
                for (Instruction fieldInstr : fields) {
                    fieldInstr.encode2(pmap, pmapPosition, out);
                }
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException(
                        "Not all results from encode1 were consumed by encode2; " +
                        "encode1ResultSize=" + encode1ResultSize +
                        " encode2ResultSize=" + encode2ResultSize +
                        " encode1Result=" + encode1Result
                );
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 1;
        }
    }

    /**
     * Mandatory group with its own presence map in the stream. Its fields read bits from that map
     * starting at position 0, and the enclosing pmap position is not moved.
     */
    class GroupFieldPmapMInstruction extends Instruction {
        private final ObjectFactory<?> factory;
        private final FastAppType fastAppType;
        private final Instruction[] fields;

        GroupFieldPmapMInstruction(
                FieldAccessor<?, ?> fieldAccessor, ObjectFactory<?> factory, FastAppType fastAppType, List<Instruction> fields
        ) {
            super(fieldAccessor);
            this.factory = factory;
            this.fastAppType = fastAppType;
            this.fields = fields.toArray(new Instruction[fields.size()]);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }
            if (factory != null) {
                pushCurrentObject(factory.newInstance());
            }
            BitSet curPmap;
            try {
                // The group's map comes before its fields in the stream.
                curPmap = in.readPresenceMap();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            // A fresh position starts at bit 0 of the group's own map.
            IntPosition curPmapPosition = new IntPosition(0);
            for (Instruction fieldInstr : fields) {
                fieldInstr.decode(curPmap, curPmapPosition, in);
            }
            if (factory != null) {
                setFieldInCurrentObject(popCurrentObject());
            }
            if (fastAppType != null) {
                popCurrentFastAppType();
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }
            if (factory != null) {
                pushCurrentObject(getFieldFromCurrentObject());
            }
            BitSet curPmap = new BitSet();
            IntPosition curPmapPosition = new IntPosition(0);
            // The new map is queued before the fields run. The queue holds a reference, so the
            // children fill this same BitSet during the loop, and encode2 finds it complete as the
            // group's first entry.
            putEncode1Result(curPmap);
            for (Instruction fieldInstr : fields) {
                fieldInstr.encode1(curPmap, curPmapPosition);
            }
            if (factory != null) {
                popCurrentObject();
            }
            if (fastAppType != null) {
                popCurrentFastAppType();
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            BitSet curPmap = (BitSet) takeEncode1Result();
            try {
                // The map is written before the fields; this is why encoding takes two passes.
                out.writePresenceMap(curPmap);
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            // A fresh position walks the map that the children filled in encode1.
            IntPosition curPmapPosition = new IntPosition(0);
            for (Instruction fieldInstr : fields) {
                fieldInstr.encode2(curPmap, curPmapPosition, out);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException(
                        "Not all results from encode1 were consumed by encode2; " +
                        "encode1ResultSize=" + encode1ResultSize +
                        " encode2ResultSize=" + encode2ResultSize +
                        " encode1Result=" + encode1Result
                );
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Optional group with its own presence map. Its presence bit sits in the enclosing map, and
     * the group's own map is only in the stream when the group is present.
     */
    class GroupFieldPmapOInstruction extends Instruction {
        private final ObjectFactory<?> factory;
        private final FastAppType fastAppType;
        private final Instruction[] fields;

        GroupFieldPmapOInstruction(FieldAccessor<?, ?> fieldAccessor, ObjectFactory<?> factory, FastAppType fastAppType, List<Instruction> fields) {
            super(fieldAccessor);
            this.factory = factory;
            this.fastAppType = fastAppType;
            this.fields = fields.toArray(new Instruction[fields.size()]);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            // The presence bit comes from the enclosing map; the group's own map is read only
            // after a set bit.
            if (pmap.get(pmapPosition.getAndIncr())) {
                if (fastAppType != null) {
                    pushCurrentFastAppType(fastAppType);
                }
                if (factory != null) {
                    pushCurrentObject(factory.newInstance());
                }
                BitSet curPmap;
                try {
                    curPmap = in.readPresenceMap();
                } catch (IOException ex) {
                    throw new FastCodecException("Read value failed", debugField, ex);
                }
                IntPosition curPmapPosition = new IntPosition(0);
                for (Instruction fieldInstr : fields) {
                    fieldInstr.decode(curPmap, curPmapPosition, in);
                }
                if (factory != null) {
                    setFieldInCurrentObject(popCurrentObject());
                }
                if (fastAppType != null) {
                    popCurrentFastAppType();
                }
            } else {
                setFieldInCurrentObject(null);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            if (factory != null) {
                Object valueToEncodeNull = getFieldFromCurrentObjectNull();
                if (valueToEncodeNull != null) {
                    pmap.set(pmapPosition.getAndIncr());
                    if (fastAppType != null) {
                        pushCurrentFastAppType(fastAppType);
                    }
                    if (factory != null) {
                        pushCurrentObject(valueToEncodeNull);
                    }
                    BitSet curPmap = new BitSet();
                    IntPosition curPmapPosition = new IntPosition(0);
                    // Queued before the children, as in the mandatory form, so encode2 takes the
                    // completed map first.
                    putEncode1Result(curPmap);
                    for (Instruction fieldInstr : fields) {
                        fieldInstr.encode1(curPmap, curPmapPosition);
                    }
                    if (factory != null) {
                        popCurrentObject();
                    }
                    if (fastAppType != null) {
                        popCurrentFastAppType();
                    }
                } else {
                    // An absent group queues nothing and leaves its own map out.
                    pmapPosition.incr();
                }
            } else {
                throw new FastCodecException("Cannot encode flattened optional group (cannot determine if group is present)", debugField);
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            if (pmap.get(pmapPosition.getAndIncr())) {
                // Only a present group has a queued map to write.
                BitSet curPmap = (BitSet) takeEncode1Result();
                try {
                    out.writePresenceMap(curPmap);
                } catch (IOException ex) {
                    throw new FastCodecException("Write value failed", debugField, ex);
                }
                IntPosition curPmapPosition = new IntPosition(0);
                for (Instruction fieldInstr : fields) {
                    fieldInstr.encode2(curPmap, curPmapPosition, out);
                }
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException(
                        "Not all results from encode1 were consumed by encode2; " +
                        "encode1ResultSize=" + encode1ResultSize +
                        " encode2ResultSize=" + encode2ResultSize +
                        " encode1Result=" + encode1Result
                );
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 1;
        }
    }

    /**
     * Nested message whose template is chosen by the stream; decoding it and encoding it are
     * handed to the owning codec.
     */
    class GroupTemplateRefDynamicMInstruction extends Instruction {
        GroupTemplateRefDynamicMInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            setFieldInCurrentObject(templateDecode(in));
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            Object valueToEncode = getFieldFromCurrentObject();
            // Queued as is; the nested message is only encoded in encode2, through templateEncode.
            putEncode1Result(valueToEncode);
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            templateEncode(takeEncode1Result(), out);
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException(
                        "Not all results from encode1 were consumed by encode2; " +
                        "encode1ResultSize=" + encode1ResultSize +
                        " encode2ResultSize=" + encode2ResultSize +
                        " encode1Result=" + encode1Result
                );
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Optional nested message with one pmap bit for presence.
     */
    class GroupTemplateRefDynamicOInstruction extends Instruction {
        GroupTemplateRefDynamicOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            // Set bit: a nested message follows; clear bit: the field is absent.
            if (pmap.get(pmapPosition.getAndIncr())) {
                setFieldInCurrentObject(templateDecode(in));
            } else {
                setFieldInCurrentObject(null);
            }
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            Object valueToEncodeNull = getFieldFromCurrentObjectNull();
            if (valueToEncodeNull != null) {
                pmap.set(pmapPosition.getAndIncr());
                // Only a present value is queued, so encode2 takes an entry only after a set bit.
                putEncode1Result(valueToEncodeNull);
            } else {
                pmapPosition.incr();
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            if (pmap.get(pmapPosition.getAndIncr())) {
                templateEncode(takeEncode1Result(), out);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException(
                        "Not all results from encode1 were consumed by encode2; " +
                        "encode1ResultSize=" + encode1ResultSize +
                        " encode2ResultSize=" + encode2ResultSize +
                        " encode1Result=" + encode1Result
                );
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 1;
        }
    }

    /**
     * Mandatory sequence: a length instruction, followed by that many elements decoded by one
     * shared element instruction and collected into a list.
     */
    class SequenceFieldMInstruction extends Instruction {
        private final FastAppType fastAppType;
        /**
         * Length instruction; its value passes through its own accessor with null as the object.
         */
        private final Instruction lengthInstr;
        /**
         * Shared element instruction, run once per element and read back through its own accessor.
         */
        private final Instruction elemInstr;

        SequenceFieldMInstruction(FieldAccessor<?, ?> fieldAccessor, FastAppType fastAppType, Instruction lengthInstr, Instruction elemInstr) {
            super(fieldAccessor);
            // An element instruction is required; the length instruction is not checked here.
            if (elemInstr == null) {
                throw new NullPointerException("Missing element instruction");
            }
            this.fastAppType = fastAppType;
            this.lengthInstr = lengthInstr;
            this.elemInstr = elemInstr;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }
            lengthInstr.decode(pmap, pmapPosition, in);
            // Read back through the length instruction's own accessor.
            int length = (Integer) lengthInstr.fieldAccessor.getField(null);
            // Negative lengths and lengths above the codec's limit are rejected before the list is
            // sized with them.
            if (length < 0 || length > fastCodec.getMaxSequenceLength()) {
                throw new FastCodecException("Secuence length (" + length + ") > sanity check limit (" + fastCodec.getMaxSequenceLength() + ")", debugField);
            }
            List<Object> list = new ArrayList<>(length);
            for (int i = length; i > 0; i--) {
                // Elements get a null pmap and a null position, so element instructions must be
                // ones that take no pmap bits at this level. Each element's value is read from the
                // element accessor right after it is decoded.
                elemInstr.decode(null, null, in);
                list.add(elemInstr.fieldAccessor.getField(null));
            }
            if (fastAppType != null) {
                popCurrentFastAppType();
            }
            setFieldInCurrentObject(list);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }
            List<?> listToEncode = (List<?>) getFieldFromCurrentObject();
            int length = listToEncode.size();
            Iterator<?> listToEncodeItr = listToEncode.iterator();
            // The length is queued first, ahead of the length instruction's own entries, so
            // encode2 can take it before anything else and know how many elements follow.
            putEncode1Result(length);
            lengthInstr.fieldAccessor.setField(null, length);
            lengthInstr.encode1(pmap, pmapPosition);
            for (int i = 0; i < length; i++) {
                // Each element is placed in the element accessor and encoded with no pmap. The
                // element instruction's size deque gets one entry per element.
                elemInstr.fieldAccessor.setField(null, listToEncodeItr.next());
                elemInstr.encode1(null, null);
            }
            if (fastAppType != null) {
                popCurrentFastAppType();
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            // Taking the count first keeps the queue order: this entry, then the length
            // instruction's entries, then the elements' entries.
            int length = (Integer) takeEncode1Result();
            lengthInstr.encode2(pmap, pmapPosition, out);
            for (int i = length; i > 0; i--) {
                elemInstr.encode2(null, null, out);
            }
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException(
                        "Not all results from encode1 were consumed by encode2; " +
                        "encode1ResultSize=" + encode1ResultSize +
                        " encode2ResultSize=" + encode2ResultSize +
                        " encode1Result=" + encode1Result
                );
            }
        }

        @Override
        public int getPMapBitsRequired() {
            // Only the length takes bits from the enclosing pmap.
            return lengthInstr.getPMapBitsRequired();
        }
    }

    /**
     * Creates a new instruction which writes/read a sequence, an int value for the length, and then all values in the sequence
     * to/from the stream and stores all values in a list.
     *
     * @param fieldAccessor Accessor to the field.
     * @param fastAppType Instructions in the sequence should use this FAST application type on the stream.
     * @param elemInstr The instruction to create the element in the succession.
     */
    class SequenceFieldOInstruction extends Instruction {

        /**
         * Application type pushed around the length and elements, or none when null.
         */
        private final FastAppType fastAppType;
        private final Instruction lengthInstr;
        private final Instruction elemInstr;

        SequenceFieldOInstruction(FieldAccessor<?, ?> fieldAccessor, FastAppType fastAppType, Instruction lengthInstr, Instruction elemInstr) {
            super(fieldAccessor);

            if (elemInstr == null) {
                throw new NullPointerException("Missing element instruction");
            }

            this.fastAppType = fastAppType;
            this.lengthInstr = lengthInstr;
            this.elemInstr = elemInstr;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }                        
            lengthInstr.decode(pmap, pmapPosition, in);
            Integer lengthObj = (Integer) (lengthInstr.fieldAccessor.getField(null));
            // A null length means the sequence is absent.
            if (lengthObj != null) {
                int length = lengthObj;
                // Same limit check as the mandatory form, applied only to a present length.
                if (length < 0 || length > fastCodec.getMaxSequenceLength()) {
                    throw new FastCodecException("Secuence length (" + length + ") > sanity check limit (" + fastCodec.getMaxSequenceLength() + ")", debugField);
                }
                List<Object> list = new ArrayList<>(length);
                for (int i = length; i > 0; i--) {
                    elemInstr.decode(null, null, in);
                    Object obj = elemInstr.fieldAccessor.getField(null);
                    list.add(obj);
                }
                setFieldInCurrentObject(list);                                
            } else {
                setFieldInCurrentObject(null);
            }
                                    
            if (fastAppType != null) {
                popCurrentFastAppType();
            }

        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }                        
            List<?> listToEncodeNull = (List<?>) getFieldFromCurrentObjectNull();            
            if (listToEncodeNull != null) {
                int length = listToEncodeNull.size();
                Iterator<?> listToEncodeNullItr = listToEncodeNull.iterator();
                putEncode1Result(length);
                lengthInstr.fieldAccessor.setField(null, length);
                lengthInstr.encode1(pmap, pmapPosition);
                for (int i = 0; i < length; i++) {
                    elemInstr.fieldAccessor.setField(null, listToEncodeNullItr.next());
                    elemInstr.encode1(null, null);
                }
            } else {
                // A null placeholder keeps the same first-entry layout for encode2, and the length
                // instruction then encodes a null length.
                putEncode1Result(null);                
                lengthInstr.fieldAccessor.setField(null, null);                
                lengthInstr.encode1(pmap, pmapPosition);
            }
            
            if (fastAppType != null) {
                popCurrentFastAppType();
            }            
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);            
        }                

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            // A null count was queued for an absent list, so no elements follow it.
            Integer lengthObj = (Integer) takeEncode1Result();
            lengthInstr.encode2(pmap, pmapPosition, out);
            if (lengthObj != null) {
                int length = lengthObj;
                for (int i = length; i > 0; i--) {
                    elemInstr.encode2(null, null, out);
                }
            }

            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize="  + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return lengthInstr.getPMapBitsRequired();
        }
    }    

    /**
     * From the start of the stream decodes a presence map and then a sequence according to the nested instructions.
     */
    class PmapWrapperInstruction extends Instruction {

        /**
         * Wrapped instruction, run against a presence map of its own; the outer pmap and position
         * are ignored.
         */
        private final Instruction instruction;        

        PmapWrapperInstruction(Instruction instruction) {
            // Shares the wrapped instruction's accessor, so both write the same field.
            super(instruction.fieldAccessor);
            this.instruction = instruction;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            BitSet curPmap;
            try {
                // The map is read from the stream before the wrapped instruction's fields.
                curPmap = in.readPresenceMap();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            IntPosition curPmapPosition = new IntPosition(0);
            instruction.decode(curPmap, curPmapPosition, in);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            BitSet curPmap = new BitSet();
            IntPosition curPmapPosition = new IntPosition(0);
            // Queued by reference before the wrapped encode1 fills it, as in the pmap groups.
            putEncode1Result(curPmap);
            instruction.encode1(curPmap, curPmapPosition);

            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            BitSet curPmap = (BitSet) takeEncode1Result();            
            try {
                // The completed map goes out first, then the wrapped instruction's values.
                out.writePresenceMap(curPmap);
            } catch (IOException ex) {
                throw new FastCodecException("Write value failed", debugField, ex);
            }
            IntPosition curPmapPosition = new IntPosition(0);
            instruction.encode2(curPmap, curPmapPosition, out);

            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize="  + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }
    }

    /**
     * Decodes/encodes a group of field instructions, optionally into a new object created by the factory.
     */
    class TemplateInstruction extends Instruction {

        /**
         * Creates the object the template's fields are decoded into; when null, the fields act on
         * the object already on top.
         */
        private final ObjectFactory<?> factory;
        private final FastAppType fastAppType;
        private final Instruction[] instructions;
        /**
         * Sum of the children's bits, reported by getPMapBitsRequired.
         */
        private final int pmapBitsRequired;

        TemplateInstruction(FieldAccessor<?, ?> fieldAccessor, ObjectFactory<?> factory, FastAppType fastAppType, List<Instruction> instructions) {
            super(fieldAccessor);
            this.factory = factory;
            this.fastAppType = fastAppType;
            this.instructions = instructions.toArray(new Instruction[instructions.size()]);

            int pmapBitsRequired = 0;
            // Computed once at construction from the children's own counts.
            for (Instruction instr : instructions) {
                pmapBitsRequired += instr.getPMapBitsRequired();
            }
            this.pmapBitsRequired = pmapBitsRequired;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }            
            // Decoding only pushes a new object when a factory exists; without one, the fields
            // land on the object already on top.
            if (factory != null) {
                pushCurrentObject(factory.newInstance());
            }
            for (Instruction fieldInstr : instructions) {
                try {
                    fieldInstr.decode(pmap, pmapPosition, in);
                } catch (FastCodecException e) {
                    throw e;
                }
            }
            if (factory != null) {
                setFieldInCurrentObject(popCurrentObject());
            }
            
            if (fastAppType != null) {
                popCurrentFastAppType();
            }            
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }                         
            // encode1 pushes the template's field value whatever the factory is, so that value
            // must be present; the mandatory getter refuses null.
            pushCurrentObject(getFieldFromCurrentObject());
            for (Instruction fieldInstr : instructions) {
                try {
                    fieldInstr.encode1(pmap, pmapPosition);
                } catch (ClassCastException e) {
                    // Names the child instruction that failed and keeps the original exception as
                    // the cause.
                    ClassCastException e2 = new ClassCastException("fieldInstr=" + fieldInstr);
                    e2.initCause(e);
                    throw e2;
                }
            }
            popCurrentObject();
            
            if (fastAppType != null) {
                popCurrentFastAppType();
            }                         
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);              
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
        
            for (Instruction fieldInstr : instructions) {
                try {
                    fieldInstr.encode2(pmap, pmapPosition, out);
                } catch (ClassCastException e) {
                    // The message lists every child instruction's toString, followed by the one
                    // that failed.
                    StringBuilder stringBuffer = new StringBuilder();
                    stringBuffer.append("fieldInstrs:");
                    for (Instruction instr : instructions) {
                        stringBuffer.append(" *** ").append(instr);
                    }
                    stringBuffer.append(" fieldInstr=").append(fieldInstr);
                    ClassCastException e2 = new ClassCastException(stringBuffer.toString());
                    e2.initCause(e);
                    throw e2;
                }
            }
            

            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize="  + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }            
        }

        @Override
        public int getPMapBitsRequired() {
            return pmapBitsRequired;
        }
    }

    /**
     * A reference to a static template instruction.
     */
    class TemplateRefStaticInstruction extends Instruction {

        /**
         * Application type pushed around the referenced template's instructions.
         */
        private final FastAppType fastAppType;
        private final Instruction[] instructions;
        private final int pmapBitsRequired;

        TemplateRefStaticInstruction(FastAppType fastAppType, List<Instruction> instructions) {
            // No accessor: the referenced template's fields act on the enclosing current object,
            // and no object is pushed.
            super(null);
            this.instructions = instructions.toArray(new Instruction[instructions.size()]);
            // A static reference always pushes its application type, so one is required.
            if (fastAppType == null) {
                throw new NullPointerException("fastAppType");
            }
            this.fastAppType = fastAppType;

            int pmapBitsRequired = 0;
            // Bits of the inlined instructions, counted against the enclosing pmap they share.
            for (Instruction instr : instructions) {
                pmapBitsRequired += instr.getPMapBitsRequired();
            }
            this.pmapBitsRequired = pmapBitsRequired;            
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            pushCurrentFastAppType(fastAppType);                        
            for (Instruction instr : instructions) {
                instr.decode(pmap, pmapPosition, in);
            }
            popCurrentFastAppType();            
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            pushCurrentFastAppType(fastAppType);
            for (Instruction instr : instructions) {
                instr.encode1(pmap, pmapPosition);
            }
            popCurrentFastAppType();            

            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);         
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            for (Instruction instr : instructions) {
                instr.encode2(pmap, pmapPosition, out);
            }

            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize="  + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            return pmapBitsRequired;
        }
    }

    /**
     * A reference to a dynamic template instruction.
     */
    class TemplateRefDynamicInstruction extends Instruction {

        TemplateRefDynamicInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException  {
            // The nested message is decoded through the owning codec and stored as this field's
            // value.
            setFieldInCurrentObject(templateDecode(in));
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            // The mandatory getter refuses null; the object is encoded only in encode2.
            putEncode1Result(getFieldFromCurrentObject());
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);          
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException  {
            encode2ResultSize = encode1Result.size();
            
            // The nested encoding runs with this encoding's pending entries set aside by
            // templateEncode.
            templateEncode(takeEncode1Result(), out);
            
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize="  + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }         
        }

        @Override
        public int getPMapBitsRequired() {
            return 0;
        }
    }    
    
    /**
     * Instruction which decodes an 'int' field with "constant" operator to/from the stream.
     */
    class Int32FieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {

        Int32FieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            // The constant is read from the operator as a 32-bit integer.
            super(fieldAccessor, op.getInitialValueAsInt32());
        }

    }

    /**
     * Instruction which decodes an optional 'int' field with "constant" operator to/from the stream.
     */
    class Int32FieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {

        Int32FieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            // Optional form: a pmap bit tells whether the constant is present.
            super(fieldAccessor, op.getInitialValueAsInt32());
        }

    }    
    
    /**
     * Instruction which decodes an 'int' field with "copy" operator to/from the stream.
     */
    class Int32FieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {

        Int32FieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // 0 is the default value, handed only to dictionary exceptions; the initial value may
            // be null.
            super(fieldAccessor, op.getInitialValueAsInt32(), 0, dictionary);
        }

        @Override
        protected Object readValue(FastInputStream in) throws IOException {
            // Autoboxed to Integer, the type encode1 compares with the dictionary value.
            return (Object) in.readInt32();
        }

        @Override
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeInt32(((Integer) value).intValue());
        }

    }
    
    /**
     * Instruction which decodes an optional 'int' field with "copy" operator to/from the stream.
     */
    class Int32FieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {

        Int32FieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // A missing initial value means null for the optional copy.
            super(fieldAccessor, op.getInitialValueAsInt32(), dictionary);
        }

        @Override
        protected Object readValueNull(FastInputStream in) throws IOException {
            return (Object) in.readInt32Null();
        }

        @Override
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeInt32Null(((Integer)value));
        }

    }  
    
    /**
     * Instruction which decodes an 'int' field with "default" operator to/from the stream.
     */
    class Int32FieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {

        Int32FieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            // The default must be non-null; the base constructor rejects a null.
            super(fieldAccessor, op.getInitialValueAsInt32());
        }

        @Override
        protected Object readValue(FastInputStream in) throws IOException {
            return (Object) in.readInt32();
        }

        @Override
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeInt32((Integer)value);
        }

    }
    
    
    /**
     * Instruction which decodes an optional 'int' field with "default" operator to/from the stream.
     */
    class Int32FieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {

        Int32FieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            // A null default is allowed here and decodes a clear bit as absent.
            super(fieldAccessor, op.getInitialValueAsInt32());
        }

        @Override
        protected Object readValueNull(FastInputStream in) throws IOException {
            return (Object) in.readInt32Null();
        }

        @Override
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeInt32Null(((Integer)value));
        }

    }
        
    
    /**
     * Instruction which decodes an 'int' field with "increment" operator to/from the stream.
     */
    class Int32FieldIncrementOpMInstruction extends IntFieldIncrementOpMInstruction {

        Int32FieldIncrementOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
            // 0 is handed only to dictionary exceptions, as for the copy operator.
            super(fieldAccessor, op.getInitialValueAsInt32(), 0, dictionary);
        }

        @Override
        protected Object readValue(FastInputStream in) throws IOException {
            return (Object) in.readInt32();
        }

        @Override
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeInt32(((Integer) value).intValue());
        }

        @Override
        protected Object increment(Object value) {  
            // int arithmetic, so 2147483647 increments to -2147483648.
            return ((Integer) value).intValue() + 1;            
        }

    }  
    
    
    /**
     * Instruction which decodes an optional 'int' field with "increment" operator to/from the stream.
     */
    class Int32FieldIncrementOpOInstruction extends IntFieldIncrementOpOInstruction {

        Int32FieldIncrementOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
            // Optional increment; the nullable reads and writes carry absent values.
            super(fieldAccessor, op.getInitialValueAsInt32(), dictionary);
        }

        @Override
        protected Object readValueNull(FastInputStream in) throws IOException {
            return (Object) in.readInt32Null();
        }

        @Override
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeInt32Null((Integer) value);
        }

        @Override
        protected Object increment(Object value) {
            return ((Integer) value).intValue() + 1;
        }

    }
    
    /**
     * Instruction which decodes a 'long' field with "constant" operator to/from the stream.
     */
    class Int64FieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {

        Int64FieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            // The constant is read as a 64-bit integer.
            super(fieldAccessor, op.getInitialValueAsInt64());
        }

    }

    /**
     * Instruction which decodes an optional 'long' field with "constant" operator to/from the stream.
     */
    class Int64FieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {

        Int64FieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsInt64());
        }

    }    
    
    /**
     * Instruction which decodes a 'long' field with "copy" operator to/from the stream.
     */
    class Int64FieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {

        Int64FieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // 0L is handed only to dictionary exceptions.
            super(fieldAccessor, op.getInitialValueAsInt64(), 0L, dictionary);
        }

        @Override
        protected Object readValue(FastInputStream in) throws IOException {
            return (Object) in.readInt64();
        }

        @Override
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeInt64((Long) value);
        }

    }
    
    /**
     * Instruction which decodes an optional 'long' field with "copy" operator to/from the stream.
     */
    class Int64FieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {

        Int64FieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // Nullable 64-bit read and write for the optional copy.
            super(fieldAccessor, op.getInitialValueAsInt64(), dictionary);
        }

        @Override
        protected Object readValueNull(FastInputStream in) throws IOException {
            return (Object) in.readInt64Null();
        }

        @Override
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeInt64Null((Long)value);
        }

    }    
        
    /**
     * Instruction which decodes a 'long' field with "default" operator to/from the stream.
     */
    class Int64FieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {

        Int64FieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            // The default is read as a 64-bit integer and must be non-null.
            super(fieldAccessor, op.getInitialValueAsInt64());
        }

        @Override
        protected Object readValue(FastInputStream in) throws IOException {
            return (Object) in.readInt64();
        }

        @Override
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeInt64((Long)value);
        }

    }    
        
    /**
     * Instruction which decodes an optional 'long' field with "default" operator to/from the stream.
     */
    class Int64FieldDefaultOpOInstruction extends SimpleFieldDefaultOpOInstruction {

        Int64FieldDefaultOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            // A null default makes a clear bit mean absent.
            super(fieldAccessor, op.getInitialValueAsInt64());
        }

        @Override
        protected Object readValueNull(FastInputStream in) throws IOException {
            return (Object) in.readInt64Null();
        }

        @Override
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeInt64Null((Long) value);
        }

    }        
        
    /**
     * Instruction which decodes a 'long' field with "increment" operator to/from the stream.
     */
    class Int64FieldIncrementOpMInstruction extends IntFieldIncrementOpMInstruction {

        Int64FieldIncrementOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
            // 0L is handed only to dictionary exceptions.
            super(fieldAccessor, op.getInitialValueAsInt64(), 0L, dictionary);
        }

        @Override
        protected Object readValue(FastInputStream in) throws IOException {
            return (Object) in.readInt64();
        }

        @Override
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeInt64(((Long) value).longValue());
        }

        @Override
        protected Object increment(Object value) {  
            // long arithmetic, so Long.MAX_VALUE increments to Long.MIN_VALUE.
            return ((Long) value).longValue() + 1;            
        }

    }              


    /**
     * Optional 64-bit increment; the nullable reads and writes carry absent values.
     */
    class Int64FieldIncrementOpOInstruction extends IntFieldIncrementOpOInstruction {
        Int64FieldIncrementOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op,
                FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsInt64(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            return in.readInt64Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeInt64Null((Long) value);
        }

        protected Object increment(Object value) {
            // Adds one to the stored Long, wrapping at Long.MAX_VALUE.
            return (Long) value + 1L;
        }
    }

    /**
     * Unsigned 32-bit constant, held in an Integer as the operator returns it.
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

    class UInt32FieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        UInt32FieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // 0 is handed only to dictionary exceptions.
            super(fieldAccessor, op.getInitialValueAsUInt32(), 0, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt32();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32((Integer) value);
        }
    }

    class UInt32FieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {
        UInt32FieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsUInt32(), dictionary);
        }

        protected Object readValueNull(FastInputStream in) throws IOException {
            // Nullable unsigned read; null means absent.
            return in.readUInt32Null();
        }

        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32Null((Integer) value);
        }
    }

    class UInt32FieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {
        UInt32FieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
            // The unsigned default must be non-null.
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
            // Increment on the Integer that holds the unsigned value; 0 is handed only to
            // dictionary exceptions.
            super(fieldAccessor, op.getInitialValueAsUInt32(), 0, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt32();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt32((Integer) value);
        }

        protected Object increment(Object value) {
            // Same int increment as the signed form, on the Integer that holds the unsigned value.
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

        protected Object increment(Object value) {
            // Same int increment as the mandatory unsigned form.
            return ((Integer) value).intValue() + 1;
        }
    }

    class UInt64FieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        UInt64FieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            // Unsigned 64-bit constant, held in a Long.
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
            // 0L is handed only to dictionary exceptions.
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
            // The unsigned default must be non-null.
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
            // 0L is handed only to dictionary exceptions.
            super(fieldAccessor, op.getInitialValueAsUInt64(), 0L, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readUInt64();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            out.writeUInt64((Long) value);
        }

        protected Object increment(Object value) {
            // Adds one to the Long that holds the unsigned value.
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
            // Compared through equalsConstant, which matches decimals by value, not scale.
            super(fieldAccessor, op.getInitialValueAsDecimal());
        }
    }

    class DecimalFieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {
        DecimalFieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            // Optional constant decimal, compared by value when present.
            super(fieldAccessor, op.getInitialValueAsDecimal());
        }
    }

    class DecimalFieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {
        DecimalFieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // BigDecimal.ZERO is handed only to dictionary exceptions.
            super(fieldAccessor, op.getInitialValueAsDecimal(), BigDecimal.ZERO, dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readScaledNumber();
        }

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
            // Encode compares with the default through equals.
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

    class StringAsciiFieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        StringAsciiFieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            // The initial value comes from getInitialValueAsStringAscii, which turns a coding
            // failure into an Error.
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
            // "" is handed only to dictionary exceptions.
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

    class StringUnicodeFieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {
        StringUnicodeFieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            // The raw initial string is used, with no ASCII check.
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
            // "" is handed only to dictionary exceptions.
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
            // equalsConstant compares byte arrays by content, so an equal copy of the constant is
            // accepted.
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
            // An empty array is handed only to dictionary exceptions.
            super(fieldAccessor, op.getInitialValueAsByteVector(), new byte[0], dictionary);
        }

        protected Object readValue(FastInputStream in) throws IOException {
            return in.readByteVector();
        }

        protected void writeValue(Object value, FastOutputStream out) throws IOException {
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
            // The default bytes must be non-null for the mandatory form.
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

    class TIDInstruction extends UInt64FieldCopyOpMInstruction {
        private final FastCodec.Dictionary dictionary;

        TIDInstruction(FieldAccessor<?, ?> fieldAccessor, FastCodec.Dictionary dictionary) {
            // Copy-operator unsigned 64-bit instruction whose operator is built here with null
            // arguments instead of coming from a template.
            super(fieldAccessor, new TemplateFieldOperator.Copy(null, null, null), dictionary);
            this.dictionary = dictionary;
        }
    }

    /**
     * Builds a string of num spaces, which the delta instructions pass to DictionaryValueException
     * when a subtraction length exceeds the base. Callers reach it only with num greater than a
     * length, so num is at least 1.
     */
    private static String spaces(int num) {
        char[] chars = new char[num];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }
}
