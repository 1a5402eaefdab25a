/*
 * Shows a fixed set of six upload rows, each with a file label, a percent text and a progress bar,
 * and collects per-file results. onCreate makes the first upLoadCount rows visible. Upload code
 * calls upDate, success or failed through OnProgressChangeListener, and each call posts a Message
 * to handler. The handler updates that row's views and the finishCount and errorCount tallies.
 * Once the tallies add up to upLoadCount the ensure button appears, and pressing it reports both
 * counts to OnUploadFinish and closes the dialog.
 */
package com.wellelia.yyc_doctor.weight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnProgressChangeListener;
import com.wellelia.yyc_doctor.api.OnUploadFinish;

import java.util.ArrayList;

public class UploadDialog extends Dialog implements OnProgressChangeListener {
    private RelativeLayout progress1, progress2, progress3, progress4, progress5, progress6;
    private ArrayList<RelativeLayout> progresses = new ArrayList<>();

    private TextView fileName1, fileName2, fileName3, fileName4, fileName5, fileName6;
    private ArrayList<TextView> fileNames = new ArrayList<>();

    private TextView percent1, percent2, percent3, percent4, percent5, percent6;
    private ArrayList<TextView> percents = new ArrayList<>();

    /**
     * Both tallies grow once per success or failure message, not once per row, so a repeated
     * report for the same position is counted again.
     */
    private int finishCount = 0;
    private int errorCount = 0;

    /**
     * Number of files in this batch; it decides how many rows are shown and when the ensure button
     * appears. Only six rows exist, so the positions passed in must be 0 to 5.
     */
    private int upLoadCount = 0;


    private ProgressBar progressBar1, progressBar2, progressBar3, progressBar4, progressBar5, progressBar6;
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    private Button sureButton;

    private OnUploadFinish onUploadFinish;


