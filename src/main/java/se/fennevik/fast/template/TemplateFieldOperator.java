/*
 * Describes an immutable field operator as a kind from Type and an optional initial-value string.
 * The six nested subclasses each fix the kind, and Copy, Increment, Delta and Tail also carry a
 * dictionary name and key. normalize returns a resolved operator: those four build a new instance
 * that falls back to the caller's parent dictionary name, while Constant and Default return
 * themselves. The static parse and format helpers convert the initial-value text to and from typed
 * values, and the getInitialValueAs methods just run the stored string through the matching
 * parser.
 */
package se.fennevik.fast.template;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;

public abstract class TemplateFieldOperator {
	/*--- Types ---*/

	public enum Type {
		CONSTANT,
		DEFAULT,
		COPY,
		INCREMENT,
		DELTA,
		TAIL,
	}


	/*--- Construction ---*/

	private TemplateFieldOperator(final Type type, final String initialValue) {
		// The constructor is private, so only the nested subclasses can extend this class. The
		// type must be non-null, but the initial value may be null except in Constant.
		if (type == null) {
			throw new NullPointerException("type");
		}

		this.type = type;
		this.initialValue = initialValue;
	}


	/*--- Accessors ---*/

	// Normalization

	public abstract TemplateFieldOperator normalize(final String parentDictName);


	// Fields

	public Type getType() {
		return type;
	}

	public String getInitialValue() {
		return initialValue;
	}

	/**
	 * Each getInitialValueAs method returns null when no initial value was given. Otherwise the
	 * parser trims the text and rejects bad text with its exception.
	 */
	public Integer getInitialValueAsInt32() throws NumberFormatException {
		return parseInt32(initialValue);
	}

	public Long getInitialValueAsInt64() throws NumberFormatException {
		return parseInt64(initialValue);
	}

	/**
	 * Returns the unsigned value as a raw 32-bit pattern, so an initial value of "4294967295"
	 * comes back as -1.
	 */
	public Integer getInitialValueAsUInt32() throws NumberFormatException {
		return parseUInt32(initialValue);
	}

	public Long getInitialValueAsUInt64() throws NumberFormatException {
		return parseUInt64(initialValue);
	}

	public BigDecimal getInitialValueAsDecimal() throws NumberFormatException {
		return parseDecimal(initialValue);
	}

	public byte[] getInitialValueAsByteVector() throws NumberFormatException {
		return parseByteVector(initialValue);
	}

	public String getInitialValueAsStringAscii() throws CharacterCodingException {
		return parseStringAscii(initialValue);
	}


	/*--- Sub-classes ---*/

	public static class Constant extends TemplateFieldOperator {
		public Constant(final String initialValue) {
			super(Type.CONSTANT, initialValue);
			// This check has to follow the super call, which must come first. A Constant therefore
			// always holds a non-null value.
			if (initialValue == null) {
				throw new NullPointerException("initialValue");
			}
		}

		@Override
		public TemplateFieldOperator normalize(String parentDictName) {
			return this;
		}
	}

	public static class Default extends TemplateFieldOperator {
		public Default(final String initialValue) {
			super(Type.DEFAULT, initialValue);
		}

		@Override
		public TemplateFieldOperator normalize(String parentDictName) {
			return this;
		}
	}

	public static class Copy extends TemplateFieldOperator {
		public Copy(final String initialValue, final String dictionaryName, final String dictionaryKey) {
			super(Type.COPY, initialValue);
			this.dictionaryName = dictionaryName;
			this.dictionaryKey = dictionaryKey;
		}

		public String getDictionaryName() {
			return dictionaryName;
		}

		public String getDictionaryKey() {
			return dictionaryKey;
		}

		@Override
		public TemplateFieldOperator normalize(String parentDictName) {
			// The fields are final, so a new object carries the resolved name. For example,
			// Copy("5", null, "k") normalized with "d" yields Copy("5", "d", "k"), while an
			// explicit name is kept.
			final String dict = dictionaryName != null ? dictionaryName : parentDictName;
			return new Copy(getInitialValue(), dict, dictionaryKey);
		}

		private final String dictionaryName;
		private final String dictionaryKey;
	}

	public static class Increment extends TemplateFieldOperator {
		public Increment(final String initialValue, final String dictionaryName, final String dictionaryKey) {
			super(Type.INCREMENT, initialValue);
			this.dictionaryName = dictionaryName;
			this.dictionaryKey = dictionaryKey;
		}

		public String getDictionaryName() {
			return dictionaryName;
		}

		public String getDictionaryKey() {
			return dictionaryKey;
		}

		@Override
		public TemplateFieldOperator normalize(String parentDictName) {
			final String dict = dictionaryName != null ? dictionaryName : parentDictName;
			return new Increment(getInitialValue(), dict, dictionaryKey);
		}

