/*
 * Robolectric tests of the information tab of MainActivity and the screens it leads to: the
 * training, meeting and video lists and the article detail screens, all loading from the server
 * behind RequestService.BASE_URL. Tests edit the server's JSON tables through table() and
 * keepArticles() before or between requests, then read texts from each screen's contentLayout,
 * whose first child is a ListView only after a list has loaded. Paged lists are driven by real
 * drags: pullToRefresh() asks for page 0 again, and scrollToEndUntilNoMore() keeps dragging until
 * the footer reports the end. Failure cases point BASE_URL at CLOSED and restore API before
 * tapping load_again.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.yyc_doctor.activity.FragmentInformation;
import com.wellelia.yyc_doctor.activity.MainActivity;
import com.wellelia.yyc_doctor.activity.MeetingDetailActivity;
import com.wellelia.yyc_doctor.activity.MeetingListActivity;
import com.wellelia.yyc_doctor.activity.TrainingDetailActivity;
import com.wellelia.yyc_doctor.activity.TrainingListActivity;
import com.wellelia.yyc_doctor.activity.VideoDetailActivity;
import com.wellelia.yyc_doctor.activity.VideoListActivity;
import com.wellelia.yyc_doctor.network.RequestService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The information tab, the training, meeting and video lists and the article pages. */
public class InformationTest extends AppTest {

    // ------------------------------------------------------------------ helpers

    private static View content(Activity a) {
        // The tests read the loading, failure, no-record and list states from this container.
        return a.findViewById(R.id.contentLayout);
    }

    private static ListView list(Activity a) {
        View v = ((ViewGroup) content(a)).getChildAt(0);
        // Null while a loading, failure or no-record view is shown instead, which tests use to
        // wait for the list.
        return v instanceof ListView ? (ListView) v : null;
    }

