package se.fennevik.fast.io;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.ObjectFactory;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * Encoding runs in two passes. encode1 walks the objects and queues values in encode1Result.
 * encode2 writes the stream using only those queued values. Each instruction records how many
 * entries it and its children queued, and encode2 checks that it took exactly as many back.
 */
class InstructionContext {
    
    private final FastCodec fastCodec;
            
    /**
     * encode2 must take entries in the same order encode1 put them; otherwise queued values are
     * written for the wrong fields.
     */
    private final ArrayDeque<Object> encode1Result = new ArrayDeque<>();
    
    /**
     * Creates a new instruction which writes/read a sequence, an int value for the length, and then all values in the sequence
     * to/from the stream and stores all values in a list.
     *
     * @param fieldAccessor Accessor to the field.
     * @param fastAppType Instructions in the sequence should use this FAST application type on the stream.
     * @param elemInstr The instruction to create the element in the succession.
     */
    class SequenceFieldOInstruction extends Instruction {

        private final FastAppType fastAppType;
        private final Instruction lengthInstr;
        private final Instruction elemInstr;

        SequenceFieldOInstruction(FieldAccessor<?, ?> fieldAccessor, FastAppType fastAppType, Instruction lengthInstr, Instruction elemInstr) {
            super(fieldAccessor);

            // lengthInstr is not checked here, but every method below dereferences it.
            if (elemInstr == null) {
                throw new NullPointerException("Missing element instruction");
            }

            this.fastAppType = fastAppType;
            this.lengthInstr = lengthInstr;
            this.elemInstr = elemInstr;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            // Every push must be matched by the pop at the end, or later siblings run under this
            // sequence's application type.
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }                        
            // Only the length takes bits from the enclosing presence map; the elements take none.
            lengthInstr.decode(pmap, pmapPosition, in);
            // The length instruction decodes into its own accessor, which is read back with a null
            // target. A null length means the optional sequence is absent.
            Integer lengthObj = (Integer) (lengthInstr.fieldAccessor.getField(null));
            if (lengthObj != null) {
                int length = lengthObj;
                // The length is checked before the list is allocated, so a corrupt length cannot
                // make ArrayList reserve a huge capacity. A length of 0 passes and gives an empty
                // list.
                if (length < 0 || length > fastCodec.getMaxSequenceLength()) {
                    throw new FastCodecException("Secuence length (" + length + ") > sanity check limit (" + fastCodec.getMaxSequenceLength() + ")", debugField);
                }
                List<Object> list = new ArrayList<>(length);
                for (int i = length; i > 0; i--) {
                    // Elements get no presence map. Each element instruction must therefore read
                    // its own presence map, as PmapWrapperInstruction does, or need no bits.
                    elemInstr.decode(null, null, in);
                    // The value is read back right after each decode, because the next element's
                    // decode overwrites the same accessor.
                    Object obj = elemInstr.fieldAccessor.getField(null);
                    list.add(obj);
                }
                setFieldInCurrentObject(list);                                
            } else {
                // An absent sequence sets the field to null, not to an empty list.
                setFieldInCurrentObject(null);
            }
                                    
            if (fastAppType != null) {
                popCurrentFastAppType();
            }

        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            // This is the queue size on entry; the end of the method turns it into the count this
            // call added.
            encode1ResultSize = encode1Result.size();
            if (fastAppType != null) {
                pushCurrentFastAppType(fastAppType);
            }                        
            // A null list encodes an absent sequence through the length instruction.
            List<?> listToEncodeNull = (List<?>) getFieldFromCurrentObjectNull();            
            if (listToEncodeNull != null) {
                int length = listToEncodeNull.size();
                Iterator<?> listToEncodeNullItr = listToEncodeNull.iterator();
                // The length is queued ahead of anything the length and element instructions
                // queue, because encode2 takes it first to learn how many elements follow.
                putEncode1Result(length);
                lengthInstr.fieldAccessor.setField(null, length);
                lengthInstr.encode1(pmap, pmapPosition);
                for (int i = 0; i < length; i++) {
                    // The iterator is bound to the size read above, so the list must not change
                    // during this loop.
                    elemInstr.fieldAccessor.setField(null, listToEncodeNullItr.next());
                    elemInstr.encode1(null, null);
                }
            } else {
                // Null is still queued, so encode2 takes one entry here and then writes no
                // elements.
                putEncode1Result(null);                
                lengthInstr.fieldAccessor.setField(null, null);                
                lengthInstr.encode1(pmap, pmapPosition);
            }
            
            if (fastAppType != null) {
                popCurrentFastAppType();
            }            
            
