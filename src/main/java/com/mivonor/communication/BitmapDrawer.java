/*
 * Draws each received bitmap onto a Surface by locking its canvas, painting and posting it. In
 * split-screen mode the left and right edges of the bitmap go to the two halves of the canvas,
 * centred vertically. With upscaling on, the whole bitmap is stretched to the canvas. Otherwise it
 * is drawn unscaled at the origin. Source and destination rectangles are built from the first
 * bitmap and canvas and reused afterwards, so upscale version and expected height must be set
 * before the first draw.
 */
package com.mivonor.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

import com.mivonor.config.Settings;

public class BitmapDrawer {

    private static final String TAG = "BitmapDrawer";
    private Rect mScreenRect;
    private Rect mBitmapRect;
    private boolean mSplitScreen;
    private Surface mSurface;
    private Context mContext;
    private int mUpscaleVersion;
    private int mExpectedHeight;
    private boolean mWantFullWidth;

    public BitmapDrawer(Context context, Surface surface) {
        mSurface = surface;
        mContext = context;
        // Initial value from settings; FrameReader overrides it with setSplitScreen before each
        // connection.
        mSplitScreen = Settings.shouldSplitScreen(context);
    }

    public void setUpscaleVersion(int upscaleVersion) {
        mUpscaleVersion = upscaleVersion;
    }

    public void setWantFullWidth(boolean wantFullWidth) {
        mWantFullWidth = wantFullWidth;
    }

    public Context getContext() {
        return mContext;
    }

    public void setSplitScreen(boolean splitScreen) {
        mSplitScreen = splitScreen;
    }

    public void setExpectedHeight(int expectedHeight) {
        mExpectedHeight = expectedHeight;
    }


    private Rect mSrcLeft;
    private Rect mSrcRight;
    private Rect mDstLeft;
    private Rect mDstRight;

    public void draw(Bitmap bitmap) {
        try {
            Canvas canvas = mSurface.lockCanvas(null);
            if (canvas == null) {
                return;
            }
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // A full-width request disables splitting even when split screen is on.
            if (mSplitScreen && !mWantFullWidth) {
                // All four split rectangles are built together on the first call, so later bitmaps
                // are assumed to be the same size.
                if (mSrcLeft == null) {
                    int bitmapWidth = bitmap.getWidth();

                    // With canvas width 1920 and bitmap width 2000, the left source spans columns
                    // 0..960 and the right spans 1040..2000, so each half shows an outer edge of
                    // the bitmap.
                    mSrcLeft = new Rect(0, 0, width / 2, bitmap.getHeight());
                    mSrcRight = new Rect(bitmapWidth - width / 2, 0, bitmapWidth, bitmap.getHeight());

                    if (mUpscaleVersion >= Protocol.UPSCALE_V1) {
                        // Canvas height 1080 and expected height 1000 give offsetTop 40, so rows
                        // 40..1040 are drawn. A negative offset pushes the image past both edges.
                        int offsetTop = (height - mExpectedHeight) / 2;
                        mDstLeft = new Rect(0, offsetTop, width / 2, offsetTop + mExpectedHeight);
                        mDstRight = new Rect(width / 2, offsetTop, width, offsetTop + mExpectedHeight);

                    } else {
                        // Older streams keep the bitmap's own height, so there is no vertical
                        // scaling. Each half still maps width/2 columns to width/2 columns.
                        int offsetTop = (height - bitmap.getHeight()) / 2;
                        mDstLeft = new Rect(0, offsetTop, width / 2, offsetTop + bitmap.getHeight());
                        mDstRight = new Rect(width / 2, offsetTop, width, offsetTop + bitmap.getHeight());
                    }
                }
                canvas.drawBitmap(bitmap, mSrcLeft, mDstLeft, null);
                canvas.drawBitmap(bitmap, mSrcRight, mDstRight, null);

            } else if (mUpscaleVersion >= Protocol.UPSCALE_V1) {
                if (mBitmapRect == null) {
                    // The whole bitmap is stretched to the full canvas without keeping its aspect
                    // ratio.
                    mBitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    mScreenRect = new Rect(0, 0, width, height);
                }
                canvas.drawBitmap(bitmap, mBitmapRect, mScreenRect, null);
            } else {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            // Only reached after a successful lock; the null-canvas return has nothing to unlock.
            mSurface.unlockCanvasAndPost(canvas);
        } catch (IllegalArgumentException|IllegalStateException e) {
            // Surface lock and post failures are logged at debug level, and that frame is dropped.
            Log.d(TAG, e.toString());
        }
    }
}
