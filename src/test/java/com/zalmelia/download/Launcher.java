package com.zalmelia.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: Robolectric is the Android host. It creates the manifest's PicassoProvider as Android
 * does at app start, starts MainActivity, lets the 2 s welcome pass and prints the texts on screen.
 * Left out of the test run; README.md says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // Must run before the activity starts, because this provider is what gives Picasso its
        // context for loading the logos.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The paused main looper runs delayed posts only when idled, so 4 s of looper time is
        // enough to get past the 2 s welcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden views are skipped together with their children, so the welcome that is gone after
        // 2 s prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
