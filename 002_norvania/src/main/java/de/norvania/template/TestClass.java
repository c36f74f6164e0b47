/*
 * Plain value holder whose public fields template loop tokens such as [%new.strVAL%] read through
 * reflection.
 */
package de.norvania.template;

public class TestClass
   {
   public boolean blnVAL = false;
   public String strVAL = null;
   }
