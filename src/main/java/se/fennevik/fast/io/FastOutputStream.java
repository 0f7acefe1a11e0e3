/*
 * Encodes FAST wire primitives onto a wrapped byte stream with stop-bit encoding: each value is
 * split into 7-bit groups, most significant group first, and only the final byte carries 0x80 to
 * mark the end. Public writers log at trace level, pick a byte count with the static sizeOf
 * helpers, and hand the value to a private internalWrite routine that emits the groups. Nullable
 * variants reserve the encoded zero, a lone 0x80, for null by moving non-negative values up by
 * one. Strings, byte vectors and presence maps follow the same stop-bit rule. No state is kept
 * beyond the wrapped stream, and nothing here buffers or flushes.
 */
package se.fennevik.fast.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output stream for writing various types of FAST-primitives to an underlying output stream.
 */
public final class FastOutputStream extends FilterOutputStream
{
	/**
	 * Every public writer checks isTraceEnabled before building its message, so no string
	 * concatenation happens when tracing is off.
	 */
	private static final Logger log = LoggerFactory.getLogger(FastOutputStream.class.getName());

	/**
	 * Smallest positive scaled number, 1 x 10^-63, returned by truncateScaledNumber when a
	 * positive value rounds away to zero; ZERO_MINUS is its negative counterpart.
	 */
	private static final BigDecimal ZERO_PLUS = BigDecimal.valueOf(1, 63);
	private static final BigDecimal ZERO_MINUS = BigDecimal.valueOf(-1, 63);

	/**
	 * Largest magnitude a scaled number can hold, a 63-bit mantissa with the top exponent 63;
	 * truncateScaledNumber returns it, or MIN_VALUE for negatives, on overflow.
	 */
	private static final BigDecimal MAX_VALUE = BigDecimal.valueOf(Long.MAX_VALUE, -63);
	private static final BigDecimal MIN_VALUE = BigDecimal.valueOf(Long.MIN_VALUE, -63);

	public FastOutputStream(OutputStream out)
	{
		super(out);
	}
	
	public final void writeInt32(int value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeInt32: "+value);
		}
		
