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

/**
 * IniManager loads a INI-File or parses a READ-ONLY INI embedded in a JAR.
 * The saving to disk functionality is available only for INI-Files in secondary storage units.
 */
public class IniManager {
    /** INI-File group marker, left side */
	private static final String SECTIONMARKER_LEFT = "[";
	/** INI-File group marker, right side */
	private static final String SECTIONMARKER_RIGHT = "]";
	/** INI-File comment chars (UNIX comments use '#' and Windows INI's use ';') */
	private static final String COMMENTCHARS = "#;!";
	/** INI-File key/data seperation string */
	private static final String SEPARATOR = "=";

	/** Entry type: Empty line */
	final static int TYPE_EMTPY = 0;
	/** Entry type: Comment line */
    final static int TYPE_COMMENT = 1;
    /** Entry type: Group line */
    final static int TYPE_SECTION = 2;
    /** Entry type: Data line */
    final static int TYPE_DATA = 3;
    /** Entry type: Unknown Entry type parsed from INI-File */
    final static int TYPE_UNKNOWN = 4;
    /** Entry type: Placeholder (declaration of a placeholder) */
    final static int TYPE_PLACEHOLDER = 5;

    /** INI-File placeholder marker */
    private static final String PLACEHOLDER_CHAR = "$";

    /** Hashtable with all placeholder statements */
    private Hashtable hshPlaceholders = new Hashtable();
    /** Reference to master sysmbolsystem */
    private IniManager iniMaster = null;

    /** Filename of the INI-File (can be inexistent if saving functionality is not used) */
	private String strIniFile = null;
	/** The stream is a INI embedded from a JAR package */
	private boolean blnEmbeddedMode = false;
    /** Internal data structure holding one or more Entry-instances */
	private Vector vecData = new Vector();
    /** Internal status flag: INI has correctly loaded */
	private boolean blnHasLoaded = false;
	/** Checksum of the last loaded INI (only non-comment lines) */
	private long lngCheckSum1 = 0L;
	/** Checksum of the last loaded INI (only non-comment lines) */
	private long lngCheckSum2 = 0L;
    /** This is a supplementary variable for faster modification-checking (millis since last modification) , will not be considered when checking for changes*/
    private long lngCheckSum3 = 0L;

	/**
	 * One parsed line of the file. Every line gets an Entry, including blanks, comments and
	 * unparsable lines, so save() writes the file back in its original order. strKey holds the
	 * section name, the key, or the whole raw line, depending on intType.
	 */
	class Entry implements Serializable {
		int intType = -1;
		String strKey = null;
		String strData = null;
		public String toString() {
			switch(intType) {
				case TYPE_EMTPY: return ""; // Empty line
				case TYPE_COMMENT: return strKey; // Comment line
				case TYPE_SECTION: return new StringBuffer(SECTIONMARKER_LEFT).append(strKey).append(SECTIONMARKER_RIGHT).toString(); // Group line
				// The leading space is written on save and removed again by trim() on load, so a
				// data line still reads back as the same key and value.
				case TYPE_DATA: return new StringBuffer(" ").append(strKey).append(SEPARATOR).append(strData).toString(); // Data line
				case TYPE_PLACEHOLDER: return new StringBuffer(String.valueOf(strKey)).append(SEPARATOR).append(strData).toString(); // Placeholder line
				case TYPE_UNKNOWN: return strKey; // Raw line in INI-File
				// Reached only for an Entry whose intType was never set (-1).
				default: return "????";
			}
		}
	}

	/**
	 * Instanciates a new IniManager that represents a temporary INI in RAM
	 */
	private IniManager() {
		this(null, false);
	}

	/**
	 * Instanciates a new IniManager that represents a physical INI file usually in a file system
	 * @param strFile Physical INI file
	 */
	public IniManager(String strFile) {
		this(strFile, false);
	}

	/**
	 * Instanciates a new IniManager that represents a physical INI file usually in a file system
	 * or an embedded INI in a JAR package or elsewhere in the classpath
	 * @param strFile Physical INI file or embedded stream file
	 * @param blnEmbed Embedded INI file or physical INI file
	 */
	public IniManager(String strFile, boolean blnEmbed) {
		strIniFile = strFile;
		blnEmbeddedMode = blnEmbed;
		// Loading happens right away. A missing file leaves the data empty and hasLoaded() false,
		// but setters and save() still work, so the file can be created from scratch.
		load();
	}

