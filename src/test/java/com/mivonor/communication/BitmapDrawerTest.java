/*
 * Checks where BitmapDrawer puts a decoded picture on the surface, in split-screen mode and in
 * full-width mode. Each test draws one half-red, half-blue picture through a Surface whose canvas
 * is backed by a plain bitmap. It then reads single pixels back from that bitmap. The pixels prove
 * both placement and scaling, since each part of the picture has one known colour.
 */
package com.mivonor.communication;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;

/** Native graphics, so that drawing really changes pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDrawerTest {

    /** A 200x100 screen that the surface holds. */
    private final Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    /**
     * lockCanvas hands out a canvas on the screen bitmap, so whatever the drawer paints lands in
     * pixels the asserts can read.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0)) {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(screen);
        }

        // Nothing needs posting, because the bitmap already holds the drawn pixels.
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    };

    /** Draws a 100x60 picture, red left half and blue right half, as FrameReader sets the drawer up. */
    private void draw(String wantFullWidth) {
        HashMap<String, String> params = new HashMap<>();
        // The value is "yes" or "no"; the tests show "yes" fills the whole surface and "no" gives
        // the split-screen layout.
        params.put(Server.WANT_FULL_WIDTH, wantFullWidth);
        BitmapDrawer drawer = new BitmapDrawer(RuntimeEnvironment.getApplication(), surface);
        new FrameReader(drawer, null, new Server("127.0.0.1", params), surface);
        drawer.setExpectedHeight(60);
        drawer.setUpscaleVersion(Protocol.UPSCALE_V1);
        int[] colors = new int[100 * 60];
        for (int i = 0; i < colors.length; i++) {
            // Columns 0 to 49 of each row are red and columns 50 to 99 are blue.
            colors[i] = i % 100 < 50 ? Color.RED : Color.BLUE;
        }
        drawer.draw(Bitmap.createBitmap(colors, 100, 60, Bitmap.Config.ARGB_8888));
    }

    private void assertColor(int color, int x, int y) {
        assertEquals("pixel " + x + "," + y, color, screen.getPixel(x, y));
    }

    @Test
    public void splitScreenPutsThePictureIntoBothEyeHalvesCentred() {
        // Each 100x100 eye half takes the 100x60 picture at full width, centred vertically. That
        // leaves 20 empty rows above and 20 below, so y=10 and y=90 stay transparent and y=50 is
        // inside the picture.
        draw("no");
        assertColor(Color.RED, 25, 50);
        assertColor(Color.BLUE, 75, 50);
        // Same columns as the left eye, shifted by the half width of 100: x=125 is column 25 (red)
        // and x=175 is column 75 (blue).
        assertColor(Color.RED, 125, 50);
        assertColor(Color.BLUE, 175, 50);
        assertColor(Color.TRANSPARENT, 25, 10);
        assertColor(Color.TRANSPARENT, 175, 90);
    }

    @Test
    public void wantFullWidthScalesThePictureOverTheWholeSurface() {
        // The picture is stretched to 200x100, so its red half covers x 0 to 99 and its blue half
        // x 100 to 199, over every row.
        draw("yes");
        // A coloured pixel near each corner shows there are no empty bands left above or below.
        assertColor(Color.RED, 5, 5);
        assertColor(Color.RED, 90, 50);
        assertColor(Color.BLUE, 110, 50);
        assertColor(Color.BLUE, 195, 95);
    }
}