		private final String dictionaryName;
		private final String dictionaryKey;
	}

	public static class Delta extends TemplateFieldOperator {
		public Delta(final String initialValue, final String dictionaryName, final String dictionaryKey) {
			super(Type.DELTA, initialValue);
			this.dictionaryName = dictionaryName;
			this.dictionaryKey = dictionaryKey;
		}

		public String getDictionaryName() {
			return dictionaryName;
		}

		public String getDictionaryKey() {
			return dictionaryKey;
		}

		@Override
		public TemplateFieldOperator normalize(String parentDictName) {
			final String dict = dictionaryName != null ? dictionaryName : parentDictName;
			return new Delta(getInitialValue(), dict, dictionaryKey);
		}

		private final String dictionaryName;
		private final String dictionaryKey;
	}

	public static class Tail extends TemplateFieldOperator {
		public Tail(final String initialValue, final String dictionaryName, final String dictionaryKey) {
			super(Type.TAIL, initialValue);
			this.dictionaryName = dictionaryName;
			this.dictionaryKey = dictionaryKey;
		}

		public String getDictionaryName() {
			return dictionaryName;
		}

		public String getDictionaryKey() {
			return dictionaryKey;
		}

		@Override
		public TemplateFieldOperator normalize(String parentDictName) {
			final String dict = dictionaryName != null ? dictionaryName : parentDictName;
			return new Tail(getInitialValue(), dict, dictionaryKey);
		}

		private final String dictionaryName;
		private final String dictionaryKey;
	}


	/*--- Sub-class helpers ---*/

	public static Integer parseInt32(final String str) throws NumberFormatException {
		if (str == null) {
			return null;
		}

		return Integer.parseInt(str.trim());
	}

	public static String formatInt32(final Integer value) {
		if (value == null) {
			return null;
		}

		return value.toString();
	}

	public static Long parseInt64(final String str) throws NumberFormatException {
		if (str == null) {
			return null;
		}

		return Long.parseLong(str.trim());
	}

	public static String formatInt64(final Long value) {
		if (value == null) {
			return null;
		}

		return value.toString();
	}

	public static Integer parseUInt32(final String str) throws NumberFormatException {
		if (str == null) {
			return null;
		}

		// Parsing through long lets values up to 4294967295 pass before range checks. Text outside
		// the long range already throws here.
		final long value = Long.parseLong(str.trim());
		if (value > 0xffffffffL) {
			throw new NumberFormatException("Too large value: \"" + str.trim() + "\"");
		}
		if (value < 0) {
			throw new NumberFormatException("Negative value: \"" + str.trim() + "\"");
		}

		// The cast keeps the low 32 bits: 2147483648 becomes Integer.MIN_VALUE and 4294967295
		// becomes -1.
		return (int) (value & 0xffffffffL);
	}

	public static String formatUInt32(final Integer value) {
		if (value == null) {
			return null;
		}

		// Masking widens the bit pattern back to its unsigned value, so -1 prints as "4294967295".
		final long val = 0xffffffffL & value;
		return Long.toString(val);
	}

	public static Long parseUInt64(final String str) throws NumberFormatException {
		if (str == null) {
			return null;
		}

		// The BigInteger constructor throws NumberFormatException for text that is not an integer,
		// so any size can be checked before narrowing.
		final BigInteger value = new BigInteger(str.trim());

		// Must be positive, and 64 bits or less (zero is allowed).
		if (value.signum() == -1) {
			throw new NumberFormatException("Negative value: \"" + str.trim() + "\"");
		}
		// A bit length of at most 64 allows up to 2^64-1, and longValue wraps values above
		// Long.MAX_VALUE, so 18446744073709551615 becomes -1L.
		if (value.bitLength() > 64) {
			throw new NumberFormatException("Too large value: \"" + str.trim() + "\"");
		}

		// Convert value in 2-complement long.
		return value.longValue();
	}

	public static String formatUInt64(final Long value) {
		if (value == null) {
			return null;
		}

		if (value >= 0) {
			// All positive long values are the same in unsigned representation.
			return value.toString();
		} else {
			// Convert 2-complement negative long to positive BigInteger value.
			BigInteger val = BigInteger.valueOf(value);
			// Subtracting Long.MIN_VALUE twice adds 2^64, so -1 becomes 18446744073709551615.
			val = val.subtract(BigInteger.valueOf(Long.MIN_VALUE));
			val = val.subtract(BigInteger.valueOf(Long.MIN_VALUE));
			return val.toString();
		}
	}

