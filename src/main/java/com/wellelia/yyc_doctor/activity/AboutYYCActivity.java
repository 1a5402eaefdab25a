/*
 * Shows a fixed about screen: it inflates the layout, sets the title bar text and fills the
 * description view with a hard-coded paragraph.
 */
package com.wellelia.yyc_doctor.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;

public class AboutYYCActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_yyc);
        setTitleView();
        TextView textView = (TextView) findViewById(R.id.description);
        textView.setText("示例口腔是由示例科技有限公司开发的一款移动口腔医疗平台。平台利用互联网的优势对接口腔医疗体系中各方资源以及需求，将患者、医生、医疗机构三方资源进行充分整合，实现三方共赢。在患者充分享受便利、实惠的同时最大限度满足医生以及医疗机构的真实需求。\n");
    }

    /**
     * Assumes the layout has a titleText view, because the cast result is used without a null
     * check.
     */
    private void setTitleView() {
        ((TextView) findViewById(R.id.titleText)).setText("关于示例口腔");
    }
}
