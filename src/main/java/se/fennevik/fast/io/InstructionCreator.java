/*
 * Turns a parsed template into a tree of InstructionContext instructions. Each template field is
 * bound to an application field's accessor and to the dictionary its operator keeps state in.
 * createInstructions is the entry point: it resolves the application type, pushes that type, the
 * template and any dictionary name onto the three stacks, runs every field through the
 * type-dispatching createInstruction overloads, then pops in reverse order. Groups and sequences
 * recurse through the same overloads after pushing their own application type or dictionary name,
 * so each field lookup and each inherited dictionary name reads whatever is on top of those
 * stacks. getDictionary decides which shared or private dictionary each stateful operator uses.
 */
package se.fennevik.fast.io;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.application.AppTypeRepository;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * Keeps the nesting state of a build in three stacks, plus one FastAppType allocator shared by
 * every template built through the same instance.
 */
class InstructionCreator {

    /**
     * Used for trace output of each template being built and for warnings when an application
     * field is rejected for a type or optional mismatch.
     */
    private static final Logger log = LoggerFactory.getLogger(InstructionCreator.class.getName());
    private final FastCodec fastCodec;
    private final InstructionContext instructionContext;
    private final AppTypeRepository appTypeRepository;
    /**
     * One allocator serves every createInstructions call on this instance, so templates, groups,
     * sequences and static template refs that name the same type ref all ask the same object; a
     * null answer for a referenced template makes createInstruction(TemplateRef) inline its fields
     * instead of wrapping them.
     */
    private final FastAppType.Allocator fastAppTypeAllocator = new FastAppType.Allocator();

    /**
     * Appended to a decimal's field name to form the dictionary key of its exponent, so with
     * individual operators the exponent and mantissa keep separate entries; for a field named Px
     * the exponent key is "Px\ne" and the mantissa key "Px\nm".
     */
    private final static String DECIMAL_EXPONENT_SUFFIX = "\ne";
    private final static String DECIMAL_MANTISSA_SUFFIX = "\nm";

    /**
     * Top of this stack is the dictionary name that getDictionary falls back to when an operator
     * names none; templates, groups and sequences push only a non-null name and pop under the same
     * test, so pushes and pops stay balanced.
     */
    final QuickStack<String> createInstructionCurrentDictionaryName = new QuickStack<>();
    /**
     * Pushed and popped around each template built by createInstructions, in step with the
     * application type stack.
     */
    final QuickStack<Template> createInstructionCurrentTemplate = new QuickStack<>();
    /**
     * Top of this stack is the application type whose fields are matched against template fields;
     * groups and sequences with an application type push that type while their children are built,
     * then pop it.
     */
    final QuickStack<AppType> createInstructionCurrentAppType = new QuickStack<>();

    /**
     * fastCodec supplies the mapping mode, template lookup and dictionaries; instructionContext is
     * the outer instance every inner instruction class below is created from with
     * instructionContext.new.
     */
    public InstructionCreator(FastCodec fastCodec, InstructionContext instructionContext, AppTypeRepository appTypeRepository) {
        this.fastCodec = fastCodec;
        this.instructionContext = instructionContext;
        this.appTypeRepository = appTypeRepository;
    }

    /**
     * Reads the top of the application type stack, so it must only run while createInstructions
     * has a type pushed; an empty stack leaves nothing to peek at.
     */
    private AppField getAppFieldByTemplateFieldFromCurrentAppType(TemplateField templateField) {
        return getAppFieldByTemplateIdAndAppType(templateField, createInstructionCurrentAppType.peek());
    }

    /**
     * Looks up by ID first, then by name when there is no ID or the ID finds nothing; a match is
     * still rejected, with a warning and a null result, when its type or optional flag disagrees
     * with the template field. A null result makes callers fall back to their default accessor, or
     * throw for sequences and dynamic group refs.
     */
    private AppField getAppFieldByTemplateIdAndAppType(TemplateField templateField, AppType appType) {
        AppField appField = null;
        if (templateField.getID() != null)
            appField = appType.getFieldById(templateField.getID());
        if (appField == null)
            appField = appType.getFieldByName(templateField.getName());
        if (appField == null)
            return null;
        // An AppField type with no case in toTemplateFieldType converts to null and skips the type
        // check entirely; for example an INT64 app field matched to a template field of type INT32
        // fails here.
        TemplateField.Type convertedAppFieldType = toTemplateFieldType(appField.getType());
        if (convertedAppFieldType != null && convertedAppFieldType != templateField.getType()) {
            log.warn("AppField/TemplateField type mismatch. AppField=" + appField + ", TemplateField=" + templateField + " convertedAppFieldType=" + convertedAppFieldType);
            return null;
        }
        // The optional rule itself belongs to AppField.validateOptional; this method only passes
        // the template's flag and rejects the match when that check fails.
        if (!appField.validateOptional(templateField.isOptional())) {
            log.warn("AppField/TemplateField optional mismatch. AppField=" + appField + ", TemplateField=" + templateField + " convertedAppFieldType=" + convertedAppFieldType);
            return null;
        }
        return appField;
    }

    /**
     * One-to-one mapping of application field types onto template field types, with REFERENCE
     * becoming TEMPLATE_REF; it lets getAppFieldByTemplateIdAndAppType compare the two kinds of
     * type directly.
     */
    private static TemplateField.Type toTemplateFieldType(AppField.Type type) {
        switch (type) {
            case INT32:
                return TemplateField.Type.INT32;
            case UINT32:
                return TemplateField.Type.UINT32;
            case INT64:
                return TemplateField.Type.INT64;
            case UINT64:
                return TemplateField.Type.UINT64;
            case DECIMAL:
                return TemplateField.Type.DECIMAL;
            case STRING_ASCII:
                return TemplateField.Type.STRING_ASCII;
            case STRING_UNICODE:
                return TemplateField.Type.STRING_UNICODE;
            case BYTE_VECTOR:
                return TemplateField.Type.BYTE_VECTOR;
            case SEQUENCE:
                return TemplateField.Type.SEQUENCE;
            case GROUP:
                return TemplateField.Type.GROUP;
            case REFERENCE:
                return TemplateField.Type.TEMPLATE_REF;
        }
        // Reached for any type without a case above; the caller reads null as "do not check the
        // type".
        return null;
    }

