package com.mivonor.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.mivonor.util.ByteBufferReader;

import java.nio.ByteBuffer;

/**
 * H264 hardware decoder
 *
 */
public class VideoDecoder implements ByteBufferReader{

    private static final String TAG = "VideoDecoder";
    private MediaFormat mFormat;
    private MediaCodec mDecoder;
    private ByteBufferReader mReader;
	/**
	 * Starts false: the NALs left in the configuration buffer after SPS and PPS are fed first,
	 * then input switches to mReader for good.
	 */
	private boolean mReadFromReader;
	private boolean mMergeSPSPPS;
	private H264Extractor mExtractor;


	/**
	 * These statics are shared by all decoder instances.
	 */
	private static long lastDrawFrameTime;
    private static boolean frameDecoded;
    private static final boolean VERBOSE = false;

	/**
	 * if true at least one video frame hardware was received
	 */
    public static boolean isFrameDecoded()
    {
    	return frameDecoded;
    }

    /**
     * 
     * Constructor for the video decoder
     * @param mergeSPSPPS true if PPS and SPS need to be passed in same buffer
     * @param width the width of the video
     * @param height the height of the video
     * @param reader  reader interface to get data from
     */
    public VideoDecoder(boolean mergeSPSPPS,int width,int height,ByteBufferReader reader)
    {
    	mMergeSPSPPS = mergeSPSPPS;
    	// A new decoder has decoded nothing yet, whatever an earlier stream did.
    	frameDecoded = false;
		try {
			mDecoder = MediaCodec.createDecoderByType("video/avc");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    	
    	mFormat = createMediaFormat(width,height);
    	
    	mReader = reader;
    }

    /**
     * configure codec with SPS & PPS headers
     * @param surface
     * @param byteBuffer the buffer with NAL content
     * @param size the size of the NAL
     */
    public void configure(Surface surface,ByteBuffer byteBuffer,int size)
    {
    	byteBuffer.rewind();
    	// Rewound so extraction starts at the buffer's first byte, whatever its position was.
    	mExtractor = new H264Extractor(byteBuffer,size);
    	
    	ByteBuffer sps = mExtractor.readSPS();
    	ByteBuffer pps = mExtractor.readPPS();
    	
    	if(mMergeSPSPPS)
    	{
    		//Force both in one buffer, SPS first
    		ByteBuffer merged = ByteBuffer.allocate(sps.capacity() + pps.capacity());
    		merged.put(sps).put(pps);
    		merged.rewind();
    		mFormat.setByteBuffer("csd-0", merged);
    	} 
    	else
    	{
    		mFormat.setByteBuffer("csd-0", sps);
        	mFormat.setByteBuffer("csd-1", pps);	
    	}
    	
    	
    	// csd-0 (and csd-1 if not merged) must be set before configure. Frames render straight to
    	// the given surface.
    	mDecoder.configure(mFormat, surface, null /* crypto */, 0 /* flags */);
    }

    /**
     * Start decoder and decode until the end of the stream
     */
    public void start()
    {    
    	mDecoder.start();
    	// Blocks the calling thread until end of stream is seen on the output side.
    	doExtractNAL(mDecoder,this);
    }
    

	/**
	 * Release the decoder
	 */
	public void release() {
		mDecoder.release();
		
	}
	
    @Override
	public int readToBuffer(ByteBuffer byteBuffer) {
		
    	int result;
		if(mReadFromReader)
		{
			result = mReader.readToBuffer(byteBuffer);
		}
		else
		{
			//Read from Extractor
			result = mExtractor.readSampleData(byteBuffer);
			Log.i(TAG,"mExtractor.readNAL="+result);
			if(result == -1)
			{
				mReadFromReader = true;
				result = mReader.readToBuffer(byteBuffer);
			}
		}
		return result;
	}

	private MediaFormat createMediaFormat(int width,int height)
    {
        MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "video/avc");
        
        // Each input chunk is limited to width*height bytes, so 1280x720 gives 921600.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        return format;
    }
       
