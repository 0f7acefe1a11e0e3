package se.fennevik.fast.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>FastInputStream</code> is wrapper to an <code>InputStream</code>
 * which implements FAST primitive data type decoding.
 *
 */
public final class FastInputStream extends FilterInputStream {

    private static final Logger log = LoggerFactory.getLogger(
            "se.fennevik.fast.io.FastInputStream");

    /**
     * The default limit is 1,000,000 bytes, or characters for ASCII strings. It applies to each
     * value before allocation, not to the stream as a whole.
     */
    private int maxVectorLength = 1000000;

    public FastInputStream(InputStream in) {
        super(in);
    }

    /**
     * Sets the maximum length in bytes allowed for byte vectors and
     * Strings. This is a sanity check before memory allocations for
     * these objects.
     */
    public void setMaxVectorLength(int maxVectorLength) {
        this.maxVectorLength = maxVectorLength;
    }

    /**
     * Skips the current value. If the input isn't at the beginning of
     * a value, the rest of the value is skipped.
     *
     * @exception EOFException
     *                In case of end-of-file not being at the beginning of a
     *                value.
     */
    public final int skipValue() throws IOException {
        // Returns at least 1. End of stream anywhere, including before the first byte, throws
        // EOFException.
        int bytesSkipped = 0;
        while (true) {
            int b = read();
            if (b == -1) {
                throw new EOFException();
            }
            bytesSkipped++;
            // Skip until stop bit is found
            if ((b & 0x80) != 0) {
                break;
            }
        }
        return bytesSkipped;
    }

    /**
     * Reads an int32 using the FAST encoding format. Each byte holds a
     * stop bit (the most significant bit) and 7 bits of data. Bit 7 of
     * the first byte is the sign bit.
     *
     * @return Decoded signed int (32 bit).
     */
    public final int readInt32() throws IOException {
        int value = 0;
        int bytesRead = 0;
        boolean stopBitFound = false;
        while (!stopBitFound) {
            // Checked before each read, so at most MAX_BYTES_INT32 + 1 bytes are consumed before
            // failing.
            if (bytesRead > MAX_BYTES_INT32) {
                throw new FastCodecException(
                        "Stop bit not found; bytesRead =" + bytesRead);
            }
            int b = in.read();
            bytesRead++;

            if (b == -1) {
                throw new EOFException();
            }
            // The stop bit marks the last byte and is not part of the value.
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            // Bit 0x40 of the first byte is the sign, and starting from -1 fills the upper bits
            // with ones. Example: 0xFF decodes to -1, 0x7F 0x80 to -128 and 0x3F 0xFF to 8191.
            if (bytesRead == 1) {
                // Sign-bit extension
                if ((b & 0x40) != 0) {
                    value = -1;
                }
            }
            value = (value << 7) | b;
        }
        // Catches a stop bit on the byte just past the limit, which the loop check lets through.
        if (bytesRead > MAX_BYTES_INT32) {
            throw new FastCodecException("Int32 field contains more than "
                    + "allowed " + MAX_BYTES_INT32 + "  bytes, bytesRead="
                     + bytesRead);
        }

        if (log.isTraceEnabled()) {
            log.trace("readInt32: " + value + "(no bytes: " + bytesRead + ")");
        }
        return value;
    }

