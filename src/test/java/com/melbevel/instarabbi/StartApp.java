package com.melbevel.instarabbi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn -q test -Dtest=StartApp): launches the manifest's launcher activity
 * against the stand-in server, runs the main looper until the app settles on its next screen, prints
 * that screen's class and texts and writes a screenshot to target/screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.start(RootActivity.class, Host.launcherIntent());
        Activity screen = Host.followNextActivity();
        // The capture needs the followed screen while it is not finishing; a finishing one would
        // show no settled content.
        Host.waitFor(() -> false == screen.isFinishing());
        // Forty rounds of 50 ms (about 2 s) each run the looper once more, so late server replies
        // can reach the screen before its texts are read.
        for (int i = 0; i < 40; i++) {
            Host.waitFor(() -> true);
            Thread.sleep(50);
        }
        System.out.println(screen.getClass().getSimpleName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        // An un-laid-out decor view has zero size, and createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
