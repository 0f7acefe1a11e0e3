/*
 * Tests codec options and error paths on small templates. encode runs several messages through one
 * codec into one buffer and decode reads only the first message of a buffer, so tests that need
 * shared state pass one codec to both. Covered are finding templates by id or typeRef and choosing
 * among several, resetting the template id, a sequence length limit, reading and writing
 * dictionary values, errors with their exception types, and two corner cases of sequences and
 * decimal constants.
 */
package se.fennevik.fast.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.GenericMessage;
import se.fennevik.fast.TestSupport;
import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.Templates;

/**
 * The codec's options and error paths, and the cases of the codec that no field type and operator
 * pair in OperatorMatrixTest reaches.
 */
class FastCodecTest {

    /**
     * One template, id 1, with a single int32 field x under the copy operator.
     */
    private static final String ONE_COPY_FIELD = "<templates><template name='T' id='1'><typeRef name='T'/>"
            + "<int32 name='x'><copy/></int32></template></templates>";

    /**
     * Flushes once after all messages so the buffer holds the whole stream.
     */
    private static byte[] encode(FastCodec codec, Object... messages) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FastOutputStream out = new FastOutputStream(bytes);
        for (Object msg : messages) {
            codec.encodeMessage(msg, out);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static Object decode(FastCodec codec, byte[] bytes) throws Exception {
        return codec.decodeMessage(new FastInputStream(new ByteArrayInputStream(bytes)));
    }

    private static GenericMessage t(int x) {
        return new GenericMessage("T").set("x", x);
    }

    /**
     * One app type, A (id 1), and two templates for it: ById has its id and no typeRef, ByRef its
     * typeRef and no id.
     */
    private static FastCodecFactory byIdOrTypeRef() {
        // The type key here is the string A rather than a class, matching
        // GenericMessage.TYPE_ACCESSOR set on the factory below; the getter casts the stored value
        // to Integer.
        AppType a = new AppType("1", "A", "A", () -> new GenericMessage("A"), Collections.singletonList(
                new AppField.Int32(null, "x", false, (GenericMessage m) -> (Integer) m.get("x"), (m, v) -> m.set("x", v))));
        List<TemplateField> fields = Collections.singletonList(new TemplateField.Int32(null, "x", false, null));
        Map<String, Long> tids = new HashMap<>();
        tids.put("ById", 1L);
        tids.put("ByRef", 2L);
        // ById has the template id 1 and no typeRef, ByRef has typeRef A and no id; the tid
        // mapping gives them ids 1 and 2 on the wire.
        return new FastCodecFactory(Collections.singletonList(a))
                .setTypeAccessor(GenericMessage.TYPE_ACCESSOR)
                .setTemplates(new Templates(Arrays.asList(
                        new Template("1", "ById", fields, null, null, false),
                        new Template(null, "ByRef", fields, null, "A", false)), null))
                .setTidMapping(tids);
    }

    @Test
    void mappingModesFindTemplateAndAppTypeByIdOrTypeRef() throws Exception {
        FastCodecFactory factory = byIdOrTypeRef();
        GenericMessage msg = new GenericMessage("A").set("x", 7);
        // Each row is a mapping mode, the template a chooser should pick or null for no chooser,
        // and the template the stream must use.
        Object[][] modes = {
                {FastCodec.MappingMode.ID, null, "ById"},
                {FastCodec.MappingMode.TYPEREF, null, "ByRef"},
                // both templates match; the decoder finds the app type by the one key the chosen
                // template has
                {FastCodec.MappingMode.ID_TYPEREF, "ByRef", "ByRef"},
                {FastCodec.MappingMode.TYPEREF_ID, "ById", "ById"}};
        for (Object[] mode : modes) {
            // Both codecs are new for each mode so no state of an earlier mode leaks in.
            FastCodec encoder = factory.createFastCodec();
            FastCodec decoder = factory.createFastCodec();
            encoder.setMappingMode((FastCodec.MappingMode) mode[0]);
            decoder.setMappingMode((FastCodec.MappingMode) mode[0]);
            if (mode[1] != null) {
                encoder.setDefaultTemplateChooser((choices, parent) -> choices.getChoice((String) mode[1]));
            }

            byte[] bytes = encode(encoder, msg);

            // After a one-byte presence map, the second byte carries the template id, and masking
            // its stop bit leaves 1 or 2 to compare with the tid mapping.
            assertEquals(factory.getTidMapping().get(mode[2]), (long) (bytes[1] & 0x7F), mode[0].toString());
            assertEquals(msg, decode(decoder, bytes), mode[0].toString());
        }
    }

    @Test
    void templateChoosersPickAmongTemplatesOfOneAppType() throws Exception {
        FastCodec codec = byIdOrTypeRef().createFastCodec();
        codec.setMappingMode(FastCodec.MappingMode.ID_TYPEREF);
        GenericMessage msg = new GenericMessage("A").set("x", 7);

        // With ID_TYPEREF both templates fit type A, and with no chooser encoding fails.
        TemplateException none = assertThrows(TemplateException.class, () -> encode(codec, msg));
        assertTrue(none.getMessage().contains("no chooser registered"), none.getMessage());

        codec.setDefaultTemplateChooser((choices, parent) -> choices.getChoice("ById"));
        assertEquals(1, encode(codec, msg)[1] & 0x7F);
        // A chooser registered for type A wins over the default one, so the id becomes 2.
        codec.registerTemplateChooser("A", (choices, parent) -> choices.getChoice("ByRef"));
        assertEquals(2, encode(codec, msg)[1] & 0x7F);
        // Registering again for A replaces the chooser, and one that returns null makes encoding
        // fail.
        codec.registerTemplateChooser("A", (choices, parent) -> null);
        assertThrows(TemplateException.class, () -> encode(codec, msg));
    }

    @Test
    void autoResetTidMakesEachMessageDecodeOnItsOwn() throws Exception {
        FastCodecFactory factory = TestSupport.genericFactory(ONE_COPY_FIELD);
        FastCodec encoder = factory.createFastCodec();
        // Sends the template id in every message instead of leaving it out when it repeats.
        encoder.setAutoResetTID(true);
        // Presets the copy field's dictionary to 3, so x equal to 3 is left out even in the first
        // message.
        encoder.setDictionaryValue(null, "x", 3);

        byte[] first = encode(encoder, t(3));
        byte[] second = encode(encoder, t(3));

        // the template id travels again, while the copy field stays left out
        assertArrayEquals(first, second);
        // Two bytes: the presence map and the template id, with x left out.
        assertEquals(2, second.length);
        FastCodec decoder = factory.createFastCodec();
        // The decoder needs the same preset 3 to restore the left-out x.
        decoder.setDictionaryValue(null, "x", 3);
        assertEquals(t(3), decode(decoder, second));
    }

    @Test
    void aResetTemplateKeepsItsIdForTheNextMessage() throws Exception {
        // A template with reset set; in the byte stream below the second message carries no
        // template id, and the decoder reuses the id of the first.
        FastCodec codec = TestSupport.genericFactory("<templates><template name='T' id='1' reset='yes'><typeRef name='T'/>"
                + "<int32 name='x'/></template></templates>").createFastCodec();
        // the second message leaves out the id that the first one sent
        FastInputStream in = new FastInputStream(new ByteArrayInputStream(new byte[] {
                (byte) 0xC0, (byte) 0x81, (byte) 0x85, (byte) 0x80, (byte) 0x86}));

        assertEquals(t(5), codec.decodeMessage(in));
        assertEquals(t(6), codec.decodeMessage(in));
    }

    @Test
    void maxSequenceLengthRefusesLongerSequencesOnDecode() throws Exception {
        FastCodecFactory factory = TestSupport.genericFactory("<templates><template name='T' id='1'><typeRef name='T'/>"
                + "<sequence name='S'><length name='n'/><int32 name='v'/></sequence></template></templates>");
        byte[] bytes = encode(factory.createFastCodec(), new GenericMessage("T").set("S", Arrays.asList(1, 2, 3)));
        FastCodec decoder = factory.createFastCodec();

        // The decoded sequence has length 3, so a limit of 2 refuses it with a message naming both
        // numbers.
        decoder.setMaxSequenceLength(2);
        FastCodecException e = assertThrows(FastCodecException.class, () -> decode(decoder, bytes));
        assertTrue(e.getMessage().contains("(3) > sanity check limit (2)"), e.getMessage());
        // A length equal to the limit passes.
        decoder.setMaxSequenceLength(3);
        assertEquals(Arrays.asList(1, 2, 3), ((GenericMessage) decode(decoder, bytes)).get("S"));
    }

    @Test
    void dictionaryValuesDecideWhatACopyFieldSends() throws Exception {
        FastCodec codec = TestSupport.genericFactory(ONE_COPY_FIELD).createFastCodec();
        // A null dictionary name and global reach the same dictionary, as the checks below use
        // both for x.
        assertFalse(codec.isDictionaryValueDefined(null, "x"));

        byte[] sent = encode(codec, t(5));
        // Encoding stores the sent value of the copy field.
        assertTrue(codec.isDictionaryValueDefined("global", "x"));
        assertEquals(5, codec.getDictionaryValue("global", "x"));
        // The same value again leaves one byte: neither the template id nor x is sent.
        assertEquals(1, encode(codec, t(5)).length);

        codec.setDictionaryValue(null, "x", 6);
        // Setting the dictionary to 6 by hand lets x equal to 6 be left out as well.
        assertEquals(1, encode(codec, t(6)).length);
        codec.resetDictionaryValue(null, "x");
        assertFalse(codec.isDictionaryValueDefined(null, "x"));
        // Once reset, the dictionary value is undefined, so x is sent again.
        assertEquals(2, encode(codec, t(6)).length);

        codec.reset();
        // reset clears all codec state, so the output equals that of the first encode.
        assertArrayEquals(sent, encode(codec, t(5)));
        // A type-scoped dictionary name is refused as unsupported, and the bare name template as
        // an invalid argument.
        assertThrows(UnsupportedOperationException.class, () -> codec.getDictionaryValue("type=A", "x"));
        assertThrows(IllegalArgumentException.class, () -> codec.getDictionaryValue("template", "x"));
    }

    @Test
    void errorPaths() throws Exception {
        FastCodec codec = TestSupport.genericFactory("<templates><template name='T' id='1'><typeRef name='T'/>"
                + "<int32 name='x'/><string name='c'><constant value='C'/></string></template></templates>").createFastCodec();

        // The required x is missing, and the exception names it.
        RequiredFieldException missing = assertThrows(RequiredFieldException.class,
                () -> encode(codec, new GenericMessage("T").set("c", "C")));
        assertEquals("x", missing.getFastField());
        // The constant field c must carry C; D is refused.
        FastCodecException constant = assertThrows(FastCodecException.class,
                () -> encode(codec, new GenericMessage("T").set("x", 1).set("c", "D")));
        assertTrue(constant.getMessage().contains("differs from constant value"), constant.getMessage());
        // A message type with no template cannot be encoded.
        assertThrows(TemplateException.class, () -> encode(codec, new GenericMessage("Unknown")));

        // The assertion shows this stream names template id 9, which the mapping lacks.
        TemplateException unknownId = assertThrows(TemplateException.class, () -> decode(codec, new byte[] {(byte) 0xC0, (byte) 0x89}));
        assertTrue(unknownId.getMessage().contains("Unknown template id: 9"), unknownId.getMessage());
        // 1000 needs more than one 7-bit byte, so dropping the last byte ends the stream inside a
        // value, and the EOFException arrives wrapped as the cause.
        byte[] bytes = encode(codec, new GenericMessage("T").set("x", 1000).set("c", "C"));
        FastCodecException truncated = assertThrows(FastCodecException.class,
                () -> decode(codec, Arrays.copyOf(bytes, bytes.length - 1)));
        assertInstanceOf(EOFException.class, truncated.getCause());
    }

    @Test
    void sequenceOfOneFieldWithAPresenceMapBit() throws Exception {
        // One copy field per sequence element: 1, 1, 2 repeats within a sequence, the empty
        // sequence has no elements, and 2, 3 continues from the last copied value.
        FastCodecFactory factory = TestSupport.genericFactory("<templates><template name='T' id='1'><typeRef name='T'/>"
                + "<sequence name='S'><length name='n'/><int32 name='v'><copy/></int32></sequence></template></templates>");
        List<GenericMessage> messages = Arrays.asList(new GenericMessage("T").set("S", Arrays.asList(1, 1, 2)),
                new GenericMessage("T").set("S", Collections.emptyList()), new GenericMessage("T").set("S", Arrays.asList(2, 3)));

        assertEquals(messages, TestSupport.roundTrip(factory, messages));
    }

    @Test
    void decimalConstantComparesByValue() throws Exception {
        FastCodecFactory factory = TestSupport.genericFactory("<templates><template name='T' id='1'><typeRef name='T'/>"
                + "<decimal name='d'><constant value='100'/></decimal></template></templates>");

        Object decoded = TestSupport.roundTrip(factory, Collections.singletonList(new GenericMessage("T").set("d", new BigDecimal("100")))).get(0);

        // compareTo ignores scale, so the check passes whether the decoded value is 100 or 1E+2,
        // where equals would not.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) ((GenericMessage) decoded).get("d")));
    }
}