	/**
	 * Drops all keys in the given section. Can be only sections and keys which where
	 * loaded from the master or which were added with <code>setXXX()</code> but not with <code>save()</code>
	 * @param strSection Section-Name.
	 * @param strKey Name of the keys.
	 */
	public void dropKeys(String strSection, String strKey) {
		// An empty array removes every matching data line and inserts nothing in its place.
		setPropertiesString(strSection, strKey, new String[]{});
	}

	/**
	 * Drops all keys for the given section. Can be only sections and keys which where
	 * loaded from the master or which were added with <code>setXXX()</code> but not with <code>save()</code>
	 * @param strSection Section-Name.
	 */
	public void dropSection(String strSection) {
		boolean blnInSection = false;
		// The empty name stands for the lines before the first section header, so only those lines
		// are removed.
		if (strSection.length() == 0) blnInSection = true;
		for (int i=0; i<vecData.size(); i++) {
			Entry e = (Entry)vecData.elementAt(i);
			if (e.intType == TYPE_SECTION) {
				// Stops at the header after the matched section, so only the first block with that
				// name is removed.
				if (blnInSection) return;
				blnInSection = e.strKey.equalsIgnoreCase(strSection);
			}
			if (blnInSection) {
				vecData.removeElementAt(i);
				// Stepping back keeps the loop on the element that moved into the removed slot.
				i--;
			}
		}
		return;
	}

	/**
	 * Returns the INI-file filename
	 * @return INI file filename
	 */
	public String getFileName() {
		return strIniFile;
	}

	/**
	 * Returns the keys for the given section.<br>
	 * Can be only keys which where
	 * loaded from the master or which were added with <code>setXXX()</code> but not with <code>save()</code>
	 * @param strSection Section-Name.
	 * @param blnInherit Searches recursively.
	 * @return Enumeration of keys (Type: <code>String</code>) which are parsed from the source.
	 */
	public Enumeration getKeys(String strSection, boolean blnInherit) {
		Vector vecKeys = new Vector();
		boolean blnInSection = false;
		// With an empty name, only keys before the first header are collected.
		if (strSection.length() == 0) blnInSection = true;
		for (int i=0; i<vecData.size(); i++) {
			Entry e = (Entry)vecData.elementAt(i);
			if (e.intType == TYPE_SECTION) {
				// Only the first block with a matching name is read. A repeated section header
				// later in the file is not consulted.
				if (blnInSection) break;
				blnInSection = e.strKey.equalsIgnoreCase(strSection);
			} else if (e.intType == TYPE_DATA) {
				if (blnInSection) {
					// Duplicate keys are reported once, compared case-sensitively, even though
					// lookups ignore case.
					if (vecKeys.indexOf(e.strKey) == -1) vecKeys.addElement(e.strKey);
				}
			}
		}
		// Master keys are merged whenever a master is set, appended after this file's own keys.
		if (iniMaster != null) {
			Enumeration e = iniMaster.getKeys(strSection, blnInherit);
			while (e.hasMoreElements()) {
				String str = (String)e.nextElement();
				if (vecKeys.indexOf(str) == -1) vecKeys.addElement(str);
			}
		}
		return vecKeys.elements();
	}

	/**
	 * Returns all keys for the given section as StringArray. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * Can be only sections and keys which where
	 * loaded from the master or which were added with <code>setXXX()</code> but not with <code>save()</code>
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return List of data items (as String)
	 */
	public String[] getPropertiesString(String strSection, String strKey) {
		return getPropertiesString(strSection, strKey, new String[]{});
	}

