/*
 * Escapes &, <, > and double quotes, then applies the parent's named-entity encoding, then marks
 * line breaks with br tags.
 */
package de.norvania.codecs;

import de.norvania.util.HelperFilter;

public class HTMLFormatCodec extends HTMLUmlautCodec {

    public String encode(char[] ch) {
        StringBuffer strb = new StringBuffer();
        for (int i = 0; i < ch.length; i++) {
            switch (ch[i]) {
                case '&':
                strb.append("&amp;");
                break;
                case '<':
                strb.append("&lt;");
                break;
                case '>':
                strb.append("&gt;");
                break;
                case '"':
                strb.append("&quot;");
                break;
                default:
                strb.append(ch[i]);
            } // switch
        } // for
        // Runs after the escaping so the & in the parent's entities is not escaped a second time.
        String s = super.encode(strb.toString().toCharArray());
        return HelperFilter.replaceMore(s, "\n", "<br>\n");
    }

}
