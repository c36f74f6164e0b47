package de.norvania.util;

import java.lang.reflect.Constructor;

/**
 * Diese Klasse ist das Basis-Objekt für die Encoder.
 * Diese Funktion von dieser Klasse ist ähnlich zu den
 * des java.util.zip-Packages.
 */
public abstract class Encoding {

    private static final String BASECLASS = "de.norvania.util.";

    protected byte[]	bytBuffer		= null;
    protected int		intBufferSize	= 0;
    protected int		intBufferIndex	= 0;
    protected int		intBufferEnd	= 0;
    protected boolean	blnFinish		= false;
    protected boolean	blnDecodeMode	= false;
    protected boolean	blnIsBinary		= false;

    /*
     *	Constructor
     */

    protected Encoding() {
        this(8192);
    }

    /*
     * Constructor
     */

    protected Encoding(int bufferSize) {

        intBufferSize = bufferSize;

    }

    /**
     * Encode/Decode Strings
     *
     * @param strInput String
     * @param blnDecode boolean
     * @return String
     */

    private String codeString(String strInput, boolean blnDecode) {

        if (blnDecode)
            startDecode(true);
        else
            startEncode(true);

        final byte[] bytInput = strInput.getBytes();
        final byte[] bytBuffer = new byte[bytInput.length * 2 + 1024];
        setInput(bytInput, 0, bytInput.length);
        finish();

        final int count	= convert(bytBuffer, 0, bytBuffer.length);

        return new String(bytBuffer, 0, count);

    }

    /**
     * Converts the both buffer.
     *
     * @param bytOut byte[]
     * @param off int
     * @param len int
     * @return Anzahl der wirkluch übernommenen Bytes
     */

    public abstract int convert(byte[] bytOut, int off, int len);

    /**
     * Fabrikmethode wegen Reflection
     *
     * @param strClazz String
     * @return Encoding
     */

    public static Encoding createEncodingInstance(String strClazz)  {
        return createEncodingInstance(strClazz, 0);
    }

    /**
     * Fabrikmethode wegen Reflection
     *
     * @param strClazz String
     * @param intBufferSize int
     * @return Encoding
     */

    public static Encoding createEncodingInstance(String strClazz, int intBufferSize)  {

        // Namen und Klasse ermitteln
        strClazz = strClazz.toLowerCase();
        if (strClazz.indexOf('-') > -1)
            strClazz = strClazz.replace('-', '_');
        final String strClassName = new StringBuffer(BASECLASS).append(strClazz).toString();

        // Instanzieren
        try {

            // Geht eine Klasse ?
            Class clazz = Class.forName(strClassName);

            // Mit Buffer Size?
            if (intBufferSize < 1024)
                return (Encoding) Class.forName(strClassName).newInstance();
            // Mit Buffer Size
            else {
                Class[] ctorParamTypes = new Class[] { Integer.TYPE };
                Constructor ctor = clazz.getConstructor(ctorParamTypes);
                return (Encoding) ctor.newInstance(new Object[] {
                    Integer.valueOf(intBufferSize)
                });
            }

        } catch (Throwable ignore) {

            return null;
        }

    }

    /**
     * Decode String
     *
     * @param strInput String
     * @return Dekodierter String
     */

    public String decodeString(String strInput) {
        return codeString(strInput, true);
    }

    public void dispose() {

		bytBuffer			= null;
		intBufferSize		= 0;
		intBufferIndex		= 0;
		intBufferEnd		= 0;
		blnFinish			= false;
		blnDecodeMode		= false;
		blnIsBinary			= false;

    }

    /**
     * Encode String
     *
     * @param strInput String
     * @return Enkodierter String
     */

    public String encodeString(String strInput) {
        return codeString(strInput, false);
    }

    /**
     * MUSS aufgerufen werden um das Ende anzuseigen !
     */

    public final void finish() {
        blnFinish = true;
    }

    /**
     * init
     */

    protected final void init() {
        if (bytBuffer == null) bytBuffer = new byte[intBufferSize];
        intBufferIndex	= 0;
        intBufferEnd	= 0;
        blnIsBinary		= false;
        blnFinish		= false;
    }


    /**
     * Liefert das als binär markierte Flag
     *
     * @return Der Binärvalue des Stream
     */

    public final boolean isBinary() {
        return blnIsBinary;
    }

    /**
     * Prüft, ob mehr Daten verlangt werden
     *
     * @return True, wenn mehr Daten benötigt werden
     */

    public final boolean needInput() {
        if (intBufferIndex == intBufferEnd) return true;
        return false;
    }

    /**
     * Markiert den Inhalt des Datenstromes als binär
     *
     * @param blnBinary Binärflag
     */

    public final void setBinary(boolean blnBinary) {
        blnIsBinary = blnBinary;
    }

    /**
     * Setzt Input
     *
     * @param bytInput Eingabedaten
     * @param off Offseet der Daten
     * @param len Länge der Daten ab off
     */

    public final void setInput(byte[] bytInput, int off, int len) {

        // Falls weniger daten geliefert werden
     if (off + len > bytInput.length) {

        throw new ArrayIndexOutOfBoundsException(
            new StringBuffer("off+len > buffer length, data not set (").append(off).append('+').append(len).append('>').append(bytInput.length).append(')').toString());

    } else {

                // Sollte Buffer schon gemergt sein?
                if (intBufferIndex > 0 && intBufferIndex < intBufferEnd)
                    // Gibt es etwas zu mergen?
                    System.arraycopy(bytBuffer, intBufferIndex, bytBuffer, 0, intBufferEnd - intBufferIndex);

                // Buffer verschieben
                intBufferEnd -= intBufferIndex;
                intBufferIndex = 0;

                // Neuen Buffer anfordern ?
                if (intBufferSize - intBufferEnd < len) {

                    intBufferSize = intBufferEnd + len;
                    byte[] newBytBuffer = new byte[intBufferSize];
                    System.arraycopy(bytBuffer, 0, newBytBuffer, 0, intBufferEnd);
                    bytBuffer = newBytBuffer;

                }

                // Übernehmen
                System.arraycopy(bytInput, off, bytBuffer, intBufferEnd, len);
                intBufferEnd += len;

            }

    }

    /**
     * Encoding in nicht binären als Dekodieren initialisieren
     */

    public final void startDecode() {
        startDecode(false);
    }

    public void startDecode(boolean blnIsBinary) {
        init();
        blnDecodeMode = true;
        this.blnIsBinary = blnIsBinary;
    }

    /**
     * Encoding in nicht binären als Kodieren initialisieren
     */

    public final void startEncode() {
        startEncode(false);
    }

    public void startEncode(boolean blnIsBinary) {
        init();
        blnDecodeMode = false;
        this.blnIsBinary = blnIsBinary;
    }

}
