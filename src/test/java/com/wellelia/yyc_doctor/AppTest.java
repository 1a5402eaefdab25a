package com.wellelia.yyc_doctor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_doctor.util.DataCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Base of the screen tests: the server stand-in runs in this JVM, each test starts from its seed and no login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String API = "http://127.0.0.1:8093";
    /** A port nothing listens on: every request sent there fails. */
    public static final String CLOSED = "http://127.0.0.1:9";

    @Before
    public void resetWorld() {
        server().reset();
        RequestService.BASE_URL = API;
        DataCache.clearPersonalInfo();
        MyReceiveMessageListener.getMsgList().clear();
    }

    protected static ApiServer server() {
        return ApiServer.ensureStarted();
    }

    /** The first row of the server's table whose key holds value, or null. */
    protected static JSONObject record(String table, String key, Object value) {
        JSONArray rows = server().db().optJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(value).equals(rows.optJSONObject(i).optString(key))) {
                return rows.optJSONObject(i);
            }
        }
        return null;
    }

    /** Puts a seeded doctor into PersonalInfo as LoginActivity does after a login, and saves it. */
    protected void signIn(int did) {
        JSONObject d = record("doctors", "did", did);
        if (d == null) {
            fail("no seeded doctor " + did);
        }
        PersonalInfo info = PersonalInfo.getInstance();
        info.setUserId(did);
        info.setType(d.optInt("type"));
        info.setName(d.optString("name"));
        info.setPhoneNumber(d.optString("tel"));
        info.setPassword(d.optString("password"));
        info.setSex(d.optInt("sex"));
        info.setBirthday(d.optString("age"));
        info.setIntegral(d.optInt("integral"));
        info.setHid(d.optInt("hid"));
        info.setCategory(d.optInt("category"));
        info.setLevel(d.optInt("level"));
        info.setTitle(d.optString("title"));
        info.setDescription(d.optString("description"));
        info.setWorkDay(d.optString("workDay"));
        DataCache.savePersonalInfoInCache(RuntimeEnvironment.getApplication());
    }

    /** A finger moving over the view from fromY to toY, as RefreshListView receives it. */
    protected void drag(View v, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 30; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 30, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: answers from the server arrive on worker threads. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    protected <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of every shown TextView under root (an empty field's hint), one a line. */
    protected static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView text = (TextView) v;
            CharSequence t = text.getText().length() > 0 || text.getHint() == null ? text.getText() : text.getHint();
            if (t.length() > 0) {
                out.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
