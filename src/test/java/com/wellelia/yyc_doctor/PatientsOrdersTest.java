/*
 * Robolectric tests of the doctor's patient list, order lists, order detail, imported-patient
 * screens and the case page, run against the server reached through RequestService.BASE_URL.
 * Helpers wait for a ListView's adapter, build each row afresh with getView and read its name or
 * its text, and click tabs by label in the textSelector strip. Tests edit server records with
 * record before starting a screen. They sign in as doctor 1, who has patients and orders, or as
 * doctor 2, who has none of either but has imported patients. They point BASE_URL at CLOSED to
 * force the failure view before retrying. Before each test the recorded RongIM chat state is
 * cleared, so chat assertions see only that test's taps.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.activity.ImportPatient;
import com.wellelia.yyc_doctor.activity.ImportPatientDetail;
import com.wellelia.yyc_doctor.activity.ImportPatientList;
import com.wellelia.yyc_doctor.activity.OrderDetailActivity;
import com.wellelia.yyc_doctor.activity.OrderListActivity;
import com.wellelia.yyc_doctor.activity.PatientCasesDetail;
import com.wellelia.yyc_doctor.activity.PatientListActivity;
import com.wellelia.yyc_doctor.activity.PatientOrderActivity;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_doctor.util.DateHandler;
import com.wellelia.yyc_doctor.weight.sortlistview.SideBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import io.rong.imkit.RongIM;

public class PatientsOrdersTest extends AppTest {

    @Before
    public void resetIm() {
        // These RongIM fields are static and outlive a test, so they are reset before each one.
        RongIM.lastPrivateChatId = null;
        RongIM.lastPrivateChatTitle = null;
        RongIM.conversationListStarted = false;
    }

    private ListView list(Activity a, int id) {
        // The list is filled after its request returns, so this waits until both the view and its
        // adapter exist.
        waitFor(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null);
        return (ListView) a.findViewById(id);
    }

    private static View row(ListView lv, int i) {
        // A null convertView makes the adapter inflate a fresh row each time, so rows can be read
        // without scrolling or layout.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String rowText(ListView lv, int i) {
        return texts(row(lv, i));
    }

    /**
     * Joins each row's name text with single spaces; an empty list gives an empty string.
     */
    private static String names(ListView lv) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.append(((TextView) row(lv, i).findViewById(R.id.name)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    private static void clickRow(ListView lv, int i) {
        lv.performItemClick(row(lv, i), i, i);
    }

    /**
     * Each tab is a ViewGroup whose first child is the label; idle after the click lets the list
     * refresh before the caller reads it, and an unknown label fails the test.
     */
    private void tab(Activity a, String label) {
        ViewGroup strip = a.findViewById(R.id.textSelector);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View t = strip.getChildAt(i) instanceof ViewGroup ? ((ViewGroup) strip.getChildAt(i)).getChildAt(0) : null;
            if (t instanceof TextView && label.equals(((TextView) t).getText().toString())) {
                t.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    private static String local(String orderReservation) {
        // Converts the server's UTC reservation time with DateHandler, so expectations follow the
        // time zone of the machine running the test.
        return DateHandler.UTC2Local(orderReservation, false);
    }

    private static boolean failedShown(Activity a) {
        // The retry view may not be inflated at all, so its absence counts as not shown.
        return a.findViewById(R.id.load_again) != null && a.findViewById(R.id.load_again).isShown();
    }

    // ---------------------------------------------------------------- my patients

    @Test
    public void myPatientsAreSortedByPinyinUnderLetterHeadersWithAgeAndSex() throws Exception {
        // Setting 孙丽's sex to 0 makes her row show no sex text.
        record("users", "name", "孙丽").put("sex", 0);
        signIn(1);
        PatientListActivity a = start(PatientListActivity.class, null);
        ListView lv = list(a, R.id.listView);
        // Pinyin order: chen, liu, sun, wang, zhao, zhou.
        assertEquals("陈静 刘洋 孙丽 王小明 赵敏 周杰", names(lv));
        View first = row(lv, 0);
        assertEquals("C", ((TextView) first.findViewById(R.id.catalog)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.catalog).getVisibility());
        assertEquals("女", ((TextView) first.findViewById(R.id.sex)).getText().toString());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Age is the current year minus the birth year 1988, so the expectation does not go stale.
        assertEquals("" + (year - 1988), ((TextView) first.findViewById(R.id.age)).getText().toString());
        assertEquals("13511110002", ((TextView) first.findViewById(R.id.phoneNumber)).getText().toString());
        assertTrue(rowText(lv, 3).contains("男"));
        // 孙丽 has no sex set: a row recycled from 王小明's shows none
        View recycled = lv.getAdapter().getView(2, row(lv, 3), lv);
        assertEquals("", ((TextView) recycled.findViewById(R.id.sex)).getText().toString());
        // 赵敏 opens the Z group, 周杰 shares it without a second header
        assertTrue(rowText(lv, 4).startsWith("Z\n"));
        assertEquals(View.GONE, row(lv, 5).findViewById(R.id.catalog).getVisibility());
    }

    @Test
    public void filterNarrowsByNameOrPinyinStartAndClearRestores() {
        signIn(1);
        PatientListActivity a = start(PatientListActivity.class, null);
        ListView lv = list(a, R.id.listView);
        EditText filter = a.findViewById(R.id.filter_edit);
        View clear = a.findViewById(R.id.clear);
        assertEquals(View.GONE, clear.getVisibility());
        // Matching is on the start of the name or of its pinyin: 刘 hits 刘洋, zh hits zhao and zhou,
        // and xiao matches nobody because 王小明 begins with wang.
        filter.setText("刘");
        assertEquals("刘洋", names(lv));
        assertEquals(View.VISIBLE, clear.getVisibility());
        filter.setText("zh");
        assertEquals("赵敏 周杰", names(lv));
        filter.setText("xiao");
        assertEquals("", names(lv));
        // Tapping clear empties the field, hides the clear button and restores all six rows.
        clear.performClick();
        assertEquals("", filter.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals("陈静 刘洋 孙丽 王小明 赵敏 周杰", names(lv));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void touchingASideBarLetterJumpsToItsGroup() {
        signIn(1);
        PatientListActivity a = start(PatientListActivity.class, null);
        ListView lv = list(a, R.id.listView);
        idle();
        SideBar bar = a.findViewById(R.id.sidrbar);
        TextView dialog = a.findViewById(R.id.dialog);
        // The bar must be laid out with a height before a touch can map to a letter.
        assertTrue(bar.getHeight() > 0);
        // 27 letters stacked evenly: the middle of the 23rd one (W) is under the finger
        float y = bar.getHeight() * (22.5f / 27);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        idle();
        assertEquals("W", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // The W group starts at position 3, after 陈静, 刘洋 and 孙丽, so the list jumps to show it
        // first.
        assertEquals(3, lv.getFirstVisiblePosition());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        // Lifting the finger hides the letter bubble.
        assertTrue(dialog.getVisibility() != View.VISIBLE);
    }

    @Test
    public void tappingAPatientOpensAPrivateChatAndClearsItsUnreadDot() {
        // Two unread messages from user 1003, 刘洋, who is row 1 in pinyin order.
        MyReceiveMessageListener.getMsgList().put("1003", 2);
        signIn(1);
        PatientListActivity a = start(PatientListActivity.class, null);
        ListView lv = list(a, R.id.listView);
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.dot).getVisibility());
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.dot).getVisibility());
        clickRow(lv, 1);
        // The chat opens with the patient's id and with the name as its title; the unread entry is
        // removed, so the dot is gone when the row is redrawn.
        assertEquals("1003", RongIM.lastPrivateChatId);
        assertEquals("刘洋", RongIM.lastPrivateChatTitle);
        assertFalse(MyReceiveMessageListener.getMsgList().containsKey("1003"));
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.dot).getVisibility());

        // The right button in the title bar opens the conversation list.
        Button history = a.findViewById(R.id.titleRightButton);
        assertEquals("聊天历史", history.getText().toString());
        history.performClick();
        assertTrue(RongIM.conversationListStarted);
    }

    @Test
    public void aDoctorWithoutPatientsSeesTheEmptyViewAndAFailedRequestTheFailureViewThatRetries() throws Exception {
        signIn(2);
        PatientListActivity a = start(PatientListActivity.class, null);
        // Doctor 2 has no patients, so the content area shows the empty text 暂无病人.
        waitFor(() -> texts(a.findViewById(R.id.contentLayout)).contains("暂无病人"));

        signIn(1);
        RequestService.BASE_URL = CLOSED;
        PatientListActivity b = start(PatientListActivity.class, null);
        // With the URL closed the list request fails and the retry view appears.
        waitFor(() -> failedShown(b));
        RequestService.BASE_URL = API;
        record("users", "name", "周杰").put("name", ""); // a patient without a name goes under #
        b.findViewById(R.id.load_again).performClick();
        // The retry fetches again with the server back; the nameless patient still counts, giving
        // six rows, and sorts last under #.
        assertEquals(6, list(b, R.id.listView).getAdapter().getCount());
        assertEquals("#\n", rowText(list(b, R.id.listView), 5).substring(0, 2));
    }

    // ---------------------------------------------------------------- orders

    @Test
    public void patientOrderTabsFilterByStatusBandAndARowOpensItsDetail() {
        signIn(1);
        PatientOrderActivity a = start(PatientOrderActivity.class, null);
        ListView lv = list(a, R.id.my_order_list_view);
        // open orders only: statuses 1, 2, 3, 5 and 7
        assertEquals(5, lv.getAdapter().getCount());
        String first = rowText(lv, 0);
        // Row 0 is order 5002, with its status, patient, service and local reservation time.
        assertTrue(first, first.contains("待就诊") && first.contains("王小明") && first.contains("种植"));
        assertTrue(first.contains(local(record("orders", "id", 5002).optString("reservationTime"))));
        // Each status tab narrows the same list; the counts 2, 1, 1 and 1 add up to the five open
        // orders.
        tab(a, "待就诊");
        assertEquals("王小明 陈静", names(lv));
        tab(a, "已付款");
        assertEquals("刘洋", names(lv));
        tab(a, "病例上传");
        assertEquals("赵敏", names(lv));
        tab(a, "待复诊");
        assertEquals("孙丽", names(lv));
        assertTrue(rowText(lv, 0).contains("待复诊"));
        tab(a, "全部");
        assertEquals(5, lv.getAdapter().getCount());

        // After 全部, row 1 is order 5003, and its detail screen shows the service 正畸.
        clickRow(lv, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5003", next.getStringExtra("orderId"));
        OrderDetailActivity d = start(OrderDetailActivity.class, next);
        waitFor(() -> d.findViewById(R.id.hosName) != null);
        assertEquals("正畸", ((TextView) d.findViewById(R.id.serviceName)).getText().toString());
    }

    @Test
    public void orderListRowsShowNameAndTimeAndItsRevisitTabIsStatusesSevenToNine() {
        signIn(1);
        OrderListActivity a = start(OrderListActivity.class, null);
        ListView lv = list(a, R.id.my_order_list_view);
        String first = rowText(lv, 0);
        // Row 0 on this screen is order 5001, unlike 5002 on the patient-order screen.
        assertTrue(first, first.contains("王小明") && first.contains(local(record("orders", "id", 5001).optString("reservationTime"))));
        tab(a, "待复诊");
        assertEquals("孙丽", names(lv));
    }

    @Test
    public void orderListsOfADoctorWithoutOrdersShowTheEmptyView() {
        signIn(2);
        OrderListActivity a = start(OrderListActivity.class, null);
        // Both order screens show 暂无记录 for doctor 2.
        waitFor(() -> texts(a.findViewById(R.id.contentLayout)).contains("暂无记录"));
        PatientOrderActivity b = start(PatientOrderActivity.class, null);
        waitFor(() -> texts(b.findViewById(R.id.contentLayout)).contains("暂无记录"));
    }

    @Test
    public void patientOrdersRetryAfterAFailedRequest() {
        signIn(1);
        RequestService.BASE_URL = CLOSED;
        PatientOrderActivity a = start(PatientOrderActivity.class, null);
        waitFor(() -> failedShown(a));
        RequestService.BASE_URL = API;
        a.findViewById(R.id.load_again).performClick();
        // After the retry all five open orders appear.
        assertEquals(5, list(a, R.id.my_order_list_view).getAdapter().getCount());
    }

    private OrderDetailActivity detail(String orderId) {
        // With a null id the extra is left out entirely, to test a screen opened without one.
        Intent i = intent(OrderDetailActivity.class);
        if (orderId != null) {
            i.putExtra("orderId", orderId);
        }
        return start(OrderDetailActivity.class, i);
    }

    @Test
    public void paidOrderDetailShowsPricesTimesAndStatus() {
        signIn(1);
        OrderDetailActivity a = detail("5004");
        waitFor(() -> a.findViewById(R.id.hosName) != null);
        assertEquals("北京口腔医院", text(a, R.id.hosName));
        assertEquals("补牙", text(a, R.id.serviceName));
        assertEquals("刘洋", text(a, R.id.userName));
        assertEquals("5004", text(a, R.id.orderNum));
        assertEquals("已付款", text(a, R.id.status));
        // Worked prices: a total of 450 less the 50 coupon gives the real price 400.
        assertEquals("450", text(a, R.id.totalPrice));
        assertEquals("50", text(a, R.id.coupon));
        assertEquals("400", text(a, R.id.realPrice));
        assertTrue(a.findViewById(R.id.realPriceLayout).isShown());
        // Times are compared after UTC-to-local conversion, so the check holds in any time zone.
        assertEquals(local("2026-10-04T08:00:00.000Z"), text(a, R.id.time));
        assertEquals(local("2026-11-04T09:30:00.000Z"), text(a, R.id.updateTime));
        // A paid order shows neither the visit time nor the revisit block.
        assertFalse(a.findViewById(R.id.visLayout).isShown());
        assertFalse(a.findViewById(R.id.reVisLayout).isShown());
    }

    @Test
    public void unpaidOrderHidesPricesAndShowsTheVisitTime() {
        signIn(1);
        OrderDetailActivity a = detail("5002");
        waitFor(() -> a.findViewById(R.id.hosName) != null);
        assertEquals("待就诊", text(a, R.id.status));
        // An unpaid order hides all three price rows and shows the reservation time instead.
        assertFalse(a.findViewById(R.id.totalPriceLayout).isShown());
        assertFalse(a.findViewById(R.id.couponLayout).isShown());
        assertFalse(a.findViewById(R.id.realPriceLayout).isShown());
        assertTrue(a.findViewById(R.id.visLayout).isShown());
        assertEquals(local(record("orders", "id", 5002).optString("reservationTime")), text(a, R.id.visTime));
    }

    @Test
    public void revisitOrderShowsItsLatestRevisit() {
        signIn(1);
        OrderDetailActivity a = detail("5006");
        waitFor(() -> a.findViewById(R.id.hosName) != null);
        assertEquals("待复诊", text(a, R.id.status));
        assertTrue(a.findViewById(R.id.reVisLayout).isShown());
        // Only the latest revisit is shown, numbered as the second.
        assertEquals("2032-10-01", text(a, R.id.reVisTime));
        assertEquals("拆除缝线并复查", text(a, R.id.reVisDes));
        assertEquals("第2次复诊", text(a, R.id.reVisCount));
    }

    @Test
    public void orderDetailWithoutIdFailsAndAnUnknownIdShowsNoRecord() {
        signIn(1);
        OrderDetailActivity a = detail(null);
        // No waitFor is used: without an id the failure view and the 查询错误 toast are already there
        // when start returns.
        assertTrue(failedShown(a));
        assertEquals("查询错误", ShadowToast.getTextOfLatestToast());

        OrderDetailActivity b = detail("999999");
        // An id the server doesn't know gives the no-record message, and the detail fields are
        // never inflated.
        waitFor(() -> texts(b.findViewById(R.id.contentLayout)).contains("暂无该订单记录"));
        assertNull(b.findViewById(R.id.hosName));
    }

    // ---------------------------------------------------------------- imported patients

    private ImportPatient importForm(String name, String tel, String description) {
        // Fills the three text fields; choosing the sex and submitting are left to the caller.
        ImportPatient a = start(ImportPatient.class, null);
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((EditText) a.findViewById(R.id.phoneNumber)).setText(tel);
        ((EditText) a.findViewById(R.id.description)).setText(description);
        return a;
    }

    @Test
    public void anImportedPatientIsStoredAndListedWithUidZero() throws Exception {
        signIn(2);
        ImportPatient a = importForm("钱多多", "13900001111", "牙痛");
        // Female is stored as sex 2.
        a.findViewById(R.id.radioFemale).performClick();
        a.findViewById(R.id.submit).performClick();
        waitFor(a::isFinishing);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        JSONArray recommends = server().db().getJSONArray("recommends");
        // The new entry is the last element of the server's recommends array.
        JSONObject stored = recommends.getJSONObject(recommends.length() - 1);
        assertEquals("钱多多", stored.getString("name"));
        assertEquals("13900001111", stored.getString("tel"));
        assertEquals("牙痛", stored.getString("description"));
        assertEquals(2, stored.getInt("sex"));
        assertEquals(2, stored.getInt("did"));

        ImportPatientList list = start(ImportPatientList.class, null);
        ListView lv = list(list, R.id.listView);
        // The new patient is listed last, after the four existing imports.
        assertEquals("王小明 赵敏 何平 吴芳 钱多多", names(lv));
        View mine = row(lv, 4);
        assertTrue(texts(mine).contains("13900001111"));
        // The newly imported row shows no arrow, and tapping it starts nothing.
        assertEquals(View.GONE, mine.findViewById(R.id.arrow).getVisibility());
        clickRow(lv, 4);
        assertNull(shadowOf(list).getNextStartedActivity());
        // selector2 limits the list to the two patients whose rows carry an arrow.
        list.findViewById(R.id.selector2).performClick();
        assertEquals("王小明 赵敏", names(lv));
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.arrow).getVisibility());
    }

    @Test
    public void anIncompleteFormOrAShortPhoneIsRefused() throws Exception {
        signIn(2);
        // An empty name is refused first; a seven-digit phone is then refused with its own toast.
        ImportPatient a = importForm("", "13900001111", "牙痛");
        a.findViewById(R.id.submit).performClick();
        assertEquals("您输入的信息不完整", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.name)).setText("钱多多");
        ((EditText) a.findViewById(R.id.phoneNumber)).setText("1390000");
        a.findViewById(R.id.submit).performClick();
        assertEquals("您输入的电话号码不完整", ShadowToast.getTextOfLatestToast());
        idle();
        assertFalse(a.isFinishing());
        // Neither attempt reached the server: recommends still holds its four entries and the
        // screen stays open.
        assertEquals(4, server().db().getJSONArray("recommends").length());
    }

    @Test
    public void anEffectiveImportedPatientListsThatPatientsOrders() {
        signIn(2);
        ImportPatientList list = start(ImportPatientList.class, null);
        ListView lv = list(list, R.id.listView);
        clickRow(lv, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ImportPatientDetail.class.getName(), next.getComponent().getClassName());
        // The first imported patient opens its detail screen with user id 1001.
        assertEquals(1001, next.getIntExtra("userId", 0));

        ImportPatientDetail d = start(ImportPatientDetail.class, next);
        ListView orders = list(d, R.id.listView);
        // Three orders of the same patient, from 待派单 first to the completed 拔智齿 last.
        assertEquals("王小明 王小明 王小明", names(orders));
        assertTrue(rowText(orders, 0).contains("待派单"));
        assertTrue(rowText(orders, 2).contains("已完成") && rowText(orders, 2).contains("拔智齿"));
        clickRow(orders, 2);
        // Row 2 opens order 5007.
        assertEquals("5007", shadowOf(d).getNextStartedActivity().getStringExtra("orderId"));
    }

    // ---------------------------------------------------------------- case page

    @Test
    public void patientCaseDetailShowsThreeLabelledSectionsSizedToTheScreen() {
        PatientCasesDetail a = start(PatientCasesDetail.class, null);
        // Heights are truncated fractions of the screen height: on an 800-pixel screen each
        // section is 36, the info block 124 (from 124.8) and the picture block 144.
        int screen = a.getResources().getDisplayMetrics().heightPixels;
        int[] sections = {R.id.my_cases_detail_content_diagnoses, R.id.my_cases_detail_content_pic,
                R.id.my_cases_detail_content_history};
        String[] labels = {"诊断", "影像", "病史"};
        for (int i = 0; i < 3; i++) {
            View s = a.findViewById(sections[i]);
            assertEquals(labels[i], ((TextView) s.findViewById(R.id.my_cases_detail_content_name)).getText().toString());
            assertEquals((int) (screen * 0.045f), s.getLayoutParams().height);
        }
        assertEquals((int) (screen * 0.156f), a.findViewById(R.id.my_cases_detail_info).getLayoutParams().height);
        assertEquals((int) (screen * 0.18f), a.findViewById(R.id.my_cases_detail_pic).getLayoutParams().height);
        // The back button finishes the activity.
        a.findViewById(R.id.my_cases_detail_top_back).performClick();
        assertTrue(a.isFinishing());
    }
}
