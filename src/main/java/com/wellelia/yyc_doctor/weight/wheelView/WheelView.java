package com.wellelia.yyc_doctor.weight.wheelView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical wheel showing the items of a WheelAdapter, the current one in the middle. Dragging moves
 * the current item by one for every item height dragged.
 *
 * WheelAdapter remembers the last item it handed out, and BirthDateDialog confirms with that value,
 * so every read of the items here ends with a read of the current item.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean isCyclic = false;

    private Paint itemPaint;
    private Paint currentPaint;
    private Paint linePaint;
    private int defaultItemHeight;

    private float lastY;
    // Pixels dragged that have not yet moved the wheel by a whole item
    private float scrollOffset = 0;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextSize(textSize);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setColor(Color.GRAY);
        currentPaint = new Paint(itemPaint);
        currentPaint.setColor(Color.rgb(0x2B, 0xAE, 0x66));
        currentPaint.setTextSize(textSize * 1.1f);
        linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        defaultItemHeight = (int) (textSize * 2.2f);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        scrollOffset = 0;
        readCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (isCyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        currentItem = index;
        scrollOffset = 0;
        readCurrentItem();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count > 0 ? count : DEFAULT_VISIBLE_ITEMS;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    /**
     * Reads the current item through the adapter, which makes it the adapter's last value.
     */
    private void readCurrentItem() {
        if (adapter != null) {
            adapter.getItem(currentItem);
        }
    }

    private int getItemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return height > 0 ? Math.max(1, height / visibleItems) : defaultItemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(visibleItems * defaultItemHeight + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // Lines above and below the middle band
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        // Neighbours first (one extra on each side for the part dragged into view), the current item last
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            if (i == 0) {
                continue;
            }
            int index = currentItem + i;
            if (isCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            drawItem(canvas, adapter.getItem(index), itemPaint, centerX, centerY + i * itemHeight - scrollOffset);
        }
        drawItem(canvas, adapter.getItem(currentItem), currentPaint, centerX, centerY - scrollOffset);
    }

    private void drawItem(Canvas canvas, String text, Paint paint, float x, float centerY) {
        if (text == null) {
            return;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, x, centerY - (metrics.ascent + metrics.descent) / 2, paint);
    }

    /**
     * Moves the current item by one step up (1) or down (-1); false at either end of a non-cyclic wheel.
     */
    private boolean step(int direction) {
        int count = adapter.getItemsCount();
        int next = currentItem + direction;
        if (!isCyclic && (next < 0 || next >= count)) {
            return false;
        }
        currentItem = ((next % count) + count) % count;
        readCurrentItem();
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        int itemHeight = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the following items to the middle
                scrollOffset += lastY - event.getY();
                lastY = event.getY();
                while (Math.abs(scrollOffset) >= itemHeight) {
                    int direction = scrollOffset > 0 ? 1 : -1;
                    if (step(direction)) {
                        scrollOffset -= direction * itemHeight;
                    } else {
                        scrollOffset = 0;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the nearest item
                if (Math.abs(scrollOffset) > itemHeight / 2f) {
                    step(scrollOffset > 0 ? 1 : -1);
                }
                scrollOffset = 0;
                readCurrentItem();
                invalidate();
                break;
        }
        return true;
    }
}
