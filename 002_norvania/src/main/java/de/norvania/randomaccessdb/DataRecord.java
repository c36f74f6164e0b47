package de.norvania.randomaccessdb;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

/**
* Record with data for a database.<BR>
* The data buffer is setup to have same length as the page in a database.<BR>
*/
public class DataRecord extends SearchRecord {

// ------------------------- db file pos data record into internal variable
  /**
  * Free data record
  */
  protected final static byte REC_FREE =               70; //'F'
  /**
  * Data record with data
  */
  protected final static byte REC_BUSY =               66; //'B'

  /*************************** constructor *****************************/
// ------------------------- constructor
  /**
  * Constructor for DataRecord
  * 
  * @param  ddf databasedefinition for this record
  */
  public DataRecord (DatabaseDefinition ddf) {
    // One page byte is kept for the REC_FREE/REC_BUSY flag, so a pagesize of 128 gives a 127-byte
    // data buffer.
    super(ddf);
    // allocate buffer according to pagesize
    buffer       = new byte [ddf.getPagesize()-1];  // -1 because of FREE/BUSY flag
  }
  /**
  * creates a copy of this DataRecord:<BR>
  * Database definition is same (i.e. same object)
  *
  * @return copy of this data record
  */
  public DataRecord cloneRecord () {
  // The new record shares the same DatabaseDefinition object, so column definitions are common to
  // both. Only the buffer is copied, byte by byte, replacing the one the constructor allocated.
  DataRecord dr=new DataRecord(ddf);
    dr.buffer = new byte [buffer.length];
    for (int i=0; i < buffer.length; i++)
      dr.buffer[i]=buffer[i];
    return dr;
  }

  /******************************** equals, clear *************************/
// ------------------------- equals
  /**
  * Compares all fields which are marked as type KEY
  * 
  * @param objSearch  SearchRecord which holds values to search for; only key fields of the SearchRecord are compared.
  * @return true, if found
  */
  public boolean equals(Object objSearch) {
    // either: see if same type
    if (! (objSearch instanceof SearchRecord) )
      return false;

    // Fields are walked in the search record's definition and matched here by name, not by
    // position. A key name that is missing from this definition makes getFieldByName throw a
    // RuntimeException.
    SearchRecord sr = (SearchRecord)objSearch;

    // see, if buffer are the same
    if (sr.ddf.getPagesize() != this.ddf.getPagesize())
      return false;

    boolean blnResult = true;
    Enumeration e = sr.ddf.fieldEnumerator();
    while (e.hasMoreElements()) {
        Field fldSearch=(Field)e.nextElement();
        Field fldData =ddf.getFieldByName(fldSearch.strName);
        // compare only key fields
        if (! fldSearch.blnKeyField)
          continue;
        // if different type in search record, return false immediately
        if (fldSearch.bytType != fldData.bytType) {
          // A type difference on a key field ends the comparison with false.
          blnResult = false;
          break;
        }
        // f.ex String fields could be compared using only a wildcard at the end of string
        switch (fldSearch.bytType) {
          // Only key fields reach this switch. BLOB key fields have no case here, so they never
          // make the result false.
          case TYPE_BYTE   : blnResult &= this.getByte  (fldData )==sr.getByte  (fldSearch);
                          break;
          case TYPE_CHAR   : blnResult &= this.getChar  (fldData )==sr.getChar  (fldSearch);
                          break;
          // DATE and DOUBLE are compared as their raw 8 stored bytes. So 0.0 and -0.0 differ, and
          // two identical NaN bit patterns match.
          case TYPE_DATE   : blnResult &= this.getLong  (fldData )==sr.getLong  (fldSearch);
                          break;
          case TYPE_DOUBLE : blnResult &= this.getLong  (fldData)==sr.getLong  (fldSearch);
                          break;
          // FLOAT is compared as its raw 4 stored bytes, with the same bitwise rules as DOUBLE.
          case TYPE_FLOAT  : blnResult &= this.getInt   (fldData)==sr.getInt   (fldSearch);
                          break;
          case TYPE_INT    : blnResult &= this.getInt   (fldData)==sr.getInt   (fldSearch);
                          break;
          case TYPE_LONG   : blnResult &= this.getLong  (fldData)==sr.getLong  (fldSearch);
                          break;
          case TYPE_STRING : // for strings: search string may end with "*" for a wildcard at the end
                          String strSearch = sr.getString(fldSearch);
                          String strData   = this.getString(fldData);
                          // Only the first "*" counts, and anything after it is ignored. Search
                          // "AB*" matches "AB" and "ABC" but not "A". Search "*" matches any
                          // value.
                          int intPos = strSearch.indexOf("*");
                          if (intPos == -1) { // equals
                            blnResult &= strSearch.equals(strData);
                          } else { // promising
                            // Data shorter than the prefix cannot match. Without this check,
                            // substring would throw.
                            if (strData.length() < intPos) {
                              blnResult = false;
                            } else {
                              strSearch = strSearch.substring(0,intPos);
                              strData   = strData.  substring(0,intPos);
                              blnResult &= strSearch.equals(strData);
                            }
                          }
                        break;
        }
        // Stops at the first key field that does not match.
        if (blnResult==false)
          break;
    }
    // A search record with no key fields matches every record.
    return blnResult;
  }