    /**
     * Method to extract frames and put at decoder
     * 
     * @param decoder
     * @param reader
     */
    private static void doExtractNAL(MediaCodec decoder,ByteBufferReader reader) 
    {

    	
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo decoderOutputInfo = new MediaCodec.BufferInfo();
        
        int inputChunk = 0;
        int decodeCount = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        
        
        long timestamp = 0;
        
        long startTime = System.currentTimeMillis();
        
        float sumDecodingTime = 0;
        int counterDecodingTime = 0;
        
        try {
        while (!outputDone) {
        	
        	if (!inputDone) {
        		lastDrawFrameTime = System.nanoTime();
        		
        		// A timeout of 0 does not wait, so when no buffer is free the loop goes on to
        		// drain output.
        		int inputBufIndex = decoder.dequeueInputBuffer(0);
        		if (inputBufIndex >= 0) {
        			
        			ByteBuffer inputBuffer = decoderInputBuffers[inputBufIndex];
        			
        			int chunkSize = reader.readToBuffer(inputBuffer);
        			if (chunkSize < 0) {
        				// End of stream -- send empty frame with EOS flag set.
        				chunkSize = 0;
        				decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        				inputDone = true;
        			} else {
        				// Timestamps are just a counter 1, 2, 3... They only keep frames in order,
        				// not real time.
        				timestamp++;
        				decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, timestamp, 0);
        				inputChunk++;
        			}
        		}
        	}
        	
        	
        	
        	boolean decoderOutputAvailable = true;
        	// Keeps draining as long as rendered frames come out. An empty buffer or any status
        	// code stops this inner loop.
        	while (decoderOutputAvailable) {
        		// keep draining only while frames are being rendered
        		decoderOutputAvailable = false;
        		int decoderStatus = decoder.dequeueOutputBuffer(decoderOutputInfo, 0);
        		if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        			// no output available yet
        		} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        			// nothing to do
        		} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        			decoder.getOutputFormat();
        		} else if (decoderStatus < 0) {
        			String errorMessage = "unexpected result from decoder.dequeueOutputBuffer: " +
        					decoderStatus;
        			Log.e(TAG,errorMessage);
        			throw new RuntimeException(errorMessage);
        		} else { // decoderStatus >= 0
        			if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        				outputDone = true;
        			}
        			
        			boolean doRender = (decoderOutputInfo.size != 0);
        			decoderOutputAvailable = doRender;
        			decoder.releaseOutputBuffer(decoderStatus, doRender);
        			
        			if (doRender) {
        				long drawFrameTime = System.nanoTime();
        				// Elapsed time since the last input attempt before this render, in ms; a render
        				// with no input attempt since the last render is not timed.
        				if (lastDrawFrameTime != 0) {
        					long deltaDecodingTime = drawFrameTime - lastDrawFrameTime;
							float decodingTimeMs = deltaDecodingTime / 1000000f;
        					
							sumDecodingTime += decodingTimeMs;
							counterDecodingTime++;
        				}
						
        				lastDrawFrameTime = 0;
        				
        				decodeCount++;
        			}
        		}
        	}
        }
        } finally {
        // Runs even when decoding throws, so the statistics and frameDecoded reflect the frames
        // rendered so far.
        long endTime = System.currentTimeMillis();
        
        float timeSeconds = (endTime-startTime) / 1000.0f;
        float fps = decodeCount / timeSeconds;
        // With no rendered frame this is 0/0, which yields NaN in float arithmetic rather than
        // throwing.
        float averageDecodingTime = sumDecodingTime/counterDecodingTime;
        Log.i(TAG,"average decoding time="+averageDecodingTime);
        Log.i(TAG,"video fps="+fps);
        frameDecoded = decodeCount > 0;
        }
    }
}
