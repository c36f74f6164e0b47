/*
 * Converts between text and HTML character entities using one table shared by every instance,
 * covering the characters from code 161 to 255. The constructor fills the table, and both encode
 * and decode read it. Encoding swaps each table character for its named entity. Decoding also
 * strips tags, turning br into one line break and p into two.
 */
package de.norvania.codecs;

public class HTMLUmlautCodec extends TextCodec {

    /**
     * Each entry holds the character, its named entity and its numeric reference, so charAt(0) is
     * the character and the name starts at index 1.
     */
    private static String[] ENTITIES = null;
    /**
     * Set only at the end of init, so later constructions skip refilling the table.
     */
    private static boolean hasInit = false;

    public HTMLUmlautCodec() {
        init();
    }

    /**
     * Walks the input once, keeping the name after & or the tag body after < in strbTmp until ; or
     * > closes it, while plain text goes straight to the output. Example: "a&auml;b<br>c" gives
     * "aäb", a line break, then "c".
     */
    public String decode(char[] chIn) {
        StringBuffer strb = new StringBuffer();
        StringBuffer strbTmp = new StringBuffer();

        // Zustand: innerhalb einer Entity (&...;) bzw. innerhalb eines Tags (<...>)
        boolean blnInToken1 = false;
        boolean blnInToken2 = false;

        char ch = (char) 0x00;
        for (int i = 0; i < chIn.length; i++) {
            ch = chIn[i];
            switch (ch) {
                case '&':
                // A new & while an entity is open means the earlier one was no entity, so it is
                // written back with its & before a fresh name starts.
                if (blnInToken1) strb.append('&').append(strbTmp);
                blnInToken1 = true;
                strbTmp.setLength(0);
                continue;
                case '<':
                // An open entity is flushed the same way at a tag start, and entering a tag resets
                // the buffer.
                if (blnInToken1) strb.append('&').append(strbTmp);
                blnInToken1 = false;
                blnInToken2 = true;
                strbTmp.setLength(0);
                continue;
                case ';':
                if (blnInToken1) {
                    blnInToken1 = false;
                    String ss = strbTmp.toString();
                    strbTmp.setLength(0);
                    // Compares from index 1 of each entry, so "auml" matches the entry for ä; a
                    // hit blanks ss so none of the fixed checks below fire.
                    for (int ii = 0; ii < ENTITIES.length; ii++) {
                        if (ENTITIES[ii].startsWith("&" + ss + ";", 1)) {
                            strb.append(ENTITIES[ii].charAt(0));
                            ss = "";
                            break;
                        }
                    }
                    // Names not in the table, such as amp, lt, gt and quot, are handled here; a
                    // numeric reference such as &#196; matches no entry and so adds nothing.
                    if (ss.equals("Auml")) strb.append("Ä");
                    if (ss.equals("auml")) strb.append("ä");
                    if (ss.equals("Ouml")) strb.append("Ö");
                    if (ss.equals("ouml")) strb.append("ö");
                    if (ss.equals("Uuml")) strb.append("Ü");
                    if (ss.equals("uuml")) strb.append("ü");
                    if (ss.equals("szlig")) strb.append("ß");
                    if (ss.equals("amp")) strb.append("&");
                    if (ss.equals("lt")) strb.append("<");
                    if (ss.equals("gt")) strb.append(">");
                    if (ss.equals("quot")) strb.append("\"");
                    continue;
                }
                case '>':
                // Tag bodies are compared whole, ignoring case, so only bare <br> or <p> give line
                // breaks; <br/> and every other tag vanish with their contents.
                if (blnInToken2) {
                    blnInToken2 = false;
                    String ss = strbTmp.toString();
                    strbTmp.setLength(0);
                    if (ss.equalsIgnoreCase("br")) strb.append("\n");
                    if (ss.equalsIgnoreCase("p")) strb.append("\n\n");
                    continue;
                }
            } // switch
            // Reached by ordinary characters and by a > outside any tag, which stays as text.
            if (blnInToken1 || blnInToken2) {
                strbTmp.append(ch);
            } else {
                strb.append(ch);
            }
        } // for
        // An unclosed tag or entity at the end is written back with its opening character, so
        // "x<y" stays "x<y".
        if (blnInToken2) {
            strb.append('<').append(strbTmp);
        } else if (blnInToken1) {
            strb.append('&').append(strbTmp);
        }
        return strb.toString();
    } // decode

