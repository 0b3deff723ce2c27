/*
 * Runs the app like a start command and shows where it ends up. From the logo screen it follows
 * each screen the app starts, building the next activity from that intent, until nextScreen sees
 * no new start within its wait. It then prints the name of the last screen and its visible texts,
 * and draws the whole window into a 480 by 800 PNG.
 */
package com.talbevan.meet4u;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app against the stand-in server, follows the screens
 * it opens, prints the one that shows with its texts and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends MeetServerTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Each started intent becomes the screen the loop builds next; the loop stops when no
        // start comes within nextScreen's wait.
        for (Intent next = nextScreen(); next != null; next = nextScreen()) {
            // The activity's class is loaded from the intent's component name, and the intent
            // itself goes with it.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());

        View view = screen.getWindow().getDecorView();
        // The window is not drawn on a real display, so it is measured and laid out at exactly 480
        // by 800 by hand before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    /** The screen the app opens next, waiting a moment for the server's answers. */
    private static Intent nextScreen() throws InterruptedException {
        // Up to 100 tries with 10 ms sleeps, about a second plus the time spent running the queued
        // work.
        for (int i = 0; i < 100; i++) {
            // Runs the main thread's queued work, such as handling server answers, which may start
            // the next screen.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The text if there is any, otherwise the hint in brackets, otherwise nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
