/*
 * Round trips lists of GenericMessage values through codec factories built from inline XML
 * templates, checking equality after decoding. The cases cover field operators over consecutive
 * messages, optional fields, sequences, groups, static and dynamic template references, and a
 * factory refusing templates whose groups of one name disagree. Each list goes through a single
 * stream, so decoding must reproduce the codec state the encoder built message by message.
 */
package se.fennevik.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class GenericMessageTest {

    /**
     * Order mixes the copy, increment and delta operators, an optional Unicode string and a
     * sequence of legs; Cancel has an optional int32 with a default of 3. Each template names its
     * message type with typeRef.
     */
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
        // The order is part of the test: the second Order repeats Symbol ABC and raises Qty by
        // exactly one, the Cancel switches templates between Orders, and the last Order changes
        // symbol and has one leg. The second Order also has no Note and an empty Legs list.
        List<Object> messages = Arrays.asList(
                order("ABC", 10, "12.50", "första", Arrays.asList(leg("ABC1", 1), leg("ABC2", 2))),
                order("ABC", 11, "12.75", null, Collections.emptyList()),
                new GenericMessage("Cancel").set("OrderId", -7L).set("Reason", 3),
                order("XYZ", 12, "9.5", "rush", Collections.singletonList(leg("XYZ1", 2))));

        // Relies on GenericMessage equality between each original and its decoded copy.
        assertEquals(messages, TestSupport.roundTrip(TestSupport.genericFactory(TEMPLATES), messages));
    }

    @Test
    void groupsStaticRefsAndOneFieldSequencesBecomeFieldsOfTheirOwn() throws Exception {
        // Head has no id and is pulled into Quote by a named templateRef, so its Sender field
        // appears directly on Quote messages; the optional group Px becomes a nested message, and
        // the one-field sequence Sizes holds plain numbers.
        String templates = "<templates>"
                + "<template name='Head'><string name='Sender'/></template>"
                + "<template name='Quote' id='3'><typeRef name='Quote'/><templateRef name='Head'/>"
                + "<group name='Px' presence='optional'><decimal name='Bid'/><decimal name='Ask'/></group>"
                + "<sequence name='Sizes'><length name='n'/><uInt32 name='Size'/></sequence></template>"
                + "</templates>";
        List<Object> messages = Arrays.asList(
                new GenericMessage("Quote").set("Sender", "me").set("Sizes", Arrays.asList(1, 2))
                        .set("Px", new GenericMessage("Px").set("Bid", BigDecimal.ONE).set("Ask", BigDecimal.TEN)),
                new GenericMessage("Quote").set("Sender", "me").set("Px", null).set("Sizes", Collections.emptyList()));

        assertEquals(messages, TestSupport.roundTrip(TestSupport.genericFactory(templates), messages));
        // Two templates define a group G whose field x has different types, int32 and string, and
        // building the factory refuses them.
        assertThrows(IllegalArgumentException.class, () -> TestSupport.genericFactory("<templates>"
                + "<template name='A'><group name='G'><int32 name='x'/></group></template>"
                + "<template name='B'><group name='G'><string name='x'/></group></template></templates>"));
    }

    @Test
    void groupsAndSequencesOfDynamicRefsHoldMessagesOfOtherTemplates() throws Exception {
        // Unnamed templateRef elements are dynamic: Body and each Attachments element can hold a
        // message of any template, here Ping or Price.
        String templates = "<templates>"
                + "<template name='Envelope' id='1'><typeRef name='Envelope'/><uInt32 name='Seq'><increment/></uInt32>"
                + "<group name='Body' presence='optional'><templateRef/></group>"
                + "<sequence name='Attachments' presence='optional'><length name='n'/><templateRef/></sequence></template>"
                + "<template name='Ping' id='2'><typeRef name='Ping'/><string name='Who'/></template>"
                + "<template name='Price' id='3'><typeRef name='Price'/><decimal name='Px'><copy/></decimal></template>"
                + "</templates>";
        // The same Price object appears as an attachment in the first Envelope and as the Body of
        // the second, so its copied Px repeats across messages.
        GenericMessage price = new GenericMessage("Price").set("Px", new BigDecimal("1.5"));
        List<Object> messages = Arrays.asList(
                new GenericMessage("Envelope").set("Seq", 1).set("Body", new GenericMessage("Ping").set("Who", "a"))
                        .set("Attachments", Arrays.asList(price, new GenericMessage("Ping").set("Who", "b"))),
                new GenericMessage("Envelope").set("Seq", 2).set("Body", price).set("Attachments", null));

        assertEquals(messages, TestSupport.roundTrip(TestSupport.genericFactory(templates), messages));
    }

    /**
     * Builds an Order with its Legs list as given, which may be empty; a null note leaves the
     * optional Note unset.
     */
    private static GenericMessage order(String symbol, int qty, String price, String note, List<GenericMessage> legs) {
        return new GenericMessage("Order").set("Symbol", symbol).set("Qty", qty)
                .set("Price", new BigDecimal(price)).set("Note", note).set("Legs", legs);
    }

    private static GenericMessage leg(String symbol, int ratio) {
        return new GenericMessage("Leg").set("LegSymbol", symbol).set("Ratio", ratio);
    }
}