    /**
     * Replaces each table character by the text from index 1 through the first ; after it, so Ä
     * becomes &Auml; and the numeric form is never written. Characters outside the table,
     * including &, < and >, pass unchanged.
     */
    public String encode(char[] chIn) {
        StringBuffer strb = new StringBuffer();
        char ch = (char) 0x00;
        for (int i = 0; i < chIn.length; i++) {
            ch = chIn[i];
            boolean blnFound = false;
            // Liste der zuersetzenden Zeichen "durchackern"
            for (int ii = 0; ii < ENTITIES.length; ii++) {
                if (ch == ENTITIES[ii].charAt(0)) {
                    int p = ENTITIES[ii].indexOf(";", 1);
                    strb.append(ENTITIES[ii].substring(1, p + 1));
                    blnFound = true;
                    break;
                } // if
            } // for
            if (!blnFound) strb.append(ch);
        } // for
        return strb.toString();
    } // encode

    /**
     * Returns at once when hasInit is set. The array size must match the entries exactly, one per
     * code from 161 to 255, so adding an entry means raising the size too.
     */
    private synchronized void init() {
        if (hasInit) return;
        int i = 0;
        ENTITIES = new String[95];
        ENTITIES[i++] = "¡&iexcl;&#161;";
        ENTITIES[i++] = "¢&cent;&#162;";
        ENTITIES[i++] = "£&pound;&#163;";
        ENTITIES[i++] = "¤&curren;&#164;";
        ENTITIES[i++] = "¥&yen;&#165;";
        ENTITIES[i++] = "¦&brvbar;&#166;";
        ENTITIES[i++] = "§&sect;&#167;";
        ENTITIES[i++] = "¨&uml;&#168;";
        ENTITIES[i++] = "©&copy;&#169;";
        ENTITIES[i++] = "ª&ordf;&#170;";
        ENTITIES[i++] = "«&laquo;&#171;";
        ENTITIES[i++] = "¬&not;&#172;";
        ENTITIES[i++] = "\u00ad&shy;&#173;";
        ENTITIES[i++] = "®&reg;&#174;";
        ENTITIES[i++] = "¯&macr;&#175;";
        ENTITIES[i++] = "°&deg;&#176;";
        ENTITIES[i++] = "±&plusmn;&#177;";
        ENTITIES[i++] = "²&sup2;&#178;";
        ENTITIES[i++] = "³&sup3;&#179;";
        ENTITIES[i++] = "´&acute;&#180;";
        ENTITIES[i++] = "µ&micro;&#181;";
        ENTITIES[i++] = "¶&para;&#182;";
        ENTITIES[i++] = "·&middot;&#183;";
        ENTITIES[i++] = "¸&cedil;&#184;";
        ENTITIES[i++] = "¹&sup1;&#185;";
        ENTITIES[i++] = "º&ordm;&#186;";
        ENTITIES[i++] = "»&raquo;&#187;";
        ENTITIES[i++] = "¼&frac14;&#188;";
        ENTITIES[i++] = "½&frac12;&#189;";
        ENTITIES[i++] = "¾&frac34;&#190;";
        ENTITIES[i++] = "¿&iquest;&#191;";
        ENTITIES[i++] = "À&Agrave;&#192;";
        ENTITIES[i++] = "Á&Aacute;&#193;";
        ENTITIES[i++] = "Â&Acirc;&#194;";
        ENTITIES[i++] = "Ã&Atilde;&#195;";
        ENTITIES[i++] = "Ä&Auml;&#196;";
        ENTITIES[i++] = "Å&Aring;&#197;";
        ENTITIES[i++] = "Æ&AElig;&#198;";
        ENTITIES[i++] = "Ç&Ccedil;&#199;";
        ENTITIES[i++] = "È&Egrave;&#200;";
        ENTITIES[i++] = "É&Eacute;&#201;";
        ENTITIES[i++] = "Ê&Ecirc;&#202;";
        ENTITIES[i++] = "Ë&Euml;&#203;";
        ENTITIES[i++] = "Ì&Igrave;&#204;";
        ENTITIES[i++] = "Í&Iacute;&#205;";
        ENTITIES[i++] = "Î&Icirc;&#206;";
        ENTITIES[i++] = "Ï&Iuml;&#207;";
        ENTITIES[i++] = "Ð&ETH;&#208;";
        ENTITIES[i++] = "Ñ&Ntilde;&#209;";
        ENTITIES[i++] = "Ò&Ograve;&#210;";
        ENTITIES[i++] = "Ó&Oacute;&#211;";
        ENTITIES[i++] = "Ô&Ocirc;&#212;";
        ENTITIES[i++] = "Õ&Otilde;&#213;";
        ENTITIES[i++] = "Ö&Ouml;&#214;";
        ENTITIES[i++] = "×&times;&#215;";
        ENTITIES[i++] = "Ø&Oslash;&#216;";
        ENTITIES[i++] = "Ù&Ugrave;&#217;";
        ENTITIES[i++] = "Ú&Uacute;&#218;";
        ENTITIES[i++] = "Û&Ucirc;&#219;";
        ENTITIES[i++] = "Ü&Uuml;&#220;";
        ENTITIES[i++] = "Ý&Yacute;&#221;";
        ENTITIES[i++] = "Þ&THORN;&#222;";
        ENTITIES[i++] = "ß&szlig;&#223;";
        ENTITIES[i++] = "à&agrave;&#224;";
        ENTITIES[i++] = "á&aacute;&#225;";
        ENTITIES[i++] = "â&acirc;&#226;";
        ENTITIES[i++] = "ã&atilde;&#227;";
        ENTITIES[i++] = "ä&auml;&#228;";
        ENTITIES[i++] = "å&aring;&#229;";
        ENTITIES[i++] = "æ&aelig;&#230;";
        ENTITIES[i++] = "ç&ccedil;&#231;";
        ENTITIES[i++] = "è&egrave;&#232;";
        ENTITIES[i++] = "é&eacute;&#233;";
        ENTITIES[i++] = "ê&ecirc;&#234;";
        ENTITIES[i++] = "ë&euml;&#235;";
        ENTITIES[i++] = "ì&igrave;&#236;";
        ENTITIES[i++] = "í&iacute;&#237;";
        ENTITIES[i++] = "î&icirc;&#238;";
        ENTITIES[i++] = "ï&iuml;&#239;";
        ENTITIES[i++] = "ð&eth;&#240;";
        ENTITIES[i++] = "ñ&ntilde;&#241;";
        ENTITIES[i++] = "ò&ograve;&#242;";
        ENTITIES[i++] = "ó&oacute;&#243;";
        ENTITIES[i++] = "ô&ocirc;&#244;";
        ENTITIES[i++] = "õ&otilde;&#245;";
        ENTITIES[i++] = "ö&ouml;&#246;";
        ENTITIES[i++] = "÷&divide;&#247;";
        ENTITIES[i++] = "ø&oslash;&#248;";
        ENTITIES[i++] = "ù&ugrave;&#249;";
        ENTITIES[i++] = "ú&uacute;&#250;";
        ENTITIES[i++] = "û&ucirc;&#251;";
        ENTITIES[i++] = "ü&uuml;&#252;";
        ENTITIES[i++] = "ý&yacute;&#253;";
        ENTITIES[i++] = "þ&thorn;&#254;";
        ENTITIES[i++] = "ÿ&yuml;&#255;";
        hasInit = true;
    } // init

} // class

//eof: HTMLUmlautCodec.java