    /**
     * Reads an uint32 using the FAST encoding format. The unsigned
     * integers are only positive numbers so the encoding is a slightly
     * simpler than the int32. Each byte holds a stop bit (the most
     * significant bit) and 7 bits of data.
     *
     * @return Decoded unsigned int (32 bit).
     */
    public final int readUInt32() throws IOException {
        int value = 0;
        int bytesRead = 0;

        boolean stopBitFound = false;
        while (!stopBitFound) {
            if (bytesRead > MAX_BYTES_UINT32) {
                throw new FastCodecException(
                        "Stop bit not found; bytesRead=" + bytesRead);
            }
            int b = in.read();
            bytesRead++;

            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            // Unsigned, so there is no sign extension. Only the low 32 bits are kept, so values of
            // 2^31 or more come back negative. Example: 0x08 0x80 decodes to 1024.
            value = (value << 7) | b;
        }
        // Same limit check as readInt32: at most 5 bytes are accepted.
        if (bytesRead > MAX_BYTES_UINT32) {
            throw new FastCodecException("UInt32 field contains more than "
                    + "allowed " + MAX_BYTES_UINT32 + "  bytes, bytesRead="
                    + bytesRead);
        }

        if (log.isTraceEnabled()) {
            log.trace("readUInt32: " + value + "(no bytes: " + bytesRead + ")");
        }
        return value;
    }

    /**
     * Reads an int64 using the FAST encoding format. Each byte holds a
     * stop bit (the most significant bit) and 7 bits of data. Bit 7 of
     * the first byte is the sign bit.
     *
     * @return Decoded signed int (64 bit).
     */
    public final long readInt64() throws IOException {
        long value = 0;
        int bytesRead = 0;
        boolean stopBitFound = false;
        while (!stopBitFound) {
            if (bytesRead > MAX_BYTES_INT64) {
                throw new FastCodecException(
                        "Stop bit not found; bytesRead =" + bytesRead);
            }
            int b = in.read();

            bytesRead++;
            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            // Same sign extension as readInt32, over 64 bits.
            if (bytesRead == 1) {
                // Sign-bit extension
                if ((b & 0x40) != 0) {
                    value = -1;
                }
            }
            value = (value << 7) | b;
        }
        if (bytesRead > MAX_BYTES_INT64) {
            throw new FastCodecException("Int64 field contains more than "
                    + "allowed " + MAX_BYTES_INT64 + "  bytes, bytesRead="
                    + bytesRead);
        }

        if (log.isTraceEnabled()) {
            log.trace("readInt64: " + value + "(no bytes: " + bytesRead + ")");
        }
        return value;
    }

    /**
     * Reads an uint64 using the FAST encoding format. The unsigned
     * integers are only positive numbers so the encoding is a slightly
     * simpler than int64. Each byte holds a stop bit (the most
     * significant bit) and 7 bits of data.
     *
     * @return Decoded unsigned int (64 bit).
     */
    public final long readUInt64() throws IOException {
        long value = 0;
        int bytesRead = 0;

        boolean stopBitFound = false;
        while (!stopBitFound) {
            if (bytesRead > MAX_BYTES_UINT64) {
                throw new FastCodecException(
                        "Stop bit not found; bytesRead =" + bytesRead);
            }
            int b = in.read();
            bytesRead++;

            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            // Values of 2^63 or more come back as negative longs.
            value = (value << 7) | b;
        }
        if (bytesRead > MAX_BYTES_UINT64) {
            throw new FastCodecException("UInt64 field contains more than "
                    + "allowed " + MAX_BYTES_UINT64 + "  bytes, bytesRead="
                    + bytesRead);
        }

        if (log.isTraceEnabled()) {
            log.trace("readUInt64: " + value + "(no bytes: " + bytesRead + ")");
        }
        return value;
    }

