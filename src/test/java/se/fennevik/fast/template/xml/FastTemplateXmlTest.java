/*
 * Checks that template XML survives a parse and write cycle. TEMPLATES is parsed into Templates
 * and a template id mapping, FastTemplateXmlWriter writes them out, and the text must equal
 * WRITTEN exactly. Parsing the written text must then give the same templates and mapping. Ids are
 * read from the id attribute of the source and from the tid attribute of the written text. A
 * second test feeds malformed XML to the parser and expects a TemplateParseException for each
 * case.
 */
package se.fennevik.fast.template.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static se.fennevik.fast.TestSupport.describe;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import se.fennevik.fast.TestSupport;
import se.fennevik.fast.template.Templates;

class FastTemplateXmlTest {

    /**
     * The source covers every field type and operator; dictionaries at the templates, template,
     * group, sequence and operator levels; keys; a decimal with only an exponent operator; a
     * nested optional sequence; both templateRef forms; and a template without an id.
     */
    private static final String TEMPLATES = "<templates dictionary='all'>"
            + "<template name='Every' id='7' dictionary='tdict' reset='yes'><typeRef name='EveryType'/>"
            + "<int32 name='i32' id='1'><copy value='-5' dictionary='d' key='k'/></int32>"
            + "<uInt32 name='u32' presence='optional'><increment value='4294967295' key='inc'/></uInt32>"
            + "<int64 name='i64'><delta value='-9000000000' dictionary='template'/></int64>"
            + "<uInt64 name='u64' presence='optional'><default value='18446744073709551615'/></uInt64>"
            + "<decimal name='dec'><constant value='1.5'/></decimal>"
            + "<decimal name='comp' presence='optional'><exponent><copy value='-2' key='e'/></exponent><mantissa><delta/></mantissa></decimal>"
            + "<decimal name='half'><exponent><default value='0'/></exponent></decimal>"
            + "<string name='ascii'><tail value='AB' dictionary='type' key='t'/></string>"
            + "<string name='uni' charset='unicode' presence='optional'><default value='åäö'/></string>"
            + "<byteVector name='bytes'><copy/></byteVector>"
            + "<group name='grp' presence='optional' dictionary='gdict'><typeRef name='GrpType'/><int32 name='g'/></group>"
            + "<sequence name='outer' dictionary='sdict'><typeRef name='SeqType'/>"
            + "<sequence name='inner' presence='optional'><length name='len'><copy value='3' key='lk'/></length>"
            + "<string name='s'/></sequence></sequence>"
            + "<templateRef name='Other'/><templateRef/>"
            + "</template>"
            + "<template name='Other' id='8'><int32 name='o'/></template>"
            + "<template name='NoId'/>"
            + "</templates>";

