/*
 * A form field whose body is held as the raw bytes it was read with.
 */
package net.welvora.httpd.servlet.util;

import java.io.UnsupportedEncodingException;

/**
 * A plain form field of a multipart/form-data request.
 */
public class ParamPart extends Part
{

	private byte[] bytValue;

	ParamPart(String strName, byte[] bytValue)
	{
		super(strName);
		this.bytValue = bytValue;
	}

	public boolean isParam()
	{
		return true;
	}

	public String getStringValue() throws UnsupportedEncodingException
	{
		// Each byte becomes one char.
		return new String(bytValue, "ISO-8859-1");
	}

}
