/*
 * Builds a matrix of templates, each with one field f for every field type, every operator that
 * type allows and both presences, and checks that a run of messages with those values decodes to
 * the same messages. cases collects the arguments through addNumber, addTail and add, which all
 * wrap the field XML and values with testCase, and testCase inserts nulls for optional fields.
 * messagesRoundTrip puts the field into a template followed by a copy field g and compares
 * descriptions of the sent and decoded messages.
 */
package se.fennevik.fast.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.fennevik.fast.TestSupport.describe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import se.fennevik.fast.GenericMessage;
import se.fennevik.fast.TestSupport;

/**
 * Every field type with every operator it allows, mandatory and optional: several messages in a
 * row, with repeats, changes and nulls, decode equal to what was encoded. A copy field after the
 * one under test checks that both sides agree on the presence map.
 */
class OperatorMatrixTest {

    /**
     * Each case is generated once per presence, in this order.
     */
    private static final String[] PRESENCES = {"mandatory", "optional"};

    static Stream<Arguments> cases() {
        List<Arguments> cases = new ArrayList<>();
        // The values start at the initial value 5, repeat it, change by one, go negative, reach
        // both ends of the range and then change back, so copy and delta see equal, near and far
        // values.
        List<Object> ints = Arrays.asList(5, 5, 6, -7, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        // Unsigned values are held as signed ints, so 0, -1, MIN_VALUE and MAX_VALUE cover zero,
        // the largest unsigned value and both sides of the sign bit.
        List<Object> uints = Arrays.asList(5, 5, 6, 0, -1, Integer.MIN_VALUE, Integer.MAX_VALUE, 7);
        List<Object> longs = Arrays.asList(5L, 5L, 6L, -7L, Long.MAX_VALUE, Long.MIN_VALUE, 0L);
        List<Object> ulongs = Arrays.asList(5L, 5L, 6L, 0L, -1L, 7L);
        // The increment lists step by one, repeat a value and then jump from 7 to 10, so both a
        // plain increment and a value that breaks the step are covered.
        addNumber(cases, "int32", ints, Arrays.asList(5, 6, 7, 7, 10, 11));
        addNumber(cases, "uInt32", uints, Arrays.asList(5, 6, 7, 7, 10, 11));
        addNumber(cases, "int64", longs, Arrays.asList(5L, 6L, 7L, 7L, 10L, 11L));
        addNumber(cases, "uInt64", ulongs, Arrays.asList(5L, 6L, 7L, 7L, 10L, 11L));

        List<Object> decimals = decimals("1.5", "1.5", "1.25", "-3", "100", "0.001", "12345678.9");
        add(cases, "decimal", "1.5", decimals, "", "constant", "default", "copy", "delta");
        for (String presence : PRESENCES) {
            // This decimal has separate exponent and mantissa operators and is added directly,
            // because add builds only one operator per field.
            cases.add(testCase("<decimal name='f' presence='" + presence + "'>"
                    + "<exponent><copy value='-1'/></exponent><mantissa><delta/></mantissa></decimal>", presence, decimals));
        }

        // The strings repeat, change the end, grow at the front, grow at the end, become empty,
        // then get longer and then shorter, so delta works on both ends.
        add(cases, "string", "ABC", Arrays.asList("ABC", "ABC", "ABD", "XABD", "XABDYZ", "", "longer value", "x"),
                "", "constant", "default", "copy", "delta");
        // Tail values never get shorter than the one before, and the last value repeats.
        addTail(cases, "string", "ABC", "", Arrays.asList("ABC", "ABC", "ABD", "ABDE", "XYZW", "XYZW"));
        add(cases, "string charset='unicode'", "åäö", Arrays.asList("åäö", "åäö", "åäx", "Xåäx", "Xåäxyz", "", "日本語 text", "x"),
                "", "constant", "default", "copy", "delta");
        addTail(cases, "string charset='unicode'", "åäö", "",
                Arrays.asList("åäö", "åäö", "åäø", "åäøé", "ABCDEFGH", "ABCDEFGH"));
        // initial.clone() is an equal array but a different object, so the repeat holds by content
        // only.
        byte[] initial = {0x0A, 0x1B};
        add(cases, "byteVector", "0A1B", Arrays.asList(initial, initial.clone(), new byte[] {0x0A, 0x1C},
                new byte[] {-1, 0x0A, 0x1C}, new byte[] {-1, 0x0A, 0x1C, 5, 6}, new byte[0], new byte[] {1, 2, 3, 4, 5}, new byte[] {7}),
                "", "constant", "default", "copy", "delta");
        addTail(cases, "byteVector", "0A1B", new byte[0], Arrays.asList(initial, initial.clone(),
                new byte[] {0x0A, 0x1C}, new byte[] {0x0A, 0x1C, 3}, new byte[] {9, 9, 9}, new byte[] {9, 9, 9}));
        return cases.stream();
    }

    private static void addNumber(List<Arguments> cases, String element, List<Object> values, List<Object> increments) {
        add(cases, element, "5", values, "", "constant", "default", "copy", "delta");
        add(cases, element, "5", increments, "increment");
    }

    /**
     * Adds tail first with the initial value, then without one. Without one, the list first gets
     * two copies of the given empty value, an empty string or array, before the same values.
     */
    private static void addTail(List<Arguments> cases, String element, String initialValue, Object empty, List<Object> values) {
        add(cases, element, initialValue, values, "tail");
        List<Object> fromEmpty = new ArrayList<>(Arrays.asList(empty, empty));
        fromEmpty.addAll(values);
        for (String presence : PRESENCES) {
            cases.add(testCase("<" + element + " name='f' presence='" + presence + "'><tail/></"
                    + element.split(" ")[0] + ">", presence, fromEmpty));
        }
    }

    /**
     * Each operator with the initial value, and those that allow it also without; the values
     * start with the initial value. A constant gets the initial value alone.
     */
    private static void add(List<Arguments> cases, String element, String initialValue, List<Object> values, String... operators) {
        String end = "</" + element.split(" ")[0] + ">";
        for (String presence : PRESENCES) {
            for (String op : operators) {
                String field = "<" + element + " name='f' presence='" + presence + "'>";
                if (op.isEmpty()) {
                    cases.add(testCase(field + end, presence, values));
                    continue;
                }
                // A constant field can only carry its initial value, so its list is three copies
                // of the first value.
                List<Object> opValues = op.equals("constant") ? Arrays.asList(values.get(0), values.get(0), values.get(0)) : values;
                cases.add(testCase(field + "<" + op + " value='" + initialValue + "'/>" + end, presence, opValues));
                // Without an initial value, the code leaves out constant and a mandatory default,
                // which have nothing to fall back on without it.
                if (!op.equals("constant") && (!op.equals("default") || presence.equals("optional"))) {
                    cases.add(testCase(field + "<" + op + "/>" + end, presence, opValues));
                }
            }
        }
    }

    /**
     * Optional fields start with a null, but for the tail operator, whose first value tests the
     * base value, and have a single and a repeated null in between.
     */
    private static Arguments testCase(String field, String presence, List<Object> values) {
        // Copies the list, because Arrays.asList lists cannot grow and because the same list
        // serves many cases.
        List<Object> messageValues = new ArrayList<>(values);
        if (presence.equals("optional")) {
            // The inserts happen one after another, so the indexes refer to the growing list:
            // values a b c d e become null a b null c null null d e, giving a single null and then
            // two in a row. For tail, the first null goes after a instead.
            messageValues.add(field.contains("<tail") ? 1 : 0, null);
            messageValues.add(3, null);
            messageValues.add(5, null);
            messageValues.add(6, null);
        }
        return Arguments.of(field, messageValues);
    }

    private static List<Object> decimals(String... values) {
        List<Object> result = new ArrayList<>();
        for (String value : values) {
            result.add(new BigDecimal(value));
        }
        return result;
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("cases")
    void messagesRoundTrip(String field, List<Object> values) throws Exception {
        String templates = "<templates><template name='T' id='1'><typeRef name='T'/>" + field
                + "<uInt32 name='g'><copy/></uInt32></template></templates>";
        List<GenericMessage> messages = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            // g follows i / 2, giving 0 0 1 1 2 and on, so its copy field alternates between a new
            // value and a repeat of the last one.
            messages.add(new GenericMessage("T").set("f", values.get(i)).set("g", i / 2));
        }

        List<Object> decoded = TestSupport.roundTrip(TestSupport.genericFactory(templates), messages);

        assertEquals(describe(messages), describe(decoded));
    }
}
