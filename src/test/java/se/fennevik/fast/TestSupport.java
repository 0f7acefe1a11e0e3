package se.fennevik.fast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Test helpers: XML text into a DOM document, and a full text form of objects (templates,
 * messages) that have no equals of their own.
 */
public final class TestSupport {

    private TestSupport() {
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
