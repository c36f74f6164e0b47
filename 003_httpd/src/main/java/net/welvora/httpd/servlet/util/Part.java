package net.welvora.httpd.servlet.util;

import java.io.UnsupportedEncodingException;

/**
 * Base of all form parts. toString casts to FilePart when isFile is true and to ParamPart when
 * isParam is true, so a subclass may only answer true for the type it really is.
 */
public abstract class Part
{

	//
	// Private member
	//
	private String strName;

	//
	// Public functions
	//
	/**
	 * Retrieve the field name obtained via form parsing if present. Use this
	 * in combination with the helper methods to process the content
	 *
	 * @return  The name of the field related to this object
	 */
	public String getName()
	{
		return this.strName;
	}

	/**
	 * The default implementation of Part. Both method isFile and isParam
	 * returns false. If you get back false for both of them its the same like
	 * no parsable part had been detected.
	 */
	public boolean isFile()
	{
		return false;
	}

	public boolean isParam()
	{
		return false;
	}

	/**
	 * Create a formated string with a summary of the content. This might be
	 * used while debugging or writing HTML
	 *
	 * @return  A formated string of this object
	 */
	public String toString()
	{
		if (this.isFile())
		{
			FilePart fp = (FilePart)this;
			return "File, Fieldname=" + strName +
					", File=" + fp.getFileName() +
					", Path=" + fp.getFilePath();
		}
		// else
		if (this.isParam())
		{
			// Params via string value
			// A other transformation might be needed here
			ParamPart pp = (ParamPart)this;
			try
			{
				return "Param, Fieldname=" + strName +
						", Value=" + pp.getStringValue();
			}
			catch (UnsupportedEncodingException e)
			{
				// A failing charset conversion yields the exception text instead of the summary.
				return e.toString();
			}
		}
		// else
		return "Unknown, Fieldname=" + strName;
	}

	//
	// Internal use
	//
	Part(String strName)
	{
		// Package-private, so only classes of this package create parts.
		this.strName = strName;
	}

}
