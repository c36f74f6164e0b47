/*
 * Converts text to and from quoted-printable form: encode keeps printable ASCII, tab and space,
 * escapes other chars up to 0xFF as '=' plus two uppercase hex digits, and routes larger ones
 * through their UTF-8 bytes; decode reverses the escapes and drops soft line breaks.
 */
package de.norvania.codecs;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

public class QuotedPrintableCodec extends TextCodec {

    /**
     * Codes 33–60 and 62–126 plus tab and space; '=' (61) is excluded, so encode writes it as
     * "=3D".
     */
    private static final BitSet PRINTABLE_CHARS = new BitSet(256);
    private static char ESCAPE_CHAR = '=';
    private static char TAB = '\t';
    private static char SPACE = ' ';

    static {
        for (int i = 33; i <= 60; i++) PRINTABLE_CHARS.set(i);
        for (int i = 62; i <= 126; i++) PRINTABLE_CHARS.set(i);
        PRINTABLE_CHARS.set(TAB);
        PRINTABLE_CHARS.set(SPACE);
    }

    public String decode(char[] chIn) {
        StringBuffer strb = new StringBuffer();
        for (int i = 0; i < chIn.length; i++) {
            char ch = chIn[i];
            if (ch != ESCAPE_CHAR) strb.append(ch);
            else {
                try {
                    // An '=' right before '\n' is a soft line break and yields nothing.
                    if (chIn[i + 1] == '\n') { i++; continue; }
                    int u = Character.digit(chIn[++i], 16);
                    int l = Character.digit(chIn[++i], 16);
                    // Tested before the hex check because '\r' and '\n' are not hex digits;
                    // "=\r\n" is also a soft break.
                    if (chIn[i - 1] == '\r' && chIn[i] == '\n') continue;
                    // A non-hex pair keeps '=' literally and rewinds two places so the following
                    // chars are read again as plain text.
                    if (u == -1 || l == -1) { strb.append(ch); i -= 2; continue; }
                    // For "=4A": (4 << 4) + 10 = 74, which is 'J'.
                    strb.append((char) ((u << 4) + l));
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An '=' with fewer than two chars after it ends decoding without appending
                    // that tail.
                    break;
                } // catch
            } // else
        } // for
        return strb.toString();
    } // decode

    public String encode(char[] chIn) {
        StringBuffer strb = new StringBuffer();

        for (int i = 0; i < chIn.length; i++) {
            char ch = chIn[i];
            if (PRINTABLE_CHARS.get(ch)) strb.append(ch);
            else if (ch > 0xFF) {
                // beyond one byte: the escaped UTF-8 bytes of the whole code point
                int intLen = Character.charCount(Character.codePointAt(chIn, i));
                strb.append(encode(new String(chIn, i, intLen).getBytes(StandardCharsets.UTF_8)));
                // Skips the low surrogate of a pair, already encoded with its high surrogate.
                i += intLen - 1;
            }
            else {
                strb.append(ESCAPE_CHAR);
                // For 0xE9 this writes "=E9".
                strb.append(Character.toUpperCase(Character.forDigit(
                    (ch >> 4) & 0x0F, 16)));
                strb.append(Character.toUpperCase(Character.forDigit(
                    ch & 0x0F, 16)));
            } // else
        } // for

        return strb.toString();
    } // encode

    public static void main(String[] args) {
    } // main

} // class

//eof: QuotedPrintableCodec.java
