/*
 * Buffers writes in front of another output stream and records whether output has been committed,
 * meaning passed to the wrapped stream or announced through the optional flush callback.
 * flushBuffer runs the callback first, then writes the pending bytes. It is reached when the array
 * fills, on flush, on a large write and before a resize. reset() drops pending bytes, and
 * write_direct sends bytes straight through, ahead of anything still buffered.
 */
package de.norvania.io;

import de.norvania.util.HelperDebug;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExtendedBufferedOutputStream extends FilterOutputStream
{
	private byte[] buffer=null;
	private int intBufferCount=0;

	private boolean blnCommitted=false;

	private ExtendedBufferedOutputStreamCallback flushHandler=null;

	/**
	 * Set to the caller's stack on close, so a later write can report where the stream was closed.
	 */
	public String STACKTRACE_CLOSE="";


	public ExtendedBufferedOutputStream (OutputStream out)
	{
		this(out, 512);
	}

	public ExtendedBufferedOutputStream(OutputStream out, int intSize)
	{
		super(out); 
		buffer = new byte[intSize];	
	}

	// OutputStream
	public synchronized void close() throws IOException
	{
		// A repeated close does nothing, since out is null after the first one.
		if (out == null)
			return;

		STACKTRACE_CLOSE=HelperDebug.getCallStack();

		flush();
		out.close();
		out=null;
	}

	private void ensureOpen() throws IOException
	{
		if (out != null)
			return;

		if (STACKTRACE_CLOSE.length()>0)
			throw new IOException("Stream closed, trace: \r\n"+STACKTRACE_CLOSE);
		else
			throw new IOException("Stream closed");
	}

	// OutputStream
	public synchronized void flush() throws IOException
	{
		if (out == null)
			return;

		flushBuffer();
		out.flush();
	}

	private void flushBuffer() throws IOException
	{
		// optional callback before flush
		if (flushHandler != null)
		{
			flushHandler.flushBefore();
			blnCommitted=true;
		}


		if (intBufferCount > 0)
		{
			out.write(buffer, 0, intBufferCount);	// output stream
			intBufferCount=0;
			blnCommitted=true;
		}
	}

	// Gets the current size of the buffer.
	public synchronized int getBufferSize()
	{
		return buffer.length;
	}

	public synchronized boolean hasWritten()
	{
		if (blnCommitted || intBufferCount>0)
			return true;
		else
			return false;
	}


	public synchronized boolean isCommitted()
	{
		return blnCommitted;
	}

	/**
	 * Only bytes not yet passed on are dropped.
	 */
	public synchronized void reset()
	{
		intBufferCount=0;
		blnCommitted=false;
	}

	// Resets the buffer size to the specified size in bytes
	public synchronized void setBufferSize(int intNewLength) throws IOException
	{
		flushBuffer();
		buffer=new byte[intNewLength];
	}

	public void setHandler(ExtendedBufferedOutputStreamCallback cb)
	{
		flushHandler=cb;
	}
	
	public String toString()
	{
		return new String(buffer,0,intBufferCount);
	}

	// OutputStream
	public synchronized void write(int i) throws IOException
	{
		ensureOpen();

		if (intBufferCount >= buffer.length)
		{
			flushBuffer();
		}

		buffer[intBufferCount++]=(byte) i;
	}

	// OutputStream
	public synchronized void write(byte[] b) throws IOException 
	{
		write(b, 0, b.length);
	}

	// OutputStream
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		ensureOpen();

		// Pending bytes go out first, so order is kept when a large write bypasses the buffer.
		if (len >= buffer.length)
		{
			// large write
			flushBuffer();
			out.write(b, off, len);
			blnCommitted=true;
			return;
		}

		// Example: size 512, 500 pending, len 20: the 500 bytes are flushed, then the 20 are
		// copied in.
		if (len > buffer.length - intBufferCount)
		{
			flushBuffer();
		}

		System.arraycopy(b, off, buffer, intBufferCount, len);
		intBufferCount += len;	
	}


	public synchronized void write_direct(int i) throws IOException
	{
		ensureOpen();
		out.write(i);
	}

	public synchronized void write_direct(byte[] b) throws IOException
	{
		ensureOpen();
		out.write(b);
	}

	public synchronized void write_direct(byte[] b, int off, int len) throws IOException
	{
		ensureOpen();
		out.write(b, off, len);
	}


}