    /**
     * Resolves the application type for a template when the caller gave none, following the
     * codec's mapping mode; it returns null when the chosen keys are absent or nothing matches,
     * and createInstructions turns that null into a TemplateException.
     */
    private AppType getAppTypeByTemplate(Template template) {
        String id = template.getID();
        String typeRef = template.getTypeRef();
        AppType result = null;
        // ID and TYPEREF try one key only and fall through to the final null when that key is
        // missing. ID_TYPEREF and TYPEREF_ID try both keys in their stated order: with TYPEREF_ID,
        // a typeRef "Order" that the repository does not know and an id "5" end in getById("5").
        switch (fastCodec.getMappingMode()) {
            case ID:
                if (id != null)
                    return appTypeRepository.getById(id);
                break;
            case TYPEREF:
                if (typeRef != null)
                    return appTypeRepository.getByName(typeRef);
                break;
            case ID_TYPEREF:
                if (id != null)
                    result = appTypeRepository.getById(id);
                if (result == null && typeRef != null)
                    result = appTypeRepository.getByName(typeRef);
                return result;
            case TYPEREF_ID:
                if (typeRef != null)
                    result = appTypeRepository.getByName(typeRef);
                if (result == null && id != null)
                    result = appTypeRepository.getById(id);
                return result;
        }
        // Also reached when the single key required by ID or TYPEREF mode is null.
        return null;
    }


    /**
     * When appType is null it is derived from the template; a caller that already knows the type
     * can pass it in and skip the mapping lookup. Field instructions are built while the type,
     * template and dictionary name are on the stacks, because every nested lookup reads their
     * tops.
     */
    InstructionContext.TemplateInstruction createInstructions(Template template, AppType appType) throws TemplateException {
        if (log.isTraceEnabled())
            log.trace("Creating instructions for template: " + template);
        // A template with no resolvable application type cannot be built at all, so this fails
        // before any stack is touched.
        if (appType == null) {
            appType = getAppTypeByTemplate(template);
            if (appType == null)
                throw new TemplateException("Could not find apptype for template: " + template.getName());
        }
        createInstructionCurrentAppType.push(appType);
        createInstructionCurrentTemplate.push(template);
        // Only a non-null name is pushed, so the matching pop below must repeat the same null test
        // to keep the stack balanced.
        if (template.getDictionaryName() != null)
            createInstructionCurrentDictionaryName.push(template.getDictionaryName());
        // Each field appends zero or more instructions in template order; a static template ref
        // without an allocated FastAppType can append several, and one whose build comes out empty
        // appends none.
        List<InstructionContext.Instruction> fieldInstructions = new ArrayList<>(template.getFields().size());
        for (TemplateField templateField : template.getFields())
            createInstruction(templateField, fieldInstructions, null);
        // The template instruction uses a SelfFieldAccessor and the application type's factory,
        // plus whatever FastAppType the allocator returns for the template's type ref.
        InstructionContext.TemplateInstruction templateInstruction = instructionContext.new TemplateInstruction(
                new FastCodec.SelfFieldAccessor(), appType.getFactory(), fastAppTypeAllocator.get(template.getTypeRef()),
                fieldInstructions);
        // Pops run in reverse push order, so a nested call that pushed more always leaves the
        // stacks as this call found them.
        if (template.getDictionaryName() != null)
            createInstructionCurrentDictionaryName.pop();
        createInstructionCurrentTemplate.pop();
        createInstructionCurrentAppType.pop();
        return templateInstruction;
    }

    /**
     * Dispatches on the field's declared type to the overload for its concrete subclass; the cast
     * relies on getType() agreeing with the runtime class of the field. defaultFieldAccessor is
     * only non-null when a sequence builds its single element field.
     */
    private void createInstruction(TemplateField templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) throws TemplateException {
        switch (templateField.getType()) {
            case INT32:
                createInstruction((TemplateField.Int32) templateField, result, defaultFieldAccessor);
                break;
            case INT64:
                createInstruction((TemplateField.Int64) templateField, result, defaultFieldAccessor);
                break;
            case UINT32:
                createInstruction((TemplateField.UInt32) templateField, result, defaultFieldAccessor);
                break;
            case UINT64:
                createInstruction((TemplateField.UInt64) templateField, result, defaultFieldAccessor);
                break;
            case DECIMAL:
                createInstruction((TemplateField.Decimal) templateField, result, defaultFieldAccessor);
                break;
            case BYTE_VECTOR:
                createInstruction((TemplateField.ByteVector) templateField, result, defaultFieldAccessor);
                break;
            case STRING_ASCII:
                createInstruction((TemplateField.StringAscii) templateField, result, defaultFieldAccessor);
                break;
            case STRING_UNICODE:
                createInstruction((TemplateField.StringUnicode) templateField, result, defaultFieldAccessor);
                break;
            case GROUP:
                createInstruction((TemplateField.Group) templateField, result, defaultFieldAccessor);
                break;
            case SEQUENCE:
                createInstruction((TemplateField.Sequence) templateField, result, defaultFieldAccessor);
                break;
            case TEMPLATE_REF:
                createInstruction((TemplateField.TemplateRef) templateField, result, defaultFieldAccessor);
                break;
            default:
                // Thrown as an Error rather than a TemplateException, so it escapes callers that
                // catch only template problems.
                throw new Error("Unknown field type: " + templateField.getType());
        }
    }

