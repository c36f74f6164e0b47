package de.norvania.sql;

import de.norvania.util.HelperDT;
import de.norvania.util.HelperFilter;
import de.norvania.util.HelperHTML;
import de.norvania.util.HelperIO;

import java.sql.Connection;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.util.Hashtable;

/**
 * This class executes a sql query and displays the result in an html table.
 * It is meant to be used in combination with servlets. It can be used to quickly
 * write view components for a servlets gui.
 * <br>
 * <br>This class uses the {@link #addQueryLine(String)} method to compose the  query statement
 * with parameter markers and then allows applications to set the query parameters  by calling
 * the various <code>setXXX()</code> methods. The {@link #execQuery()} method executes query
 * and returns a String containing the query result as an html table.
 * <p />
 * <b>Concurrency Semantics:&nbsp;</b>Instances of this class ARE NOT safe for multi-threaded use.
 * <br>
 * <br>
 * Example:<br>
 *<pre>        Connection con = null;
 *       try {
 *         con = MyConnection.getConnection();
 *       } catch (SQLException ex) {
 *         System.out.println(ex);
 *         HelperIO.close(con);
 *         return;
 *       }
 *
 *       HtmlSQLQueryModule hm = new HtmlSQLQueryModule(con);
 *
 *       hm.addQueryLine("select pk_customer as Kunde,inv_name_1 as Name,dec(sum(total_brutto),9,2) as Brutto");
 *       hm.addQueryLine(" from customer_orders_hd");
 *       hm.addQueryLine(" where pk_customer > ?");
 *       hm.addQueryLine(" group by pk_customer,inv_name_1");
 *       hm.addQueryLine(" order by Brutto desc");
 *
 *       hm.setQueryParam(1,100);
 *
 *       String res = hm.execQuery();
 *       System.out.println(res);
 *
 *       HelperIO.close(con);
 *
 *      // result :
 *
 *      &lt;table border="1" cellpadding="4" cellspacing="0" width="100%"&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;&lt;b&gt;KUNDE&lt;/b&gt;&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;&lt;b&gt;NAME&lt;/b&gt;&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;&lt;b&gt;BRUTTO&lt;/b&gt;&lt;/td&gt; &lt;/tr&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;225&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;Beispiel Handel&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;3110.21&lt;/td&gt;&lt;/tr&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;110&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;Muster AG&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;2402.14&lt;/td&gt;&lt;/tr&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;10340&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;Kunde Eins&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;1405.06&lt;/td&gt;&lt;/tr&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;93220&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;Kunde Zwei&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;1002.34&lt;/td&gt;&lt;/tr&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;240&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;Kunde Drei&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;925.16&lt;/td&gt;&lt;/tr&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;210&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;Kunde Vier&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;299.41&lt;/td&gt;&lt;/tr&gt;
 *      &lt;tr&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;95200&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="left"&gt;Kunde F&amp;uuml;nf&lt;/td&gt;&lt;td nowrap="nowrap" valign="middle" align="right"&gt;130.21&lt;/td&gt;&lt;/tr&gt;
 *      &lt;/table&gt;</pre>
 * <p />
 */

public class HtmlSQLQueryModule {

    /**
     * The actual database connection.
     */
    private Connection con                = null;

    /**
     * The query string.
     */
    private String strQuery   = null;

    /**
     * The number of parameter markers ("?") in the query.
     */
    int intQueryParams = 0;

    /**
     * A list of all created query params.
     * If all values are not set, the query cannot be executed.
     * Only objects of the following types are allowed :
     * java.lang.String<br>
     * java.lang.Integer<br>
     * java.lang.Long<br>
     * java.lang.Float<br>
     * java.lang.Double<br>
     * java.sql.Date<br>
     * java.sql.Time
     */
    private Object[] objQueryParams = null;

    /**
     * The Statement.
     */
    private Statement stmt = null;

    /**
     * The resultset.
     */
    private ResultSet res = null;

    /**
     * The row count.
     */
    private int intRowCount = 0;

    /**
     * The last row.
     */
    private String[] strLastRow = null;

    /**
     * Makes links from columns of the result table in the generated html.
     */
    private Hashtable hshLinkTable = null;

