/*
 * Robolectric tests of the doctor's main screen, each starting MainActivity for a signed-in doctor
 * id. Doctor 1 and doctor 2 get different side-menu entries, and the tests follow taps on the
 * tabs, the menu and the community zones to the activities they start. The head-photo tests chain
 * the album or camera pick, the crop, the upload and the record request by feeding results back
 * through the shadow activity. They switch RequestService.BASE_URL between API and CLOSED at
 * chosen moments so that only one step fails. The last test drives the unread badge through the IM
 * message listener.
 */
package com.wellelia.yyc_doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.activity.AccountSettingActivity;
import com.wellelia.yyc_doctor.activity.CasesListActivity;
import com.wellelia.yyc_doctor.activity.ImportPatient;
import com.wellelia.yyc_doctor.activity.ImportPatientList;
import com.wellelia.yyc_doctor.activity.MainActivity;
import com.wellelia.yyc_doctor.activity.PatientListActivity;
import com.wellelia.yyc_doctor.activity.PatientOrderActivity;
import com.wellelia.yyc_doctor.activity.SettingActivity;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DataCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;


import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;

public class MainScreenTest extends AppTest {

    @Before
    public void mountStorage() {
        // SDCard (the photo folder) waits until external storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Signs the doctor in first so the activity is created with that doctor's info; each call
     * starts a new activity.
     */
    private MainActivity main(int did) {
        signIn(did);
        return start(MainActivity.class, null);
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Consumes the next queued started intent, so successive calls check successive taps in order;
     * if a tap started nothing this throws on the null intent.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuFollowsDoctorTypeAndShowsNameScoreAndDefaultPhoto() throws Exception {
        // Doctor 1 sees the order and patient entries but not the two import entries; doctor 2
        // below sees the reverse.
        MainActivity one = main(1);
        assertEquals(View.VISIBLE, visibility(one, R.id.mine_push));
        assertEquals(View.VISIBLE, visibility(one, R.id.mine_patient));
        assertEquals(View.GONE, visibility(one, R.id.mine_import));
        assertEquals(View.GONE, visibility(one, R.id.mine_importList));
        assertEquals("张医生", ((TextView) one.findViewById(R.id.docName)).getText().toString());
        assertEquals("120", ((TextView) one.findViewById(R.id.score)).getText().toString());
        ImageView photo = (ImageView) one.findViewById(R.id.docImage);
        // The photo view must hold the bundled mine_image resource, checked through the shadow
        // drawable's source id.
        assertEquals(R.drawable.mine_image, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // the default photo is light and opaque, apart from the header's green
        BufferedImage image = ImageIO.read(one.getResources().openRawResource(R.drawable.mine_image));
        int centre = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        assertNotEquals(one.getColor(R.color.green), centre);
        // Unpacks the ARGB int: alpha in the top byte must be 0xFF and red, green and blue each at
        // least 0xC0, so 0xFFE8E8E8 passes while 0x80FFFFFF fails on alpha; the hex string is the
        // failure message so the pixel is shown.
        assertTrue(Integer.toHexString(centre), centre >>> 24 == 0xFF && (centre >> 16 & 0xFF) >= 0xC0
                && (centre >> 8 & 0xFF) >= 0xC0 && (centre & 0xFF) >= 0xC0);

        MainActivity two = main(2);
        assertEquals(View.GONE, visibility(two, R.id.mine_push));
        assertEquals(View.GONE, visibility(two, R.id.mine_patient));
        assertEquals(View.VISIBLE, visibility(two, R.id.mine_import));
        assertEquals(View.VISIBLE, visibility(two, R.id.mine_importList));
        assertEquals("李医生", ((TextView) two.findViewById(R.id.docName)).getText().toString());
        assertEquals("80", ((TextView) two.findViewById(R.id.score)).getText().toString());
    }

    @Test
    public void tappingATabLabelMovesThePagerAndHighlightsIt() {
        MainActivity a = main(1);
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_viewpager);
        // The index in this array equals the pager page, so tabs[page] is the label for that page.
        int[] tabs = {R.id.homepage, R.id.training, R.id.community};
        assertEquals(1f, a.findViewById(R.id.homepage).getAlpha(), 0f);
        // Visits pages 1, 2 and then 0, so the last step proves that returning to the first tab
        // also restores its highlight.
        for (int page : new int[]{1, 2, 0}) {
            a.findViewById(tabs[page]).performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
            for (int i = 0; i < tabs.length; i++) {
                // The selected label has alpha 1 and every other one 0.7, compared with a 0.001
                // tolerance for float rounding.
                assertEquals(i == page ? 1f : 0.7f, a.findViewById(tabs[i]).getAlpha(), 0.001f);
            }
        }
    }

    @Test
    public void menuButtonSlidesTheMenuInAndOut() {
        MainActivity a = main(1);
        View menu = a.findViewById(R.id.id_menu);
        // A positive scroll offset means the menu starts scrolled out of view; it is kept to check
        // that the second tap restores exactly the same offset.
        int hidden = menu.getScrollX();
        assertTrue(hidden > 0);
        // The button has no id, so it is reached as the first child of the first child of the
        // pager's parent; a layout change there breaks this lookup.
        Button button = (Button) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.main_viewpager).getParent())
                .getChildAt(0)).getChildAt(0);
        assertEquals("菜单", button.getText().toString());
        button.performClick();
        assertEquals(0, menu.getScrollX());
        button.performClick();
        assertEquals(hidden, menu.getScrollX());
    }

    @Test
    public void communityTabOpensEachCaseZone() {
        MainActivity a = main(1);
        a.findViewById(R.id.community).performClick();
        idle();
        String[] zones = {"疑难病例专区", "新技术专区", "病例分享专区"};
        int[] ids = {R.id.community_hard, R.id.community_new, R.id.community_share};
        for (int i = 0; i < ids.length; i++) {
            TextView entry = (TextView) a.findViewById(ids[i]);
            assertEquals(zones[i], entry.getText().toString());
            entry.performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(CasesListActivity.class.getName(), next.getComponent().getClassName());
            // Zones are numbered from 1 in list order, so type is i + 1; the default 0 would
            // reveal a missing extra.
            assertEquals(i + 1, next.getIntExtra("type", 0));
        }
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        MainActivity one = main(1);
        one.findViewById(R.id.mine_push).performClick();
        assertEquals(PatientOrderActivity.class.getName(), started(one));
        one.findViewById(R.id.mine_patient).performClick();
        assertEquals(PatientListActivity.class.getName(), started(one));
        one.findViewById(R.id.mine_setting).performClick();
        assertEquals(SettingActivity.class.getName(), started(one));
        ((View) one.findViewById(R.id.docName).getParent().getParent()).performClick();
        assertEquals(AccountSettingActivity.class.getName(), started(one));

        MainActivity two = main(2);
        two.findViewById(R.id.mine_import).performClick();
        assertEquals(ImportPatient.class.getName(), started(two));
        two.findViewById(R.id.mine_importList).performClick();
        assertEquals(ImportPatientList.class.getName(), started(two));
    }

    /** Taps the head photo and picks an album image; returns the crop request that follows. */
    private ShadowActivity.IntentForResult chooseFromAlbum(MainActivity a) {
        a.findViewById(R.id.docImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.choose_photo_album).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        // 146 marks the album pick and 145 the crop that follows; the crop must receive the picked
        // URI as its data.
        assertEquals(146, album.requestCode);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(145, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        return crop;
    }

    /** Plays the crop screen: writes the cropped image where it was told to, then answers OK. */
    private String cropDone(MainActivity a, ShadowActivity.IntentForResult crop) throws Exception {
        // The crop intent names its output file through EXTRA_OUTPUT; mkdirs makes sure the folder
        // exists before writing.
        File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out)) {
            // 321 zero bytes, the size the success test later finds recorded for the upload.
            s.write(new byte[321]);
        }
        // The OK result carries no data; the file is already at the output path the activity
        // chose.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        return out.getName();
    }

    @Test
    public void changingTheHeadPhotoUploadsItAndSavesTheNewUrl() throws Exception {
        MainActivity a = main(1);
        String name = cropDone(a, chooseFromAlbum(a));
        // The saved file name begins with photo-, the doctor id 1 and a dash.
        assertTrue(name.startsWith("photo-1-"));
        waitFor(() -> "修改头像成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server's uploads object maps each file name to its byte count, 321 from cropDone.
        assertEquals(321, server().db().getJSONObject("uploads").getInt(name));
        assertEquals(name, record("doctors", "did", 1).getString("filename"));
        // The stored photo URL is the image host, the file name and a fixed suffix.
        String url = "http://img.example/" + name + "@500-1ci.png";
        assertEquals(url, PersonalInfo.getInstance().getPhoto());
        // Clearing and re-reading the cache proves the new URL was written to storage, not only
        // held in memory.
        DataCache.clearPersonalInfo();
        DataCache.readPersonalInfoFromCache(RuntimeEnvironment.getApplication());
        assertEquals(url, PersonalInfo.getInstance().getPhoto());
    }

    @Test
    public void aFailedUploadToastsAndChangesNothing() throws Exception {
        MainActivity a = main(1);
        ShadowActivity.IntentForResult crop = chooseFromAlbum(a);
        // The URL is closed after the crop request but before its result, so the album and crop
        // steps succeed and only the upload fails.
        RequestService.BASE_URL = CLOSED;
        cropDone(a, crop);
        waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server().db().getJSONObject("uploads").length());
        // Both the doctor record and the in-memory photo stay empty strings, as they were before
        // the attempt.
        assertEquals("", record("doctors", "did", 1).getString("filename"));
        assertEquals("", PersonalInfo.getInstance().getPhoto());
    }

    @Test
    public void anUnreachableOrRefusedHeadImageRecordToastsFailureAndClosesTheDialog() throws Exception {
        MainActivity a = main(1);
        String name = cropDone(a, chooseFromAlbum(a));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // the file reaches the server; then the server goes away before /user/addHeadImg is sent
        long end = System.currentTimeMillis() + 10000;
        while (server().uploaded(name) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        RequestService.BASE_URL = CLOSED;
        waitFor(() -> "修改头像失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        assertEquals("", PersonalInfo.getInstance().getPhoto());

        // Second round: the server is back but the user id is changed to 99, and the record step
        // still ends in the same failure toast; the toast is reset first so waitFor cannot match
        // the earlier one.
        RequestService.BASE_URL = API;
        PersonalInfo.getInstance().setUserId(99);
        ShadowToast.reset();
        cropDone(a, chooseFromAlbum(a));
        waitFor(() -> "修改头像失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", PersonalInfo.getInstance().getPhoto());
    }

    @Test
    public void cameraPhotoIsCroppedAndACancelledCropUploadsNothing() {
        MainActivity a = main(1);
        a.findViewById(R.id.docImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_photo_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // 144 is the camera request; the crop must take the camera's EXTRA_OUTPUT URI as its
        // input.
        assertEquals(144, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(145, crop.requestCode);
        assertEquals(shot, crop.intent.getData());

        // Cancelling the crop ends the flow: no toast and no upload entry.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, server().db().optJSONObject("uploads").length());
    }

    @Test
    public void unreadBadgeShowsOnlyWithReceivedMessages() {
        signIn(1);
        // Built by hand rather than through start so the controller can pause and resume the same
        // activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, visibility(c.get(), R.id.unReadCount));
        Message m = new Message();
        m.setSenderUserId("1001");
        // A message from user 1001 arrives through the listener held by RongIM; the badge is
        // checked only after a pause and resume.
        RongIM.receiveMessageListener.onReceived(m, 0);
        c.pause().resume();
        assertEquals(View.VISIBLE, visibility(c.get(), R.id.unReadCount));
    }
}
