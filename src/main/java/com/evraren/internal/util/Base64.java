/*
 * Base64 with the standard alphabet, "=" padding and no line breaks, for the chat message bodies
 * and the purchase receipt. decode accepts what encode produces (line breaks and spaces are
 * ignored) and reports any other input as a Base64DecoderException. It hands on to
 * android.util.Base64, which every supported API level has but which skips unknown characters, so
 * the text is checked against the alphabet first.
 */
package com.evraren.internal.util;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class Base64 {
    private static final Pattern VALID = Pattern.compile(
            "([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        String text = new String(source, Charset.forName("US-ASCII")).replaceAll("\\s", "");
        if (!VALID.matcher(text).matches()) {
            throw new Base64DecoderException("bad base-64");
        }
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }
}
