/*
 * Starts the BroadWorksServer and launches LauncherActivity through Host with a launcher intent,
 * allowing 3000 ms of app time. It then prints the activity that shows, its visible text, and the
 * path of a PNG of its window. Native graphics mode makes the decor view draw real pixels into the
 * bitmap. The server is stopped in finally, so a failed launch does not leave it running.
 */
package com.cellcom.cellapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belrito.android.common.activity.LauncherActivity;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): starts the stand-in BroadWorks server, lets Robolectric create the
 * application from the manifest, launches LauncherActivity as the launcher does, and prints which
 * activity shows, its visible text, and where its screenshot is. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BroadWorksServer server = BroadWorksServer.start();
        try {
            System.out.println("BroadWorks stand-in server: " + server.getBaseUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
            // The printed class name comes from the activity launch returns, not from the intent's
            // target.
            Activity activity = new Host().launch(launch, 3000);
            System.out.println("Showing: " + activity.getClass().getName());
            System.out.println("Visible text:\n" + Host.visibleText(activity));
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either side
            // is zero.
            Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screenshot));
            // The path is relative to the working directory; try-with-resources closes the file
            // even if compress throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }
}
