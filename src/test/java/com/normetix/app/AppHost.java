/*
 * Runs the app once for someone to look at, asserting nothing: the splash hands over to whichever
 * screen follows, whose texts are printed and whose pixels are drawn to a PNG.
 */
package com.normetix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's host here (the README's start command, not part of the test run): starts the backend
 * stand-in, launches the launcher activity as a device would, runs the main looper past the logo
 * hold, then prints the visible texts and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        TestBackend.get();
        Activity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The hold, in ms, comes from the "hold" system property and defaults to 3000. It advances
        // the looper's clock, not real time.
        ShadowLooper.idleMainLooper(Long.getLong("hold", 3000), TimeUnit.MILLISECONDS);
        System.out.println("Screen texts: " + Screens.visibleTexts(a));
        View root = a.getWindow().getDecorView();
        int w = 1080, h = 2340;
        // The decor view is measured and laid out at a fixed 1080×2340 px before drawing, so the
        // bitmap gets a full frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The target directory must already exist for the file to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved target/screen.png");
    }
}
