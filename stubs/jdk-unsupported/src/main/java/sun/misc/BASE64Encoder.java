// Replaces sun.misc.BASE64Encoder of JDK 8, which JDK 9 and later no longer have: the members the
// project calls, handing on to java.util.Base64. Patched into module jdk.unsupported
// (--patch-module jdk.unsupported=...), where its package lives.
package sun.misc;

import java.util.Base64;

/**
 * Encodes bytes as Base64 text (RFC 4648 alphabet, with padding).
 */
public class BASE64Encoder {

    public BASE64Encoder() {
    }

    /**
     * Encodes all bytes of buf. Unlike the JDK 8 class, which broke lines every 76 characters,
     * the text is one line, as the digest values of a JAR manifest are.
     *
     * @param buf the bytes
     * @return their Base64 text, without line breaks
     */
    public String encode(byte[] buf) {
        return Base64.getEncoder().encodeToString(buf);
    }
}
