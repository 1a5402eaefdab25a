/*
 * A view that draws the 27 labels from letters top to bottom in equal rows and maps a touch's y
 * position to one of them. While a finger moves, each new letter goes to the listener and to the
 * optional TextView, and choose makes onDraw highlight it. Release or cancel clears choose, hides
 * the TextView and redraws.
 */
package com.wellelia.yyc_doctor.weight.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;

/**
 * 右侧竖排的 A-Z、# 字母条：手指按到哪个字母就通知监听者，并把该字母显示在给定的 TextView 里
 */
public class SideBar extends View {
    private static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * Index into letters of the highlighted label; -1 means none, and it is also the state
     * onTouchEvent compares against.
     */
    private int choose = -1;
    private Paint paint = new Paint();
    private TextView mTextDialog;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division: a height of 540 gives rows of 20 pixels, and any leftover pixels stay
        // empty at the bottom.
        int singleHeight = height / letters.length;
        paint.setAntiAlias(true);
        // Text is 70% of the row height, so a 20-pixel row uses 14-pixel text.
        paint.setTextSize(singleHeight * 0.7f);
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(getResources().getColor(i == choose ? R.color.green : R.color.black_level2));
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline sits at the bottom of row i; row 0 draws at y = 20 for 20-pixel rows.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        // 按下位置占总高度的比例乘以字母个数，就是按到的字母的下标
        final int c = (int) (y / getHeight() * letters.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger does not notify the listener; it only clears the highlight.
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // Fires only when the letter changes. With a height of 540, y = 300 gives c = 15,
                // "P". Dragging above or below the view gives c outside 0 to 26, which is ignored
                // and keeps the last letter.
                if (oldChoose != c && c >= 0 && c < letters.length) {
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(letters[c]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    choose = c;
                    invalidate();
                }
                break;
        }
        // Returns true for down as well, so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    /**
     * Receives the touched label, "A" to "Z" or "#".
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