    /**
     * The written form adds both namespace declarations and a tid on each template that has an id.
     * It writes template attributes as name, id, reset, dictionary, tid and puts a unicode
     * string's charset before its name. It also writes an empty mantissa for the decimal that had
     * none, and gives fields without an operator a separate end tag.
     */
    private static final String WRITTEN =
            "<templates xmlns=\"http://www.fixprotocol.org/ns/fast/td/1.1\" xmlns:scp=\"http://www.fixprotocol.org/ns/fast/scp/1.1\" dictionary=\"all\">\n"
            + "  <template name=\"Every\" id=\"7\" reset=\"yes\" dictionary=\"tdict\" tid=\"7\">\n"
            + "    <typeRef name=\"EveryType\"/>\n"
            + "    <int32 name=\"i32\" id=\"1\">\n"
            + "      <copy value=\"-5\" dictionary=\"d\" key=\"k\"/>\n"
            + "    </int32>\n"
            + "    <uInt32 name=\"u32\" presence=\"optional\">\n"
            + "      <increment value=\"4294967295\" key=\"inc\"/>\n"
            + "    </uInt32>\n"
            + "    <int64 name=\"i64\">\n"
            + "      <delta value=\"-9000000000\" dictionary=\"template\"/>\n"
            + "    </int64>\n"
            + "    <uInt64 name=\"u64\" presence=\"optional\">\n"
            + "      <default value=\"18446744073709551615\"/>\n"
            + "    </uInt64>\n"
            + "    <decimal name=\"dec\">\n"
            + "      <constant value=\"1.5\"/>\n"
            + "    </decimal>\n"
            + "    <decimal name=\"comp\" presence=\"optional\">\n"
            + "      <exponent>\n"
            + "        <copy value=\"-2\" key=\"e\"/>\n"
            + "      </exponent>\n"
            + "      <mantissa>\n"
            + "        <delta/>\n"
            + "      </mantissa>\n"
            + "    </decimal>\n"
            + "    <decimal name=\"half\">\n"
            + "      <exponent>\n"
            + "        <default value=\"0\"/>\n"
            + "      </exponent>\n"
            + "      <mantissa>\n"
            + "      </mantissa>\n"
            + "    </decimal>\n"
            + "    <string name=\"ascii\">\n"
            + "      <tail value=\"AB\" dictionary=\"type\" key=\"t\"/>\n"
            + "    </string>\n"
            + "    <string charset=\"unicode\" name=\"uni\" presence=\"optional\">\n"
            + "      <default value=\"åäö\"/>\n"
            + "    </string>\n"
            + "    <byteVector name=\"bytes\">\n"
            + "      <copy/>\n"
            + "    </byteVector>\n"
            + "    <group name=\"grp\" presence=\"optional\" dictionary=\"gdict\">\n"
            + "      <typeRef name=\"GrpType\"/>\n"
            + "      <int32 name=\"g\">\n"
            + "      </int32>\n"
            + "    </group>\n"
            + "    <sequence name=\"outer\" dictionary=\"sdict\">\n"
            + "      <typeRef name=\"SeqType\"/>\n"
            + "      <sequence name=\"inner\" presence=\"optional\">\n"
            + "        <length name=\"len\">\n"
            + "          <copy value=\"3\" key=\"lk\"/>\n"
            + "        </length>\n"
            + "        <string name=\"s\">\n"
            + "        </string>\n"
            + "      </sequence>\n"
            + "    </sequence>\n"
            + "    <templateRef name=\"Other\"/>\n"
            + "    <templateRef/>\n"
            + "  </template>\n"
            + "  <template name=\"Other\" id=\"8\" tid=\"8\">\n"
            + "    <int32 name=\"o\">\n"
            + "    </int32>\n"
            + "  </template>\n"
            + "  <template name=\"NoId\">\n"
            + "  </template>\n"
            + "</templates>";

    @Test
    void writtenTemplatesParseToTheSameTemplates() throws Exception {
        Document doc = TestSupport.parseXml(TEMPLATES);
        FastTemplateXmlParser parser = new FastTemplateXmlParser();
        Templates templates = parser.parseTemplates(doc);
        // The mapping comes from the id attribute: Every maps to 7 and Other to 8, while NoId has
        // no id and gets no tid in WRITTEN.
        Map<String, Long> mapping = parser.parseTidMapping(doc, "id");

        StringWriter text = new StringWriter();
        // Writes through a PrintWriter into a StringWriter, so the exact text can be compared.
        new FastTemplateXmlWriter().write(templates, mapping, new PrintWriter(text));
        Document written = TestSupport.parseXml(text.toString());

        // Because the text is compared exactly, any change to spacing, attribute order or
        // namespaces fails here, even if the result would still parse the same.
        assertEquals(WRITTEN, text.toString());
        assertEquals(describe(templates), describe(parser.parseTemplates(written)));
        // The written mapping is read back from tid, the attribute the writer added.
        assertEquals(mapping, parser.parseTidMapping(written, "tid"));
        // Other, parsed inside the templates document, must describe the same as the same element
        // parsed alone with parseTemplate.
        assertEquals(describe(templates.getTemplates().get(1)),
                describe(parser.parseTemplate(TestSupport.parseXml("<template name='Other' id='8'><int32 name='o'/></template>"))));
    }

    @Test
    void malformedTemplatesAreRefused() {
        FastTemplateXmlParser parser = new FastTemplateXmlParser();
        // Each string breaks one rule: a template as root instead of templates, a template without
        // a name, an unknown presence, an unknown charset, and a length field without a name.
        String[] templates = {
            "<template name='T'/>",
            "<templates><template/></templates>",
            "<templates><template name='T'><int32 name='x' presence='sometimes'/></template></templates>",
            "<templates><template name='T'><string name='x' charset='latin1'/></template></templates>",
            "<templates><template name='T'><sequence name='S'><length/></sequence></template></templates>"};
        for (String xml : templates) {
            assertThrows(TemplateParseException.class, () -> parser.parseTemplates(TestSupport.parseXml(xml)), xml);
        }
        // parseTemplate takes a template element, so a templates root is refused.
        assertThrows(TemplateParseException.class, () -> parser.parseTemplate(TestSupport.parseXml("<templates/>")));
        assertThrows(TemplateParseException.class,
                () -> parser.parseTidMapping(TestSupport.parseXml("<templates><template name='T' id='x1'/></templates>"), "id"));
    }
}
