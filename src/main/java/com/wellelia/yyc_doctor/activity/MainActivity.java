/*
 * Hosts the doctor's main screen: a three-page ViewPager whose tab labels dim except the selected
 * one, and a sliding side menu with name, score, photo and entries shown by user type. Changing
 * the photo runs camera capture (request 144) or album pick (146), then a square crop (145) into a
 * timestamped file, then FileUploader, whose success callback sends the file name to
 * /user/addHeadImg. The server reply goes through the main-thread handler, which stores the new
 * photo in PersonalInfo and redraws it. The loading dialog spans from the crop result to the final
 * reply or failure. onResume redirects to login when the user id is -1.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnProgressChangeListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.api.PhotoDialogClickListener;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_doctor.util.DataCache;
import com.wellelia.yyc_doctor.util.DialogFactory;
import com.wellelia.yyc_doctor.util.FileUploader;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.util.SDCard;
import com.wellelia.yyc_doctor.util.ScreenManager;
import com.wellelia.yyc_doctor.weight.SlidingMenu;
import com.wellelia.yyc_doctor.weight.dialog.ChoosePhotoDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, photo-dialog, upload-progress and request-response listener, so every
 * callback below is dispatched back into this one instance and shares its photo fields.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
        PhotoDialogClickListener,OnProgressChangeListener,OnRespondListener {

    /**
     * Message codes posted to handler once the server reply for the photo update is known.
     */
    private static final int UPLOAD_SUCCESS = 0;
    private static final int UPLOAD_FAILED = 1;

    /**
     * Alpha that selectPage gives every tab label except the selected one, which gets 1.
     */
    float alphaData = 0.7f;

    private FragmentInformation fragmentInformation = null;
    private FragmentHomepage fragmentHomepage = null;
    private FragmentCommunity fragmentCommunity = null;

    /**
     * List order fixes the pager index: 0 homepage, 1 information, 2 community, matching the tab
     * ids handled in onClick.
     */
    private ArrayList<Fragment> fragments = null;
    private ViewPager viewPager = null;
    private ArrayList<TextView> textViews = null;
    private SlidingMenu mMenu;
    private LinearLayout orderList;
    private RelativeLayout patientList;
    private LinearLayout importPatient;
    private LinearLayout importList;
    private ImageView unReadCount;
    private Dialog loadingDialog;
    private RequestService requestService = RequestService.getInstance();
    /**
     * File name returned by the server; saveUserPhoto turns it into the stored photo address.
     */
    private String photoImageUrl = "";
    /**
     * photoName and phototPath are set by startCropPhoto and name the cropped file that
     * uploadPicture sends; photoName is also the filename field sent to /user/addHeadImg.
     */
    private String photoName = "";
    private String phototPath = "";
    private ScreenManager screenManager;
    private ImageView photoImage;
    /**
     * Camera output target, kept in a field because the capture result at request 144 is read from
     * here rather than from the returned intent.
     */
    private Uri photoUri;
    private Uri cropPhotoUri;
    /**
     * Created with no looper argument while the activity is constructed on the main thread, so its
     * messages are handled on the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case UPLOAD_SUCCESS:
                    // saveUserPhoto must run first, because the display call reads the new address
                    // back from PersonalInfo.
                    saveUserPhoto();
                    ImageLoader.getInstance().displayImage(PersonalInfo.getInstance().getPhoto(),
                            photoImage, ImageOption.getDisplayImageOptions());
                    toastInfo("修改头像成功");
                    break;
                case UPLOAD_FAILED:
                    toastInfo("修改头像失败");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect when called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.mine);
        // initView must run before setUnReadCountText, which uses the unReadCount view that
        // initView looks up.
        initLoadingDialog();
        initView();
        setUnReadCountText();
    }

    public void toggleMenu(View view)
    {
        mMenu.toggle();
    }

    public void initView(){
        // Runs first so textViews exists and tab 0 is highlighted before the pager is attached.
        initNavigationBar();
        screenManager = new ScreenManager(getApplicationContext());
        fragments = new ArrayList<>();
        fragmentHomepage = new FragmentHomepage();
        fragmentInformation = new FragmentInformation();
        fragmentCommunity = new FragmentCommunity();
        fragments.add(fragmentHomepage);
        fragments.add(fragmentInformation);
        fragments.add(fragmentCommunity);

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        // With three pages a limit of 2 keeps both other pages alive from any position, so no
        // fragment view is torn down while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        // pageChangeListener is an instance field initialised at construction, so it is already
        // set when onCreate reaches this line.
        viewPager.setOnPageChangeListener(pageChangeListener);

        findViewById(R.id.docImage).setOnClickListener(this);
        findViewById(R.id.mine_setting).setOnClickListener(this);
        findViewById(R.id.mine_import).setOnClickListener(this);
        findViewById(R.id.mine_importList).setOnClickListener(this);
        orderList = (LinearLayout) findViewById(R.id.mine_push);
        patientList = (RelativeLayout) findViewById(R.id.mine_patient);
        importList = (LinearLayout) findViewById(R.id.mine_importList);
        importPatient = (LinearLayout) findViewById(R.id.mine_import);


        orderList.setOnClickListener(this);
        patientList.setOnClickListener(this);
        // Type 1 shows the order and patient entries and hides the import entries; any other type
        // does the reverse.
        if(PersonalInfo.getInstance().getType()==1){
            orderList.setVisibility(View.VISIBLE);
            patientList.setVisibility(View.VISIBLE);
            importPatient.setVisibility(View.GONE);
            importList.setVisibility(View.GONE);
        }else {
            orderList.setVisibility(View.GONE);
            patientList.setVisibility(View.GONE);
            importPatient.setVisibility(View.VISIBLE);
            importList.setVisibility(View.VISIBLE);
        }

        mMenu =(SlidingMenu) findViewById(R.id.id_menu);
        ((TextView)findViewById(R.id.docName)).setText(PersonalInfo.getInstance().getName());
        ((TextView)findViewById(R.id.score)).setText(""+PersonalInfo.getInstance().getIntegral());
        unReadCount =(ImageView)findViewById(R.id.unReadCount);

        photoImage = (ImageView)findViewById(R.id.docImage);
        // An empty photo value falls back to the bundled drawable; otherwise the image loader
        // fetches the stored address.
        if(PersonalInfo.getInstance().getPhoto().equals("")){
            photoImage.setImageResource(R.drawable.mine_image);
        }else{
            ImageLoader.getInstance().displayImage(PersonalInfo.getInstance().getPhoto(),
                    photoImage,ImageOption.getDisplayImageOptions());
        }
    }

    public void initNavigationBar(){
        textViews = new ArrayList<>();
        textViews.add((TextView)findViewById(R.id.homepage));
        textViews.add((TextView)findViewById(R.id.training));
        textViews.add((TextView)findViewById(R.id.community));

        for(int i=0;i<textViews.size();i++){
            textViews.get(i).setOnClickListener(this);
        }
        // The pager listener is not set yet, so the first tab is highlighted directly.
        selectPage(0);
    }
    private void initLoadingDialog() {
        loadingDialog = DialogFactory.createLoadingDialog(this);
    }


    /**
     * Called from the upload success callback; registers the already uploaded file for the current
     * user id under category 4.
     */
    private void sendPhotoToService(){
        HashMap<String,String> map = new HashMap<>();
        map.put("id",""+PersonalInfo.getInstance().getUserId());
        map.put("category","4");
        map.put("filename",""+photoName);
        // The reply arrives in onSuccess or onFailed with this path as requestUrl.
        requestService.request(map,"/user/addHeadImg",this);
    }

    /**
     * Only replies for /user/addHeadImg are handled; status 1 stores the returned filename and
     * posts success, while any other status or a missing status field posts failure.
     */
    private void parseData(JSONObject response,String requestUrl){
        if(requestUrl.equals("/user/addHeadImg")){
            // The dialog closes for every outcome of this request, before the status is read.
            dismissLoadingDialog();
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode){
                    case 1:
                        photoImageUrl = response.optString("filename");
                        // Posting through the handler runs the view and toast work on the main
                        // thread.
                        handler.sendEmptyMessage(UPLOAD_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(UPLOAD_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(UPLOAD_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Other request paths are ignored, matching parseData.
        if(requestUrl.equals("/user/addHeadImg")){
            dismissLoadingDialog();
            handler.sendEmptyMessage(UPLOAD_FAILED);
        }
    }

    /**
     * Relies on the name and path set by startCropPhoto, so it only makes sense after a crop
     * result; outcome comes back through success or failed.
     */
    private void uploadPicture(){
        FileUploader fileUploader = new FileUploader(getApplicationContext(),this);
        fileUploader.uploadSingleFile(photoName,phototPath);
    }

    /**
     * 用于设置 水平导航条的透明度
     * @param pos
     */
    public void selectPage(int pos){
        // Out-of-range positions are ignored; with three tabs only 0 to 2 change anything, e.g. 3
        // returns without touching alpha.
        if(pos<0||pos>textViews.size()-1){
            return;
        }

        for(int i=0;i<textViews.size();i++){
            if(pos == i) {
                textViews.get(i).setAlpha(1);
            }else{
                textViews.get(i).setAlpha(alphaData);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Opens the chooser, which calls back onTackPhoto or onAlbumChoose.
            case R.id.docImage:
                ChoosePhotoDialog changePhoto = new ChoosePhotoDialog(this,this);
                changePhoto.show();
                break;
            case R.id.mine_push:
                startActivity(new Intent(this,PatientOrderActivity.class));
                break;
            case R.id.mine_patient:
                startActivity(new Intent(this,PatientListActivity.class));
                break;
            case R.id.mine_import:
                startActivity(new Intent(this,ImportPatient.class));
                break;
            case R.id.mine_importList:
                startActivity(new Intent(this,ImportPatientList.class));
                break;
            case R.id.mine_setting:
                startActivity(new Intent(this,SettingActivity.class));
                break;
            // Tab taps only move the pager; the highlight then follows through onPageSelected when
            // the page changes.
            case R.id.homepage:
                viewPager.setCurrentItem(0);
                break;
            case R.id.training:
                viewPager.setCurrentItem(1);
                break;
            case R.id.community:
                viewPager.setCurrentItem(2);
                break;
            default:
                break;
        }

    }

    public void accountSetting(View view){
        startActivity(new Intent(this,AccountSettingActivity.class));
    }


    /*
    * viewPage滑动监听器
    */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab highlight in step with both swipes and tab taps.
            selectPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * Non-static inner class so it can read the activity's fragments list; page count and order
     * come straight from it.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the current photo unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 144 is camera capture, with the photo at photoUri; 146 is album pick, with the
                // image URI in the returned intent; both continue to cropping.
                case 144:
                    startCropPhoto(photoUri);
                    break;
                // 145 is the finished crop: the file at phototPath is uploaded and the loading
                // dialog stays up until the upload or the server request ends.
                case 145:
                    uploadPicture();
                    showLoadingDialog();
                    break;
                case 146:
                    startCropPhoto(data.getData());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Builds the full image address from the server file name with a fixed prefix and size suffix,
     * stores it in PersonalInfo and writes the profile through DataCache.
     */
    private void saveUserPhoto(){
        PersonalInfo.getInstance().setPhoto("http://img.example/"
                +photoImageUrl+"@500-1ci.png");
        DataCache.savePersonalInfoInCache(getApplicationContext());
    }

    private void tackPhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each call builds a new timestamped name, so a capture does not reuse an earlier file
        // name.
        photoUri = Uri.fromFile(new File(SDCard.DB_DIR,getPhotoFileName()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
        startActivityForResult(intent,144);
    }

    protected void pickPhoto(){
        Intent intent = getPhotoPickIntent();
        startActivityForResult(intent, 146);
    }

    /**
     * Static builder of an ACTION_PICK intent for any image type; the picked URI returns at
     * request 146 and cropping happens afterwards in startCropPhoto.
     */
    public static Intent getPhotoPickIntent(){
        Intent intent = new Intent(Intent.ACTION_PICK,
                null);
        intent.setType("image/*");
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1);
        int width = 1000;
        int height = 1000;
        intent.putExtra("outputX",width);
        intent.putExtra("scale",true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputY",height);
        intent.putExtra("return-data", false);
        return intent;
    }

    public void startCropPhoto(Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Output side scales with density in whole steps of 160 dpi because of integer division:
        // 480 dpi gives 480/160 = 3, times 100 = 300 px; 240 dpi gives 1, so 100 px.
        int width = screenManager.getDensityDpi()/160*100;
        int height = screenManager.getDensityDpi()/160*100;
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // A fresh name is made here and kept in photoName and phototPath, because uploadPicture
        // reads them when result 145 arrives.
        photoName = getPhotoFileName();
        File file = new File(SDCard.DB_DIR,photoName);
        phototPath = file.getAbsolutePath();
        cropPhotoUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropPhotoUri);
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, 145);
    }

    private String getPhotoFileName(){
        // e.g. user id 42 gives photo-42-<current millis>.jpg, so names from separate calls differ
        // in the timestamp part.
        return "photo-"+PersonalInfo.getInstance().getUserId()
                +"-"+System.currentTimeMillis()+".jpg";
    }

    private void toastInfo(String info){
        Toast.makeText(this.getApplicationContext(),info,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAlbumChoose() {
        pickPhoto();
    }

    @Override
    public void onTackPhoto() {
        tackPhoto();
    }

    private void dismissLoadingDialog(){
        // Guarded so calls from several end paths do nothing once the dialog is closed.
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    public void upDate(long total, long current,int position) {

    }

    @Override
    public void success(int position) {
        // The file upload is done; telling the server the file name is the step that updates the
        // profile photo.
        sendPhotoToService();
    }

    @Override
    public void failed(int position) {
        // Upload failure ends the flow here without contacting /user/addHeadImg.
        dismissLoadingDialog();
        toastInfo("上传失败");
    }
    private void showLoadingDialog(){
        // Guarded so a second crop result does not show the dialog twice.
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A user id of -1 opens the login screen and finishes this activity, so back does not
        // return here.
        if(PersonalInfo.getInstance().getUserId() == -1){
            startActivity(new Intent(this,LoginActivity.class));
            finish();
        }else {
            // Rechecked on every resume so the badge follows the current message list.
            setUnReadCountText();
        }
    }

    private void setUnReadCountText(){
        // The badge is only shown or hidden: an empty message list hides it, any entry shows it.
        if(MyReceiveMessageListener.getMsgList().size() == 0){
            unReadCount.setVisibility(View.GONE);
        }else{
            unReadCount.setVisibility(View.VISIBLE);
        }
    }
}
