package com.wellelia.yyc_doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wellelia.yyc_doctor.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: the README's start command runs it. With the server stand-in up, it opens the launcher screen under
 * Robolectric, follows the screen it hands over to, and prints the texts of the screen that comes up.
 */
public class Launcher extends AppTest {

    @Test
    public void launch() throws Exception {
        // As on a device, a screen that finishes in onResume never gets its window shown.
        Activity screen = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        if (!screen.isFinishing()) {
            screen = start(MainActivity.class, null);
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.println(texts(screen.getWindow().getDecorView()));
    }
}