	/**
	 * Returns all keys for the given section as StringArray. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * Can be only sections and keys which where
	 * loaded from the master or which were added with <code>setXXX()</code> but not with <code>save()</code>
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param strDefaults Default values if key not present
	 * @return List of data items (as String)
	 */
	public String[] getPropertiesString(String strSection, String strKey, String[] strDefaults) {
		// Matches every data line with this key in every block of the section, in file order.
		VectorInt vecIdx = match(strSection, strKey);
		String[] strValues = new String[vecIdx.size()];
		for (int i=0; i<vecIdx.size(); i++) {
			Entry e = (Entry)vecData.elementAt(vecIdx.elementAt(i));
			String strData = e.strData;
			// Translate all placeholders to real data
			int pp1 = strData.indexOf(PLACEHOLDER_CHAR);
			// Only the first pair of '$' markers is substituted. For example, "$ROOT$=/opt" plus
			// "path=$root$/x" gives "/opt/x". The name is looked up lowercased with its markers,
			// and an unknown name is left in the text.
			int pp2 = strData.indexOf(PLACEHOLDER_CHAR, pp1+1);
			if ((pp1 != -1) && (pp2 != -1)) {
				String strPlaceholder = strData.substring(pp1, pp2+1).toLowerCase();
				// Placeholders are global to this file, not to a section, and a later declaration
				// of the same name replaces an earlier one.
				String tmp = (String)hshPlaceholders.get(strPlaceholder);
				if (tmp != null) {
					strData = new StringBuffer(strData.substring(0, pp1)).append(tmp).append(strData.substring(pp2+1)).toString();
				}
			}
			strValues[i] = strData;
		}
		// The master is asked only when this file has no match, so local values fully shadow the
		// master's values instead of being merged with them.
		if ((strValues.length == 0) && (iniMaster != null)) {
			strValues = iniMaster.getPropertiesString(strSection, strKey, new String[]{});
		}
		// The defaults array itself is returned, not a copy.
		if (strValues.length == 0) strValues = strDefaults;
		return strValues;
	}

	/**
	 * Returns unshifted (absolute) value from INI
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return True or False/Found or Not found.
	 */
	public boolean getPropertyBoolean(String strSection, String strKey) {
		return getPropertyBoolean(strSection, strKey, false);
	}

	/**
	 * Returns unshifted (absolute) value from INI
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param blnDefault Default value.
	 * @return True or False/Found or Not found.
	 */
	public boolean getPropertyBoolean(String strSection, String strKey, boolean blnDefault) {
		// Only the exact string "1" reads as true. "true" or "yes" read as false.
		return getPropertyString(strSection, strKey, blnDefault ? "1" : "0").equals("1");
	}

	/**
	 * Returns unshifted (absolute) value from INI
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return Double Value
	 */
	public double getPropertyDouble(String strSection, String strKey) {
		return getPropertyDouble(strSection, strKey, 0.);
	}

	/**
	 * Returns unshifted (absolute) value from INI
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param dblDefault Default value.
	 * @return Double Value
	 */
	public double getPropertyDouble(String strSection, String strKey, double dblDefault) {
		try {
			return Double.valueOf(getPropertyString(strSection, strKey, String.valueOf(dblDefault))).doubleValue();
		} catch (NumberFormatException e) {
			// The parse error is rethrown unchecked, with "[section] key" in the message.
			throw new RuntimeException(new StringBuffer("Cannot parse value '").append(SECTIONMARKER_LEFT).append(strSection).append(SECTIONMARKER_RIGHT).append(" ").append(strKey).append("'").toString());
		}
	}

	/**
	 * Returns all keys for the given section as Array. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return List of data items (as Double)
	 */
	public double[] getPropertyDoubleAsArray(String strSection, String strKey) {
		return getPropertyDoubleAsArray(strSection, strKey, new double[0]);
	}

	/**
	 * Returns all keys for the given section as Array. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param dblDefaults Default value array
	 * @return List of data items (as Double)
	 */
	public double[] getPropertyDoubleAsArray(String strSection, String strKey, double[] dblDefaults) {
		String[] strDefaults = new String[dblDefaults.length];
		// Defaults go through strings because a missing key writes them back into the INI. They
		// are then returned as given.
		for (int i=0; i<dblDefaults.length; i++) strDefaults[i] = String.valueOf(dblDefaults[i]);
		String[] s = getPropertyStringAsArray(strSection, strKey, strDefaults);
		double[] x = new double[s.length];
		for (int i=0; i<x.length; i++) {
			// A non-numeric element throws NumberFormatException directly, unlike the single-value
			// getters.
			x[i] = Double.valueOf(s[i]).doubleValue();
		}
		return x;
	}

