/*
 * Converts between plain text and a small HTML subset: German umlauts and ß as named entities, and
 * line breaks as tags. decode walks the input once. blnInToken1 is set while it collects an entity
 * name after '&', and blnInToken2 while it collects a tag name after '<'; both names are buffered
 * in strbTmp. encode maps characters one by one.
 */
package de.norvania.codecs;

public class HTMLCodec extends TextCodec {

  @Override
public String decode(String strIn) {

    StringBuffer strb        = new StringBuffer();
    StringBuffer strbTmp     = new StringBuffer();
    char         ch          = 0;
    boolean      blnInToken1 = false;
    boolean      blnInToken2 = false;
    String       ss          = null;

    for (int i = 0; i < strIn.length(); i++) {

      ch = strIn.charAt(i);
      switch (ch) {
       // A second '&' before ';' writes the unfinished entity out as text and starts a new one.
       case '&':
        if (blnInToken1) {
          strb.append('&').append(strbTmp);
        }
        blnInToken1 = true;
        strbTmp.setLength(0);
        break;

       case '<':
        if (blnInToken1) {
          strb.append('&').append(strbTmp);
          blnInToken1 = false;
        }
        blnInToken2 = true;
        strbTmp.setLength(0);
        break;

       case ';':

        if (blnInToken1) {
          blnInToken1 = false;
          ss          = strbTmp.toString();
          strbTmp.setLength(0);
          if (ss.equals("Auml")) {
            strb.append("Ä");
          }
          if (ss.equals("auml")) {
            strb.append("ä");
          }
          if (ss.equals("Ouml")) {
            strb.append("Ö");
          }
          if (ss.equals("ouml")) {
            strb.append("ö");
          }
          if (ss.equals("Uuml")) {
            strb.append("Ü");
          }
          if (ss.equals("uuml")) {
            strb.append("ü");
          }
          if (ss.equals("szlig")) {
            strb.append("ß");
          }
          // Unknown names, such as "amp" from "&amp;", are written back unchanged.
          if (!ss.matches("Auml|auml|Ouml|ouml|Uuml|uuml|szlig")) {
            strb.append('&').append(ss).append(';');
          }

          break;
        }
        // outside an entity ';' is handled like '>'

       case '>':

        // A ';' inside a tag also closes it. Only br and p, in any case, produce output; other
        // tags, including "br/", are dropped.
        if (blnInToken2) {
          blnInToken2 = false;
          ss          = strbTmp.toString();
          strbTmp.setLength(0);
          if (ss.equalsIgnoreCase("br")) {
            strb.append("\n");
          }
          if (ss.equalsIgnoreCase("p")) {
            strb.append("\n\n");
          }

          break;
        }
        // outside a tag the character is handled as ordinary text

       default:
        if ((blnInToken1 == false) && (blnInToken2 == false)) {
          strb.append(ch);
        } else {
          strbTmp.append(ch);
        }
      }
    }

    // Unterminated tags or entities at the end are restored as literal text.
    if (blnInToken2) {
      strb.append('<').append(strbTmp);
    } else if (blnInToken1) {
      strb.append('&').append(strbTmp);
    }

    return strb.toString();
  }

  @Override
public String encode(String strIn) {

    StringBuffer strb = new StringBuffer();
    char         ch   = 0;

    for (int i = 0; i < strIn.length(); i++) {

      ch = strIn.charAt(i);
      switch (ch) {
       // Only '\r' becomes a tag, while '\n' passes through. So "\r\n" encodes to "<br>\n" and
       // decodes back to "\n\n".
       case '\r':
        strb.append("<br>");
        break;
       case 'Ä':
        strb.append("&Auml;");
        break;
       case 'ä':
        strb.append("&auml;");
        break;
       case 'Ö':
        strb.append("&Ouml;");
        break;
       case 'ö':
        strb.append("&ouml;");
        break;
       case 'Ü':
        strb.append("&Uuml;");
        break;
       case 'ü':
        strb.append("&uuml;");
        break;
       case 'ß':
        strb.append("&szlig;");
        break;
       default:
        strb.append(ch);
      }
    }

    return strb.toString();
  }

  @Override
public String decode(char[] chIn) {
    return decode(new String(chIn));
  }

  @Override
public String encode(char[] chIn) {
    return encode(new String(chIn));
  }
}
