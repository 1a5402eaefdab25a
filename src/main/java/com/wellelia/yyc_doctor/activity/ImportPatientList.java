/*
 * Fetches the logged-in doctor's patient list and shows it in one container view, swapping between
 * four inflated layouts: the loading animation, the list, a failure page and a no-records page.
 * queryList sends the request with this activity as the listener, and onSuccess hands the JSON to
 * parseData. parseData fills patients and posts a code to the handler, whose success branch shows
 * the list and applies the ALL filter. The two tab selectors recolour their divider lines and
 * refilter patients into tempPatients, which is the list the adapter shows. isPatientListShow
 * records whether the list layout is attached, so that showContent is only rerun when it is not.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.ImportPatientInfo;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导入患者列表
 */
public class ImportPatientList extends BaseActivity implements OnRespondListener {

    private RequestService requestService = RequestService.getInstance();
    private LayoutInflater layoutInflater;

    /**
     * Filter codes passed to chooseType; EFFECTIVE keeps only entries whose user id is not 0.
     */
    private static final int ALL = 0;
    private static final int EFFECTIVE = 1;

    /**
     * Codes that parseData posts to the handler, so that the layout swap happens in handleMessage.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = 1;
    private static final int REQUEST_NOTHING = 2;

    private LinearLayout loadingLayout, contentLayout, containerLayout, failedLayout;
    private LinearLayout noRecord;

    private View lineTop1, lineTop2, lineBottom1, lineBottom2;

    private TextView selector1, selector2;

    private ListView listView;
    private PatientListAdapter patientListAdapter;
    /**
     * patients holds the whole parsed response and tempPatients the filtered entries on screen.
     * The adapter keeps a reference to this same tempPatients object, so it is cleared and
     * refilled in place and never reassigned.
     */
    private ArrayList<ImportPatientInfo> patients = new ArrayList<>();
    private ArrayList<ImportPatientInfo> tempPatients = new ArrayList<>();

    private ImageView tooth, shadow;
    private Animation toothAnimation, shadowAnimation;

    /**
     * True only while contentLayout sits in containerLayout; loadFailed and noRecords reset it
     * because they remove that layout.
     */
    private boolean isPatientListShow = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_SUCCESS:   //请求成功
                    // showContent creates a fresh adapter over tempPatients and sets
                    // isPatientListShow. chooseType then fills tempPatients and only needs to
                    // notify the adapter.
                    showContent();
                    chooseType(ALL);
                    break;

                case REQUEST_FAILED:    //请求失败
                    loadFailed();
                    break;