    /**
     * Create a query module with the actual connection.
     */
    public HtmlSQLQueryModule(Connection con){
        this.con = con;
        // reset() also creates the link table, so it must run before setLinkColumn or execQuery
        // can use hshLinkTable.
        reset();
    }

    /**
     * Add a line to the query.
     * For each "?" we need a parameter.
     *
     * @param line The next query line.
     */
    public void addQueryLine(String line){

        // Lines are trimmed and joined with one space, so "select a" then " from t" gives "select
        // a from t". Every '?' character counts as a marker, including one inside a quoted
        // literal.
        String q = line.trim();
        if(strQuery == null)
            strQuery = q;
        else
            strQuery = strQuery + " " + q;

        // find the number of query params
        for(int i=0;i<q.length();i++)
            if(q.charAt(i)=='?')
                intQueryParams++;
    }


    /**
     * Exeute the query.
     *
     * @return The query result as html string.
     */
    public String execQuery(){

        ResultSetMetaData rsmd  =   null;
        String[]          strHeader =   null;
        boolean[]         blnRightAlign = null;
        int[]             intType = null;

        try {

            // A missing or surplus parameter throws a RuntimeException here, before any statement
            // exists. It is not caught below, so the query and parameters stay set.
            prepareQuery(); // validates the query parameters
            PreparedStatement pstmt = con.prepareStatement(strQuery);
            // Kept in the field so reset() can close it. execQuery never closes the statement or
            // result set itself, so they stay open until the next reset().
            stmt = pstmt;
            for(int i=0;i<intQueryParams;i++)
                pstmt.setObject(i+1, objQueryParams[i]);
            res = pstmt.executeQuery();

            // make ready
            rsmd        = null;
            strHeader   = null;
            blnRightAlign = null;
            intType  = null;
		} catch(SQLException e) {
		    // Any SQL failure clears the query, parameters and link columns, so the caller must
		    // rebuild the whole query before trying again.
		    reset();
		    throw new RuntimeException("execQuery(exec): " + e.toString());
		}

        try {
            rsmd = res.getMetaData();
            // One slot per column. After the loop it holds the values of the final row, or only
            // nulls when the result is empty.
            strLastRow = new String[rsmd.getColumnCount()];

            strHeader = new String[rsmd.getColumnCount()];
            blnRightAlign = new boolean[rsmd.getColumnCount()];
            intType = new int[rsmd.getColumnCount()];

            rsmd = res.getMetaData();
            for(int i=0;i<rsmd.getColumnCount();i++){
                // The label holds the "as" alias. The plain column name is the fallback when the
                // driver reports no label.
                strHeader[i] = rsmd.getColumnLabel(i+1);
                if(strHeader[i] == null || strHeader[i].length() == 0)
                    strHeader[i] = rsmd.getColumnName(i+1);

                intType[i]    = rsmd.getColumnType(i+1);
                // Only the listed numeric types are right aligned. Every other type, including
                // DATE and TIME, keeps the false default and is left aligned.
                switch(intType[i]){
                // right alignment
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE: blnRightAlign[i] = true; break;

                // left alignment
	            case Types.CHAR:
	            case Types.VARCHAR:

	            default           :
	            }
            }
        } catch(SQLException e) {
		    reset();
		    throw new RuntimeException("execQuery(metadata): " + e.toString());
		}

		StringBuffer strb = new StringBuffer();

		// start a table
		strb.append("<table border=\"1\" cellpadding=\"4\" cellspacing=\"0\" width=\"100%\">\n");

		// header
		try {
            strb.append("<tr>");
            for(int i=0;i<rsmd.getColumnCount();i++){
                strb.append("<td nowrap=\"nowrap\" valign=\"middle\" ");
                    if(blnRightAlign[i])
                        strb.append("align=\"right\"");
                    else
                        strb.append("align=\"left\"");
                strb.append(">");
                strb.append("<b>"+strHeader[i]+"</b>");
                strb.append("</td>");
            }
            strb.append(" </tr>\n");
		} catch(SQLException e) {
		    reset();
		    throw new RuntimeException("execQuery(header): " + e.toString());
		}

        // result
        try{
            // The counter is only cleared by reset(), so two execQuery runs without reset() in
            // between add their row counts together.
            while (res.next() ){
                intRowCount++;

                strb.append("<tr>");
                for(int i=0;i<rsmd.getColumnCount();i++){

                    strb.append("<td nowrap=\"nowrap\" valign=\"middle\" ");
                        if(blnRightAlign[i])
                            strb.append("align=\"right\"");
                        else
                            strb.append("align=\"left\"");
                    strb.append(">");

                    // bring some special colum types into a human form
                    String strValue = null;
                    // DATE and TIME go through the HelperDT formatters. All other types use the
                    // driver's string form, which is null for SQL NULL.
                    switch(intType[i]){
                    case Types.DATE:  strValue = HelperDT.getDDMMYYYY(res.getDate(i+1)); break;
                    case Types.TIME:  strValue = HelperDT.getHHMMSS(res.getTime(i+1));   break;
                    default:          strValue = res.getString(i+1); break;
                    }

                    // remember latest row value
                    strLastRow[i]=strValue;

                    // Keys are 0-based column indexes, matching i. setLinkColumn converts from the
                    // 1-based column number.
                    String strLinkParam = (String)hshLinkTable.get(new Integer(i));
                    if(strLinkParam != null){
						// The URL-encoded cell value goes into the template's "?" and the result
						// is HTML-escaped for the attribute. Template "kd=?" with "Muster AG"
						// gives href "?kd=Muster+AG".
						strLinkParam = HelperFilter.replaceMore(strLinkParam,"?", encodeUrl(strValue));
						strb.append("<a href=\"?"+escapeHtml(strLinkParam)+"\">");
					}

					// escapeHtml passes null through, and StringBuffer writes a null String as the
					// four letters "null".
					strb.append(escapeHtml(strValue));

					if(strLinkParam != null)
						strb.append("</a>");

                    strb.append("</td>");
                }

                strb.append("</tr>\n");
            }
		} catch(SQLException e) {
		    reset();
		    throw new RuntimeException("execQuery(result): " + e.toString());
		}

        // end the table
        strb.append("</table>\n");

        // An empty result still yields the table with its header row.
        return strb.toString();
    }

