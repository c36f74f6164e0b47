package de.norvania.template;

import de.norvania.codecs.TextCodec;
import de.norvania.sort.ComparatorString;
import de.norvania.sort.HelperSort;
import de.norvania.util.ByteString;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperFormat;
import de.norvania.util.HelperIO;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** A simple template parser. 
  * 
  * Enables different kind of string replacement
  * 
  * Simple replacement, if test, loops and method invoking
  * 
  * <P>Simple replacement means:</P>
  * 
  * <BLOCKQUOTE><PRE>
  * // The folliwing code will just replace [%myvar1%] and [%myvar2%] with the data
  * // of two variables.
  * TemplateParser tp = new TemplateParser();
  * tp.setVar("myvar1", strMyVar1);
  * tp.setVar("myvar2", strMyVar2);
  * String strResult = tp.process("[%myvar1%]+[%myvar2%]");
  * </PRE></BLOCKQUOTE>
  * 
  * If test means:
  * 
  * <BLOCKQUOTE><PRE>
  * // The following code will check the variable [myvar1] with the integer 4
  * // or check the variable [myvar2] with the integer 2
  * // The following code demands two variables myvar1 and myvar2
  * <A STYLE="color:red">[%if myvar1>4%]4 is smaller than [%myvar1%]<A STYLE="color:blue">[%endif%]</A>
  * <A STYLE="color:red">[%if myvar2==2%]myvar2 has 2<A STYLE="color:blue">[%else%]myvar2 has not 2<A STYLE="color:blue">[%endif%]</A></A>
  * </PRE></BLOCKQUOTE>
  * 
  * Loops means:
  * 
  * <BLOCKQUOTE><PRE>
  * // The folliwing code will just return the list of element of the Vector
  * // vecMyVector. The name of the vector is myvector
  * <A STYLE="color:red">[%loop myvector%]</A><A STYLE="color:blue">[%elem.strVAL%];</A><A STYLE="color:red">[%endloop%]</A>
  * </PRE></BLOCKQUOTE>
  * 
  * Calling an method means:
  * 
  * <BLOCKQUOTE><PRE>
  * // The folliwing code will replace the [%myvar1.toString()%] with
  * // the result of the method toString()
  * tp.setVar("myvar1", new java.util.Date());
  * String strResult = tp.process("[%myvar1.toString()%]");
  * </PRE></BLOCKQUOTE>
  * 
  * WARNING: The TemplateParser works on variables on class variables 
  * and method calls.
  * 
  */
