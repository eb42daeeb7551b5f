/*
 * Robolectric run that builds the launch screen with native graphics, prints its two quote texts
 * and saves a screenshot, asserting nothing. stubs.StubServer is started before the activity is
 * built, so it is already up when the launch code runs.
 */
package com.sylanix.apps.tamil.gk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start here: builds LaunchActivity as the host would, prints its texts, saves target/launch.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        stubs.StubServer.start();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Drains queued main-looper work so text set by posted tasks is in place before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(((TextView) activity.findViewById(R.id.txt_launch_quote)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.txt_launch_quote_by)).getText());

        View root = activity.getWindow().getDecorView().getRootView();
        // Draws the decor view into an ARGB bitmap the size of the laid-out window; NATIVE
        // graphics mode does real drawing into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, because FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream(new File("target/launch.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launch.png");
    }
}
