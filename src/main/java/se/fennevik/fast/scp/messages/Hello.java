/*
 * Holds the sender name and optional vendor id of a hello message and describes them to the
 * message layer through apptype. The two-argument constructor and both setters check their input.
 * The sender name must be non-null, and a non-null vendor id must parse as a URI; otherwise an
 * exception is thrown before the field changes. A vendor id can also be built from a prefix and a
 * package's implementation title and version.
 */
package se.fennevik.fast.scp.messages;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class Hello {
	public static final String NAME = Hello.class.getSimpleName();

	private String senderName;
	private String vendorId;

	public Hello() {
	}

	public Hello(String senderName, String vendorId) {
		this.senderName = Objects.requireNonNull(senderName);
		this.vendorId = requireValidUriIfNotNull(vendorId);
	}

	// Accessors

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = Objects.requireNonNull(senderName);
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = requireValidUriIfNotNull(vendorId);
	}

	public void setVendorIdWithImplementationTitleVersion(String vendorIdPrefix,
			Package implementationPackage) {
		setVendorId(getVendorIdWithImplementationTitleVersion(vendorIdPrefix, implementationPackage));
	}

	/**
	 * Joins prefix, title and version with single slashes, URL-encoding the last two. For prefix
	 * "vendor", title "My App" and version "1.0" the result is vendor/My+App/1.0. A missing title
	 * or version becomes unknown.
	 */
	public static String getVendorIdWithImplementationTitleVersion(String vendorIdPrefix,
			Package implementationPackage) {
		StringBuilder s = new StringBuilder();

		s.append(vendorIdPrefix);
		appendSlashIfNeeded(s).append(urlEncodeOrUnknown(implementationPackage.getImplementationTitle()));
		appendSlashIfNeeded(s).append(urlEncodeOrUnknown(implementationPackage.getImplementationVersion()));

		return s.toString();
	}

	private static String requireValidUriIfNotNull(String s) {
		if (s != null) {
			try {
				new URI(s);
			} catch (URISyntaxException e) {
				// Only syntax is checked; the parsed URI is discarded and the original string is
				// what gets stored.
				throw new IllegalArgumentException("VendorId is not an URI", e);
			}
		}
		return s;
	}

	private static String urlEncodeOrUnknown(String s) {
		if (s != null) {
			try {
				return URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// The Java platform is required to support UTF-8, so this fallback is not expected
				// to be reached.
				return "unknown";
			}
		} else {
			return "unknown";
		}
	}

	private static StringBuilder appendSlashIfNeeded(StringBuilder s) {
		// Adds a slash only when the text does not already end with one, so a prefix ending in /
		// gives no double slash; an empty builder gets a leading slash.
		if (s.length() == 0 || s.charAt(s.length() - 1) != '/')
			s.append('/');
		return s;
	}

	@java.lang.Override
	public java.lang.String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Hello[");
		sb.append("SenderName=").append(senderName).append(',');
		sb.append("VendorId=").append(vendorId);
		sb.append(']');
		return sb.toString();
	}

	public static AppType apptype() {
		Collection<AppField> fields = new ArrayList<>();
		// These properties pass their name as the first argument too, where the instruction
		// classes pass null; VendorId may be absent.
		fields.add(
				new AppField.StringAscii("SenderName", "SenderName", Boolean.FALSE, Hello::getSenderName,
						Hello::setSenderName));
		fields.add(
				new AppField.StringAscii("VendorId", "VendorId", Boolean.TRUE, Hello::getVendorId,
						Hello::setVendorId));
		return new AppType("16002", "Hello", Hello.class,
				Hello::new, fields);
	}

}
