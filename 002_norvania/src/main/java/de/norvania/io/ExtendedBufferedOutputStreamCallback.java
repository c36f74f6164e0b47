package de.norvania.io;

/**
 * Hook set through setHandler. It is called before every buffer flush, even one with nothing
 * buffered.
 */
public interface ExtendedBufferedOutputStreamCallback
{
	// called before the buffer is flushed
	public abstract void flushBefore();
	
}
