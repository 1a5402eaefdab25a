/*
 * Shows a wheel picker whose first entry is "所有", followed by seven consecutive dates starting
 * today, each written as year-month-day with the month and day zero-padded. onCreate binds the
 * views, reads today's date into curYear, curMonth and curDay, then builds the wheel from those
 * fields, so the date must be read before initWheel runs. The confirm button passes the adapter's
 * getValues result to the ConfirmDateListener given to the constructor and closes the dialog;
 * cancel only closes it.
 */
package com.wellelia.yyc_doctor.weight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.ConfirmDateListener;
import com.wellelia.yyc_doctor.util.DateHandler;
import com.wellelia.yyc_doctor.weight.wheelView.WheelAdapter;
import com.wellelia.yyc_doctor.weight.wheelView.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BirthDateDialog extends Dialog implements View.OnClickListener {

    private static int theme = R.style.myDialog;

    private Button btn_sure = null;
    private Button btn_cancel = null;

    private int curYear = 0;
    private int curMonth = 0;
    private int curDay = 0;

    private WheelView wheelDate = null;
    private WheelAdapter dateWheelAdapter;

    private LinearLayout date_layout;

    private ConfirmDateListener confirmDateListener;

    private Context context;

    public BirthDateDialog(Context context, ConfirmDateListener confirmDateListener) {
        super(context, theme);
        this.context = context;
        this.confirmDateListener = confirmDateListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_select_wheel);
        initView();
        getCurrentDate();
        initWheel();
    }

    private void initView() {
        btn_sure = (Button) findViewById(R.id.confirm_btn);
        btn_sure.setOnClickListener(this);
        btn_cancel = (Button) findViewById(R.id.cancel_btn);
        btn_cancel.setOnClickListener(this);

        date_layout = (LinearLayout) findViewById(R.id.date_selelct_layout);
        // The date area spans the full screen width and a third of the screen height plus 10
        // pixels, e.g. 1920 / 3 + 10 = 650 on a 1920-pixel-tall screen.
        LinearLayout.LayoutParams params_hours = new LinearLayout.LayoutParams(context.getResources()
                .getDisplayMetrics().widthPixels, context.getResources()
                .getDisplayMetrics().heightPixels / 3 + 10);
        date_layout.setLayoutParams(params_hours);

        wheelDate = (WheelView) findViewById(R.id.date);
    }

    private void getCurrentDate() {

        Calendar calendar = Calendar.getInstance();
        curYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added to get 1 to 12, the form both the
        // month-length lookup and the printed date expect.
        curMonth = calendar.get(Calendar.MONTH) + 1;
        curDay = calendar.get(Calendar.DATE);
    }

    private void initWheel() {
        dateWheelAdapter = new WheelAdapter(initDateData());
        wheelDate.setAdapter(dateWheelAdapter);
        // Item 0 is the "所有" entry placed at the head of the list, so the wheel starts on it
        // rather than on today.
        wheelDate.setCurrentItem(0);

        wheelDate.setVisibleItems(5);
        wheelDate.setCyclic(false);
    }

    /**
     * 生成今天到一周后的日期
     */
    private ArrayList<String> initDateData() {
        ArrayList<String> dataArray = new ArrayList<String>();

        int lastCount = 7;
        // lastCount is how many dates are still to be produced; maxCount becomes the number of
        // days in the current month.
        int maxCount;

        String[] months_big = new String[]{"1", "3", "5", "7", "8", "10",
                "12"};

        List<String> list_big = Arrays.asList(months_big);
        if (curMonth != 2) {
            // The month is turned into a string so it can match the string entries of months_big.
            if (list_big.contains(curMonth + "")) {
                maxCount = 31;
            } else {
                maxCount = 30;
            }
        } else {
            // Gregorian leap-year rule: divisible by 4 but not by 100, or divisible by 400, so
            // 2000 gives 29 days and 1900 gives 28.
            if (((curYear % 4 == 0) && (curYear % 100 != 0))
                    || (curYear % 400 == 0)) {
                maxCount = 29;
            } else {
                maxCount = 28;
            }
        }

        // Example: on the 28th of a 30-day month this adds the 28th, 29th and 30th and leaves
        // lastCount at 4.
        for (int i = curDay; i <= maxCount; i++) {
            if (lastCount != 0) {
                lastCount--;
            } else {
                break;
            }

            dataArray.add(curYear + "-" + DateHandler.addZero(curMonth + "") + "-" + DateHandler.addZero(i + ""));
        }

        // Any remaining dates roll into the next month from day 1; in the example above the 1st to
        // the 4th are added. December wraps to January of the next year. This changes curMonth and
        // curYear themselves, so after a rollover they hold the following month.
        if (lastCount != 0) {
            if (curMonth == 12) {
                curMonth = 1;
                curYear++;
            } else {
                ++curMonth;
            }

            for (int i = 1; i <= lastCount; i++) {
                dataArray.add(curYear + "-" + DateHandler.addZero(curMonth + "") + "-" + DateHandler.addZero(i + ""));
            }
        }

        // The "所有" entry goes in front of the dates, so the list always holds eight items.
        dataArray.add(0, "所有");
        return dataArray;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                confirmDateListener.confirm(dateWheelAdapter.getValues());
                dismiss();
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
        }
    }

}
