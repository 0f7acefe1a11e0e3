package se.fennevik.fast.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import se.fennevik.fast.FieldAccessor;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.application.AppTypeRepository;
import se.fennevik.fast.application.AppTypeTypeAccessor;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;

/**
 * The main encoder/decoder class.
 *
 */
public class FastCodec {

    static final String GLOBAL = "global";
    /**
     * Key of the global dictionary entry that holds the previous template id, shared by encoding
     * and decoding.
     */
    static final String TID_KEY = "_tid";
    static final String TYPE = "type";
    static final String TEMPLATE = "template";

    private final InstructionContext.TIDInstruction tidInstruction;

    private final AppTypeTypeAccessor typeAccessor;
    private final AppTypeRepository appTypeRepository;
    private final InstructionContext instructionContext;
    private final InstructionCreator instructionCreator;

    /**
     * The {@link FastCodec} mapping mode
     *
     */
    public static enum MappingMode {
        /**
         * Templates are mapped using the "id" attribute
         */
        ID,
        /**
         * Templates are mapped using the "typeref" attribute
         */
        TYPEREF,
        /**
         * Templates are mapped using the "id" attribute and fallback to
         * "typeref" if no "id" is defined or no match.
         */
        TYPEREF_ID,
        /**
         * Templates are mapped using the "typeref" attribute and fallback to
         * "id" if no "typeref" is defined or no match.
         */
        ID_TYPEREF
    }

    private final Map<String, TemplateInfo> templateInfoByName = new HashMap<>(32, 0.5f);
    private final Map<Long, TemplateInfo> templateInfoByTid = new HashMap<>(32, 0.5f);
    /**
     * Templates matching each message type under the current mapping mode. Cleared whenever a
     * template is registered, because the set of matches may change.
     */
    private final Map<Object, TemplatesChoice> cacheTemplatesChoiceByType = new HashMap<>(32, 0.5f);
    private TemplateChooser defaultTemplateChooser;
    private final Map<Object, TemplateChooser> templateChooserByType = new HashMap<>(32, 0.5f);

    // dictionary name -> dictionary key -> dictionary value
    private final Map<String, Map<String, Dictionary>> namedDictionaries = new HashMap<>();

    private final Map<String, Dictionary> typeDictionaries = new HashMap<>();
    private final Map<String, Map<String, Dictionary>> templateDictionaries = new HashMap<>();
    /**
     * Every entry created by createEntry or by a type dictionary, so reset() can clear them all in
     * one pass.
     */
    private final Collection<DictionaryEntry> dictionaryEntries = new ArrayList<>();

    private MappingMode mappingMode = MappingMode.TYPEREF;

    private boolean autoResetTID = false;

    // sanity check for the max sequence length
    private int maxSequenceLength = 100000;

