package se.fennevik.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.template.xml.FastTemplateXmlParser;

class GenericMessageTest {

    private static final String TEMPLATES =
            "<templates>"
            + "<template name='Order' id='1'><typeRef name='Order'/>"
            + "<string name='Symbol'><copy/></string>"
            + "<uInt32 name='Qty'><increment/></uInt32>"
            + "<decimal name='Price'><delta/></decimal>"
            + "<string name='Note' charset='unicode' presence='optional'/>"
            + "<sequence name='Legs'><length name='NoLegs'/>"
            + "<string name='LegSymbol'/><int32 name='Ratio'><copy/></int32></sequence>"
            + "</template>"
            + "<template name='Cancel' id='2'><typeRef name='Cancel'/>"
            + "<int64 name='OrderId'/><int32 name='Reason' presence='optional'><default value='3'/></int32>"
            + "</template>"
            + "</templates>";

    @Test
    void messagesRoundTripThroughOneStream() throws Exception {
        Document doc = TestSupport.parseXml(TEMPLATES);
        FastTemplateXmlParser parser = new FastTemplateXmlParser();
        FastCodecFactory factory = GenericMessage.createFastCodecFactory(parser.parseTemplates(doc))
                .setTidMapping(parser.parseTidMapping(doc, "id"));

        List<Object> messages = Arrays.asList(
                order("ABC", 10, "12.50", "första", Arrays.asList(leg("ABC1", 1), leg("ABC2", 2))),
                order("ABC", 11, "12.75", null, Collections.emptyList()),
                new GenericMessage("Cancel").set("OrderId", -7L).set("Reason", 3),
                order("XYZ", 12, "9.5", "rush", Collections.singletonList(leg("XYZ1", 2))));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FastOutputStream out = new FastOutputStream(bytes);
        FastCodec encoder = factory.createFastCodec();
        for (Object msg : messages) {
            encoder.encodeMessage(msg, out);
        }
        out.flush();

        FastCodec decoder = factory.createFastCodec();
        FastInputStream in = new FastInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        List<Object> decoded = new ArrayList<>();
        while (in.available() > 0) {
            decoded.add(decoder.decodeMessage(in));
        }
        assertEquals(messages, decoded);
    }

    private static GenericMessage order(String symbol, int qty, String price, String note, List<GenericMessage> legs) {
        return new GenericMessage("Order").set("Symbol", symbol).set("Qty", qty)
                .set("Price", new BigDecimal(price)).set("Note", note).set("Legs", legs);
    }

    private static GenericMessage leg(String symbol, int ratio) {
        return new GenericMessage("Leg").set("LegSymbol", symbol).set("Ratio", ratio);
    }
}
