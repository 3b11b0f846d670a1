/*
 * Runs the app's main activity under Robolectric on a 360 by 640 dp screen, prints the text of
 * three labels and the progress and sub-text of four arcs, then renders the whole window to a PNG.
 * Device's three calls run in a fixed order: setUp, then launch, then settle, and views are read
 * only after settle.
 */
package com.app.ccapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, on the device that Device gives, prints the main screen and writes
 * target/main-screen.png. Left out of the test run: README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Device.setUp();
        MainFragmentActivity activity = Device.launch();
        Device.settle();
        System.out.println("title: " + activity.getTitle());
        for (int id : new int[] {R.id.txtRamUsed, R.id.txtRamTotal, R.id.txtCache})
            System.out.println(activity.getResources().getResourceEntryName(id) + ":" + ((TextView) activity.findViewById(id)).getText());
        for (int id : new int[] {R.id.arcProgressRam, R.id.arcProgressMemory, R.id.arcCache, R.id.arcBattery}) {
            ArcProgress arc = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + arc.getProgress() + " " + arc.getBottomSubText());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so a window with zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
