package net.welvora.httpd.servlet.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An uploaded file of a multipart/form-data request. Its content is read
 * from the request when it is written.
 */
public class FilePart extends Part
{

	private MultipartParser mp;
	private String strFilePath;
	private boolean blnRead = false;

	FilePart(String strName, MultipartParser mp, String strFilePath)
	{
		super(strName);
		this.mp = mp;
		this.strFilePath = strFilePath;
	}

	public boolean isFile()
	{
		return true;
	}

	/**
	 * @return  The path the browser sent
	 */
	public String getFilePath()
	{
		return strFilePath;
	}

	/**
	 * @return  The file name without any directory, or null if the browser sent none
	 */
	public String getFileName()
	{
		// Browsers may send either separator, so the name starts after the last one. With neither,
		// lastIndexOf gives -1 and the whole path is kept. A path ending in a separator yields ""
		// and so null.
		String strName = strFilePath.substring(Math.max(strFilePath.lastIndexOf('/'), strFilePath.lastIndexOf('\\')) + 1);
		return strName.length() == 0 ? null : strName;
	}

	/**
	 * Writes the content to a file; a directory gets the file under its file name,
	 * and the content is skipped if there is no file name.
	 *
	 * @return  The number of bytes written
	 */
	public long writeTo(File fl) throws IOException
	{
		// A plain file path is written as given. A directory gets getFileName() inside it.
		if (fl.isDirectory())
		{
			String strFileName = getFileName();
			if (strFileName == null)
			{
				// The body is still read, with nothing written, so the parser moves past this
				// part.
				return writeTo((OutputStream) null);
			}
			fl = new File(fl, strFileName);
		}
		OutputStream os = new BufferedOutputStream(new FileOutputStream(fl));
		try
		{
			return writeTo(os);
		}
		finally
		{
			// Closed even if reading the body fails.
			os.close();
		}
	}

	/**
	 * Writes the content to a stream (null skips it); only the first call reads it.
	 */
	public long writeTo(OutputStream os) throws IOException
	{
		// The body comes off the request stream and can be read only once. Later calls write
		// nothing and return 0.
		if (blnRead)
		{
			return 0;
		}
		blnRead = true;
		return mp.readBody(os);
	}

}
