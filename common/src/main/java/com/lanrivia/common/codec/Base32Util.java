package com.lanrivia.common.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Text helpers: the hex-escape encoding of form data, the base-32 digits of activation keys and
 * their checksum, and small string utilities.
 */
public class Base32Util
{
    public static final String CHARSET = "UTF-8";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String DEBUG_PROPERTY = "com.lanrivia.common.core/debug";
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    private static final int RADIX = 32;
    private static final int CHECKSUM_DIGITS = 8;
    private static final int CHECKSUM_BYTES = 5;

    private Base32Util()
    {
    }

    /**
     * Every character outside [A-Za-z0-9] becomes %XX for each of its UTF-8 bytes.
     */
    public static String encodeKeepingOthers(String text)
    {
        StringBuffer buf = new StringBuffer(text.length() * 2);
        for (int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            if (isPlain(c)){
                buf.append(c);
                continue;
            }
            int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
            byte[] bytes = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
            for (int j = 0; j < bytes.length; j++)
                buf.append('%').append(HEX_DIGITS.charAt((bytes[j] >> 4) & 0xF)).append(HEX_DIGITS.charAt(bytes[j] & 0xF));
            i = end - 1;
        }
        return buf.toString();
    }

    /**
     * Turns each valid %XX back into its byte and keeps every other character as it is.
     */
    public static String decodeKeepingOthers(String text)
    {
        StringBuffer buf = new StringBuffer(text.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()
                && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0){
                bytes.write(Character.digit(text.charAt(i + 1), 16) * 16 + Character.digit(text.charAt(i + 2), 16));
                i += 2;
                continue;
            }
            flush(bytes, buf);
            buf.append(c);
        }
        flush(bytes, buf);
        return buf.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuffer buf)
    {
        if (bytes.size() == 0)
            return;
        buf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
    }

    private static boolean isPlain(char c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    public static String trim(String text)
    {
        return text == null ? null : text.trim();
    }

    public static boolean startsWithIgnoreCase(String text, String prefix)
    {
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static String toUpperInvariant(String text)
    {
        return text.toUpperCase(Locale.ROOT);
    }

    /**
     * Replaces every occurrence of from, taken literally.
     */
    public static String replaceAll(String text, String from, String to)
    {
        return text.replace(from, to);
    }

    /**
     * Prints the tag and the label/value pairs when the debug system property is "true".
     */
    public static void printDebug(String tag, Object[] labelValuePairs)
    {
        if (!Boolean.getBoolean(DEBUG_PROPERTY))
            return;
        StringBuffer line = new StringBuffer(tag);
        for (int i = 0; i + 1 < labelValuePairs.length; i += 2)
            line.append(' ').append(labelValuePairs[i]).append('=').append(labelValuePairs[i + 1]);
        System.out.println(line);
    }

    /**
     * The value in base-32 digits (0-9, A-V), padded with zeros to the width.
     */
    public static String encodeIntWithWidth(int value, int width)
    {
        return padded(Integer.toString(value, RADIX), width);
    }

    private static String padded(String digits, int width)
    {
        StringBuffer buf = new StringBuffer(toUpperInvariant(digits));
        while (buf.length() < width)
            buf.insert(0, '0');
        return buf.toString();
    }

    public static int decodeInt(String digits)
    {
        return Integer.parseInt(digits, RADIX);
    }

    /**
     * Keeps only the base-32 digits of the text, upper-cased.
     */
    public static String stripInvalid(String text)
    {
        String upper = toUpperInvariant(text);
        StringBuffer digits = new StringBuffer(upper.length());
        for (int i = 0; i < upper.length(); i++)
            if (Character.digit(upper.charAt(i), RADIX) >= 0)
                digits.append(upper.charAt(i));
        return digits.toString();
    }

    /**
     * Today's date plus the given number of days.
     */
    public static GregorianCalendar dateAfterDays(int days)
    {
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar date = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), now.get(GregorianCalendar.DAY_OF_MONTH));
        date.add(GregorianCalendar.DAY_OF_MONTH, days);
        return date;
    }

    /**
     * An 8-digit base-32 checksum of the text: the first 40 bits of its SHA-1 digest.
     */
    public static String formatLegacySerial(String text)
    {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        }
        catch(NoSuchAlgorithmException exc){
            throw new IllegalStateException(exc);
        }
        long value = 0;
        for (int i = 0; i < CHECKSUM_BYTES; i++)
            value = (value << 8) | (digest[i] & 0xFF);
        return padded(Long.toString(value, RADIX), CHECKSUM_DIGITS);
    }

    /**
     * @return the last 8 characters, or null when the text is shorter
     */
    public static String lastEight(String text)
    {
        return text.length() < CHECKSUM_DIGITS ? null : text.substring(text.length() - CHECKSUM_DIGITS);
    }

    public static boolean matchesLegacy(String text, String hash)
    {
        return formatLegacySerial(text).equals(hash);
    }
}
