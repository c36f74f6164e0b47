/*
 * Maps one database table onto the public fields of a subclass by reflection, so that a row can be
 * read into those fields or written back from them. The constructor scans fields whose names start
 * with a six-character type prefix and takes the rest of the name, uppercased, as the column name;
 * names starting with PK_ form the primary key. With a connection, it also reads column metadata,
 * reorders the fields into table column order, and builds SQL texts that it registers in a static
 * statement cache as integer handles. The dbRead, dbInsert, dbUpdate and dbDelete methods bind
 * field values in that same field order, run the statement under getLock(), and copy result
 * columns back by name. Every public operation records call counts and elapsed milliseconds under
 * a string key via statStart and statStop.
 */
package de.norvania.ddict;

import de.norvania.sort.ComparatorString;
import de.norvania.sort.HelperSort;
import de.norvania.util.Application;
import de.norvania.util.HelperFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DDict extends Application implements Cloneable {
	
	/**
	 * Results of equalsStored: no stored row, stored row equal to this object, or stored row
	 * different.
	 */
	public static final int EQS_NOTFOUND = -1;
	public static final int EQS_EQUAL = 1;
	public static final int EQS_NOT_EQUAL = 0;
	
	/**
	 * Fields shared with subclasses; res is the cursor that next() advances, and it is separate
	 * from the locals of the same names in the db methods.
	 */
	protected PreparedStatement pps = null;
	protected ResultSet res = null;
	
	/**
	 * Keyed by the string passed to statStart. A clone holds the same table, because the copy is
	 * shallow.
	 */
	private Hashtable<String, DDictStat> hshStats = new Hashtable<String, DDictStat>();
	/**
	 * Accumulated timing for one key: number of completed calls, start time of the current call,
	 * and total milliseconds.
	 */
	class DDictStat implements Cloneable {
		String strKey;
		int intCnt;
		long lngStart;
		long lngTotal;
	}
	
	/**
	 * Public counters that statResetTime zeroes together with the timing table.
	 */
	public long lngStat_Select = 0L;
	public long lngStat_Insert = 0L;
	public long lngStat_Update = 0L;
	public long lngStat_Delete = 0L;
	public long lngStat_NotModified = 0L;
	//BEWARE OF THE STRING-IDs !! Order is irrelevant !
	private static String[] strID = 
			   new String[] {"strDB_", "blnDB_", "intDB_", "lngDB_", "fltDB_", "dblDB_", "datDB_", "timDB_", "tspDB_"};
	
	private Connection con;
	private String strTableName = null;
	protected Vector vecFields = new Vector();
	/**
	 * One mapped field. intIndex is its 1-based position among the matched table columns,
	 * intLength is the column precision used to cut strings, blnIsPK marks primary key columns,
	 * and blnIgnoreINSERT marks fields left out of INSERT.
	 */
	class DDictID implements Cloneable {
		public int intIndex = -1;
		public String strColumn = null;
		public Field fldField = null;
		public int intLength = -1;
		public boolean blnIsPK = false;
		public boolean blnIgnoreINSERT = false;
		public String toString() { return strColumn + " [IDX=" + intIndex + "]"; }
	}
	
	/**
	 * A statement's handle is its position here plus one. Entries are only ever appended, so a
	 * handle stays valid for every instance that received it.
	 */
	private static Vector vecPPSCache = new Vector(); //Klassen-Variable !
	/**
	 * Full Java field names, prefix included, that are excluded from the INSERT column list and
	 * from its binding.
	 */
	private String[] strIGNOREINSERT = null;
	
	/**
	 * Handles returned by ppsPut, and -1 until init0_createQueries runs; ppsGet rejects -1.
	 */
	private int intPPS_default_read_by_pk = -1;
	private int intPPD_default_read_all = -1;
	private int intPPS_default_insert_by_pk = -1;
	private int intPPS_default_update_by_pk = -1;
	private int intPPS_default_delete_by_pk = -1;
	private int intPPS_default_delete_all = -1;
	private int intPPS_default_generate_uid = -1;
	private int intPPS_default_generate_ts = -1;
	
	//---------------------------------------------------------------------------
	public DDict(String strTableName, Connection con) throws SQLException {
		this(strTableName, con, null);
	}
	
	/**
	 * The table name is uppercased so that it matches the uppercased column names. The connection
	 * may be null; then no metadata is read, and fields keep declaration order with intLength -1.
	 */
	public DDict(String strTableName, Connection con, String[] strIGNOREINSERT) throws SQLException {
		super();
		this.con = con;
		this.strTableName = strTableName.toUpperCase();
		this.strIGNOREINSERT = strIGNOREINSERT;
		
		init0();
	}
	
	/**
	 * Resets every mapped field to a type default: empty string, false, zero, or a date, time or
	 * timestamp at epoch 0. Fields of any other type keep their value.
	 */
	public void chPreset() {
		statStart("chPreset");
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddID = (DDictID)vecFields.elementAt(i);
			Field fld = ddID.fldField;
			Class cls = fld.getType();
			
			try {
				if (cls == Class.forName("java.lang.String"))
					fld.set(this, "");
				else if (cls == Boolean.TYPE)
					fld.setBoolean(this, false);
				else if (cls == Integer.TYPE)
					fld.setInt(this, 0);
				else if (cls == Long.TYPE)
					fld.setLong(this, 0);
				else if (cls == Float.TYPE)
					fld.setFloat(this, 0f);
				else if (cls == Double.TYPE)
					fld.setDouble(this, 0d);
				else if (cls == Class.forName("java.sql.Date"))
					fld.set(this, new java.sql.Date(0));
				else if (cls == Class.forName("java.sql.Time"))
					fld.set(this, new java.sql.Time(0));
				else if (cls == Class.forName("java.sql.Timestamp"))
					fld.set(this, new java.sql.Timestamp(0));
			} catch (IllegalAccessException iae) {
				throw new DDictException(iae);
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
		}
		statStop("chPreset");
	}
	
	/**
	 * Shallow copy: the clone shares the connection, the field list, the statement handles and the
	 * timing table with this instance. Only its own field values are separate.
	 */
	public synchronized Object clone() {
		try {
			DDict dd = (DDict)super.clone();
			dd.blnDisposed = true; //never mark the clone as !disposed !
			return dd;
		} catch (CloneNotSupportedException e) {throw new InternalError("Clone not supported");}
	}
	
	/**
	 * Closes whichever JDBC resource is passed and wraps any failure in DDictException. Null is
	 * ignored, so finally blocks can call this on resources that were never opened.
	 */
	public final void dbClose(Object o) {
		if (o == null)
			return;
		
		try {
			if (o instanceof Connection)
				((Connection)o).close();
			else if (o instanceof Statement)
				((Statement)o).close();
			else if (o instanceof PreparedStatement)
				((PreparedStatement)o).close();
			else if (o instanceof ResultSet)
				((ResultSet)o).close();
		}
		catch (Throwable t) {throw new DDictException(t);}
	}
	
	public final void dbCommit() {
		//KEIN PPS-mutex !!
		try { this.con.commit(); }
		catch (SQLException sqe) {throw new DDictException(sqe);}
	}
	
	/**
	 * Deletes the row whose primary key equals the current PK field values, and returns true if at
	 * least one row was affected.
	 */
	public boolean dbDelete() {
		statStart("dbDelete");
		PreparedStatement pps = null;
		boolean blnResult = false;
		synchronized(this.getLock()) {
			try {
				pps = ppsGet(intPPS_default_delete_by_pk);
				// Parameters are numbered from 1, in vecFields order. This is the same order
				// getPK_WHERE used to write the placeholders, so the two orders must stay aligned.
				int intCnt = 1;
				for (int i = 0; i < vecFields.size(); i++) {
					DDictID ddID = (DDictID)vecFields.elementAt(i);
					if (ddID.blnIsPK)
						map_object2pps(pps, intCnt++, ddID);
				}
				blnResult = (pps.executeUpdate() > 0);
			} catch (SQLException sqe) {throw new DDictException(sqe);}
		}
		statStop("dbDelete");
		return blnResult;
	}
	
	/**
	 * Deletes every row of the table; an already empty table returns false.
	 */
	public boolean dbDeleteAll() {
		statStart("dbDeleteAll");
		PreparedStatement pps = null;
		boolean blnResult = false;
		synchronized(this.getLock()) {
			try {
				pps = ppsGet(intPPS_default_delete_all);
				blnResult = (pps.executeUpdate() > 0);
			} catch (SQLException sqe) {throw new DDictException(sqe);}
		}
		statStop("dbDeleteAll");
		return blnResult;
	}
	
	/** Holt einen aktuellen Timestamp von der DB */
	public Timestamp dbGenerateTS() {
		// Only the result set is closed. The prepared statement stays in the shared cache for
		// reuse.
		statStart("dbGenerateTS");
		PreparedStatement pps = null;
		ResultSet res = null;
		Timestamp tsResult = null;
		synchronized(this.getLock()) {
			try {
				pps = ppsGet(intPPS_default_generate_ts);
				res = pps.executeQuery();
				// The query returns exactly one row, so the result of next() is not checked.
				res.next();
				tsResult = res.getTimestamp(1);
			} catch (SQLException sqe) {throw new DDictException(sqe);}
			finally {
				dbClose(res);
			}
		}
		statStop("dbGenerateTS");
		return tsResult;
	}
	
	/** Ruft einen Unique-Identifier von der DB ab */
	public String dbGenerateUID() {
		// Without a connection an empty string comes back immediately, and no timing is recorded.
		if (con == null)
			return "";
		
		statStart("dbGenerateUID");
		PreparedStatement pps = null;
		ResultSet res = null;
		String strResult = null;
		synchronized(this.getLock()) {
			try {
				pps = ppsGet(intPPS_default_generate_uid);
				res = pps.executeQuery();
				res.next();
				strResult = res.getString(1);
			} catch (SQLException sqe) {throw new DDictException(sqe);}
			finally {
				dbClose(res);
			}
		}
		statStop("dbGenerateUID");
		return strResult;
	}
	
	/**
	 * Binds all fields except those marked blnIgnoreINSERT, in the same order init0_createQueries
	 * used to list the INSERT columns.
	 */
	public boolean dbInsert() {
		statStart("dbInsert");
		PreparedStatement pps = null;
		boolean blnResult = false;
		synchronized(this.getLock()) {
			try {
				pps = ppsGet(intPPS_default_insert_by_pk);
				int intCnt = 1;
				for (int i = 0; i < vecFields.size(); i++) {
					DDictID ddID = (DDictID)vecFields.elementAt(i);
					if (ddID.blnIgnoreINSERT)
						continue;
					
					map_object2pps(pps, intCnt++, ddID);
				}
				blnResult = (pps.executeUpdate() > 0);
			} catch (SQLException sqe) {throw new DDictException(sqe);}
		}
		statStop("dbInsert");
		return blnResult;
	}
	
	/**
	 * Looks the row up by the current PK field values. If no row is found, it returns false and
	 * leaves the fields as they were.
	 */
	public boolean dbRead() {
		statStart("dbRead");
		PreparedStatement pps = null;
		ResultSet res = null;
		boolean blnResult = false;
		synchronized(this.getLock()) {
			try {
				pps = ppsGet(intPPS_default_read_by_pk);
				int intCnt = 1;
				for (int i = 0; i < vecFields.size(); i++) {
					DDictID ddID = (DDictID)vecFields.elementAt(i);
					if (ddID.blnIsPK)
						map_object2pps(pps, intCnt++, ddID);
				}
				res = pps.executeQuery();
				if (res.next()) {
					// The reset happens before mapping, so no value from an earlier state survives
					// a column the result does not fill.
					chPreset();
					map_res2objects(res);
					blnResult = true;
				}
			} catch (SQLException sqe) {throw new DDictException(sqe);}
			finally {
				dbClose(res);
			}
		}
		statStop("dbRead");
		return blnResult;
	}
	
	public final void dbRollback() {
		//KEIN PPS-mutex !!
		if (con == null)
			throw new DDictException("Tried to commit a NULL connection !");
		
		try { this.con.rollback(); }
		catch (SQLException sqe) {throw new DDictException(sqe);}
	}
	
	/**
	 * Binds the non-PK fields first, for the SET placeholders, and then the PK fields, for the
	 * WHERE placeholders.
	 */
	public boolean dbUpdate() {
		statStart("dbUpdate");
		PreparedStatement pps = null;
		boolean blnResult = false;
		synchronized(this.getLock()) {
			try {
				pps = ppsGet(intPPS_default_update_by_pk);
				int intCnt = 1;
				for (int i = 0; i < vecFields.size(); i++) {
					DDictID ddID = (DDictID)vecFields.elementAt(i);
					if (ddID.blnIsPK == false)
						map_object2pps(pps, intCnt++, ddID);
				}
				// Example: with fields PK_ID and NAME, NAME becomes parameter 1 and PK_ID becomes
				// parameter 2, matching "SET NAME=? WHERE PK_ID=?".
				for (int i = 0; i < vecFields.size(); i++) {
					DDictID ddID = (DDictID)vecFields.elementAt(i);
					if (ddID.blnIsPK)
						map_object2pps(pps, intCnt++, ddID);
				}
				
				blnResult = (pps.executeUpdate() > 0);
			} catch (SQLException sqe) {throw new DDictException(sqe);}
		}
		statStop("dbUpdate");
		return blnResult;
	}
	
	public final void dispose() {
		blnDisposed = true;
	}
	
	public boolean equals(Object o) {
		return equals(o, new String[0]);
	}
	
	/**
	 * Two objects are equal when they have the same table name (ignoring case), the same field
	 * count and, position by position, the same field names, types and values. Fields named in
	 * strIgnore are skipped by their name on this side.
	 */
	protected boolean equals(Object o, String[] strIgnore) {
		if (o == null) return false;
		if (!(o instanceof DDict)) return false;
		DDict ddThis = this;
		DDict ddOther = (DDict)o;
		if (!ddThis.infTableName().equalsIgnoreCase(ddOther.infTableName())) return false;
		if (ddThis.vecFields.size() != ddOther.vecFields.size()) return false;
		fields:
		for (int i = 0; i < ddThis.vecFields.size(); i++) {
			DDictID ddID_This = (DDictID)ddThis.vecFields.elementAt(i);
			DDictID ddID_Other = (DDictID)ddOther.vecFields.elementAt(i);
			String strName_This = ddID_This.fldField.getName();
			String strName_Other = ddID_Other.fldField.getName();
			for (int k = 0; k < strIgnore.length; k++)
				if (strIgnore[k].equals(strName_This))
					continue fields;
			if (!strName_This.equals(strName_Other)) return false;
			if (!ddID_This.fldField.getType().equals(ddID_Other.fldField.getType())) return false;
			// Field.get boxes primitives, so an int field holding 5 on both sides compares as
			// Integer 5 equals Integer 5.
			Object o1 = ddThis.getByName(strName_This);
			Object o2 = ddOther.getByName(strName_Other);
			// Both null counts as equal; exactly one null counts as different.
			if (o1 != null || o2 != null) {
				if (o1 == null || o2 == null) return false;
				if (!o1.equals(o2)) return false;
			}
		}
		return true;
	}
	
	/** Useable is ONLY the value STORED in the table (connection is necessary) ! */
	public int equalsStored() {
		// Reads the stored row into a clone, using the clone's copy of the current PK values, and
		// compares it with this object, so the in-memory values of this object stay untouched.
		DDict ddNew = null;
		try {
			ddNew = (DDict)clone();
			if (ddNew.dbRead())
				return ddNew.equals(this) ? DDict.EQS_EQUAL : DDict.EQS_NOT_EQUAL;
			else
				return DDict.EQS_NOTFOUND;
		} finally {
			if (ddNew != null)
				ddNew.dispose();
		}
	}
	
	/**
	 * Returns the value of the mapped field with this Java name, boxed if it is primitive. An
	 * unknown name or an access failure returns null.
	 */
	private Object getByName(String strVar) {
		Field fld = null;
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddID = (DDictID)vecFields.elementAt(i);
			if (ddID.fldField.getName().equals(strVar)) {
				fld = ddID.fldField;
				break;
			}
		}
		if (fld == null) return null;
		try {return fld.get(this);}
		catch (IllegalAccessException iae) {return null;}
	}
	
	protected final Connection getConnection() {
		return con;
	}
	
	/**
	 * All database work for one connection is serialised on that connection. Instances without a
	 * connection share the static cache as their monitor.
	 */
	public final Object getLock() {
		return (con == null) ? (Object)vecPPSCache : (Object)con;
	}
	
	/**
	 * Example: PK fields PK_A and PK_B give "ORDER BY PK_A,PK_B".
	 */
	protected final String getORDERBY_PK() {
		StringBuffer strb = new StringBuffer();
		strb.append("ORDER BY ");
		boolean blnFirst = true;
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddID = (DDictID)vecFields.elementAt(i);
			if (ddID.blnIsPK) {
				if (!blnFirst)
					strb.append(",");
				blnFirst = false;
				strb.append(ddID.strColumn);
			}
		}
		return strb.toString();
	}
	
	/**
	 * Example: PK fields PK_A and PK_B give "WHERE PK_A=? AND PK_B=?".
	 */
	protected final String getPK_WHERE() {
		StringBuffer strb = new StringBuffer();
		strb.append("WHERE ");
		boolean blnFirst = true;
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddID = (DDictID)vecFields.elementAt(i);
			if (ddID.blnIsPK) {
				if (!blnFirst)
					strb.append(" AND ");
				blnFirst = false;
				strb.append(ddID.strColumn);
				strb.append("=?");
			}
		}
		return strb.toString();
	}
	
	/** Gibt den Table-Namen des DDict zurück. */
	public String infTableName() {
		return strTableName;
	}
	
	/**
	 * The order is required: fields must exist before metadata can be matched to them, indexes
	 * must exist before sorting, and the queries must be built from the final field order because
	 * binding repeats that order.
	 */
	private final void init0() throws SQLException {
		init0_getClassFields();
		if (con != null) {
			init0_getDatabaseFields();
			init0_sortFields();
		}
		init0_createQueries();
		chPreset();
	}

	/**
	 * Registers the SQL texts for this table and stores their handles. Placeholder order follows
	 * vecFields, so every binding loop must walk vecFields in the same order.
	 */
	private final void init0_createQueries() {
		//nicht vor init0_getDatabaseFields ausführen !
		StringBuffer strb = new StringBuffer();
		
		intPPS_default_generate_uid = ppsPut("VALUES(GENERATE_UNIQUE())");
		intPPS_default_generate_ts = ppsPut("VALUES(CURRENT TIMESTAMP)");
		
		intPPS_default_read_by_pk = ppsPut("SELECT * FROM " + strTableName + " " + getPK_WHERE());
		intPPD_default_read_all = ppsPut("SELECT * FROM " + strTableName + " " + getORDERBY_PK());
		intPPS_default_delete_by_pk = ppsPut("DELETE FROM " + strTableName + " " + getPK_WHERE());
		intPPS_default_delete_all = ppsPut("DELETE FROM " + strTableName);
		
		strb.setLength(0);
		strb.append("INSERT INTO " + strTableName + " (");
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddID = (DDictID)vecFields.elementAt(i);
			if (ddID.blnIgnoreINSERT)
				continue;
			
			strb.append(ddID.strColumn);
			strb.append(",");
		}
		// Removes the trailing comma. Example: fields PK_ID and NAME give "INSERT INTO T
		// (PK_ID,NAME) VALUES (?,?)".
		strb.setLength(strb.length() - 1);
		strb.append(") VALUES (");
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddID = (DDictID)vecFields.elementAt(i);
			if (ddID.blnIgnoreINSERT)
				continue;
			
			strb.append("?,");
		}
		strb.setLength(strb.length() - 1);
		strb.append(")");
		intPPS_default_insert_by_pk = ppsPut(strb.toString());
		
		strb.setLength(0);
		strb.append("UPDATE " + strTableName + " SET ");
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddID = (DDictID)vecFields.elementAt(i);
			if (ddID.blnIsPK == false) {
				strb.append(ddID.strColumn);
				strb.append("=?,");
			}
		}
		// Removes the trailing comma after the last "=?" before appending the WHERE clause built
		// from the PK fields.
		strb.setLength(strb.length() - 1);
		strb.append(" ");
		strb.append(getPK_WHERE());
		intPPS_default_update_by_pk = ppsPut(strb.toString());
	}
	
	/**
	 * Collects the fields declared by the runtime class and by its direct superclass only; classes
	 * further up the hierarchy are not scanned.
	 */
	private final void init0_getClassFields() {
		Field[] fields1 = getClass().getDeclaredFields();
		Field[] fields2 = getClass().getSuperclass().getDeclaredFields();
		Field[] fields = new Field[fields1.length + fields2.length];
		
		int idx = 0;
		for (int i = 0; i < fields1.length; i++)
			fields[idx++] = fields1[i];
		for (int i = 0; i < fields2.length; i++)
			fields[idx++] = fields2[i];
		
		for (int i = 0; i < fields.length; i++) {
			// Exact equality with Modifier.PUBLIC means a field that is also static, final or
			// transient is not mapped.
			if (fields[i].getModifiers() == Modifier.PUBLIC) {
				boolean blnFound = false;
				for (int k = 0; k < strID.length; k++)
					if (fields[i].getName().startsWith(strID[k])) {
						blnFound = true;
						break;
					}
				
				if (blnFound) {
					DDictID ddID = new DDictID();
					ddID.fldField = fields[i];
					ddID.strColumn = fields[i].getName().substring(6).toUpperCase(); //strip the 6-char type prefix
					// Example: a field intDB_PK_Nr gives column PK_NR, which starts with PK_ and
					// is therefore a key column.
					ddID.blnIsPK = ddID.strColumn.startsWith("PK_");
					
					if (strIGNOREINSERT != null) {
						for (int ii = 0; ii < strIGNOREINSERT.length; ii++)
							if (strIGNOREINSERT[ii].equals(ddID.fldField.getName())) {
								ddID.blnIgnoreINSERT = true;
								break;
							}
					}
					
					vecFields.addElement(ddID);
				}
			}
		}
	}
	
	/** Diese Methode muss vor init0_createQueries ausgeführt werden !! */
	private final void init0_getDatabaseFields() throws SQLException {
		//Mapping der Fields ermitteln
		Statement stmt = null;
		ResultSet res = null;
		try {
			// Runs a one-row query only to obtain column metadata. Each column is matched to the
			// first field with the same name; the field gets the next 1-based index and the column
			// precision as its length.
			synchronized(this.getLock()) {
				stmt = con.createStatement();
				//!!zuerst Columns abfragen !
				res = stmt.executeQuery("select * from " + strTableName + " fetch first row only");
				
				res.next();
				ResultSetMetaData rsmd = res.getMetaData();
				int intIdx = 1;
				// Table columns without a matching field are skipped without consuming an index.
				// As a result, the indexes run 1 to n over the matched fields, in table order.
				for (int i = 0; i < rsmd.getColumnCount(); i++)
					for (int k = 0; k < vecFields.size(); k++) {
						DDictID id = (DDictID)vecFields.elementAt(k);
						if (id.strColumn.equals(rsmd.getColumnName(i+1))) {
							id.intIndex = intIdx++;
							id.intLength = rsmd.getPrecision(i+1);
							break;
						}
					}
			}
			// Every mapped field must have a column. One unmatched field aborts construction with
			// SQLException.
			for (int i = 0; i < vecFields.size(); i++) {
				DDictID id = (DDictID)vecFields.elementAt(i);
				if (id.intIndex == -1)
					throw new SQLException(infTableName() + ": Variable " + id.fldField.getName() + " is not defined in the Database");
			}
		} finally {
			dbClose(res);
			dbClose(stmt);
		}
	}
	
	/**
	 * Places each field at position intIndex-1, turning declaration order into table column order.
	 * Example: fields declared as NAME, PK_ID with table order PK_ID, NAME end up as PK_ID, NAME.
	 */
	private final void init0_sortFields() {
		Vector v = new Vector(vecFields.size());
		v.setSize(vecFields.size());
		for (int i = 0; i < vecFields.size(); i++) {
			DDictID ddid = (DDictID)vecFields.elementAt(i);
			v.setElementAt(ddid, ddid.intIndex - 1);
		}
		
		vecFields = v;
	}
	
	/**
	 * Setzt den Feldwert als Parameter des Statements.
	 * Boolean wird als "0"/"1" String gespeichert, Strings werden auf die Spaltenlänge gekürzt.
	 */
	protected final void map_object2pps(PreparedStatement pps, int intIdx, DDictID ddID) {
		// Timing is stopped only on the success path, so a call that fails here is not counted.
		statStart("map_object2pps");
		Field fld = ddID.fldField;
		Class cls = fld.getType();
		try {
			if (cls == Class.forName("java.lang.String")) {
				String s = (String)fld.get(this);
				if (s != null) s = s.trim();
				// Example: intLength 5 and value "  abcdefg " trim to "abcdefg" and are cut to
				// "abcde".
				if (s != null && s.length() > ddID.intLength) {
					s = s.substring(0, ddID.intLength);
					System.out.println("Limited field " + ddID.fldField.getName());
				}
				if (s == null) pps.setNull(intIdx, java.sql.Types.VARCHAR);
				else pps.setString(intIdx, s);
			}
			else if (cls == Boolean.TYPE)
				pps.setString(intIdx, (fld.getBoolean(this)) ? "1" : "0");
			else if (cls == Integer.TYPE)
				pps.setInt(intIdx, fld.getInt(this));
			else if (cls == Long.TYPE)
				pps.setLong(intIdx, fld.getLong(this));
			else if (cls == Float.TYPE)
				pps.setFloat(intIdx, fld.getFloat(this));
			else if (cls == Double.TYPE)
				pps.setDouble(intIdx, fld.getDouble(this));
			else if (cls == Class.forName("java.sql.Date"))
				pps.setDate(intIdx, (java.sql.Date)fld.get(this));
			else if (cls == Class.forName("java.sql.Time"))
				pps.setTime(intIdx, (java.sql.Time)fld.get(this));
			else if (cls == Class.forName("java.sql.Timestamp"))
				pps.setTimestamp(intIdx, (java.sql.Timestamp)fld.get(this));
			else
				throw new DDictException("Unknown type for column " + ddID.strColumn);
			statStop("map_object2pps");
		} catch (NullPointerException npe) {
			// Any NullPointerException during binding is reported with the field name and the
			// table.
			throw new DDictException("Requested object " + fld.getName() + " is NULL (table '" + this.infTableName() + "')");
		} catch (Throwable t) {throw new DDictException(t);}
	}
	
	/** Überträgt die Spalten der aktuellen Zeile in die gleichnamigen Felder. */
	protected void map_res2objects(ResultSet res) {
		// For each result column, every field with exactly the same uppercased column name is set.
		// Columns without a field are ignored.
		try {
			ResultSetMetaData rsmd = res.getMetaData();
			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				String strColumnName = rsmd.getColumnName(i+1);
				for (int k = 0; k < vecFields.size(); k++) {
					DDictID ddID = (DDictID)vecFields.elementAt(k);
					Field fld = ddID.fldField;
					Class cls = fld.getType();
					
					if (strColumnName.equals(ddID.strColumn)) {
						int intResIDX = i+1;
						// Strings are trimmed, and a database NULL stays null. A boolean becomes
						// true only when the column text is "1".
						if (cls == Class.forName("java.lang.String")) {
							String s = res.getString(intResIDX); //kann NULL sein !
							if (s != null) s = s.trim();
							fld.set(this, s);
						}
						else if (cls == Boolean.TYPE)
							fld.setBoolean(this, res.getString(intResIDX).equals("1"));
						else if (cls == Integer.TYPE)
							fld.setInt(this, res.getInt(intResIDX));
						else if (cls == Long.TYPE)
							fld.setLong(this, res.getLong(intResIDX));
						else if (cls == Float.TYPE)
							fld.setFloat(this, res.getFloat(intResIDX));
						else if (cls == Double.TYPE)
							fld.setDouble(this, res.getDouble(intResIDX));
						else if (cls == Class.forName("java.sql.Date"))
							fld.set(this, res.getDate(intResIDX));
						else if (cls == Class.forName("java.sql.Time"))
							fld.set(this, res.getTime(intResIDX));
						else if (cls == Class.forName("java.sql.Timestamp"))
							fld.set(this, res.getTimestamp(intResIDX));
						else
							throw new DDictException("Unknown type for column " + ddID.strColumn);
					}
				}
			}
		} catch (IllegalAccessException iae) {throw new DDictException(iae);}
		catch (SQLException e) {throw new DDictException(e);}
		catch (ClassNotFoundException cnfe) {throw new NoClassDefFoundError(cnfe.getMessage());}
	}
	
	/**
	 * Advances the protected cursor res. On each row it resets the fields and then maps them; when
	 * there are no more rows, or on an SQL error, it closes the cursor.
	 */
	public final boolean next() {
		synchronized(getLock()) {
			try {
				boolean b = res.next();
				if (b) {
					chPreset();
					map_res2objects(res);
				}
				else
					dbClose(res);
				return b;
			} catch (SQLException sqle) {
				dbClose(res);
				throw new DDictException(sqle);
			}
		}
	}
	
	/**
	 * Converts a 1-based handle into the cached statement and counts the use. The caller must
	 * already hold getLock().
	 */
	protected final PreparedStatement ppsGet(int intID) {
		//ACHTUNG ! Synchronisation geschieht extern !
		if (intID < 1 || intID > vecPPSCache.size())
			throw new IllegalArgumentException();
		DDictPPS ddpps = (DDictPPS)vecPPSCache.elementAt(intID - 1); //READ-ONLY !!
		ddpps.incUsageCount();
		try {
			return ddpps.getPreparedStatement();
		} catch (SQLException sqe) {
			throw new DDictException("Error creating query " + ddpps + ": " + sqe.toString());
		}
	}
	
	/**
	 * Reuses an existing cache entry if indexOf finds one equal to the new one, so equal queries
	 * share one handle. Example: the first query put into an empty cache returns 1, and a later
	 * equal one also returns 1.
	 */
	protected final int ppsPut(String strQuery) {
		DDictPPS pps = new DDictPPS(con, strQuery);
		int intID = -1;
		synchronized (vecPPSCache) {
			intID = vecPPSCache.indexOf(pps);
			if (intID == -1) {
				vecPPSCache.addElement(pps);
				intID = vecPPSCache.size();
			}
			else
				intID++;
		}
		return intID;
	}
	
	/**
	 * Sets a mapped field from a string value. A null or empty name, or a null value, does
	 * nothing, and an unknown name changes nothing.
	 */
	public void setByName(String strVar, Object objVal) {
		if (strVar == null || strVar.length() == 0 || objVal == null)
			return;
		
		for (int k = 0; k < vecFields.size(); k++) {
			DDictID ddID = (DDictID)vecFields.elementAt(k);
			Field fld = ddID.fldField;
			if (strVar.equals(ddID.fldField.getName())) {
				try {
					// Any value that is not a String fails this cast and ends as an
					// IllegalAccessError.
					String strVal = (String)objVal; //Wert wird als String erwartet
					Class cls = fld.getType();
					if (cls == Class.forName("java.lang.String"))
						fld.set(this, objVal);
					else if (cls == Boolean.TYPE)
						fld.setBoolean(this, strVal.equals("1"));
					else if (cls == Integer.TYPE)
						try {fld.setInt(this, Integer.parseInt(strVal));} catch (NumberFormatException nfe) {fld.setInt(this, 0);}
					else if (cls == Long.TYPE)
						try {fld.setLong(this, Long.parseLong(strVal));} catch (NumberFormatException nfe) {fld.setLong(this, 0L);}
					else if (cls == Float.TYPE)
						try {fld.setFloat(this, Float.valueOf(strVal).floatValue());} catch (NumberFormatException nfe) {fld.setFloat(this, 0);}
					else if (cls == Double.TYPE)
						try {fld.setDouble(this, Double.valueOf(strVal).doubleValue());} catch (NumberFormatException nfe) {fld.setDouble(this, 0);}
					else if (cls == Class.forName("java.sql.Date"))
						throw new IllegalArgumentException("java.sql.Date nicht implementiert");
					else if (cls == Class.forName("java.sql.Time"))
						throw new IllegalArgumentException("java.sql.Time nicht implementiert");
					else if (cls == Class.forName("java.sql.Timestamp"))
						throw new IllegalArgumentException("java.sql.Timestamp nicht implementiert");
				}
				catch (Throwable t) { //oder IllegalAccess oder Class NotFound, Type...
					// Every failure is rethrown as IllegalAccessError carrying the original
					// message. This includes the date, time and timestamp rejections.
					throw new IllegalAccessError(t.toString());
				}
			}
		}
	}
	
	//TEST & DEBUG
	public final String statGetPPS() {
		// Lists, for statements whose connection is this instance's connection, the usage count
		// followed by the SQL text.
		StringBuffer strb = new StringBuffer();
		strb.append("PPS Statistics for all dictionaries\n");
		for (int i = 0; i < vecPPSCache.size(); i++) {
			DDictPPS ddPPS = (DDictPPS)vecPPSCache.elementAt(i);
			if (ddPPS.getConnection() == con) {
				strb.append(ddPPS.getUsageCount());
				strb.append(" ");
				strb.append(ddPPS.getQuery());
				strb.append("\n");
			}
		}
		strb.setLength(strb.length() - 1);
		return strb.toString();
	}
	
	/**
	 * One line per key, sorted by key and padded to the longest key. Example: 40 calls in 200 ms
	 * print 0.200 seconds and 200 calls/s.
	 */
	public String statGetTime() {
		int intLength = -1;
		Vector vecKeys = new Vector(hshStats.size());
		Enumeration e = hshStats.elements();
		while (e.hasMoreElements()) {
			DDictStat dds = (DDictStat)e.nextElement();
			vecKeys.addElement(dds.strKey);
			intLength = Math.max(intLength, dds.strKey.length());
		}
		HelperSort.quick(vecKeys, new ComparatorString());
		
		StringBuffer strb = new StringBuffer();
		strb.append("Timing of " + this.getClass().getName() + ":\n");
		for (int i = 0; i < vecKeys.size(); i++) {
			DDictStat dds = (DDictStat)hshStats.get(vecKeys.elementAt(i));
			strb.append(HelperFormat.lset(dds.strKey, intLength, ' '));
			strb.append(": ");
			strb.append(HelperFormat.number_rset(dds.intCnt, 7, 0));
			strb.append(" call(s) in ");
			strb.append(HelperFormat.number_rset(dds.lngTotal / 1000d, 4, 3));
			strb.append(" seconds");
			strb.append(", ");
			// A total of zero milliseconds prints 0, which avoids a division by zero.
			if (dds.lngTotal == 0)
				strb.append(0);
			else
				strb.append(HelperFormat.number_rset(dds.intCnt*1000d / dds.lngTotal, 6, 0));
			strb.append(" calls/s");
			strb.append("\n");
		}
		strb.setLength(strb.length() - 1);
		return strb.toString();
	}
	
	/**
	 * Resets every cached statement of every connection, unlike statGetPPS, which reports only
	 * this connection's statements.
	 */
	public final void statResetPPS() {
		for (int i = 0; i < vecPPSCache.size(); i++) {
			DDictPPS ddPPS = (DDictPPS)vecPPSCache.elementAt(i);
			ddPPS.reset();
		}
	}
	
	public final void statResetTime() {
		hshStats.clear();
		lngStat_Select = 0l;
		lngStat_Insert = 0l;
		lngStat_Update = 0l;
		lngStat_Delete = 0l;
		lngStat_NotModified = 0l;
	}
	
	/**
	 * Creates the entry on first use. Calling this again with the same key before statStop
	 * overwrites the start time.
	 */
	protected void statStart(String strKey) {
		DDictStat dds = (DDictStat)hshStats.get(strKey);
		if (dds == null) {
			dds = new DDictStat();
			dds.strKey = strKey;
			hshStats.put(strKey, dds);
		}
		dds.lngStart = System.currentTimeMillis();
	}
	
	/**
	 * statStart must already have been called with the same key; otherwise get returns null and
	 * this call fails.
	 */
	protected void statStop(String strKey) {
		DDictStat dds = (DDictStat)hshStats.get(strKey);
		dds.lngTotal += (System.currentTimeMillis() - dds.lngStart);
		dds.intCnt++;
	}
}
