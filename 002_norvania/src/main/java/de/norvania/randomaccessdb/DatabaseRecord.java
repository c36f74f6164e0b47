package de.norvania.randomaccessdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;

/**
* Holds all the common access methods for {@link de.norvania.randomaccessdb.DataRecord} and
* the {@link de.norvania.randomaccessdb.databaseaccess} classes.
*/
public abstract class DatabaseRecord implements FieldTypes {

  /**
  * definition of all database fields
  */
  protected DatabaseDefinition ddf=null;
  /**
  * keep data in main memory while working with it
  */
  protected byte[] buffer=null;


  /********************************** constructor ******************************/
// ------------------------- constructor
  /**
  * constructor for this record; takes fields from ddf.
  * 
  * @param  ddf field definition for this database
  */
  public DatabaseRecord (DatabaseDefinition ddf) {
    // buffer stays null until a subclass allocates it, and sanitycheck throws until then.
    this.ddf = ddf;
  }

  /********************************* clear ********************************/
// ------------------------- clear
  /**
  * Zero-fills whole buffer
  */
  public void clear() {
    // After clearing, strings and BLOB UIDs read as empty and numbers read as 0.
    for(int i=0;i<buffer.length;i++)
      buffer[i] = 0;
  }

  /******************************* get ************************************/
// ------------------------- getBlob
  /**
  * Getter for BLOBs: returns stream for reading the file. 
  * Caution: be sure to close it as soon, as possible!!
  * 
  * @param  fld field to read
  * @return stream to read
  */
  protected InputStream getBlob(Field fld) throws FileNotFoundException {
    // An empty UID gives null. A UID whose file is missing throws FileNotFoundException. The
    // caller owns and must close the stream.
    String strBlobName = this.getString(fld);
    File flBlob = ddf.getBlobFile(strBlobName);
    if (flBlob==null)
      return null;
    else
      return new FileInputStream(flBlob);
  }
// ------------------------- getBlobFileName
  /**
  * Getter for BLOBs field: the filename of the blob, without any path info.
  * Useful for telling a browser to load the object
  * 
  * @param  fld field to get file name from
  * @return name of file where blob is stored (pure filename, without any path info)
  */
  protected String getBlobFileName(Field fld) throws FileNotFoundException {
    String strUID = this.getString(fld);
    return ddf.getBlobFileName(strUID);
  }

// ------------------------- getBlobLength
  /**
  * Getter for BLOB length: see what the blob field here contains.<BR>
  * 
  * @param   fld field to get length from
  * @return length in bytes, 0 if this field contains no blob (or field content is "NULL")
  */
  protected long getBlobLength(Field fld) throws FileNotFoundException {
    String strBlobName = this.getString(fld);
    File flBlob = ddf.getBlobFile(strBlobName);
    if (flBlob==null)
      return 0;
    else
      return flBlob.length();
  }

// ------------------------- getByte
  /**
  * Getter for BYTE
  * 
  * @param  fld field to get content from
  * @return value
  */
  protected byte getByte(Field fld) {
    // The protected accessors do no bounds or type checks. Public callers run sanitycheck first.
    return (buffer[fld.intPosStart]);
  }

// ------------------------- getChar
  /**
  * Getter for CHAR
  * 
  * @param  fld field to get content from
  * @return value
  */
  protected char getChar(Field fld) {
  // Big-endian: 'A' (0x0041) is stored as 00 41.
  int   i   = fld.intPosStart;
  char  res = 0;
    res += (buffer[i++] & 0xff) << 8;
    res += (buffer[i++] & 0xff) << 0;
    return res;
  }

// ------------------------- getDate
  /**
  * Getter for DATE
  * 
  * @param  fld field to get content from
  * @return value
  */
  protected Date getDate(Field fld) {
    return new Date(getLong(fld));
  }

// ------------------------- getDouble
  /**
  * Getter for DOUBLE
  * 
  * @param  fld field to get content from
  * @return value
  */
  protected double getDouble(Field fld) {
    double dResult=Double.longBitsToDouble(getLong(fld));
    return dResult;
  }

// ------------------------- getFloat
  /**
  * Getter for FLOAT
  * 
  * @param  fld field to get content from
  * @return value
  */
  protected float getFloat(Field fld) {
    float dResult=Float.intBitsToFloat(getInt(fld));
    return dResult;
  }

// ------------------------- getInt
  /**
  * Getter for INT field
  * 
  * @param  fld field to get content from
  * @return value
  */
  protected int getInt(Field fld) {
    int  i   = fld.intPosStart;
    int  res = 0;
    // The & 0xff masks stop sign extension. The bytes FF FF FF FE read back as -2.
    res += (buffer[i++] & 0xff) << 24;
    res += (buffer[i++] & 0xff) << 16;
    res += (buffer[i++] & 0xff) << 8;
    res += (buffer[i++] & 0xff) << 0;
    return res;
  }

// ------------------------- getLong
  /**
  * Getter for LONG field
  * 
  * @param  fld field to get content from
  * @return value
  */
  protected long getLong(Field fld) {
    int  i   = fld.intPosStart;
    long res = 0;
    // The cast to long must come before the shift. An int shifted by 56 would actually shift by
    // 24.
    res += (long)(buffer[i++] & 0xff) << 56;
    res += (long)(buffer[i++] & 0xff) << 48;
    res += (long)(buffer[i++] & 0xff) << 40;
    res += (long)(buffer[i++] & 0xff) << 32;
    res += (long)(buffer[i++] & 0xff) << 24;
    res += (long)(buffer[i++] & 0xff) << 16;
    res += (long)(buffer[i++] & 0xff) << 8;
    res += (long)(buffer[i++] & 0xff) << 0;
    return res;
  }

// ------------------------- getString
  /**
  * Getter for STRING field.<BR>
  * Length of string stems from definitions
  * 
  * @param  fld field to get content from
  * @return value (up to the first zero byte)
  */
  protected String getString(Field fld) {
    // zero-terminated? check for min length
    int intL = fld.intLength;
    // A string that fills the whole field has no zero terminator, so the scan stops at intLength.
    for (int i=0; i < intL; i++)
      if (buffer[i+fld.intPosStart] == (byte)0) {
        intL=i;
        break;
      }
    // create string
    try {
      return new String(buffer,fld.intPosStart,intL, ddf.getCharset());
    } catch (UnsupportedEncodingException e) {
      return e.toString();
    }
  }

