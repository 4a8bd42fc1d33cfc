/*
 * Drives one launch from the launcher intent through to a picture. The package's launcher
 * activities are looked up and one is chosen, ServiceHost is given the two services with their
 * start actions, and the activity is built and brought up. Started services and the main looper
 * then get about a second to settle. Finally the decor view is laid out at a fixed 1080 by 1920,
 * its texts are printed and it is drawn into a PNG.
 */
package com.galrivio.salmanutaybiquran;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app as a launcher would, under Robolectric: the manifest's first MAIN/LAUNCHER
 * activity (or the one -Dactivity=NAME names) is created and shown, the services it starts run,
 * the texts on its screen are printed and the screen is written to target/screen.png (or
 * -Dscreen.png=PATH). Not part of the test suite: run it with mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first launcher is the default, and get(0) throws when the package declares none. The
        // loop does not stop at a match, so of several matching names the last one wins.
        String name = launchers.get(0).activityInfo.name;
        for (ResolveInfo launcher : launchers) {
            if (launcher.activityInfo.name.endsWith("." + System.getProperty("activity"))) {
                name = launcher.activityInfo.name;
            }
        }
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ServiceHost.get(AudioCacheService.class, "com.galrivio.salmanutaybiquran.AudioCache.action.START");
        ServiceHost.get(AudioService.class, 
                "com.galrivio.salmanutaybiquran.audio.action.START", AudioService.getPlayAction());
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Fifty rounds of 20 ms give background threads about a second of real time. Each round
        // also runs the main-thread work they posted in between.
        for (int i = 0; i < 50; i++) {
            ServiceHost.deliverStarted();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        View root = activity.getWindow().getDecorView();
        // An exact measure spec forces the tree to the bitmap's size, so layout and drawing match
        // the 1080 by 1920 image written below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Started " + name);
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screen.png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, so only what shows on
        // screen is listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to the content-description branch, so icon-only
        // controls are still listed, labelled as buttons.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