	/**
	 * Returns unshifted (absolute) value from INI
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return Int Value
	 */
	public int getPropertyInt(String strSection, String strKey) {
		return getPropertyInt(strSection, strKey, 0);
	}

	/**
	 * Returns unshifted (absolute) value from INI
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param intDefault Default value.
	 * @return Int Value
	 */
	public int getPropertyInt(String strSection, String strKey, int intDefault) {
		// Parsed as a long and then narrowed, which keeps the low 32 bits. For example, 4294967297
		// becomes 1.
		return (int)getPropertyLong(strSection, strKey, intDefault);
	}

	/**
	 * Returns all keys for the given section as Array. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return List of data items (as Integer)
	 */
	public int[] getPropertyIntAsArray(String strSection, String strKey) {
		return getPropertyIntAsArray(strSection, strKey, new int[0]);
	}

	/**
	 * Returns all keys for the given section as Array. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param intDefaults Default value array
	 * @return List of data items (as Integer)
	 */
	public int[] getPropertyIntAsArray(String strSection, String strKey, int[] intDefaults) {
		String[] strDefaults = new String[intDefaults.length];
		for (int i=0; i<intDefaults.length; i++) strDefaults[i] = String.valueOf(intDefaults[i]);
		String[] s = getPropertyStringAsArray(strSection, strKey, strDefaults);
		int[] x = new int[s.length];
		for (int i=0; i<x.length; i++) {
			x[i] = Integer.valueOf(s[i]).intValue();
		}
		return x;
	}

	/**
	 * Returns unshifted (absolute) value from INI. Returns the first item if there are more basing keys.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return Long Value
	 */
	public long getPropertyLong(String strSection, String strKey) {
		return getPropertyLong(strSection, strKey, 0L);
	}

	/**
	 * Returns unshifted (absolute) value from INI. Returns the first item if there are more basing keys.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param lngDefault Default value.
	 * @return Long Value
	 */
	public long getPropertyLong(String strSection, String strKey, long lngDefault) {
		try {
			return Long.parseLong(getPropertyString(strSection, strKey, String.valueOf(lngDefault)));
		} catch (NumberFormatException e) {
			throw new RuntimeException(new StringBuffer("Cannot parse value '").append(SECTIONMARKER_LEFT).append(strSection).append(SECTIONMARKER_RIGHT).append(" ").append(strKey).append("'").toString());
		}
	}

	/**
	 * Returns all keys for the given section as Array. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return List of data items (as Long)
	 */
	public long[] getPropertyLongAsArray(String strSection, String strKey) {
		return getPropertyLongAsArray(strSection, strKey, new long[0]);
	}

	/**
	 * Returns all keys for the given section as Array. Keys are loaded in
	 * exact input order (and reverse order from slave to master).<br>
	 * If a Key is declared multiple times, both keys are returned in input order.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param lngDefaults Default value array
	 * @return List of data items (as Long)
	 */
	public long[] getPropertyLongAsArray(String strSection, String strKey, long[] lngDefaults) {
		String[] strDefaults = new String[lngDefaults.length];
		for (int i=0; i<lngDefaults.length; i++) strDefaults[i] = String.valueOf(lngDefaults[i]);
		String[] s = getPropertyStringAsArray(strSection, strKey, strDefaults);
		long[] x = new long[s.length];
		for (int i=0; i<x.length; i++) {
			x[i] = Long.valueOf(s[i]).longValue();
		}
		return x;
	}

	/**
	 * Returns unshifted (absolute) value from INI. Returns the first item if there are more basing keys.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return String Value
	 */
	public String getPropertyString(String strSection, String strKey) {
		return getPropertyString(strSection, strKey, "");
	}

	/**
	 * Returns unshifted (absolute) value from INI. Returns the first item if there are more basing keys.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param strDefault Default value.
	 * @return String Value
	 */
	public String getPropertyString(String strSection, String strKey, String strDefault) {
		String[] s = getPropertiesString(strSection, strKey, new String[]{strDefault});
		// s is never empty here, because a one-element default array is passed.
		return (s == null) ? "" : s[0];
	}

