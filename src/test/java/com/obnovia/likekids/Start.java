package com.obnovia.likekids;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovia.likekids.lessons.Walk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The README's start command: runs a screen (-Dstart=class, default the menu) under Robolectric from the
 * app's manifest, resources and assets, with an optional device language (-Dlang=ru), prints its visible
 * texts and saves target/start.png. -Dplay=quiz plays the quiz's lesson from the menu first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.obnovia.likekids.lessons") // the quiz times taps by the (test) clock
public class Start {

    @Test
    public void start() throws Exception {
        String lang = System.getProperty("lang", "");

        if (!lang.isEmpty()) {
            RuntimeEnvironment.setQualifiers(lang);
            Locale.setDefault(new Locale(lang));
        }
        String name = System.getProperty("start", "com.obnovia.likekids.menu.Main");
        // -Dplay=quiz: the menu's Quiz page first plays its lesson, then shows its figures
        boolean play = "quiz".equals(System.getProperty("play"));
        if (play)
            Walk.newProcess();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
        if (play)
            Walk.playLesson(controller);
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(root);
        try {
            Bitmap png = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(png));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/start.png");
        } catch (Throwable e) {
            System.out.println("== no picture: " + e);
        }
    }

    private static void print(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