            // For example, with 2 elements whose instruction queues one entry each, and a length
            // instruction that queues none, this is 1 + 2 = 3.
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);            
        }                

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException {
            encode2ResultSize = encode1Result.size();
            Integer lengthObj = (Integer) takeEncode1Result();
            // The length is written before the elements. lengthInstr takes its own queued entries
            // only after this length entry has been taken.
            lengthInstr.encode2(pmap, pmapPosition, out);
            if (lengthObj != null) {
                int length = lengthObj;
                for (int i = length; i > 0; i--) {
                    elemInstr.encode2(null, null, out);
                }
            }

            encode2ResultSize -= encode1Result.size();
            // encode1 adds its count at the end, after its children, and encode2 removes at the
            // end, after its children. Both passes therefore run in the same child-before-parent
            // order, and removeFirst meets this instruction's own count.
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize="  + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }
        }

        @Override
        public int getPMapBitsRequired() {
            // Elements carry their own presence maps, so only the length's bits count against the
            // enclosing one.
            return lengthInstr.getPMapBitsRequired();
        }
    }    

    /**
     * From the start of the stream decodes a presence map and then a sequence according to the nested instructions.
     */
    class PmapWrapperInstruction extends Instruction {

        private final Instruction instruction;        

        PmapWrapperInstruction(Instruction instruction) {
            super(null);
            this.instruction = instruction;
        }

        @Override
        public void decode(BitSet pmap, IntPosition pmapPosition, FastInputStream in) throws FastCodecException {
            BitSet curPmap;
            try {
                // The presence map precedes every field it governs, so it is read before any
                // nested decode.
                curPmap = in.readPresenceMap();
            } catch (IOException ex) {
                throw new FastCodecException("Read value failed", debugField, ex);
            }
            // Nested instructions count bit positions from 0 within this new map.
            IntPosition curPmapPosition = new IntPosition(0);
            instruction.decode(curPmap, curPmapPosition, in);
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            // The BitSet is queued before the nested encode1 sets its bits. Because it is the same
            // object, encode2 sees every bit even though it takes the map first.
            BitSet curPmap = new BitSet();
            IntPosition curPmapPosition = new IntPosition(0);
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
                // The map is written before the fields, matching the order in decode.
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
            // This instruction uses a map of its own and takes no bits from the enclosing one.
            return 0;
        }
    }

    /**
     * Decodes/encodes a group of field instructions, optionally into a new object created by the factory.
     */
    class TemplateInstruction extends Instruction {

        /**
         * With a null factory, decode writes the nested fields straight into the current object.
         */
        private final ObjectFactory<?> factory;
        private final FastAppType fastAppType;
        private final Instruction[] instructions;
        private final int pmapBitsRequired;

        TemplateInstruction(FieldAccessor<?, ?> fieldAccessor, ObjectFactory<?> factory, FastAppType fastAppType, List<Instruction> instructions) {
            super(fieldAccessor);
            this.factory = factory;
            this.fastAppType = fastAppType;
            this.instructions = instructions.toArray(new Instruction[instructions.size()]);

            // The sum tells an enclosing instruction how many of its presence-map bits these
            // fields use.
            int pmapBitsRequired = 0;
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
            if (factory != null) {
                // The new object becomes the target of the nested field instructions until it is
                // popped below.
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
                // The finished object is stored into the enclosing object through this
                // instruction's accessor.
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
            // The object is pushed whether or not a factory is set, and popped after the loop, so
            // nested encode1 calls read their values from it.
            pushCurrentObject(getFieldFromCurrentObject());
            for (Instruction fieldInstr : instructions) {
                try {
                    fieldInstr.encode1(pmap, pmapPosition);
                } catch (ClassCastException e) {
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
            // No object is pushed here, because encode2 works only from queued values.
            encode2ResultSize = encode1Result.size();
        
            for (Instruction fieldInstr : instructions) {
                try {
                    fieldInstr.encode2(pmap, pmapPosition, out);
                } catch (ClassCastException e) {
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

        private final FastAppType fastAppType;
        private final Instruction[] instructions;
        private final int pmapBitsRequired;

        TemplateRefStaticInstruction(FastAppType fastAppType, List<Instruction> instructions) {
            super(null);
            this.instructions = instructions.toArray(new Instruction[instructions.size()]);
            // Checked because decode and the encode methods push it without a null test.
            if (fastAppType == null) {
                throw new NullPointerException("fastAppType");
            }
            this.fastAppType = fastAppType;

            // The nested instructions share the enclosing presence map and position, so their bits
            // count toward it.
            int pmapBitsRequired = 0;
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
            // Whatever templateDecode returns is stored in the current object.
            setFieldInCurrentObject(templateDecode(in));
        }

        @Override
        public void encode1(BitSet pmap, IntPosition pmapPosition) throws FastCodecException {
            encode1ResultSize = encode1Result.size();
            
            // The field value is queued as is and handed to templateEncode in encode2.
            putEncode1Result(getFieldFromCurrentObject());
            
            encode1ResultSize = encode1Result.size() - encode1ResultSize;
            encode1ResultSizes.add(encode1ResultSize);          
        }

        @Override
        public void encode2(BitSet pmap, IntPosition pmapPosition, FastOutputStream out) throws FastCodecException  {
            encode2ResultSize = encode1Result.size();
            
            templateEncode(takeEncode1Result(), out);
            
            encode2ResultSize -= encode1Result.size();
            encode1ResultSize = encode1ResultSizes.removeFirst();
            if (encode1ResultSize != encode2ResultSize) {
                throw new FastCodecException("Not all results from encode1 were consumed by encode2; encode1ResultSize="  + encode1ResultSize + " encode2ResultSize=" + encode2ResultSize + " encode1Result=" + encode1Result);
            }         
        }

        @Override
        public int getPMapBitsRequired() {
            // Takes no bits from the enclosing presence map.
            return 0;
        }
    }    
    
    /**
     * Instruction which decodes an 'int' field with "constant" operator to/from the stream.
     */
    class Int32FieldConstantOpMInstruction extends SimpleFieldConstantOpMInstruction {

        Int32FieldConstantOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsInt32());
        }

    }

    /**
     * Instruction which decodes an optional 'int' field with "constant" operator to/from the stream.
     */
    class Int32FieldConstantOpOInstruction extends SimpleFieldConstantOpOInstruction {

        Int32FieldConstantOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Constant op) {
            super(fieldAccessor, op.getInitialValueAsInt32());
        }

    }    
    
    /**
     * Instruction which decodes an 'int' field with "copy" operator to/from the stream.
     */
    class Int32FieldCopyOpMInstruction extends SimpleFieldCopyOpMInstruction {

        Int32FieldCopyOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            // The 0 literal boxes to Integer, matching the Integer casts in this class.
            super(fieldAccessor, op.getInitialValueAsInt32(), 0, dictionary);
        }

        @Override
        protected Object readValue(FastInputStream in) throws IOException {
            return (Object) in.readInt32();
        }

        @Override
        protected void writeValue(Object value, FastOutputStream out) throws IOException {
            // intValue() throws NullPointerException on null, so a mandatory field must have a
            // value.
            out.writeInt32(((Integer) value).intValue());
        }

    }
    
    /**
     * Instruction which decodes an optional 'int' field with "copy" operator to/from the stream.
     */
    class Int32FieldCopyOpOInstruction extends SimpleFieldCopyOpOInstruction {

        Int32FieldCopyOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Copy op, FastCodec.Dictionary dictionary) {
            super(fieldAccessor, op.getInitialValueAsInt32(), dictionary);
        }

        @Override
        protected Object readValueNull(FastInputStream in) throws IOException {
            return (Object) in.readInt32Null();
        }

        @Override
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            // Casting to Integer without unboxing lets a null value reach writeInt32Null.
            out.writeInt32Null(((Integer)value));
        }

    }  
    
    /**
     * Instruction which decodes an 'int' field with "default" operator to/from the stream.
     */
    class Int32FieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {

        Int32FieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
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
            // Java int arithmetic wraps, so Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE. The
            // result boxes to Integer.
            return ((Integer) value).intValue() + 1;            
        }

    }  
    
    
    /**
     * Instruction which decodes an optional 'int' field with "increment" operator to/from the stream.
     */
    class Int32FieldIncrementOpOInstruction extends IntFieldIncrementOpOInstruction {

        Int32FieldIncrementOpOInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Increment op, FastCodec.Dictionary dictionary) {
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
            // 0L keeps the value a Long, matching the (Long) casts below; a plain 0 would box to
            // Integer.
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
            super(fieldAccessor, op.getInitialValueAsInt64(), dictionary);
        }

        @Override
        protected Object readValueNull(FastInputStream in) throws IOException {
            return (Object) in.readInt64Null();
        }

        @Override
        protected void writeValueNull(Object value, FastOutputStream out) throws IOException {
            // Casting to Long without unboxing lets a null value reach writeInt64Null.
            out.writeInt64Null((Long)value);
        }

    }    
        
    /**
     * Instruction which decodes a 'long' field with "default" operator to/from the stream.
     */
    class Int64FieldDefaultOpMInstruction extends SimpleFieldDefaultOpMInstruction {

        Int64FieldDefaultOpMInstruction(FieldAccessor<?, ?> fieldAccessor, TemplateFieldOperator.Default op) {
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
            // long arithmetic wraps, so Long.MAX_VALUE + 1 gives Long.MIN_VALUE. The result boxes
            // to Long.
            return ((Long) value).longValue() + 1;            
        }

    }              
}
