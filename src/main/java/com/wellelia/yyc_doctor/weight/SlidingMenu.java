package com.wellelia.yyc_doctor.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Side menu from XML: its single LinearLayout child holds the menu pane (80% of the width) and the
 * content pane (the full width). It starts scrolled to the content, so the menu is hidden.
 */
public class SlidingMenu extends HorizontalScrollView {

    private static final float MENU_RATIO = 0.8f;

    private int menuWidth = 0;
    private boolean isOpen = false;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0 && getChildCount() > 0) {
            LinearLayout wrapper = (LinearLayout) getChildAt(0);
            ViewGroup.LayoutParams menuParams = wrapper.getChildAt(0).getLayoutParams();
            ViewGroup.LayoutParams contentParams = wrapper.getChildAt(1).getLayoutParams();
            menuWidth = (int) (width * MENU_RATIO);
            menuParams.width = menuWidth;
            contentParams.width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            scrollTo(isOpen ? 0 : menuWidth, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag ends by gliding to whichever side is nearer.
            isOpen = getScrollX() < menuWidth / 2;
            smoothScrollTo(isOpen ? 0 : menuWidth, 0);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Opens the menu when it is hidden and hides it when it is open.
     */
    public void toggle() {
        isOpen = !isOpen;
        scrollTo(isOpen ? 0 : menuWidth, 0);
    }
}
