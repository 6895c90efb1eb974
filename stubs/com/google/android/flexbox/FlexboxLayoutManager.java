// Stand-in for flexbox-layout's FlexboxLayoutManager (com.google.android.flexbox; 1.0 is the support-library line)
// for the support RecyclerView: lays all items out in lines along the main axis (a row, or a column), wrapping to
// a new line when the next item does not fit; with SPACE_BETWEEN each line's spare room goes between its items.
// It does not scroll: the lists it serves are short and sized to their content.
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private final int flexDirection;
    private int justifyContent = JustifyContent.FLEX_START;

    public FlexboxLayoutManager(Context context) {
        this(context, FlexDirection.ROW);
    }

    public FlexboxLayoutManager(Context context, int flexDirection) {
        this.flexDirection = flexDirection;
    }

    public int getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        // Any direction other than COLUMN is laid out as a plain row. The library's ROW_REVERSE
        // and COLUMN_REVERSE values are therefore not reversed here.
        boolean row = flexDirection != FlexDirection.COLUMN;
        int room = row
                ? (getWidthMode() == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : getWidth() - getPaddingLeft() - getPaddingRight())
                : (getHeightMode() == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : getHeight() - getPaddingTop() - getPaddingBottom());
        List<List<View>> lines = new ArrayList<>();
        List<View> line = new ArrayList<>();
        int used = 0;
        // Every item is created and laid out at once, and none is recycled off screen.
        // flexbox-layout's manager fills only the visible area and scrolls.
        for (int i = 0; i < state.getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int size = row ? width(view) : height(view);
            // Lines always wrap here. The library's manager wraps only while its flexWrap is WRAP,
            // which is its default, and this stub has no way to turn wrapping off.
            if (!line.isEmpty() && used + size > room) {
                lines.add(line);
                line = new ArrayList<>();
                used = 0;
            }
            line.add(view);
            used += size;
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        int cross = row ? getPaddingTop() : getPaddingLeft();
        for (List<View> items : lines) {
            int total = 0, thickness = 0;
            for (View v : items) {
                total += row ? width(v) : height(v);
                thickness = Math.max(thickness, row ? height(v) : width(v));
            }
            int gap = justifyContent == JustifyContent.SPACE_BETWEEN && items.size() > 1 && room != Integer.MAX_VALUE
                    ? Math.max(0, room - total) / (items.size() - 1) : 0;
            int main = row ? getPaddingLeft() : getPaddingTop();
            for (View v : items) {
                int w = width(v), h = height(v);
                if (row) {
                    layoutDecoratedWithMargins(v, main, cross, main + w, cross + h);
                    main += w + gap;
                } else {
                    layoutDecoratedWithMargins(v, cross, main, cross + w, main + h);
                    main += h + gap;
                }
            }
            cross += thickness;
        }
    }

    private int width(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin;
    }

    private int height(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin;
    }
}