    public UploadDialog(Context context, OnUploadFinish onUploadFinish, int upLoadCount) {
        super(context, R.style.dialog);
        this.onUploadFinish = onUploadFinish;
        // Tapping outside does not close the dialog, so it stays open until the ensure button is
        // pressed.
        setCanceledOnTouchOutside(false);
        this.upLoadCount = upLoadCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_dialog);
        // initView must run first, because setVisibleItem walks the progresses list that initView
        // fills.
        initView();
        setVisibleItem();
    }

    private void initView() {
        progress1 = (RelativeLayout) findViewById(R.id.progress1);
        progress2 = (RelativeLayout) findViewById(R.id.progress2);
        progress3 = (RelativeLayout) findViewById(R.id.progress3);
        progress4 = (RelativeLayout) findViewById(R.id.progress4);
        progress5 = (RelativeLayout) findViewById(R.id.progress5);
        progress6 = (RelativeLayout) findViewById(R.id.progress6);

        // Each row layout repeats the same child ids, so these lookups are scoped to the row
        // rather than to the whole dialog.
        fileName1 = (TextView) progress1.findViewById(R.id.fileName);
        percent1 = (TextView) progress1.findViewById(R.id.percent);
        progressBar1 = (ProgressBar) progress1.findViewById(R.id.progressBar);

        fileName2 = (TextView) progress2.findViewById(R.id.fileName);
        percent2 = (TextView) progress2.findViewById(R.id.percent);
        progressBar2 = (ProgressBar) progress2.findViewById(R.id.progressBar);

        fileName3 = (TextView) progress3.findViewById(R.id.fileName);
        percent3 = (TextView) progress3.findViewById(R.id.percent);
        progressBar3 = (ProgressBar) progress3.findViewById(R.id.progressBar);

        fileName4 = (TextView) progress4.findViewById(R.id.fileName);
        percent4 = (TextView) progress4.findViewById(R.id.percent);
        progressBar4 = (ProgressBar) progress4.findViewById(R.id.progressBar);

        fileName5 = (TextView) progress5.findViewById(R.id.fileName);
        percent5 = (TextView) progress5.findViewById(R.id.percent);
        progressBar5 = (ProgressBar) progress5.findViewById(R.id.progressBar);

        fileName6 = (TextView) progress6.findViewById(R.id.fileName);
        percent6 = (TextView) progress6.findViewById(R.id.percent);
        progressBar6 = (ProgressBar) progress6.findViewById(R.id.progressBar);

        progresses.add(progress1);
        progresses.add(progress2);
        progresses.add(progress3);
        progresses.add(progress4);
        progresses.add(progress5);
        progresses.add(progress6);

        fileNames.add(fileName1);
        fileNames.add(fileName2);
        fileNames.add(fileName3);
        fileNames.add(fileName4);
        fileNames.add(fileName5);
        fileNames.add(fileName6);

        for (int i = 0; i < fileNames.size(); i++) {
            // Labels are numbered from 0, matching the position values that the listener methods
            // receive.
            fileNames.get(i).setText("图片" + i);
        }

        percents.add(percent1);
        percents.add(percent2);
        percents.add(percent3);
        percents.add(percent4);
        percents.add(percent5);
        percents.add(percent6);

        progressBars.add(progressBar1);
        progressBars.add(progressBar2);
        progressBars.add(progressBar3);
        progressBars.add(progressBar4);
        progressBars.add(progressBar5);
        progressBars.add(progressBar6);

        sureButton = (Button) findViewById(R.id.ensure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadFinish.finish(finishCount, errorCount);
                dismiss();
            }
        });

    }


    /**
     * The Handler is created with no Looper argument, so it handles messages on the thread that
     * constructs the dialog. This lets the listener methods be called from a worker thread while
     * the view changes still happen on the dialog's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int position;
            int total, current;
            int per;
            // msg.what carries either a status code or a row index. -1 means failure and 100 means
            // success, both with the row in arg1. Any other value is the row index itself, with
            // the total and current amounts in arg1 and arg2.
            switch (msg.what) {
                case -1:
                    position = msg.arg1;
                    percents.get(position).setText("上传错误");
                    errorCount++;
                    break;
                case 100:
                    position = msg.arg1;
                    percents.get(position).setText("上传完成");
                    finishCount++;
                    break;
                default:
                    position = msg.what;
                    total = msg.arg1;
                    current = msg.arg2;
                    // Integer percent, e.g. 500 of 2000 gives 25. total must be non-zero, and
                    // current * 100 is computed in long so that large files do not overflow.
                    per = (int) ((current * 100L) / total);
                    percents.get(position).setText(per + "%");
                    // The bar's maximum is reset to total on every update, so the bar shows
                    // current out of total directly rather than the percent.
                    progressBars.get(position).setMax(total);
                    progressBars.get(position).setProgress(current);
                    break;
            }
            // This check runs after every message, including progress ones; e.g. with upLoadCount
            // 3, two successes and one failure make 3 and reveal the button.
            if (finishCount + errorCount == upLoadCount) {
                sureButton.setVisibility(View.VISIBLE);
            }
        }
    };


    @Override
    public void upDate(long total, long current, int position) {
        Message msg = new Message();
        msg.what = position;
        // total and current are narrowed to int here, so their values must fit in an int for the
        // bar and the percent to come out right.
        msg.arg1 = (int) total;
        msg.arg2 = (int) current;
        handler.sendMessage(msg);
    }

    @Override
    public void success(int position) {
        Message msg = new Message();
        msg.what = 100;
        msg.arg1 = position;
        handler.sendMessage(msg);
    }

    @Override
    public void failed(int position) {
        Message msg = new Message();
        msg.what = -1;
        msg.arg1 = position;
        handler.sendMessage(msg);
    }


    /**
     * Rows at index upLoadCount and beyond are taken out of the layout with GONE; a count above
     * six simply shows all six.
     */
    public void setVisibleItem() {
        for (int i = 0; i < progresses.size(); i++) {
            if (i < upLoadCount) {
                progresses.get(i).setVisibility(View.VISIBLE);
            } else {
                progresses.get(i).setVisibility(View.GONE);
            }
        }
    }
}