  /******************************* get ************************************/
// ------------------------- getBlob(int)
  /**
  * Getter for BLOBs: returns stream for reading the file. 
  * Caution: be sure to close it as soon, as possible!!
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return stream to read
  */
  public InputStream getBlob(int intIdx) throws FileNotFoundException {
    // The index starts at 1. sanitycheck throws if the field is not a BLOB. The stream is null
    // when the field holds no UID, and FileNotFoundException is thrown when the UID's file is
    // missing.
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_BLOB);
    return getBlob(fld);
  }
// ------------------------- getBlob(String)
  /**
  * Getter for BLOBs: returns stream for reading the file. 
  * Caution: be sure to close it as soon, as possible!!
  * 
  * @param  strName name of data field
  * @return stream to read
  */
  public InputStream getBlob(String strName) throws FileNotFoundException {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_BLOB);
    return getBlob(fld);
  }

// ------------------------- getBlobFileName(int)
  /**
  * Getter for BLOBs field: the filename of the blob, without any path info.
  * Useful for telling a browser to load the object
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return name of file where blob is stored (pure filename, without any path info); NULL, if field holds no blob (=same as 'blob is NULL')
  */
  public String getBlobFileName(int intIdx) throws FileNotFoundException {
    // Returns null when the field holds no UID. The file itself is not checked.
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_BLOB);
    return getBlobFileName(fld);
  }

// ------------------------- getBlobFileName(String)
  /**
  * Getter for BLOBs field: the filename of the blob, without any path info.
  * Useful for telling a browser to load the object
  * 
  * @param  strName name of data field
  * @return name of file where blob is stored (pure filename, without any path info); NULL, if field holds no blob (=same as 'blob is NULL')
  */
  public String getBlobFileName(String strName) throws FileNotFoundException {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_BLOB);
    return getBlobFileName(fld);
  }

// ------------------------- getBlobLength(int)
  /**
  * Getter for BLOB length: see what the blob field here contains.<BR>
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return length in bytes, 0 if this field contains no blob (or field content is "NULL")
  */
  public long getBlobLength(int intIdx) throws FileNotFoundException {
    // Returns 0 both for an empty field and, via File.length, for a UID whose file does not exist.
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_BLOB);
    return getBlobLength(fld);
  }

// ------------------------- getBlobLength(String)
  /**
  * Getter for BLOB length: see what the blob field here contains.<BR>
  * 
  * @param  strName name of data field
  * @return length in bytes, 0 if this field contains no blob (or field content is "NULL")
  */
  public long getBlobLength(String strName) throws FileNotFoundException {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_BLOB);
    return getBlobLength(fld);
  }

