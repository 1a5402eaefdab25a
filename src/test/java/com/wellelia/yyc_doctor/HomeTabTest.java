/*
 * Drives the home tab of MainActivity under Robolectric and checks what it shows for the server's
 * data: the carousel, the order list seen after signIn(1) and the recommended patients seen after
 * signIn(2). Each test signs in, may edit the server's JSON tables in place, starts MainActivity,
 * and then reads rows through helpers that find the content area inside footLayout and draw each
 * adapter row afresh. rowCount() passes through shown() first, so rows are only read once the
 * loading view has gone. Pointing RequestService.BASE_URL at CLOSED makes requests fail, and
 * setting it back to API before a retry tap lets the same screen recover.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.activity.ImportPatientDetail;
import com.wellelia.yyc_doctor.activity.MainActivity;
import com.wellelia.yyc_doctor.activity.OrderDetailActivity;
import com.wellelia.yyc_doctor.network.RequestService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** The home tab (FragmentHomepage, first page of MainActivity): carousel, type 1 orders, type 2 recommended patients. */
public class HomeTabTest extends AppTest {
    /**
     * Set by home() or by tests that edit server data between signIn and start, so the first
     * request already sees the edit.
     */
    private MainActivity main;

    /**
     * Signs in and starts MainActivity in one step, for tests that keep the server's seed data
     * unchanged.
     */
    private void home(int did) {
        signIn(did);
        main = start(MainActivity.class, null);
    }

    private View adArea() {
        return main.findViewById(R.id.adLayout1);
    }

    private ViewGroup content() {
        // contentLayout is looked up inside footLayout so that the home tab's own content area is
        // found; it holds the list, a loading view, or a no-data or failure view.
        return (ViewGroup) main.findViewById(R.id.footLayout).findViewById(R.id.contentLayout);
    }

    private ListView list() {
        // Null while the content area shows anything but the list, which rowCount() and the
        // no-data checks rely on.
        return (ListView) content().findViewById(R.id.listView);
    }

    /** Waits until the content area shows a list or a text (no longer the loading view), then returns its texts. */
    private String shown() {
        // The two texts belong to the no-data and load-failure views, so the wait ends on any
        // settled state.
        waitFor(() -> list() != null || texts(content()).contains("暂无数据") || texts(content()).contains("加载失败"));
        return texts(content());
    }

    /** Each row as the list draws it, its texts joined by '|'. */
    private String row(int position) {
        ListView lv = list();
        // A fresh view from the adapter draws the row even if the ListView has not laid it out;
        // the newlines between texts become '|', so an order row reads as number, name, treatment,
        // status and time.
        return texts(lv.getAdapter().getView(position, null, lv)).trim().replace('\n', '|');
    }

    private int rowCount() {
        shown();
        // A missing list means the no-data or failure view, which counts as zero rows.
        return list() == null ? 0 : list().getAdapter().getCount();
    }

