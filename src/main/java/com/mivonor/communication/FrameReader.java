/*
 * Thread that connects to a server through native code and shows its frames on the screen. run
 * measures the real display and, if the server supports H.264, streams video decoded by
 * VideoDecoder straight onto the surface. If no video frame is decoded, it waits one second and
 * reconnects with a JPEG stream. JPEG frames are read by up to three worker threads, which share a
 * lock around the native read and each draw through BitmapDrawer. run waits on mExitLock until
 * mRunning is cleared by quit or by a worker ending, then notifies the DisconnectListener.
 */
package com.mivonor.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.mivonor.config.Settings;
import com.mivonor.util.ByteBufferReader;
import com.mivonor.video.VideoDecoder;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class FrameReader extends Thread implements ByteBufferReader {

    private static final String TAG = "FrameReader";
    /**
     * Bit flags OR-ed together and passed to nativeConnect.
     */
    private static final int FLAG_SPLIT_SCREEN = 1;
    private static final int FLAG_USE_VIDEO = 2;
    /**
     * 2 MiB, used for each worker's byte array and for the direct buffer in video mode.
     */
    private static final int FRAME_BUFFER_SIZE = 2097152;

    /**
     * Ensures only one worker calls nativeReadFrameArray at a time.
     */
    private final Object mStreamLock = new Object();
    /**
     * Monitor that run waits on; quit and finishing workers notify it.
     */
    private final Object mExitLock = new Object();
    /**
     * Volatile so that workers, run and quit all see changes made on other threads.
     */
    private volatile boolean mRunning;
    private DisconnectListener mListener;
    /**
     * Set after the first JPEG frame is drawn and never reset.
     */
    private boolean mDrawBitmapSuccess;
    private Server mServer;
    private BitmapDrawer mDrawer;
    private Surface mSurface;
    /**
     * DPI times 100, rounded; for example, 401.7 becomes 40170.
     */
    private int mXDpi;
    private int mYDpi;

    public FrameReader(BitmapDrawer drawer, DisconnectListener disconnectListener, Server server, Surface surface) {
        mDrawer = drawer;
        mListener = disconnectListener;
        mServer = server;
        // Read once here, so changes on the server object after construction are not picked up.
        boolean wantFullWidth = mServer.getBooleanValue(Server.WANT_FULL_WIDTH, Server.WANT_FULL_WIDTH_DEFAULT);
        mDrawer.setWantFullWidth(wantFullWidth);
        mSurface = surface;
    }

    /**
     * Clears the run flag, closes the native stream, and wakes run if it waits in startDecodeJpeg.
     */
    public void quit() {
        // The flag is cleared first so workers leave their loop after the stream closes, then run
        // is woken.
        mRunning = false;
        closeStream();
        synchronized (mExitLock) {
            mExitLock.notifyAll();
        }
    }

    /**
     * Atomic because several workers increment it concurrently.
     */
    private final AtomicInteger mFramesCount = new AtomicInteger();
    private long mStartTime;

    /**
     * Frames drawn since the JPEG workers started, divided by elapsed seconds: 300 frames over
     * 10000 ms gives 30 fps. Video frames are not counted.
     */
    public float getFPS() {
        long endTime = System.currentTimeMillis();


        long diff = (endTime-mStartTime);
        float fps = mFramesCount.get()/(diff/1000.0F);
        Log.i(TAG, "frame found " + fps + " fps");
        return fps;
    }

    public boolean isDrawBitmapSuccess() {
        return mDrawBitmapSuccess;
    }

    private class FrameReaderThread extends Thread {
        @Override
        public void run() {
            // Each worker owns its buffer, so only the native read needs the lock.
            byte[] bytes = new byte[FRAME_BUFFER_SIZE];
            int frameSize;
            Bitmap frame = null;
            while(mRunning) {
                synchronized(mStreamLock) {
                    frameSize = nativeReadFrameArray(bytes);
                }
                if(frameSize >= 0) {
                        try {
                        // The first frame is copied into a mutable ARGB_8888 bitmap so that later
                        // decodes can reuse its memory through inBitmap.
                        if (frame == null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, frameSize);
                            if (bitmap == null) {
                                // An undecodable first frame is skipped, and the next read is
                                // tried.
                                continue;
                            }
                            frame = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inBitmap = frame;
                            options.inSampleSize = 1;
                            // If the new frame cannot reuse the bitmap, BitmapFactory throws
                            // IllegalArgumentException, which is caught below and logged.
                            frame = BitmapFactory.decodeByteArray(bytes, 0, frameSize, options);
                        }

                        mDrawer.draw(frame);

                        mDrawBitmapSuccess = true;
                        mFramesCount.incrementAndGet();
                    } catch(IllegalArgumentException e) {
                        Log.e(TAG, "Unable to read image", e);
                    }
                } else {
                    Log.e(TAG, "frameSize=" + frameSize);
                    // A negative size from the native read ends this worker.
                    break;
                }
            }
            // Clearing the flag stops the other workers after their current read, and the notify
            // wakes run.
            mRunning = false;
            synchronized (mExitLock) {
                mExitLock.notifyAll();
            }
        }
    }

    @Override
    public int readToBuffer(ByteBuffer byteBuffer) {
        int readFrameBuffer = nativeReadFrameBuffer(byteBuffer);
        // Rewinds to position 0 so the consumer reads the frame from its start; returns the native
        // size.
        byteBuffer.rewind();
        return readFrameBuffer;
    }

    @Override
    public void run() {
        mRunning = true;
        String serverIp = mServer.getAddress();
        Log.i(TAG, "connecting to " + serverIp);
        boolean hasH264Support = mServer.hasH264Support();

        WindowManager wm = (WindowManager) mDrawer.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenHeight, screenWidth;
        boolean result;
        DisplayMetrics metrics = new DisplayMetrics();

        // Real metrics give the full display size, without subtracting system decorations.
        display.getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        mXDpi = Math.round(metrics.xdpi * 100);
        mYDpi = Math.round(metrics.ydpi * 100);

        Log.i(TAG, "screen width=" + screenWidth + " picture height=" + screenHeight);

        // Screen height becomes the height BitmapDrawer centres upscaled halves within.
        mDrawer.setExpectedHeight(screenHeight);
        result = false;
        if(hasH264Support) {
            result = startReadingStream(true, false, screenWidth, screenHeight);
            if(!result) {
                try {
                    // Pause before falling back to the JPEG stream.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!result) {
            startReadingStream(false, false, screenWidth, screenHeight);
        }
        // Called once, after whichever attempt finishes last.
        mListener.onDisconnect();
    }

    private boolean startReadingStream(boolean withVideo, boolean amdVideoWorkaround, int screenWidth, int screenHeight) {
        boolean versionOK = true;
        try {
            // Video is never split; splitting applies only to JPEG streams.
            boolean splitScreen = Settings.shouldSplitScreen(mDrawer.getContext()) && !withVideo;
            // A 1920-pixel-wide split screen asks the server for 960-pixel pictures.
            int pictureWidth = splitScreen ? screenWidth/2 : screenWidth;
            mDrawer.setSplitScreen(splitScreen);
            // Split JPEG gives 1, video gives 2, and plain JPEG gives 0.
            int flags = ((splitScreen ? FLAG_SPLIT_SCREEN : 0) | (withVideo ? FLAG_USE_VIDEO : 0));
            createSocket(pictureWidth, screenHeight, flags);

            if (withVideo) {
                versionOK = decodeVideo(pictureWidth, screenHeight, amdVideoWorkaround);
                Log.i(TAG, "closing connection");
                // Video sessions close their own stream; the JPEG path relies on quit or a worker
                // ending.
                closeStream();
            } else {
                startDecodeJpeg();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            versionOK = false;
        }
        return versionOK;
    }

    private boolean decodeVideo(int pictureWidth, int pictureHeight, boolean amdVideoWorkaround) {
        VideoDecoder decoder = new VideoDecoder(amdVideoWorkaround, pictureWidth, pictureHeight, this);
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(FRAME_BUFFER_SIZE);
        // The first read is passed to configure with its size; a size of zero or less skips
        // decoding.
        int frameSize = readToBuffer(byteBuffer);
        if(frameSize > 0) {
            try {
                decoder.configure(mSurface, byteBuffer, frameSize);
                decoder.start();
            } catch(Throwable t) {
                Log.i(TAG, "Error decoding video", t);
                t.printStackTrace();
            }
        } else {
            Log.e(TAG, "readToBuffer size=" + frameSize);
        }
        // Released whether decoding succeeded, failed or never started.
        decoder.release();
        // True only if VideoDecoder reports at least one decoded frame; run uses this to choose
        // the JPEG fallback.
        return VideoDecoder.isFrameDecoded();
    }

    private void closeStream() {
        nativeQuit();
    }

    private native static void nativeQuit();

    private void createSocket(int pictureWidth, int pictureHeight, int flags) {
        Log.i(TAG, "nativeConnect");
        nativeConnect(mServer.getAddress(), pictureWidth, pictureHeight, mXDpi, mYDpi, mServer.getTrackingVersion(), flags);
        // Every connection switches the drawer to scaled drawing.
        mDrawer.setUpscaleVersion(Protocol.UPSCALE_V1);
    }

    private void startDecodeJpeg() throws InterruptedException {
        Log.i(TAG, "startDecodeJpeg");
        int numCores = getNumCores();
        //Leave one core free when more than two are available, at most 3 threads
        int numThreads = numCores <= 2 ? numCores : numCores -1;
        numThreads = Math.min(numThreads, 3);
        // Baseline for getFPS.
        mStartTime = System.currentTimeMillis();
        for(int i=0; i<numThreads; i++) {
            FrameReaderThread thread = new FrameReaderThread();
            thread.start();
        }

        synchronized (mExitLock) {
            // The loop guards against spurious wakeups and returns only once mRunning is false.
            while(mRunning) {
                mExitLock.wait();
            }
        }
    }

    private native static void nativeConnect(String address, int width, int height, int xdpi, int ydpi, int trackingVersion, int flags);
    private native static int nativeReadFrameBuffer(ByteBuffer outDirectBuffer);
    private native static int nativeReadFrameArray(byte[] outFrame);

    /**
     * Counts cpu0, cpu1 and so on in sysfs. Any exception, such as listFiles returning null,
     * yields 1.
     */
    private static int getNumCores() {
        int cores;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            cores = files.length;
        } catch(Exception e) {
            Log.e(TAG, "Exception reading CPU count", e);
            cores = 1;
        }
        return cores;
    }

    /**
     * Rejects entries such as cpufreq or cpuidle that share the prefix.
     */
    private static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by one or more digits
            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }
}
