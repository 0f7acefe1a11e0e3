/*
 * Builds app types from one template covering every field type, then checks the exact text the
 * text writer produces, that the text parser reads it back into an equal message, the exact JSON
 * the JSON writer produces, and that malformed text fails with a ParseException naming the cause.
 */
package se.fennevik.fast.application.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static se.fennevik.fast.TestSupport.describe;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.GenericMessage;
import se.fennevik.fast.TestSupport;
import se.fennevik.fast.application.AppTypeRepository;
import se.fennevik.fast.application.json.AppTypeJsonWriter;
import se.fennevik.fast.template.xml.FastTemplateXmlParser;

/**
 * Messages as text and back, and as JSON.
 */
class AppTypeTextTest {

    /**
     * Template M has signed and unsigned integers of both widths, ASCII and Unicode strings, a
     * byte vector, an optional int32 that messages never set, a group, a two-field sequence and a
     * one-field sequence.
     */
    private static final String TEMPLATES = "<templates><template name='M'>"
            + "<int32 name='i'/><uInt32 name='u'/><int64 name='l'/><uInt64 name='ul'/><decimal name='d'/>"
            + "<string name='s'/><string name='w' charset='unicode'/><byteVector name='b'/><int32 name='absent' presence='optional'/>"
            + "<group name='G'><int32 name='g'/></group>"
            + "<sequence name='Items'><length name='n'/><string name='k'/><uInt64 name='v'/></sequence>"
            + "<sequence name='Counts'><length name='c'/><uInt32 name='count'/></sequence>"
            + "</template></templates>";

    private static AppTypeRepository apptypes() throws Exception {
        return new AppTypeRepository(GenericMessage.createAppTypes(
                new FastTemplateXmlParser().parseTemplates(TestSupport.parseXml(TEMPLATES))));
    }

    /**
     * Unsigned fields get negative Java values to show the writers print their unsigned reading:
     * -1 in u prints 4294967295, -1L in ul prints 18446744073709551615, and Long.MIN_VALUE in v
     * prints 9223372036854775808. The string s holds quotes, a backslash, a newline and a tab to
     * exercise escaping, and d keeps its scale as -12.50.
     */
    private static GenericMessage message() {
        return new GenericMessage("M").set("i", -1).set("u", -1).set("l", Long.MIN_VALUE).set("ul", -1L)
                .set("d", new BigDecimal("-12.50")).set("s", "a \"quoted\"\\\n\ttext").set("w", "åäö")
                .set("b", new byte[] {0x0A, (byte) 0xFF}).set("G", new GenericMessage("G").set("g", 3))
                .set("Items", Arrays.asList(new GenericMessage("Item").set("k", "x").set("v", Long.MIN_VALUE)))
                .set("Counts", Arrays.asList(-1, 0));
    }

    @Test
    void textParsesBackToTheSameMessage() throws Exception {
        AppTypeRepository apptypes = apptypes();

        String text = new AppTypeTextWriter(apptypes, GenericMessage.TYPE_ACCESSOR).writeObject(message(), new StringBuilder()).toString();

        // The field absent does not appear, the byte vector prints as lowercase hex 0aff, groups
        // and sequence elements print as Type [..], and the one-field sequence prints bare
        // numbers.
        assertEquals("M [i=-1, u=4294967295, l=-9223372036854775808, ul=18446744073709551615, d=-12.50, "
                + "s=\"a \\\"quoted\\\"\\\\\\n\\ttext\", w=\"åäö\", b=0aff, G=G [g=3], "
                + "Items=[Item [k=\"x\", v=9223372036854775808]], Counts=[4294967295, 0]]", text);
        // Compared through describe because it compares the byte array by content.
        assertEquals(describe(message()), describe(new AppTypeTextParser(apptypes).parseObject(text, new ParsePosition(0))));
    }

    @Test
    void jsonShowsEveryValue() throws Exception {
        AppTypeJsonWriter writer = new AppTypeJsonWriter(apptypes(), GenericMessage.TYPE_ACCESSOR);
        // With null writing on, the unset optional field shows as "absent":null; each object
        // carries its type in "$type", and the byte vector is base64 without padding, Cv8.
        writer.setWriteNull(true);

        assertEquals("{\"$type\":\"M\", \"i\":-1, \"u\":4294967295, \"l\":-9223372036854775808, \"ul\":18446744073709551615, "
                + "\"d\":-12.50, \"s\":\"a \\\"quoted\\\"\\\\\\n\\ttext\", \"w\":\"åäö\", \"b\":\"Cv8\", \"absent\":null, "
                + "\"G\":{\"$type\":\"G\", \"g\":3}, \"Items\":[{\"$type\":\"Item\", \"k\":\"x\", \"v\":9223372036854775808}], "
                + "\"Counts\":[4294967295, 0]}",
                writer.writeObject(message(), new StringBuilder()).toString());
    }

    @Test
    void malformedTextIsRefusedWithWhereAndWhy() throws Exception {
        AppTypeTextParser parser = new AppTypeTextParser(apptypes());
        // Each pair is input text and the exact ParseException message: unknown type, unknown
        // field, a negative unsigned value, an unclosed list, a group of the wrong type, an
        // unclosed string and an empty field between commas.
        String[][] cases = {
            {"X [i=1]", "Unknown apptype X"},
            {"M [i=1, nope=2]", "Unknown field nope"},
            {"M [u=-1]", "Does not match pattern: [0-9]+"},
            {"M [Counts=[1, 2", "Expected list closing char: ]"},
            {"M [G=M [i=1]]", "Expected apptype G"},
            {"M [s=\"open]", "Expected closing char: \""},
            {"M [i=1,, l=2]", "Expected field identifier"}};
        for (String[] c : cases) {
            // The input text is the assertion message, so a failure names its case.
            ParseException e = assertThrows(ParseException.class, () -> parser.parseObject(c[0], new ParsePosition(0)), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
        }
    }
}
