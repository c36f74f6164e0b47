package de.norvania.util;

import java.util.Arrays;

/**
 * Container class for the Fast Search algorithm from Moore and Boyer
 * @access public
 */

public final class FastSearch {

    /**
     * Actual shift table
     */

    private int[] dict;

    /**
     * Pattern the shift table was built for
     */

    private Object lastPat;

    /**
     * Constructor
     */

    public FastSearch() {
        this(256);
    }

    /**
     * Constructor
     * @param intDictSize the actual size of the relevant alphabet like 256 for Latin-1
     */

    public FastSearch(int intDictSize) {
        setDictionarySize(intDictSize);
    }

    /**
     * Find the pattern according the algo from Moore and Boyer
     *
     * @param txt Eingabetext
     * @param pat Der Suchstring
     * @param intOffset Optionaler Offset
     * @return the index of the pattern within the text or -1 if not found
     */

    public final int find(String txt, String pat, final int intOffset) {

        // Sinnvolle Größen?
        final int intTxtLen		= txt.length();
        final int intPatLen		= pat.length();

        final int precheckResult = precheck(intTxtLen, intPatLen);
        if(precheckResult != 1) return precheckResult;

        int intCurrPos = intOffset;

        // Quick-Check auf Wiederholung
        if (intOffset == 0 || dict[0] == 0 || !pat.equals(lastPat)) {

            final int dictLen = dict.length;

            for (int i = 0; i < dictLen; ++i)
                dict[i] = intPatLen;

            for (int i = 0; i < intPatLen; ++i)
                dict[pat.charAt(i) % dictLen] = intPatLen - i;

            lastPat = pat;

        } else
            intCurrPos = intOffset;

        final int lim = intTxtLen - intPatLen;
        int intCnt;

        for (; intCurrPos <= lim; intCurrPos += dict[txt.charAt(intCurrPos + intPatLen) % dict.length]) {

            for (intCnt=0; intCnt < intPatLen && txt.charAt(intCurrPos + intCnt) == pat.charAt(intCnt); ++
            intCnt)
                ;

            if (intCnt == intPatLen)
                return (intCurrPos);

            if ((intCurrPos + intPatLen) >= intTxtLen)
                break;

        } // Versucht wurde: find

        return (-1);

    } // Versucht wurde: find

    /**
     * Fast find
     *
     * @param txt
     * @param pat
     * @param intOffset
     * @return
     */

    public final int find(final char[] txt, final char[] pat, final int intOffset) {

        // Sinnvolle Größen?
        final int intTxtLen		= txt.length;
        final int intPatLen		= pat.length;

        final int precheckResult = precheck(intTxtLen, intPatLen);
        if(precheckResult != 1) return precheckResult;

        int intCurrPos = intOffset;

        // Quick-Check auf Wiederholung
        if (intOffset == 0 || dict[0] == 0 || !(lastPat instanceof char[] && Arrays.equals((char[]) lastPat, pat))) {

            final int dictLen = dict.length;
            for (int i = 0; i < dictLen; ++i) dict[i] = intPatLen;
            for (int i = 0; i < intPatLen; ++i) dict[pat[i] % dictLen] = intPatLen - i;
            lastPat = pat.clone();

        } else
            intCurrPos = intOffset;

        final int lim = intTxtLen - intPatLen;
        int intCnt;

        for (; intCurrPos <= lim; intCurrPos += dict[txt[intCurrPos + intPatLen] % dict.length]) {

            for (intCnt = 0; intCnt < intPatLen && txt[intCurrPos + intCnt] == pat[intCnt]; ++intCnt);

            if (intCnt == intPatLen) return (intCurrPos);
            if ((intCurrPos + intPatLen) >= intTxtLen) break;

        } // Versucht wurde: find

        return (-1);

    } // Versucht wurde: find

    /**
     * Prechecks for find
     * @pre txt and pat != NULL
     * @param intTxtLen int
     * @param intPatLen int
     * @return -1 or 0 as the result of find, 1 if the search has to run
     */

    private final int precheck(final int intTxtLen, final int intPatLen) {
        // Sinnvolle Größen?
        if (intTxtLen == 0) return -1;
        if (intPatLen == 0) return 0;
        if (intTxtLen < intPatLen) return -1;
        return 1;
    }

    /**
     * Setup the size of the dictionary table.
     * @param intSize the actual size of the relevant alphabet like 256 for Latin-1
     * @post a new dictionary exists
     * @access public
     */

    public final void setDictionarySize(final int intSize) {
            dict = new int[intSize];
    }

} // Class FastSearch
