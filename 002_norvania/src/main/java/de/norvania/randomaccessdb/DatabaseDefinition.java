package de.norvania.randomaccessdb;

import de.norvania.util.HelperPath;
import de.norvania.util.TimeFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* <LI><B>DatabaseDefinition</B>: defines format and type of database records (see child classes, i.e. {@link de.norvania.randomaccessdb.SearchRecord}). 
* Currently supported field types:
* * BLOB: a field containing a file in a seperate location. The database contains a key string only,
*   which points to the data.
* * BYTE: a signed 1 byte integer.
* * CHAR: a 2 byte unicode character.
* * DATE: 8 bytes containing a date/time as milliseconds since 00:00:00, 01.01.1970.
* * DOUBLE: 8 bytes containing a java.lang.Double.
* * FLOAT: 4 bytes containing a java.lang.Float.
* * INT: 4 byte integer (java 32-bit).
* * LONG: 8 byte integer (java 64-bit).
* * STRING: a string with a defined maximum length. The maximum overall length of a data record is the length of one database page.
* </LI>
*/
public class DatabaseDefinition implements FieldTypes {


// ------------------------- data for datafile
  private Vector   vecFields         =new Vector(10,1);  // all the fields
  /**
   * Keys are upper-cased column names. Values are 0-based positions in vecFields, while the public
   * index API is 1-based.
   */
  private Hashtable hshFields         =new Hashtable(50); // fieldname -> index in vecFields (starting with 0)
  private boolean blnHasKeyField    =false;             // is there a key field defined?
  /**
   * Next free byte offset. Columns are laid out back to back in the order the addColumn* methods
   * are called.
   */
  private int     intBytesAllocated =0;                 // how much bytes are used up
  /**
   * BLOB files are created in the directory of this file.
   */
  private File     flDatabase        =null;              // db file for rand access; used to locate BLOB files
  private int      intPageSize       ;                   // size of a database page; given by constructor
  private String strCharset        =null;              // charset for strings