  /****************************** string helpers ******************************/
// ------------------------- lset
  /**
  * Left alignment ("left": Content is placed on the first positions of the result string).<BR>
  * Left aligns the content (padding happens at the end) until the final length intLength is reached.
  * 
  * @param strValue string to align (0 to intLength characters)
  * @param intLength length of resulting string (1 or more)
  * @return size of parameter, but filled (at the end) to intLength with blanks
  */
  public String lset (String strValue, int intLength) {
    // lset("AB",4) gives "AB  ", and lset("ABCDE",3) gives "ABC".
    int copyLen=strValue.length();
    if (copyLen >intLength) copyLen=intLength;

    char buffer[]=new char[intLength];
    for (int i=0; i < copyLen; i++)
      buffer[i] = strValue.charAt(i);
    for (int i=copyLen++; i < intLength; i++)
      buffer[i] = ' ';
    return new String(buffer);
  }
// ------------------------- replacement for rset
  /**
  * Right alignment ("right": Content is placed on the last positions of the result string).<BR>
  * Right aligns the content (padding starts at beginning) until the final length intLength is reached.
  * 
  * @param strValue string to align (0 to intLength characters)
  * @param intLength length of resulting string (1 or more)
  * @return size of parameter, but filled (at the beginning) to intLength with blanks
  */
  public String rset (String strValue, int intLength) {
    // how big a copy length?
    int copyLen=strValue.length();
    // Too-long input keeps its first intLength characters: rset("1234",3) gives "123", and
    // rset("7",3) gives "  7".
    if (copyLen >intLength) copyLen=intLength;

    char buffer[]=new char[intLength];
    // pad beginning with blanks
    for (int i=0; i < intLength-copyLen; i++) {
      buffer[i] = ' ';
    }
    // copy data to end of buffer
    for (int i=0; i < copyLen; i++) {
      buffer[i+intLength-copyLen]=strValue.charAt(i);
    }
    return new String(buffer);
  }

