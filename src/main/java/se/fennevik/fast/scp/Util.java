/*
 * Builds, once at class initialization, three cumulative levels of message descriptors, plus the
 * templates and template-id mappings read from one XML resource per level, and hands them out
 * through static accessors. Each level's descriptor collection holds the previous level's entries
 * followed by its own, so level 1 has one entry, level 2 three and level 3 thirty-six. Templates
 * and id mappings are not merged: each level's come whole from that level's own file. Every
 * returned object is an unmodifiable wrapper, and the accessors without a level suffix return the
 * level 3 objects.
 */
package se.fennevik.fast.scp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.AsciiStringInstr;
import se.fennevik.fast.scp.messages.AttributeValue;
import se.fennevik.fast.scp.messages.ByteVectorInstr;
import se.fennevik.fast.scp.messages.CompositeDecimalInstr;
import se.fennevik.fast.scp.messages.ConstantOp;
import se.fennevik.fast.scp.messages.CopyOp;
import se.fennevik.fast.scp.messages.DecimalInstr;
import se.fennevik.fast.scp.messages.DefaultOp;
import se.fennevik.fast.scp.messages.DeltaOp;
import se.fennevik.fast.scp.messages.DynamicTemplateRefInstr;
import se.fennevik.fast.scp.messages.Element;
import se.fennevik.fast.scp.messages.ExponentValue;
import se.fennevik.fast.scp.messages.ForeignInstr;
import se.fennevik.fast.scp.messages.GroupInstr;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.scp.messages.IncrementOp;
import se.fennevik.fast.scp.messages.Int32Instr;
import se.fennevik.fast.scp.messages.Int64Instr;
import se.fennevik.fast.scp.messages.Key;
import se.fennevik.fast.scp.messages.LengthValue;
import se.fennevik.fast.scp.messages.LengthValue2;
import se.fennevik.fast.scp.messages.MantissaValue;
import se.fennevik.fast.scp.messages.NameValue;
import se.fennevik.fast.scp.messages.OtherValue;
import se.fennevik.fast.scp.messages.Reset;
import se.fennevik.fast.scp.messages.SequenceInstr;
import se.fennevik.fast.scp.messages.StaticTemplateRefInstr;
import se.fennevik.fast.scp.messages.TailOp;
import se.fennevik.fast.scp.messages.TemplateDecl;
import se.fennevik.fast.scp.messages.TemplateDef;
import se.fennevik.fast.scp.messages.Text;
import se.fennevik.fast.scp.messages.TypeRefValue;
import se.fennevik.fast.scp.messages.UInt32Instr;
import se.fennevik.fast.scp.messages.UInt64Instr;
import se.fennevik.fast.scp.messages.UnicodeStringInstr;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;
import se.fennevik.fast.template.xml.FastTemplateXmlParser;

public class Util {

    /**
     * One unmodifiable view per level over a list that is filled only inside the static block, so
     * its contents are fixed once initialization ends.
     */
    private static final Collection<AppType> apptypes1;
    private static final Collection<AppType> apptypes2;
    private static final Collection<AppType> apptypes3;

    /**
     * One unmodifiable template list per level, taken from that level's parsed document.
     */
    private static final List<Template> templates1;
    private static final List<Template> templates2;
    private static final List<Template> templates3;

    /**
     * One map per level from parseTidMapping, built from the same parsed document as that level's
     * templates, so a level's templates and mapping always come from one file.
     */
    private static final Map<String,Long> tidMapping1;
    private static final Map<String,Long> tidMapping2;
    private static final Map<String,Long> tidMapping3;

