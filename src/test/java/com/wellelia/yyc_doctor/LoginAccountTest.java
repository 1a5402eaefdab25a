/*
 * Robolectric tests of signing in and out, the account and profile screens, password change,
 * settings, feedback and the push switch. They check three places where a change can land: the
 * PersonalInfo singleton, the "personal_info" shared preferences and the server's doctors table,
 * read through record(). Passwords are compared in their DataEncrypt.encrypt form, which is also
 * the form the server stores. Checks made on the screen are asserted through the latest toast
 * right after the click, while server answers arrive later and are awaited with waitFor; pointing
 * RequestService.BASE_URL at CLOSED makes requests fail.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.wellelia.yyc_doctor.activity.AboutYYCActivity;
import com.wellelia.yyc_doctor.activity.AccountSettingActivity;
import com.wellelia.yyc_doctor.activity.LoginActivity;
import com.wellelia.yyc_doctor.activity.MainActivity;
import com.wellelia.yyc_doctor.activity.ModifyPasswordActivity;
import com.wellelia.yyc_doctor.activity.OpinionFeedbackActivity;
import com.wellelia.yyc_doctor.activity.PerfectedInfoActivity;
import com.wellelia.yyc_doctor.activity.SettingActivity;
import com.wellelia.yyc_doctor.activity.SettingDetailActivity;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DataCache;
import com.wellelia.yyc_doctor.util.DataEncrypt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

/** Log in, log out, account, password, profile, settings, feedback, push switch. */
public class LoginAccountTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the text of the most recent toast, so an earlier toast with the same text would also
     * satisfy a later check.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static int savedUserId() {
        // -1 is the default and means no saved user, the same value PersonalInfo reports after
        // logout.
        return app().getSharedPreferences("personal_info", Context.MODE_PRIVATE).getInt("userId", -1);
    }

    private LoginActivity login(String tel, String password) {
        // A fresh login screen for each attempt, so earlier screens stay open and can be checked
        // afterwards.
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.username, tel);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private static String nextStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Null when the screen started nothing; the intent is consumed, so a second call sees the
        // next one.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loginOpensMainSavesLoginAndBindsThisDoctorsPushId() {
        LoginActivity login = login("12345678901", "123456");
        // The screen finishes only after the server answers, hence the wait.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login));
        assertEquals("登录成功", toast());
        PersonalInfo info = PersonalInfo.getInstance();
        assertEquals(1, info.getUserId());
        assertEquals("张医生", info.getName());
        assertEquals("12345678901", info.getPhoneNumber());
        assertEquals(1, savedUserId());
        String pushId = JPushInterface.getRegistrationID(app());
        // The push registration id reaches the doctor's row by a later request, so its arrival is
        // polled.
        waitFor(() -> pushId.equals(record("doctors", "did", 1).optString("jpushId")));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        // An empty password is refused on the screen without a request, so the toast is already
        // there.
        LoginActivity login = login("12345678901", "");
        assertEquals("请输入用户名和密码", toast());
        // An empty user name with a password is refused the same way.
        type(login, R.id.username, "");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入用户名和密码", toast());

        type(login, R.id.username, "12345678901");
        type(login, R.id.password, "654321");
        login.findViewById(R.id.login).performClick();
        // A wrong password is refused by the server, so this toast comes later.
        waitFor(() -> "用户名或密码错误".equals(toast()));
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
        // -1 shows that nothing of the account was kept.
        assertEquals(-1, PersonalInfo.getInstance().getUserId());
    }

    @Test
    public void loginWithoutServerToastsNetworkError() {
        RequestService.BASE_URL = CLOSED;
        LoginActivity login = login("12345678901", "123456");
        // A failed connection gives its own toast, different from the wrong-password one.
        waitFor(() -> "网络异常".equals(toast()));
        assertNull(nextStarted(login));
        assertEquals(-1, PersonalInfo.getInstance().getUserId());
    }

    @Test
    public void aRefusedImTokenClosesTheDialogAndToastsAnError() throws Exception {
        // an account row without a doctor id: the token service knows no such user
        server().db().getJSONArray("doctors").put(new JSONObject().put("tel", "13700137000")
                .put("password", DataEncrypt.encrypt("123456")).put("name", "赵医生"));
        LoginActivity login = login("13700137000", "123456");
        waitFor(() -> "请求错误".equals(toast()));
        // The dialog opened for the login must not stay up after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
        assertEquals(-1, PersonalInfo.getInstance().getUserId());
    }

    @Test
    public void accountShowsMaskedPhoneAndNameAndLogoutClearsTheLogin() throws Exception {
        signIn(1);
        // A known push id is set first so that the logout's clearing of it can be seen.
        record("doctors", "did", 1).put("jpushId", "device-1");
        AccountSettingActivity account = start(AccountSettingActivity.class, null);
        assertEquals("账户设置", text(account, R.id.titleText));
        // The phone number keeps its first three and last four digits: 12345678901 shows as
        // 123****8901.
        assertEquals("123****8901", text(account, R.id.phoneNumber));
        assertEquals("张医生", text(account, R.id.username));
        account.findViewById(R.id.modifyPassword).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), nextStarted(account));

        account.findViewById(R.id.exitLogin).performClick();
        // Logout finishes the screen at once, and both the singleton and the preferences drop the
        // user id.
        assertTrue(account.isFinishing());
        assertEquals(-1, PersonalInfo.getInstance().getUserId());
        assertEquals(-1, savedUserId());
        // The server's push id is cleared by a request, so it is polled.
        waitFor(() -> record("doctors", "did", 1).optString("jpushId").isEmpty());

        // Reloading PersonalInfo from the cleared preferences leaves no user, so MainActivity
        // hands over to login.
        DataCache.readPersonalInfoFromCache(app());
        // finished in onResume, so Android never attaches its window: no visible() here
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void accountAsksForProfileWhenNameIsEmptyAndBackReturnsOk() throws Exception {
        signIn(3);
        AccountSettingActivity account = start(AccountSettingActivity.class, null);
        // Account 3 has an empty name, so the name row prompts for the profile instead.
        assertEquals("请完善信息", text(account, R.id.username));
        assertEquals("139****9000", text(account, R.id.phoneNumber));
        account.findViewById(R.id.top_back).performClick();
        assertTrue(account.isFinishing());
        // Back returns RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());

        // a name the server sent as null opens the profile editor empty
        record("doctors", "did", 3).put("name", JSONObject.NULL);
        signIn(3);
        // A JSON null comes through PersonalInfo as the string "null", which the profile editor
        // must not show.
        assertEquals("null", PersonalInfo.getInstance().getName());
        assertEquals("", text(start(PerfectedInfoActivity.class, null), R.id.editor));
    }

    private ModifyPasswordActivity changePassword(ModifyPasswordActivity screen, String old, String neu, String again) {
        // A null screen starts a new one; passing the previous screen lets one screen take a
        // series of attempts.
        if (screen == null) {
            screen = start(ModifyPasswordActivity.class, null);
        }
        type(screen, R.id.orgPassword, old);
        type(screen, R.id.newPassword, neu);
        type(screen, R.id.repeatNewPassword, again);
        // The title bar's right button submits.
        screen.findViewById(R.id.titleRightButton).performClick();
        return screen;
    }

    @Test
    public void passwordChangeRefusesBadInput() {
        signIn(1);
        // Each attempt trips a different check: incomplete input, wrong old password, new password
        // too long, repeat not matching.
        ModifyPasswordActivity screen = changePassword(null, "123456", "", "");
        assertEquals("亲，您输入的信息不完整~", toast());
        changePassword(screen, "111111", "abc123", "abc123");
        assertEquals("亲，您输入的旧密码不正确~", toast());
        // Twelve characters are refused while the next test saves eleven, so the limit lies
        // between them.
        changePassword(screen, "123456", "abcdefghijkl", "abcdefghijkl");
        assertEquals("亲，您输入的新密码太长啦~", toast());
        changePassword(screen, "123456", "abc123", "abc124");
        assertEquals("亲，你两次输入的密码不一致哟", toast());
        // idle() lets any pending work run before the check that the screen stayed open.
        idle();
        assertFalse(screen.isFinishing());
        // The server still holds the old encrypted password.
        assertEquals(DataEncrypt.encrypt("123456"), record("doctors", "did", 1).optString("password"));
    }

    @Test
    public void passwordChangeIsSavedAndTheNextLoginNeedsTheNewOne() {
        signIn(1);
        ModifyPasswordActivity screen = changePassword(null, "123456", "abcdefghijk", "abcdefghijk");
        waitFor(screen::isFinishing);
        assertEquals("修改成功", toast());
        // The same encrypted form must appear in the singleton, the server row and the
        // preferences.
        String stored = DataEncrypt.encrypt("abcdefghijk");
        assertEquals(stored, PersonalInfo.getInstance().getPassword());
        assertEquals(stored, record("doctors", "did", 1).optString("password"));
        assertEquals(stored, app().getSharedPreferences("personal_info", Context.MODE_PRIVATE)
                .getString("password", ""));

        // The kept login is cleared so that both attempts below go through the login screen.
        DataCache.clearPersonalInfo();
        LoginActivity old = login("12345678901", "123456");
        waitFor(() -> "用户名或密码错误".equals(toast()));
        LoginActivity fresh = login("12345678901", "abcdefghijk");
        waitFor(fresh::isFinishing);
        assertEquals(1, PersonalInfo.getInstance().getUserId());
        // The attempt with the old password never finished its screen.
        assertFalse(old.isFinishing());
    }

    @Test
    public void passwordChangeReportsUnknownUserAndNetworkFailure() {
        signIn(1);
        // Id 99 has no doctor row, so the server answers that the user does not exist.
        PersonalInfo.getInstance().setUserId(99);
        ModifyPasswordActivity screen = changePassword(null, "123456", "abc123", "abc123");
        waitFor(() -> "亲，用户名不存在".equals(toast()));
        RequestService.BASE_URL = CLOSED;
        changePassword(screen, "123456", "abc123", "abc123");
        waitFor(() -> "网络异常，请重试".equals(toast()));
        assertFalse(screen.isFinishing());
        // Neither failure changed the locally kept password.
        assertEquals(DataEncrypt.encrypt("123456"), PersonalInfo.getInstance().getPassword());
    }

    @Test
    public void profileShowsTheSavedValuesAndSendsAndSavesTheEditedOnes() {
        signIn(1);
        PerfectedInfoActivity screen = start(PerfectedInfoActivity.class, null);
        // idle() lets the spinners take their saved values before they are read.
        idle();
        assertEquals("张医生", text(screen, R.id.editor));
        assertEquals("1980", ((Spinner) screen.findViewById(R.id.year)).getSelectedItem());
        assertEquals("男", ((Spinner) screen.findViewById(R.id.sex)).getSelectedItem());
        type(screen, R.id.editor, "王五");
        ((Spinner) screen.findViewById(R.id.month)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.sex)).setSelection(1);
        // Spinner positions count from zero: month position 2 is month 3, sex position 1 is sent
        // as 2, and day position 14 below is day 15; idling after the month change lets any work
        // it starts finish before the day is set.
        idle();
        ((Spinner) screen.findViewById(R.id.day)).setSelection(14);
        idle();
        screen.findViewById(R.id.submit).performClick();
        waitFor(screen::isFinishing);
        assertEquals("修改成功", toast());
        JSONObject d = record("doctors", "did", 1);
        assertEquals("王五", d.optString("name"));
        // The birthday joins year, month and day with '-' and no zero padding, so month 3 and day
        // 15 appear as 3 and 15.
        assertEquals("1980-3-15", d.optString("age"));
        assertEquals(2, d.optInt("sex"));
        PersonalInfo info = PersonalInfo.getInstance();
        assertEquals("王五", info.getName());
        assertEquals("1980-3-15", info.getBirthday());
        assertEquals(2, info.getSex());
        // The new name is written to the preferences too.
        assertEquals("王五", app().getSharedPreferences("personal_info", Context.MODE_PRIVATE).getString("name", ""));
    }

    @Test
    public void profileRefusesLongOrSymbolNames() {
        signIn(3);
        PerfectedInfoActivity screen = start(PerfectedInfoActivity.class, null);
        // Five characters are over the length limit.
        type(screen, R.id.editor, "王小二五六");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("亲，您输入的名称长度不符合哟", toast());
        // A name of only spaces gets the same length message.
        type(screen, R.id.editor, "  ");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("亲，您输入的名称长度不符合哟", toast());
        type(screen, R.id.editor, "王@五");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("亲，你输入的名称不能包含特殊字符哦，再想一个吧~~", toast());
        idle();
        assertFalse(screen.isFinishing());
        // Nothing reached the server: account 3's name stays empty.
        assertEquals("", record("doctors", "did", 3).optString("name"));
        screen.findViewById(R.id.cancel).performClick();
        // Cancel finishes the screen without saving.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        SettingActivity settings = start(SettingActivity.class, null);
        assertEquals("设置", text(settings, R.id.titleText));
        settings.findViewById(R.id.remember).performClick();
        assertEquals(SettingDetailActivity.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.feedBack).performClick();
        assertEquals(OpinionFeedbackActivity.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.about).performClick();
        assertEquals(AboutYYCActivity.class.getName(), nextStarted(settings));
    }

    private static int toggleImage(Activity a) {
        // Tells the toggle's state by the drawable resource its image was created from.
        return shadowOf(((ImageButton) a.findViewById(R.id.pushButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushSwitchShowsAndFlipsThePushState() {
        // Push is stopped before the screen opens, so the toggle must start unchecked.
        JPushInterface.stopPush(app());
        SettingDetailActivity screen = start(SettingDetailActivity.class, null);
        assertEquals(R.drawable.toggle_btn_unchecked, toggleImage(screen));
        screen.findViewById(R.id.pushButton).performClick();
        idle();
        // One tap resumes push and switches the image; a second tap stops push again.
        assertFalse(JPushInterface.isPushStopped(app()));
        assertEquals(R.drawable.toggle_btn_checked, toggleImage(screen));
        assertEquals("设置成功", toast());
        screen.findViewById(R.id.pushButton).performClick();
        idle();
        assertTrue(JPushInterface.isPushStopped(app()));
        assertEquals(R.drawable.toggle_btn_unchecked, toggleImage(screen));
    }

    @Test
    public void feedbackNeedsBothFieldsThenIsStoredAndCloses() {
        signIn(1);
        ActivityController<OpinionFeedbackActivity> controller = Robolectric.buildActivity(OpinionFeedbackActivity.class).setup();
        OpinionFeedbackActivity screen = controller.get();
        assertEquals("意见反馈", text(screen, R.id.titleText));
        type(screen, R.id.title, "建议");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("亲，您输入的信息不完整哟", toast());
        type(screen, R.id.title, "");
        type(screen, R.id.content, "希望增加夜间模式");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("亲，您输入的信息不完整哟", toast());
        // The counter is read after the main looper's clock moves on 60 ms; the content's eight
        // characters show as 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("8", text(screen, R.id.textCount));

        type(screen, R.id.title, "建议");
        screen.findViewById(R.id.submit).performClick();
        waitFor(screen::isFinishing);
        assertEquals("发送成功", toast());
        JSONArray feedbacks = server().db().optJSONArray("feedbacks");
        // Exactly one feedback row is stored, carrying the signed-in account's id in uid.
        assertEquals(1, feedbacks.length());
        JSONObject f = feedbacks.optJSONObject(0);
        assertEquals(1, f.optInt("uid"));
        assertEquals("建议", f.optString("title"));
        assertEquals("希望增加夜间模式", f.optString("content"));
        // once the screen is closed its character counter runs no more
        controller.pause().stop().destroy();
        // Clearing the content after destroy would change the count if the counter still ran.
        type(screen, R.id.content, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("8", text(screen, R.id.textCount));
    }

    @Test
    public void feedbackWithoutServerKeepsTheScreen() {
        signIn(1);
        RequestService.BASE_URL = CLOSED;
        OpinionFeedbackActivity screen = start(OpinionFeedbackActivity.class, null);
        type(screen, R.id.title, "建议");
        type(screen, R.id.content, "内容");
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> "网络异常，请重试".equals(toast()));
        // Without a server the screen stays open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aboutShowsItsText() {
        AboutYYCActivity about = start(AboutYYCActivity.class, null);
        assertEquals("关于示例口腔", text(about, R.id.titleText));
        // Only the start of the description is compared.
        assertTrue(text(about, R.id.description).startsWith("示例口腔是由示例科技有限公司开发的一款移动口腔医疗平台"));
    }
}