	/**
	 * Returns unshifted (absolute) value from INI. Returns all items if there are more basing keys.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @return String Array Value
	 */
	public String[] getPropertyStringAsArray(String strSection, String strKey) {
		return getPropertyStringAsArray(strSection, strKey, new String[]{""});
	}

	/**
	 * Returns unshifted (absolute) value from INI. Returns all items if there are more basing keys.
	 * @param strSection Section-Name.
	 * @param strKey Key name to search for.
	 * @param strDefaults Array of missing-values (cannot be null).
	 * @return String Array Value
	 */
	public String[] getPropertyStringAsArray(String strSection, String strKey, String[] strDefaults) {
		// Only the first value of the key is read. Multiple values must be comma-separated on one
		// line.
		String s = getPropertyString(strSection, strKey);
		if ((s == null) || (s.length() == 0)) {
			if ((strDefaults != null) && (strDefaults.length > 0)) {
				String xx = "";
				for (int i=0; i<strDefaults.length; i++) {
					xx = new StringBuffer(xx).append(strDefaults[i]).append(",").toString();
				}
				// Drops the trailing comma. For example, {1,2} becomes "1,2".
				xx = xx.substring(0, xx.length()-1);
				// A read with defaults stores those defaults in memory, so a later save() writes
				// them to the file.
				setPropertyString(strSection, strKey, xx);
				return strDefaults;
			} else {
				return strDefaults;
			}
		} else {
			StringTokenizer strt = new StringTokenizer(s, ",");
			String[] x = new String[strt.countTokens()];
			for (int i=0; i<x.length; i++) {
				// StringTokenizer skips empty fields, so "a,,b" yields two items. Each item is
				// trimmed.
				x[i] = strt.nextToken().trim();
			}
			return x;
		}
	}

	/**
	 * Returns the section names.<br>
	 * Can be only sections not in comments.
	 * @param blnInherit Searches recursively.
	 * @return Enumeration of section names (<code>String</code>).
	 */
	public Enumeration getSections(boolean blnInherit) {
		Vector vecSections = new Vector();
		for (int i=0; i<vecData.size(); i++) {
			Entry e = (Entry)vecData.elementAt(i);
			if (e.intType == TYPE_SECTION) {
				if (vecSections.indexOf(e.strKey) == -1) vecSections.addElement(e.strKey);
			}
		}
		// Master sections follow this file's own sections, without duplicates.
		if (blnInherit && iniMaster != null) {
			Enumeration e = iniMaster.getSections(blnInherit);
			while (e.hasMoreElements()) {
				String str = (String)e.nextElement();
				if (vecSections.indexOf(str) == -1) vecSections.addElement(str);
			}
		}
		return vecSections.elements();
	}

	/**
	 * Returns the state whether the INI has loaded correctly
	 * @return The state whether the INI has loaded correctly
	 */
	public boolean hasLoaded() {
		return blnHasLoaded;
	}

	/**
	 * Has the loaded file been modified since it was loaded?
	 * @return True or False
	 */
	public boolean isModified() {
		// First test the easy things
		if (!hasLoaded()) return false;
		// Resources loaded from the classpath are never reported as modified.
		if (blnEmbeddedMode) return false;
		long lngCSum1 = 0L; // CheckSum1
		long lngCSum2 = 0L; // CheckSum2
		// Prüfe ob Datei existiert
		File flFile = new File(strIniFile);
		// A file deleted since loading counts as unmodified.
		if (!flFile.exists()) return false;

		// Ok, now hard testing - Does the File last modify estate equal the state during last loading
		// Pre check
		if (lngCheckSum3 == flFile.lastModified()) return false;
		// Pre check OK - Lade Datei ein

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(flFile));

