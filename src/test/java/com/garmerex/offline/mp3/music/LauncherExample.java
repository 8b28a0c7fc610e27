package com.garmerex.offline.mp3.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: fills the device with songs (-Dsongs=folder, else
 * a few written here), starts MainActivity, prints what the screen shows and saves a screenshot as
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {
    @Test
    public void start() throws Exception {
        // Songs go in before the activity is built, so its first load sees them.
        System.out.println("songs on the device: " + DeviceHost.install());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.settle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("screen: " + DeviceHost.texts(screen));
        // FileOutputStream throws FileNotFoundException when the target folder does not exist.
        screenshot(screen, new File("target/launch.png"));
    }

    static void screenshot(View screen, File file) throws Exception {
        // createBitmap throws on a zero width or height, so the screen must be laid out first.
        // Pixels are drawn only in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
