/*
 * Decoding is plain Base64 with the default flags, and the resulting bytes are read as UTF-8;
 * there is no key or cipher step.
 */
package my.alvinex.common.encrypt;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The version config and the md5 map travel encoded as Base64 of UTF-8 text; DeCode gives the text
 * back. Init must run first.
 */
public class Encrypt {
    private static Charset textCharset;

    public static void Init() {
        textCharset = Charset.forName("UTF-8");
    }

    public static String DeCode(String content) {
        return new String(Base64.decode(content, Base64.DEFAULT), textCharset);
    }
}
