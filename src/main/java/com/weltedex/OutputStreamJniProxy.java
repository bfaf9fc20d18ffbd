/*
 * Adapts a native output object to Java's OutputStream: the constructor stores its pointer and
 * calls native init, then write, flush, close and finalize run in native code.
 */
package com.weltedex;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamJniProxy extends OutputStream
{
	/**
	 * Holds the pointer passed to the constructor.
	 */
	private long cptr;

	public OutputStreamJniProxy(long cppProxy)
	{
		cptr = cppProxy;
		init();
	}
	private native void init();
	private native void setCptr(long cppProxy);
	
	public native void write(int b) throws IOException;
	public native void write(byte[] buffer, int offset, int len) throws IOException;
	public native void flush() throws IOException;
	public native void close() throws IOException;
	public native void finalize();
}
