/*
 * Robolectric tests that drive VideoDetailActivity, signed in as user 1, against the test server.
 * They cover the video head, playing the video and toggling full screen, and comments with replies
 * nested under their thread. They also cover pull-to-refresh, paging, posting comments and
 * replies, and recovery through the load_again view after failed requests. The helpers read the
 * list through its adapter, which holds two header rows before the comments and one row after
 * them. Tests that cut the network point RequestService.BASE_URL at CLOSED and restore API before
 * retrying.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.wellelia.yyc_doctor.activity.VideoDetailActivity;
import com.wellelia.yyc_doctor.network.RequestService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A video's page, its player, and its comments with replies. */
public class VideoDetailTest extends AppTest {

    private VideoDetailActivity open(int vid) {
        signIn(1);
        VideoDetailActivity a = start(VideoDetailActivity.class, intent(VideoDetailActivity.class).putExtra("vid", vid));
        // The list only exists once the detail has loaded, so it is null-checked first. A count
        // above three means at least one comment row sits between the headers and the trailing
        // row.
        waitFor(() -> list(a) != null && list(a).getAdapter().getCount() > 3);
        return a;
    }

    private static ListView list(VideoDetailActivity a) {
        return a.findViewById(R.id.listView);
    }

    /** Comment row i as the list draws it (the refresh header and the video head come first). */
    private static String row(VideoDetailActivity a, int i) {
        ListView lv = list(a);
        // getView with a null convertView builds a fresh row, so this reads the data at that
        // position and not a recycled view. The index skips the two header rows, so comment 0 is
        // adapter position 2.
        return texts(lv.getAdapter().getView(i + 2, null, lv));
    }

    private static int comments(VideoDetailActivity a) {
        // Removes the two headers and the trailing row; for example, an adapter count of 15 gives
        // 12 comments.
        return list(a).getAdapter().getCount() - 3;
    }

