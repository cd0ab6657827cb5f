package com.obvatia.vr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The app's start under Robolectric, which is the host here: the host's part and a user's taps, no
 * more. Launches MainActivity with logcat printed, waits until a PC is found, taps Connect, starts
 * the GameActivity that was asked for and makes its surface available, streams for the seconds given
 * (-Dstart.seconds), presses back and waits for the analytics posts. start.sh runs it; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Room for one NAL unit in the stand-in device decoder's buffers. */
    private static final int DECODER_BUFFER_SIZE = 2097152;

    private static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // The device's H.264 decoder hands each NAL unit on as a rendered frame.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(DECODER_BUFFER_SIZE,
                DECODER_BUFFER_SIZE, (in, out) -> out.put(in)));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View connect = main.get().findViewById(R.id.button_connect);
        assertTrue("no PC found", runUntil(connect::isEnabled, 60000));
        connect.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        TextureView view = (TextureView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        runUntil(game.get()::isFinishing, Long.getLong("start.seconds", 5) * 1000);
        if (!game.get().isFinishing()) {
            game.get().onBackPressed();
        }
        System.out.println("[screen] last toast: " + ShadowToast.getTextOfLatestToast());
        game.pause().stop().destroy();
        runUntil(() -> ShadowLog.getLogsForTag("TrackerTask").size() >= 2, 10000);
    }
}
