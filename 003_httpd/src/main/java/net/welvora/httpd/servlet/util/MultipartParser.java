/*
 * Parses a multipart/form-data body in sequence. The constructor checks the type and size, takes
 * the boundary and skips the preamble. Each readNextPart reads one header block and then returns
 * either a FilePart, whose body is left in the stream, or a ParamPart, whose body is read whole
 * through readBody. bytLine is one shared line buffer, and blnDone records whether the closing
 * "--" boundary has been seen.
 */
package net.welvora.httpd.servlet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multipart/form-data request body part by part: a FilePart for
 * each uploaded file, a ParamPart for each other field.
 */
public class MultipartParser
{

	private ServletInputStream in;
	private byte[] bytBoundary;
	private byte[] bytLine = new byte[8 * 1024];
	private boolean blnDone = false;
	/**
	 * The file part returned last, whose body may still be unread.
	 */
	private FilePart lastFilePart = null;

	public MultipartParser(HttpServletRequest req, int intMaxSize) throws IOException
	{
		String strType = req.getContentType();
		if (strType == null || !strType.toLowerCase().startsWith("multipart/form-data"))
		{
			throw new IOException("Posted content type isn't multipart/form-data");
		}
		// An unknown length of -1 passes this check.
		if (req.getContentLength() > intMaxSize)
		{
			throw new IOException("Posted content length of " + req.getContentLength() + " exceeds limit of " + intMaxSize);
		}
		String strBoundary = getAttribute(strType, "boundary");
		if (strBoundary == null)
		{
			throw new IOException("Separation boundary was not specified");
		}
		// Lines between parts start with "--" followed by the boundary.
		bytBoundary = ("--" + strBoundary).getBytes("ISO-8859-1");
		in = new LimitedServletInputStream(req.getInputStream(), req.getContentLength());

		// Skip the preamble up to the first boundary
		while (true)
		{
			String strLine = readLine();
			if (strLine == null)
			{
				throw new IOException("Corrupt form data: premature ending");
			}
			if (strLine.startsWith("--" + strBoundary))
			{
				// An exact "--boundary--" line means the form has no parts.
				blnDone = strLine.equals("--" + strBoundary + "--");
				break;
			}
		}
	}

	/**
	 * @return  The next part, or null after the last one
	 */
	public Part readNextPart() throws IOException
	{
		if (lastFilePart != null)
		{
			// A FilePart leaves its body in the stream, so writeTo is called with null before the
			// next headers can be read; readBody skips the body when given null.
			lastFilePart.writeTo((OutputStream) null);
			lastFilePart = null;
		}
		if (blnDone)
		{
			return null;
		}

		String strName = null;
		String strFileName = null;
		String strLine;
		// Headers end at the first empty line.
		while ((strLine = readLine()) != null && strLine.length() > 0)
		{
			if (strLine.toLowerCase().startsWith("content-disposition:"))
			{
				strName = getAttribute(strLine, "name");
				strFileName = getAttribute(strLine, "filename");
			}
		}
		if (strLine == null)
		{
			throw new IOException("Corrupt form data: premature ending");
		}

		// Any filename attribute, even an empty one, makes a FilePart.
		if (strFileName != null)
		{
			lastFilePart = new FilePart(strName, this, strFileName);
			return lastFilePart;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		readBody(baos);
		return new ParamPart(strName, baos.toByteArray());
	}

	/**
	 * Copies the body of the current part up to the next boundary.
	 *
	 * @param  os  Where the body goes, or null to skip it
	 * @return  The number of bytes of the body
	 */
	long readBody(OutputStream os) throws IOException
	{
		long lngCount = 0;
		boolean blnLineStart = true;
		boolean blnPendingCRLF = false;
		while (true)
		{
			int intLen = in.readLine(bytLine, 0, bytLine.length);
			if (intLen == -1)
			{
				throw new IOException("Corrupt form data: premature ending");
			}
			// Lines longer than bytLine arrive in pieces. blnLineStart and blnLineEnd make sure
			// that only a whole line can be a boundary.
			boolean blnLineEnd = bytLine[intLen - 1] == '\n';
			if (blnLineStart && blnLineEnd && startsWithBoundary(intLen))
			{
				// Two dashes right after the boundary mark the last part.
				blnDone = intLen >= bytBoundary.length + 2 && bytLine[bytBoundary.length] == '-' && bytLine[bytBoundary.length + 1] == '-';
				return lngCount;
			}
			if (blnPendingCRLF)
			{
				write(os, new byte[] { '\r', '\n' }, 2);
				lngCount += 2;
				blnPendingCRLF = false;
			}
			// The CRLF before a boundary belongs to the delimiter, so each line's CRLF is held
			// back and written only if more data follows.
			if (blnLineEnd && intLen >= 2 && bytLine[intLen - 2] == '\r')
			{
				blnPendingCRLF = true;
				intLen -= 2;
			}
			write(os, bytLine, intLen);
			lngCount += intLen;
			blnLineStart = blnLineEnd;
		}
	}

	private static void write(OutputStream os, byte[] b, int intLen) throws IOException
	{
		if (os != null)
		{
			os.write(b, 0, intLen);
		}
	}

	private boolean startsWithBoundary(int intLen)
	{
		if (intLen < bytBoundary.length)
		{
			return false;
		}
		for (int i = 0; i < bytBoundary.length; i++)
		{
			if (bytLine[i] != bytBoundary[i])
			{
				return false;
			}
		}
		return true;
	}

	private String readLine() throws IOException
	{
		int intLen = in.readLine(bytLine, 0, bytLine.length);
		if (intLen == -1)
		{
			return null;
		}
		String strLine = new String(bytLine, 0, intLen, "ISO-8859-1");
		// Lines without CRLF are trimmed instead.
		return strLine.endsWith("\r\n") ? strLine.substring(0, intLen - 2) : strLine.trim();
	}

	/**
	 * Value of an attribute like name="x" or boundary=y in a header line
	 */
	private static String getAttribute(String strLine, String strAttribute)
	{
		// A match counts only at the start or after a space or ';'. So in "filename=\"b\";
		// name=\"a\"", a search for name skips the match inside filename. The value is cut from
		// the line in its original case.
		String strLower = strLine.toLowerCase();
		int pp = -1;
		while ((pp = strLower.indexOf(strAttribute + "=", pp + 1)) != -1)
		{
			char ch = pp == 0 ? ' ' : strLower.charAt(pp - 1);
			if (ch == ' ' || ch == ';')
			{
				break;
			}
		}
		if (pp == -1)
		{
			return null;
		}
		String strValue = strLine.substring(pp + strAttribute.length() + 1);
		if (strValue.startsWith("\""))
		{
			// Without a closing quote, this returns an empty string.
			return strValue.substring(1, Math.max(strValue.indexOf('"', 1), 1));
		}
		int pe = strValue.indexOf(';');
		return (pe == -1 ? strValue : strValue.substring(0, pe)).trim();
	}

}