	public static BigDecimal parseDecimal(final String str) throws NumberFormatException {
		if (str == null) {
			return null;
		}

		// After stripping zeros the exponent is minus the scale: "12.50" becomes 12.5 with
		// exponent -1, and "1200" becomes 1.2E+3 with exponent 2.
		final BigDecimal value = new BigDecimal(str.trim()).stripTrailingZeros();

		// Must have a reasonable exponent.
		final int exp = -value.scale();
		if (exp < -63) {
			throw new NumberFormatException("Decimal exponent too small: " + exp);
		}
		if (exp > 63) {
			throw new NumberFormatException("Decimal exponent too large: " + exp);
		}

		// Unscaled value must be a of a reasonable size.
		final BigInteger bigMantissa = value.unscaledValue();
		// bitLength ignores the sign, so the mantissa's magnitude must fit in 63 bits.
		if (bigMantissa.bitLength() > 63) {
			throw new NumberFormatException("Decimal unscaled value too large: " + bigMantissa);
		}

		return value;
	}

	public static String formatDecimal(final BigDecimal value) {
		if (value == null) {
			return null;
		}

		return value.toString();
	}

	public static byte[] parseByteVector(final String str) throws NumberFormatException {
		if (str == null) {
			return null;
		}

		// Half the text length is an upper bound on the byte count, since whitespace is skipped.
		// For example, "0A 1B" (length 5) gets a 2-byte buffer that is filled exactly.
		final byte[] data = new byte[str.length() / 2];
		int dataIdx = 0;
		boolean firstHalf = true;
		int value = 0;
		for (int i = 0; i < str.length(); i++) {
			// Whitespace yields -1 and is skipped, even between the two digits of one byte. Any
			// other non-hex character throws.
			final int hex = parseHex(str.charAt(i));
			if (hex != -1) {
				if (firstHalf) {
					value = hex;
					firstHalf = false;
				} else {
					// The first digit becomes the high nibble: "1b" gives (1 << 4) | 11 = 0x1B.
					value = (value << 4) | hex;
					data[dataIdx++] = (byte) value;
					firstHalf = true;
				}
			}
		}

		// A leftover single digit means the count of hex digits was odd.
		if (!firstHalf) {
			throw new NumberFormatException("Odd number of hex digits");
		}

		// A shorter result comes from skipped whitespace: "0A  1B" (length 6) allocates 3 bytes
		// but fills 2, so it is copied. An empty string gives an empty array.
		if (dataIdx == data.length) {
			return data;
		} else {
			final byte[] data2 = new byte[dataIdx];
			System.arraycopy(data, 0, data2, 0, dataIdx);
			return data2;
		}
	}

	private static int parseHex(final char ch) throws NumberFormatException {
		switch (ch) {
		case ' ':
		case '\r':
		case '\n':
		case '\t':
			return -1;

		case '0': return 0;
		case '1': return 1;
		case '2': return 2;
		case '3': return 3;
		case '4': return 4;
		case '5': return 5;
		case '6': return 6;
		case '7': return 7;
		case '8': return 8;
		case '9': return 9;

		case 'a':
		case 'A': return 10;

		case 'b':
		case 'B': return 11;

		case 'c':
		case 'C': return 12;

		case 'd':
		case 'D': return 13;

		case 'e':
		case 'E': return 14;

		case 'f':
		case 'F': return 15;

		default:
			throw new NumberFormatException("Illegal character: '" + ch + "'");
		}
	}

	public static String formatByteVector(final byte[] value) {
		if (value == null) {
			return null;
		}

		final StringBuilder str = new StringBuilder(value.length * 2);
		for (final byte b : value) {
			// Masking after the shift drops sign extension, so byte -1 yields "FF". Output is
			// always uppercase with no separators, and each nibble stays within 0 to 15.
			str.append((char) formatHex((byte) ((b >> 4) & 0xf)));
			str.append((char) formatHex((byte) (b & 0xf)));
		}

		return str.toString();
	}

	private static int formatHex(final byte b) throws NumberFormatException {
		switch (b) {
		case 0: return '0';
		case 1: return '1';
		case 2: return '2';
		case 3: return '3';
		case 4: return '4';
		case 5: return '5';
		case 6: return '6';
		case 7: return '7';
		case 8: return '8';
		case 9: return '9';

		case 10: return 'A';

		case 11: return 'B';

		case 12: return 'C';

		case 13: return 'D';

		case 14: return 'E';

		case 15: return 'F';

		default:
			throw new NumberFormatException("Illegal value: " + b);
		}
	}

	public static String parseStringAscii(final String str) throws CharacterCodingException {
		if (str == null) {
			return null;
		}

		for (int i = 0; i < str.length(); i++) {
			final int ch = str.charAt(i);

			// The mask 0xff80 is non-zero for any char of 128 or above.
			if ((ch & 0xff80) != 0) {
				// 7-bit ASCII only
				throw new CharacterCodingException();
			}
		}

		return str;
	}

	public static String formatStringAscii(final String value) {
		// The value is returned unchanged, with no ASCII check.
		return value;
	}


	/*--- Fields ---*/

	private final Type type;
	private final String initialValue;
}