  /******************************* sanity check ******************************/
// ------------------------- check for sanity
  /**
  * Checks, if a field may be accessed.
  *
  * @param   fld field to check
  * @param   bytType field type
  */
  protected void sanitycheck(Field fld, byte bytType) {
    // A null field passes silently. The index and name lookups throw before returning null anyway.
    if (buffer == null)
      throw new RuntimeException("Buffer not allocated!");
    if (fld==null)
      return;
    if (fld.intPosEnd+1 > buffer.length)
      throw new RuntimeException("Field access beyond buffer");
    if (fld.bytType != bytType)
      throw new RuntimeException(new StringBuffer("Type mismatch on requested field ").append(fld.strName).toString());
  }

  /******************************* set ************************************/
// ------------------------- setBlob
  /**
  * Setter for BLOBs. A new UID is created and written into fld; the stream is copied to the BLOB file.
  *
  * @param   fld field to write into
  * @param   inStream input stream; length infinite; whole content is read into database.
  */
  protected void setBlob(Field fld, InputStream inStream) throws IOException {
    // delete old file, as only files in database records will be deleted
    String strUID = getString(fld);
    // The old file is deleted before the new one is written. If the copy fails, the old data is
    // gone and the field already holds the new UID.
    File flOld = strUID.length() > 0 ? ddf.getBlobFile(strUID) : null;
    if (flOld != null)
      flOld.delete();

    // create a new BLOB UID and copy stream to file
    strUID = ddf.getBlobUID();
    setString(fld, strUID);

    // get name of file for blob
    File flBlob = ddf.getBlobFile(strUID);
    // make sure, it doesn't exist
    flBlob.delete();
    // create it and write content into it
    int        i;
    // Copies in 8 KB chunks. inStream is read to its end but not closed here, so the caller keeps
    // ownership of it.
    byte[] copybuf = new byte[8192];
    FileOutputStream fos=null;
    try {
      fos = new FileOutputStream(flBlob);
      while ((i = inStream.read(copybuf)) != -1)
     	   fos.write(copybuf,0,i);
    } catch (IOException e) {
      // Read and write failures are rethrown unchecked, so callers see a RuntimeException rather
      // than an IOException.
      throw new RuntimeException(new StringBuffer().append("setBlob: ").append(e.toString()).toString());
    } finally {
      // regardless of success: close file!
      try {
        if (fos != null)
          fos.close();
      } catch (IOException f) {
        // A failure while closing is ignored.
        ;
      }
    }
  }

// ------------------------- setByte
  /**
  * Setter for BYTE.
  *
  * @param   fld field to write into
  * @param   val value to write
  */
  protected void setByte(Field fld, byte val) {
    buffer[fld.intPosStart]  = val;
  }

// ------------------------- setChar
  /**
  * Setter for CHAR.
  *
  * @param   fld field to write into
  * @param   val value to write
  */
  protected void setChar(Field fld, char val) {
  int  i  = fld.intPosStart;
    // High byte first, matching getChar.
    buffer[i++] = (byte)((val >>> 8) & (int)0x00ff);
    buffer[i++] = (byte)((val >>> 0) & (int)0x00ff);
  }

// ------------------------- setDate
  /**
  * Setter for DATE.
  *
  * @param   fld field to write into
  * @param   val value to write
  */
  protected void setDate(Field fld, Date val) {
    setLong(fld, val.getTime());
  }

// ------------------------- setDouble
  /**
  * Setter for DOUBLE.
  *
  * @param   fld field to write into
  * @param   val value to write
  */
  protected void setDouble(Field fld, double val) {
    // Stored as raw bits read back by getDouble. doubleToLongBits folds every NaN to one pattern.
    setLong(fld, Double.doubleToLongBits(val));
  }



// ------------------------- setFloat
  /**
  * Setter for FLOAT.
  *
  * @param   fld field to write into
  * @param   val value to write
  */
  protected void setFloat(Field fld, float val) {
    // Stored as raw bits. floatToIntBits folds every NaN to one pattern.
    setInt(fld, Float.floatToIntBits(val));
  }


// ------------------------- setInt
  /**
  * Setter for INT.
  *
  * @param   fld field to write into
  * @param   val value to write
  */
  protected void setInt(Field fld, int val) {
  int  i   = fld.intPosStart;
    // High byte first, matching getInt.
    buffer[i++] = (byte)((val >>> 24) & (int)0x000000FF);
    buffer[i++] = (byte)((val >>> 16) & (int)0x000000FF);
    buffer[i++] = (byte)((val >>> 8)  & (int)0x000000FF);
    buffer[i++] = (byte)((val >>> 0)  & (int)0x000000FF);
  }


// ------------------------- setLong
  /**
  * Setter for LONG.
  *
  * @param   fld field to write into
  * @param   val value to write
  */
  protected void setLong(Field fld, long val) {
  int  i   = fld.intPosStart;
    buffer[i++] = (byte)((val >>> 56) & (long)0x00000000000000FF);
    buffer[i++] = (byte)((val >>> 48) & (long)0x00000000000000FF);
    buffer[i++] = (byte)((val >>> 40) & (long)0x00000000000000FF);
    buffer[i++] = (byte)((val >>> 32) & (long)0x00000000000000FF);
    buffer[i++] = (byte)((val >>> 24) & (int)0x000000FF);
    buffer[i++] = (byte)((val >>> 16) & (int)0x000000FF);
    buffer[i++] = (byte)((val >>> 8)  & (int)0x000000FF);
    buffer[i++] = (byte)((val >>> 0)  & (int)0x000000FF);
  }

// ------------------------- setString
  /**
  * Setter for STRING.
  * Fields length is predefined by the definition (at most len characters are written)<BR>
  * Pad Strings with blanks so they have the same length?
  * Use "rset" or "lset" for this, and pass the result to this method.
  * 
  * @param  fld field to write into
  * @param  val string to write
  */
  protected void setString(Field fld, String val) {
    // get string of defined length
    int intStrLen=val.length();
    // First cut by character count. The loop below then cuts by encoded bytes.
    if (intStrLen > fld.intLength) intStrLen=fld.intLength;

    // convert to native format
    byte[] bytes = null;
    try {
      // With UTF-8 and a 4-byte field, "aéé" encodes to 5 bytes and is cut to "aé" (3 bytes).
      // Cutting by code point never leaves half of a surrogate pair.
      bytes = val.substring(0,intStrLen).getBytes(ddf.getCharset());
      // drop whole characters from the end until the bytes fit and no surrogate pair is split
      while (bytes.length > fld.intLength || intStrLen < val.length() && Character.isLowSurrogate(val.charAt(intStrLen)))
        bytes = val.substring(0,intStrLen=val.offsetByCodePoints(intStrLen,-1)).getBytes(ddf.getCharset());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(new StringBuffer("Unsupported charset: ").append(ddf.getCharset()).toString());
    }
    // From here on the length is in bytes, not characters.
    intStrLen=bytes.length;

    // copy actual data
    for(int i=0;i<intStrLen;i++)
      buffer[i+fld.intPosStart]=bytes[i];
    // if string is not fully long, add (!) a zero terminator
    if (intStrLen<fld.intLength)
      buffer[fld.intPosStart+intStrLen]=0;
  }

