/*
 * Copies a block of H.264 bytes and hands out one NAL unit per call, each with its leading 00 00
 * 00 01 start code, by scanning forward from a saved position. readSPS and readPPS are two
 * successive readSampleData calls, so they assume the block begins with SPS and then PPS.
 */
package com.mivonor.video;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Extract NAL packet
 *
 */
public class H264Extractor {

    private static final String TAG = "H264Reader";
    private static final boolean VERBOSE = false;
    private byte[] mBuffer;
    /**
     * Kept between calls. A call returns with it on the next start code, so the following call
     * finds that code as its first.
     */
    private int mPosition;

    /**
     * 
     * @param buffer
     * @param size
     */
    public H264Extractor(ByteBuffer buffer,int size)
    {
    	mBuffer = new byte[size];
    	
    	// Copies size bytes from the buffer's current position; fewer remaining bytes cause a
    	// BufferUnderflowException.
    	buffer.get(mBuffer);
    }
 
    /**
     * Returns the number of bytes extracted, or -1 if no NAL is left
     * @param byteBuffer
     */
    public int readSampleData(ByteBuffer byteBuffer)
    {
    	boolean foundFirst = false;
    	int indexStart = -1;
    	
    	// The scan stops 4 bytes before the end, so the last NAL adds those 4 bytes back. For
    	// example, with 10 bytes and one start code at 0, mPosition ends at 6 and the size is 6 -
    	// 0 + 4 = 10.
    	while(mPosition < mBuffer.length-4)
    	{
    		if(mBuffer[mPosition]==0 &&
    				mBuffer[mPosition+1]==0 &&
    				mBuffer[mPosition+2]==0 &&
    				mBuffer[mPosition+3]==1)
    		{
    			
    			//found 0 0 0 1
    			if(foundFirst)
    			{
    				//found second starting NAL sequence
					//we need to send nal prior to this one
    				int size = mPosition - indexStart;
					byteBuffer.put(mBuffer,indexStart, size);
					// Position goes back to 0 for the consumer; the returned size gives the length
					// of the data.
					byteBuffer.rewind();
					
					return size;
    			}
    			
    			foundFirst = true;
    			indexStart = mPosition;    			
    		}
    		
    		mPosition++;
    	}
    	
    	if(foundFirst)
    	{
			int size = mPosition - indexStart + 4;
			
			byteBuffer.put(mBuffer,indexStart, size);
			byteBuffer.rewind();
			Log.i(TAG,"returning buffer size="+size);
			return size;
    	}
    	else
    	{
    		// Also returned on every call after the last NAL, because the position already sits at
    		// length - 4.
    		return -1;
    	}
    }

	public ByteBuffer readSPS() 
	{
		// The block must open with a start code.
		if(mBuffer[0]!=0 ||
		mBuffer[1]!=0 ||
		mBuffer[2]!=0 ||
		mBuffer[3]!=1)
		{
			throw new IllegalArgumentException("Invalid NAL at start");
		}
		
		// An SPS longer than 200 bytes would overflow this buffer in put.
		ByteBuffer buffer = ByteBuffer.allocate(200);
		
		readSampleData(buffer);
		return buffer;
	}

	public ByteBuffer readPPS() 
	{
		ByteBuffer buffer = ByteBuffer.allocate(200);
		readSampleData(buffer);
		return buffer;
	}
    
}