    FastCodec(Collection<AppType> appTypes, AppTypeTypeAccessor typeAccessor) {
        this.typeAccessor = Objects.requireNonNull(typeAccessor);
        appTypeRepository = new AppTypeRepository();
        instructionContext = new InstructionContext(this);
        instructionCreator = new InstructionCreator(this, instructionContext, appTypeRepository);

        // The TID dictionary entry is created before any app type is registered. The instruction
        // passes the id through a SelfFieldAccessor instead of a message field.
        tidInstruction =
                instructionContext.new TIDInstruction(new SelfFieldAccessor(), getTidDictionary());
        tidInstruction.setDebugField("TID");

        if (appTypes != null) {
            for (AppType appType : appTypes) {
                registerAppType(appType);
            }
        }
    }
    int getMaxSequenceLength() {
        return maxSequenceLength;
    }
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("FastCodec[");
        str.append("apptypes=").append(appTypeRepository.getAll());
        str.append("]");
        return str.toString();
    }

    /**
     * Sets the mapping mode. Default is {@link MappingMode#TYPEREF}.
     * This is a global setting.
     *
     * @param mappingMode the mapping mode
     */
    public void setMappingMode(MappingMode mappingMode) {
        if (mappingMode == null) {
            throw new NullPointerException("mappingMode");
        }
        this.mappingMode = mappingMode;
    }

    /**
     * Set the max sequence length. Default is 100000.
     *
     * @param maxSequenceLength the max sequence length
     */
    public void setMaxSequenceLength(int maxSequenceLength) {
        this.maxSequenceLength = maxSequenceLength;
    }

    /** Sets the auto reset TID mode. When true the TID dictionary is reset
     *  before each
     *  {@link #encodeMessage(Object, FastOutputStream)} call.
     *  Default is false.
     *  @param autoResetTID true enables auto reset TID mode
     */
    public void setAutoResetTID(boolean autoResetTID) {
        this.autoResetTID = autoResetTID;
    }

    /**
     * Sets the default template chooser.
     */
    public void setDefaultTemplateChooser(TemplateChooser tc) {
        defaultTemplateChooser = tc;
    }

    /**
     * Sets the template chooser for a certain type.
     */
    public void registerTemplateChooser(Object type, TemplateChooser tc) {
        templateChooserByType.put(type, tc);
    }

    /**
     * Register an AppType
     */
    public final void registerAppType(AppType appType) {
        appTypeRepository.register(appType);
    }

    /**
     * Registers all templates
     *
     * @param templates the templates to register
     */
    public void registerTemplates(Templates templates) {
        if (templates.getDictionaryName() != null) {
            // Normalized only when the templates carry a dictionary name; registerTemplate expects
            // normalized templates.
            templates = templates.normalize();
        }
        for (Template template : templates.getTemplates()) {
            registerTemplate(template);
        }
    }

    /**
     * Registers a template
     *
     * @param template the template to register
     */

    public void registerTemplate(Template template) {
        // templates must be normalized before
        TemplateInfo templateInfo = getOrCreateTemplateInfoByName(template.getName());
        // Drops cached instructions so they are rebuilt from the new template on next use.
        templateInfo.setTemplateInstruction(null);
        templateInfo.setTemplate(template);
        cacheTemplatesChoiceByType.clear();
    }
    /**
     * Registers a template id to a template name mapping manually
     * @param name the template name
     * @param newTid the template id
     */
    public void registerMapping(String name, long newTid) {
        TemplateInfo templateInfo = getOrCreateTemplateInfoByName(name);
        Long currentTid = templateInfo.getTid();
        if (currentTid != null) {
            // Removes the old id only if it still maps to this info, because another name may have
            // claimed that id since.
            if (templateInfoByTid.get(currentTid) == templateInfo) {
                templateInfoByTid.remove(currentTid);
            }
        }
        templateInfo.setTid(newTid);
        templateInfoByTid.put(newTid, templateInfo);
    }

    private TemplateInfo getOrCreateTemplateInfoByName(String name) {
        TemplateInfo templateInfo = templateInfoByName.get(name);
        if (templateInfo != null) {
            return templateInfo;
        }

        templateInfo = new TemplateInfo(name);
        templateInfoByName.put(name, templateInfo);
        return templateInfo;

    }

    TemplateInfo getTemplateInfoByName(String name) {
        return templateInfoByName.get(name);
    }

    MappingMode getMappingMode() {
        return mappingMode;
    }

    /**
     * Reset all dictionaries
     */
    public void reset() {
        // Clears every entry, the TID entry included, so the next message cannot depend on earlier
        // values.
        for (DictionaryEntry dictionaryEntry : dictionaryEntries) {
            dictionaryEntry.clear();
        }
    }

    /**
     * Decoding partial message, can be used to process one packet at the time.
     * It will try to read one message from the current position of the input stream
     * and leaves the input stream at the end of the message if successful.
     * The message will be decoded using template mappings defined earlier.
     *
     * @param in the {@link FastInputStream}
     * @return The decoded message.
     * @throws FastCodecException if error
     */
    public Object decodeMessage(FastInputStream in) throws FastCodecException {

        try {
            return internalDecodeTemplate(in);
        } catch (FastCodecException e) {
            // Attaches the outermost object being decoded, unless a deeper layer already attached
            // one.
            if (!instructionContext.currentObject.isEmpty()
                    && e.getFastMessage() == null)
                e.initFastMessage(instructionContext.currentObject.first());
            throw e;
        } finally {
            // Always runs, so a failed message leaves no decoding state behind for the next call.
            instructionContext.cleanup();
        }
    }


    private void resetTidDictionaryValue() {
        tidInstruction.getDictionary().getCurrentEntry().clear();
    }

    /**
     * Set the dictionary value of the TID dictionary.
     *
     * @param value the TID value
     */
    public void setTidDictionaryValue(Long value) {
        // Null makes the TID entry undefined instead of storing null as a defined value.
        if (value == null) {
            resetTidDictionaryValue();
        } else {
            tidInstruction.getDictionary().getCurrentEntry().setValue(value);
        }
    }

    /**
     * Get the TID dictionary value
     *
     * @return the TID value
     */
    public Long getTidDictionaryValue() {
        // Null when undefined, since clear() also nulls the value.
        return (Long) tidInstruction.getDictionary().getCurrentEntry().getValue();
    }


    /**
     * A null name means "global". Any name starting with "type" or "template" always throws.
     * "type=abc" gives UnsupportedOperationException, and "typeX" or "type" gives
     * IllegalArgumentException.
     */
    private DictionaryEntry getDictionaryEntry(String dictionary, String key) {
        if (dictionary == null) {
            dictionary = GLOBAL;
        } else if (dictionary.startsWith(TYPE)) {
            int offset = TYPE.length();
            if (dictionary.length() == offset || dictionary.charAt(offset) != '=')
                throw new IllegalArgumentException("Type dictionary should have the format \"type=abc\"");
            throw new UnsupportedOperationException("Type dictionary is not supported yet");
        } else if (dictionary.startsWith(TEMPLATE)) {
            int offset = TEMPLATE.length();
            if (dictionary.length() == offset || dictionary.charAt(offset) != '=')
                throw new IllegalArgumentException("Template dictionary should have the format \"template=abc\"");
            throw new UnsupportedOperationException("Template dictionary is not supported yet");
        }
        // Creates the dictionary and its entry on first access, so reading an unknown key yields
        // null rather than failing.
        return getNamedDictionary(dictionary, key).getCurrentEntry();
    }
    /**
     * Reset the dictionary value, when supported
     * @param dictionary the dictionary name; if null use "global"
     * @param key the dictionary key
     */
    public void resetDictionaryValue(String dictionary, String key) {
        DictionaryEntry dictionaryEntry = getDictionaryEntry(dictionary, key);
        dictionaryEntry.clear();
    }

    /**
     * Set the dictionary value, when supported
     * @param dictionary the dictionary name; if null use "global"
     * @param key the dictionary key
     * @param value the value to set
     */
    public void setDictionaryValue(String dictionary, String key, Object value) {
        DictionaryEntry dictionaryEntry = getDictionaryEntry(dictionary, key);
        dictionaryEntry.setValue(value);
    }

    /**
     * Get the dictionary value, when supported
     * @param dictionary the dictionary name; if null use "global"
     * @param key the dictionary key
     * @return the dictionary value
     */
    public Object getDictionaryValue(String dictionary, String key) {
        DictionaryEntry dictionaryEntry = getDictionaryEntry(dictionary, key);
        return dictionaryEntry.getValue();
    }
    /**
     * Check if the dictionary value is defined (or undefined)
     * @param dictionary the dictionary name; if null use "global"
     * @param key the dictionary key
     * @return true if the dictionary value is defined
     */
    public boolean isDictionaryValueDefined(String dictionary, String key) {
        DictionaryEntry dictionaryEntry = getDictionaryEntry(dictionary, key);
        return dictionaryEntry.isDefined();
    }

    /**
     * Encoding partial message. It will encode a message with the template mapping defined earlier.
     *
     * @param msg the message
     * @param out the output stream
     * @throws FastCodecException
     * @throws RequiredFieldException
     */
    public void encodeMessage(Object msg, FastOutputStream out)
            throws FastCodecException, RequiredFieldException {

        try {
            // Clears the previous id so that this message does not rely on the id from the last
            // encoded message.
            if (autoResetTID) {
                resetTidDictionaryValue();
            }
            internalEncodeTemplate(msg, out);
        } catch (FastCodecException e) {
            if (!instructionContext.currentObject.isEmpty()
                    && e.getFastMessage() == null)
                e.initFastMessage(instructionContext.currentObject.first());
            throw e;
        } finally {
            instructionContext.cleanup();
        }
    }

    final Object internalDecodeTemplate(FastInputStream in)
            throws FastCodecException {
        BitSet pmap;
        try {
            // The presence map comes first. The TID then takes its bits from the same map at the
            // shared position before the template fields do.
            pmap = in.readPresenceMap();
        } catch (IOException ex) {
            throw new FastCodecException("Read PMAP failed", ex);
        }

        IntPosition pmapPosition = new IntPosition(0);

        // decode tid
        tidInstruction.decode(pmap, pmapPosition, in);

        // The decoded id is read back from the TID's self accessor.
        Long tid = (Long) tidInstruction.fieldAccessor.getField(null);
        TemplateInfo templateInfo = templateInfoByTid.get(tid);
        if (templateInfo == null) {
            throw new TemplateException("Unknown template id: " + tid);
        }

        Template template = templateInfo.getTemplate();
        if (template == null) {
            throw new TemplateException("Missing template; no template registered for template id" + tid +
                    " with name " + templateInfo.getName());
        }

        InstructionContext.TemplateInstruction templateInstruction =
                templateInfo.getTemplateInstructions();
        // Instructions are built lazily and cached on the TemplateInfo. On decode no app type is
        // passed.
        if (templateInstruction == null) {
            templateInstruction =
                    instructionCreator.createInstructions(template, null);
            // cache instructions
            templateInfo.setTemplateInstruction(templateInstruction);
        }

        try {
            // reset
            if (template.isReset()) {
                // On decode the TID is read before this reset, so it is put back: the encoder
                // resets before it writes the TID and keeps the id for the next message.
                reset();
                setTidDictionaryValue(tid);
            }

            // decode template
            templateInstruction.decode(pmap, pmapPosition, in);

            return templateInstruction.fieldAccessor.getField(null);

        } catch (FastCodecException e) {
            // Codec exceptions pass through unchanged. Any other Throwable, including Errors, is
            // wrapped with the current message attached.
            throw e;
        } catch (Throwable e) {
            FastCodecException ex = new FastCodecException(e);
            if (!instructionContext.currentObject.isEmpty())
                ex.initFastMessage(instructionContext.currentObject.first());
            throw ex;
        }
    }

    void internalEncodeTemplate(Object value, FastOutputStream out)
        throws FastCodecException {
        // Get the type
        Object type = typeAccessor.getType(value);

        // Find template by type
        TemplateInfo templateInfo;
        // The set of matching templates is computed once per type and then served from the cache
        // until a template is registered.
        TemplatesChoice templatesChoice = cacheTemplatesChoiceByType.get(type);
        if (templatesChoice == null) {
            AppType appType = appTypeRepository.getByType(type);
            if (appType == null) {
                throw new TemplateException("Cannot find AppType for type: " + type);
            }
            Map<String, TemplateInfo> templates = new HashMap<>();
            for (TemplateInfo ti : templateInfoByName.values()) {
                Template t = ti.getTemplate();
                if (t == null)
                    continue;

                String typeRef = t.getTypeRef();
                String id = t.getID();

                boolean match = false;

                switch (mappingMode) {
                case ID:
                    match = (id != null && id.equals(appType.getID()));
                    break;
                case TYPEREF:
                    match = (typeRef != null && typeRef.equals(appType.getName()));
                    break;
                case ID_TYPEREF:
                // Both combined modes behave the same here: a template matches on either its id or
                // its typeref.
                case TYPEREF_ID:
                    match = ((id != null && id.equals(appType.getID()))
                            || (typeRef != null && typeRef.equals(appType.getName())));
                    break;
                }

                if (match) {
                    templates.put(ti.getName(), ti);
                }
            }
            // Nothing is cached when no template matches, so the search runs again on the next
            // call for this type.
            if (templates.isEmpty()) {
                throw new TemplateException("Cannot find templates for AppType: " + appType);
            }
            templatesChoice = new TemplatesChoice(appType, templates);
            cacheTemplatesChoiceByType.put(type, templatesChoice);
        }

        // A chooser is consulted only when more than one template matches.
        if (templatesChoice.size() == 1) {
            templateInfo = templatesChoice.getChoice(0);
        } else {
            // Multiple templates; we need a chooser
            TemplateChooser chooser = templateChooserByType.get(type);
            // A chooser registered for the type takes precedence over the default one.
            if (chooser == null) {
                chooser = defaultTemplateChooser;
            }
            if (chooser == null) {
                throw new TemplateException("Value can be encoded with multiple templates "
                        + "and no chooser registered: " + value);
            }
            templateInfo = chooser.chooseTemplate(templatesChoice, value);
            if (templateInfo == null) {
                throw new TemplateException("Value can be encoded with multiple templates "
                        + "but the registered chooser returned null: " + value);

            }
        }

        Long tid = templateInfo.getTid();
        // An id exists only after registerMapping has been called for this template name.
        if (tid == null) {
            throw new TemplateException("Cannot find template id for template: " +
                    templateInfo.getName());
        }

        InstructionContext.TemplateInstruction templateInstruction =
                templateInfo.getTemplateInstructions();
        if (templateInstruction == null) {
            // Instructions are built with the app type of the value being encoded and then cached
            // on the TemplateInfo for later uses.
            templateInstruction =
                    instructionCreator.createInstructions(templateInfo.getTemplate(),
                        templatesChoice.getAppType());
            // cache instructions
            templateInfo.setTemplateInstruction(templateInstruction);
        } else if (!templateInstruction.encode1ResultSizes.isEmpty()) {
            // The cached instructions are still encoding an enclosing message of this template,
            // which reached this one through a dynamic template ref. Their per-call state belongs
            // to that message, so this one gets instructions of its own.
            templateInstruction =
                    instructionCreator.createInstructions(templateInfo.getTemplate(),
                        templatesChoice.getAppType());
        }

        try {
            // reset
            if (templateInfo.getTemplate().isReset()) {
                reset();
            }

            // The presence map must precede the fields in the stream. Pass one (encode1) sets the
            // map bits, the map is written, then pass two (encode2) writes the field values.
            BitSet pmap = new BitSet();
            IntPosition pmapPosition = new IntPosition(0);

            // encode TID field
            tidInstruction.fieldAccessor.setField(null, tid);
            tidInstruction.encode1(pmap, pmapPosition);
            // encode template fields
            templateInstruction.fieldAccessor.setField(null, value);
            templateInstruction.encode1(pmap, pmapPosition);

            // write pmap
            out.writePresenceMap(pmap);

            // Rewinds the position so that encode2 reads the bits in the same order encode1 set
            // them.
            pmapPosition.set(0);
            // encode TID field
            tidInstruction.encode2(pmap, pmapPosition, out);
            // encode template fields
            templateInstruction.encode2(pmap, pmapPosition, out);
        } catch (FastCodecException e) {
            throw e;
        } catch (Throwable e) {
            FastCodecException ex = new FastCodecException(e);
            if (!instructionContext.currentObject.isEmpty())
                ex.initFastMessage(instructionContext.currentObject.first());
            throw ex;
        }
    }

    final DictionaryEntry createEntry() {
        DictionaryEntry dictionaryEntry = new DictionaryEntry();
        // Every entry is recorded so that reset() clears it.
        dictionaryEntries.add(dictionaryEntry);

        return dictionaryEntry;
    }

    private Dictionary getTidDictionary() {
        return getNamedDictionary(GLOBAL, TID_KEY);
    }

    Dictionary getNamedDictionary(String dictionaryName, String key) {
        Map<String, Dictionary> map = namedDictionaries.get(dictionaryName);
        if (map == null) {
            map = new HashMap<>();
            namedDictionaries.put(dictionaryName, map);
        }

        Dictionary dict = map.get(key);
        if (dict == null) {
            // The dictionary and its single entry are created on first lookup and reused for every
            // later lookup of the same name and key.
            dict = new SingleEntryDictionary(dictionaryName, key, createEntry());
            map.put(key, dict);
        }

        return dict;
    }

    Dictionary getTypeDictionary(String key) {
        Dictionary dict = typeDictionaries.get(key);
        if (dict != null)
            return dict;

        // Shares dictionaryEntries, so the per-app-type entries it creates lazily are also cleared
        // by reset().
        dict = new AppTypeDictionary(TYPE, key, dictionaryEntries);
        typeDictionaries.put(key, dict);
        return dict;
    }

    Dictionary getTemplateDictionary(String key) {
        // Template dictionaries are scoped to the Template
        String templateName = instructionCreator.createInstructionCurrentTemplate.peek().getName();

        Map<String, Dictionary> map = templateDictionaries.get(templateName);
        if (map == null) {
            map = new HashMap<>();
            templateDictionaries.put(templateName, map);
        }

        Dictionary dict = map.get(key);
        if (dict == null) {
            // The dictionary name reported is "template", while entries are kept apart per
            // template name.
            dict = new SingleEntryDictionary(TEMPLATE, key, createEntry());
            map.put(key, dict);
        }

        return dict;
    }

    /**
     * Ignores the target object and keeps one value per accessor instance; the TID instruction
     * uses it to pass the id.
     */
    static class SelfFieldAccessor implements FieldAccessor<Object, Object> {
        private Object value;
        public SelfFieldAccessor() {
        }
        @Override
        public void setField(Object obj, Object value) {
            this.value = value;
        }
        @Override
        public Object getField(Object obj) {
            return value;
        }
        @Override
        public String toString() {
            return "SelfFieldAccessor[value="+value+"]";
        }
    }

    /**
     * Always returns the value given at construction; writes are discarded.
     */
    static class ConstantFieldAccessor implements FieldAccessor<Object, Object> {
        private final Object value;
        ConstantFieldAccessor(Object value) {
            this.value = value;
        }
        @Override
        public void setField(Object obj, Object value) {
            // ignore
        }
        @Override
        public Object getField(Object obj) {
            return value;
        }
        @Override
        public String toString() {
            return "ConstantFieldAccessor[value="+value+"]";
        }

    }

    private static class NullFieldAccessor implements FieldAccessor<Object, Object> {
        public void setField(Object obj, Object value) {
        }
        public Object getField(Object obj) {
            return null;
        }
        @Override
        public String toString() {
            return "NullFieldAccessor[]";
        }
    }

    static abstract class Dictionary {
        private final String dictionary;
        private final String dictionaryKey;
        Dictionary(String dictionary, String dictionaryKey) {
            this.dictionary = dictionary;
            this.dictionaryKey = dictionaryKey;
        }
        public abstract DictionaryEntry getCurrentEntry();
        public String getDictionaryName() {
            return dictionary;
        }
        public String getDictionaryKey() {
            return dictionaryKey;
        }
    }

    static final class SingleEntryDictionary extends Dictionary {
        private final DictionaryEntry dictionaryEntry;
        SingleEntryDictionary(String dictionary, String dictionaryKey, DictionaryEntry dictionaryEntry) {
            super(dictionary, dictionaryKey);
            this.dictionaryEntry = dictionaryEntry;
        }
        @Override
        public final DictionaryEntry getCurrentEntry() {
            return dictionaryEntry;
        }

    }

    private class AppTypeDictionary extends Dictionary {
        private final Collection<DictionaryEntry> allEntries;
        // values for each FastAppType
        private final HashMap<FastAppType, DictionaryEntry> entryByFastAppType = new HashMap<>();

        AppTypeDictionary(String dictionary, String dictionaryKey, Collection<DictionaryEntry> allEntries) {
            super(dictionary, dictionaryKey);
            this.allEntries = allEntries;
        }

        @Override
        public DictionaryEntry getCurrentEntry() {
            // One entry for each FastAppType active in the context. It is created on first access
            // and added to the shared list so reset() reaches it.
            FastAppType fastAppType = instructionContext.currentFastAppType();
            DictionaryEntry dictionaryEntry = entryByFastAppType.get(fastAppType);
            if (dictionaryEntry != null)
                return dictionaryEntry;

            dictionaryEntry = new DictionaryEntry();
            allEntries.add(dictionaryEntry);
            entryByFastAppType.put(fastAppType, dictionaryEntry);

            return dictionaryEntry;
        }
    }
}