    /**
     * Reads a nullable int32 using the FAST encoding format. Each byte
     * holds a stop bit (the most significant bit) and 7 bits of data.
     * Non-negative numbers are encoded +1, an encoded zero is null.
     *
     * @return Decoded signed int (32 bit) or null.
     */
    public final Integer readInt32Null() throws IOException {
        int value = 0;
        int bytesRead = 0;
        boolean stopBitFound = false;
        boolean negative = false;
        while (!stopBitFound) {
            if (bytesRead > MAX_BYTES_INT32NULL) {
                throw new FastCodecException(
                        "Stop bit not found; bytesRead=" + bytesRead);
            }
            int b = in.read();

            bytesRead++;
            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            // Only a non-negative encoding is offset by one. Negative values decode exactly as in
            // readInt32.
            if (bytesRead == 1) {
                // Sign-bit extension
                if ((b & 0x40) != 0) {
                    value = -1;
                    negative = true;
                }
            }
            value = (value << 7) | b;
        }
        if (bytesRead > MAX_BYTES_INT32NULL) {
            throw new FastCodecException("Int32Null field contains more than "
                    + "allowed " + MAX_BYTES_INT32NULL + "  bytes, bytesRead="
                    + bytesRead);
        }

        Integer returnValue;
        // Example: 0x80 is null, 0x81 is 0, 0x82 is 1 and 0xFF is -1.
        if (negative) {
            returnValue = Integer.valueOf(value);
        } else {
            if (value == 0) {
                returnValue = null;
            } else {
                returnValue = Integer.valueOf(value - 1);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("readInt32Null: " + returnValue);
        }
        return returnValue;
    }

    /**
     * Reads a nullable uint32 using the FAST encoding format. Each byte
     * holds a stop bit (the most significant bit) and 7 bits of data.
     * Numbers are encoded +1, an encoded zero is null.
     *
     * @return Decoded unsigned int (32 bit) or null.
     */
    public final Integer readUInt32Null() throws IOException {
        int value = 0;
        int bytesRead = 0;

        boolean stopBitFound = false;
        boolean zero = true;
        while (!stopBitFound) {
            if (bytesRead > MAX_BYTES_UINT32NULL) {
                throw new FastCodecException(
                        "Stop bit not found; bytesRead=" + bytesRead);
            }
            int b = in.read();
            bytesRead++;

            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            // Null requires every 7-bit group to be zero, so both 0x80 and an overlong 0x00 0x80
            // give null.
            zero = zero && (b == 0);
            value = (value << 7) | b;
        }

        if (bytesRead > MAX_BYTES_UINT32NULL) {
            throw new FastCodecException("UInt32Null field contains more than "
                    + "allowed " + MAX_BYTES_UINT32NULL + "  bytes, bytesRead="
                    + bytesRead);
        }

        Integer returnValue;
        if (zero) {
            returnValue = null;
        } else {
            // Example: 0x81 decodes to 0 and 0x82 to 1.
            returnValue = value-1;
        }
        if (log.isTraceEnabled()) {
            log.trace("readUInt32Null: " + returnValue);
        }
        return returnValue;
    }

    /**
     * Reads a nullable int64 using the FAST encoding format. Each byte
     * holds a stop bit (the most significant bit) and 7 bits of data.
     * Non-negative numbers are encoded +1, an encoded zero is null.
     *
     * @return Decoded signed long (64 bit) or null.
     */
    public final Long readInt64Null() throws IOException {
        long value = 0;
        int bytesRead = 0;
        boolean stopBitFound = false;
        boolean negative = false;
        // Null is all groups zero. 2^64, which stands for 2^64 - 1, also wraps to zero in a long.
        boolean zero = true;
        while (!stopBitFound) {
            if (bytesRead > MAX_BYTES_INT64NULL) {
                throw new FastCodecException(
                        "Stop bit not found; bytesRead=" + bytesRead);
            }
            int b = in.read();

            bytesRead++;
            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            zero = zero && (b == 0);
            if (bytesRead == 1) {
                // Sign-bit extension
                if ((b & 0x40) != 0) {
                    value = -1;
                    negative = true;
                }
            }
            value = (value << 7) | b;
        }
        if (bytesRead > MAX_BYTES_INT64NULL) {
            throw new FastCodecException("Int64Null field contains more than "
                    + "allowed " + MAX_BYTES_INT64NULL + "  bytes, bytesRead="
                    + bytesRead);
        }

        Long returnValue;
        // Same decoding as readInt32Null, over 64 bits.
        if (negative) {
            returnValue = Long.valueOf(value);
        } else {
            if (zero) {
                returnValue = null;
            } else {
                returnValue = Long.valueOf(value - 1);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("readInt64Null: " + returnValue);
        }
        return returnValue;
    }

    /**
     * Reads a nullable uint64 using the FAST encoding format. Each byte
     * holds a stop bit (the most significant bit) and 7 bits of data.
     * Numbers are encoded +1, an encoded zero is null.
     *
     * @return Decoded unsigned long (64 bit) or null.
     */
    public final Long readUInt64Null() throws IOException {
        long value = 0;
        int bytesRead = 0;
        boolean stopBitFound = false;
        boolean zero = true;
        while (!stopBitFound) {
            if (bytesRead > MAX_BYTES_UINT64NULL) {
                throw new FastCodecException(
                        "Stop bit not found; bitReadLimit=" + bytesRead);
            }
            int b = in.read();
            bytesRead++;

            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                b &= 0x7f;
                stopBitFound = true;
            }
            // Same all-groups-zero null rule as readUInt32Null.
            zero = zero && (b == 0);
            value = (value << 7) | b;
        }

        if (bytesRead > MAX_BYTES_UINT64NULL) {
            throw new FastCodecException("UInt64Null field contains more than "
                    + "allowed " + MAX_BYTES_UINT64NULL + "  bytes, bytesRead="
                    + bytesRead);
        }

        Long returnValue;
        if (zero) {
            returnValue = null;
        } else {
            returnValue = value - 1;
        }
        if (log.isTraceEnabled()) {
            log.trace("readUInt64Null: " + returnValue);
        }
        return returnValue;
    }

    /**
     * Reads a 7 bit ascii string using the FAST encoding format.
     *
     * @return Decoded string.
     */
    public final String readStringAscii() throws IOException {
        return readStringAscii(false);
    }

    /**
     * With passwordField set, the decoded text is never written to the trace log.
     */
    public final String readStringAscii(boolean passwordField) throws IOException {
        StringBuilder buf = new StringBuilder();
        boolean stopBitFound = false;
        // Only the very first byte may be a skipped zero. Example: 0x80 alone is the empty string,
        // 0x00 0x80 is a single NUL character, and 0x41 0xC2 is "AB".
        boolean firstByte = true;

        while (!stopBitFound) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                // Strip the stop bit
                b &= 0x7f;
                stopBitFound = true;
            }
            // Skip leading zero.
            if (firstByte) {
                firstByte = false;
                if (b == 0) {
                    continue;
                }
            }

            // The limit counts characters and is checked before each append, so at most
            // maxVectorLength characters are kept.
            if (buf.length() >= maxVectorLength) {
                throw new IOException("String length > sanity check limit ("
                        + maxVectorLength + ")");
            }
            buf.append((char) b);
        }
        String value = buf.toString();
        if (log.isTraceEnabled()) {
            if (passwordField) {
                log.trace("readStringAscii(password): *");
            } else {
                log.trace("readStringAscii: " + value);
            }
        }
        return value;
    }

    /**
     * Reads a nullable 7 bit ascii string using the FAST encoding format.
     *
     * @return Decoded string or null (if the only byte is a zero with stop bit).
     */
    public final String readStringAsciiNull() throws IOException {
        return readStringAsciiNull(false);
    }

    public final String readStringAsciiNull(boolean passwordField) throws IOException {
        StringBuilder buf = new StringBuilder();
        boolean stopBitFound = false;
        int byteCount = 0;

        while (!stopBitFound) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                // Strip the stop bit
                b &= 0x7f;
                stopBitFound = true;
            }
            // Example: 0x80 is null, 0x00 0x80 is the empty string, and 0x00 0x00 0x80 is a single
            // NUL character.
            if (byteCount == 0) {
                byteCount++;
                if (b == 0) {
                    if (stopBitFound) {
                        return null;
                    }
                    continue;
                }
            } else if (byteCount == 1) {
                byteCount++;
                if (b == 0) {
                    // Skip leading zero
                    continue;
                }
            }

            if (buf.length() >= maxVectorLength) {
                throw new IOException("String length > sanity check limit ("
                        + maxVectorLength + ")");
            }
            buf.append((char) b);
        }
        String value = buf.toString();
        if (log.isTraceEnabled()) {
            if (passwordField) {
                log.trace("readStringAsciiNull(password): *");
            } else {
                log.trace("readStringAsciiNull: " + value);
            }
        }
        return value;
    }

    /**
     * Reads a byte vector using the FAST encoding format. A byte vector
     * is prefixed with the length as an unsigned int before the byte vector
     * data.
     *
     * @return Decoded byte vector data.
     */
    public final byte[] readByteVector() throws IOException {
        long longLength = readUInt64();
        // Rejects any length of 2^31 or more before the cast to int. This includes huge unsigned
        // lengths that readUInt64 returned as negative longs.
        if ((longLength & 0xffffffff80000000L) != 0) {
            throw new FastCodecException("Byte vector length overflow");
        }
        byte[] value = internalReadByteVector((int) longLength);
        if (log.isTraceEnabled()) {
            log.trace("readByteVector: " + Arrays.toString(value));
        }
        return value;
    }

    /**
     * Reads a nullable byte vector using the FAST encoding format. A byte
     * vector is prefixed with the length as a nullable unsigned int before
     * the byte vector data.
     *
     * @return Decoded byte vector data or null (if the length is null).
     */
    public final byte[] readByteVectorNull() throws IOException {
        Long longLength = readUInt64Null();
        // A null length means no data bytes follow.
        if (longLength == null) {
            return null;
        }
        if ((longLength & 0xffffffff80000000L) != 0) {
            throw new FastCodecException("Byte vector length overflow");
        }
        byte[] value = internalReadByteVector(longLength.intValue());
        if (log.isTraceEnabled()) {
            log.trace("readByteVectorNull: " + Arrays.toString(value));
        }
        return value;
    }

    private byte[] internalReadByteVector(int length) throws IOException {
        // Checked before allocating, so a bogus length cannot force a huge array. A length of 0
        // reads nothing and returns an empty array.
        if (length > maxVectorLength) {
            throw new IOException("Byte vector length (" + length
                    + ") > sanity check limit (" + maxVectorLength + ")");
        }

        byte[] data = new byte[length];

        int offset = 0;
        // A single read may return fewer bytes than asked for, so loop until the array is full or
        // the stream ends.
        while (offset != data.length) {
            int read = in.read(data, offset, data.length - offset);
            if (read == -1) {
                throw new EOFException();
            }
            offset += read;
        }

        return data;
    }

    /**
     * Reads a UTF-8 unicode string using the FAST encoding format. The
     * string is encoded as a byte vector.
     *
     * @return Decoded unicode string.
     */
    public final String readStringUnicode() throws IOException {
        // The String constructor replaces malformed UTF-8 sequences rather than rejecting them.
        String value = new String(readByteVector(), "UTF-8");
        if (log.isTraceEnabled()) {
            log.trace("readStringUnicode: " + value);
        }
        return value;
    }

    /**
     * Reads a nullable UTF-8 unicode string using the FAST encoding format.
     * The string is encoded as a nullable byte vector.
     *
     * @return Decoded unicode string or null (if the length is null).
     */
    public final String readStringUnicodeNull() throws IOException {
        byte[] data = readByteVectorNull();
        String value;
        if (data == null) {
            value = null;
        } else {
            value = new String(data, "UTF-8");
        }
        if (log.isTraceEnabled()) {
            log.trace("readStringUnicodeNull: " + value);
        }
        return value;
    }

    /**
     * Reads a decimal using the FAST encoding format. The decimal is
     * represented by two integers mantissa and an exponent. First the exponent
     * is extracted using the signed int32 algorithm. After that the mantissa is
     * extracted using the int64 algorithm.
     *
     * @return Decimal value rebuilt.
     */
    public final BigDecimal readScaledNumber() throws IOException {
        int exponent = readInt32();
        // The exponent range is checked before the mantissa is read, so on failure the mantissa
        // bytes stay in the stream.
        if (exponent < -63) {
            throw new FastCodecException("ScaledNumber scale too small: " + exponent);
        } else if (exponent > 63) {
            throw new FastCodecException("ScaledNumber scale too large: " + exponent);
        }
        long mantissa = readInt64();
        // The scale is the negated exponent. Example: exponent -2 with mantissa 12345 gives
        // 123.45, and exponent 3 with mantissa 5 gives 5E+3.
        BigDecimal value = BigDecimal.valueOf(mantissa, -exponent);
        if (log.isTraceEnabled()) {
            log.trace("readScaledNumber: " + value
                    + " exp=" + exponent
                    + " mantissa=" + mantissa);
        }
        return value;
    }

    /**
     * Reads a nullable decimal using the FAST encoding format.
     * The decimal is represented by two integers mantissa and an exponent. First
     * the exponent is extracted using the nullable int32 algorithm.
     * After that the mantissa is extracted using the int64 algorithm.
     *
     * @return Decimal value rebuilt or null (if the exponent is null).
     */
    public final BigDecimal readScaledNumberNull() throws IOException {
        // Only the exponent is nullable. When it is null no mantissa follows; otherwise the
        // mantissa is a non-nullable int64.
        Integer exponent = readInt32Null();
        if (exponent == null) {
            return null;
        }
        if (exponent < -63) {
            throw new FastCodecException("ScaledNumber scale too small: " + exponent);
        } else if (exponent > 63) {
            throw new FastCodecException("ScaledNumber scale too large: " + exponent);
        }
        long mantissa = readInt64();
        BigDecimal value = BigDecimal.valueOf(mantissa, -exponent);
        if (log.isTraceEnabled()) {
            log.trace("readScaledNumberNull: " + value
                    + " exp=" + exponent
                    + " mantissa=" + mantissa);
        }
        return value;
    }

    /**
     * Reads a presence map according to the FAST standard. It's a bit vector.
     */
    public final BitSet readPresenceMap() throws IOException {
        // Only set bits are stored, so the BitSet's length does not show how many bits were read.
        BitSet value = new BitSet();
        // Each byte uses 7 from this budget (32, 25, 18, 11, 4), so at most 5 bytes, or 35 bits,
        // are read before the check fails.
        int bitReadLimit = 32;
        boolean stopBitFound = false;
        for (int pos = 0; !stopBitFound; ) {
            if (bitReadLimit <= 0) {
                throw new FastCodecException("Stop bit not found; bitReadLimit=" + bitReadLimit);
            }
            bitReadLimit -= 7;
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            if ((b & 0x80) != 0) {
                // Strip the stop bit
                b &= 0x7f;
                stopBitFound = true;
            }
            // Bits are taken from 0x40 downwards and set at increasing positions. Example: 0x20
            // 0x81 sets bits 1 and 13.
            for (int i=0x07;i>0;i--) {
                // Once a non-zero byte is shifted it never reaches zero, so this only fires for an
                // all-zero byte and skips all of its positions.
                if (b == 0) {
                    pos += i;
                    break;
                }
                if ((b & 0x40) != 0) {
                    value.set(pos);
                }
                pos++;
                b <<= 1;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("readPresenceMap: " + value);
        }
        return value;
    }


    /**
     * Five 7-bit groups hold 35 bits, enough for 32. Ten hold 70, enough for 64.
     */
    private static final int MAX_BYTES_UINT32 = 5;
    private static final int MAX_BYTES_UINT32NULL = 5;
    private static final int MAX_BYTES_INT32 = 5;
    private static final int MAX_BYTES_INT32NULL = 5;
    private static final int MAX_BYTES_UINT64 = 10;
    private static final int MAX_BYTES_UINT64NULL = 10;
    private static final int MAX_BYTES_INT64 = 10;
    private static final int MAX_BYTES_INT64NULL = 10;
}
