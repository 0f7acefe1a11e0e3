/*
 * Round-trips session control messages through codecs built from SCP application types, templates
 * and template id mappings, then compares descriptions of what was sent with what came back. The
 * first roundTrip builds a FastCodecFactory from explicit parts; the second takes its parts from
 * Util. The tests cover session messages at three levels, a template sent as a TemplateDef message
 * and turned back into a template, and nested groups, sequences and elements.
 */
package se.fennevik.fast.scp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.fennevik.fast.TestSupport.describe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.TestSupport;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.AttributeValue;
import se.fennevik.fast.scp.messages.Element;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.scp.messages.Reset;
import se.fennevik.fast.scp.messages.TemplateDecl;
import se.fennevik.fast.scp.messages.TemplateDef;
import se.fennevik.fast.scp.messages.Text;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;
import se.fennevik.fast.template.xml.FastTemplateXmlParser;

class ScpTest {

    private static List<Object> roundTrip(Collection<AppType> apptypes, List<Template> templates, Map<String, Long> tidMapping,
            Object... messages) throws Exception {
        FastCodecFactory factory = new FastCodecFactory(apptypes)
                .setTemplates(new Templates(templates, null))
                .setTidMapping(tidMapping);
        return TestSupport.roundTrip(factory, Arrays.asList(messages));
    }

    /**
     * Uses Util's full set of types, templates and mapping, which the first test uses as its third
     * level.
     */
    private static List<Object> roundTrip(Object... messages) throws Exception {
        return roundTrip(Util.apptypes(), Util.templates(), Util.tidMapping(), messages);
    }

    private static Template parseTemplate(String xml) throws Exception {
        // Parses a single template element, not a templates document, from a DOM built from the
        // XML text.
        return new FastTemplateXmlParser().parseTemplate(TestSupport.parseXml(xml));
    }

    @Test
    void sessionMessagesRoundTripAtEachLevel() throws Exception {
        // Reset has no constructor arguments and is sent twice in a row at level one.
        Object reset = new Reset();
        // Hello is sent once with its second value null and once with "vendor", so both the absent
        // and the present form of that value are covered.
        Object hello = new Hello("sender", null);
        Object alert = new Alert(Alert.Severity.ERROR, Alert.Code.UNKNOWN_TEMPLATE_ID, 77, "no such template");
        // decl appears only in the third level's list.
        Object decl = new TemplateDecl("", "Order", 5);

        List<Object> level1 = Arrays.asList(reset, reset);
        List<Object> level2 = Arrays.asList(hello, reset, alert, new Hello("other", "vendor"));
        List<Object> level3 = Arrays.asList(hello, decl, alert, reset);
        // Each level builds its codecs from its own set of parts and sends only the messages
        // listed for it.
        assertEquals(describe(level1), describe(roundTrip(Util.apptypesLevel1(), Util.templatesLevel1(), Util.tidMappingLevel1(), level1.toArray())));
        assertEquals(describe(level2), describe(roundTrip(Util.apptypesLevel2(), Util.templatesLevel2(), Util.tidMappingLevel2(), level2.toArray())));
        assertEquals(describe(level3), describe(roundTrip(level3.toArray())));
    }

    @Test
    void templateDefRoundTripGivesTheSameTemplate() throws Exception {
        // The template holds every field type and operator with dictionaries and keys, the largest
        // unsigned values, an int64 below the int range, a group, a sequence with a length field,
        // and both a named and an unnamed templateRef, so each of these must survive the trip
        // through TemplateDef.
        Template template = parseTemplate(
                "<template name='Every' id='7' dictionary='tdict' reset='yes'><typeRef name='EveryType'/>"
                + "<int32 name='i32'><copy value='-5' dictionary='d' key='k'/></int32>"
                + "<uInt32 name='u32' presence='optional'><increment value='4294967295'/></uInt32>"
                + "<int64 name='i64'><delta value='-9000000000'/></int64>"
                + "<uInt64 name='u64' presence='optional'><default value='18446744073709551615'/></uInt64>"
                + "<decimal name='dec'><constant value='1.5'/></decimal>"
                + "<decimal name='comp' presence='optional'><exponent><copy value='-2'/></exponent><mantissa><delta value='100'/></mantissa></decimal>"
                + "<string name='ascii'><tail value='AB' key='t'/></string>"
                + "<string name='uni' charset='unicode' presence='optional'><default value='åäö'/></string>"
                + "<byteVector name='bytes'><copy dictionary='template'/></byteVector>"
                + "<group name='grp' presence='optional' dictionary='gdict'><typeRef name='GrpType'/><int32 name='g'/></group>"
                + "<sequence name='seq' dictionary='sdict'><typeRef name='SeqType'/><length name='len'><copy value='4294967295' key='lk'/></length>"
                + "<string name='s'/></sequence>"
                + "<templateRef name='Other'/>"
                + "<templateRef/>"
                + "</template>");

        // The template, group and sequence dictionaries travel in Other as foreign attributes
        TemplateDef decoded = (TemplateDef) roundTrip(new TemplateDef(template)).get(0);

        // Templates are compared through describe, because the decoded template is a new object
        // built by toTemplate.
        assertEquals(describe(template), describe(decoded.toTemplate()));
    }

    @Test
    void nestedMessagesOfTheSameTemplateRoundTrip() throws Exception {
        // Both templates are named T; one nests a group in a group, the other a sequence in a
        // sequence.
        Template groups = parseTemplate("<template name='T'>"
                + "<group name='G'><group name='H'><int32 name='a'/></group><int32 name='b'/></group></template>");
        Template sequences = parseTemplate("<template name='T'>"
                + "<sequence name='S'><length name='n'/><sequence name='R'><length name='m'/><int32 name='a'/></sequence>"
                + "<int32 name='b'/></sequence></template>");
        // The element nests three levels deep, with text before and after the middle element.
        Element element = element("outer", "first", element("middle", element("inner", "deepest")), "last");

        // The three messages go in one call, in this order, and the checks below expect them back
        // in the same order.
        List<Object> decoded = roundTrip(new TemplateDef(groups), new TemplateDef(sequences), element);

        assertEquals(describe(groups), describe(((TemplateDef) decoded.get(0)).toTemplate()));
        assertEquals(describe(sequences), describe(((TemplateDef) decoded.get(1)).toTemplate()));
        assertEquals(describe(element), describe(decoded.get(2)));
    }

    /**
     * Builds an element in the empty namespace whose only attribute is id, set to its name. String
     * content becomes Text, and any other content goes in as given.
     */
    private static Element element(String name, Object... content) {
        Element element = new Element();
        element.setNs("");
        element.setName(name);
        element.setAttributes(Collections.singletonList(new AttributeValue("", "id", name)));
        List<Object> list = new ArrayList<>();
        for (Object c : content) {
            if (c instanceof String) {
                Text text = new Text();
                text.setValue((String) c);
                c = text;
            }
            list.add(c);
        }
        element.setContent(list);
        return element;
    }
}
