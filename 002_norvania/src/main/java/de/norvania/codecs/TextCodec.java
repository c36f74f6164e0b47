/*
 * Subclasses implement encode and decode on char arrays; the String and byte overloads here
 * convert their input and delegate to them.
 */
package de.norvania.codecs;

public abstract class TextCodec{

    public TextCodec() {
    }

    public String decode(String strIn) {
        char[] ch = new char[strIn.length()];
        strIn.getChars(0, strIn.length(), ch, 0);
        return decode(ch);
    } // decode

    public String decode(byte[] bytIn) {
        // Each byte becomes the char of the same unsigned value, so byte -60 becomes char 196,
        // without any charset decoding.
        char[] ch = new char[bytIn.length];
        // Bytes als Latin-1 (ohne Vorzeichen) interpretieren
        for (int i = 0; i < bytIn.length; i++) ch[i] = (char) (bytIn[i] & 0xFF);
        return decode(ch);
    } // decode

    public abstract String decode(char[] chIn);

    public String encode(String strIn) {
        char[] ch = new char[strIn.length()];
        strIn.getChars(0, strIn.length(), ch, 0);
        return encode(ch);
    } // encode

    public String encode(byte[] bytIn) {
        char[] ch = new char[bytIn.length];
        for (int i = 0; i < bytIn.length; i++) ch[i] = (char) (bytIn[i] & 0xFF);
        return encode(ch);
    } // encode

    public abstract String encode(char[] chIn);

} // class

//eof: TextCodec.java
