/*
 * Builds a screen for publishing a case with a title, body text, a category and up to five photos,
 * then uploads the photos and posts the case. Photos sit in a grid whose last cell is an add
 * button; imageViews, filePathList and fileNameList are kept index-aligned, with the add button as
 * the extra entry at the end of imageViews. Submitting first checks the input, then uploads the
 * files; once every file has uploaded, finish(int, int) sends the form to "/doctor/addDiscuss".
 * The reply is handed to the Handler, which shows the outcome on the main thread and closes the
 * screen on success.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.api.OnUploadFinish;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DialogFactory;
import com.wellelia.yyc_doctor.util.FileUploader;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.util.LogInfo;
import com.wellelia.yyc_doctor.weight.dialog.UploadDialog;
import com.wellelia.yyc_doctor.weight.popWindow.MyPopWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PublishHardCase extends BaseActivity implements OnUploadFinish, OnRespondListener {


    public static final int PHOTO_PICKED_WITH_DATA = 0;
    public static final int DEFAULT_ID = -1;
    public static final int MAX_IMAGE_COUNT = 5;


    /**
     * Grid cells in display order; photo cell i matches filePathList[i] and fileNameList[i], and
     * the add button, while present, is the last entry.
     */
    public ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    private GridLayout imageContainer;
    private RelativeLayout chooseCategory;
    private TextView category;
    private EditText title;
    private EditText content;

    /**
     * Image-loader URI for the add-button drawable, so the button goes through the same
     * ImageLoader call as the photos.
     */
    private static final String defaultBitmapUrl = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.publish));
    /**
     * Next view id for a photo cell; ids only grow, so each photo has a unique id that the delete
     * dialog and findViewById can look up.
     */
    private int idDistribute = 0;
    private MyPopWindow myPopWindow;
    private ImageView arrow;


    private Dialog loadingDialog;
    private UploadDialog uploadDialog;

    private ArrayList<String> filePathList = new ArrayList<String>();
    private ArrayList<String> fileNameList = new ArrayList<String>();

    private RequestService requestService = RequestService.getInstance();//统一的请求服务


    /**
     * Category labels shown in the drop-down; the selected position plus one becomes caseCategory.
     */
    public static final String[] testData = new String[]{
            "洗牙",
            "种植",
            "正畸",
            "牙周病",
            "拔智齿",
            "修复"};

    /**
     * Selected category as position + 1, so 0 means none chosen and checkInput rejects it.
     */
    private int caseCategory = 0;


    /**
     * Taken from the "type" extra (0 if absent) and sent unchanged as the "type" form field.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_hard_case);
        initLoadingDialog();
        getBundle();
        setTitleView();
        initView();
        initPopWindow();
    }

    private void initLoadingDialog() {
        loadingDialog = DialogFactory.createLoadingDialog(this);
    }

    private void getBundle() {
        // Defaults to 0 when the starting Intent has no "type" extra.
        type = getIntent().getIntExtra("type", 0);
    }

    private void setTitleView() {
        ((TextView) findViewById(R.id.titleText)).setText("发布病例");
        findViewById(R.id.titleLeftImage).setVisibility(View.GONE);
        Button rightButton = (Button) findViewById(R.id.titleRightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText("提交");
        rightButton.setOnClickListener(clickListener);

        Button leftButton = (Button) findViewById(R.id.titleLeftButton);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText("取消");
        leftButton.setOnClickListener(clickListener);
    }

    public void initView() {
        chooseCategory = (RelativeLayout) findViewById(R.id.chooseCategory);
        category = (TextView) findViewById(R.id.category);
        arrow = (ImageView) findViewById(R.id.arrow);
        chooseCategory.setOnClickListener(clickListener);

        imageContainer = (GridLayout) findViewById(R.id.imageContainer);
        addImageIntoContainer(defaultBitmapUrl);

        content = (EditText) findViewById(R.id.content);
        title = (EditText) findViewById(R.id.title);

    }

    private void initUploadDialog() {
        // Sized by fileNameList, so it must be built after all photos are chosen, right before the
        // upload starts.
        uploadDialog = new UploadDialog(this, this, fileNameList.size());
        Window dialogWindow = uploadDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }


    public String getFileUrl(String path) {
        return ImageDownloader.Scheme.FILE.wrap(path);

    }

    public void initPopWindow() {
        myPopWindow = new MyPopWindow(getApplicationContext());
        myPopWindow.setOnDismissListener(dismissListener);
    }

    /**
     * Flips the arrow back down however the pop-up closes, undoing the arrow_up set when it was
     * opened.
     */
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            arrow.setImageResource(R.drawable.arrow_down);
        }
    };


    public void showDropWindow(int pos, String dataSource[], View view) {
        myPopWindow.setDataSource(dataSource);
        myPopWindow.setOccurPos(pos);
        myPopWindow.initSpinnerList(itemClickListener);
        myPopWindow.showAsDropDown(view);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes testData directly; choosing "种植" at position 1 stores caseCategory
            // 2.
            category.setText(testData[position]);
            caseCategory = position + 1;
            myPopWindow.dismiss();
        }
    };


    /**
     * Turns the current add button into a photo cell for bitmapUrl and appends a fresh add button
     * unless the grid is full. On the first call, when imageViews is empty, it only creates the
     * add button. Trace: after five photos the list holds 5 photos + button = 6 views, and the
     * button's click only shows a toast; a sixth converted photo would make six photo views and
     * return with no new button.
     */
    public void addImageIntoContainer(String bitmapUrl)//加入图片：当前的添加按钮显示该图片，未满时在下个位置补一个添加按钮
    {
        if (imageViews.size() > 0) {
            // The path and name are appended before the view changes, keeping index i in step with
            // imageViews.
            filePathList.add(bitmapUrl);
            // Passing the current count makes each name in one batch differ even within the same
            // millisecond.
            fileNameList.add(getPhotoFileName(fileNameList.size()));
            ImageView imageView = imageViews.get(imageViews.size() - 1);
            // Clears the add-button click so a photo cell only reacts to a long press, which opens
            // the delete dialog.
            imageView.setOnClickListener(null);
            // The path is kept on the view so createDialog can rebuild a cell from it.
            imageView.setContentDescription(bitmapUrl);
            imageView.setId(idDistribute);
            idDistribute++;
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    createDialog(v.getId());
                    return false;
                }
            });


            ImageLoader.getInstance().displayImage(getFileUrl(bitmapUrl), imageView, ImageOption.getDisplayImageOptions());
            if (imageViews.size() == MAX_IMAGE_COUNT + 1) {
                return;
            }

        }
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setPadding(2, 2, 2, 2);
        imageView.setBackgroundResource(R.drawable.pic_bg);
        ImageLoader.getInstance().displayImage(defaultBitmapUrl, imageView, ImageOption.getDisplayImageOptions());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setId(DEFAULT_ID);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Six views means five photos plus the button, so the picker is offered only while
                // fewer than five photos exist; "count" tells it how many are already chosen.
                if (imageViews.size() < 6) {
                    Intent intent = new Intent(PublishHardCase.this, PhotoWallActivity.class);
                    intent.putExtra("count", imageViews.size() - 1);
                    startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
                } else {
                    toastInfo("您已经选择了" + MAX_IMAGE_COUNT + "张图片了，如需替换请长按删除后再次添加~");
                }
            }
        });
        imageContainer.addView(imageView);
        imageViews.add(imageView);
        // Three square cells per row, each with 15 px on both sides, hence six margins: on a 1080
        // px wide screen, (1080 - 90) / 3 = 330 px per side.
        int margin = 15;
        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = (getResources().getDisplayMetrics().widthPixels - 6 * margin) / 3;
        layoutParams.height = layoutParams.width;
        layoutParams.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(layoutParams);
        imageContainer.invalidate();

    }

    /**
     * Deletes the photo whose view id is viewID from all three lists and from the grid. When the
     * delete leaves five views and the last is not the add button, it calls addImageIntoContainer
     * with the last photo's path, which appends an add button again.
     */
    public void createDialog(final int viewID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PublishHardCase.this);
        builder.setMessage("修改");
        builder.setTitle("提示");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The same index is removed from all three lists, relying on their alignment;
                // photo ids are unique, so at most one index matches.
                for (int i = 0; i < imageViews.size(); i++) {
                    if (imageViews.get(i).getId() == viewID) {
                        imageViews.remove(i);
                        fileNameList.remove(i);
                        filePathList.remove(i);
                    }
                }
                imageContainer.removeView(findViewById(viewID));
                if (imageViews.size() == MAX_IMAGE_COUNT && imageViews.get(MAX_IMAGE_COUNT - 1).getId() != DEFAULT_ID) {
                    addImageIntoContainer(imageViews.get(MAX_IMAGE_COUNT - 1).getContentDescription().toString());
                }

                imageContainer.invalidate();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private String getPhotoFileName(int offset) {
        // With user id 7, time 1000 and offset 2 this gives "discuss-7-1002.jpg".
        return "discuss-" + PersonalInfo.getInstance().getUserId() + "-" + (offset + System.currentTimeMillis()) + ".jpg";
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Each returned path is added in order; the picker was told how many were already
            // chosen through "count".
            ArrayList<String> pathList = data.getStringArrayListExtra("data");
            for (String path : pathList) {
                addImageIntoContainer(path);
            }
        }
    }


    /**
     * Shared by the title bar buttons and the category row; views are told apart by their id.
     */
    android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.titleLeftButton:
                    finish();
                    break;
                case R.id.titleRightButton:
                    if (checkInput()) {
                        // Photos upload only after the text and category pass checkInput; the form
                        // is posted later from finish(int, int).
                        updatePicture();
                    }
                    break;
                case R.id.chooseCategory:
                    showDropWindow(0, testData, category);
                    arrow.setImageResource(R.drawable.arrow_up);
                    break;
            }
        }
    };

    private void updatePicture() {
        // At least one photo is required; without one, nothing is uploaded and the form is never
        // sent.
        if (filePathList.size() != 0) {
            initUploadDialog();
            showUploadDialog();
            FileUploader fileUploader = new FileUploader(getApplicationContext(), uploadDialog);
            fileUploader.upload(fileNameList, filePathList);
        } else {
            toastInfo("请选择图片");
        }
    }

    private void showUploadDialog() {
        if (!uploadDialog.isShowing()) {
            uploadDialog.show();
        }
    }

    /**
     * Returns true only when title and content are both non-empty and a category was picked; the
     * first check that fails shows its toast.
     */
    private boolean checkInput() {
        boolean flag = false;
        if (title.getText().toString().equals("") || content.getText().toString().equals("")) {
            toastInfo("输入的数据不完整");

        } else {
            if (caseCategory == 0) {
                toastInfo("请选择病例相关类别");
            } else {
                flag = true;
            }
        }
        return flag;
    }


    /**
     * OnUploadFinish callback: the case is posted only when the success count equals the number of
     * queued files; otherwise the error count is shown and the user can submit again.
     */
    @Override
    public void finish(int successCount, int errorCount) {
        if (successCount == fileNameList.size()) {
            toastInfo("上传成功");
            publishCase();
            // The loading dialog stays up until onSuccess or onFailed dismisses it.
            showDialog();
        } else {
            toastInfo(errorCount + "张图片上传出错,请重试");
        }

    }


    /**
     * Sends every field as a string; "files" joins the uploaded names with "###", so two photos
     * give "a.jpg###b.jpg". Both lists have the same size, so the loop bound and separator check
     * agree.
     */
    private void publishCase() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", title.getText().toString() + "");
        map.put("content", content.getText().toString() + "");
        map.put("category", caseCategory + "");
        map.put("type", type + "");
        map.put("did", PersonalInfo.getInstance().getUserId() + "");
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < filePathList.size(); i++) {
            stringBuilder.append(fileNameList.get(i));
            if (i != fileNameList.size() - 1) {
                stringBuilder.append("###");
            }
        }

        LogInfo.e(stringBuilder.toString());
        map.put("files", stringBuilder.toString());
        requestService.request(map, "/doctor/addDiscuss", this);
    }

    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/doctor/addDiscuss")) {
            LogInfo.e(response.toString());
            try {
                // A missing or non-numeric "status" throws, is caught below and counts as a
                // failure; only status 1 is a success.
                int statusCode = Integer.parseInt(response.optString("status"));
                switch (statusCode) {
                    case 1:
                        handler.sendEmptyMessage(PUBLISH_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(PUBLISH_FAILED);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(PUBLISH_FAILED);
                e.printStackTrace();
            }

        }


    }

    /**
     * Message codes for the Handler below.
     */
    private final int PUBLISH_SUCCESS = 1;
    private final int PUBLISH_FAILED = 2;

    /**
     * Created on the UI thread, so it runs its toasts and finish() there; success also returns
     * RESULT_OK to the calling screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PUBLISH_SUCCESS:
                    toastInfo("上传成功");
                    PublishHardCase.this.setResult(RESULT_OK);
                    PublishHardCase.this.finish();
                    break;
                case PUBLISH_FAILED:
                    toastInfo("上传失败");
                    break;
                default:
                    break;

            }

        }
    };

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        // The loading dialog is dismissed before the reply is parsed, whatever the result.
        dismissDialog();
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        dismissDialog();
        handler.sendEmptyMessage(PUBLISH_FAILED);
    }


    /**
     * The isShowing guards make showDialog and dismissDialog safe to call more than once.
     */
    private void dismissDialog() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showDialog() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

}
