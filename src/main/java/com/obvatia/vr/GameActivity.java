/*
 * Runs a full-screen VR streaming session for the server MainActivity chose. onCreate only
 * prepares a TextureView. The first time its surface is available, startStreaming rebuilds the
 * Server from the intent extras and starts head-sensor streaming and a FrameReader that draws onto
 * that surface. Without unlimited play it also starts a one-shot timer. Timer expiry and
 * disconnects post run() to the UI thread, which shows a toast, calls closeConnection and
 * finishes; back and pause also call closeConnection, and onPause logs session stats.
 */
package com.obvatia.vr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.vr.ndk.base.AndroidCompat;
import com.google.vr.ndk.base.GvrLayout;
import com.obvatia.config.Settings;
import com.mivonor.communication.BitmapDrawer;
import com.mivonor.communication.DisconnectListener;
import com.mivonor.communication.FrameReader;
import com.mivonor.communication.Server;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends Activity implements DisconnectListener, Runnable {

    public static final String EXTRA_SERVER_IP = "server_ip";
    public static final String EXTRA_SERVER_PARAMS = "server_params";
    private static final String TAG = "GameActivity";
    private static final int NON_PREMIUM_DELAY = 600000; // 10 minutes
    private GvrLayout mGvrLayout;
    private FrameReader mFrameReader;
    private boolean mStreamingStarted;
    private TextureView mTextureView;
    private Timer mTimer;
    /**
     * This is volatile because the Timer thread writes it and run() reads it on the UI thread,
     * where it picks the trial-limit message over the disconnect message.
     */
    private volatile boolean mTimerExpired;
    private long mStartTime;

    @Override
    public void onDisconnect() {
        // Shutdown is posted through runOnUiThread because run() shows a Toast and calls finish().
        runOnUiThread(this);
    }

    @Override
    public void run() {
        Toast.makeText(this, mTimerExpired ? R.string.nonpremium_version_limit : R.string.disconnected, Toast.LENGTH_LONG).show();
        closeConnection();
        finish();
    }

    @Override
    public void onBackPressed() {
        closeConnection();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mGvrLayout = new GvrLayout(this);
        mTextureView = new TextureView(this);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Surface outputSurface = new Surface(surface);
                // The flag stops any later surface-available callback from starting a second
                // stream in this activity.
                if (!mStreamingStarted) {
                    mStreamingStarted = true;
                    startStreaming(outputSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        mTextureView.setKeepScreenOn(true);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(mTextureView);
        AndroidCompat.setSustainedPerformanceMode(this, true);
        AndroidCompat.setVrModeEnabled(this, true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeConnection();
        // Without a FrameReader, streaming never started, so there is no play time or fps to
        // report.
        if (mFrameReader == null) {
            return;
        }
        long endTime = System.currentTimeMillis();
        // Integer division gives whole seconds; for example, 125900 ms of play gives 125.
        int delta = (int)((endTime - mStartTime) / 1000);
        Log.i(TAG, "play time=" + delta);
        Tracker tracker = Tracker.getTracker(this);
        tracker.logEvent("playtime", delta);

        float fps = mFrameReader.getFPS();
        int fpsInt = Math.round(fps);
        Log.i(TAG, "fps=" + fps);
        tracker.logEvent("fps", fpsInt);

        boolean drawSuccess = mFrameReader.isDrawBitmapSuccess();
        if (drawSuccess) {
            // MainActivity keeps its premium button hidden until a session that drew frames has
            // set this flag.
            Settings.getPreferences(this).edit().putBoolean("draw_success", true).apply();
        }
    }

    private void startStreaming(Surface surface) {
        // Clears the flag left by an earlier session that the timer ended, so MainActivity does
        // not treat this one as timed out.
        Settings.setTimerDisconnect(false);
        Intent intent = getIntent();
        String ip = intent.getStringExtra(EXTRA_SERVER_IP);
        // MainActivity.startGame writes both extras; the map comes from the server's getHashMap.
        HashMap<String,String> serverParams = (HashMap<String,String>) intent.getSerializableExtra(EXTRA_SERVER_PARAMS);
        Server server = new Server(ip, serverParams);
        connectTo(server, surface);
        // The server is passed so that one reporting unlimited play also lifts the limit.
        // Otherwise, after NON_PREMIUM_DELAY milliseconds, the timer thread flags expiry and posts
        // run() to end the session.
        if (!Settings.hasUnlimitedPlay(this, server)) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimerExpired = true;
                    Settings.setTimerDisconnect(true);
                    runOnUiThread(GameActivity.this);
                }
            }, NON_PREMIUM_DELAY);
        }
        mStartTime = System.currentTimeMillis();
    }

    /**
     * This can run more than once, from run() and again from onPause. The null checks only skip a
     * reader or timer that was never created.
     */
    private void closeConnection() {
        nativeStopSensors();
        if (mFrameReader != null) {
            mFrameReader.quit();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void connectTo(Server server, Surface surface) {
        final String ipAddress = server.getAddress();
        Log.i(TAG, "connecting to " + ipAddress);

        SharedPreferences settings = Settings.getPreferences(this);
        // Head tracking defaults to on when the track_head preference was never set.
        boolean trackHead = settings.getBoolean("track_head", true);
        if (trackHead) {
            // Sensor start runs on its own thread with the native GVR context and the server
            // address. sendQuaternion tells the native side whether the server wants a tracking
            // quaternion.
            final boolean sendQuaternion = server.hasTrackingQuaternion();
            // start a thread
            Thread thread = new Thread() {
                @Override
                public void run() {
                    nativeStartSensors(mGvrLayout.getGvrApi().getNativeGvrContext(), ipAddress, sendQuaternion);
                }
                };
            thread.start();
        }

        BitmapDrawer drawer = new BitmapDrawer(this, surface);
        mFrameReader = new FrameReader(drawer, this, server, surface);
        mFrameReader.start();
    }

    static {
        // Native libraries load when the class initialises, before any native sensor call can run.
        System.loadLibrary("gvr");
        System.loadLibrary("mivonor");
    }

    // Starts sending head tracking data to the given server address.
    private static native void nativeStartSensors(
            long nativeGvrContext, String ipAddress, boolean needsTrackingQuaternion);

    private static native void nativeStopSensors();
}