    static {
        Collection<AppType> at1;
        Collection<AppType> at2;
        Collection<AppType> at3;
        Templates t;
        Document xml;
        FastTemplateXmlParser fastParser;

        // Each level gets its own list. at2 and at3 copy the earlier list's elements with addAll
        // instead of sharing it, so adding later levels never changes the lower-level views that
        // are already wrapped.
        at1 = new ArrayList<>();
        at2 = new ArrayList<>();
        at3 = new ArrayList<>();

        // Order matters here. Level 1 must be filled before its elements are copied into level 2,
        // and level 2 before level 3, or the higher levels would miss the lower entries.
        addApptypes1(at1);
        apptypes1 = Collections.unmodifiableCollection(at1);

        at2.addAll(at1);
        addApptypes2(at2);
        apptypes2 = Collections.unmodifiableCollection(at2);

        at3.addAll(at2);
        addApptypes3(at3);
        apptypes3 = Collections.unmodifiableCollection(at3);

        // All three files are parsed inside one try. Any failure, including a missing resource
        // (getResourceAsStream then returns null, which DocumentBuilder.parse rejects), ends in
        // the Error below.
        try {
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Util.class.getResourceAsStream("/se/fennevik/fast/scp/templates_level1.xml"));
            fastParser = new FastTemplateXmlParser();
            t = fastParser.parseTemplates(xml);
            tidMapping1 = Collections.unmodifiableMap(fastParser.parseTidMapping(xml, "id"));
            templates1 = Collections.unmodifiableList(t.getTemplates());

            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Util.class.getResourceAsStream("/se/fennevik/fast/scp/templates_level2.xml"));
            fastParser = new FastTemplateXmlParser();
            t = fastParser.parseTemplates(xml);
            tidMapping2 = Collections.unmodifiableMap(fastParser.parseTidMapping(xml, "id"));
            templates2 = Collections.unmodifiableList(t.getTemplates());

            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Util.class.getResourceAsStream("/se/fennevik/fast/scp/templates_level3.xml"));
            fastParser = new FastTemplateXmlParser();
            t = fastParser.parseTemplates(xml);
            tidMapping3 = Collections.unmodifiableMap(fastParser.parseTidMapping(xml, "id"));
            templates3 = Collections.unmodifiableList(t.getTemplates());
        } catch (Exception e) {
            // Rethrowing here lets the compiler accept the final fields as definitely assigned.
            // The thrown object is an Error, so it leaves the initializer unwrapped, the class
            // fails to initialize, and any later use of Util raises NoClassDefFoundError.
            throw new Error("Could not init " + Util.class.getName(), e);
        }
    }

    /**
     * Level 1 contributes a single descriptor.
     */
    private static void addApptypes1(Collection<AppType> apptypes) {
        apptypes.add(Reset.apptype());
    }

    /**
     * Level 2 adds two descriptors on top of the copied level 1 entry, giving three.
     */
    private static void addApptypes2(Collection<AppType> apptypes) {
        apptypes.add(Alert.apptype());
        apptypes.add(Hello.apptype());
    }

    /**
     * Level 3 adds thirty-three descriptors, giving thirty-six in total. The list makes no check
     * for duplicates.
     */
    private static void addApptypes3(Collection<AppType> apptypes) {
        apptypes.add(AsciiStringInstr.apptype());
        apptypes.add(AttributeValue.apptype());
        apptypes.add(ByteVectorInstr.apptype());
        apptypes.add(CompositeDecimalInstr.apptype());
        apptypes.add(ConstantOp.apptype());
        apptypes.add(CopyOp.apptype());
        apptypes.add(DecimalInstr.apptype());
        apptypes.add(DefaultOp.apptype());
        apptypes.add(DeltaOp.apptype());
        apptypes.add(DynamicTemplateRefInstr.apptype());
        apptypes.add(Element.apptype());
        apptypes.add(ExponentValue.apptype());
        apptypes.add(ForeignInstr.apptype());
        apptypes.add(GroupInstr.apptype());
        apptypes.add(IncrementOp.apptype());
        apptypes.add(Int32Instr.apptype());
        apptypes.add(Int64Instr.apptype());
        apptypes.add(Key.apptype());
        apptypes.add(LengthValue.apptype());
        apptypes.add(LengthValue2.apptype());
        apptypes.add(MantissaValue.apptype());
        apptypes.add(NameValue.apptype());
        apptypes.add(OtherValue.apptype());
        apptypes.add(SequenceInstr.apptype());
        apptypes.add(StaticTemplateRefInstr.apptype());
        apptypes.add(TailOp.apptype());
        apptypes.add(TemplateDecl.apptype());
        apptypes.add(TemplateDef.apptype());
        apptypes.add(Text.apptype());
        apptypes.add(TypeRefValue.apptype());
        apptypes.add(UInt32Instr.apptype());
        apptypes.add(UInt64Instr.apptype());
        apptypes.add(UnicodeStringInstr.apptype());
    }

    /**
     * Default accessor: returns the same instance as apptypesLevel3(), the fullest set.
     */
    public static Collection<AppType> apptypes() {
        return apptypes3;
    }

    /**
     * Returns the level 3 template list, the same instance as templatesLevel3().
     */
    public static List<Template> templates() {
        return templates3;
    }

    /**
     * Returns the level 3 mapping, the same instance as tidMappingLevel3().
     */
    public static Map<String,Long> tidMapping() {
        return tidMapping3;
    }

    /**
     * Holds only the single descriptor added by addApptypes1.
     */
    public static Collection<AppType> apptypesLevel1() {
        return apptypes1;
    }

    public static List<Template> templatesLevel1() {
        return templates1;
    }

    public static Map<String,Long> tidMappingLevel1() {
        return tidMapping1;
    }

    /**
     * Holds the level 1 entry plus the two added by addApptypes2.
     */
    public static Collection<AppType> apptypesLevel2() {
        return apptypes2;
    }

    public static List<Template> templatesLevel2() {
        return templates2;
    }

    public static Map<String,Long> tidMappingLevel2() {
        return tidMapping2;
    }

    public static Collection<AppType> apptypesLevel3() {
        return apptypes3;
    }

    public static List<Template> templatesLevel3() {
        return templates3;
    }

    public static Map<String,Long> tidMappingLevel3() {
        return tidMapping3;
    }

}
