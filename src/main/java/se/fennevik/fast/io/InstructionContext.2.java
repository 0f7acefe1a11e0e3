package se.fennevik.fast.io;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.BitSet;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * This class contains and creates instructions and their context objects that
 * are used by the FastCodec to encode and decode an object.
 */
class InstructionContext {

    // Context data for encode1() and encode2()
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<>();

    /**
     * Mandatory increment field. One pmap bit tells whether the value is sent or derived from the
     * dictionary entry by increment(). Subclasses supply the wire format and the increment.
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

	    // A set bit means the value is on the stream. A clear bit means it is derived from the
	    // dictionary entry.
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
		// With no previous value the initial value stands in. Without an initial value there is
		// nothing to derive from, so decoding fails.
		if (!dictionaryEntry.isDefined()) {
		    if (initialValue == null) {
			throw new DictionaryValueException(
				"Previous value is undefined", debugField,
				dictionary, defaultValue);
		    }
		    dictionaryEntry.setValue(initialValue);
		    setFieldInCurrentObject(initialValue);
		} else {
		    // A defined entry that holds null cannot be incremented.
		    if (dictionaryEntry.getValue() == null) {
			throw new DictionaryValueException(
				"Previous value is empty", debugField,
				dictionary, defaultValue);
		    }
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

	    // The bit stays clear only when the decoder can derive the same value: the initial value
	    // while the entry is undefined, or the incremented previous value. Example: if increment()
	    // maps a previous 5 to 6, a value of 6 costs only the clear bit, while 7 is queued and
	    // written.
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
		    // The written value becomes the new base, the same value the decoder stores after
		    // reading it.
		    pmap.set(pmapPosition.getAndIncr());
		    dictionaryEntry.setValue(valueToEncode);
		    putEncode1Result(valueToEncode);
		}
	    } else {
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

	    // This reads back the bit encode1 set at the same position, so pmapPosition must start
	    // where it did during encode1. A value was queued exactly when this bit is set.
	    if (pmap.get(pmapPosition.getAndIncr())) {
		try {
		    writeValue(takeEncode1Result(), out);
		} catch (IOException e) {
		    throw new FastCodecException("Write value failed",
			    debugField, e);
		}
	    }

	    // encode2 must take exactly as many queued results as the matching encode1 added. The
	    // counts are paired in FIFO order, so encode2 has to run over the instructions in the same
	    // order encode1 did.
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
	    // Each field uses one bit, on both the decode and the encode paths.
	    return 1;
	}

    }

    /**
     * Nullable increment field. A null value can be sent explicitly. It leaves the dictionary
     * entry defined but empty, and after that an absent value decodes as null.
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

	    if (pmap.get(pmapPosition.getAndIncr())) {
		try {
		    // The value read may be null, and storing it makes the entry empty.
		    Object value = readValueNull(in);
		    dictionaryEntry.setValue(value);
		    setFieldInCurrentObject(value);
		} catch (IOException e) {
		    throw new FastCodecException("Read value failed",
			    debugField, e);
		}
	    } else {
		if (!dictionaryEntry.isDefined()) {
		    dictionaryEntry.setValue(initialValue);
		    setFieldInCurrentObject(initialValue);
		} else if (dictionaryEntry.getValue() != null) {
		    Object value = increment(dictionaryEntry.getValue());
		    dictionaryEntry.setValue(value);
		    setFieldInCurrentObject(value);
		} else {
		    // A defined but empty entry means the previous value was an explicit null, so an
		    // absent value is null as well.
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

	    if (dictionaryEntry.getValue() != null) {
		// A null after a non-null value must be sent, because otherwise the decoder would
		// increment the previous value.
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
		// This branch is reached when the entry is undefined or empty. Only an undefined entry
		// lets the initial value go unsent. After an empty entry every value is sent, null
		// included.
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

	private final FastCodec.Dictionary dictionary;
	private final int defaultBaseValue;

	Int32FieldDeltaOpMInstruction(FieldAccessor<?, ?> fieldAccessor,
		TemplateFieldOperator.Delta op, FastCodec.Dictionary dictionary) {
	    super(fieldAccessor);
	    this.dictionary = dictionary;
	    // Without an initial value the first delta is taken against 0.
	    Integer initialValue = op.getInitialValueAsInt32();
	    this.defaultBaseValue = (initialValue == null) ? 0 : initialValue;
	}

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

	    if (!dictionaryEntry.isDefined()) {
		// An undefined entry uses the operator's initial value as the base, or 0 when the template
		// gives none. Example: initial value 10 and delta 3 decode to 13.
		delta += defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new DictionaryValueException("Previous value is empty, delta="
			    + delta, debugField, dictionary, 0);
		}
		// The sum uses int arithmetic and wraps on overflow. The entry must hold an Integer, or
		// the cast throws.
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
	    if (!dictionaryEntry.isDefined()) {
		delta = defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new FastCodecException("Previous value is empty",
			    debugField);
		}
		delta = (Integer) dictionaryEntry.getValue();
	    }

	    // The previous value is already copied into delta, so the entry can be overwritten before
	    // the subtraction.
	    dictionaryEntry.setValue(valueToEncode);

	    // Example: previous value -2147483648 and new value 2147483647 give a delta of 4294967295,
	    // which only fits the 64-bit write in encode2.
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
		// The delta is queued as a Long even for an int field because it can exceed the int range.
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
	    Integer deltaObj;
	    try {
		deltaObj = in.readInt32Null();
	    } catch (IOException e) {
		throw new FastCodecException("Read value failed", debugField, e);
	    }
	    // A null delta leaves the dictionary entry untouched, so the next delta still uses the
	    // last non-null value as its base.
	    if (deltaObj == null) {
		setFieldInCurrentObject(null);
		return;
	    }

	    DictionaryEntry dictionaryEntry = dictionary.getCurrentEntry();
	    int delta = deltaObj;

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
	    // The queued null is passed to writeInt64Null by encode2, and the dictionary stays
	    // unchanged here, as it does in decode.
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
		// The value is sent as is. There is always exactly one queued result and no pmap bit.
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
	    putEncode1Result(valueToEncode);

	    encode1ResultSize = encode1Result.size() - encode1ResultSize;
	    encode1ResultSizes.add(encode1ResultSize);
	}

	@Override
	public void encode2(BitSet pmap, IntPosition pmapPosition,
		FastOutputStream out) throws FastCodecException {
	    encode2ResultSize = encode1Result.size();

	    try {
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

	private final FastCodec.Dictionary dictionary;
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

	    if (!dictionaryEntry.isDefined()) {
		delta += defaultBaseValue;
	    } else {
		if (dictionaryEntry.getValue() == null) {
		    throw new DictionaryValueException("Previous value is empty, delta="
			    + delta, debugField, dictionary, 0L);
		}
		// Long addition wraps, which undoes the wrap made by the encoder: Long.MIN_VALUE plus the
		// base -1 gives back Long.MAX_VALUE.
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
	    boolean negative = false;
	    // The wrapped difference below can have the wrong sign, so the true sign is taken by
	    // comparing the operands before subtracting. Example: value Long.MAX_VALUE and base -1
	    // give a difference of 2^63, which wraps to Long.MIN_VALUE while negative stays false.
	    if (valueLong < delta) {
		negative = true;
	    }

	    delta = valueLong - delta;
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
		// Java evaluates arguments left to right, so the long is taken before the Boolean, in the
		// order encode1 queued them; swapping the two arguments would make the casts fail.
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
}