    private static Intent next(Activity a, String cls) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
        // is checked once and in the order it was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls, i);
        assertEquals(cls, i.getComponent().getClassName());
        return i;
    }

    private void pullToRefresh(ListView lv) {
        // Drags downward from 5 pixels below the list's top to 5 above its bottom, the gesture
        // that refreshes.
        drag(lv, 5, lv.getHeight() - 5);
    }

    /** Scrolls up page by page until the footer tells that nothing more comes. */
    private void scrollToEndUntilNoMore(ListView lv) {
        // The condition itself drags, so every poll scrolls one more step; the footer is only
        // found once it is inside the list, and the loop ends on its no-more text rather than on
        // the first page loaded.
        waitFor(() -> {
            drag(lv, lv.getHeight() - 5, 5);
            TextView footer = (TextView) lv.findViewById(R.id.footer_text);
            return footer != null && footer.isShown() && "没有更多数据".equals(footer.getText().toString());
        });
    }

    private static JSONArray table(String name) {
        // optJSONArray hands back the array held in the table object, so edits to it change what
        // the server answers next.
        return server().db().optJSONArray(name);
    }

    /** Keeps only the first `keep` articles of a category on the server. */
    private static void keepArticles(int category, int keep) {
        JSONArray a = table("articles");
        int seen = 0;
        for (int i = 0; i < a.length(); i++) {
            // ++seen counts only rows of that category, so the first `keep` of them survive; i--
            // checks the same index again after a removal shifts the next row into it. With keep 0
            // the whole category goes; with keep 10 a category of 12 loses its last two.
            if (a.optJSONObject(i).optInt("category") == category && ++seen > keep) {
                a.remove(i--);
            }
        }
    }

    // ------------------------------------------------------------------ the tab

    @Test
    public void answersArrivingAfterTheMainScreenClosedDoNotCrashIt() {
        signIn(1);
        // holding the server keeps every answer back until the screen is closed: the home tab's,
        // sent as it opens, and the information tab's, sent as it is shown
        ActivityController<MainActivity> controller;
        View box;
        synchronized (server()) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().findViewById(R.id.training).performClick();
            // The view is captured while the activity is alive so it can still be inspected after
            // destroy.
            box = tab(controller.get());
            controller.pause().stop().destroy();
        }
        // Leaving the synchronized block releases the held answers; the information tab's answer
        // then fills the detached view with two rows and a divider, and the test reaching this
        // point without an exception shows late answers do not crash the app.
        waitFor(() -> box.findViewById(R.id.trainingLayout) != null);
        assertEquals(3, ((ViewGroup) box.findViewById(R.id.trainingLayout)).getChildCount());
    }

    @Test
    public void tabShowsTwoOfEachSectionAndOpensListsAndDetails() {
        signIn(1);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.training).performClick();
        // The wait needs the layout shown as well as present, so the information tab must be the
        // visible page.
        waitFor(() -> main.findViewById(R.id.trainingLayout) != null && main.findViewById(R.id.trainingLayout).isShown());
        ViewGroup trainings = main.findViewById(R.id.trainingLayout);
        ViewGroup meetings = main.findViewById(R.id.meetingLayout);
        ViewGroup videos = main.findViewById(R.id.videoLayout);
        // two rows and the divider between them
        assertEquals(3, trainings.getChildCount());
        // Each row gives title, teacher and time, each followed by a newline; the divider adds no
        // text.
        assertEquals("种植牙基础\n王教授\n2031-01-10 09:00\n根管治疗规范\n刘主任\n2031-02-10 09:00\n", texts(trainings));
        assertEquals(3, meetings.getChildCount());
        assertEquals("华北口腔年会\n王教授\n2031-01-11 09:00\n种植学术沙龙\n刘主任\n2031-02-11 09:00\n", texts(meetings));
        // the two videos share one row
        assertEquals(1, videos.getChildCount());
        String v = texts(videos);
        // The numbers are the videos' play counts, as the video list also shows them.
        assertTrue(v, v.contains("洗牙全过程") && v.contains("100") && v.contains("超声洁治演示") && v.contains("137"));

        main.findViewById(R.id.trainingMore).performClick();
        // Each More link starts its own list screen.
        next(main, TrainingListActivity.class.getName());
        main.findViewById(R.id.meetingMore).performClick();
        next(main, MeetingListActivity.class.getName());
        main.findViewById(R.id.videoMore).performClick();
        next(main, VideoListActivity.class.getName());

        trainings.getChildAt(0).performClick();
        Intent training = next(main, TrainingDetailActivity.class.getName());
        assertEquals("101", training.getStringExtra("senseId"));
        // Child 2 is the second meeting row because child 1 is the divider, hence the second
        // meeting's id 202.
        meetings.getChildAt(2).performClick();
        Intent meeting = next(main, MeetingDetailActivity.class.getName());
        assertEquals("202", meeting.getStringExtra("senseId"));
        // image2 is the second video in the shared row.
        videos.findViewById(R.id.image2).performClick();
        assertEquals(302, next(main, VideoDetailActivity.class.getName()).getIntExtra("vid", 0));

        // the meeting article opens with its title, teacher, time and HTML body
        MeetingDetailActivity detail = start(MeetingDetailActivity.class, meeting);
        waitFor(() -> detail.findViewById(R.id.article) != null);
        assertEquals("种植学术沙龙\n刘主任\n2031-02-11 09:00\n", texts(content(detail)));
        assertEquals("<h3>种植学术沙龙</h3><p>刘主任主讲，第2期。</p>",
                shadowOf((WebView) detail.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data);
    }

    /** The information tab's own view (the home tab beside it has views with the same ids). */
    private static View tab(MainActivity main) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 1 is the information page.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":1");
        assertTrue(f instanceof FragmentInformation);
        return f.getView();
    }

    @Test
    public void tabLoadFailureOffersRetry() {
        // Only the information tab's load_again counts here, because the home tab beside it fails
        // too and uses the same id.
        RequestService.BASE_URL = CLOSED;
        signIn(1);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.training).performClick();
        waitFor(() -> tab(main).findViewById(R.id.load_again) != null);
        RequestService.BASE_URL = API;
        tab(main).findViewById(R.id.load_again).performClick();
        waitFor(() -> tab(main).findViewById(R.id.trainingLayout) != null);
        assertEquals(3, ((ViewGroup) tab(main).findViewById(R.id.trainingLayout)).getChildCount());
    }

    @Test
    public void trainingArticleShowsTitleTeacherTimeAndHtml() {
        // senseId goes as a string, as the tab sends it.
        Intent i = intent(TrainingDetailActivity.class).putExtra("senseId", "102");
        TrainingDetailActivity a = start(TrainingDetailActivity.class, i);
        waitFor(() -> a.findViewById(R.id.article) != null);
        assertEquals("根管治疗规范\n刘主任\n2031-02-10 09:00\n", texts(content(a)));
        assertEquals("<h3>根管治疗规范</h3><p>刘主任主讲，第2期。</p>",
                shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void unknownArticleShowsFailureAndRetryAsksAgain() {
        // 999 matches no article on the server, so the screen ends in its failure view.
        TrainingDetailActivity a = start(TrainingDetailActivity.class, intent(TrainingDetailActivity.class).putExtra("senseId", "999"));
        waitFor(() -> a.findViewById(R.id.load_again) != null);
        assertTrue(texts(content(a)).contains("重新加载"));
        a.findViewById(R.id.load_again).performClick();
        // Checked right after the click: the retry shows the loading text at once, before any
        // answer comes.
        assertTrue(texts(content(a)).contains("加载中"));
        // The repeated request fails the same way and brings load_again back.
        waitFor(() -> a.findViewById(R.id.load_again) != null);
    }

    // ------------------------------------------------------------------ training and meeting lists

    @Test
    public void trainingListPagesThroughTheServerAndOpensArticles() throws Exception {
        TrainingListActivity a = start(TrainingListActivity.class, null);
        waitFor(() -> texts(content(a)).contains("种植牙基础"));
        ListView lv = list(a);
        // The adapter count includes the refresh header and the load-more footer, hence -2; page 0
        // holds ten articles.
        assertEquals(10, lv.getAdapter().getCount() - 2);

        // pull to refresh asks page 0 again and shows what the server holds now
        table("articles").optJSONObject(0).put("title", "种植牙基础（更新）");
        pullToRefresh(lv);
        // The new title shows that refresh replaced the rows, and the unchanged count shows it did
        // not append them.
        waitFor(() -> texts(lv).contains("种植牙基础（更新）"));
        assertEquals(10, lv.getAdapter().getCount() - 2);

        // scrolling to the end loads page 1 (2 items) and then stops
        scrollToEndUntilNoMore(lv);
        // Ten from page 0 plus two from page 1 make twelve.
        assertEquals(12, lv.getAdapter().getCount() - 2);
        assertTrue(texts(lv).contains("种植二期手术"));

        // a row opens its article (the list position counts the refresh header)
        lv.performItemClick(null, 12, 0);
        // Position 0 is the header, so position 12 is the twelfth article, id 112.
        assertEquals("112", next(a, TrainingDetailActivity.class.getName()).getStringExtra("senseId"));
    }

    @Test
    public void meetingListKeepsItsRowsWhenTheLastPageComesBackEmpty() {
        // Exactly ten meetings: a full page 0 makes the list ask for page 1, which the server
        // answers empty.
        keepArticles(11, 10);
        MeetingListActivity a = start(MeetingListActivity.class, null);
        waitFor(() -> list(a) != null);
        ListView lv = list(a);
        assertEquals(10, lv.getAdapter().getCount() - 2);
        // a full page keeps paging on; page 1 is empty: the list stays and says there is no more
        scrollToEndUntilNoMore(lv);
        // The same ListView instance: the empty page neither replaced the list nor swapped in the
        // no-record view.
        assertEquals(lv, list(a));
        assertEquals(10, lv.getAdapter().getCount() - 2);
        assertFalse(texts(content(a)).contains("暂无记录"));
    }

    @Test
    public void emptyTrainingListShowsNoRecordAndFailedListOffersRetry() {
        // keep 0 removes every training article, so page 0 comes back empty and the screen shows
        // its no-record text.
        keepArticles(10, 0);
        TrainingListActivity empty = start(TrainingListActivity.class, null);
        waitFor(() -> texts(content(empty)).contains("暂无记录"));

        server().reset();
        RequestService.BASE_URL = CLOSED;
        MeetingListActivity a = start(MeetingListActivity.class, null);
        waitFor(() -> a.findViewById(R.id.load_again) != null);
        RequestService.BASE_URL = API;
        a.findViewById(R.id.load_again).performClick();
        waitFor(() -> list(a) != null);
        // After the retry, page 0 of meetings is again ten rows.
        assertEquals(10, list(a).getAdapter().getCount() - 2);
    }

    // ------------------------------------------------------------------ video list

    @Test
    public void videoListShowsHeadCardAndGridAndLoadsTheNextPage() {
        VideoListActivity a = start(VideoListActivity.class, null);
        waitFor(() -> texts(content(a)).contains("洗牙全过程"));
        ListView lv = list(a);
        // 10 on page 0: the first in the head card, 9 in the grid (5 rows, the last half full)
        String shown = texts(lv);
        assertTrue(shown, shown.startsWith("洗牙全过程\n超声洁治演示\n播放：\n137\n种植体植入\n"));
        // Besides the grid rows the adapter holds three more entries, which -3 removes; nine grid
        // videos, two to a row, round up to five rows.
        assertEquals(5, lv.getAdapter().getCount() - 3);

        // 13 videos on the server: load-more must fetch page 1 (311..313) into the grid
        scrollToEndUntilNoMore(lv);
        // Twelve grid videos after page 1 fill six rows exactly.
        assertEquals(6, lv.getAdapter().getCount() - 3);
        String all = texts(lv);
        assertTrue(all, all.contains("全瓷冠修复") && all.contains("嵌体修复") && all.contains("喷砂洁牙"));

        // tapping a video opens its detail; the head card too
        lv.setSelection(0);
        idle();
        // image1 in the first grid row is the second video, 302; the head card, reached through
        // the title's parent, holds the first, 301.
        a.findViewById(R.id.image1).performClick();
        assertEquals(302, next(a, VideoDetailActivity.class.getName()).getIntExtra("vid", 0));
        ((View) a.findViewById(R.id.title).getParent()).performClick();
        assertEquals(301, next(a, VideoDetailActivity.class.getName()).getIntExtra("vid", 0));
    }

    @Test
    public void videoListRefreshRebindsTheHeadCardAndAnEmptyLastPageKeepsTheGrid() throws Exception {
        JSONArray videos = table("videos");
        // Trimming to ten makes page 0 full, so the list later asks for a page 1 that comes back
        // empty.
        while (videos.length() > 10) {
            videos.remove(10);
        }
        VideoListActivity a = start(VideoListActivity.class, null);
        waitFor(() -> texts(content(a)).contains("洗牙全过程"));
        ListView lv = list(a);

        // the server's first video is now another one: pulling to refresh shows it in the head card
        videos.optJSONObject(0).put("vid", 320).put("title", "全新视频");
        pullToRefresh(lv);
        // Waiting on the head card's title shows the card is bound again on refresh, not only on
        // the first load.
        waitFor(() -> "全新视频".equals(text(a, R.id.title)));
        ((View) a.findViewById(R.id.title).getParent()).performClick();
        assertEquals(320, next(a, VideoDetailActivity.class.getName()).getIntExtra("vid", 0));

        // exactly 10 videos: page 1 comes back empty, the grid stays and paging ends
        scrollToEndUntilNoMore(lv);
        assertEquals(lv, list(a));
        // Still five grid rows for the same ten videos.
        assertEquals(5, lv.getAdapter().getCount() - 3);
        assertFalse(texts(content(a)).contains("暂无记录"));
    }

    private ListView openCategories(VideoListActivity a) {
        // The category chooser is a PopupWindow, found through the application's shadow as the
        // latest one shown.
        a.findViewById(R.id.spinner_title).performClick();
        PopupWindow pop = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return (ListView) pop.getContentView().findViewById(R.id.listView1);
    }

    @Test
    public void categoryPopupFiltersTheVideosOrShowsNoRecord() {
        VideoListActivity a = start(VideoListActivity.class, null);
        waitFor(() -> texts(content(a)).contains("洗牙全过程"));
        ListView categories = openCategories(a);
        // idle() lets the popup's list lay out its children, which the clicks below take from
        // getChildAt.
        idle();
        assertEquals("所有\n洗牙\n种植\n正畸\n牙周病\n智齿\n修复\n", texts(categories));

        categories.performItemClick(categories.getChildAt(2), 2, 2);
        waitFor(() -> texts(content(a)).contains("种植体植入"));
        assertEquals("种植", ((TextView) a.findViewById(R.id.category)).getText().toString());
        String shown = texts(list(a));
        // The filtered list starts with that category's videos and holds no title of the first
        // category.
        assertTrue(shown, shown.startsWith("种植体植入\n种植上部修复\n") && !shown.contains("洗牙"));

        JSONArray videos = table("videos");
        // Counting down lets remove(i) drop rows without shifting any row still to be checked.
        for (int i = videos.length() - 1; i >= 0; i--) {
            if (videos.optJSONObject(i).optInt("category") == 5) {
                videos.remove(i);
            }
        }
        categories = openCategories(a);
        // Position 5 is the category whose videos were just removed, so the answer is empty and
        // the no-record view appears, while the chosen name still shows.
        categories.performItemClick(categories.getChildAt(5), 5, 5);
        waitFor(() -> texts(content(a)).contains("暂无记录"));
        assertEquals("智齿", ((TextView) a.findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void videoListFailureOffersRetry() {
        RequestService.BASE_URL = CLOSED;
        VideoListActivity a = start(VideoListActivity.class, null);
        // A failed first load offers load_again; API is restored first so that the retry fills the
        // list.
        waitFor(() -> a.findViewById(R.id.load_again) != null);
        RequestService.BASE_URL = API;
        a.findViewById(R.id.load_again).performClick();
        waitFor(() -> texts(content(a)).contains("洗牙全过程"));
    }
}