  /******************************** special setup ***********************************/
// ------------------------- constructor
  /**
  * Sets up all data fields. <BR>
  * The sequence in which you call the addColumn* methods defines the physical sequence of data fields.<BR>
  * Charset is "iso-8859-1".
  *
  * @param    flDatabase database where to store these data
  * @param    intPageSize size of a database page (in bytes); you may pick an integer multiple of the needed bytes; BLOB and STRING is used for pagecalcs too.
  */
  public DatabaseDefinition(File flDatabase, int intPageSize) {
    // iso-8859-1 encodes one byte per character, so a STRING column of length n holds n
    // characters.
    this(flDatabase, intPageSize, "iso-8859-1");
  }
// ------------------------- constructor
  /**
  * Sets up all data fields. <BR>
  * The sequence in which you call the addColumn* methods defines the physical sequence of data fields.<BR>
  *
  * @param    flDatabase database where to store these data
  * @param    intPageSize size of a database page (in bytes); you may pick an integer multiple of the needed bytes
  * @param    strCharset charset for storing strings; falls back to "iso-8859-1" if not supported
  */
  public DatabaseDefinition(File flDatabase, int intPageSize, String strCharset) {
    // Page sizes below 65 are rejected.
    if (intPageSize < 65)
      throw new RuntimeException("Minumum pagesize is 64 bytes");
    // init data fields
    init();
    // init() has already run by now. An override therefore sees flDatabase, intPageSize and
    // strCharset still unset, and a subclass's own field initializers have not run yet either.
    this.flDatabase = flDatabase;
    this.intPageSize= intPageSize;
    this.strCharset = strCharset;
    // Encodes an empty string only to test whether the charset name is supported. On
    // UnsupportedEncodingException the default is used.
    try {
      "".getBytes(strCharset);
    } catch (UnsupportedEncodingException e) {
      this.strCharset="iso-8859-1";
    }
  }

// ------------------------- addColumn(byte, String, length)
  /**
  * Add a dataitem.<BR>
  * Takes parameters and sets flags, depending on the type of field you want to store.
  *
  * @param   bytType field type (one of TYPE_*)
  * @param   strColumnName name of the columnn; the name is case insensitive
  * @param   intLength number of bytes used by the field
  */
  private void addColumn(byte bytType, String strColumnName, int intLength) {
  // Names are upper-cased both here and in getFieldByName, so "Name" and "NAME" are the same
  // column and count as a duplicate.
  String  strName=strColumnName.toUpperCase();  // case insensitive name comparison
  Field   fld=null;

    // see for duplicates
    if (hshFields.containsKey(strName))
      throw new RuntimeException(new StringBuffer("Duplicate column name: ").append(strName).toString());

    fld=new Field();
    fld.bytType     = bytType;
    fld.strName     = strName;
    fld.intLength   = intLength;
    // intPosEnd is exclusive. After an INT column and then a LONG column, INT spans 0..4 and LONG
    // spans 4..12, with intBytesAllocated at 12. The total is not checked against the page size
    // here.
    fld.intPosStart = intBytesAllocated;
    intBytesAllocated+=intLength;
    fld.intPosEnd   = intBytesAllocated;
    vecFields.addElement(fld);
    // save index in hashtable (key is upper case name)
    hshFields.put(strName,new Integer(vecFields.size()-1));
  }

// ------------------------- addColumnBlob
  /**
  * Add column for a BLOB field.
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnBlob(String strColumnName) {
    // The column holds only the BLOB UID as a string. setString cuts a UID longer than 20 bytes.
    addColumn(TYPE_BLOB,strColumnName, 20);
  }

// ------------------------- addColumnByte
  /**
  * Add column for a BYTE field.
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnByte(String strColumnName) {
    addColumn(TYPE_BYTE,strColumnName, 20);
  }

// ------------------------- addColumnChar
  /**
  * Add column for a CHAR field.
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnChar(String strColumnName) {
    // A char is stored as two big-endian bytes.
    addColumn(TYPE_CHAR,strColumnName, 2);
  }

// ------------------------- addColumnDate
  /**
  * Add column for a DATE field.
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnDate(String strColumnName) {
    addColumn(TYPE_DATE,strColumnName, 8);
  }

// ------------------------- addColumnDouble
  /**
  * Add column for a DOUBLE field (same as long).
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnDouble(String strColumnName) {
    addColumn(TYPE_DOUBLE,strColumnName, 8);
  }

// ------------------------- addColumnFloat
  /**
  * Add column for a FLOAT field (same as int).
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnFloat(String strColumnName) {
    addColumn(TYPE_FLOAT,strColumnName, 4);
  }

// ------------------------- addColumnInt
  /**
  * Add column for a INT field (same as float).
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnInt(String strColumnName) {
    addColumn(TYPE_INT,strColumnName, 4);
  }

// ------------------------- addColumnLong
  /**
  * Add column for a LONG field (same as double).
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  */
  protected void addColumnLong(String strColumnName) {
    addColumn(TYPE_LONG,strColumnName, 8);
  }

// ------------------------- addColumnString
  /**
  * Add column for a STRING field.
  *
  * @param   strColumnName name of the columnn; the name is case insensitive
  * @param   intLength length of STRING field. Must not be longer than the database page.
  */
  protected void addColumnString(String strColumnName, int intLength) {
    addColumn(TYPE_STRING,strColumnName, intLength);
  }

// ------------------------- defineKeyColumn
  /**
  * Field is key for search
  *
  * @param   intIdx field index; you may be better the other defineKeyColumn(String)
  */
  public void defineKeyColumn(int intIdx) {
    // The index starts at 1. Key fields drive DataRecord.equals and sortString, in column order.
    defineKeyColumn(getFieldByIdx(intIdx));
  }

// ------------------------- defineKeyColumn
  /**
  * Field is key for search
  *
  * @param   fld field
  */
  private void defineKeyColumn(Field fld) {
    fld.blnKeyField=true;
    blnHasKeyField=true;
  }

// ------------------------- defineKeyColumn
  /**
  * Field is key for search
  *
  * @param   strName column name
  */
  public void defineKeyColumn(String strName) {
    defineKeyColumn(getFieldByName(strName));
  }

// ------------------------- equals
  /**
  * Compares database definitions. They are regarded as equal, if the number of database fields AND the field 
  * type for all key fields are the same.<BR>
  * <B>Warning</B>: field names are not regarded. Take care, when implementing sort methods using the position of the fields!
  *
  * @param   obj definition to compare with
  * @return TRUE, if regarded as equal
  */
  public boolean equals(Object obj) {
    // Only the positions flagged as key in this definition are compared, so a.equals(b) and
    // b.equals(a) can differ.
    if (!(obj instanceof DatabaseDefinition))
       return false;
       
    DatabaseDefinition that=(DatabaseDefinition)obj;
   
    // number of fields?
    if (this.vecFields.size() != that.vecFields.size())
      return false;
      
    // for same fieldtypes on every key
    for (int i=0; i < this.vecFields.size(); i++) {
      Field fldThis = (Field)this.vecFields.elementAt(i);
      Field fldThat = (Field)that.vecFields.elementAt(i);
      if (! fldThis.blnKeyField)
        continue;
      if (fldThis.bytType != fldThat.bytType)
        return false;
    }
    
    return true;
  }

// ------------------------- fieldEnumerator
  /**
  * Enumerator to walk through all fields of this definition
  *
  * @return Enumerator, as if returned from a java.util class
  */
  Enumeration fieldEnumerator() {
    // Yields fields in physical order, which is the order of the addColumn* calls.
    return vecFields.elements();
  }

// ------------------------- getBlobFile
  /**
  * Find the name of the file, which contains the BLOB data; returns File Object.
  * Make sure, the file exists before using it!!
  *
  * @param   strUID UID for the blobdata (therefore same, as from the database)
  * @return   file from {@link #getBlobFileName}; NULL, if strUID.len() == 0
  */
  File getBlobFile(String strUID) {
    // first, see, where the database file is
    String strDBPath=HelperPath.splitPath_getPath(flDatabase.getPath());
    // assemble name of file
    String strFile = getBlobFileName(strUID);
    // An empty UID means the field holds no BLOB, so no File is built.
    if (strFile==null)
      return null;
   return new File (strDBPath,getBlobFileName(strUID));
  }
// ------------------------- getBlobFileName
  /**
  * Find the name of the file, which contains the BLOB data.  
  * Make sure, the file exists before using it!!
  *
  * @param   strUID UID for the blobdata (therefore same, as from the database)
  * @return   filename (pure filename, without path); NULL, if strUID.len() == 0
  */
  String getBlobFileName(String strUID) {
    // UID "X" gives "X.blob".
    if (strUID.length()==0) 
      return null;
    else
      return new StringBuffer(strUID).append(".blob").toString();
  }

// ------------------------- getBlobUID
  /**
  * Generate a unique identifier for BLOB files.
  * Used to store UID in the database; the UID is the intercept point between database and BLOB-file.
  *
  * @return UID as string
  */
  String getBlobUID() {
    return TimeFactory.createUID();
  }

// ------------------------- getCharset
  /**
  * Get name of charset for string data.
  *
  * @return charset name
  */
  String getCharset() {
    return strCharset;
  }
  
// ------------------------- getDatabaseFile
  /**
  * Concrete file locaton of database.
  *
  * @return file with complete path etc
  */
  File getDatabaseFile() {
    return flDatabase;
  }
  
// ------------------------- getFieldByIdx
  /**
  * get Field by requested index
  * (Index are handled outside 0 being no index)
  *
  * @param   intIdx Index 1..Fieldcount
  * @return   returns field
  */
  Field getFieldByIdx (int intIdx) {
    // Index 0 is reserved for "no index", so the valid range is 1 to the field count.
    if (intIdx < 1 || intIdx > vecFields.size())
      throw new RuntimeException(new StringBuffer("Fieldindex out of range: '").append(intIdx     ).append("'").toString());
    return (Field)vecFields.elementAt(intIdx-1);
  }
// ------------------------- getFieldByName
  /**
  * gets field data by field name
  *
  * @param   strName name of field
  * @return   returns searchfield
  */
  Field getFieldByName (String strName) {
    // The lookup is case-insensitive. An unknown name throws instead of returning null.
    Integer intFieldPos = (Integer)hshFields.get(strName.toUpperCase());
    if (intFieldPos == null)
      throw new RuntimeException(new StringBuffer("Unknown Field: '").append(strName).append("'").toString());
     else
      return (Field)vecFields.elementAt(intFieldPos.intValue());
  }

// ------------------------- getPagesize
  /**
  * Amount of data for a page in a databasefile.
  * 
  * @return number of bytes in a single db page; guaranteed to be greater than 64.
  */
  int getPagesize() {
    return intPageSize;
  }


// ------------------------- init for constructor
  /**
  * Setup fields etc.<BR>
  * Override this method in a derived databasedefinition to add the columns with the addColumn*-methods.
  */
  public void init() {
    // Runs from the constructor. Subclasses add their columns here.
    ;
  }

// ------------------------- toString
  /**
  * Dumps the field definitions; useful when debugging
  *
  * @return  names and types of all fields
  */
  public String toString() {
   StringBuffer   strb = new StringBuffer();
   Field   fld;

    for (int i=0; i < vecFields.size(); i++) {
      fld=(Field)vecFields.elementAt(i);
      strb.append("Name: ");
      strb.append(fld.strName);
      strb.append(", Type: ");
      strb.append(Field.type2string(fld.bytType));
      strb.append("; ");
     }
   
   return strb.toString();
  }
}