			String strBuffer = null;
			while ((strBuffer = br.readLine()) != null) {
			    strBuffer = strBuffer.trim();
			    if (strBuffer.length() == 0) continue;
			    // This filtering and the sums below must stay identical to load(), or every check
			    // would report a change.
			    if (COMMENTCHARS.indexOf(strBuffer.charAt(0)) != -1) continue;
				// Computes (sum + hash) & 0x7FFF, since + binds tighter than &. The result stays
				// within 0..32767. For example, sum 32760 plus hash 10 gives 32770, which becomes
				// 2.
				lngCSum1 = lngCSum1 + strBuffer.hashCode() & 0x7FFFL;
				lngCSum2 ^= strBuffer.hashCode();
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			HelperIO.close(br);
		}

		// Vergleich Checksummen
		if (lngCSum1 != lngCheckSum1) return true;
		if (lngCSum2 != lngCheckSum2) return true;

		return false;
	}

	/**
	 * Loads the INI-File or Stream.
	 */
	private void load() {
		// All state is cleared first, so a failed reload leaves an empty, unloaded INI rather than
		// stale data.
		vecData.removeAllElements();
		hshPlaceholders.clear();
		blnHasLoaded = false;
		lngCheckSum1 = 0L;
		lngCheckSum2 = 0L;
		lngCheckSum3 = 0L;
		InputStream is = null;
		if (!blnEmbeddedMode) {
			File flFile = new File(strIniFile);
			if (!flFile.exists()) return;
			// Taken before reading. A write between this call and the read is caught by the
			// checksums in isModified().
			lngCheckSum3 = flFile.lastModified(); // Unsynced time between compute checksums and this value
			try {
				is = new FileInputStream(flFile);
			} catch (IOException e) {
				is = null;
			}
		} else {
			is = getClass().getResourceAsStream(new StringBuffer("/").append(strIniFile).toString());
		}
		// Also reached when the file cannot be opened. hasLoaded() then stays false.
		if (is == null) return;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));

			String strBuffer = null;
			while ((strBuffer = br.readLine()) != null) {
			    strBuffer = strBuffer.trim();
			    Entry e = new Entry();
			    if (strBuffer.length() == 0) {
			    	e.intType = TYPE_EMTPY;
			    	vecData.addElement(e);
			    	continue;
			    }
			    // A comment needs the marker as its first non-blank character. "key=1 ;x" keeps
			    // ";x" as part of the value.
			    if (COMMENTCHARS.indexOf(strBuffer.charAt(0)) != -1) {
			    	e.intType = TYPE_COMMENT;
			    	e.strKey = strBuffer;
			    	vecData.addElement(e);
			    	continue;
			    }

				// Blank and comment lines are excluded, so editing them does not count as a
				// modification.
				lngCheckSum1 = lngCheckSum1 + strBuffer.hashCode() & 0x7FFFL;
				lngCheckSum2 ^= strBuffer.hashCode();

				if (strBuffer.startsWith(SECTIONMARKER_LEFT) && strBuffer.endsWith(SECTIONMARKER_RIGHT)) {
					e.intType = TYPE_SECTION;
					e.strKey = strBuffer.substring(1, strBuffer.length()-1);
					vecData.addElement(e);
			    	continue;
			    }

			    if (strBuffer.indexOf(SEPARATOR) != -1) {
			    	// Split at the first '=', so the value may contain further '=' characters. The
			    	// key and value are both trimmed.
			    	String strKey = strBuffer.substring(0, strBuffer.indexOf(SEPARATOR)).trim();
			    	String strDat = strBuffer.substring(strBuffer.indexOf(SEPARATOR)+1).trim(); // Allow all but not spaces as data
			    	if (strKey.startsWith(PLACEHOLDER_CHAR) && strKey.endsWith(PLACEHOLDER_CHAR)) {
			    		e.intType = TYPE_PLACEHOLDER;
			    		// Stored lowercased for case-insensitive lookup. The Entry keeps the
			    		// original spelling for save().
			    		hshPlaceholders.put(strKey.toLowerCase(), strDat);
			    	} else {
			    		e.intType = TYPE_DATA;
			    	}
			    	e.strKey = strKey;
			    	e.strData = strDat;
			    	vecData.addElement(e);
			    	continue;
			    }

			    // Kept raw so save() writes the line back unchanged.
			    e.intType = TYPE_UNKNOWN; // Sonstiges / Corruption
			    e.strKey = strBuffer;
			    vecData.addElement(e);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			HelperIO.close(br);
		}

        // An existing but empty file counts as not loaded.
        blnHasLoaded = vecData.size() > 0;
	}

	/**
	 * For testing purpose
	 * @param args Array of Strings from command line
	 */
	public static void main(String[] args) {
		IniManager im = new IniManager("c:\\test.ini");
		System.out.println(im.getPropertyString("", "key1"));
		System.out.println(im.getPropertyString("", "key2"));
		System.out.println(im.getPropertyString("", "key3"));
		System.out.println(im.getPropertyString("", "key4"));
		im.save();
	}

	private VectorInt match(String strSection, String strKey) {
		VectorInt vecMatches = new VectorInt();
		boolean blnInSection = false;
		// With an empty name, keys before the first header match. A later header sets the flag
		// again, so a section that appears twice is searched in both blocks.
		if (strSection.length() == 0) blnInSection = true;
		for (int i=0; i<vecData.size(); i++) {
			Entry e = (Entry)vecData.elementAt(i);
			if (e.intType == TYPE_SECTION) {
				// Section and key names are compared case-insensitively.
				blnInSection = e.strKey.equalsIgnoreCase(strSection);
			} else if (e.intType == TYPE_DATA) {
				if (blnInSection) {
					if (e.strKey.equalsIgnoreCase(strKey)) vecMatches.addElement(i);
				}
			}
		}
		return vecMatches;
	}

	/**
	 * Saves the INI-File.
	 */
	public void save() {
		// Resources from the classpath are never written.
		if (blnEmbeddedMode) return;
		PrintWriter pw = null;
		try {
			// The whole file is rewritten from memory. Values served by a master are not in
			// vecData and are not written.
			pw = new PrintWriter(new FileWriter(new File(strIniFile)));
			for (int i=0; i<vecData.size(); i++) {
				Entry e = (Entry)vecData.elementAt(i);
				pw.println(e.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			HelperIO.close(pw);
		}
	}

	/**
	 * Returns whether the given section name exists
	 * @param strSection Sectionname to search for
	 * @param blnInherit Searches recursively.
	 * @return True or False
	 */
	public boolean sectionExists(String strSection, boolean blnInherit) {
		// The empty name is the area before the first header and always exists.
		if (strSection.length() == 0) return true;
		for (int i=0; i<vecData.size(); i++) {
			Entry e = (Entry)vecData.elementAt(i);
			if (e.intType == TYPE_SECTION) {
				if (e.strKey.equalsIgnoreCase(strSection)) return true;
			}
		}
		if (blnInherit && iniMaster != null) {
			if (iniMaster.sectionExists(strSection, blnInherit)) return true;
		}
		return false;
	}

	/**
	 * This sets a new master IniManager with a template. Values which are parsed from
	 * this IniManager won't be saved in the INI-File. Recursion is supported.
	 * @param iniMaster Masterstructure
	 */
	public void setMaster(IniManager iniMaster) {
		this.iniMaster = iniMaster;
	}

	/**
	 * This sets a new key value in the INI. If the key call multiple times, previous keys will be overwritten.
	 * In these cases, the arraylist is only insertend the first time. If the key with the given section doesn't exist,
	 * the key if appended at the end of the section. If the section doesn't exist, the key is appended at the end of the file.
	 * @param strSection Section to write
	 * @param strKey Key to write
	 * @param strData Data to write
	 */
	public void setPropertiesString(String strSection, String strKey, String[] strData) {
		VectorInt vecIdx = match(strSection, strKey);
		if (vecIdx.size() != 0) {
			// Removing existing values
			for (int i=0; i<vecIdx.size(); i++) {
				// Indices are ascending, and each removal shifts later entries left by one. For
				// example, matches {3,7} remove 3 and then 6.
				vecData.removeElementAt(vecIdx.elementAt(i)-i);
			}
			// Reinsert new values
			int intBasePtr = vecIdx.elementAt(0);
			for (int i=0; i<strData.length; i++) {
		    	Entry e = new Entry();
	    		e.intType = TYPE_DATA;
	    		e.strKey = strKey;
	    		e.strData = strData[i];
	    		vecData.insertElementAt(e, intBasePtr+i);
			}
		} else {
			// Searching insertion point
			int intSectionPtr = -1;
			for (int i=0; i<vecData.size(); i++) {
				Entry e = (Entry)vecData.elementAt(i);
				if (e.intType == TYPE_SECTION) {
					if (e.strKey.equalsIgnoreCase(strSection)) {
						// New keys go directly after the section header, ahead of the existing
						// keys in that section.
						intSectionPtr = i+1;
						break;
					}
				}
			}
			// Create new section if neccessary
			if (intSectionPtr == -1) {
				if (strSection.length() != 0) {
					Entry e = new Entry();
					e.intType = TYPE_SECTION;
					e.strKey = strSection;
					vecData.addElement(e);
				}
				// A new named section is appended at the end of the file. Keys without a section
				// go to the top of the file.
				intSectionPtr = (strSection.length() != 0) ? vecData.size() : 0;
			}
			// Insert new values
			for (int i=0; i<strData.length; i++) {
		    	Entry e = new Entry();
	    		e.intType = TYPE_DATA;
	    		e.strKey = strKey;
	    		e.strData = strData[i];
	    		vecData.insertElementAt(e, intSectionPtr+i);
			}
		}
	}

	/**
	 * This sets a new key value in the INI. If the key call multiple times, previous keys will be overwritten.
	 * In these cases, the arraylist is only insertend the first time. If the key with the given section doesn't exist,
	 * the key if appended at the end of the section. If the section doesn't exist, the key is appended at the end of the file.
	 * @param strSection Section to write
	 * @param strKey Key to write
	 * @param blnData Data to write (converted from boolean to string)
	 */
	public void setPropertyBoolean(String strSection, String strKey, boolean blnData) {
		setPropertyString(strSection, strKey, blnData ? "1" : "0");
	}

	/**
	 * This sets a new key value in the INI. If the key call multiple times, previous keys will be overwritten.
	 * In these cases, the arraylist is only insertend the first time. If the key with the given section doesn't exist,
	 * the key if appended at the end of the section. If the section doesn't exist, the key is appended at the end of the file.
	 * @param strSection Section to write
	 * @param strKey Key to write
	 * @param dblData Data to write (converted from double to string)
	 */
	public void setPropertyDouble(String strSection, String strKey, double dblData) {
		setPropertyString(strSection, strKey, String.valueOf(dblData));
	}

	/**
	 * This sets a new key value in the INI. If the key call multiple times, previous keys will be overwritten.
	 * In these cases, the arraylist is only insertend the first time. If the key with the given section doesn't exist,
	 * the key if appended at the end of the section. If the section doesn't exist, the key is appended at the end of the file.
	 * @param strSection Section to write
	 * @param strKey Key to write
	 * @param intData Data to write (converted from int to string)
	 */
	public void setPropertyInt(String strSection, String strKey, int intData) {
		setPropertyString(strSection, strKey, String.valueOf(intData));
	}

	/**
	 * This sets a new key value in the INI. If the key call multiple times, previous keys will be overwritten.
	 * In these cases, the arraylist is only insertend the first time. If the key with the given section doesn't exist,
	 * the key if appended at the end of the section. If the section doesn't exist, the key is appended at the end of the file.
	 * @param strSection Section to write
	 * @param strKey Key to write
	 * @param lngData Data to write (converted from long to string)
	 */
	public void setPropertyLong(String strSection, String strKey, long lngData) {
		setPropertyString(strSection, strKey, String.valueOf(lngData));
	}

	/**
	 * This sets a new key value in the INI. If the key call multiple times, previous keys will be overwritten.
	 * In these cases, the arraylist is only insertend the first time. If the key with the given section doesn't exist,
	 * the key if appended at the end of the section. If the section doesn't exist, the key is appended at the end of the file.
	 * @param strSection Section to write
	 * @param strKey Key to write
	 * @param strData Data to write
	 */
	public void setPropertyString(String strSection, String strKey, String strData) {
		setPropertiesString(strSection, strKey, new String[]{strData});
	}
}