    private void click(int position) {
        ListView lv = list();
        // The view passed is a freshly drawn row rather than the one on screen, and the item id
        // passed equals the position.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static String local(String utc) {
        // Converts an ISO instant to the JVM's default zone in the pattern the order rows use; for
        // example 03:00Z reads 11:00:00 in a UTC+8 zone, so the tests pass on machines in any
        // zone.
        return LocalDateTime.ofInstant(Instant.parse(utc), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String day(int fromToday) {
        // Counted from the real current day in ISO form, as the wheel and the rows print it.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /** Taps the date row, drags the wheel up by that many items and confirms; returns the date row's text. */
    private String pickDate(int items) {
        main.findViewById(R.id.dateChoose).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View wheel = dialog.findViewById(R.id.date);
        assertTrue(wheel.getHeight() > 0);
        // The drag assumes five wheel items fill the wheel's height, so one fifth of it moves one
        // item; for a 500-pixel wheel, three items take the finger from y 499 to 199.
        float step = wheel.getHeight() / 5f;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() - 1;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Position 0 on the wheel is the all-days entry and position n is today plus n-1 days, so
        // pickDate(3) yields day(2); a longer drag, such as 20, stops at the last day.
        for (int i = 1; i <= items; i++) {
            y -= step;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        dialog.findViewById(R.id.confirm_btn).performClick();
        idle();
        // Confirming must close the dialog before the date row is read back.
        assertTrue(!dialog.isShowing());
        return ((TextView) main.findViewById(R.id.date)).getText().toString();
    }

    @Test
    public void carouselShowsServerImagesAndTurnsByItself() {
        home(1);
        waitFor(() -> adArea().findViewById(R.id.ad_viewpager) != null);
        ViewPager pager = (ViewPager) adArea().findViewById(R.id.ad_viewpager);
        // The page count and the number of indicator dots both follow the three images the server
        // sends.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) adArea().findViewById(R.id.ad_viewpager_points)).getChildCount());
        assertEquals(0, pager.getCurrentItem());
        // The pager starts on page 0 and, with no touch, reaches page 1 as time runs.
        waitFor(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void failedRequestsShowRetryViewsAndATapLoadsAgain() {
        // Requests now fail, so both the carousel and the order list end in their failure views.
        RequestService.BASE_URL = CLOSED;
        home(1);
        waitFor(() -> texts(adArea()).contains("广告加载失败"));
        assertTrue(shown().contains("加载失败"));
        // the date row refuses while the orders could not be loaded
        main.findViewById(R.id.dateChoose).performClick();
        // No dialog was created at all, not merely a hidden one.
        assertNull(ShadowDialog.getLatestDialog());

        // The address is restored before the taps so the retries reach the server; the carousel
        // retries when its first child is tapped.
        RequestService.BASE_URL = API;
        ((ViewGroup) adArea()).getChildAt(0).performClick();
        waitFor(() -> adArea().findViewById(R.id.ad_viewpager) != null);
        assertEquals(3, ((ViewPager) adArea().findViewById(R.id.ad_viewpager)).getAdapter().getCount());
        // The orders retry through their own load_again view, separately from the carousel.
        content().findViewById(R.id.load_again).performClick();
        assertEquals(5, rowCount());
        // once the orders are loaded the date row opens its wheel again
        main.findViewById(R.id.dateChoose).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void typeOneDoctorSeesOpenOrdersLabelledByStatusAndOpensOne() throws Exception {
        signIn(1);
        // a category differing from the status must not change the label
        record("orders", "id", 5003).put("category", 9);
        // Started after the edit, so the first request already returns the changed category.
        main = start(MainActivity.class, null);
        // status 0, 9 and 15, and doctor 3's order, are left out
        assertEquals(5, rowCount());
        assertTrue(row(0).startsWith("1|王小明|种植|待就诊|" + day(1)));
        // Row 1 is matched whole, so its time must equal the server's reservationTime shown in the
        // local zone.
        String time = local(record("orders", "id", 5003).getString("reservationTime"));
        assertEquals("2|陈静|正畸|待就诊|" + time, row(1));
        assertTrue(row(2).startsWith("3|刘洋|补牙|已付款|"));
        assertTrue(row(3).startsWith("4|赵敏|根管治疗|病历上传|"));
        assertTrue(row(4).startsWith("5|孙丽|牙周治疗|待复诊|"));
        // Before any pick, the date row shows the all-days entry.
        assertEquals("所有", ((TextView) main.findViewById(R.id.date)).getText().toString());

        click(3);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), started.getComponent().getClassName());
        // The order id travels as a string extra.
        assertEquals("5005", started.getStringExtra("orderId"));
    }

    @Test
    public void dateWheelFiltersOrdersByDay() {
        home(1);  // the seed books 王小明 one day and 刘洋 two days from now
        assertEquals(5, rowCount());

        assertEquals(day(2), pickDate(3));
        // Only the order two days out remains, renumbered from 1.
        assertEquals(1, rowCount());
        assertTrue(row(0).startsWith("1|刘洋|补牙|已付款|" + day(2)));

        // the wheel ends with the seventh day from today, which has no order
        assertEquals(day(6), pickDate(20));
        assertTrue(shown().contains("暂无数据"));
        // An empty day replaces the list with the no-data view instead of an empty list.
        assertNull(list());

        // The wheel opens at its first entry again, so confirming without a drag brings back all
        // five orders.
        assertEquals("所有", pickDate(0));
        assertEquals(5, rowCount());
    }

    @Test
    public void ordersClosedPastOrOfOtherDoctorsLeaveTheNoDataView() throws Exception {
        signIn(1);
        JSONArray orders = server().db().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            // Orders with status 1 to 8 of this account are the only candidates left; moving all
            // of them to a past instant must leave no row, so past bookings are dropped too.
            if (o.optInt("status") >= 1 && o.optInt("status") <= 8 && o.optInt("did") == 1) {
                o.put("reservationTime", "2020-01-01T00:00:00.000Z");
            }
        }
        main = start(MainActivity.class, null);
        assertTrue(shown().contains("暂无数据"));
    }

    @Test
    public void typeTwoDoctorSeesRecommendedPatientsAndOpensEffectiveOnes() {
        home(2);
        assertEquals(4, rowCount());
        // Recommended rows show name, phone and the server's raw ISO time, unlike the converted
        // order times.
        assertEquals("王小明|13511110001|2026-11-02T03:00:00.000Z", row(0));
        ListView lv = list();
        // The arrow marks rows that can be opened: row 0 has an account, row 2 has none.
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.arrow).getVisibility());
        assertEquals(View.GONE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.arrow).getVisibility());

        click(2);  // 何平 has no account
        assertNull(shadowOf(main).getNextStartedActivity());

        // selector2 narrows the list to patients with accounts; rowCount() waits for the content
        // area to settle again.
        main.findViewById(R.id.selector2).performClick();
        assertEquals(2, rowCount());
        assertTrue(row(1).startsWith("赵敏|"));
        click(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportPatientDetail.class.getName(), started.getComponent().getClassName());
        // The patient's id goes over as an int extra; -1 would mean the extra is missing.
        assertEquals(1004, started.getIntExtra("userId", -1));

        // selector1 restores the full list.
        main.findViewById(R.id.selector1).performClick();
        assertEquals(4, rowCount());
    }

    @Test
    public void effectiveTabWithoutAccountsShowsNoDataAndAllBringsTheListBack() throws Exception {
        signIn(2);
        JSONArray users = server().db().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // With every user's phone number replaced, the effective tab finds no patient with an
            // account, while the full list stays at four.
            users.getJSONObject(i).put("tel", "100" + i);
        }
        main = start(MainActivity.class, null);
        assertEquals(4, rowCount());
        main.findViewById(R.id.selector2).performClick();
        assertTrue(shown().contains("暂无数据"));
        main.findViewById(R.id.selector1).performClick();
        assertEquals(4, rowCount());
        // Checking the last row shows the full list is back, not left filtered.
        assertTrue(row(3).startsWith("吴芳|"));
    }

    @Test
    public void recommendListFailureRetriesAndAnEmptyListShowsNoData() throws Exception {
        RequestService.BASE_URL = CLOSED;
        home(2);
        assertTrue(shown().contains("加载失败"));
        RequestService.BASE_URL = API;
        // The table is emptied before the retry, so the retried request succeeds with no rows and
        // must end in the no-data view.
        server().db().put("recommends", new JSONArray());
        content().findViewById(R.id.load_again).performClick();
        waitFor(() -> texts(content()).contains("暂无数据"));
    }
}