    /**
     * Picks one instruction class from three choices: the operator (none, constant, copy, default,
     * delta or increment), the optional flag (O or M classes), and whether a dictionary is needed.
     * The accessor comes from the matching application field, else from defaultFieldAccessor,
     * which may itself be null.
     */
    private void createInstruction(TemplateField.Int32 templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        // Without an operator only presence matters, so the choice is between the optional and
        // mandatory no-op classes.
        if (templateFieldOp == null) {
            if (templateField.isOptional()) {
                instr = instructionContext.new Int32FieldNoOpOInstruction(fieldAccessor);
            } else {
                instr = instructionContext.new Int32FieldNoOpMInstruction(fieldAccessor);
            }
        } else {
            switch (templateFieldOp.getType()) {
                case CONSTANT:
                    // constant operator
                    TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int32FieldConstantOpOInstruction(fieldAccessor, op);
                    } else {
                        // A mandatory constant field with no application field to read from gets a
                        // ConstantFieldAccessor built from the operator's initial value, so the
                        // instruction still has an accessor; optional constants get no such
                        // accessor.
                        if (fieldAccessor == null)
                            fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValueAsInt32());
                        instr = instructionContext.new Int32FieldConstantOpMInstruction(fieldAccessor, op);
                    }
                    break;
                case COPY:
                    // copy operator
                    TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                    // Copy, delta and increment keep a previous value, so each gets a dictionary
                    // entry keyed by the operator's key or else by the field name; default and
                    // constant carry their value in the operator and get no dictionary.
                    FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int32FieldCopyOpOInstruction(fieldAccessor, copy, dict);
                    } else {
                        instr = instructionContext.new Int32FieldCopyOpMInstruction(fieldAccessor, copy, dict);
                    }
                    break;
                case DEFAULT:
                    // default operator
                    TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int32FieldDefaultOpOInstruction(fieldAccessor, def);
                    } else {
                        instr = instructionContext.new Int32FieldDefaultOpMInstruction(fieldAccessor, def);
                    }
                    break;
                case DELTA:
                    // delta operator
                    TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                    dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int32FieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                    } else {
                        instr = instructionContext.new Int32FieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                    }
                    break;
                case INCREMENT:
                    // increment operator
                    TemplateFieldOperator.Increment incr = (TemplateFieldOperator.Increment) templateFieldOp;
                    dict = getDictionary(incr.getDictionaryName(), incr.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int32FieldIncrementOpOInstruction(fieldAccessor, incr, dict);
                    } else {
                        instr = instructionContext.new Int32FieldIncrementOpMInstruction(fieldAccessor, incr, dict);
                    }
                    break;
                // Covers operators not valid for this type, such as tail, which only the byte
                // vector and string builders accept.
                default:
                    throw new Error("Illegal field operator type");
            }
        }
        // The field name is attached for debugging only; every branch above either assigns the
        // final instr or throws, so this line always has an instruction.
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Same selection as the Int32 builder with the Int64 instruction classes; a mandatory constant
     * without an application field reads its value through getInitialValueAsInt64.
     */
    private void createInstruction(TemplateField.Int64 templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        if (templateFieldOp == null) {
            if (templateField.isOptional()) {
                instr = instructionContext.new Int64FieldNoOpOInstruction(fieldAccessor);
            } else {
                instr = instructionContext.new Int64FieldNoOpMInstruction(fieldAccessor);
            }
        } else {
            switch (templateFieldOp.getType()) {
                case CONSTANT:
                    // constant operator
                    TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int64FieldConstantOpOInstruction(fieldAccessor, op);
                    } else {
                        // The constant is converted with the 64-bit getter so that the accessor's
                        // value has the width the Int64 instruction uses.
                        if (fieldAccessor == null)
                            fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValueAsInt64());
                        instr = instructionContext.new Int64FieldConstantOpMInstruction(fieldAccessor, op);
                    }
                    break;
                case COPY:
                    // copy operator
                    TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                    FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int64FieldCopyOpOInstruction(fieldAccessor, copy, dict);
                    } else {
                        instr = instructionContext.new Int64FieldCopyOpMInstruction(fieldAccessor, copy, dict);
                    }
                    break;
                case DEFAULT:
                    // default operator
                    TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int64FieldDefaultOpOInstruction(fieldAccessor, def);
                    } else {
                        instr = instructionContext.new Int64FieldDefaultOpMInstruction(fieldAccessor, def);
                    }
                    break;
                case DELTA:
                    // delta operator
                    TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                    dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int64FieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                    } else {
                        instr = instructionContext.new Int64FieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                    }
                    break;
                case INCREMENT:
                    // increment operator
                    TemplateFieldOperator.Increment incr = (TemplateFieldOperator.Increment) templateFieldOp;
                    dict = getDictionary(incr.getDictionaryName(), incr.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new Int64FieldIncrementOpOInstruction(fieldAccessor, incr, dict);
                    } else {
                        instr = instructionContext.new Int64FieldIncrementOpMInstruction(fieldAccessor, incr, dict);
                    }
                    break;
                default:
                    throw new Error("Illegal field operator type");
            }
        }
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Same selection as the Int32 builder with the UInt32 instruction classes; a mandatory
     * constant without an application field reads its value through getInitialValueAsUInt32.
     */
    private void createInstruction(TemplateField.UInt32 templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        if (templateFieldOp == null) {
            if (templateField.isOptional()) {
                instr = instructionContext.new UInt32FieldNoOpOInstruction(fieldAccessor);
            } else {
                instr = instructionContext.new UInt32FieldNoOpMInstruction(fieldAccessor);
            }
        } else {
            switch (templateFieldOp.getType()) {
                case CONSTANT:
                    // constant operator
                    TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt32FieldConstantOpOInstruction(fieldAccessor, op);
                    } else {
                        if (fieldAccessor == null)
                            fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValueAsUInt32());
                        instr = instructionContext.new UInt32FieldConstantOpMInstruction(fieldAccessor, op);
                    }
                    break;
                case COPY:
                    // copy operator
                    TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                    FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt32FieldCopyOpOInstruction(fieldAccessor, copy, dict);
                    } else {
                        instr = instructionContext.new UInt32FieldCopyOpMInstruction(fieldAccessor, copy, dict);
                    }
                    break;
                case DEFAULT:
                    // default operator
                    TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt32FieldDefaultOpOInstruction(fieldAccessor, def);
                    } else {
                        instr = instructionContext.new UInt32FieldDefaultOpMInstruction(fieldAccessor, def);
                    }
                    break;
                case DELTA:
                    // delta operator
                    TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                    dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt32FieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                    } else {
                        instr = instructionContext.new UInt32FieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                    }
                    break;
                case INCREMENT:
                    // increment operator
                    TemplateFieldOperator.Increment incr = (TemplateFieldOperator.Increment) templateFieldOp;
                    dict = getDictionary(incr.getDictionaryName(), incr.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt32FieldIncrementOpOInstruction(fieldAccessor, incr, dict);
                    } else {
                        instr = instructionContext.new UInt32FieldIncrementOpMInstruction(fieldAccessor, incr, dict);
                    }
                    break;
                default:
                    throw new Error("Illegal field operator type");
            }
        }
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Same selection as the Int32 builder with the UInt64 instruction classes; a mandatory
     * constant without an application field reads its value through getInitialValueAsUInt64.
     */
    private void createInstruction(TemplateField.UInt64 templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        if (templateFieldOp == null) {
            if (templateField.isOptional()) {
                instr = instructionContext.new UInt64FieldNoOpOInstruction(fieldAccessor);
            } else {
                instr = instructionContext.new UInt64FieldNoOpMInstruction(fieldAccessor);
            }
        } else {
            switch (templateFieldOp.getType()) {
                case CONSTANT:
                    // constant operator
                    TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt64FieldConstantOpOInstruction(fieldAccessor, op);
                    } else {
                        if (fieldAccessor == null)
                            fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValueAsUInt64());
                        instr = instructionContext.new UInt64FieldConstantOpMInstruction(fieldAccessor, op);
                    }
                    break;
                case COPY:
                    // copy operator
                    TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                    FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt64FieldCopyOpOInstruction(fieldAccessor, copy, dict);
                    } else {
                        instr = instructionContext.new UInt64FieldCopyOpMInstruction(fieldAccessor, copy, dict);
                    }
                    break;
                case DEFAULT:
                    // default operator
                    TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt64FieldDefaultOpOInstruction(fieldAccessor, def);
                    } else {
                        instr = instructionContext.new UInt64FieldDefaultOpMInstruction(fieldAccessor, def);
                    }
                    break;
                case DELTA:
                    // delta operator
                    TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                    dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt64FieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                    } else {
                        instr = instructionContext.new UInt64FieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                    }
                    break;
                case INCREMENT:
                    // increment operator
                    TemplateFieldOperator.Increment incr = (TemplateFieldOperator.Increment) templateFieldOp;
                    dict = getDictionary(incr.getDictionaryName(), incr.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new UInt64FieldIncrementOpOInstruction(fieldAccessor, incr, dict);
                    } else {
                        instr = instructionContext.new UInt64FieldIncrementOpMInstruction(fieldAccessor, incr, dict);
                    }
                    break;
                default:
                    throw new Error("Illegal field operator type");
            }
        }
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * A decimal is built one of two ways: with a single operator it behaves like the integer
     * builders, otherwise it becomes an exponent instruction and a mantissa instruction wrapped in
     * one DecimalFieldIndividualOp instruction. The outer accessor comes from the application
     * field or the default, as in the other scalar builders.
     */
    private void createInstruction(TemplateField.Decimal templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        // The single-operator path has no increment case, so an increment operator on a whole
        // decimal reaches the Error below.
        if (templateField.hasSingleOp()) {
            if (templateFieldOp == null) {
                if (templateField.isOptional()) {
                    instr = instructionContext.new DecimalFieldNoOpOInstruction(fieldAccessor);
                } else {
                    instr = instructionContext.new DecimalFieldNoOpMInstruction(fieldAccessor);
                }
            } else {
                switch (templateFieldOp.getType()) {
                    case CONSTANT:
                        // constant operator
                        TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                        if (templateField.isOptional()) {
                            instr = instructionContext.new DecimalFieldConstantOpOInstruction(fieldAccessor, op);
                        } else {
                            if (fieldAccessor == null)
                                fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValueAsDecimal());
                            instr = instructionContext.new DecimalFieldConstantOpMInstruction(fieldAccessor, op);
                        }
                        break;
                    case COPY:
                        // copy operator
                        TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                        FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                        if (templateField.isOptional()) {
                            instr = instructionContext.new DecimalFieldCopyOpOInstruction(fieldAccessor, copy, dict);
                        } else {
                            instr = instructionContext.new DecimalFieldCopyOpMInstruction(fieldAccessor, copy, dict);
                        }
                        break;
                    case DEFAULT:
                        // default operator
                        TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                        if (templateField.isOptional()) {
                            instr = instructionContext.new DecimalFieldDefaultOpOInstruction(fieldAccessor, def);
                        } else {
                            instr = instructionContext.new DecimalFieldDefaultOpMInstruction(fieldAccessor, def);
                        }
                        break;
                    case DELTA:
                        // delta operator
                        TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                        dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                        if (templateField.isOptional()) {
                            instr = instructionContext.new DecimalFieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                        } else {
                            instr = instructionContext.new DecimalFieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                        }
                        break;
                    default:
                        throw new Error("Illegal field operator type");
                }
            }
        } else {
            // Both parts use their own SelfFieldAccessor and the suffixed dictionary keys, so a
            // copy operator on the exponent and a delta operator on the mantissa of a field named
            // Px store under "Px\ne" and "Px\nm".
            InstructionContext.Instruction expInstr = createDecimalExponentFieldInstruction(templateField);
            expInstr.setDebugField(templateField.getName() + " exponent");
            InstructionContext.Instruction manInstr = createDecimalMantissaFieldInstruction(templateField);
            manInstr.setDebugField(templateField.getName() + " mantissa");
            // The wrapper's optional flag matches the decimal's; the same flag already chose the
            // exponent's O or M class, while the mantissa is always built mandatory.
            if (templateField.isOptional()) {
                instr = instructionContext.new DecimalFieldIndividualOpOInstruction(fieldAccessor, expInstr, manInstr);
            } else {
                instr = instructionContext.new DecimalFieldIndividualOpMInstruction(fieldAccessor, expInstr, manInstr);
            }
        }
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Exponent part of a decimal with individual operators: Int32 instructions that follow the
     * decimal's optional flag, with dictionary keys formed from the field name plus
     * DECIMAL_EXPONENT_SUFFIX.
     */
    private InstructionContext.Instruction createDecimalExponentFieldInstruction(TemplateField.Decimal templateField) {
        FieldAccessor<?, ?> fieldAccessor = new FastCodec.SelfFieldAccessor();
        // With no exponent operator the exponent is a no-op field, optional or mandatory like the
        // decimal.
        if (templateField.getExponentOp() == null) {
            if (templateField.isOptional()) {
                return instructionContext.new Int32FieldNoOpOInstruction(fieldAccessor);
            } else {
                return instructionContext.new Int32FieldNoOpMInstruction(fieldAccessor);
            }
        }

        switch (templateField.getExponentOp().getType()) {
            case CONSTANT:
                // constant operator
                TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateField.getExponentOp();
                if (templateField.isOptional()) {
                    return instructionContext.new Int32FieldConstantOpOInstruction(fieldAccessor, op);
                } else {
                    return instructionContext.new Int32FieldConstantOpMInstruction(fieldAccessor, op);
                }
            case COPY:
                // copy operator
                TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateField.getExponentOp();
                // The dictionary name still comes from the operator or the enclosing stack; only
                // the key is suffixed, and an explicit operator key overrides the suffixed name.
                FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName() + DECIMAL_EXPONENT_SUFFIX);
                if (templateField.isOptional()) {
                    return instructionContext.new Int32FieldCopyOpOInstruction(fieldAccessor, copy, dict);
                } else {
                    return instructionContext.new Int32FieldCopyOpMInstruction(fieldAccessor, copy, dict);
                }
            case DEFAULT:
                // default operator
                TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateField.getExponentOp();
                if (templateField.isOptional()) {
                    return instructionContext.new Int32FieldDefaultOpOInstruction(fieldAccessor, def);
                } else {
                    return instructionContext.new Int32FieldDefaultOpMInstruction(fieldAccessor, def);
                }
            case DELTA:
                // delta operator
                TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateField.getExponentOp();
                dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName() + DECIMAL_EXPONENT_SUFFIX);
                if (templateField.isOptional()) {
                    return instructionContext.new Int32FieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                } else {
                    return instructionContext.new Int32FieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                }
            case INCREMENT:
                // increment operator
                TemplateFieldOperator.Increment incr = (TemplateFieldOperator.Increment) templateField.getExponentOp();
                dict = getDictionary(incr.getDictionaryName(), incr.getDictionaryKey(), templateField.getName() + DECIMAL_EXPONENT_SUFFIX);
                if (templateField.isOptional()) {
                    return instructionContext.new Int32FieldIncrementOpOInstruction(fieldAccessor, incr, dict);
                } else {
                    return instructionContext.new Int32FieldIncrementOpMInstruction(fieldAccessor, incr, dict);
                }
            default:
                throw new Error("Illegal field operator type");
        }
    }

    /**
     * Mantissa part of a decimal with individual operators: Int64 instructions, and only mandatory
     * classes are built here whatever the decimal's optional flag, so presence is carried by the
     * exponent instruction and the wrapping instruction.
     */
    private InstructionContext.Instruction createDecimalMantissaFieldInstruction(TemplateField.Decimal templateField) {
        FieldAccessor<?, ?> fieldAccessor = new FastCodec.SelfFieldAccessor();
        if (templateField.getMantissaOp() == null) {
            // No mantissa operator means a plain mandatory Int64 no-op field.
            return instructionContext.new Int64FieldNoOpMInstruction(fieldAccessor);
        }

        switch (templateField.getMantissaOp().getType()) {
            case CONSTANT:
                // constant operator
                TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateField.getMantissaOp();
                return instructionContext.new Int64FieldConstantOpMInstruction(fieldAccessor, op);
            case COPY:
                // copy operator
                TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateField.getMantissaOp();
                // Keyed by the field name plus DECIMAL_MANTISSA_SUFFIX unless the operator names
                // its own key.
                FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName() + DECIMAL_MANTISSA_SUFFIX);
                return instructionContext.new Int64FieldCopyOpMInstruction(fieldAccessor, copy, dict);
            case DEFAULT:
                // default operator
                TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateField.getMantissaOp();
                return instructionContext.new Int64FieldDefaultOpMInstruction(fieldAccessor, def);
            case DELTA:
                // delta operator
                TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateField.getMantissaOp();
                dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName() + DECIMAL_MANTISSA_SUFFIX);
                return instructionContext.new Int64FieldDeltaOpMInstruction(fieldAccessor, delta, dict);
            case INCREMENT:
                // increment operator
                TemplateFieldOperator.Increment incr = (TemplateFieldOperator.Increment) templateField.getMantissaOp();
                dict = getDictionary(incr.getDictionaryName(), incr.getDictionaryKey(), templateField.getName() + DECIMAL_MANTISSA_SUFFIX);
                return instructionContext.new Int64FieldIncrementOpMInstruction(fieldAccessor, incr, dict);
            default:
                throw new Error("Illegal field operator type");
        }
    }

    /**
     * Same selection as the Int32 builder with ByteVector instruction classes, except that tail
     * replaces increment as the last accepted operator; a mandatory constant without an
     * application field reads its value through getInitialValueAsByteVector.
     */
    private void createInstruction(TemplateField.ByteVector templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        if (templateFieldOp == null) {
            if (templateField.isOptional()) {
                instr = instructionContext.new ByteVectorFieldNoOpOInstruction(fieldAccessor);
            } else {
                instr = instructionContext.new ByteVectorFieldNoOpMInstruction(fieldAccessor);
            }
        } else {
            switch (templateFieldOp.getType()) {
                case CONSTANT:
                    // constant operator
                    TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new ByteVectorFieldConstantOpOInstruction(fieldAccessor, op);
                    } else {
                        if (fieldAccessor == null)
                            fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValueAsByteVector());
                        instr = instructionContext.new ByteVectorFieldConstantOpMInstruction(fieldAccessor, op);
                    }
                    break;
                case COPY:
                    // copy operator
                    TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                    FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new ByteVectorFieldCopyOpOInstruction(fieldAccessor, copy, dict);
                    } else {
                        instr = instructionContext.new ByteVectorFieldCopyOpMInstruction(fieldAccessor, copy, dict);
                    }
                    break;
                case DEFAULT:
                    // default operator
                    TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new ByteVectorFieldDefaultOpOInstruction(fieldAccessor, def);
                    } else {
                        instr = instructionContext.new ByteVectorFieldDefaultOpMInstruction(fieldAccessor, def);
                    }
                    break;
                case DELTA:
                    // delta operator
                    TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                    dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new ByteVectorFieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                    } else {
                        instr = instructionContext.new ByteVectorFieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                    }
                    break;
                // Tail needs the previous value to build on, so like copy and delta it is given a
                // dictionary entry keyed by the operator's key or the field name.
                case TAIL:
                    // tail operator
                    TemplateFieldOperator.Tail tail = (TemplateFieldOperator.Tail) templateFieldOp;
                    dict = getDictionary(tail.getDictionaryName(), tail.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new ByteVectorFieldTailOpOInstruction(fieldAccessor, tail, dict);
                    } else {
                        instr = instructionContext.new ByteVectorFieldTailOpMInstruction(fieldAccessor, tail, dict);
                    }
                    break;
                default:
                    throw new Error("Illegal field operator type");
            }
        }
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Same selection as the byte vector builder with StringAscii instruction classes. This is the
     * only scalar builder that declares TemplateException, because converting the constant's
     * initial value to ASCII can fail.
     */
    private void createInstruction(TemplateField.StringAscii templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) throws TemplateException {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        if (templateFieldOp == null) {
            // Only the no-operator classes receive this flag; it is true when the field name,
            // lower-cased, equals "password", so "Password" and "PASSWORD" also set it.
            boolean isPasswordField = templateField.getName().toLowerCase().equals("password");
            if (templateField.isOptional()) {
                instr = instructionContext.new StringAsciiFieldNoOpOInstruction(fieldAccessor, isPasswordField);
            } else {
                instr = instructionContext.new StringAsciiFieldNoOpMInstruction(fieldAccessor, isPasswordField);
            }
        } else {
            switch (templateFieldOp.getType()) {
                case CONSTANT:
                    // constant operator
                    TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringAsciiFieldConstantOpOInstruction(fieldAccessor, op);
                    } else {
                        // The guard covers the whole try block: the ASCII conversion is only
                        // attempted when no application field supplies an accessor.
                        if (fieldAccessor == null)
                            try {
                                fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValueAsStringAscii());
                            } catch (CharacterCodingException e) {
                                // A CharacterCodingException from the initial value is rethrown as
                                // a TemplateException, so callers see it as a template error.
                                throw new TemplateException(e);
                            }
                        instr = instructionContext.new StringAsciiFieldConstantOpMInstruction(fieldAccessor, op);
                    }
                    break;
                case COPY:
                    // copy operator
                    TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                    FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringAsciiFieldCopyOpOInstruction(fieldAccessor, copy, dict);
                    } else {
                        instr = instructionContext.new StringAsciiFieldCopyOpMInstruction(fieldAccessor, copy, dict);
                    }
                    break;
                case DEFAULT:
                    // default operator
                    TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringAsciiFieldDefaultOpOInstruction(fieldAccessor, def);
                    } else {
                        instr = instructionContext.new StringAsciiFieldDefaultOpMInstruction(fieldAccessor, def);
                    }
                    break;
                case DELTA:
                    // delta operator
                    TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                    dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringAsciiFieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                    } else {
                        instr = instructionContext.new StringAsciiFieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                    }
                    break;
                case TAIL:
                    // tail operator
                    TemplateFieldOperator.Tail tail = (TemplateFieldOperator.Tail) templateFieldOp;
                    dict = getDictionary(tail.getDictionaryName(), tail.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringAsciiFieldTailOpOInstruction(fieldAccessor, tail, dict);
                    } else {
                        instr = instructionContext.new StringAsciiFieldTailOpMInstruction(fieldAccessor, tail, dict);
                    }
                    break;
                default:
                    throw new Error("Illegal field operator type");
            }
        }
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Same selection as the byte vector builder with StringUnicode instruction classes; a
     * mandatory constant without an application field uses getInitialValue() with no conversion.
     */
    private void createInstruction(TemplateField.StringUnicode templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) {
        AppField appField = getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        FieldAccessor<?, ?> fieldAccessor;
        if (appField != null) {
            fieldAccessor = appField.getFieldAccessor();
        } else {
            fieldAccessor = defaultFieldAccessor;
        }
        TemplateFieldOperator templateFieldOp = templateField.getOp();
        final InstructionContext.Instruction instr;
        if (templateFieldOp == null) {
            if (templateField.isOptional()) {
                instr = instructionContext.new StringUnicodeFieldNoOpOInstruction(fieldAccessor);
            } else {
                instr = instructionContext.new StringUnicodeFieldNoOpMInstruction(fieldAccessor);
            }
        } else {
            switch (templateFieldOp.getType()) {
                case CONSTANT:
                    // constant operator
                    TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringUnicodeFieldConstantOpOInstruction(fieldAccessor, op);
                    } else {
                        if (fieldAccessor == null)
                            fieldAccessor = new FastCodec.ConstantFieldAccessor(op.getInitialValue());
                        instr = instructionContext.new StringUnicodeFieldConstantOpMInstruction(fieldAccessor, op);
                    }
                    break;
                case COPY:
                    // copy operator
                    TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateFieldOp;
                    FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringUnicodeFieldCopyOpOInstruction(fieldAccessor, copy, dict);
                    } else {
                        instr = instructionContext.new StringUnicodeFieldCopyOpMInstruction(fieldAccessor, copy, dict);
                    }
                    break;
                case DEFAULT:
                    // default operator
                    TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateFieldOp;
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringUnicodeFieldDefaultOpOInstruction(fieldAccessor, def);
                    } else {
                        instr = instructionContext.new StringUnicodeFieldDefaultOpMInstruction(fieldAccessor, def);
                    }
                    break;
                case DELTA:
                    // delta operator
                    TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateFieldOp;
                    dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringUnicodeFieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                    } else {
                        instr = instructionContext.new StringUnicodeFieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                    }
                    break;
                case TAIL:
                    // tail operator
                    TemplateFieldOperator.Tail tail = (TemplateFieldOperator.Tail) templateFieldOp;
                    dict = getDictionary(tail.getDictionaryName(), tail.getDictionaryKey(), templateField.getName());
                    if (templateField.isOptional()) {
                        instr = instructionContext.new StringUnicodeFieldTailOpOInstruction(fieldAccessor, tail, dict);
                    } else {
                        instr = instructionContext.new StringUnicodeFieldTailOpMInstruction(fieldAccessor, tail, dict);
                    }
                    break;
                default:
                    throw new Error("Illegal field operator type");
            }
        }
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Builds a group either as a dynamic template ref, when its only child is a template ref with
     * no name, or as a group instruction over its children. Any dictionary name the group declares
     * is pushed first so its children inherit it, and every exit path pops it again.
     */
    private void createInstruction(TemplateField.Group templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) throws TemplateException {
        if (templateField.getDictionaryName() != null)
            createInstructionCurrentDictionaryName.push(templateField.getDictionaryName());
        // The match is cast to AppField.Group, and it may be null when the current application
        // type has no acceptable field for this group.
        AppField.Group appField = (AppField.Group) getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        // The dynamic-ref shape is exactly one child of type TEMPLATE_REF whose template ref is
        // null; a named ref, or any other child list, takes the ordinary group path below.
        if (templateField.getFields().size() == 1 && (templateField.getFields().get(0)).getType() == TemplateField.Type.TEMPLATE_REF) {
            TemplateField.TemplateRef refField = (TemplateField.TemplateRef) templateField.getFields().get(0);
            // The dynamic form needs an application group field with no type ref; without an
            // application field, or with one that has a type ref, the build fails with a
            // TemplateException.
            if (refField.getTemplateRef() == null) {
                if (appField == null)
                    throw new TemplateException("Missing group app field for template field: " + templateField);
                if (appField.getTypeRef() != null)
                    throw new TemplateException("Group field expected static ref, but template contained dynamic ref: " + appField);
                if (templateField.isOptional()) {
                    result.add(instructionContext.new GroupTemplateRefDynamicOInstruction(appField.getFieldAccessor()));
                } else {
                    result.add(instructionContext.new GroupTemplateRefDynamicMInstruction(appField.getFieldAccessor()));
                }
                // This early return must repeat the pop, or the group's dictionary name would stay
                // on the stack for every later field.
                if (templateField.getDictionaryName() != null)
                    createInstructionCurrentDictionaryName.pop();
                return;
            }
        }
        // With an application field, its type ref names the application type whose fields the
        // children are matched against; that type is on top of the stack only while the children
        // are built.
        if (appField != null) {
            AppType groupAppType = appTypeRepository.getByName(appField.getTypeRef());
            if (groupAppType == null)
                throw new TemplateException("Unknown application type: " + appField.getTypeRef());
            createInstructionCurrentAppType.push(groupAppType);
            InstructionContext.Instruction instr = createGroupFieldInstruction(appField.getFieldAccessor(),
                    groupAppType, fastAppTypeAllocator.get(templateField.getTypeRef()), templateField.getFields(),
                    templateField.isOptional());
            instr.setDebugField(templateField.getName());
            result.add(instr);
            createInstructionCurrentAppType.pop();
        } else {
            // Without an application field the group gets a null accessor and factory, and nothing
            // is pushed, so its children are matched against the enclosing application type; this
            // path also sets no debug field.
            result.add(createGroupFieldInstruction(null, null, fastAppTypeAllocator.get(templateField.getTypeRef()),
                    templateField.getFields(), templateField.isOptional()));
        }
        // Pops only when a name was pushed at the start of the method.
        if (templateField.getDictionaryName() != null)
            createInstructionCurrentDictionaryName.pop();
    }

    /**
     * Builds all child instructions with no default accessor, then picks one of four classes from
     * two flags: optional or mandatory, and whether any child needs presence map bits. The factory
     * is taken from appType, or is null when appType is null.
     */
    private InstructionContext.Instruction createGroupFieldInstruction(FieldAccessor<?, ?> fieldAccessor,
                                                                      AppType appType, FastAppType fastAppType,
                                                                      List<TemplateField> templateInstructions, boolean optional) throws TemplateException {
        boolean needPmap = false;
        List<InstructionContext.Instruction> fInstrs = new ArrayList<>(templateInstructions.size());
        // Children append to a fresh list, so a nested static template ref can add several
        // instructions here and an empty one adds none.
        for (TemplateField f : templateInstructions)
            createInstruction(f, fInstrs, null);
        // The scan stops at the first child that reports a non-zero bit count; if the second of
        // three children reports 1, the third is never checked and the Pmap class is chosen.
        for (InstructionContext.Instruction fInstr : fInstrs) {
            if (fInstr.getPMapBitsRequired() != 0) {
                needPmap = true;
                break;
            }
        }
        if (needPmap) {
            if (optional) {
                return instructionContext.new GroupFieldPmapOInstruction(fieldAccessor,
                        appType == null ? null : appType.getFactory(), fastAppType, fInstrs);
            } else {
                return instructionContext.new GroupFieldPmapMInstruction(fieldAccessor,
                        appType == null ? null : appType.getFactory(), fastAppType, fInstrs);
            }
        } else {
            if (optional) {
                return instructionContext.new GroupFieldOInstruction(fieldAccessor,
                        appType == null ? null : appType.getFactory(), fastAppType, fInstrs);
            } else {
                return instructionContext.new GroupFieldMInstruction(fieldAccessor,
                        appType == null ? null : appType.getFactory(), fastAppType, fInstrs);
            }
        }
    }

    /**
     * Builds a sequence from a length instruction and one element instruction. A sequence must
     * match an application field, unlike scalars and groups, because the element type and the
     * accessor both come from that field.
     */
    private void createInstruction(TemplateField.Sequence templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) throws TemplateException {
        if (templateField.getDictionaryName() != null)
            createInstructionCurrentDictionaryName.push(templateField.getDictionaryName());
        // A null match, including one rejected for a type or optional mismatch, is fatal here
        // rather than falling back to a default accessor.
        AppField.Sequence appField = (AppField.Sequence) getAppFieldByTemplateFieldFromCurrentAppType(templateField);
        if (appField == null)
            throw new TemplateException("Unknown sequence field: " + templateField.getName());

        // Built after the dictionary push, so a length operator without its own dictionary name
        // inherits the sequence's; the debug label is the sequence name plus the length name, for
        // example "Legs length" when no length name is given.
        InstructionContext.Instruction lengthInstruction = createLengthFieldInstruction(templateField);
        lengthInstruction.setDebugField(templateField.getName() + " " + (templateField.getLengthName() != null ? templateField.getLengthName() : "length"));

        InstructionContext.Instruction elementInstruction = null;
        // A type ref on the application field means each element is a group of that application
        // type. Its fields are built against that type, with a SelfFieldAccessor, no FastAppType
        // and mandatory presence.
        if (appField.getTypeRef() != null) {
            AppType elementAppType = appTypeRepository.getByName(appField.getTypeRef());
            if (elementAppType == null)
                throw new TemplateException("Unknown application type: " + appField.getTypeRef());
            createInstructionCurrentAppType.push(elementAppType);
            elementInstruction = createGroupFieldInstruction(new FastCodec.SelfFieldAccessor(), elementAppType, null, templateField.getFields(), false);
            createInstructionCurrentAppType.pop();
        } else {
            // not a group - the element must be a single field, wrapped when it needs presence map bits
            if (templateField.getFields().size() != 1)
                throw new TemplateException("Incompatible sequence elements");
            List<InstructionContext.Instruction> elementInstructions = new ArrayList<>(1);
            // The single element is built with a SelfFieldAccessor as its default, so it still has
            // an accessor when no application field matches its name.
            createInstruction(templateField.getFields().get(0), elementInstructions, new FastCodec.SelfFieldAccessor());
            if (elementInstructions.size() != 1)
                throw new TemplateException("Incompatible sequence elements");
            elementInstruction = elementInstructions.get(0);
            // Wrapped when the element's own instruction needs presence map bits; an element that
            // needs none is used as built.
            if (elementInstruction.getPMapBitsRequired() != 0)
                elementInstruction = instructionContext.new PmapWrapperInstruction(elementInstruction);
        }

        // Looked up after all child instructions exist, but this order has no effect on the
        // lookup: only the sequence's type ref is passed to the allocator.
        FastAppType fastAppType = fastAppTypeAllocator.get(templateField.getTypeRef());

        // Pops before the sequence instruction is made; every dictionary this sequence needs has
        // already been resolved by this point.
        if (templateField.getDictionaryName() != null)
            createInstructionCurrentDictionaryName.pop();

        // The sequence instruction writes through the application field's accessor, while the
        // length and element instructions use their own accessors.
        FieldAccessor<?, ?> fieldAccessor = appField.getFieldAccessor();
        InstructionContext.Instruction instr;
        if (templateField.isOptional())
            instr = instructionContext.new SequenceFieldOInstruction(fieldAccessor,
                    fastAppType, lengthInstruction, elementInstruction);
        else
            instr = instructionContext.new SequenceFieldMInstruction(fieldAccessor,
                    fastAppType, lengthInstruction, elementInstruction);
        instr.setDebugField(templateField.getName());
        result.add(instr);
    }

    /**
     * Builds the length part of a sequence as a UInt32 instruction that follows the sequence's
     * optional flag, with dictionary keys taken from the length name rather than the sequence
     * name.
     */
    private InstructionContext.Instruction createLengthFieldInstruction(TemplateField.Sequence templateField) {
        FieldAccessor<?, ?> fieldAccessor = new FastCodec.SelfFieldAccessor();
        if (templateField.getLengthOp() == null) {
            if (templateField.isOptional()) {
                return instructionContext.new UInt32FieldNoOpOInstruction(fieldAccessor);
            } else {
                return instructionContext.new UInt32FieldNoOpMInstruction(fieldAccessor);
            }
        }

        switch (templateField.getLengthOp().getType()) {
            case CONSTANT:
                // constant operator
                TemplateFieldOperator.Constant op = (TemplateFieldOperator.Constant) templateField.getLengthOp();
                if (templateField.isOptional()) {
                    return instructionContext.new UInt32FieldConstantOpOInstruction(fieldAccessor, op);
                } else {
                    return instructionContext.new UInt32FieldConstantOpMInstruction(fieldAccessor, op);
                }
            case COPY:
                // copy operator
                TemplateFieldOperator.Copy copy = (TemplateFieldOperator.Copy) templateField.getLengthOp();
                // When both the operator key and the length name are null, getDictionary returns a
                // private single-entry dictionary, so that length's previous value is shared with
                // no other field.
                FastCodec.Dictionary dict = getDictionary(copy.getDictionaryName(), copy.getDictionaryKey(), templateField.getLengthName());
                if (templateField.isOptional()) {
                    return instructionContext.new UInt32FieldCopyOpOInstruction(fieldAccessor, copy, dict);
                } else {
                    return instructionContext.new UInt32FieldCopyOpMInstruction(fieldAccessor, copy, dict);
                }
            case DEFAULT:
                // default operator
                TemplateFieldOperator.Default def = (TemplateFieldOperator.Default) templateField.getLengthOp();
                if (templateField.isOptional()) {
                    return instructionContext.new UInt32FieldDefaultOpOInstruction(fieldAccessor, def);
                } else {
                    return instructionContext.new UInt32FieldDefaultOpMInstruction(fieldAccessor, def);
                }
            case DELTA:
                // delta operator
                TemplateFieldOperator.Delta delta = (TemplateFieldOperator.Delta) templateField.getLengthOp();
                dict = getDictionary(delta.getDictionaryName(), delta.getDictionaryKey(), templateField.getLengthName());
                if (templateField.isOptional()) {
                    return instructionContext.new UInt32FieldDeltaOpOInstruction(fieldAccessor, delta, dict);
                } else {
                    return instructionContext.new UInt32FieldDeltaOpMInstruction(fieldAccessor, delta, dict);
                }
            case INCREMENT:
                // increment operator
                TemplateFieldOperator.Increment incr = (TemplateFieldOperator.Increment) templateField.getLengthOp();
                dict = getDictionary(incr.getDictionaryName(), incr.getDictionaryKey(), templateField.getLengthName());
                if (templateField.isOptional()) {
                    return instructionContext.new UInt32FieldIncrementOpOInstruction(fieldAccessor, incr, dict);
                } else {
                    return instructionContext.new UInt32FieldIncrementOpMInstruction(fieldAccessor, incr, dict);
                }
            default:
                throw new Error("Illegal field operator type");
        }
    }

    /**
     * A template ref with no name becomes a dynamic instruction. A named ref is resolved through
     * the codec and built from the referenced template's fields, either wrapped in a static
     * instruction or appended directly to the caller's list. In both cases nothing is pushed, so
     * the referenced fields are matched against the referencing application type and dictionary
     * name.
     */
    private void createInstruction(TemplateField.TemplateRef templateField, List<InstructionContext.Instruction> result, FieldAccessor<?, ?> defaultFieldAccessor) throws TemplateException {
        if (templateField.getTemplateRef() == null) {
            result.add(instructionContext.new TemplateRefDynamicInstruction(new FastCodec.SelfFieldAccessor()));
        } else {
            // Fails with the same message whether the name is unknown to the codec or is known but
            // has no template attached.
            TemplateInfo templateInfo = fastCodec.getTemplateInfoByName(templateField.getTemplateRef());
            if (templateInfo == null)
                throw new TemplateException("Unknown template: " + templateField.getTemplateRef());
            Template template = templateInfo.getTemplate();
            if (template == null)
                throw new TemplateException("Unknown template: " + templateField.getTemplateRef());
            FastAppType fastAppType = fastAppTypeAllocator.get(template.getTypeRef());
            // With a FastAppType the referenced fields are built into their own list; if that list
            // comes out empty, no instruction is added at all.
            if (fastAppType != null) {
                List<InstructionContext.Instruction> subResult = new ArrayList<>(template.getFields().size());
                for (TemplateField f : template.getFields())
                    createInstruction(f, subResult, null);
                if (!subResult.isEmpty())
                    result.add(instructionContext.new TemplateRefStaticInstruction(fastAppType, subResult));
            } else {
                // Without a FastAppType the referenced fields are inlined into the caller's list
                // as if they had been written in place.
                for (TemplateField f : template.getFields())
                    createInstruction(f, result, null);
            }
        }
    }

    /**
     * Resolves the dictionary a stateful operator reads and writes. The key falls back to the
     * field name; the dictionary name falls back to the innermost pushed name, else to the global
     * dictionary. The type and template names then route to the codec's type and template
     * dictionaries, and any other name to a named one.
     */
    private FastCodec.Dictionary getDictionary(String dictionaryName, String key, String name) {
        if (key == null)
            key = name; // the key defaults to the field name
        // With neither a key nor a name there is nothing to share under, so the operator gets a
        // fresh single-entry dictionary of its own; two such operators never see each other's
        // values.
        if (key == null) {
            return new FastCodec.SingleEntryDictionary(dictionaryName, key, fastCodec.createEntry());
        }
        if (dictionaryName == null) {
            // inherit the enclosing dictionary name, or fall back to the global dictionary
            if (createInstructionCurrentDictionaryName.isEmpty())
                dictionaryName = FastCodec.GLOBAL;
            else
                dictionaryName = createInstructionCurrentDictionaryName.peek();
        }
        // dictionaryName cannot be null here because it was defaulted above; it is compared by
        // string value against the codec's TYPE and TEMPLATE constants, and for example a name
        // "session" with key "SeqNo" goes to getNamedDictionary("session", "SeqNo").
        switch (dictionaryName) {
            case FastCodec.TYPE:
                return fastCodec.getTypeDictionary(key);
            case FastCodec.TEMPLATE:
                return fastCodec.getTemplateDictionary(key);
            default:
                return fastCodec.getNamedDictionary(dictionaryName, key);
        }
    }

}
