package se.fennevik.fast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.template.xml.FastTemplateXmlParser;

/**
 * Test helpers: a round trip through a codec, XML text into a DOM document, and a full text form
 * of objects (templates, messages) that have no equals of their own.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Encodes the messages into one stream with one codec of the factory, decodes them with
     * another, and checks that the whole stream was read.
     */
    public static List<Object> roundTrip(FastCodecFactory factory, List<?> messages) throws IOException {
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
        for (int i = 0; i < messages.size(); i++) {
            decoded.add(decoder.decodeMessage(in));
        }
        assertEquals(-1, in.read(), "bytes left after the last message");
        return decoded;
    }

    /**
     * A codec factory for generic messages of the templates in the XML text, with their ids.
     */
    public static FastCodecFactory genericFactory(String templatesXml) throws Exception {
        Document doc = parseXml(templatesXml);
        FastTemplateXmlParser parser = new FastTemplateXmlParser();
        return GenericMessage.createFastCodecFactory(parser.parseTemplates(doc))
                .setTidMapping(parser.parseTidMapping(doc, "id"));
    }

    public static Document parseXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every instance field of the project's own objects, recursively; other values by toString,
     * byte arrays by content.
     */
    public static String describe(Object obj) throws IllegalAccessException {
        if (obj == null || obj instanceof Enum) {
            return String.valueOf(obj);
        }
        if (obj instanceof byte[]) {
            return Arrays.toString((byte[]) obj);
        }
        if (obj instanceof Map) {
            Map<String, String> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), describe(entry.getValue()));
            }
            return sorted.toString();
        }
        if (obj instanceof List) {
            StringBuilder str = new StringBuilder("[");
            for (Object element : (List<?>) obj) {
                str.append(describe(element)).append(' ');
            }
            return str.append(']').toString();
        }
        if (!obj.getClass().getName().startsWith("se.fennevik.fast.")) {
            return obj.toString();
        }
        StringBuilder str = new StringBuilder(obj.getClass().getSimpleName()).append('{');
        for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    str.append(field.getName()).append('=').append(describe(field.get(obj))).append(' ');
                }
            }
        }
        return str.append('}').toString();
    }
}