  /******************************* print/output **************************/
// ------------------------- sortString
  /**
  * Similar to {@link #toString}, but provides a compact string for sorting.<BR>
  * Contains only key-fields
  *
  * @return   sorted together string
  */
  public String sortString() {
   // Each key field is padded to a fixed width and followed by "#", so comparing these strings
   // orders records by their keys in column order. Blank padding sorts before digits.
   StringBuffer   strb = new StringBuffer();

    Enumeration e = ddf.fieldEnumerator();
    while (e.hasMoreElements()) {
        Field fld=(Field)e.nextElement();
        if (! fld.blnKeyField)
          continue;

        switch (fld.bytType) {
          case TYPE_BLOB    : strb.append(this.getString(fld));
                              break;
          // Shifts -128..127 to 0..255, so -128 gives "  0" and 127 gives "255".
          case TYPE_BYTE    : strb.append(rset(Integer.toString(this.getByte(fld) - Byte.MIN_VALUE),3));
                              break;
          case TYPE_CHAR    : strb.append(rset(String.valueOf (this.getChar   (fld)),2));
                              break;
          // Flipping the sign bit and printing unsigned maps negatives below positives: -1 gives
          // 9223372036854775807 and 0 gives 9223372036854775808.
          case TYPE_DATE    : strb.append(rset(Long.toUnsignedString(this.getLong(fld) ^ Long.MIN_VALUE),20));
                              break;
          case TYPE_DOUBLE  : strb.append(rset(Long.  toString(this.getLong   (fld)),20));
                              break;
          case TYPE_FLOAT   : strb.append(rset(Integer.toString(this.getInt    (fld)),11));
                              break;
          // The long cast stops overflow. Integer.MIN_VALUE maps to 0 and -1 maps to 2147483647.
          case TYPE_INT     : strb.append(rset(Long.  toString((long)this.getInt(fld) - Integer.MIN_VALUE),10));
                              break;
          case TYPE_LONG    : strb.append(rset(Long.toUnsignedString(this.getLong(fld) ^ Long.MIN_VALUE),20));
                              break;
          // Padded to the field length so that the "#" separators line up between records.
          case TYPE_STRING  : strb.append(lset(this.getString(fld), fld.intLength));
                              break;
        }
        strb.append("#");
    }
    return strb.toString();
  }
// ------------------------- toString
  /**
  * Dumps current record; useful when debugging
  *
  * @return  string which is in this record
  */
  public String toString() {
   StringBuffer   strb = new StringBuffer();

    Enumeration e = ddf.fieldEnumerator();
    while (e.hasMoreElements()) {
        Field fld=(Field)e.nextElement();
        strb.append(fld.strName);
        strb.append("=");

        // Lists every field, not only key fields. The trailing comma is removed after the loop.
        switch (fld.bytType) {
          case TYPE_BLOB    : strb.append(this.getString(fld));
                            break;
          case TYPE_STRING  : strb.append(this.getString(fld));
                            break;
          case TYPE_CHAR    : strb.append(this.getChar(fld));
                            break;
          case TYPE_BYTE    : strb.append(this.getByte(fld));
                            break;
          case TYPE_LONG    : strb.append(this.getLong(fld));
                            break;
          case TYPE_INT     : strb.append(this.getInt(fld));
                            break;
          case TYPE_FLOAT   : strb.append(this.getFloat(fld));
                            break;
          case TYPE_DATE    : strb.append(this.getDate(fld));
                            break;
          case TYPE_DOUBLE  : strb.append(this.getDouble(fld));
                            break;
        }
        strb.append(",");
         
    }
    // remove trailing ,
    if (strb.length()>0)
      strb.setLength(strb.length()-1);
    return strb.toString();
  }

}