    /**
     * Get the last row from the query result.
     *
     * @return The values of the last row.
     */
    public String[] getLastRow(){
        return strLastRow;
    }

    /**
     * Get the row count.
     *
     * @return The number of rows.
     */
    public int getRowCount(){
        return intRowCount;
    }

    /**
     * Test the application.
     */
    public static void main(String[] args) throws SQLException{

        SQLconnection.setDB_User("benutzer");
        SQLconnection.setDB_Pass("kennwort");
        SQLconnection.setDB_Database("webshop");

        Connection con = null;
        try {
            con = SQLconnection.getConnection();
        } catch (SQLException ex) {
            System.out.println(ex);
            HelperIO.close(con);
            return;
        }

        HtmlSQLQueryModule hm = new HtmlSQLQueryModule(con);

        hm.addQueryLine("select pk_customer as Kunde,inv_name_1 as Name,dec(sum(total_brutto),9,2) as Brutto");
        hm.addQueryLine(" from customer_orders_hd");
        hm.addQueryLine(" group by pk_customer,inv_name_1");
        hm.addQueryLine(" order by Brutto desc");

        String res = hm.execQuery();
        System.out.println(res);

        HelperIO.close(con);


    }

    /**
     * Check that the parameter values for the query are all set.
     */
    private void prepareQuery(){

        // With markers in the query, at least one setQueryParam call is required. A query without
        // markers passes with no parameters.
        if(intQueryParams != 0)
            if(objQueryParams == null)
                throw new RuntimeException("prepareQuery: no query parameter was set");

        // The array is sized by the first setQueryParam call, so every addQueryLine must come
        // before any setter. A marker added later makes the lengths differ here.
        if(objQueryParams != null && intQueryParams != objQueryParams.length)
            throw new RuntimeException("prepareQuery: queryparameter set and requested differ");

        // check if all params are set
        boolean blnValid = true;
        // Every slot must be filled. Passing a null String, Date or Time to a setter leaves the
        // slot null and fails here.
        for(int i=0;i<intQueryParams;i++)
            if(objQueryParams[i] == null)
                blnValid = false;

        if(!blnValid)
            throw new RuntimeException("prepareQuery: query parameters not set");
    }