                case REQUEST_NOTHING:   //无记录
                    noRecords();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_patient_list);
        setTitleView();
        initLayout();
        // The loading layout goes in before the request is sent, so it is visible while the reply
        // is pending.
        startLoading();
        queryList();
    }

    private void setTitleView() {
        TextView textView = (TextView) findViewById(R.id.titleText);
        textView.setText("导入列表");
    }

    /**
     * 初始化控件
     */
    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
        contentLayout = (LinearLayout) layoutInflater.inflate(R.layout.import_patient_list_content, null);
        // Only this container comes from the activity's own layout; the other four layouts are
        // inflated detached and swapped into it.
        containerLayout = (LinearLayout) findViewById(R.id.contentLayout);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
        noRecord = (LinearLayout) layoutInflater.inflate(R.layout.import_patient_list_null, null);

        lineTop1 = findViewById(R.id.dividerTop1);
        lineTop2 = findViewById(R.id.dividerTop2);
        lineBottom1 = findViewById(R.id.dividerBottom1);
        lineBottom2 = findViewById(R.id.dividerBottom2);

        selector1 = (TextView) findViewById(R.id.selector1);
        selector2 = (TextView) findViewById(R.id.selector2);

        selector1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the first tab as active with a green top line and greys the other tab's
                // bottom line; selector2 does the mirror image.
                lineTop1.setBackgroundColor(getResources().getColor(R.color.green));
                lineTop2.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom1.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom2.setBackgroundColor(getResources().getColor(R.color.gray_line));
                chooseType(ALL);
            }
        });

        selector2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineTop2.setBackgroundColor(getResources().getColor(R.color.green));
                lineTop1.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom2.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom1.setBackgroundColor(getResources().getColor(R.color.gray_line));
                chooseType(EFFECTIVE);
            }
        });

    }

    /**
     * 根据所选择的类型，选择对应的list
     *
     * @param type 类型
     */
    private void chooseType(int type) {
        // Cleared in place rather than replaced, because the adapter holds this exact list.
        tempPatients.clear();
        switch (type) {
            case ALL:
                tempPatients.addAll(patients);
                break;

            case EFFECTIVE:
                // Example: three patients with user ids 12, 0 and 7 leave tempPatients holding the
                // entries for 12 and 7.
                for (int i = 0; i < patients.size(); i++) {
                    if (patients.get(i).getUserId() != 0) {
                        tempPatients.add(patients.get(i));
                    }
                }
                break;

            default:
                break;
        }

        // An empty filter result shows the no-records page even when patients is not empty, for
        // example EFFECTIVE when every user id is 0.
        if (tempPatients.size() != 0) {
            // After noRecords the list layout is detached, so going back to a non-empty tab
            // reattaches it and builds a new adapter before notifying.
            if (!isPatientListShow)
                showContent();   //显示内容
            patientListAdapter.notifyDataSetChanged();  //更改list的数据源
        } else {
            noRecords();
        }
    }

    /**
     * 显示加载动画
     */
    private void startLoading() {
        // Clears whatever layout was shown, then loads new Animation objects and starts them on
        // each call.
        containerLayout.removeAllViews();
        containerLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        containerLayout.removeAllViews();
        containerLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        isPatientListShow = false;
    }

    /**
     * 重新加载
     */
    public void loadingAgain(View view) {
        // Resets the highlight to the first tab, because a successful reload applies the ALL
        // filter.
        lineTop1.setBackgroundColor(getResources().getColor(R.color.green));
        lineTop2.setBackgroundColor(getResources().getColor(R.color.white));
        lineBottom1.setBackgroundColor(getResources().getColor(R.color.white));
        lineBottom2.setBackgroundColor(getResources().getColor(R.color.gray_line));
        queryList();
        startLoading();
    }

    /**
     * 无记录
     */
    public void noRecords() {
        containerLayout.removeAllViews();
        containerLayout.addView(noRecord, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        isPatientListShow = false;
    }


    /**
     * 显示内容
     */
    public void showContent() {
        containerLayout.removeAllViews();
        containerLayout.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // This findViewById on the activity finds the list only because contentLayout was just
        // added to the container.
        listView = (ListView) findViewById(R.id.listView);
        patientListAdapter = new PatientListAdapter(tempPatients);
        listView.setAdapter(patientListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with user id 0 do nothing when tapped; the adapter also hides their arrow.
                if (tempPatients.get(position).getUserId() != 0) {
                    Intent intent = new Intent(ImportPatientList.this, ImportPatientDetail.class);
                    intent.putExtra("userId", tempPatients.get(position).getUserId());
                    startActivity(intent);
                }
            }
        });
        isPatientListShow = true;
    }

    /**
     * 请求
     */
    private void queryList() {
        HashMap<String, String> map = new HashMap<>();
        // Sends the doctor id held by the PersonalInfo singleton, as a string under "did".
        map.put("did", "" + PersonalInfo.getInstance().getUserId());
        requestService.request(map, "/doctor/recommendList", this);
    }

    /**
     * 解析数据
     *
     * @param response   请求的json
     * @param requestUrl 请求url
     */
    private void parseData(JSONObject response, String requestUrl) {
        try {
            // Status 1 carries the list in "db", 1004 means no records, and any other value shows
            // the failure page.
            int statusCode = Integer.parseInt(response.getString("status"));
            switch (statusCode) {
                case 1:
                    JSONArray jsonArray = response.getJSONArray("db");
                    // Cleared before refilling, so a reload does not duplicate entries.
                    patients.clear();
                    // optString and optInt return "" and 0 for missing fields, so an entry without
                    // "uid" gets user id 0 and counts as not effective.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ImportPatientInfo patientInfo = new ImportPatientInfo();
                        patientInfo.setAddTime(jsonArray.getJSONObject(i).optString("createTime"));
                        patientInfo.setName(jsonArray.getJSONObject(i).optString("name"));
                        patientInfo.setPhoneNumber(jsonArray.getJSONObject(i).optString("tel"));
                        patientInfo.setUserId(jsonArray.getJSONObject(i).optInt("uid"));
                        patients.add(patientInfo);
                    }
                    if (patients.size() != 0) {
                        handler.sendEmptyMessage(REQUEST_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(REQUEST_NOTHING);
                    }
                    break;

                case 1004:
                    handler.sendEmptyMessage(REQUEST_NOTHING);
                    break;

                default:
                    loadFailed();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            loadFailed();
        }
    }

    /**
     * 成功的回调
     *
     * @param response   请求的json
     * @param requestUrl 请求url
     */
    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    /**
     * 失败的回调
     *
     * @param requestUrl 请求url
     */
    @Override
    public void onFailed(String requestUrl) {
        loadFailed();
    }

    /**
     * 列表的adapter
     */
    class PatientListAdapter extends BaseAdapter {

        /**
         * The list passed in by showContent is the activity's tempPatients instance.
         */
        ArrayList<ImportPatientInfo> patients;

        public PatientListAdapter(ArrayList<ImportPatientInfo> patients) {
            this.patients = patients;
        }

        @Override
        public int getCount() {
            return patients.size();
        }

        @Override
        public Object getItem(int position) {
            return patients.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Recycled rows reuse the holder stored in the view's tag, and only new rows are
            // inflated and looked up.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.import_patient_list_layout, null);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(patients.get(position).getName() + "");
            viewHolder.phoneNumber.setText(patients.get(position).getPhoneNumber());
            viewHolder.time.setText(patients.get(position).getAddTime());

            // The arrow shows only for a non-zero user id, which matches the click rule. Both
            // branches set visibility, so a recycled row never keeps the state of its previous
            // item.
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            if (patients.get(position).getUserId() == 0) {
                viewHolder.arrow.setVisibility(View.GONE);
            } else {
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView phoneNumber;
            TextView time;
            ImageView arrow;
        }
    }
}