    /**
     * Depth-first search through nested view groups for the first Button whose label matches
     * exactly. It returns null when no button has that label.
     */
    private static Button button(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
                return (Button) v;
            }
            if (v instanceof ViewGroup && button((ViewGroup) v, text) != null) {
                // The search is repeated here only to return the match that the condition above
                // already found.
                return button((ViewGroup) v, text);
            }
        }
        return null;
    }

    /** Types a comment the way a user does: the keyboard comes up (the root shrinks), text, send. */
    private void send(VideoDetailActivity a, String text) {
        // Stands in for the keyboard shrinking the root. The assertion checks that the input
        // layout becomes visible only after this call.
        a.toSmall();
        idle();
        assertTrue(a.findViewById(R.id.inputLayout).isShown());
        ((EditText) a.findViewById(R.id.replyComment)).setText(text);
        a.findViewById(R.id.replyButton).performClick();
    }

    @Test
    public void openedVideoShowsItsDetailsAndPlaysFullScreenAndCloses() {
        signIn(1);
        // Built through a controller with setup, unlike the start helper, so the test can later
        // deliver configuration changes to the same activity.
        ActivityController<VideoDetailActivity> c = Robolectric.buildActivity(VideoDetailActivity.class,
                intent(VideoDetailActivity.class).putExtra("vid", 302)).setup();
        VideoDetailActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.video_name) != null);
        String head = texts((View) a.findViewById(R.id.video_name).getParent());
        // The head text starts with name, time and description, each ending in a newline.
        assertTrue(head, head.startsWith("超声洁治演示\n2026-02-06 10:00\n超声洁治演示的操作讲解视频。\n"));

        SuperVideoPlayer player = a.findViewById(R.id.video_player_item_1);
        // The player stays hidden until the play button is pressed; then the play button hides and
        // currentUrl holds the loaded format URL.
        assertEquals(View.GONE, player.getVisibility());
        a.findViewById(R.id.playButton).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.playButton).getVisibility());
        assertEquals("http://videos.example/v302.mp4", player.currentUrl);

        // full screen: landscape, the player fills the screen; pressed again: back to portrait
        Button fullScreen = button(player, "全屏");
        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Robolectric does not rotate by itself, so the qualifiers are switched and a
        // configuration change is dispatched to make the activity lay out again.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(new Configuration(a.getResources().getConfiguration()));
        // In landscape the player height equals the screen height in pixels, and the window
        // carries FLAG_FULLSCREEN.
        assertEquals(a.getResources().getDisplayMetrics().heightPixels, player.getLayoutParams().height);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange(new Configuration(a.getResources().getConfiguration()));
        // Back in portrait the player is 200dp tall, with a tolerance of one pixel for rounding;
        // at density 1.5 that is 300 pixels.
        assertEquals(Math.round(200 * a.getResources().getDisplayMetrics().density), player.getLayoutParams().height, 1);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Closing hides the player and brings back the play button.
        button(player, "关闭").performClick();
        assertEquals(View.GONE, player.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.playButton).getVisibility());
    }

    @Test
    public void commentsShowWithRepliesUnderTheirParentRefreshAndLoadMore() throws Exception {
        VideoDetailActivity a = open(301);
        // page 0: the 10 newest top-level comments, and the two replies under the newest
        assertEquals(12, comments(a));
        assertTrue(row(a, 0), row(a, 0).startsWith("张医生\n") && row(a, 0).endsWith("受益匪浅\n"));
        // Replies follow their parent directly, as author, the reply word, the replied-to user and
        // the content, one per line.
        assertEquals("李医生\n回复\n张医生\n谢谢支持。\n", row(a, 1));
        assertEquals("张医生\n回复\n李医生\n器械是超声洁牙机。\n", row(a, 2));
        assertTrue(row(a, 3), row(a, 3).startsWith("李医生\n") && row(a, 3).endsWith("讲解很专业\n"));

        // pull to refresh reloads page 0 with what the server holds now
        server().db().optJSONArray("comments").put(new JSONObject().put("cid", 700).put("type", 3).put("serviceId", 301)
                .put("uid", 2).put("content", "刚看完").put("createTime", "2026-12-20T03:00:00.000Z")
                .put("parentCid", 0).put("replyUid", 0));
        // Comment 700 has the newest createTime, so after the refresh it is row 0. The count stays
        // 12 because page 0 is still limited to ten top-level comments.
        ListView lv = list(a);
        // Dragging from the top edge to the bottom is the pull-down gesture that refreshes.
        drag(lv, 5, lv.getHeight() - 5);
        waitFor(() -> row(a, 0).endsWith("刚看完\n"));
        assertEquals(12, comments(a));

        // scrolling to the end appends page 1
        waitFor(() -> {
            // Drags upward repeatedly until the footer reports that no more data is left. Page 1
            // then adds two comments, bringing the count to 14.
            drag(lv, lv.getHeight() - 5, 5);
            TextView footer = lv.findViewById(R.id.footer_text);
            return footer != null && "没有更多数据".equals(footer.getText().toString());
        });
        assertEquals(14, comments(a));
        assertTrue(row(a, 12).endsWith("学到了\n"));
        assertTrue(row(a, 13).endsWith("讲得很清楚\n"));

        // after a refresh, loading more fails; the retry starts again from the first page
        lv.setSelection(0);
        // Lets the selection settle before the pull-down starts from the top.
        idle();
        drag(lv, 5, lv.getHeight() - 5);
        // A refresh resets paging, so the count drops back to page 0's 12.
        waitFor(() -> comments(a) == 12);
        // With the server unreachable, the next load-more fails and shows load_again.
        RequestService.BASE_URL = CLOSED;
        waitFor(() -> {
            drag(lv, lv.getHeight() - 5, 5);
            return a.findViewById(R.id.load_again) != null;
        });
        RequestService.BASE_URL = API;
        // Moves a reply off video 301 before the retry. The count of 11 then shows that the retry
        // reloaded page 0 from the server instead of appending page 1.
        record("comments", "content", "谢谢支持。").put("serviceId", 0);
        a.findViewById(R.id.load_again).performClick();
        waitFor(() -> list(a) != null && comments(a) == 11);
        assertTrue(row(a, 0).endsWith("刚看完\n"));
    }

    @Test
    public void postedCommentIsStoredAndShownOnTop() {
        VideoDetailActivity a = open(301);
        // The comment button opens the input for a top-level comment, which has no reply target.
        a.findViewById(R.id.comment).performClick();
        send(a, "很有帮助的视频");
        waitFor(() -> row(a, 0).endsWith("很有帮助的视频\n"));
        JSONObject c = record("comments", "content", "很有帮助的视频");
        // Type 3, serviceId set to the video id, uid set to the signed-in user, and parentCid 0
        // for a top-level comment.
        assertEquals(3, c.optInt("type"));
        assertEquals(301, c.optInt("serviceId"));
        assertEquals(1, c.optInt("uid"));
        assertEquals(0, c.optInt("parentCid"));
        assertTrue(row(a, 0).startsWith("张医生\n"));
        assertEquals(13, comments(a));
    }

    @Test
    public void replyToAnotherUsersCommentGoesUnderThatThread() {
        VideoDetailActivity a = open(301);
        ListView lv = list(a);
        // 李医生's top-level comment 615 (row 3)
        lv.performItemClick(null, 3 + 2, 0);
        EditText input = a.findViewById(R.id.replyComment);
        assertEquals("回复李医生", input.getHint().toString());
        send(a, "同意");
        waitFor(() -> comments(a) == 13);
        JSONObject c = record("comments", "content", "同意");
        // The reply stores the tapped comment's cid and its author's uid, and appears at row 4,
        // directly under its parent.
        assertEquals(615, c.optInt("parentCid"));
        assertEquals(2, c.optInt("replyUid"));
        assertEquals("张医生\n回复\n李医生\n同意\n", row(a, 4));

        // answering the reply 617 inside the first thread: the thread's cid, the reply's author
        lv.performItemClick(null, 1 + 2, 0);
        send(a, "不客气");
        waitFor(() -> comments(a) == 14);
        c = record("comments", "content", "不客气");
        assertEquals(616, c.optInt("parentCid"));
        assertEquals(2, c.optInt("replyUid"));
        assertEquals("张医生\n回复\n李医生\n不客气\n", row(a, 3));
        assertTrue(row(a, 4).endsWith("讲解很专业\n"));

        // the reply just sent is this doctor's own: tapping it starts a top-level comment
        lv.performItemClick(null, 3 + 2, 0);
        assertEquals("", input.getHint().toString());
        send(a, "再补充");
        waitFor(() -> comments(a) == 15);
        assertEquals(0, record("comments", "content", "再补充").optInt("parentCid"));
        assertTrue(row(a, 0).endsWith("再补充\n"));
        assertEquals("张医生\n回复\n李医生\n不客气\n", row(a, 4));
    }

    @Test
    public void tappingOwnCommentPostsATopLevelComment() {
        VideoDetailActivity a = open(301);
        // Adapter position 2 is comment row 0, the signed-in user's own comment 616.
        list(a).performItemClick(null, 2, 0); // 张医生's own comment 616
        assertEquals("", ((EditText) a.findViewById(R.id.replyComment)).getHint().toString());
        send(a, "补充一点");
        waitFor(() -> row(a, 0).endsWith("补充一点\n"));
        assertEquals(0, record("comments", "content", "补充一点").optInt("parentCid"));
        assertEquals(0, record("comments", "content", "补充一点").optInt("replyUid"));
    }

    @Test
    public void failedPostToastsAndStoresNothing() {
        VideoDetailActivity a = open(301);
        // Closed before posting: a failure toast appears, nothing is stored, and the list keeps
        // its 12 comments.
        RequestService.BASE_URL = CLOSED;
        a.findViewById(R.id.comment).performClick();
        send(a, "发不出去");
        waitFor(() -> "发送评论失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(record("comments", "content", "发不出去"));
        assertEquals(12, comments(a));
    }

    @Test
    public void failedDetailShowsFailureAndRetryLoadsAgain() {
        // The detail request fails first; the retry then loads the head and video 302's single
        // comment.
        RequestService.BASE_URL = CLOSED;
        signIn(1);
        VideoDetailActivity a = start(VideoDetailActivity.class, intent(VideoDetailActivity.class).putExtra("vid", 302));
        waitFor(() -> a.findViewById(R.id.load_again) != null);
        RequestService.BASE_URL = API;
        a.findViewById(R.id.load_again).performClick();
        waitFor(() -> a.findViewById(R.id.video_name) != null);
        assertEquals("超声洁治演示", ((TextView) a.findViewById(R.id.video_name)).getText().toString());
        waitFor(() -> comments(a) == 1);
        assertTrue(row(a, 0).endsWith("很好的演示。\n"));

        // a refresh of the comments fails; the retry shows the video head once
        RequestService.BASE_URL = CLOSED;
        drag(list(a), 5, list(a).getHeight() - 5);
        waitFor(() -> a.findViewById(R.id.load_again) != null);
        RequestService.BASE_URL = API;
        a.findViewById(R.id.load_again).performClick();
        waitFor(() -> list(a) != null && list(a).getAdapter().getCount() > 3);
        // After a failed comment refresh and a retry, there are still exactly two header rows, so
        // the video head is not added twice.
        assertEquals(2, list(a).getHeaderViewsCount());
        assertEquals(1, comments(a));
        assertTrue(row(a, 0).endsWith("很好的演示。\n"));
    }
}
