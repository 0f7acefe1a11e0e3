package se.fennevik.fast.io;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.ObjectFactory;

/**
 * Holds the state shared by the nested group, template-ref and sequence instructions. Encoding
 * runs in two passes. encode1 walks the object, sets presence-map bits and queues values in
 * encode1Result. encode2 writes the stream and takes those values back. These classes are inner
 * classes so they all share that one queue and fastCodec.
 */
class InstructionContext {
    private final FastCodec fastCodec;
    /**
     * Filled by putEncode1Result during encode1 and drained by takeEncode1Result during encode2.
     * For each instruction, both passes must put and take the same number of entries.
     */
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<>();

    /**
     * Mandatory group with no presence bit of its own. Its children read and set bits in the
     * enclosing presence map. With a null factory the group is flattened: the children work
     * directly on the enclosing object.
     */
    class GroupFieldMInstruction extends Instruction {
        private final ObjectFactory<?> factory;
        private final FastAppType fastAppType;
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
                pushCurrentObject(factory.newInstance());
            }
            for (Instruction fieldInstr : fields) {
                fieldInstr.decode(pmap, pmapPosition, in);
            }
            // The pop must come before the set, so that the new group object is stored into the
            // enclosing object, which is current again.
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
                // The group value is read from the enclosing object before it is pushed, because
                // once pushed it becomes the current object.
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
            // The count covers everything queued by this instruction and its children. For
            // example, if the size is 3 before and 6 after, 3 is recorded, and encode2 must take
            // exactly 3.
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            for (Instruction fieldInstr : fields) {
                fieldInstr.encode2(pmap, pmapPosition, out);
            }
            encode2ResultSize -= encode1Result.size();
            // Counts are taken back in the order encode1 added them. encode2 must therefore visit
            // instructions in the same order as encode1, including once per sequence element.
            encode1ResultSize = encode1ResultSizes.removeFirst();
            // The subtree took a different number of queued values than it produced. That would
            // misalign every later instruction, so it fails here.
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
     * Optional group using one bit of the enclosing presence map. If the bit is clear, nothing is
     * read from or written to the stream for the group.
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
                // A clear bit stores null, so a decoded absent group never keeps a default
                // instance.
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
                    // The bit is skipped, not set, so later fields keep their bit positions.
                    // BitSet bits are clear by default, which marks the group as absent.
                    pmapPosition.incr();
                }
            } else {
                // Presence is decided by whether the group object is null. A flattened group has
                // no object, so this group cannot be encoded, although it can still be decoded.
                throw new FastCodecException("Cannot encode flattened optional group (cannot determine if group is present)", debugField);
            }
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            // This reads the bit encode1 set at the same position, so children run only for
            // present groups. This matches the values they queued.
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
     * Mandatory group that carries its own presence map in the stream, ahead of its fields. Its
     * children index bits in that map from 0, not in the enclosing map. This is why the group
     * needs no bits of the enclosing map.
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
                // The nested map is read before any child field, as that is its place in the
                // stream.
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
            // The map is queued before the children run, so that encode2 takes it ahead of their
            // values. The children set its bits during this pass.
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
            // The map must be written before any child value, mirroring decode.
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
     * Optional group with its own presence map. One bit in the enclosing map says whether the
     * group is present. Only if it is present is the nested map read or written.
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
                    // Queued only when the group is present. encode2 takes it only when the bit is
                    // set, which keeps the two passes balanced.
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
     * Mandatory group whose content is handled as a whole by templateDecode and templateEncode. It
     * uses no presence-map bit.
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
            // The value is only queued here. All writing is left to templateEncode in encode2.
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
     * Optional variant of the dynamic template reference, using one bit of the enclosing presence
     * map.
     */
    class GroupTemplateRefDynamicOInstruction extends Instruction {
        GroupTemplateRefDynamicOInstruction(FieldAccessor<?, ?> fieldAccessor) {
            super(fieldAccessor);
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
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
                // Nothing is queued when the value is null. encode2 then takes nothing, because
                // the bit stays clear.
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
     * Sequence: a length field followed by that many elements. The length and element instructions
     * exchange values through their own accessors with a null object, not through the current
     * object.
     */
    class SequenceFieldMInstruction extends Instruction {
        private final FastAppType fastAppType;
        private final Instruction lengthInstr;
        private final Instruction elemInstr;

        SequenceFieldMInstruction(FieldAccessor<?, ?> fieldAccessor, FastAppType fastAppType, Instruction lengthInstr, Instruction elemInstr) {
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
            // After lengthInstr.decode, the decoded length is held by the length accessor rather
            // than by the current object.
            int length = (Integer) lengthInstr.fieldAccessor.getField(null);
            // This check runs before the list is allocated. A negative length, or one above
            // getMaxSequenceLength, fails here instead of sizing the list or driving the loop.
            if (length < 0 || length > fastCodec.getMaxSequenceLength()) {
                throw new FastCodecException("Secuence length (" + length + ") > sanity check limit (" + fastCodec.getMaxSequenceLength() + ")", debugField);
            }
            List<Object> list = new ArrayList<>(length);
            for (int i = length; i > 0; i--) {
                // Elements get no presence map or position. An element instruction must therefore
                // not use either, and any bits it needs come from its own nested map.
                elemInstr.decode(null, null, in);
                list.add(elemInstr.fieldAccessor.getField(null));
            }
            if (fastAppType != null) {
                popCurrentFastAppType();
            }
            // The list is stored after the application type is popped, so the store applies in the
            // enclosing context. For a length of zero, an empty list is stored.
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
            // The length is queued before the length field and elements queue theirs, so that
            // encode2 takes it first and knows how many element passes to make.
            putEncode1Result(length);
            // The length instruction encodes from its accessor, so the value is placed there
            // before its encode1 runs.
            lengthInstr.fieldAccessor.setField(null, length);
            lengthInstr.encode1(pmap, pmapPosition);
            // The iterator is advanced exactly size() times, one element per pass, with each
            // element handed over through the element accessor. An empty list queues only the
            // length.
            for (int i = 0; i < length; i++) {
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
            // This must be taken before lengthInstr.encode2, because the length was queued ahead
            // of the length field's own values.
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
            // Only the length field uses the enclosing presence map. Elements use none, so the
            // sequence needs exactly the bits the length needs.
            return lengthInstr.getPMapBitsRequired();
        }
    }
}
