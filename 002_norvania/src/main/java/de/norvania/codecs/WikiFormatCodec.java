/*
 * Builds on the HTML format encoding and adds wiki markup: bracketed links become anchors, lines
 * starting with colons become nested definition lists and lines starting with asterisks become
 * nested bullet lists. Links are handled over the whole text first, then the text is split at line
 * breaks with the open list depths carried from line to line.
 */
package de.norvania.codecs;

public class WikiFormatCodec extends HTMLFormatCodec {

    public String encode(char[] ch) {

        String strIn = super.encode(ch);

        // Links verlinken (wiki-style)
        int pp1 = 0;
        int pp2 = 0;
        int pp = 0;
        while ((pp1 = strIn.indexOf("[", pp1)) != -1) {
            pp2 = strIn.indexOf("]", pp1);
            if (pp2 == -1) break;
            String strLeft = strIn.substring(0, pp1);
            String strRight = strIn.substring(pp2 + 1);
            String strMiddle = strIn.substring(pp1 + 1, pp2);
            String strLink = "";
            String strDisplay = "";
            pp = strMiddle.indexOf(" ");
            if (pp == -1) strLink = strDisplay = strMiddle;
            else {
                strLink = strMiddle.substring(0, pp);
                strDisplay = strMiddle.substring(pp + 1);
            }
            if (isScriptLink(strLink)) strIn = strLeft + strDisplay;
            else strIn = strLeft + "<a href=\"" + strLink + "\">" +
                strDisplay + "</a>";
            pp1 = strIn.length();
            strIn += strRight;
        }

        // Definitionslisten und Aufzählungen erzeugen
        pp = 0;
        StringBuffer strbOut = new StringBuffer();
        // The extra line break lets the loop take out the last line; the breaks themselves are not
        // copied, but lines still end in the br added by the parent.
        strIn += "\n";
        int intDLstack = 0; // Stack für Definitonslisten (1-n Ebenen)
        int intLIstack = 0; // Stack für Aufzählungen (1-n Ebenen)
        while (true) {
            pp = strIn.indexOf("\n");
            if (pp == -1) {
                for (int i = 0; i < intDLstack; i++) strbOut.append(
                    "</dd></dl>");
                for (int i = 0; i < intLIstack; i++) strbOut.append("</ul>");
                break;
            }
            String strLine = strIn.substring(0, pp);
            strIn = strIn.substring(pp + 1);
            if (strLine.startsWith(":")) {
                int intDLnew = 0;
                // The depth is the count of leading colons, and each level opened or closed writes
                // one dl and dd pair, so "::test1" from depth 0 writes two openings.
                for (int i = 0; i < strLine.length(); i++) {
                    if (strLine.charAt(i) != ':') {
                        intDLnew = i;
                        break;
                    } // if
                } // for
                for (int i = intDLstack; i < intDLnew; i++) strbOut.append(
                    "<dl><dd>");
                for (int i = intDLnew; i < intDLstack; i++) strbOut.append(
                    "</dd></dl>");
                intDLstack = intDLnew;
                strbOut.append(strLine.substring(intDLnew));
            } else {
                for (int i = 0; i < intDLstack; i++) strbOut.append(
                    "</dd></dl>");
                intDLstack = 0;
                if (strLine.startsWith("*")) {
                    // Trailing br tags go because each item ends its own li, and the leading
                    // asterisks set the ul depth the same way as colons do above.
                    while (strLine.endsWith("<br>")) strLine = strLine.substring(
                        0, strLine.length() - 4);
                    int intLInew = 0;
                    for (int i = 0; i < strLine.length(); i++) {
                        if (strLine.charAt(i) != '*') {
                            intLInew = i;
                            break;
                        } // if
                    } // for
                    for (int i = intLIstack; i < intLInew; i++) strbOut.append(
                        "<ul>");
                    for (int i = intLInew; i < intLIstack; i++) strbOut.append(
                        "</ul>");
                    strbOut.append("<li type=\"square\">");
                    strbOut.append(strLine.substring(intLInew).trim());
                    strbOut.append("</li>\n");
                    intLIstack = intLInew;
                } else {
                    // A plain line closes every open bullet level, as the loop above closed the
                    // definition lists.
                    for (int i = 0; i < intLIstack; i++) strbOut.append("</ul>");
                    intLIstack = 0;
                    strbOut.append(strLine);
                }
            } // else
        } // while

        return strbOut.toString();
    } // encode

    /**
     * Drops every character at or below space and lower-cases the rest before the prefix test, so
     * "Java Script:x" counts as a script link and keeps only its display text.
     */
    private static boolean isScriptLink(String strLink) {
        StringBuffer strb = new StringBuffer();
        for (int i = 0; i < strLink.length(); i++) {
            char c = strLink.charAt(i);
            if (c > ' ') strb.append(Character.toLowerCase(c));
        }
        String s = strb.toString();
        return s.startsWith("javascript:") || s.startsWith("vbscript:") ||
            s.startsWith("data:");
    } // isScriptLink

    public static void main(String[] args) {
        WikiFormatCodec wc = new WikiFormatCodec();
        System.out.println(wc.encode(
            "::test1\n:test2\n:test3\ntest4"));
    } // main

} // class

//eof: WikiFormatCodec.java