// ------------------------- getByte(int)
  /**
  * Getter for TYPE_BYTE
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value
  */
  public byte getByte(int intIdx) {
    // The typed getters all look the field up (1-based index or case-insensitive name) and throw a
    // RuntimeException on an unknown field or a wrong type before reading the buffer.
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_BYTE);
    return getByte(fld);
  }
// ------------------------- getByte(String)
  /**
  * Getter for TYPE_BYTE
  * 
  * @param  strName name of data field
  * @return value
  */
  public byte getByte(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_BYTE);
    return getByte(fld);
  }

// ------------------------- getChar(int)
  /**
  * Getter for TYPE_CHAR
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value
  */
  public char getChar(int intIdx) {
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_CHAR);
    return getChar(fld);
  }

// ------------------------- getChar(String)
  /**
  * Getter for TYPE_CHAR
  * 
  * @param  strName name of data field
  * @return value
  */
  public char getChar(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_CHAR);
    return getChar(fld);
  }

// ------------------------- getDate(int)
  /**
  * Getter for TYPE_DATE
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value
  */
  public Date getDate(int intIdx) {
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_DATE);
    return getDate(fld);
  }
// ------------------------- getDate(String)
  /**
  * Getter for TYPE_DATE
  * 
  * @param  strName name of data field
  * @return value
  */
  public Date getDate(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_DATE);
    return getDate(fld);
  }

// ------------------------- getDouble(int)
  /**
  * Getter for TYPE_DOUBLE
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value
  */
  public double getDouble(int intIdx) {
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_DOUBLE);
    return getDouble(fld);
  }

// ------------------------- getDouble(String)
  /**
  * Getter for TYPE_DOUBLE
  * 
  * @param  strName name of data field
  * @return value
  */
  public double getDouble(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_DOUBLE);
    return getDouble(fld);
  }

// ------------------------- getFloat(int)
  /**
  * Getter for TYPE_FLOAT
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value
  */
  public float getFloat(int intIdx) {
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_FLOAT);
    return getFloat(fld);
  }
// ------------------------- getFloat(String)
  /**
  * Getter for TYPE_FLOAT
  * 
  * @param  strName name of data field
  * @return value
  */
  public float getFloat(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_FLOAT);
    return getFloat(fld);
  }

// ------------------------- getInt(int)
  /**
  * Getter for TYPE_INT
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value
  */
  public int getInt(int intIdx) {
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_INT);
    return getInt(fld);
  }
// ------------------------- getInt(String)
  /**
  * Getter for TYPE_INT
  * 
  * @param  strName name of data field
  * @return value
  */
  public int getInt(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_INT);
    return getInt(fld);
  }

// ------------------------- getLong(int)
  /**
  * Getter for TYPE_LONG
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value
  */
  public long getLong(int intIdx) {
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_LONG);
    return getLong(fld);
  }
// ------------------------- getLong(String)
  /**
  * Getter for TYPE_LONG
  * 
  * @param  strName name of data field
  * @return value
  */
  public long getLong(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_LONG);
    return getLong(fld);
  }

// ------------------------- getString(int)
  /**
  * Getter for TYPE_STRING
  * 
  * @param  intIdx index starting with 1 for 1st data field
  * @return value (up to the first zero byte)
  */
  public String getString(int intIdx) {
    // Reads up to the first zero byte or the full field length, decoded with the definition's
    // charset.
    Field fld = ddf.getFieldByIdx(intIdx);
    sanitycheck(fld, FieldTypes.TYPE_STRING);
    return getString(fld);
  }
// ------------------------- getString(String)
  /**
  * Getter for TYPE_STRING
  * 
  * @param  strName name of data field
  * @return value (up to the first zero byte)
  */
  public String getString(String strName) {
    Field fld = ddf.getFieldByName(strName);
    sanitycheck(fld, FieldTypes.TYPE_STRING);
    return getString(fld);
  }
}
