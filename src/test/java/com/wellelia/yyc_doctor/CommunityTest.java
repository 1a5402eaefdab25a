/*
 * Drives the case screens against AppTest's in-JVM server. It covers zone lists with category
 * filters and paging, the image viewer, case detail with threaded comments, failure views and
 * toasts when BASE_URL points at the closed port, and publishing a case with photos picked on the
 * photo wall and album. Photos come from a content provider registered under MediaStore's
 * authority, backed by an in-memory SQLite table and real files in the cache directory. Helpers
 * read each screen's single content view, unwrap its list adapter and inspect the server's tables
 * after each action.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.yyc_doctor.activity.CaseDetailActivity;
import com.wellelia.yyc_doctor.activity.CasesListActivity;
import com.wellelia.yyc_doctor.activity.ImageSwitcherActivity;
import com.wellelia.yyc_doctor.activity.PhotoAlbumActivity;
import com.wellelia.yyc_doctor.activity.PhotoWallActivity;
import com.wellelia.yyc_doctor.activity.PublishHardCase;
import com.wellelia.yyc_doctor.info.CaseInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.weight.refresh.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Case zones, case list, case detail with comments, publishing a case with photos. */
public class CommunityTest extends AppTest {
    /**
     * These bytes are written into every photo file; the publish test checks that each stored
     * upload has exactly this length.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", Base64.DEFAULT);

    /** The device's image store for the test: rows (_data, mime_type, date_modified) in an in-memory table. */
    public static class Images extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives a database that lives only in memory, so every registration starts
            // with an empty table.
            db = SQLiteDatabase.create(null);
            // The column names are the MediaStore ones that insertPhotos fills: DATA, MIME_TYPE
            // and DATE_MODIFIED.
            db.execSQL("create table images (_id integer primary key, _data text, mime_type text, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored: every query reads the one table, passing the caller's
            // projection, selection and sort straight through.
            return db.query("images", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the uri the caller inserted into, giving the inserted
            // image's uri.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) { return "image/*"; }

        /**
         * Delete and update through the resolver change nothing and report zero rows; the album
         * test empties the table through db instead.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Set by insertPhotos; the album test compares the chosen folderPath with it and deletes its
     * files.
     */
    private File camera;

    /**
     * Closing and clearing the static handle after each test means the next test's registration
     * works on a fresh table.
     */
    @After
    public void closeImages() {
        if (Images.db != null) {
            Images.db.close();
            Images.db = null;
        }
    }

    /** Six jpg files in DCIM/Camera and a newer png in DCIM/Screenshots, registered in MediaStore. */
    private void insertPhotos() throws Exception {
        // Registering under MediaStore's authority routes the app's queries on
        // EXTERNAL_CONTENT_URI to the Images table.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        camera = new File(root, "Camera");
        File shots = new File(root, "Screenshots");
        camera.mkdirs();
        shots.mkdirs();
        // For i 0 to 5 this writes IMG_0.jpg to IMG_5.jpg in Camera with date_modified 1000 to
        // 1005; i 6 writes shot.png in Screenshots with 1006, the newest.
        for (int i = 0; i < 7; i++) {
            File f = i < 6 ? new File(camera, "IMG_" + i + ".jpg") : new File(shots, "shot.png");
            Files.write(f.toPath(), PNG);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, f.getPath());
            v.put(MediaStore.Images.Media.MIME_TYPE, i < 6 ? "image/jpeg" : "image/png");
            v.put(MediaStore.Images.Media.DATE_MODIFIED, 1000 + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    /**
     * The screens swap the single child of contentLayout between the list, the failure view and
     * the empty text; waitFor conditions test its type, and null means nothing is shown yet.
     */
    private static View content(Activity a) {
        ViewGroup c = a.findViewById(R.id.contentLayout);
        return c.getChildCount() == 0 ? null : c.getChildAt(0);
    }

    private static ListAdapter rows(Activity a) {
        // The list carries header views, so its adapter is a HeaderViewListAdapter; unwrapping it
        // lets items be indexed from 0 without the headers.
        return ((HeaderViewListAdapter) ((ListView) content(a)).getAdapter()).getWrappedAdapter();
    }

    private static View row(Activity a, int i) {
        // A fresh row view is built for item i instead of reading a laid-out child, so rows
        // outside the visible area can be checked too.
        return rows(a).getView(i, null, (ViewGroup) content(a));
    }

    private static List<String> titles(Activity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(a).getCount(); i++) {
            out.add(((CaseInfo) rows(a).getItem(i)).getTitle());
        }
        return out;
    }

    /**
     * The whole collected text is the assertion message, so a failure shows what the view actually
     * held.
     */
    private static void shows(View v, String... parts) {
        String t = texts(v);
        for (String part : parts) {
            assertTrue(t, t.contains(part));
        }
    }

    private CasesListActivity openZone(int type) {
        // The cases arrive on a worker thread, so the list must be in place before the caller
        // reads any rows.
        CasesListActivity a = start(CasesListActivity.class, intent(CasesListActivity.class).putExtra("type", type));
        waitFor(() -> content(a) instanceof RefreshListView);
        return a;
    }

    private CaseDetailActivity openCase(int cid) {
        CaseDetailActivity d = start(CaseDetailActivity.class, intent(CaseDetailActivity.class)
                .putExtra("cid", cid).putExtra("type", 1).putExtra("doctorName", "张医生"));
        // Waiting for at least one row also ensures the comments, and not just the list shell,
        // have arrived.
        waitFor(() -> content(d) instanceof RefreshListView && rows(d).getCount() > 0);
        return d;
    }

    /**
     * The server appends new rows, so the last entry is the one the latest action created.
     */
    private static JSONObject last(String table) throws Exception {
        JSONArray a = server().db().getJSONArray(table);
        return a.getJSONObject(a.length() - 1);
    }

    /**
     * Every event shares the gesture's down time but carries the current time, so the moves read
     * as one continuous gesture.
     */
    private static void touch(View v, long down, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Three moves 10 ms apart split the path evenly, e.g. x from 300 to 20 passes 206.7, 113.3 and
     * 20. Equal start and end points make a tap.
     */
    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 3; i++) {
            SystemClock.sleep(10);
            touch(v, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3);
        }
        touch(v, t, MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void eachZoneListsItsCasesAndTheCategoryStripFilters() {
        CasesListActivity hard = openZone(1);
        assertEquals("疑难病例专区", text(hard, R.id.titleText));
        assertEquals(10, titles(hard).size());
        // The comment label and its count are separate text views, hence the newline between them.
        shows(row(hard, 0), "上颌窦提升后感染", "张医生", "洗牙", "2026-11-28", "评论 \n4");
        assertEquals(1, ((GridLayout) row(hard, 0).findViewById(R.id.imageContainer)).getChildCount());
        assertEquals(3, ((GridLayout) row(hard, 2).findViewById(R.id.imageContainer)).getChildCount());
        // The strip's buttons are looked up by view id; id 0 is the all tab tapped below.
        hard.findViewById(3).performClick(); // 正畸
        waitFor(() -> content(hard) instanceof RefreshListView);
        assertEquals(Arrays.asList("根管钙化处理", "前牙外伤修复"), titles(hard));
        // 全部 tapped while the 正畸 answer is still on its way: only the 全部 answer is shown
        hard.findViewById(3).performClick();
        hard.findViewById(0).performClick();
        // The pause gives both answers time to arrive, so the checks see the final state and not
        // whichever answer landed first.
        SystemClock.sleep(1000);
        waitFor(() -> content(hard) instanceof RefreshListView);
        assertEquals(10, titles(hard).size());
        // The all list's first title proves the earlier filtered answer was dropped rather than
        // shown last.
        assertEquals("上颌窦提升后感染", titles(hard).get(0));

        CasesListActivity tech = openZone(2);
        assertEquals("新技术专区", text(tech, R.id.titleText));
        assertEquals(Arrays.asList("数字化导板种植", "激光牙周治疗", "椅旁即刻修复"), titles(tech));
        CasesListActivity share = openZone(3);
        assertEquals(Arrays.asList("一例成功的洗牙", "隐形矫治分享", "全口种植修复"), titles(share));
        share.findViewById(1).performClick(); // 洗牙: none shared
        // An empty answer replaces the list with a TextView.
        waitFor(() -> content(share) instanceof TextView);
        assertEquals("暂无记录", ((TextView) content(share)).getText().toString());
    }

    @Test
    public void loadMoreAndPullToRefreshPageThroughTheServer() throws Exception {
        CasesListActivity a = openZone(1);
        RefreshListView list = (RefreshListView) content(a);
        // Each round scrolls 40 px further until the next page has been appended: 10 rows from the
        // first page plus 2 more make 12.
        waitFor(() -> {
            list.scrollListBy(40);
            return titles(a).size() == 12;
        });
        assertEquals("反颌矫治难点", titles(a).get(11));

        // A new case without filenames is put into the server's data so that a refresh has
        // something new to show first.
        server().db().getJSONArray("cases").put(new JSONObject().put("id", 499).put("discussType", 1)
                .put("category", 2).put("did", 2).put("title", "新到病例").put("content", "内容")
                .put("createTime", "2026-12-15T08:00:00.000Z").put("filenames", ""));
        // The pull gesture only refreshes when the list is at its top, hence the jump to item 0.
        list.setSelection(0);
        idle();
        // Dragging from y 10 to 3000 pulls far past the header so the refresh fires on release.
        swipe(list, 100, 10, 100, 3000);
        waitFor(() -> titles(a).get(0).equals("新到病例"));
        // A refresh replaces the list with the first page of 10 instead of adding to the rows
        // already loaded.
        assertEquals(10, titles(a).size());
        // a case without images shows no image tile
        assertEquals(0, ((GridLayout) row(a, 0).findViewById(R.id.imageContainer)).getChildCount());
    }

    @Test
    public void imageTileOpensTheViewerThatFlingsAroundAndClosesOnTap() {
        CasesListActivity a = openZone(1);
        ((GridLayout) row(a, 1).findViewById(R.id.imageContainer)).getChildAt(1).performClick();
        // Tapping the second tile of the second row starts the viewer with all of that case's
        // image urls.
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageSwitcherActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList("http://images.example/case402-0.jpg", "http://images.example/case402-1.jpg"),
                viewer.getStringArrayListExtra("picArray"));
        ImageSwitcherActivity v = start(ImageSwitcherActivity.class, viewer);
        ViewPager pager = v.findViewById(R.id.viewPager);
        // The viewer opens on the index of the tapped tile.
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, 300, 200, 20, 200); // forward from the last wraps to the first
        assertEquals(0, pager.getCurrentItem());
        swipe(pager, 20, 200, 300, 200); // back from the first wraps to the last
        assertEquals(1, pager.getCurrentItem());
        assertFalse(v.isFinishing());
        // A swipe that does not move acts as a tap, which closes the viewer.
        swipe(pager, 100, 100, 100, 100);
        assertTrue(v.isFinishing());
    }

    @Test
    public void caseDetailShowsTheCaseAndItsThreads() {
        CaseDetailActivity d = openCase(401);
        assertEquals("张医生", text(d, R.id.titleText));
        // Position 1 of the full adapter is the case head; the list has two header views in all,
        // as checked later in the failure test.
        View head = ((ListView) content(d)).getAdapter().getView(1, null, (ViewGroup) content(d));
        shows(head, "上颌窦提升后感染", "上颌窦提升后感染：病例经过与讨论。", "洗牙", "2026-11-28", "评论 \n4");
        assertEquals(1, ((GridLayout) head.findViewById(R.id.gridLayout)).getChildCount());
        // Four comments in two threads, each reply listed after the comment it belongs to.
        assertEquals(4, rows(d).getCount());
        shows(row(d, 0), "张医生", "术后随访多久？");
        shows(row(d, 1), "李医生", "这个病例处理得很好。");
        shows(row(d, 2), "张医生\n回复\n李医生", "谢谢，术后抗感染很关键。");
        shows(row(d, 3), "李医生\n回复\n张医生", "同意，我们也是这么做的。");
    }

    @Test
    public void postingACommentStoresItAndShowsItFirst() throws Exception {
        signIn(1);
        CaseDetailActivity d = openCase(401);
        // This opens the reply field without a target, so the comment is top-level.
        d.findViewById(R.id.click2Response).performClick();
        ((EditText) d.findViewById(R.id.replyComment)).setText("请问术后用药方案？");
        d.findViewById(R.id.replyButton).performClick();
        waitFor(() -> rows(d).getCount() == 5);
        shows(row(d, 0), "张医生", "请问术后用药方案？");
        JSONObject c = last("comments");
        assertEquals("请问术后用药方案？", c.getString("content"));
        // serviceId is the case, uid the signed-in doctor, and parentCid 0 marks a top-level
        // comment.
        assertEquals(Arrays.asList(401, 1, 2, 0), Arrays.asList(c.getInt("serviceId"), c.getInt("uid"),
                c.getInt("type"), c.getInt("parentCid")));
    }

    @Test
    public void replyingToAReplyJoinsItsThread() throws Exception {
        signIn(1);
        CaseDetailActivity d = openCase(401);
        ListView list = (ListView) content(d);
        // Item positions include the two header views, so position 5 is the fourth comment row.
        list.performItemClick(null, 5, 5); // 李医生's reply 604 in the thread of 601
        EditText input = d.findViewById(R.id.replyComment);
        assertEquals("回复李医生", input.getHint().toString());
        input.setText("补充一下随访结果");
        d.findViewById(R.id.replyButton).performClick();
        waitFor(() -> rows(d).getCount() == 5);
        JSONObject c = last("comments");
        // The reply is filed under the thread's root comment, not under the reply that was tapped,
        // and replyUid names that reply's author.
        assertEquals(601, c.getInt("parentCid"));
        assertEquals(2, c.getInt("replyUid"));
        shows(row(d, 4), "张医生\n回复\n李医生", "补充一下随访结果");
        // Opening the case again reads the comments back from the server, proving the reply was
        // stored and not only added on screen.
        CaseDetailActivity again = openCase(401);
        waitFor(() -> rows(again).getCount() == 5);
        shows(row(again, 4), "张医生\n回复\n李医生", "补充一下随访结果");
    }

    @Test
    public void failedRequestsShowTheFailureViewOrAToast() {
        // Nothing listens on the closed port, so both screens' first requests fail.
        RequestService.BASE_URL = CLOSED;
        CasesListActivity a = start(CasesListActivity.class, intent(CasesListActivity.class).putExtra("type", 1));
        CaseDetailActivity d = start(CaseDetailActivity.class, intent(CaseDetailActivity.class).putExtra("cid", 401));
        // Both screens show their failure view, which carries the retry button.
        waitFor(() -> a.findViewById(R.id.load_again) != null && d.findViewById(R.id.load_again) != null);
        RequestService.BASE_URL = API;
        a.findViewById(R.id.load_again).performClick();
        d.findViewById(R.id.load_again).performClick();
        waitFor(() -> content(a) instanceof RefreshListView && content(d) instanceof RefreshListView
                && rows(d).getCount() == 4);
        assertEquals(10, titles(a).size());

        // a refresh of the comments fails; the retry shows one case head with its one image
        RequestService.BASE_URL = CLOSED;
        // Dragging from the top to the bottom of the list pulls to refresh, and this refresh
        // fails.
        drag(content(d), 5, content(d).getHeight() - 5);
        waitFor(() -> d.findViewById(R.id.load_again) != null);
        RequestService.BASE_URL = API;
        d.findViewById(R.id.load_again).performClick();
        waitFor(() -> content(d) instanceof RefreshListView && rows(d).getCount() == 4);
        ListView list = (ListView) content(d);
        // After the retry the list still has exactly two headers, so the case head is not added a
        // second time.
        assertEquals(2, list.getHeaderViewsCount());
        View head = list.getAdapter().getView(1, null, list);
        assertEquals(1, ((GridLayout) head.findViewById(R.id.gridLayout)).getChildCount());

        RequestService.BASE_URL = CLOSED;
        d.findViewById(R.id.click2Response).performClick();
        ((EditText) d.findViewById(R.id.replyComment)).setText("发不出去");
        d.findViewById(R.id.replyButton).performClick();
        // A failed send only shows a toast; the comment is not added on screen, so the count stays
        // at 4.
        waitFor(() -> "发送评论失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, rows(d).getCount());

        RequestService.BASE_URL = API;
        // No case has this id on the server, and that also ends in the failure view.
        CaseDetailActivity missing = start(CaseDetailActivity.class, intent(CaseDetailActivity.class).putExtra("cid", 999));
        waitFor(() -> missing.findViewById(R.id.load_again) != null);
    }

    @Test
    public void publishRefusesMissingTitleCategoryOrPhotos() {
        signIn(1);
        // Each submit stops at the first missing input: title and content first, then category,
        // then photos.
        PublishHardCase p = start(PublishHardCase.class, intent(PublishHardCase.class).putExtra("type", 1));
        View submit = p.findViewById(R.id.titleRightButton);
        submit.performClick();
        assertEquals("输入的数据不完整", ShadowToast.getTextOfLatestToast());
        ((EditText) p.findViewById(R.id.title)).setText("标题");
        ((EditText) p.findViewById(R.id.content)).setText("内容");
        submit.performClick();
        assertEquals("请选择病例相关类别", ShadowToast.getTextOfLatestToast());
        chooseCategory(p, 5);
        assertEquals("修复", text(p, R.id.category));
        submit.performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        // Nothing reaches the server's uploads table while a check fails.
        assertEquals(0, server().db().optJSONObject("uploads").length());
    }

    private void chooseCategory(Activity p, int position) {
        // The category picker is a popup with six choices; picking one fills the field and closes
        // the popup.
        p.findViewById(R.id.chooseCategory).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView choices = popup.getContentView().findViewById(R.id.spinner_listview1);
        assertEquals(6, choices.getAdapter().getCount());
        choices.performItemClick(null, position, position);
        assertFalse(popup.isShowing());
    }

    /** Starts the upload, waits for every row to end, confirms, and returns the dialog's texts. */
    private String upload(PublishHardCase p) {
        // The dialog lists each photo's upload state; its ensure button only shows once every
        // upload has ended, whether it succeeded or failed.
        p.findViewById(R.id.titleRightButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ensure = dialog.findViewById(R.id.ensure);
        waitFor(() -> ensure.getVisibility() == View.VISIBLE);
        String shown = texts(dialog.getWindow().getDecorView());
        ensure.performClick();
        return shown;
    }

    @Test
    public void publishACaseWithPhotosFromThePhotoWall() throws Exception {
        signIn(1);
        insertPhotos();
        CasesListActivity list = openZone(1);
        list.findViewById(R.id.titleRightButton).performClick();
        // The publish screen is started for a result, so the list can reload when it returns
        // RESULT_OK.
        ShadowActivity.IntentForResult toPublish = shadowOf(list).getNextStartedActivityForResult();
        PublishHardCase p = start(PublishHardCase.class, toPublish.intent);
        GridLayout tiles = p.findViewById(R.id.imageContainer);
        tiles.getChildAt(0).performClick();
        Intent toWall = shadowOf(p).getNextStartedActivity();
        // The count extra gives how many photos are already chosen; none are at this point.
        assertEquals(0, toWall.getIntExtra("count", -1));

        PhotoWallActivity wall = start(PhotoWallActivity.class, toWall);
        AdapterView<?> grid = wall.findViewById(R.id.photo_wall_grid);
        // The wall starts with all seven images from both folders.
        assertEquals(7, grid.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            grid.performItemClick(null, i, i);
        }
        // The sixth pick is refused because five is the limit when the count is 0.
        assertEquals("一次最多上传5张图片哦", ShadowToast.getTextOfLatestToast());
        wall.findViewById(R.id.titleRightButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(wall).getResultCode());
        Intent picked = shadowOf(wall).getResultIntent();
        assertEquals(5, picked.getStringArrayListExtra("data").size());
        // The wall's result is handed to the publish screen as if the wall had returned.
        shadowOf(p).receiveResult(toWall, Activity.RESULT_OK, picked);
        // Five photos and the add tile make the six tiles.
        assertEquals(6, tiles.getChildCount()); // five photos and the add tile

        tiles.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the long-click dialog removes one photo, leaving four photos and the add
        // tile.
        assertEquals(5, tiles.getChildCount());

        ((EditText) p.findViewById(R.id.title)).setText("种植体松动一例");
        ((EditText) p.findViewById(R.id.content)).setText("术后三月松动，讨论处理。");
        chooseCategory(p, 1);
        int cases = server().db().getJSONArray("cases").length();

        // With the closed port every one of the four uploads fails; the toast reports the failed
        // count and no case is stored.
        RequestService.BASE_URL = CLOSED;
        assertTrue(upload(p).contains("上传错误"));
        assertEquals("4张图片上传出错,请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(cases, server().db().getJSONArray("cases").length());

        RequestService.BASE_URL = API;
        assertTrue(upload(p).contains("上传完成"));
        // The second attempt succeeds, after which the screen finishes with RESULT_OK.
        waitFor(p::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        JSONObject stored = last("cases");
        assertEquals("种植体松动一例", stored.getString("title"));
        // Choice position 1 is stored as category 2, the zone's type becomes discussType, and did
        // is the signed-in doctor.
        assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(stored.getInt("discussType"), stored.getInt("category"),
                stored.getInt("did")));
        // Stored filenames are comma-separated; the server's uploads table maps each name to the
        // number of bytes it received.
        String[] names = stored.getString("filenames").split(",");
        assertEquals(4, names.length);
        for (String name : names) {
            assertTrue(name, name.startsWith("discuss-1-"));
            assertEquals(PNG.length, server().db().getJSONObject("uploads").getInt(name));
        }

        // Returning RESULT_OK to the list makes it reload, so the new case appears first with its
        // four tiles.
        shadowOf(list).receiveResult(toPublish.intent, Activity.RESULT_OK, null);
        waitFor(() -> content(list) instanceof RefreshListView && titles(list).get(0).equals("种植体松动一例"));
        assertEquals(4, ((GridLayout) row(list, 0).findViewById(R.id.imageContainer)).getChildCount());
    }

    @Test
    public void photoAlbumListsFoldersAndSwitchesThePhotoWall() throws Exception {
        insertPhotos();
        // The wall is started without a count extra, and three picks are made before switching
        // folders.
        PhotoWallActivity wall = start(PhotoWallActivity.class, intent(PhotoWallActivity.class));
        AdapterView<?> grid = wall.findViewById(R.id.photo_wall_grid);
        assertEquals(7, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
        }
        // The left title button opens the album list.
        wall.findViewById(R.id.titleLeftButton).performClick();
        Intent toAlbum = shadowOf(wall).getNextStartedActivity();

        PhotoAlbumActivity album = start(PhotoAlbumActivity.class, toAlbum);
        ListView folders = album.findViewById(R.id.albumList);
        // One recent-photos entry comes first, followed by one entry for each of the two folders.
        assertEquals(3, folders.getAdapter().getCount());
        assertEquals("最近照片\n", texts(folders.getAdapter().getView(0, null, folders)));
        assertEquals("Screenshots\n", texts(folders.getAdapter().getView(1, null, folders)));
        assertEquals("Camera\n", texts(folders.getAdapter().getView(2, null, folders)));
        folders.performItemClick(null, 2, 2);
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        Intent chosen = shadowOf(album).getResultIntent();
        // Picking a folder finishes with code 100 and the folder's path; picking the recent entry
        // gives code 200 instead.
        assertEquals(100, chosen.getIntExtra("code", -1));
        assertEquals(camera.getPath(), chosen.getStringExtra("folderPath"));
        shadowOf(wall).receiveResult(toAlbum, Activity.RESULT_OK, chosen);
        assertEquals("Camera", text(wall, R.id.titleText));
        // Camera holds the six jpg files.
        assertEquals(6, grid.getAdapter().getCount());
        // the 3 picks made in the other folder are gone: 5 new ones fit, a sixth is refused
        for (int i = 0; i < 5; i++) {
            grid.performItemClick(null, i, i);
        }
        // No toast has appeared in this test yet, so five picks were accepted.
        assertNull(ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 5, 5);
        assertEquals("一次最多上传5张图片哦", ShadowToast.getTextOfLatestToast());

        // The same intent is reused to open the album again and switch back to all photos.
        PhotoAlbumActivity again = start(PhotoAlbumActivity.class, toAlbum);
        ((ListView) again.findViewById(R.id.albumList)).performItemClick(null, 0, 0);
        Intent latest = shadowOf(again).getResultIntent();
        assertEquals(200, latest.getIntExtra("code", -1));
        shadowOf(wall).receiveResult(toAlbum, Activity.RESULT_OK, latest);
        assertEquals("最近照片", text(wall, R.id.titleText));
        assertEquals(7, grid.getAdapter().getCount());

        // Camera is emptied after the albums were listed, then the image store too: the wall shows none
        PhotoAlbumActivity third = start(PhotoAlbumActivity.class, toAlbum);
        PhotoAlbumActivity fourth = start(PhotoAlbumActivity.class, toAlbum);
        for (File f : camera.listFiles()) {
            f.delete();
        }
        ((ListView) third.findViewById(R.id.albumList)).performItemClick(null, 2, 2);
        // The wall now finds no files in the emptied folder.
        shadowOf(wall).receiveResult(toAlbum, Activity.RESULT_OK, shadowOf(third).getResultIntent());
        assertEquals("Camera", text(wall, R.id.titleText));
        assertEquals(0, grid.getAdapter().getCount());
        // Clearing the table directly leaves the recent view with nothing either.
        Images.db.delete("images", null, null);
        ((ListView) fourth.findViewById(R.id.albumList)).performItemClick(null, 0, 0);
        shadowOf(wall).receiveResult(toAlbum, Activity.RESULT_OK, shadowOf(fourth).getResultIntent());
        assertEquals("最近照片", text(wall, R.id.titleText));
        assertEquals(0, grid.getAdapter().getCount());
    }
}
