/*
 * Checks app start-up in two states. With no saved login, MainActivity starts LoginActivity and
 * finishes. With a login saved by signIn, rerunning the application's onCreate after the in-memory
 * PersonalInfo is cleared brings doctor 1 back. MainActivity then stays open and shows that
 * doctor's name, score and the app label.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.wellelia.yyc_doctor.activity.LoginActivity;
import com.wellelia.yyc_doctor.activity.MainActivity;
import com.wellelia.yyc_doctor.activity.MyApplication;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.util.DataCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {

    @Test
    public void withoutSavedLoginTheLauncherHandsOverToLogin() {
        // As on a device, a screen that finishes in onResume never gets its window shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // The launcher's only observable effect is the intent it fired, read here before anything
        // else consumes it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The captured intent is replayed through setup so the login screen's two input fields can
        // be looked up.
        LoginActivity login = start(LoginActivity.class, next);
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
    }

    @Test
    public void aSavedLoginIsRestoredWhenTheAppStartsAgain() {
        signIn(1);
        // The test needs the login saved by signIn to outlive this call, so the userId of 1 below
        // can only come from the application's onCreate.
        DataCache.clearPersonalInfo();
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(1, PersonalInfo.getInstance().getUserId());
        // A null intent is enough here; with a login restored, no next activity may be started.
        MainActivity main = start(MainActivity.class, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("张医生", ((TextView) main.findViewById(R.id.docName)).getText().toString());
        assertEquals("120", ((TextView) main.findViewById(R.id.score)).getText().toString());
        // texts ends every text with a newline, so this matches a whole line and not a longer text
        // that merely contains the label.
        assertTrue(texts(main.getWindow().getDecorView()).contains("示例口腔\n"));
        assertEquals("示例口腔", main.getApplicationInfo().loadLabel(main.getPackageManager()).toString());
    }
}