@SuppressWarnings("unchecked")
public class TemplateParser
   {
   /** The variable pool: A hashtable of references */
   private Hashtable hshVars = new Hashtable();
   
   
   /** Variable assignment exception */
   private String strVariableError = null;
   
   
   /** The text codec */
   private TextCodec tcString = null;
   
   
   /** True, when the textcodec is enabled */
   private boolean blnTextCodecEnabled = true;
   
   
   /** True, when debug output is enables in case of a variable assignment exception */
   private boolean blnDebug = true;
   
   
   /** Byte string holding all the content of a loop */
   private ByteString bytstrCurrLoopContent = null;
   
   
   /** Name of the currently used loop variable (or null for no loop) */
   private String strCurrLoopVar = null;
   
   
   /** The object referenced by parent loop variable. null, there is no parent loop variable */
   private Object objCurrLoopObject = null;
   
   
   /** Name of the loop variable (lowercase) that names the current loop element */
   private String strCurrLoopName = null;
   
   
   /** The current stack position in evaluating if statements */
   private int intIfStack = 0;
   
   
   /** An array where false indicates a skip of the token or parsing area */
   private boolean[] blnIfTrue = null;


   /** Deletes the data of a variable 
     * 
     * @param strName The name of the variable
     */
   public void clearVar(String strName)
      {
      hshVars.remove(strName.toLowerCase());
      }
   
   
   
   
   /** Deletes the data of all variables
     */
   public void clearVars()
      {
      hshVars.clear();
      }
   
   
   
   
   /** Enables or disables the transparent <I>debug mode</I>. When debug mode
     * is on a replacement value can be generated when a variable assignment 
     * error is detected. This replacement value is a string which contains detailed
     * information about the assignment error.
     */
   public void debug(boolean blnDebug)
      {
      this.blnDebug = blnDebug;
      }
   
   
   
   
   /** Converts all variables to one string which can be used for debugging purposes
     @param strDelimiter_1 A string to be inserted after the variable name
     @param strDelimiter_2 A string to be inserted after the variable
     @return One string containing all variables of that instance of TemplateParser
     */
   public String dumpVarsAsString(String strDelimiter_1, String strDelimiter_2)
      {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Hashtable enumeration order is unspecified, and unlike toString this output is not sorted.
      Enumeration e = hshVars.keys();
      while(e.hasMoreElements())
         {
         String strKey = (String)e.nextElement();
         Object objVal = hshVars.get(strKey);
         try
            {
            baos.write(strKey.getBytes());
            baos.write(strDelimiter_1.getBytes());
            // Values use template formatting with width 0 and intNks 0.
            object2string(objVal, 0, 0, baos);
            baos.write(strDelimiter_2.getBytes());
            }
         catch(IOException e2)
            {
            }
         }
      return new String(baos.toByteArray());
      }




   
   
   /** checks an if expression and return the result of the evaluation */
   private boolean evaluateIf(String strExpr)
      {
      String strVar = "";
      String strOpr = "";
      String strCmp = "";
      
      // Scan the expression for the different elements
      for(int i=0; i<strExpr.length(); i++)
         {
         char ch = strExpr.charAt(i);
         // Operator characters count only from index 1, so a leading '!' stays in the name and
         // becomes negation. "!count>=3" splits into "!count", ">=" and "3".
         if(i>0)
            {
            switch(ch)
               {
               // !=<>
               case '=' : case '>': case '<': case '!':
                  // Every operator character after the first position joins strOpr, even once
                  // comparison text has started. A combination not listed below throws.
                  strOpr += ch;
                  continue;
               }
            }
         
         // No operator char - then there is no operator
         if(strOpr.length()==0)
            strVar += ch;
         else
            strCmp += ch;
         }
      
      // Get variable
      boolean blnNegation = false;
      if(strVar.startsWith("!"))
         {
         blnNegation = true;
         strVar = strVar.substring(1);
         }
      
      // variable evaluation
      Object objVal = getVariable(strVar);
      // A lookup error, or an empty string without an operator, is false before negation is
      // applied, so "!missing" is false as well. In non-debug mode a missing variable returns ""
      // and tests false this way.
      if(strVariableError!=null || (strOpr.length()==0 && "".equals(objVal)))
         return false;
      
      // When a field has no operator we compare the boolean
      // variables to the constant true
      boolean blnResult;
      // A bare Boolean is compared with true, so "if flag" and "if !flag" both work.
      if(objVal instanceof Boolean && strOpr.length()==0)
         {
         strOpr = "==";
         strCmp = "true";
         }
      
      // Remove string ""
      if(strCmp.length()>1 && strCmp.startsWith("\"") && strCmp.endsWith("\""))
         {
         // Surrounding double quotes are stripped, so the quoted text "abc" compares with abc. A
         // lone quote character is kept.
         strCmp = strCmp.substring(1);
         strCmp = strCmp.substring(0, strCmp.length()-1);
         }
      
      // Get the operator
      final int OP_EQUAL = 0;
      final int OP_GT = 1;
      final int OP_LS = 2;
      final int OP_NE = 3;
      final int OP_LSE = 4;
      final int OP_GTE = 5;
      // "<>" is an alias of "!=", "=<" of "<=" and "=>" of ">=".
      int intOpr = -1;
      if(strOpr.equals("==")) intOpr = OP_EQUAL;
      if(strOpr.equals(">")) intOpr = OP_GT;
      if(strOpr.equals("<")) intOpr = OP_LS;
      if(strOpr.equals("!=")||strOpr.equals("<>")) intOpr = OP_NE;
      if(strOpr.equals("<=")||strOpr.equals("=<")) intOpr = OP_LSE;
      if(strOpr.equals(">=")||strOpr.equals("=>")) intOpr = OP_GTE;
      if(intOpr==-1)
         throw new RuntimeException("Unknown expression "+strExpr);

      // Now decide on its type
      if(objVal instanceof Double)
         {
         blnResult = false;
         double dbl1 = ((Double)objVal).doubleValue();
         // The comparison text is parsed in the variable's own type. Non-numeric text throws
         // NumberFormatException, which no process overload catches.
         double dbl2 = new Double(strCmp).doubleValue();
         switch(intOpr)
            {
            case OP_EQUAL: blnResult = (dbl1==dbl2); break;
            case OP_GT: blnResult = (dbl1>dbl2); break;
            case OP_LS: blnResult = (dbl1<dbl2); break;
            case OP_NE: blnResult = (dbl1!=dbl2); break;
            case OP_LSE: blnResult = (dbl1<=dbl2); break;
            case OP_GTE: blnResult = (dbl1>=dbl2); break;
            }
         
         // Negation?
         if(blnResult^blnNegation)
            return true;
         return false;
         }
      else if(objVal instanceof Float)
         {
         blnResult = false;
         float flt1 = ((Float)objVal).floatValue();
         float flt2 = new Float(strCmp).floatValue();
         switch(intOpr)
            {
            case OP_EQUAL: blnResult = (flt1==flt2); break;
            case OP_GT: blnResult = (flt1>flt2); break;
            case OP_LS: blnResult = (flt1<flt2); break;
            case OP_NE: blnResult = (flt1!=flt2); break;
            case OP_LSE: blnResult = (flt1<=flt2); break;
            case OP_GTE: blnResult = (flt1>=flt2); break;
            }
         
         // Negation?
         if(blnResult^blnNegation)
            return true;
         return false;
         }
      else if(objVal instanceof Integer)
         {
         blnResult = false;
         int int1 = ((Integer)objVal).intValue();
         int int2 = new Integer(strCmp).intValue();
         switch(intOpr)
            {
            case OP_EQUAL: blnResult = (int1==int2); break;
            case OP_GT: blnResult = (int1>int2); break;
            case OP_LS: blnResult = (int1<int2); break;
            case OP_NE: blnResult = (int1!=int2); break;
            case OP_LSE: blnResult = (int1<=int2); break;
            case OP_GTE: blnResult = (int1>=int2); break;
            }
         
         // Negation?
         if(blnResult^blnNegation)
            return true;
         return false;
         }
      else if(objVal instanceof Long)
         {
         blnResult = false;
         long lng1 = ((Long)objVal).longValue();
         long lng2 = new Long(strCmp).longValue();
         switch(intOpr)
            {
            case OP_EQUAL: blnResult = (lng1==lng2); break;
            case OP_GT: blnResult = (lng1>lng2); break;
            case OP_LS: blnResult = (lng1<lng2); break;
            case OP_NE: blnResult = (lng1!=lng2); break;
            case OP_LSE: blnResult = (lng1<=lng2); break;
            case OP_GTE: blnResult = (lng1>=lng2); break;
            }
         
         // Negation?
         if(blnResult^blnNegation)
            return true;
         return false;
         }
      else if(objVal instanceof Boolean)
         {
         // Only == and != are defined for Boolean. Other operators leave the result false before
         // negation.
         blnResult = false;
         boolean bln1 = ((Boolean)objVal).booleanValue();
         boolean bln2 = new Boolean(strCmp).booleanValue();
         switch(intOpr)
            {
            case OP_EQUAL: blnResult = (bln1==bln2); break;
            case OP_NE: blnResult = (bln1!=bln2); break;
            }
         
         // Negation?
         if(blnResult^blnNegation)
            return true;
         return false;
         }
      else if(objVal instanceof String)
         {
         blnResult = false;
         // Strings compare lexicographically, so "10" is less than "9".
         int ii = ((String)objVal).compareTo(strCmp);
         switch(intOpr)
            {
            case OP_EQUAL: blnResult = (ii==0); break;
            case OP_GT: blnResult = (ii>0); break;
            case OP_LS: blnResult = (ii<0); break;
            case OP_NE: blnResult = (ii!=0); break;
            case OP_LSE: blnResult = (ii<=0); break;
            case OP_GTE: blnResult = (ii>=0); break;
            }
         
         // Negation?
         if(blnResult^blnNegation)
            return true;
         return false;
         }
      else
         throw new RuntimeException("Unknown datatype for variable "+strVar);
      }
   
   
   
   
   
   /** Evaluates the enclosed token [%token%]. Returns true, if the token was
     * a control token (if, else, endif, loop, endloop) or skipped by a false if-statement.
     */
   private boolean evaluateToken(String s, OutputStream out) throws IOException
      {
      // Lowercase copy for the command detection
      String strTokenCmp = s.toLowerCase();
      
      // If command
      if(strCurrLoopVar==null)
         {
         // Control tokens are evaluated only while no loop body is being recorded. Inside a body
         // they are stored and evaluated on replay.
         if(strTokenCmp.startsWith("if "))
            {
            intIfStack++;
            // Under a false enclosing if the expression is not evaluated at all and the new level
            // stays false, so no error text appears for it.
            if(blnIfTrue[intIfStack-1])
               {
               // Check the if-statement and set the result on the current stack position
               blnIfTrue[intIfStack] = evaluateIf(HelperExtract.getRight(s, " ").trim());
               
               // On exception - add the error string to the output
               if(strVariableError!=null)
                  {
                  // The error text is written where the if token stood. evaluateIf has already
                  // returned false for it.
                  out.write(strVariableError.getBytes());
                  strVariableError = null;
                  }
               }
            else
               blnIfTrue[intIfStack] = false;
            return true;
            }
         else if(strTokenCmp.startsWith("else"))
            {
            // If we have a higher stack result then we display the else field
            // In case of an empty if-statement or a false if-statement we stay in the else too
            if(intIfStack==0 || blnIfTrue[intIfStack-1])
               blnIfTrue[intIfStack] = !blnIfTrue[intIfStack];
            // Else flips the current level only when the enclosing level is true, so under a false
            // parent both branches stay hidden. At level 0 it flips the top-level flag itself.
            return true;
            }
         else if(strTokenCmp.startsWith("endif"))
            {
            // Endif pops one level. The popped flag is overwritten by the next if at that depth.
            intIfStack--;
            return true;
            }
         
         // If the current stack position is false we don't proceed with token detection
         else if(!blnIfTrue[intIfStack])
            return true;
         }
      
      // Loop determination
      if(strTokenCmp.startsWith("loop "))
         { strCurrLoopVar = HelperExtract.getRight(s, " ").trim(); bytstrCurrLoopContent = new ByteString(); return true; }
      // Endloop replays the recorded body for every element and then leaves recording mode.
      if(strTokenCmp.equals("endloop"))
         {
         loop(strCurrLoopVar, bytstrCurrLoopContent.toByteArray(), out);
         strCurrLoopVar = null;
         return true;
         }
      
      // Buffer
      if(strCurrLoopVar!=null)
         return false;
      
      // Default field formatting
      int intVks = 0;
      // Without a comma, numbers get no fixed width and two fraction digits, and other values are
      // not padded.
      int intNks = 2;
      String strNewToken = s;
      
      // We have a comma indicating the type of adjusting (left shifted or right shifted) and
      // the length of the desired field.
      StringTokenizer strt = new StringTokenizer(s, ",");
      // The token format is "name[,a[,b]]". With one number it becomes intNks; with two, the first
      // is intVks and the second intNks. "price,3" gives no width and 3 fraction digits;
      // "name,20,1" gives a 20-wide right-shifted field.
      if(strt.hasMoreTokens())
         strNewToken = strt.nextToken();
      if(strt.hasMoreTokens())
         {
         intNks = Integer.parseInt(strt.nextToken());
         if(strt.hasMoreTokens())
            {
            intVks = intNks;
            intNks = Integer.parseInt(strt.nextToken());
            }
         }
      String strToken = strNewToken;
      
      // Just insert the variable into the stream
      Object objOutput = getVariable(strToken);
      // On a lookup error the error text replaces the value.
      if(strVariableError!=null)
         out.write(strVariableError.getBytes());
      else
         object2string(objOutput, intVks, intNks, out);
      
      // Not a control token
      return false;
      }

   
   
   
   /** Returns the variable given in s. If no variable was found the
     * return value will be null in debug mode and an empty string otherwise.
     * In case of a variable-get exception the errormessage is set
     * to strVariableError.
     */
   private Object getVariable(String s)
      {
      // Set default of the errormessage
      strVariableError = null;
      
      // Do we have an loop assignment or just a normal variable?
      String strOutput = s;
      // Only the first dot splits the name. The rest is one field or method name, so "a.b.c" asks
      // for a field named "b.c".
      int pp = s.indexOf(".");
      String strName = (pp==-1 ? s : s.substring(0, pp)).toLowerCase();
      // The current loop element is used unless the prefix names a pool variable other than the
      // loop variable. Inside a loop an unknown prefix such as "elem" therefore also resolves to
      // the element. Outside a loop objCurrLoopObject is null and the pool is used.
      Object objOutput = (hshVars.containsKey(strName) && !strName.equals(strCurrLoopName)) ? null : objCurrLoopObject;
      if(pp==-1)
         {
         // Get the objOutput from the variable
         // If we are in a loop we keep the old value
         if(objOutput==null)
            objOutput = hshVars.get(s.toLowerCase());
         if(objOutput==null)
            return getVariable_debug(" [* Variable \""+s+"\" not set*]");
         return objOutput;
         }
      else
         {
         // If we are in a loop we keep the old value
         if(objOutput==null)
            {
            objOutput = hshVars.get(s.substring(0, pp).toLowerCase());
            if(objOutput==null)
               return getVariable_debug(" [*Variable \""+s.substring(0, pp)+"\" for \""+strOutput+"\" not set*] ");
            }
         
         // Use reflection to receive the variable
         String strToken = s.substring(pp+1);
         
         // Methodinvoke?
         if(strToken.endsWith("()"))
            {
            strToken = strToken.substring(0, strToken.length()-2);
            Method meth;
            try
               {
               // getMethod finds only public no-argument methods, inherited ones included. Each
               // failure becomes an error text, not an exception.
               meth = objOutput.getClass().getMethod(strToken);
               objOutput = meth.invoke(objOutput);
               return objOutput;
               }
            catch(NoSuchMethodException e)
               { return getVariable_debug(" [*Method \""+strToken+"()\" not found for \""+strOutput+"\"*] "); }
            catch(IllegalAccessException e)
               { return getVariable_debug(" [*Method \""+strToken+"()\" cannot be accessed for \""+strOutput+"\"*] "); }
            catch(InvocationTargetException e)
               { return getVariable_debug(" [*Method \""+strToken+"()\" cannot be invoked for \""+strOutput+"\"*] "); }
            catch(Throwable e)
               { return getVariable_debug(" [*Method \""+strToken+"()\" for \""+strOutput+"\" caused "+e.toString()+"*] "); }
            }
         
         // Arraylength?
         if(strToken.equals("length") && objOutput.getClass().isArray())
            {
            // "length" on an array yields its element count as an Integer.
            return new Integer(((Object[])objOutput).length);
            }

         // Else just get the field
         try
            {
            // getField finds only public fields, inherited ones included.
            Field field = objOutput.getClass().getField(strToken);
            objOutput = field.get(objOutput);
            return objOutput;
            }
         catch(NoSuchFieldException e)
            { return getVariable_debug(" [*Variable \""+strOutput+"\" not found*] "); }
         catch(IllegalAccessException e)
            { return getVariable_debug(" [*Variable \""+strOutput+"\" cannot be accessed*] "); }
         catch(Throwable e)
            { return getVariable_debug(" [*Variable \""+strOutput+"\" caused "+e.toString()+"*] "); }
         }
      }

   
   
   
   /** Internal hook for handling variable gets in debug mode */
   private Object getVariable_debug(String strErrorMsg)
      {
      // Debug mode returns null and leaves an error text for the caller to write. Otherwise the
      // error is cleared and "" stands in, so the output shows nothing.
      if(blnDebug)
         {
         strVariableError = strErrorMsg;
         return null;
         }
      else
         {
         strVariableError = null;
         return "";
         }
      }
   
   
   
   
   /** Initializes some global preprocess variables */
   private void init_process()
      {
      // At startup we are always on position 0 which is 'true'
      // If we have an if-statement the position of the next if will be dependend
      // on the value of this if
      intIfStack = 0;
      // There are ten slots. Level 0 is the top level, so ifs nest at most nine deep.
      blnIfTrue = new boolean[10];
      blnIfTrue[intIfStack] = true;

      // Loop variable is empty at startup. In case of a loop situation the variable
      // is set or in case of a sub field re-managed
      objCurrLoopObject = null;
      }
   
   
   

   
   /** Processes one loop segment for each element of the loop variable.
     * The loop variable is either a Vector or an object array.
     */
   private void loop(String strLoopName, byte bytLoopBuffer[], OutputStream out) throws IOException
      {
      // Get the variable (which associated with the loop)
      Object o = getVariable(strLoopName);
      // This is set before iterating so getVariable maps the loop name to the current element.
      strCurrLoopName = strLoopName.toLowerCase();
      // A Vector is fetched through getVariable, so it may also be a field of an outer element.
      // Any other value is read from the pool directly and must be an Object[].
      if(o instanceof Vector)
         {
         Vector v = (Vector)o;
         for(int i=0; i<v.size(); i++)
            {
            objCurrLoopObject = v.elementAt(i);
            // Each element replays the body from a fresh stream, because process0 resets the
            // recording fields.
            process0(new ByteArrayInputStream(bytLoopBuffer), out);
            }
         }
      else
         {
         Object obj[] = (Object[])hshVars.get(strLoopName.toLowerCase());
         if(obj==null)
            throw new IllegalArgumentException("Template demands loop variable '"+strLoopName+"' but is not found in the variable stack");
         for(int i=0; i<obj.length; i++)
         	{
         	objCurrLoopObject = obj[i];
            process0(new ByteArrayInputStream(bytLoopBuffer), out);
         	}
         }
      // Clearing the element makes names resolve from the pool again after the loop.
      objCurrLoopObject = null;
      strCurrLoopVar = null;
      }
   
   
   
   
   /** Just a test routine */
   public static void main(String args[]) throws Throwable
      {
      TemplateParser tpl = new TemplateParser();
      String strQuery = "";
      // Each loop sits inside an if. Every body token names its loop variable, so it resolves to
      // the current element.
      strQuery += "[%if flag1%][%loop new%][%new.strVAL%][%endloop%][%endif%]\r\n";
      strQuery += "[%if flag2%][%loop old%][%old.strVAL%][%endloop%][%endif%]\r\n";
      
      Vector vecLoop1 = new Vector();
      TestClass cl = new TestClass();
      cl.strVAL = "1";
      vecLoop1.addElement(cl);
      tpl.setVar("flag1", true);
      tpl.setVar("new", vecLoop1);
      
      tpl.setVar("flag2", true);
      Vector vecLoop2 = new Vector();
      cl = new TestClass();
      cl.strVAL = "a";
      vecLoop2.addElement(cl);
      tpl.setVar("old", vecLoop2);
      
      System.out.println(tpl.process(strQuery));
      }
   
   
   
   
   
   /** Converts an object o to a string and write its content into the outputstream.
     * A null object will be written as "<null>".
     * @param o The object which will be converted into a string
     * @param intVks Length of the number field (if o is a number). May be 0 for unlimited lengths
     * @param intNks Number of fraction digits of o (if o is a number). For other objects value 0 means left shifted value, 1 means right shifted value.
     * @param out The outputstream where the string will be written into
     */
   private void object2string(Object o, int intVks, int intNks, OutputStream out) throws IOException
      {
      // Result
      String s = null;
      
      // Just insert the variable into the stream
      if(o==null)
         o = "<null>";
      
      // Convert Boolean
      if(o instanceof Boolean)
         s = ((Boolean)o).toString();
      
      // Convert Double
      else if(o instanceof Double)
         s = HelperFormat.number_rset(((Double)o).doubleValue(), intVks, intNks);
      
      // Convert Float
      else if(o instanceof Float)
         s = HelperFormat.number_rset(((Float)o).floatValue(), intVks, intNks);
      
      // Convert SQL Timestamp
      else if(o instanceof Timestamp)
         {
         // Timestamp, Time and java.sql.Date all extend java.util.Date, so they are tested before
         // Date. A time value of 0 prints as empty text.
         java.util.Date d = (java.util.Date)o;
         if(d.getTime()!=0)
            s = HelperDT.getDDMMYYYY(d)+" "+HelperDT.getHHMMSS(d);
         else
            s = "";
         }
      
      // Convert SQL Time
      else if(o instanceof Time)
         {
         java.util.Date d = (java.util.Date)o;
         if(d.getTime()!=0)
            s = HelperDT.getHHMMSS(d);
         else
            s = "";
         }
      
      // Convert SQL Date
      else if(o instanceof java.sql.Date)
         {
         java.util.Date d = (java.util.Date)o;
         if(d.getTime()!=0)
            s = HelperDT.getDDMMYYYY(d);
         else
            s = "";
         }
      
      // Convert Date
      else if(o instanceof Date)
         {
         java.util.Date d = (java.util.Date)o;
         if(d.getTime()!=0)
            s = HelperDT.getDDMMYYYY(d)+" "+HelperDT.getHHMMSS(d);
         else
            s = "";
         }
      
      else if(s==null)
         {
         // Integer, Long, String and the "<null>" marker end up here. Padding applies only with a
         // nonzero width.
         s = o.toString();
         
         // Shifting
         if(intVks!=0)
            {
            // intNks 0 uses lset and 1 uses rset. Any other value leaves the text unpadded.
            if(intNks==0)
               s = HelperFormat.lset(s, intVks, ' ');
            if(intNks==1)
               s = HelperFormat.rset(s, intVks, ' ');
            }
         }
      
      // Output it
      out.write(s.getBytes());
      }




   /** Preprocesses the whole inputstream 
     */
   public synchronized String process(InputStream in)
      {
      // Wrapping only adds buffering. This overload leaves the stream open.
      if(!(in instanceof BufferedInputStream))
         in = new BufferedInputStream(in);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
         {
         // All process overloads are synchronized because the parse state lives in instance
         // fields.
         init_process();
         process0(in, baos);
         }
      catch(IOException e)
         { throw new RuntimeException(e.toString()); }
      // The bytes are decoded with the platform default charset.
      return baos.toString();
      }
   
   
   
   
   /** Preprocesses the whole inputstream and closes it afterwards
     */
   public synchronized void process(InputStream in, OutputStream out) throws IOException
      {
      if(!(in instanceof BufferedInputStream))
         in = new BufferedInputStream(in);
      // The input is closed in every case. Throwables other than IOException are rethrown as
      // RuntimeException carrying only their text.
      try
         {
         init_process();
         process0(in, out);
         }
      catch(IOException e)
         { throw e; }
      catch(Throwable t)
         { throw new RuntimeException(t.toString()); }
      finally
         { HelperIO.close(in); }
      }


   
   
   /** Processes a whole input string
     */
   public synchronized String process(String str)
      {
      // Encoding and decoding both use the platform default charset, so plain text passes through
      // unchanged.
      ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes());
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // IOException is swallowed here. Runtime errors from evaluation still propagate.
      try
         {
         init_process();
         process0(bais, baos);
         }
      catch(IOException e)
         {  }
      return baos.toString();
      }
   
   
   
   
   /** Processes a whole input string
     */
   public synchronized void process(String str, OutputStream out) throws IOException
      {
      ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes());
      init_process();
      process0(bais, out);
      }
   
   
   
   
   
   /** Preprocesses the whole inputstream */
   private void process0(InputStream in, OutputStream out) throws IOException
      {
      // ByteString for storing loop entity before processing it.
      bytstrCurrLoopContent = new ByteString();
      // loop() re-enters process0 for each element, so the recording state starts fresh here. The
      // loop body has already been copied into a byte array by then.
      strCurrLoopVar = null;
      
      // Control token only mode
      boolean blnControlTokenOnly = false;
      // blnLineHasText is true once the current line has plain text or a value token. A control
      // token, or a token hidden by a false if, on a line without text sets blnControlTokenOnly.
      // That suppresses the rest of the line including its line break, so "[%endif%]\r\n" leaves
      // no empty line. Leading spaces count as text and keep the line.
      boolean blnLineHasText = false;
      
      // Loop for readin the bytes and detecting any token
      StringBuffer strbToken = new StringBuffer();
      int bytThis=0;
      // The stream is read one byte ahead so the two-byte delimiters "[%" and "%]" can be
      // recognised. bytNext always holds the byte after bytThis.
      int bytNext = in.read();
      boolean blnInToken = false;
      while(true)
         {
         bytThis = bytNext;
         // Reached only when the byte after the previous one was already -1. That happens on an
         // empty stream or when the stream ends right after a closing "%]"; nothing more is
         // written then.
         if(bytThis==-1)
            return;
         bytNext = in.read();
         // The final byte has no successor, so it can neither start nor end a token. It is written
         // after the loop.
         if(bytNext==-1)
            break;
         
         // Means starting a token
         if(bytThis=='[' && bytNext=='%' && !blnInToken)
            {
            blnInToken = true;
            // Only the '[' is consumed here. The '%' becomes bytThis on the next pass and is
            // appended to the token, so "[%name%]" collects "%name" and the leading character is
            // cut off later.
            strbToken.setLength(0);
            }
         
         // Means end of token
         else if(bytThis=='%' && bytNext==']' && blnInToken)
            {
            // We are out of the token until we read new tokens
            blnInToken = false;
            
            // Get the token string
            String strToken = strbToken.toString();
            // For "[%]" nothing was collected. continue keeps ']' in bytNext, so it is handled as
            // ordinary text on the next pass.
            if(strToken.length()==0)
               continue;
            
            // Cut the % wing
            strToken = strToken.substring(1);
            
            // Correct the token
            strToken = strToken.trim();
            
            // Evaluate the token
            if(evaluateToken(strToken, out))
               blnControlTokenOnly |= !blnLineHasText;
            else
               { blnControlTokenOnly = false; blnLineHasText = true; }
            
            // Inside a loop the token is recorded for processing the loop later
            if(strCurrLoopVar!=null)
               {
               // The loop token itself is not recorded. Every later token, including
               // if/else/endif, is stored with its delimiters and evaluated again for each
               // element.
               if(!strToken.toLowerCase().startsWith("loop "))
                  bytstrCurrLoopContent.append("[%"+strToken+"%]");
               }
            
            // Read the next byte after the token
            bytNext = in.read();
            }
         
         // We are in token
         else if(blnInToken)
            strbToken.append((char)bytThis);
         
         // Means ignored because of the if state
         else if(!blnIfTrue[intIfStack])
            continue;
         
         else // The default case - the next char
            {
            // When the current line is a line belonging to
            // a control token or sequences only tokens then we can ignore
            // the line feed when we contine writing it
            switch(bytThis)
               {
               case '\r':
                  break;
               case '\n':
                  // Only the newline resets the line state. '\r' changes nothing, so "\n" and
                  // "\r\n" endings behave alike.
                  blnLineHasText = false;
                  break;
               default:
                  blnControlTokenOnly = false;
                  blnLineHasText = true;
                  break;
               }
            
            // We do insert a new char. Is this a loop entity?
            if(!blnControlTokenOnly)
               {
               // While a loop body is recorded, text goes to the buffer instead of the output, and
               // loop() replays it per element.
               if(strCurrLoopVar!=null)
                  {
                  // Put this in the current loop buffer
                  bytstrCurrLoopContent.append((char)bytThis);
                  }
               else
                  {
                  // Output it
                  out.write(bytThis);
                  }
               }
            }
         }
      
      // Write the last char too (the code above didn't write it)
      if(!blnControlTokenOnly || (bytThis!='\r' && bytThis!='\n'))
         out.write(bytThis);
      }
   
   
   
   
   /** Sets the textcodec to a given object.
     * @param tc - text encoder/ decoder to use
     */
   public void setTextCodec(TextCodec tc)
      {
      tcString = tc;
      }
   
   
   
   
   /** Enables / disables using the text codec for string variables.
     */
   public void setTextCodecEnabled(boolean b)
      {
      blnTextCodecEnabled = b;
      }
   
   
   
   
   /** set/modify the data stored for one of the variables.
     @param strName  name of the variable to set
     @param var value to set
     */
   public void setVar(String strName, double var)
      {
      // Names are lowercased here and in every lookup, so variable names are case-insensitive.
      hshVars.put(strName.toLowerCase(), new Double(var));
      }
   
   
   
   
   /** set/modify the data stored for one of the variables.
     @param strName  name of the variable to set
     @param var value to set
     */
   public void setVar(String strName, float var)
      {
      hshVars.put(strName.toLowerCase(), new Float(var));
      }
   
   
   
   
   /** set/modify the data stored for one of the variables.
     @param strName  name of the variable to set
     @param var value to set
     */
   public void setVar(String strName, int var)
      {
      hshVars.put(strName.toLowerCase(), new Integer(var));
      }
   
   
   
   
   /** set/modify the data stored for one of the variables.
     @param strName  name of the variable to set
     @param var value to set
     */
   public void setVar(String strName, long var)
      {
      hshVars.put(strName.toLowerCase(), new Long(var));
      }
   
   
   
   
   /** Inserts an object into the variable pool
     */
   public void setVar(String strName, Object objVar)
      {
      // null removes the variable, so a later lookup reports it as not set.
      if(objVar==null)
         { hshVars.remove(strName.toLowerCase()); return; }
      hshVars.put(strName.toLowerCase(), objVar);
      }
   
   
   
   
   /**
     set/modify the data stored for one of the variables.
     @param strName  name of the variable to set
     @param var value to set (may be null to "unset")
     */
   public void setVar(String strName, String var)
      {
      // Strings are encoded once when stored. Enabling or replacing the codec later does not touch
      // values already stored.
      if(tcString!=null && blnTextCodecEnabled && var!=null)
         var = tcString.encode(var);
      
      // When a user writes a null then then we unset the value
      if(var==null)
         hshVars.remove(strName.toLowerCase());
      else
         hshVars.put(strName.toLowerCase(), var);
      }
   
   
   
   
   /**
     set/modify the data stored for one of the variables.
     @param strName  name of the variable to set
     @param var value to use
     */
   public void setVar(String strName, boolean var)
      {
      hshVars.put(strName.toLowerCase(), new Boolean(var));
      }
   
   

   
   
   /**
     dump all pairs to a string
     */
   public String toString()
      {
      Vector v = new Vector();
      Enumeration e = hshVars.keys();
      while(e.hasMoreElements())
         {
         String strKey = (String)e.nextElement();
         Object objData = hshVars.get(strKey);
         if(objData.getClass().isArray())
            {
            Object objTmp[] = (Object[])objData;
            StringBuffer strb = new StringBuffer();
            for(int i=0; i<objTmp.length; i++)
               {
               strb.append(objTmp[i].toString());
               strb.append(", ");
               }
            // Drops the ", " after the last element. An empty array yields "key=".
            if(strb.length()>2)
               strb.setLength(strb.length()-2);
            v.addElement(strKey+"="+strb.toString());
            }
         else
            {
            v.addElement(strKey+"="+objData.toString());
            }
         }
      
      // Each entry already reads key=value, so the variable name leads its sort key.
      HelperSort.quick(v, new ComparatorString());
      
      StringBuffer strb = new StringBuffer();
      for(int i=0; i<v.size(); i++)
         {
         strb.append((String)v.elementAt(i));
         strb.append("\r\n");
         }
      
      return strb.toString();
      }

   }
