package com.mivonor.util;

import java.nio.ByteBuffer;

public interface ByteBufferReader {

	/**
	 * Read content to buffer till EOF 
	 * @param byteBuffer
	 * @return the number of bytes read or -1 if the end of the stream has been reached
	 */
	public int readToBuffer(ByteBuffer byteBuffer);
}
