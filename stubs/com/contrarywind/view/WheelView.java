// Stand-in for contrarywind's WheelView (com.contrarywind.view, Android-PickerView 4.x): a wheel of the adapter's
// items, five rows shown, the middle one selected. Dragging moves the selection by whole rows (wrapping round when
// cyclic); 200 ms after the finger lifts the listener hears the selected index, as the library does. Setting
// currentItem in code tells no listener.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {
    private static final int VISIBLE_ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private boolean cyclic = true;
    private int selected;
    private float lastY;
    private float offset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        rowHeight = paint.getTextSize() * 2.2f;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public int getCurrentItem() {
        if (adapter == null) {
            return 0;
        }
        return Math.max(0, Math.min(selected, adapter.getItemsCount() - 1));
    }

    public void setCurrentItem(int currentItem) {
        selected = currentItem;
        offset = 0;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        float centre = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centre - rowHeight / 2, getWidth(), centre - rowHeight / 2, paint);
        canvas.drawLine(0, centre + rowHeight / 2, getWidth(), centre + rowHeight / 2, paint);
        for (int row = -VISIBLE_ROWS / 2 - 1; row <= VISIBLE_ROWS / 2 + 1 && count > 0; row++) {
            int index = getCurrentItem() + row;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centre + row * rowHeight + offset;
            paint.setColor(row == 0 && offset == 0 ? Color.DKGRAY : Color.GRAY);
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f, y + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * This stub jumps at once to the row nearest the drag offset, with no fling and no animation;
     * the library's wheel keeps scrolling with the fling's speed and then eases into the nearest
     * row.
     */
    private void settle() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        int index = getCurrentItem() - Math.round(offset / rowHeight);
        offset = 0;
        if (count == 0) {
            return;
        }
        selected = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        invalidate();
        final int chosen = selected;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onItemSelected(chosen);
                }
            }
        }, 200);
    }
}