    /**
     * Reset the query.
     */
    public void reset(){
        // Everything is cleared, including link columns, so setLinkColumn calls made before
        // reset() are lost.
        strQuery = null;
        intQueryParams = 0;
        objQueryParams = null;

        intRowCount = 0;
        strLastRow = null;

        hshLinkTable = new Hashtable();

        // The result set is closed before the statement that produced it.
        if(res!= null){
            HelperIO.close(res);
            res = null;
        }

        if(stmt!= null){
            HelperIO.close(stmt);
            stmt = null;
        }

    }

    /**
     * Sanity check.
     */
    private void sanity_check(int idx){

        // allocate query param space
        if(objQueryParams == null)
            objQueryParams = new Object[intQueryParams];

        // Indexes run from 1 to the marker count. With no markers the array has length 0 and every
        // index is rejected.
        if(idx < 1 || idx > intQueryParams)
            throw new RuntimeException("setQueryParam: " + idx + " is out of range");

    }

    /**
     * Escape a value for use in html text or attributes.
     */
    private static String escapeHtml(String s){
        // A null value passes through unchanged.
        return (s == null) ? null : HelperHTML.toHTML(s);
    }

    /**
     * Encode a value for use in an url.
     */
    private static String encodeUrl(String s){
        if(s == null)
            return null;
        try {
            // Java platforms always support UTF-8, so the catch is not expected to run. URLEncoder
            // turns a space into "+".
            return URLEncoder.encode(s, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            throw new RuntimeException("encodeUrl: " + e.toString());
        }
    }

    // ==========================================================================
	// setXXXX methods
	// ==========================================================================

    /**
	 * Put a parameter to the webpage which contains
	 * the value of column intColumn of the actual row.
	 *
	 * @param intColumn The number of the column, starting with 1.
	 * @param strParam The parameter id.
	 */
	public void setLinkColumn(int intColumn,String strParam)
	{
	    // Stored 0-based to match the loop index in execQuery, so column 1 becomes key 0. A second
	    // call for the same column replaces its template.
	    hshLinkTable.put(new Integer(intColumn-1),strParam);
	}

	// ==========================================================================
	// setQueryParam methods
	// ==========================================================================

	/**
     * Set the value of a double parameter.
     *
     * @param idx The position of the query parameter starting with 1.
     * @param val The value of the parameter.
     */
    public void setQueryParam(int idx, double val) {

        sanity_check(idx);

        // Boxed so the value can sit in the Object array and reach setObject as a Double.
        objQueryParams[idx-1]=new Double(val);
    }

    /**
     * Set the value of a float parameter.
     *
     * @param idx The position of the query parameter starting with 1.
     * @param val The value of the parameter.
     */
    public void setQueryParam(int idx, float val) {

        sanity_check(idx);

        objQueryParams[idx-1]=new Float(val);
    }

    /**
     * Set the value of an integer parameter.
     *
     * @param idx The position of the query parameter starting with 1.
     * @param val The value of the parameter.
     */
    public void setQueryParam(int idx, int val) {

        sanity_check(idx);

        objQueryParams[idx-1]=new Integer(val);
    }

    /**
     * Set the value of a long parameter.
     *
     * @param idx The position of the query parameter starting with 1.
     * @param val The value of the parameter.
     */
    public void setQueryParam(int idx, long val) {

        sanity_check(idx);

        objQueryParams[idx-1]=new Long(val);
    }


    /**
     * Set the value of a String parameter.
     *
     * @param idx The position of the query parameter starting with 1.
     * @param val The value of the parameter.
     */
    public void setQueryParam(int idx, String val) {

        sanity_check(idx);

        // A null is accepted here but rejected by prepareQuery when the query runs.
        objQueryParams[idx-1]=val;
    }

	/**
	 * Set the value of a Date parameter.
	 *
	 * @param idx The position of the query parameter starting with 1.
	 * @param val The value of the parameter.
	 */
	public void setQueryParam(int idx, Date val) {

        sanity_check(idx);

        objQueryParams[idx-1]=val;
    }

	/**
     * Set the value of a Time parameter.
     *
     * @param idx The position of the query parameter starting with 1.
     * @param val The value of the parameter.
     */
    public void setQueryParam(int idx, Time val) {

        sanity_check(idx);

        objQueryParams[idx-1]=val;
    }


}
