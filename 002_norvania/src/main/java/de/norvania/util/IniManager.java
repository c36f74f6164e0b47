package de.norvania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class IniManager {

	private static final String SECTIONMARKER_LEFT = "[";
	private static final String SECTIONMARKER_RIGHT = "]";
	private static final String COMMENTCHARS = "#;!";
	private static final String SEPARATOR = "=";

	static final int TYPE_EMTPY = 0;
	static final int TYPE_COMMENT = 1;
	static final int TYPE_SECTION = 2;
	static final int TYPE_DATA = 3;
	static final int TYPE_UNKNOWN = 4;
	static final int TYPE_PLACEHOLDER = 5;

	private static final String PLACEHOLDER_CHAR = "$";

	private Hashtable hshPlaceholders = new Hashtable();

	private IniManager iniMaster = null;

	// inifile
	private String strIniFile = null;
	/**
	 * True means strIniFile names a class-loader resource. Such a file is never saved and never
	 * reported as modified.
	 */
	private boolean blnFromJAR = false;

	// internal dataset
	private Vector vecData = new Vector();

	private boolean blnHasLoaded = false;

	// checksum for the file
	private long lngCheckSum1 = 0;
	private long lngCheckSum2 = 0;
	private long lngCheckSum3 = 0;

	/**
	 * this class will containt the various elements of
	 * a inifile.
	 * you can ask for the type of contain and the special
	 * contents will be available, depending on the type
	 *
	 * usually this class should be only used interally
	 * from the inimanager
	 */
	class Entry implements Serializable {

		// type of contain
		int intType = -1;
		// in case of a comment, this will be the comment
		// in case of a section, this will be the sectionname
		// in case of scalar data, this will be the key
		// in case of multivalue data, this will be the key
		String strKey = null;
		// in case of scalar data, this will be the value
		// in case of multivalue data, this will be the value
		// if type of contain is a section, this is not relevant
		String strData = null;

		public String toString() {
			switch (intType) {
				case TYPE_EMTPY: return "";
				case TYPE_COMMENT: return strKey;
				case TYPE_SECTION: return SECTIONMARKER_LEFT + strKey + SECTIONMARKER_RIGHT;
				// Data lines are written with a leading space. load trims it away again.
				case TYPE_DATA: return " " + strKey + SEPARATOR + escape(strData);
				case TYPE_UNKNOWN: return strKey;
				case TYPE_PLACEHOLDER: return strKey + SEPARATOR + escape(strData);
			}
			// Only reached for an Entry whose type was never set (-1).
			return "????";
		}

		private String escape(String s) {
			if (s == null) return s;
			s = HelperFilter.replaceMore(s, "\n", "\\n");
			s = HelperFilter.replaceMore(s, "\r", "\\r");
			return HelperFilter.replaceMore(s, "\t", "\\t");
		}
	}

	/**
	 * creates an empty and not yet usable inimanager
	 * you must definetly use one of the constructors for
	 * loading an inifile
	 */
	private IniManager() {
		this(null, false);
	}

	/**
	 * creates a inimanager with a given inifile
	 * if necessary the inifile will be loaded immediatly
	 * @param strFile
	 */
	public IniManager(String strFile) {
		this(strFile, false);
	}

	/**
	 * creates a inimanager with a given inifile
	 * if necessary the inifile will be loaded immediatly
	 * @param strFile
	 * @param blnFromJAR
	 */
	public IniManager(String strFile, boolean blnFromJAR) {
		strIniFile = strFile;
		this.blnFromJAR = blnFromJAR;
		// Loading happens at construction. A missing file leaves an empty, usable manager.
		load();
	}

	/**
	 * drops a key completely from section (inherited contents are not touched)
	 */
	public void dropKeys(String strSection, String strKey) {
		setPropertiesString(strSection, strKey, new String[0]);
	}

	/**
	 * drops all keys from section
	 * master is not touched
	 * after this, the section disappears
	 * @param strSection
	 */
	public void dropSection(String strSection) {
		boolean blnInSection = false;
		if (strSection.length() == 0) blnInSection = true;
		for (int i = 0; i < vecData.size(); i++) {
			Entry e = ((Entry) vecData.elementAt(i));
			if (e.intType == TYPE_SECTION) {
				if (blnInSection) return;
				// Only the first block with this name is removed, because the loop returns at the
				// next header. With the empty section name, the lines before the first header are
				// removed.
				blnInSection = e.strKey.equalsIgnoreCase(strSection);
			}
			if (blnInSection) {
				vecData.removeElementAt(i);
				// Step back so the entry that moved into slot i is not skipped.
				i--;
			}
		}
	}

	/**
	 * returns the name of the loaded inifile
	 * if no filename is set, this method will return null
	 * @return
	 */
	public String getFileName() {
		return strIniFile;
	}

	/**
	 * returns all keys of a section
	 * NOTE: this method can be slow because of linear searches in a vector!
	 * @param strSection
	 * @param blnInherit
	 * @return
	 */
	public Enumeration getKeys(String strSection, boolean blnInherit) {
		Vector vecKeys = new Vector();

		boolean blnInSection = false;
		if (strSection.length() == 0) blnInSection = true;
		for (int i = 0; i < vecData.size(); i++) {
			Entry e = ((Entry) vecData.elementAt(i));
			if (e.intType == TYPE_SECTION) {
				// Like dropSection, this reads only the first block with this name.
				if (blnInSection) break;
				blnInSection = e.strKey.equalsIgnoreCase(strSection);
			} else if (e.intType == TYPE_DATA) {
				// Duplicate keys, such as multivalue entries, are listed once. Own keys come
				// first, then keys found only in the master.
				if (blnInSection && vecKeys.indexOf(e.strKey) == -1)
					vecKeys.addElement(e.strKey);
			}
		}

		if (blnInherit && iniMaster != null) {
			Enumeration e = iniMaster.getKeys(strSection, blnInherit);
			while (e.hasMoreElements()) {
				String str = (String) e.nextElement();
				if (vecKeys.indexOf(str) == -1)
					vecKeys.addElement(str);
			}
		}

		return (vecKeys.elements());
	}

	/**
	 * returns the "super inifile"
	 * the properties of the section of the "super inifile" will be used
	 * if the same properties doesn't exist in the current inifile
	 * @return
	 */
	public IniManager getMaster() {
		return (iniMaster);
	}

	/**
	 * returns all strings which are associated to this key
	 * (empty string array, if this key doesn't exist)
	 * multivalue properties are supported
	 * @param strSection
	 * @param strKey
	 * @return
	 */
	public String[] getPropertiesString(String strSection, String strKey) {
		return (getPropertiesString(
				strSection,
				strKey,
				new String[0]
		));
	}

	/**
	 * gibt die im Keyword enthaltenen Einträge zurück
	 */
	public String[] getPropertiesString(
			String strSection,
			String strKey,
			String[] strDefaults
	) {
		// Match finden
		VectorInt vecIdx = match(strSection, strKey);
		// Datenbereich erzeugen
		String[] strValues = new String[vecIdx.size()];
		// Daten in Datenbereich kopieren
		for (int i = 0; i < vecIdx.size(); i++) {
			Entry e = ((Entry) vecData.elementAt(vecIdx.elementAt(i)));

			// platzhalter checken
			String strData = e.strData;

			// Only the first $...$ pair is resolved, and the lookup is lowercased to match how
			// load stores placeholders. With "$HOME$=/srv", "$home$/x" becomes "/srv/x". Unknown
			// placeholders are left as written. Only this file's placeholders apply, not the
			// master's.
			int pp1 = strData.indexOf(PLACEHOLDER_CHAR);
			int pp2 = strData.indexOf(PLACEHOLDER_CHAR, pp1 + 1);
			if ((pp1 != -1) && (pp2 != -1)) {
				String strPlaceholder = strData.substring(pp1, pp2 + 1).toLowerCase();
				String tmp = (String) hshPlaceholders.get(strPlaceholder);
				if (tmp != null) {
					strData =
							strData.substring(0, pp1) +
									tmp +
									strData.substring(pp2 + 1);
				}
			}

			strValues[i] = strData;
		}
		// The master is asked only when this file has no value at all for the key. Values are
		// never merged across files.
		if ((strValues.length == 0) && (iniMaster != null)) {
			strValues = iniMaster.getPropertiesString(
					strSection,
					strKey,
					new String[0]
			);
		}
		if (strValues.length == 0) {
			strValues = strDefaults;
		}
		// und zurückgeben
		return (strValues);
	}

	/**
	 * liest einen Eintrag aus dem Keyword als boolsche Variable
	 * In diesem Fall wird der Eintrag durch "1" = true, "0" = false repräsentiert.
	 * Der Standardwert ist false.
	 */
	public boolean getPropertyBoolean(String strSection, String strKey) {
		return (getPropertyBoolean(strSection, strKey, false));
	}

	/**
	 * bestimmt einen Defaultwert, falls der vorgesehene Wert nicht
	 * existiert
	 */
	public boolean getPropertyBoolean(
			String strSection,
			String strKey,
			boolean blnDefault
	) {
		// Only the exact string "1" is true. "true" or "yes" read as false.
		return (getPropertyString(
				strSection,
				strKey,
				blnDefault ? "1" : "0"
		).equals("1"));
	}

	/**
	 * liest den Wert eines Keywords und parst diesen als Gleitkommawert.
	 * Standardwert ist 0.
	 */
	public double getPropertyDouble(String strSection, String strKey) {
		return (getPropertyDouble(strSection, strKey, 0));
	}

	/**
	 * bestimmt einen Defaultwert, falls der vorgesehene Wert nicht
	 * existiert
	 */
	public double getPropertyDouble(
			String strSection,
			String strKey,
			double dblDefault
	) {
		try {
			return (Double.valueOf(getPropertyString(
					strSection,
					strKey,
					String.valueOf(dblDefault)
			)).doubleValue());
		} catch (NumberFormatException e) {
			// NumberFormatException is wrapped so the message names the section and key.
			throw new RuntimeException("Cannot parse value '" +
					"[" + strSection + "] " + strKey + "'");
		}
	}

	/**
	 * nimmt ein Mehrfach-Werte-Keyword entgegen und
	 * parst alles als double ein
	 */
	public double[] getPropertyDoubleAsArray(
			String strSection,
			String strKey
	) {
		return (getPropertyDoubleAsArray(
				strSection,
				strKey,
				new double[0]
		));
	}

	public double[] getPropertyDoubleAsArray(
			String strSection,
			String strKey,
			double[] dblDefaults
	) {
		String[] strDefaults = new String[dblDefaults.length];
		for (int i = 0; i < dblDefaults.length; i++) {
			strDefaults[i] = String.valueOf(dblDefaults[i]);
		}

		String[] s = getPropertyStringAsArray(strSection, strKey, strDefaults);
		double[] x = new double[s.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = Double.valueOf(s[i]).doubleValue();
		}
		return (x);
	}

	/**
	 * liest den Wert eines Keywords und parst diesen als Integerwert.
	 * Standardwert ist 0.
	 */
	public int getPropertyInt(String strSection, String strKey) {
		return (getPropertyInt(strSection, strKey, 0));
	}

	/**
	 * bestimmt einen Defaultwert, falls der vorgesehene Wert nicht
	 * existiert
	 */
	public int getPropertyInt(
			String strSection,
			String strKey,
			int intDefault
	) {
		// Parsed as long, then narrowed. Values outside the int range wrap without an error, so
		// 4294967297 becomes 1.
		return ((int) getPropertyLong(strSection, strKey, intDefault));
	}

	/**
	 * nimmt ein Mehrfach-Werte-Keyword entgegen und
	 * parst alles als int ein
	 */
	public int[] getPropertyIntAsArray(
			String strSection,
			String strKey
	) {
		return (getPropertyIntAsArray(strSection, strKey, new int[0]));
	}

	public int[] getPropertyIntAsArray(
			String strSection,
			String strKey,
			int[] intDefaults
	) {
		String[] strDefaults = new String[intDefaults.length];
		for (int i = 0; i < intDefaults.length; i++) {
			strDefaults[i] = String.valueOf(intDefaults[i]);
		}

		String[] s = getPropertyStringAsArray(strSection, strKey, strDefaults);
		int[] x = new int[s.length];
		for (int i = 0; i < x.length; i++) {
			// A bad element throws NumberFormatException directly. It is not wrapped like in the
			// scalar getters.
			x[i] = Integer.valueOf(s[i]).intValue();
		}
		return (x);
	}

	/**
	 * liest den Wert eines Keywords und parst diesen als Integerwert.
	 * Standardwert ist 0.
	 */
	public long getPropertyLong(String strSection, String strKey) {
		return (getPropertyLong(strSection, strKey, 0));
	}

	/**
	 * bestimmt einen Defaultwert, falls der vorgesehene Wert nicht
	 * existiert
	 */
	public long getPropertyLong(
			String strSection,
			String strKey,
			long lngDefault
	) {
		try {
			return (Long.parseLong(getPropertyString(
					strSection,
					strKey,
					String.valueOf(lngDefault)
			)));
		} catch (NumberFormatException e) {
			throw new RuntimeException("Cannot parse value '" +
					"[" + strSection + "] " + strKey + "'");
		}
	}

	/**
	 * nimmt ein Mehrfach-Werte-Keyword entgegen und
	 * parst alles als long ein
	 */
	public long[] getPropertyLongAsArray(
			String strSection,
			String strKey
	) {
		return (getPropertyLongAsArray(strSection, strKey, new long[0]));
	}

	public long[] getPropertyLongAsArray(
			String strSection,
			String strKey,
			long[] lngDefaults
	) {
		String[] strDefaults = new String[lngDefaults.length];
		for (int i = 0; i < lngDefaults.length; i++) {
			strDefaults[i] = String.valueOf(lngDefaults[i]);
		}

		String[] s = getPropertyStringAsArray(strSection, strKey, strDefaults);
		long[] x = new long[s.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = Long.valueOf(s[i]).longValue();
		}
		return (x);
	}

	/**
	 * liest den ersten Eintrag eines Schlüssels aus.
	 * Ist kein Eintrag vorhanden, wird ein leerer String zurückgegeben
	 */
	public String getPropertyString(String strSection, String strKey) {
		return (getPropertyString(strSection, strKey, ""));
	}

	/**
	 * bestimmt einen Defaultwert, falls der vorgesehene Wert nicht
	 * existiert
	 */
	public String getPropertyString(
			String strSection,
			String strKey,
			String strDefault
	) {
		String[] s = getPropertiesString(
				strSection,
				strKey,
				new String[]{strDefault}
		);
		// s cannot be empty here because the one-element default array is used when nothing
		// matches. A null strDefault is returned as null.
		if (s == null) return ("");
		return (s[0]);
	}

	/**
	 * nimmt einen String entgegen, der mit ',' voneinander trennbare Elemente
	 * enthält und gibt diese als String-Array zurück.
	 */
	public String[] getPropertyStringAsArray(
			String strSection,
			String strKey
	) {
		return (getPropertyStringAsArray(
				strSection,
				strKey,
				new String[]{""}
		));
	}

	public String[] getPropertyStringAsArray(
			String strSection,
			String strKey,
			String[] strDefaults
	) {
		// String vom INI-File holen
		// Sind Daten vorhanden, gib die Daten entsprechend zurück

		String s = getPropertyString(strSection, strKey);
		// A value found in the master counts as present. An empty stored value falls through to
		// the defaults just like a missing one.
		if ((s != null) && (s.length() != 0)) return (toArray(s));

		// Sind keine Daten vorhanden, werden die Defaults rausgegeben
		if ((strDefaults != null) && (strDefaults.length > 0)) {
			// Reading with defaults writes them back into this section, joined by commas
			// ({"a","b"} becomes "a,b"). The change is in memory only until save is called.
			String x = "";
			for (int i = 0; i < strDefaults.length; i++)
				x += strDefaults[i] + ",";
			x = x.substring(0, x.length() - 1);
			setPropertyString(strSection, strKey, x);
			return (strDefaults);
		}

		// Wenn alles nicht klappt, nimm die Defaults
		return (strDefaults);
	}

	/**
	 * liefert eine Enumeration aller Sections
	 * @param blnInherit
	 * @return
	 */
	public Enumeration getSections(boolean blnInherit) {
		Vector vecSections = new Vector();

		for (int i = 0; i < vecData.size(); i++) {
			Entry e = ((Entry) vecData.elementAt(i));
			// The duplicate check is case-sensitive, although lookups ignore case. "[A]" and "[a]"
			// are therefore both listed.
			if (e.intType == TYPE_SECTION && vecSections.indexOf(e.strKey) == -1) {
				vecSections.addElement(e.strKey);
			}
		}

		if (blnInherit && iniMaster != null) {
			Enumeration e = iniMaster.getSections(blnInherit);
			while (e.hasMoreElements()) {
				String str = (String) e.nextElement();
				if (vecSections.indexOf(str) == -1)
					vecSections.addElement(str);
			}
		}

		return (vecSections.elements());
	}

	/**
	 * returns bolean information if inifile has been loaded
	 * @return
	 */
	public boolean hasLoaded() {
		return (blnHasLoaded);
	}

	/**
	 * überprüft, ob die Datei auf der Festplatte verändert wurde.
	 * existiert die Datei nicht (mehr), gilt sie als nicht modifiziert.
	 *
	 * stimmt der Zeitstempel mit dem beim Laden überein, liegt keine
	 * Änderung vor, ansonsten wird die Prüfsumme gecheckt
	 */
	public boolean isModified() {
		// aus ner JAR geladene Dateien werden nicht auf Änderung überwacht
		// die werden sich ja grundsätzlich nicht ändern
		if (hasLoaded() == false) return (false);
		// Resources loaded through the class loader are never checked for changes.
		if (blnFromJAR) return (false);

		long lngCSum1 = 0;
		long lngCSum2 = 0;

		File flFile = new File(strIniFile);

		// A file deleted after loading is reported as unmodified.
		if (flFile.exists() == false) return (false);
		// lngCheckSum3 holds the file timestamp taken at load. The stored sums are not updated
		// here, so while the timestamp differs every call re-reads the file.
		if (lngCheckSum3 == flFile.lastModified()) return (false);

		BufferedReader
				br = null;
		try {
			br = new BufferedReader(new FileReader(flFile));

			String strBuffer = null;
			while ((strBuffer = br.readLine()) != null) {
				strBuffer = strBuffer.trim();
				// leerzeilen
				if (strBuffer.length() == 0) continue;
				// kommentarzeilen
				if (COMMENTCHARS.indexOf(strBuffer.charAt(0)) != -1) continue;
				// alles, was bis hierhin nicht gecheckt wurde
				lngCSum1 = (lngCSum1 + strBuffer.hashCode()) & 32767;
				// This must filter and combine lines exactly as load does, or unchanged files
				// would report as modified.
				lngCSum2 = lngCSum2 ^ strBuffer.hashCode();
			} // while
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			HelperIO.close(br);
		}

		if ((lngCSum1 == lngCheckSum1) && (lngCSum2 == lngCheckSum2)) return (false);

		return (true);
	}

	/**
	 * läd das inifile
	 */
	private void load() {

		// variablen leeren
		vecData.removeAllElements();
		hshPlaceholders.clear();

		blnHasLoaded = false;
		lngCheckSum1 = 0;
		lngCheckSum2 = 0;
		lngCheckSum3 = 0;

		InputStream is = null;

		if (blnFromJAR == false) {
			File flFile = new File(strIniFile);
			// A missing file leaves the manager empty instead of failing. Reads then return only
			// master values or defaults.
			if (flFile.exists() == false) return;
			lngCheckSum3 = flFile.lastModified();
			try {
				is = new FileInputStream(flFile);
			} catch (IOException e) {
				is = null;
			}
		} else {
			is = getClass().getResourceAsStream(HelperPath.buildRessourcePath(strIniFile));
		}
		if (is == null) return;

		BufferedReader
				br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String strBuffer = null;
			while ((strBuffer = br.readLine()) != null) {
				strBuffer = strBuffer.trim();

				Entry e = new Entry();

				// leerzeilen
				if (strBuffer.length() == 0) {
					e.intType = TYPE_EMTPY;
					vecData.addElement(e);
					continue;
				}

				// kommentarzeilen
				if (COMMENTCHARS.indexOf(strBuffer.charAt(0)) != -1) {
					e.intType = TYPE_COMMENT;
					e.strKey = strBuffer;
					vecData.addElement(e);
					continue;
				}

				// alles, was bis hierhin nicht gecheckt wurde
				lngCheckSum1 = (lngCheckSum1 + strBuffer.hashCode()) & 32767;
				lngCheckSum2 = lngCheckSum2 ^ strBuffer.hashCode();

				// erkenne section
				if (strBuffer.startsWith(SECTIONMARKER_LEFT) &&
						strBuffer.endsWith(SECTIONMARKER_RIGHT)) {
					e.intType = TYPE_SECTION;
					e.strKey = strBuffer.substring(1, strBuffer.length() - 1);
					vecData.addElement(e);
					continue;
				}

				// The split is at the first "=", so values may themselves contain "=". The key and
				// the value are trimmed separately.
				if (strBuffer.indexOf(SEPARATOR) != -1) {
					String strKey = strBuffer.substring(0, strBuffer.indexOf(SEPARATOR)).trim();
					String strDat = strBuffer.substring(strBuffer.indexOf(SEPARATOR) + 1).trim();
					// escaping-magie
					strDat = HelperFilter.replaceMore(strDat, "\\n", "\n");
					strDat = HelperFilter.replaceMore(strDat, "\\r", "\r");
					strDat = HelperFilter.replaceMore(strDat, "\\t", "\t");

					// platzhalter?
					if (strKey.startsWith(PLACEHOLDER_CHAR) && strKey.endsWith(PLACEHOLDER_CHAR)) {
						e.intType = TYPE_PLACEHOLDER;
						hshPlaceholders.put(strKey.toLowerCase(), strDat);
					} else {
						// dann ist es ja wohl ein datenwert
						e.intType = TYPE_DATA;
					}

					// im internen array ablegen
					e.strKey = strKey;
					e.strData = strDat;

					vecData.addElement(e);
					continue;
				}

				// was hier wohl für'n noname ist?
				e.intType = TYPE_UNKNOWN;
				e.strKey = strBuffer;
				vecData.addElement(e);
			} // while
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			HelperIO.close(br);
		}
		// An empty file counts as not loaded, the same as a missing one.
		blnHasLoaded = vecData.size() > 0;
	}

	/**
	 * testfunktion zum ausprobieren
	 * @param args
	 */
	public static void main(String[] args) {
		// aktuelles verzeichnis ausgeben
		File fl = new File("");
		System.out.println(fl.getAbsolutePath());

		IniManager im = new IniManager("../P_Welvora_Httpd/welvora.ini");

		String[] s = im.getPropertiesString("servlets", "servlet_config");
		for (int i = 0; i < s.length; i++) System.out.println(s[i]);

		System.out.println(im.getPropertiesString("", "key1"));
		System.out.println(im.getPropertyString("", "key2"));
		System.out.println(im.getPropertyString("", "key3"));
		System.out.println(im.getPropertyString("", "key4"));
	}

	/**
	 * sucht alle passenden zeileinträge in der datenmenge
	 */
	private VectorInt match(String strSection, String strKey) {
		VectorInt vecMatches = new VectorInt();

		boolean blnInSection = false;
		if (strSection.length() == 0) blnInSection = true;
		for (int i = 0; i < vecData.size(); i++) {
			Entry e = ((Entry) vecData.elementAt(i));
			// einen neuen abschnitt gefunden?
			if (e.intType == TYPE_SECTION) {
				// Unlike getKeys and dropSection, this keeps scanning after the section ends. A
				// section name that appears twice in the file contributes matches from both
				// blocks.
				blnInSection = e.strKey.equalsIgnoreCase(strSection);
			} else if (e.intType == TYPE_DATA) {
				if (blnInSection && e.strKey.equalsIgnoreCase(strKey))
					vecMatches.addElement(i);
			}
		}
		return (vecMatches);
	}

	public void save() {
		// Resources loaded through the class loader cannot be written back, so save does nothing
		// for them.
		if (blnFromJAR) return;

		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(new File(strIniFile)));
			for (int i = 0; i < vecData.size(); i++) {
				Entry e = ((Entry) vecData.elementAt(i));
				pw.println(e.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			HelperIO.close(pw);
		}
	}

	/**
	 * returns boolean information about the existance of a Specific Section
	 *
	 * if second parameter is true and the section ist not found and there
	 * is a masterfile, the master will be asked
	 *
	 * @param strSection
	 * @param blnInherit
	 * @return
	 */
	public boolean sectionExists(String strSection, boolean blnInherit) {
		// The empty section, the lines before the first header, always exists.
		if (strSection.length() == 0) return (true);

		for (int i = 0; i < vecData.size(); i++) {
			Entry e = ((Entry) vecData.elementAt(i));
			if (e.intType == TYPE_SECTION && e.strKey.equalsIgnoreCase(strSection)) return (true);
		}
		if (blnInherit && iniMaster != null) {
			if (iniMaster.sectionExists(strSection, blnInherit)) return (true);
		}
		return (false);
	}

	/**
	 * setzt das IniMaster-File
	 */
	public void setMaster(IniManager iniMaster) {
		this.iniMaster = iniMaster;
	}

	/**
	 * setzt den Wert eines Schlüssels.
	 * Falls Werte vorhanden waren, wird die Anzahl der Einträge ggf. reduziert
	 */
	public void setPropertiesString(
			String strSection,
			String strKey,
			String[] strData
	) {
		// Match finden
		VectorInt vecIdx = match(strSection, strKey);
		// Sind Einträge vorhanden, töte sie
		if (vecIdx.size() != 0) {
			// Subtract i because each removal shifts the later entries down by one. Matches at 5,
			// 7 and 9 are removed at 5, then 6, then 7. This relies on match returning indices in
			// ascending order.
			for (int i = 0; i < vecIdx.size(); i++)
				vecData.removeElementAt(vecIdx.elementAt(i) - i);

			// und jetzt wieder neu erzeugen
			int intBasePtr = vecIdx.elementAt(0);
			for (int i = 0; i < strData.length; i++) {
				Entry e = new Entry();
				e.intType = TYPE_DATA;
				e.strKey = strKey;
				e.strData = strData[i];

				vecData.insertElementAt(e, intBasePtr + i);
			}
		} else {
			// ansonsten neu erzeugen

			// section suchen
			int intSectionPtr = -1;
			for (int i = 0; i < vecData.size(); i++) {
				Entry e = ((Entry) vecData.elementAt(i));
				if (e.intType == TYPE_SECTION &&
						e.strKey.equalsIgnoreCase(strSection)) {
					// Keys are inserted directly after the header, so a new key becomes the first
					// entry of an existing section.
					intSectionPtr = i + 1;
					break;
				}
			} // for
			// section nicht gefunden? dann am ende anlegen
			if (intSectionPtr == -1) {
				if (strSection.length() != 0) {
					Entry e = new Entry();
					e.intType = TYPE_SECTION;
					e.strKey = strSection;
					vecData.addElement(e);
				}
				// The empty section means the lines before the first header, so new keys go to the
				// very top. A newly created section is appended as a header with its keys after
				// it.
				intSectionPtr = (strSection.length() == 0) ? 0 : vecData.size();
			}

			for (int i = 0; i < strData.length; i++) {
				Entry e = new Entry();
				e.intType = TYPE_DATA;
				e.strKey = strKey;
				e.strData = strData[i];
				vecData.insertElementAt(e, intSectionPtr + i);
			} // for
		}
	}

	public void setPropertyBoolean(String strSection, String strKey, boolean blnData) {
		setPropertyString(strSection, strKey, blnData ? "1" : "0");
	}

	public void setPropertyDouble(String strSection, String strKey, double dblData) {
		setPropertyString(strSection, strKey, String.valueOf(dblData));
	}

	public void setPropertyInt(String strSection, String strKey, int intData) {
		setPropertyString(strSection, strKey, String.valueOf(intData));
	}

	public void setPropertyLong(String strSection, String strKey, long lngData) {
		setPropertyString(strSection, strKey, String.valueOf(lngData));
	}

	/**
	 * ändern von einstellungen
	 */
	public void setPropertyString(String strSection, String strKey, String strData) {
		setPropertiesString(strSection, strKey, new String[]{strData});
	}

	/**
	 * wandelt einen String in ein String-Array
	 * mit den Kommaseparierten Elementen um
	 */
	public static final String[] toArray(String s) {
		// StringTokenizer drops empty fields, so "a,,b" yields two elements. Each element is
		// trimmed.
		StringTokenizer strt = new StringTokenizer(s, ",");
		String[] x = new String[strt.countTokens()];
		for (int i = 0; i < x.length; i++) {
			x[i] = strt.nextToken().trim();
		}
		return (x);
	}

	/**
	 * returns the filename of inifile
	 * @return
	 */
	public String toString() {
		return (getFileName());
	}
}
