/*
 * Walks the app from launch as a user would: starts the stub web API, opens the launcher activity,
 * presses the splash button, then opens whatever activity that press started. launch builds each
 * activity, lets background work settle, prints every visible text and saves a PNG of the screen
 * under target, so one run gives both a text dump and screenshots.
 */
package com.prilaria.dailybibleKJV;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import webapi.WebApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        WebApiServer server = new WebApiServer(Paths.get("stubs/webapi/contents.tsv"), WebApiServer.PORT);
        Activity splash = launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.prilaria.dailybibleKJV"));
        splash.findViewById(R.id.splash_button).performClick();
        launch(shadowOf(splash).getNextStartedActivity());
        server.stop();
    }

    static Activity launch(Intent intent) throws Exception {
        // The class comes from the intent's component name, so any explicit intent can be
        // launched.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Twenty rounds of 100 ms let worker threads such as web API requests finish and their
        // main-thread callbacks run; slower work would be missed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream needs the target folder to exist already, or the write throws.
        picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/" + type.getSimpleName() + ".png"));
        return activity;
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        // Recurses depth-first, so texts print in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