		// Signed form: the byte count is the fewest 7-bit groups whose top bit can carry the sign,
		// so 63 fits in one byte as BF while 64 needs two, 00 C0.
		internalWriteInt32(sizeOfInt32(value), value);
	}

	public final void writeUInt32(int value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeUInt32: "+value);
		}
		
		// Unsigned form: a negative int is read as its unsigned 32-bit value and so always takes
		// five bytes; e.g. 200 is written 01 C8.
		internalWriteUInt32(sizeOfUInt32(value), value);
	}

	/**
	 * Writes an unsigned 32-bit integer using 28 bits of the field.
	 * Encoded as unsigned 32-bit integer but limited in range to 0..(2^28)-1.
	 */
	public final void writeUInt28(int value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeUInt28: "+value);
		}
		
		// The size is fixed at four, so the field always fills four octets whatever its magnitude,
		// e.g. 5 is written 00 00 00 85; only the low 28 bits reach the stream because the top
		// group is masked to seven bits.
		internalWriteUInt32(4, value);
	}
	
	/**
	 * Null encoding:
	 * value   null   bytes
	 * -------------------
	 * 0..n    n+1    1..5
	 * -1      0      1
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeInt32Null(Integer value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeInt32Null: "+value);
		}
		
		// internalWriteInt32Null is also the path for the nullable exponent of a scaled number.
		internalWriteInt32Null(value);
	}
	
	/**
	 * Null encoding:
	 * value   null   bytes
	 * -------------------
	 * 0..n    n+1    1..5
	 * -1      0      5
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeUInt32Null(Integer value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeUInt32Null: "+value);
		}
		
		// The same private routine carries the length-plus-one of nullable byte vectors.
		internalWriteUInt32Null(value);
	}
	
	public final void writeInt64(long value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeInt64: "+value);
		}
		
		// Same signed rule as writeInt32 with up to ten groups; e.g. -65 needs two bytes, 7F BF.
		internalWriteInt64(sizeOfInt64(value), value);
	}

	public final void writeUInt64(long value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeUInt64: "+value);
		}
		
		// Any negative long counts as an unsigned value of at least 2^63 and takes ten bytes, the
		// first being 01.
		internalWriteUInt64(sizeOfUInt64(value), value);
	}

	/**
	 * Null encoding:
	 * value   null   bytes
	 * -------------------------------
	 * 0..n    n+1    1..10   0..MAX-1
	 * -1      0      1
	 * MAX     1      10
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeInt64Null(Long value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeInt64Null: "+value);
		}
		
		// A lone 0x80 is the one-byte encoding of zero, which the offset below leaves free to mean
		// null.
		if (value == null)
			out.write(0x80);
		else if (value < 0)
		{
			// Negative values are written unchanged; only non-negative ones are shifted, so -1
			// keeps its one-byte form FF.
			long v = value;
			internalWriteInt64(sizeOfInt64(v), v);
		}
		else if (value == Long.MAX_VALUE)
			internalWriteUInt64(10, Long.MIN_VALUE);
		else
		{
			// Long.MAX_VALUE is caught before this point because adding one would wrap to
			// Long.MIN_VALUE; that branch writes 2^63 through the unsigned path as 01, eight 00
			// groups and 80, whose clear sign bit keeps it positive.
			long v = value+1;
			internalWriteInt64(sizeOfInt64(v), v);
		}
	}

	/**
	 * Null encoding:
	 * value   null   bytes
	 * -------------------------------
	 * 0..n    n+1    1..10   0..MAX-1
	 * -1      0      10
	 * MAX     1      10
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeUInt64Null(Long value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeUInt64Null: "+value);
		}
		
		// null takes the encoded zero; every other value moves up by one.
		if (value == null)
			out.write(0x80);
		else if (value == -1L)
		{
			// Use two's complement signed representation.
			
			out.write(0x02);
			// Here -1 stands for the unsigned maximum 2^64-1, whose increment 2^64 does not fit a
			// long, so it is written literally: group 02 in the bit-63 position, eight zero
			// groups, then the stop byte, ten bytes in all.
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x80);
		}
		else
		{
			// value+1 is written unsigned, so 0 becomes 81 and Long.MAX_VALUE becomes 2^63, taking
			// ten bytes.
			long v = value+1;
			internalWriteUInt64(sizeOfUInt64(v), v);
		}
	}

	/**
	 * When writing we assume
	 * -2^64 <= value < 2^64.
	 * 
	 * @param value
	 * @param negative
	 * @throws IOException
	 */
	public final void writeInt65(long value, boolean negative) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeInt65: "+value+(negative ? " NEGATIVE" : " POSITIVE"));
		}
		
		// The flag supplies a 65th bit: a negative call with a non-negative long means value -
		// 2^64, and a positive call with a negative long means the unsigned value value + 2^64.
		internalWriteInt65(value, negative);
	}

	/**
	 * Null encoding:
	 * value   null   bytes
	 * -----------------------------------------
	 * 0..n    n+1    1..10   0..2^64-2 (POS)
	 * -1..-n  0..n-1 1..10   -2^64..-1 (NEG)
	 * 2^64-1  2^64   10      2^64-1    (POS)
	 * 
	 * When writing we assume 0 <= value < 2^64.
	 * 
	 * @param value
	 * @param negative
	 * @throws IOException
	 */
	public final void writeInt65Null(Long value, boolean negative) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeInt65Null: "+value+(negative ? " NEGATIVE" : " POSITIVE"));
		}
		
		// null takes 80; a negative value needs no offset because only zero on the non-negative
		// side is reserved, so it goes straight to internalWriteInt65.
		if (value == null)
			out.write(0x80);
		else if (negative)
			internalWriteInt65(value, negative);
		else if (value == -1L)
		{
			// Use two's complement signed representation.
			
			out.write(0x02);
			// With a positive flag, -1 means 2^64-1; its increment 2^64 is written directly as 02,
			// eight zero groups and 80.
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x80);
		}
		else
			internalWriteInt65(value+1, negative);
	}

	/**
	 * BigDecimal scale must be in range -63..63 inclusive.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeScaledNumber(BigDecimal value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeScaledNumber: "+value);
		}
		
		// The FAST exponent is the negated BigDecimal scale, e.g. 1.25 has scale 2, exponent -2
		// and mantissa 125.
		int exp = -value.scale();

		if (exp < -63)
			throw new IllegalArgumentException("BigDecimal scale too small: "+exp);
		if (exp > 63)
			throw new IllegalArgumentException("BigDecimal scale too large: "+exp);

		BigInteger bigMantissa = value.unscaledValue();
		// bitLength excludes the sign bit, so 63 bits or fewer guarantees the unscaled value fits
		// a long and longValue below loses nothing.
		if (bigMantissa.bitLength() > 63)
			throw new IllegalArgumentException("BigDecimal unscaled value too large: "+bigMantissa);

		// Exponent first, then mantissa, both signed: 1.25 becomes FE for -2 followed by 00 FD for
		// 125.
		internalWriteInt32(sizeOfInt32(exp), exp);
		
		long mantissa = bigMantissa.longValue();
		internalWriteInt64(sizeOfInt64(mantissa), mantissa);
	}

	/**
	 * Null encoding:
	 * value   null   bytes
	 * ----------------------------------------------------------------------------------
	 * non-null   n/a    1..5    non-null exponent
	 * null       n/a    1       null exponent
	 * non-null   n/a    1..10   mantissa value
	 * 
	 * BigDecimal scale must be in range -63..63 inclusive.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeScaledNumberNull(BigDecimal value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeScaledNumberNull: "+value);
		}
		
		// A null decimal is sent as a null exponent alone; no mantissa follows.
		if (value == null)
			out.write(0x80);
		else
		{
			int exp = -value.scale();

			if (exp < -63)
				throw new IllegalArgumentException("BigDecimal scale too small: "+exp);
			if (exp > 63)
				throw new IllegalArgumentException("BigDecimal scale too large: "+exp);

			BigInteger bigMantissa = value.unscaledValue();
			if (bigMantissa.bitLength() > 63)
				throw new IllegalArgumentException("BigDecimal unscaled value too large: "+bigMantissa);

			// Only the exponent is nullable, so a non-negative exponent goes out one higher, e.g.
			// exponent 0 as 81, while the mantissa keeps the plain signed form.
			internalWriteInt32Null(exp);
			
			long mantissa = bigMantissa.longValue();
			internalWriteInt64(sizeOfInt64(mantissa), mantissa);
		}
	}

	public final void writeStringAscii(String value) throws IOException
	{
		writeStringAscii(value, false);
	}

	/**
	 * Rules:
	 * <ul>
	 * <li>Encoded as Strings where each 7-bit char is coded at the begining of an octet, and the last char get
	 * its eight bit set to one (indicating the end of the STring).
	 * This type allows an empty string where the empty string is represented as a single octet of binary value "1000
	 * 0000".
	 * <li>If the value to be encoded starts with an ASCII NUL character ('\00'), a leading NUL octet with the value
	 * "0000 0000" is prepended.
	 * <li>A leading NUL octet is added regardless of the value of the subsequent octet.
	 * <li>A decoder MUST be able to drop the leading byte when it encodes the value "0000 0000".
	 * </ul>
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeStringAscii(String value, boolean passwordField) throws IOException
	{
		if (log.isTraceEnabled())
		{
			// For password fields the trace line hides the value behind an asterisk.
			if (passwordField)
				log.trace("writeStringAscii(password): *");
			else
				log.trace("writeStringAscii: "+value);
		}
		
		// value must not be null, since length() is called on it; the empty string is the single
		// stop byte 80.
		if (value.length() == 0)
			out.write(0x80);
		else
		{
			int length = value.length();
			// The NUL prefix keeps "\0", written 00 80, apart from the empty string, written 80,
			// because a decoder drops one leading 00.
			if (value.charAt(0) == '\0')
				out.write(0x00);
			
			for (int i=0; i<length; i++)
			{
				int ch = value.charAt(i);
				
				// Any bit above the low seven rejects the char; bytes for earlier chars are
				// already on the stream when this throws.
				if ((ch & 0xFFFFFF80) != 0)
					throw new FastCodecException("Could not encode non-ASCII char: '"+(char)ch+"' ("+ch+")");
				
				// Only the last char gets the stop bit, e.g. "AB" is written 41 C2.
				out.write(i < length-1 ? ch : ch | 0x80);
			}
		}
	}

	/**
	 * Null encoding:
	 * value   null   bytes
	 * --------------------------
	 * nULL  nULL     1          nULL
	 * ""    ""       2          00 1000 0000
	 * "\0"  "\0"     3          00 00 1000 0000
	 * "\0x" "\0x"    2..n       00 xxx*
	 */
	public final void writeStringAsciiNull(String value) throws IOException
	{
		writeStringAsciiNull(value, false);
	}

	public final void writeStringAsciiNull(String value, boolean passwordField) throws IOException
	{
		if (log.isTraceEnabled())
		{
			if (passwordField)
				log.trace("writeStringAsciiNull(password): *");
			else
				log.trace("writeStringAsciiNull: "+value);
		}
		
		// null takes the lone 80 that the non-nullable form uses for the empty string, so here the
		// empty string moves to 00 80.
		if (value == null)
			out.write(0x80);
		else if (value.length() == 0)
		{
			out.write(0x00);
			out.write(0x80);
		}
		else
		{
			int length = value.length();
			// A leading NUL now needs two 00 bytes, so "\0" becomes 00 00 80 and stays apart from
			// the empty string's 00 80.
			if (value.charAt(0) == '\0')
			{
				out.write(0x00);
				out.write(0x00);
			}
			
			for (int i=0; i<length; i++)
			{
				int ch = value.charAt(i);
				
				// Same seven-bit check as writeStringAscii, with earlier bytes already written
				// when it throws.
				if ((ch & 0xFFFFFF80) != 0)
					throw new FastCodecException("Could not encode non-ASCII char: '"+(char)ch+"' ("+ch+")");
				
				out.write(i < length-1 ? ch : ch | 0x80);
			}
		}
	}

	public final void writeByteVector(byte [] value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeByteVector: "+Arrays.toString(value));
		}
		
		// The length is an unsigned byte count followed by the raw bytes; value must be non-null,
		// e.g. {1,2} gives 82 01 02.
		internalWriteUInt32(sizeOfUInt32(value.length), value.length);
		out.write(value);
	}
	
	/**
	 * Null encoding:
	 * value   null   bytes
	 * --------------
	 * null    null   1  1000 0000
	 * {}      {}     1  1000 0001
	 * {..}    {..}   1+ length+1 followed by the bytes
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeByteVectorNull(byte [] value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeByteVectorNull: "+Arrays.toString(value));
		}
		
		if (value == null)
			out.write(0x80);
		else
		{
			// The length goes through the nullable unsigned path and is sent one higher: {} gives
			// 81 and {7} gives 82 07.
			internalWriteUInt32Null(value.length);
			out.write(value);
		}
	}

	/**
	 * Writes the string as a byte vector of its UTF-8 bytes.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeStringUnicode(String value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeStringUnicode: "+value);
		}
		
		// The length counts UTF-8 bytes, not chars; e.g. "é" encodes to two bytes, giving 82 C3
		// A9.
		writeByteVector(value.getBytes("UTF-8"));
	}
	
	/**
	 * Null encoding:
	 * value   null   bytes
	 * --------------
	 * null    null   1  1000 0000
	 * ""      ""     1  1000 0001
	 * "..."   "..."  1+ length+1 followed by the UTF-8 bytes
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writeStringUnicodeNull(String value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writeStringUnicodeNull: "+value);
		}
		
		// A null string maps to a null byte vector, which writes the single byte 80.
		writeByteVectorNull(value == null ? null : value.getBytes("UTF-8"));
	}

	/**
	 * Presence map format:
	 * <ul>
	 * <li>Seven bits are stored per octet, the most significant bit of the last octet being the stop bit.
	 * <li>Trailing 0 bits are left out of transmission.
	 * </ul>
	 * 
	 * @param value
	 * @throws IOException
	 */
	public final void writePresenceMap(BitSet value) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("writePresenceMap: "+value);
		}
		
		// BitSet.length() is one past the highest set bit, which is what drops trailing zero bits;
		// an empty set gives 0 and only 80 is written.
		int bitLen = value.length();
		
		int b = 0;
		for (int i=0; i<bitLen; i++)
		{
			// Each completed 7-bit group is written when the eighth bit arrives, without a stop
			// bit since more follows.
			if ((i % 7) == 0 && i != 0)
			{
				out.write(b);
				b = 0;
			}
			// Bits enter most significant first, so index 0 ends up in bit 6 of the first byte.
			b <<= 1;
			if (value.get(i))
				b |= 1;
		}
		
		// The last group may be partial; shifting left aligns its bits at the top, e.g. bits {0,2}
		// give 101, shifted by four to 1010000, then with the stop bit D0.
		int shift = bitLen % 7;
		if (shift != 0)
			b <<= 7 - shift;
		// When bitLen is a multiple of seven the last full group is still held in b, so the stop
		// bit lands on it, e.g. {6} gives 81.
		b |= 0x80;
		
		out.write(b);
	}

	////////////////////////////////////////////////////////////////////////////
	// Private write methods
	
	/**
	 * @param size in range 1..5 inclusive.
	 * @param value
	 * @throws IOException
	 */
	private void internalWriteInt32(int size, int value) throws IOException
	{
		// Each case writes size groups from the top; >> copies the sign into higher bits, so a
		// negative value leads with sign-extended ones, e.g. -1 in two bytes is 7F FF. Only the
		// last byte gets 0x80, and a size outside 1..5 throws an Error.
		switch (size)
		{
			case 1:
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 2:
				out.write((value >> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 3:
				out.write((value >> 14) & 0x0000007F);
				out.write((value >> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 4:
				out.write((value >> 21) & 0x0000007F);
				out.write((value >> 14) & 0x0000007F);
				out.write((value >> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 5:
				out.write((value >> 28) & 0x0000007F);
				out.write((value >> 21) & 0x0000007F);
				out.write((value >> 14) & 0x0000007F);
				out.write((value >> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			default:
				throw new Error("Invalid number of bytes: "+size);
		}
	}

	/**
	 * @param size in range 1..5 inclusive.
	 * @param value
	 * @throws IOException
	 */
	private void internalWriteUInt32(int size, int value) throws IOException
	{
		// Same layout as internalWriteInt32, but the top group uses >>> so no sign bits enter it;
		// lower groups may use >> since the mask keeps seven bits both shifts give alike. In five
		// bytes the top group holds bits 28 to 31, e.g. -1 read unsigned gives 0F 7F 7F 7F FF.
		switch (size)
		{
			case 1:
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 2:
				out.write((value >>> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 3:
				out.write((value >>> 14) & 0x0000007F);
				out.write((value >> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 4:
				out.write((value >>> 21) & 0x0000007F);
				out.write((value >> 14) & 0x0000007F);
				out.write((value >> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			case 5:
				out.write((value >>> 28) & 0x0000007F);
				out.write((value >> 21) & 0x0000007F);
				out.write((value >> 14) & 0x0000007F);
				out.write((value >> 7) & 0x0000007F);
				out.write((value & 0x0000007F) | 0x00000080);
				break;
			default:
				throw new Error("Invalid number of bytes: "+size);
		}
	}

	/**
	 * Null encoding:
	 * value   null   bytes
	 * ------------------
	 * 0..n    n+1    1..5
	 * -1      0      1
	 * MAX     MAX+1  5
	 * 
	 * @param value
	 * @throws IOException
	 */
	private void internalWriteInt32Null(Integer value) throws IOException
	{
		// null uses the encoded zero, which is why non-negative values are raised by one;
		// negatives pass unchanged.
		if (value == null)
			out.write(0x80);
		else if (value < 0)
		{
			int v = value;
			internalWriteInt32(sizeOfInt32(v), v);
		}
		else if (value == Integer.MAX_VALUE)
			internalWriteUInt32(5, Integer.MIN_VALUE);
		else
		{
			// Integer.MAX_VALUE is caught before this since +1 would overflow; its branch writes
			// Integer.MIN_VALUE through the unsigned path as 08 00 00 00 80, which reads as 2^31
			// with a clear sign bit in the top group.
			int v = value+1;
			internalWriteInt32(sizeOfInt32(v), v);
		}
	}

	/**
	 * Null encoding:
	 * value   null   bytes
	 * ------------------
	 * 0..n    n+1    1..5
	 * -1      0      5
	 * 
	 * @param value
	 * @throws IOException
	 */
	private void internalWriteUInt32Null(Integer value) throws IOException
	{
		// null takes 80; other values are raised by one, e.g. 0 becomes 81, and only the unsigned
		// maximum needs a separate branch.
		if (value == null)
			out.write(0x80);
		else if (value == -1)
		{
			// Use two's complement signed representation.
			
			out.write(0x10);
			// Here -1 is the unsigned maximum 2^32-1; its increment 2^32 overflows an int, so it
			// is written literally as 10 00 00 00 80, group 10 covering bits 28 and up.
			out.write(0x00);
			out.write(0x00);
			out.write(0x00);
			out.write(0x80);
		}
		else
		{
			int v = value+1;
			internalWriteUInt32(sizeOfUInt32(v), v);
		}
	}

	/**
	 * @param size in range 1..10 inclusive.
	 * @param value
	 * @throws IOException
	 */
	private void internalWriteInt64(int size, long value) throws IOException
	{
		// Signed layout as in internalWriteInt32 for up to ten groups; in case 10 the top group is
		// value >> 63, which is 00 for non-negative and 7F for negative values, a pure sign group.
		switch (size)
		{
			case 1:
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 2:
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 3:
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 4:
				out.write((int) ((value >> 21) & 0x000000000000007FL));
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 5:
				out.write((int) ((value >> 28) & 0x000000000000007FL));
				out.write((int) ((value >> 21) & 0x000000000000007FL));
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 6:
				out.write((int) ((value >> 35) & 0x000000000000007FL));
				out.write((int) ((value >> 28) & 0x000000000000007FL));
				out.write((int) ((value >> 21) & 0x000000000000007FL));
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 7:
				out.write((int) ((value >> 42) & 0x000000000000007FL));
				out.write((int) ((value >> 35) & 0x000000000000007FL));
				out.write((int) ((value >> 28) & 0x000000000000007FL));
				out.write((int) ((value >> 21) & 0x000000000000007FL));
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 8:
				out.write((int) ((value >> 49) & 0x000000000000007FL));
				out.write((int) ((value >> 42) & 0x000000000000007FL));
				out.write((int) ((value >> 35) & 0x000000000000007FL));
				out.write((int) ((value >> 28) & 0x000000000000007FL));
				out.write((int) ((value >> 21) & 0x000000000000007FL));
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 9:
				out.write((int) ((value >> 56) & 0x000000000000007FL));
				out.write((int) ((value >> 49) & 0x000000000000007FL));
				out.write((int) ((value >> 42) & 0x000000000000007FL));
				out.write((int) ((value >> 35) & 0x000000000000007FL));
				out.write((int) ((value >> 28) & 0x000000000000007FL));
				out.write((int) ((value >> 21) & 0x000000000000007FL));
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 10:
				out.write((int) ((value >> 63) & 0x000000000000007FL));
				out.write((int) ((value >> 56) & 0x000000000000007FL));
				out.write((int) ((value >> 49) & 0x000000000000007FL));
				out.write((int) ((value >> 42) & 0x000000000000007FL));
				out.write((int) ((value >> 35) & 0x000000000000007FL));
				out.write((int) ((value >> 28) & 0x000000000000007FL));
				out.write((int) ((value >> 21) & 0x000000000000007FL));
				out.write((int) ((value >> 14) & 0x000000000000007FL));
				out.write((int) ((value >> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			default:
				throw new Error("Invalid number of bytes: "+size);
		}
	}

	/**
	 * @param size in range 1..10 inclusive.
	 * @param value
	 * @throws IOException
	 */
	private void internalWriteUInt64(int size, long value) throws IOException
	{
		// Unsigned counterpart using >>> throughout; in case 10 the top group value >>> 63 is bit
		// 63 alone, so it is 01 for any negative long and 00 otherwise.
		switch (size)
		{
			case 1:
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 2:
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 3:
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 4:
				out.write((int) ((value >>> 21) & 0x000000000000007FL));
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 5:
				out.write((int) ((value >>> 28) & 0x000000000000007FL));
				out.write((int) ((value >>> 21) & 0x000000000000007FL));
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 6:
				out.write((int) ((value >>> 35) & 0x000000000000007FL));
				out.write((int) ((value >>> 28) & 0x000000000000007FL));
				out.write((int) ((value >>> 21) & 0x000000000000007FL));
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 7:
				out.write((int) ((value >>> 42) & 0x000000000000007FL));
				out.write((int) ((value >>> 35) & 0x000000000000007FL));
				out.write((int) ((value >>> 28) & 0x000000000000007FL));
				out.write((int) ((value >>> 21) & 0x000000000000007FL));
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 8:
				out.write((int) ((value >>> 49) & 0x000000000000007FL));
				out.write((int) ((value >>> 42) & 0x000000000000007FL));
				out.write((int) ((value >>> 35) & 0x000000000000007FL));
				out.write((int) ((value >>> 28) & 0x000000000000007FL));
				out.write((int) ((value >>> 21) & 0x000000000000007FL));
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 9:
				out.write((int) ((value >>> 56) & 0x000000000000007FL));
				out.write((int) ((value >>> 49) & 0x000000000000007FL));
				out.write((int) ((value >>> 42) & 0x000000000000007FL));
				out.write((int) ((value >>> 35) & 0x000000000000007FL));
				out.write((int) ((value >>> 28) & 0x000000000000007FL));
				out.write((int) ((value >>> 21) & 0x000000000000007FL));
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			case 10:
				out.write((int) ((value >>> 63) & 0x000000000000007FL));
				out.write((int) ((value >>> 56) & 0x000000000000007FL));
				out.write((int) ((value >>> 49) & 0x000000000000007FL));
				out.write((int) ((value >>> 42) & 0x000000000000007FL));
				out.write((int) ((value >>> 35) & 0x000000000000007FL));
				out.write((int) ((value >>> 28) & 0x000000000000007FL));
				out.write((int) ((value >>> 21) & 0x000000000000007FL));
				out.write((int) ((value >>> 14) & 0x000000000000007FL));
				out.write((int) ((value >>> 7) & 0x000000000000007FL));
				out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));
				break;
			default:
				throw new Error("Invalid number of bytes: "+size);
		}
	}

	/**
	 * Two's complement signed representation is used.
	 * 
	 * @param value
	 * @param negative
	 * @throws IOException
	 */
	private void internalWriteInt65(long value, boolean negative) throws IOException
	{
		// The ten-byte form is built here rather than in internalWriteInt64 because its 65th bit
		// comes from the flag, not from the long.
		int size = sizeOfInt65(value, negative);
		
		if (size == 10)
		{
			// Negative flag: bits 64 up are ones (7E) and bit 63 comes from value, so a
			// non-negative value gives 7E, meaning value - 2^64, and a negative one gives 7F;
			// positive flag: the group is bit 63 alone, 01 for unsigned values of 2^63 or more.
			if (negative)
				out.write((int) (((value >> 63) | 0x000000000000007EL) & 0x000000000000007FL));
			else
				out.write((int) ((value >>> 63) & 0x000000000000007FL));
			
			// The remaining nine groups are the same for both signs; the mask strips any sign bits
			// >> copies in.
			out.write((int) ((value >> 56) & 0x000000000000007FL));
			out.write((int) ((value >> 49) & 0x000000000000007FL));
			out.write((int) ((value >> 42) & 0x000000000000007FL));
			out.write((int) ((value >> 35) & 0x000000000000007FL));
			out.write((int) ((value >> 28) & 0x000000000000007FL));
			out.write((int) ((value >> 21) & 0x000000000000007FL));
			out.write((int) ((value >> 14) & 0x000000000000007FL));
			out.write((int) ((value >> 7) & 0x000000000000007FL));
			out.write((int) ((value & 0x000000000000007FL) | 0x0000000000000080L));			
		}
		else
		{
			// Sizes 1..9 mean the value fits a signed long as it stands, so the 64-bit writer
			// produces the same bytes.
			internalWriteInt64(size, value);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Common functions
	
	/**
	 * Truncate a float to be used as part of a scaled number type field
	 * by limiting its exponent and mantissa to 64 bits (including sign).
	 * 
	 * @param value the BigDecimal to truncate.
	 * @return a BigDecimal containing a valid scaled number type.
	 */
	public static BigDecimal truncateScaledNumber(BigDecimal value)
	{
		// The sign is taken before rounding so a drop to zero can be seen as underflow; a zero
		// input keeps signum 0 and is never treated as one.
		int sign = value.signum();
		// Decimals past the 63rd are rounded away, so only a value that rounds to zero underflows.
		// A mantissa over 63 bits is rounded to 16 digits, which may raise the exponent, and an
		// exponent over 63 is lowered to 63, so only a mantissa that then outgrows 63 bits overflows.
		if (value.scale() > 63)
			value = value.setScale(63, RoundingMode.HALF_EVEN);
		// DECIMAL64 keeps 16 significant digits with half-even rounding, and any 16-digit unscaled
		// value is below 10^16, well under 2^63.
		if (value.unscaledValue().bitLength() > 63)
			value = value.round(MathContext.DECIMAL64);
		// Raising the scale to -63 multiplies the unscaled value by powers of ten, so no rounding
		// mode is needed but the mantissa can grow, e.g. 1E70 becomes 10^7 x 10^63.
		if (value.scale() < -63)
			value = value.setScale(-63);
		
		// Example: 1E-70 rounds to zero at scale 63, its signum drops from 1 to 0, and ZERO_PLUS
		// is returned.
		if (value.signum() != sign)
		{
			// Underflow
			
			if (sign > 0)
				return ZERO_PLUS;
			else
				return ZERO_MINUS;
		}
		else if (value.unscaledValue().bitLength() > 63)
		{
			// Overflow
			
			if (sign > 0)
				return MAX_VALUE;
			else
				return MIN_VALUE;
		}
		else
			return value;
	}
	
	public static final int sizeOfInt32(int value)
	{
		// n bytes carry a signed 7n-bit value, so the limits are -2^(7n-1) and 2^(7n-1)-1 with 2^6
		// = 0x40, then 2^13, 2^20, 2^27; e.g. 8191 takes two bytes and 8192 three, and anything
		// beyond four bytes falls through to 5.
		if (value < 0)
		{
			if (value >= -0x00000040)
				return 1;
			else if (value >= -0x00002000)
				return 2;
			else if (value >= -0x00100000)
				return 3;
			else if (value >= -0x08000000)
				return 4;
		}
		else
		{
			if (value < 0x00000040)
				return 1;
			else if (value < 0x00002000)
				return 2;
			else if (value < 0x00100000)
				return 3;
			else if (value < 0x08000000)
				return 4;
		}
		
		return 5;
	}

	public static final int sizeOfUInt32(int value)
	{
		// Each mask tests the bits above what n groups hold (7, 14, 21, 28 bits); a negative int
		// has bit 31 set and so always takes five bytes.
		if ((value & 0xFFFFFF80) == 0)
			return 1;
		else if ((value & 0xFFFFC000) == 0)
			return 2;
		else if ((value & 0xFFE00000) == 0)
			return 3;
		else if ((value & 0xF0000000) == 0)
			return 4;
		else
			return 5;
	}
	
	public static final int sizeOfInt64(long value)
	{
		// Same signed rule as sizeOfInt32 extended to nine groups, up to 2^62; Long.MIN_VALUE and
		// values of 2^62 or more need the tenth group.
		if (value < 0)
		{
			if (value >= -0x0000000000000040L)
				return 1;
			else if (value >= -0x0000000000002000L)
				return 2;
			else if (value >= -0x0000000000100000L)
				return 3;
			else if (value >= -0x0000000008000000L)
				return 4;
			else if (value >= -0x0000000400000000L)
				return 5;
			else if (value >= -0x0000020000000000L)
				return 6;
			else if (value >= -0x0001000000000000L)
				return 7;
			else if (value >= -0x0080000000000000L)
				return 8;
			else if (value >= -0x4000000000000000L)
				return 9;
		}
		else
		{
			if (value < 0x0000000000000040L)
				return 1;
			else if (value < 0x0000000000002000L)
				return 2;
			else if (value < 0x0000000000100000L)
				return 3;
			else if (value < 0x0000000008000000L)
				return 4;
			else if (value < 0x0000000400000000L)
				return 5;
			else if (value < 0x0000020000000000L)
				return 6;
			else if (value < 0x0001000000000000L)
				return 7;
			else if (value < 0x0080000000000000L)
				return 8;
			else if (value < 0x4000000000000000L)
				return 9;
		}
		
		return 10;
	}
	
	public static final int sizeOfUInt64(long value)
	{
		// Masks test bits 7, 14 and so on up to 56; the last test is bit 63 alone, so nine bytes
		// cover everything below 2^63 and any negative long, read unsigned, takes ten.
		if ((value & 0xFFFFFFFFFFFFFF80L) == 0)
			return 1;
		else if ((value & 0xFFFFFFFFFFFFC000L) == 0)
			return 2;
		else if ((value & 0xFFFFFFFFFFE00000L) == 0)
			return 3;		
		else if ((value & 0xFFFFFFFFF0000000L) == 0)
			return 4;
		else if ((value & 0xFFFFFFF800000000L) == 0)
			return 5;
		else if ((value & 0xFFFFFC0000000000L) == 0)
			return 6;
		else if ((value & 0xFFFE000000000000L) == 0)
			return 7;
		else if ((value & 0xFF00000000000000L) == 0)
			return 8;
		else if ((value & 0x8000000000000000L) == 0)
			return 9;
		else
			return 10;
	}
	
	public static final int sizeOfInt65(long value, boolean negative)
	{
		if (negative)
		{
			// A non-negative long with the negative flag stands for value - 2^64, below -2^63,
			// which only the ten-byte form can hold.
			if (value >= 0)
				return 10;
			else if (value >= -0x0000000000000040L)
				return 1;
			else if (value >= -0x0000000000002000L)
				return 2;
			else if (value >= -0x0000000000100000L)
				return 3;
			else if (value >= -0x0000000008000000L)
				return 4;
			else if (value >= -0x0000000400000000L)
				return 5;
			else if (value >= -0x0000020000000000L)
				return 6;
			else if (value >= -0x0001000000000000L)
				return 7;
			else if (value >= -0x0080000000000000L)
				return 8;
			else if (value >= -0x4000000000000000L)
				return 9;
		}
		else
		{
			// A negative long with the positive flag stands for an unsigned value of at least
			// 2^63, again ten bytes; otherwise the limits match sizeOfInt64.
			if (value < 0)
				return 10;
			else if (value < 0x0000000000000040L)
				return 1;
			else if (value < 0x0000000000002000L)
				return 2;
			else if (value < 0x0000000000100000L)
				return 3;
			else if (value < 0x0000000008000000L)
				return 4;
			else if (value < 0x0000000400000000L)
				return 5;
			else if (value < 0x0000020000000000L)
				return 6;
			else if (value < 0x0001000000000000L)
				return 7;
			else if (value < 0x0080000000000000L)
				return 8;
			else if (value < 0x4000000000000000L)
				return 9;
		}
		
		// Reached by negatives below -2^62 and by positives from 2^62 up, which need a tenth group
		// only for the sign.
		return 10;
	}
}
