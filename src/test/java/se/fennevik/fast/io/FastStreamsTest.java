/*
 * Checks the FAST stream primitives byte for byte. Each test builds the expected bytes from a hex
 * string, compares them with what FastOutputStream writes, and reads the same hex back through
 * FastInputStream. The helpers link the two sides: bytes runs a write against an in-memory stream
 * and flushes it, and in wraps hex bytes in an input stream. Besides the fixed examples, the tests
 * cover boundary values written and read in one stream, scaled number truncation, refusal of
 * non-ASCII text, presence maps and input that ends in the middle of a value.
 */
package se.fennevik.fast.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * The primitives against the byte values of the FAST 1.1 specification's examples, and each read
 * back from what was written.
 */
class FastStreamsTest {

    /**
     * Lets a test pass a write that throws IOException as a lambda, which a plain Consumer would
     * not allow.
     */
    @FunctionalInterface
    private interface Write {
        void to(FastOutputStream out) throws IOException;
    }

    private static byte[] bytes(Write write) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FastOutputStream out = new FastOutputStream(bytes);
        write.to(out);
        // Flushes before taking the array, so nothing the stream still holds back is missing from
        // the result.
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] hex(String hex) {
        // Reuses the template parser for byte vector values, so the expected bytes can be given as
        // spaced hex.
        return TemplateFieldOperator.parseByteVector(hex);
    }

    private static FastInputStream in(String hex) {
        return new FastInputStream(new ByteArrayInputStream(hex(hex)));
    }

    @Test
    void integersAsInTheSpecification() throws IOException {
        // Stop-bit encoding keeps seven bits per byte and marks the last byte with the high bit:
        // 942755 splits into 57, 69 and 35, which gives 39, 45 and then 23 with the stop bit, A3.
        assertArrayEquals(hex("39 45 A3"), bytes(out -> out.writeInt32(942755)));
        assertArrayEquals(hex("46 3A DD"), bytes(out -> out.writeInt32(-942755)));
        // 8193 splits into 64 and 1, but 40 has the sign bit set, so a leading 00 keeps the value
        // positive; -8193 likewise starts with 7F.
        assertArrayEquals(hex("00 40 81"), bytes(out -> out.writeInt32(8193)));
        assertArrayEquals(hex("7F 3F FF"), bytes(out -> out.writeInt32(-8193)));
        assertArrayEquals(hex("39 45 A3"), bytes(out -> out.writeUInt32(942755)));
        // A nullable value is written one higher to leave 80 free for null: 942755 goes out as
        // 942756 and ends in A4, while the negative -1 stays FF and 0 becomes 81.
        assertArrayEquals(hex("39 45 A4"), bytes(out -> out.writeUInt32Null(942755)));
        assertArrayEquals(hex("FF"), bytes(out -> out.writeInt32Null(-1)));
        assertArrayEquals(hex("81"), bytes(out -> out.writeInt64Null(0L)));
        assertArrayEquals(hex("80"), bytes(out -> out.writeUInt64Null(null)));

        assertEquals(942755, in("39 45 A3").readInt32());
        assertEquals(-942755, in("46 3A DD").readInt32());
        assertEquals(8193, in("00 40 81").readInt32());
        assertEquals(942755, in("39 45 A4").readUInt32Null());
        assertEquals(-1, in("FF").readInt32Null());
        assertNull(in("80").readInt32Null());
        assertNull(in("80").readUInt64Null());
    }

    @Test
    void integerBoundariesReadBackAsWritten() throws IOException {
        // All values share one stream, so each read must consume exactly the bytes of its matching
        // write.
        FastInputStream in = new FastInputStream(new ByteArrayInputStream(bytes(out -> {
            out.writeInt32(Integer.MIN_VALUE);
            out.writeInt32(Integer.MAX_VALUE);
            // Unsigned values are held in signed Java types, so -1 here stands for the all-ones
            // bit pattern, the largest unsigned value, and must come back as the same pattern.
            out.writeUInt32(-1);
            out.writeInt32Null(Integer.MAX_VALUE);
            out.writeUInt32Null(-1);
            out.writeInt64(Long.MIN_VALUE);
            out.writeInt64Null(Long.MAX_VALUE);
            out.writeUInt64(-1L);
            out.writeUInt64Null(-1L);
        })));

        assertEquals(Integer.MIN_VALUE, in.readInt32());
        assertEquals(Integer.MAX_VALUE, in.readInt32());
        assertEquals(-1, in.readUInt32());
        assertEquals(Integer.MAX_VALUE, in.readInt32Null());
        assertEquals(-1, in.readUInt32Null());
        assertEquals(Long.MIN_VALUE, in.readInt64());
        assertEquals(Long.MAX_VALUE, in.readInt64Null());
        assertEquals(-1L, in.readUInt64());
        assertEquals(-1L, in.readUInt64Null());
        // End of stream after the last value shows that no read left bytes behind.
        assertEquals(-1, in.read());
    }

    @Test
    void scaledNumbersAsInTheSpecification() throws IOException {
        // A scaled number is written as the exponent and then the mantissa: 9427.55 is 942755 with
        // exponent -2, written FE, and in the nullable form the exponent 2 is written as 3, which
        // is 83.
        assertArrayEquals(hex("FE 39 45 A3"), bytes(out -> out.writeScaledNumber(new BigDecimal("9427.55"))));
        assertArrayEquals(hex("83 39 45 A3"), bytes(out -> out.writeScaledNumberNull(new BigDecimal("942755E2"))));
        assertArrayEquals(hex("80"), bytes(out -> out.writeScaledNumberNull(null)));

        assertEquals(new BigDecimal("9427.55"), in("FE 39 45 A3").readScaledNumber());
        // compareTo is used because the decoded value can differ in scale from 94275500 while
        // being numerically equal.
        assertEquals(0, new BigDecimal("94275500").compareTo(in("83 39 45 A3").readScaledNumberNull()));
        assertNull(in("80").readScaledNumberNull());
    }

    @Test
    void truncatedScaledNumbersKeepTheirMagnitude() throws IOException {
        // 1E+70 must keep its magnitude, and the value just above one, with 70 fractional digits,
        // must come out numerically equal to one.
        BigDecimal large = FastOutputStream.truncateScaledNumber(new BigDecimal("1E+70"));
        BigDecimal nearOne = FastOutputStream.truncateScaledNumber(new BigDecimal("1." + String.join("", Collections.nCopies(69, "0")) + "1"));

        assertEquals(0, new BigDecimal("1E+70").compareTo(large));
        assertEquals(0, BigDecimal.ONE.compareTo(nearOne));
        for (BigDecimal value : new BigDecimal[] {large, nearOne}) {
            // This uses equals, not compareTo, so the truncated value must also keep its scale
            // through the round trip.
            assertEquals(value, new FastInputStream(new ByteArrayInputStream(bytes(out -> out.writeScaledNumber(value)))).readScaledNumber());
        }
    }

    @Test
    void stringsAndByteVectors() throws IOException {
        // ASCII text sets the stop bit on its last character, C3 for C. The empty string is the
        // lone byte 80 and a single NUL is 00 80, so the three cases never collide.
        assertArrayEquals(hex("41 42 C3"), bytes(out -> out.writeStringAscii("ABC")));
        assertArrayEquals(hex("80"), bytes(out -> out.writeStringAscii("")));
        assertArrayEquals(hex("00 80"), bytes(out -> out.writeStringAscii("\0")));
        // In the nullable form null takes 80, and the empty string moves to 00 80.
        assertArrayEquals(hex("80"), bytes(out -> out.writeStringAsciiNull(null)));
        assertArrayEquals(hex("00 80"), bytes(out -> out.writeStringAsciiNull("")));
        // A byte vector carries a stop-bit length before its raw bytes, 83 for three bytes. The
        // nullable length is one higher, so an empty vector is 81.
        assertArrayEquals(hex("83 41 42 43"), bytes(out -> out.writeByteVector(new byte[] {0x41, 0x42, 0x43})));
        assertArrayEquals(hex("81"), bytes(out -> out.writeByteVectorNull(new byte[0])));
        // Unicode strings are length-prefixed UTF-8: å is the two bytes C3 A5 after the length 82.
        assertArrayEquals(hex("82 C3 A5"), bytes(out -> out.writeStringUnicode("å")));

        assertEquals("ABC", in("41 42 C3").readStringAscii());
        assertEquals("", in("80").readStringAscii());
        assertEquals("\0", in("00 80").readStringAscii());
        assertNull(in("80").readStringAsciiNull());
        assertEquals("", in("00 80").readStringAsciiNull());
        assertArrayEquals(new byte[0], in("80").readByteVector());
        assertNull(in("80").readByteVectorNull());
        assertEquals("å", in("82 C3 A5").readStringUnicode());
        assertNull(in("80").readStringUnicodeNull());
    }

    @Test
    void nonAsciiCharactersAreRefusedWhereverTheyStand() {
        // The non-ASCII character stands first, then last, then alone, so a check made on only
        // some positions of the string would miss one of the cases.
        for (String value : new String[] {"éx", "xé", "é"}) {
            assertThrows(FastCodecException.class, () -> bytes(out -> out.writeStringAscii(value)), value);
            assertThrows(FastCodecException.class, () -> bytes(out -> out.writeStringAsciiNull(value)), value);
        }
    }

    @Test
    void presenceMaps() throws IOException {
        // Presence maps carry seven bits per byte, the first bit in the highest data bit. Bits 0
        // and 2 give 40 and 10 in the first byte, 50 together. Bit 8, the second of the next
        // seven, gives 20 plus the stop bit, A0.
        BitSet bits = new BitSet();
        bits.set(0);
        bits.set(2);
        bits.set(8);
        assertArrayEquals(hex("50 A0"), bytes(out -> out.writePresenceMap(bits)));
        // An empty map still takes one byte, 80.
        assertArrayEquals(hex("80"), bytes(out -> out.writePresenceMap(new BitSet())));

        assertEquals(bits, in("50 A0").readPresenceMap());
        // Reading stops at the stop bit and leaves the trailing 80 unread.
        assertEquals(bits, in("50 A0 80").readPresenceMap());
        // A map of six bytes that sets no bit is refused.
        assertThrows(FastCodecException.class, () -> in("00 00 00 00 00 80").readPresenceMap());
    }

    @Test
    void truncatedInputEndsWithEof() {
        // Each input ends before its value is complete: 39 45 has no stop bit, 83 41 promises
        // three bytes but holds one, and 41 42 ends without a stop bit.
        assertThrows(EOFException.class, () -> in("39 45").readInt32());
        assertThrows(EOFException.class, () -> in("83 41").readByteVector());
        assertThrows(EOFException.class, () -> in("41 42").readStringAscii());
    }
}
