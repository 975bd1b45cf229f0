package com.lanrivia.common.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Text helpers of the license file: its encoding and checksum, its key/value lines, and the form
 * encodings used by the transactions.
 */
public class LicenseUtil {

	public static final String LINE_END = System.getProperty("line.separator"); //$NON-NLS-1$

	public static final String UTF_8_ENCODING = "UTF-8"; //$NON-NLS-1$

	// Marks the checksum; encode escapes it, so it never occurs inside encoded content.
	private static final char CHECKSUM_MARK = '#';

	private static final int CHECKSUM_DIGITS = 8;

	private static final String HEX_DIGITS = "0123456789ABCDEF"; //$NON-NLS-1$

	private LicenseUtil() {
	}

	/**
	 * Every character outside [A-Za-z0-9] becomes %XX for each of its UTF-8 bytes.
	 */
	public static String encode(String text) {
		// Only a capacity guess: each plain character takes one char, and each other byte takes
		// three.
		StringBuffer buf = new StringBuffer(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isPlain(c)) {
				buf.append(c);
				continue;
			}
			// A high surrogate is encoded together with the char after it, as one code point, so
			// U+1F600 gives %F0%9F%98%80 and not two separate surrogates.
			int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
			byte[] bytes = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
			for (int j = 0; j < bytes.length; j++) {
				buf.append('%');
				// The shift keeps the byte's sign, so the mask is needed: byte 0xC3 (-61) gives C
				// and 3.
				buf.append(HEX_DIGITS.charAt((bytes[j] >> 4) & 0xF));
				buf.append(HEX_DIGITS.charAt(bytes[j] & 0xF));
			}
			// The loop's i++ then moves past the last char that was encoded.
			i = end - 1;
		}
		return buf.toString();
	}

	/**
	 * Turns each valid %XX back into its byte; every other character is kept as it is.
	 */
	public static String decode(String text) {
		StringBuffer buf = new StringBuffer(text.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Both hex digits must be present and valid; a trailing or malformed % is kept as a
			// literal character.
			if (c == '%' && i + 2 < text.length() && hexValue(text.charAt(i + 1)) >= 0
					&& hexValue(text.charAt(i + 2)) >= 0) {
				// Bytes are collected until a literal char comes, so a multi-byte sequence such as
				// %C3%A9 decodes as one character.
				bytes.write(hexValue(text.charAt(i + 1)) * 16 + hexValue(text.charAt(i + 2)));
				i += 2;
				continue;
			}
			// Pending bytes go out before the literal, so the output keeps the input's order.
			flush(bytes, buf);
			buf.append(c);
		}
		flush(bytes, buf);
		return buf.toString();
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuffer buf) {
		if (bytes.size() == 0)
			return;
		// Bytes that are not valid UTF-8 become replacement characters instead of throwing.
		buf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		bytes.reset();
	}

	private static boolean isPlain(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
	}

	private static int hexValue(char c) {
		return Character.digit(c, 16);
	}

	/**
	 * The checksum text appended to the encoded file content.
	 */
	public static String encodedCrc32(String content) {
		CRC32 crc = new CRC32();
		crc.update(content.getBytes(StandardCharsets.UTF_8));
		// toHexString drops leading zeros, and the loop below pads back to eight digits: 0x1A2B
		// gives #00001A2B.
		String digits = Long.toHexString(crc.getValue()).toUpperCase();
		StringBuffer buf = new StringBuffer().append(CHECKSUM_MARK);
		for (int i = digits.length(); i < CHECKSUM_DIGITS; i++)
			buf.append('0');
		return buf.append(digits).toString();
	}

	/**
	 * @return the checksum text that ends the content, or null when it does not end in a complete
	 *         one
	 */
	public static String stripChk(String fileContent) {
		// The checksum is the mark plus eight hex digits, nine chars in all; shorter content gives
		// null.
		int start = fileContent.length() - CHECKSUM_DIGITS - 1;
		if (start < 0 || fileContent.charAt(start) != CHECKSUM_MARK)
			return null;
		for (int i = start + 1; i < fileContent.length(); i++)
			if (hexValue(fileContent.charAt(i)) < 0)
				return null;
		return fileContent.substring(start);
	}

	public static boolean validateCrc32(String content, String crcText) {
		// Case is ignored, so a checksum with lowercase digits still matches.
		return encodedCrc32(content).equalsIgnoreCase(crcText);
	}

	/**
	 * Reads key=value lines up to a blank line or the end.
	 * @return false on a read error
	 */
	public static boolean readKeyValuePairs(LineNumberReader reader, Map values) {
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// A blank line ends the block, and readLine has already consumed it, so the next
				// read starts after it.
				if (line.trim().length() == 0)
					return true;
				int index = line.indexOf('=');
				// Lines without '=' or with an empty key, such as "=x", are skipped; the value is
				// everything after the first '='.
				if (index > 0)
					values.put(line.substring(0, index), line.substring(index + 1));
			}
			return true;
		} catch (IOException e) {
			ProductLog.logError(e);
			return false;
		}
	}

	/**
	 * Keys must not contain '=', since readKeyValuePairs splits each line at the first one.
	 */
	public static void writeKeyValuePairs(PrintWriter writer, Map values) {
		for (Iterator iter = values.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			writer.print(entry.getKey());
			writer.print('=');
			writer.println(entry.getValue());
		}
	}

	public static String urlEncode(String text) {
		try {
			// URLEncoder writes a space as '+'.
			return URLEncoder.encode(text, UTF_8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support.
			throw new IllegalStateException(e);
		}
	}

	public static String urlDecode(String text) {
		try {
			return URLDecoder.decode(text, UTF_8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Keeps ASCII characters and writes every other one as a \\uXXXX escape, so the text fits an
	 * email line.
	 */
	public static String encodeAscii(String text) {
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x80) {
				buf.append(c);
				continue;
			}
			buf.append("\\u"); //$NON-NLS-1$
			for (int shift = 12; shift >= 0; shift -= 4)
				buf.append(HEX_DIGITS.charAt((c >> shift) & 0xF));
		}
		return buf.toString();
	}

	/**
	 * Replaces every occurrence of from, taken literally.
	 */
	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}
}
