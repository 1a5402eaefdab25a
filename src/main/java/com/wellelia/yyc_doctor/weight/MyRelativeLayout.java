package com.wellelia.yyc_doctor.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.wellelia.yyc_doctor.api.OnSizeChangeListener;

/**
 * Root layout that reports height changes, i.e. the soft keyboard coming up (toSmall) or going
 * away (toBig). The first layout (old height 0) reports nothing.
 */
public class MyRelativeLayout extends RelativeLayout {

    private OnSizeChangeListener sizeChangeListener;

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener == null || oldh == 0) {
            return;
        }
        if (h < oldh) {
            sizeChangeListener.toSmall();
        } else if (h > oldh) {
            sizeChangeListener.toBig();
        }
    }
}
