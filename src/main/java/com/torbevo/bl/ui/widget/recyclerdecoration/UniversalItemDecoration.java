/*
 * Subclasses map an adapter position to a Decoration. getItemOffsets turns it into the space
 * reserved around the view. onDraw repaints that space for each visible child whose Decoration is
 * a ColorDecoration, using the same position lookup.
 */
package com.torbevo.bl.ui.widget.recyclerdecoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing around each item, chosen per position; a ColorDecoration also paints the space.
 */
public abstract class UniversalItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    /**
     * Returning null reserves no space and paints nothing.
     */
    public abstract Decoration getItemOffsets(int position);

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A view that is being removed can report NO_POSITION (-1), and the subclass receives that
        // value as it is.
        Decoration d = getItemOffsets(parent.getChildAdapterPosition(view));
        // With null, outRect is left as passed in.
        if (d != null) outRect.set(d.left, d.top, d.right, d.bottom);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Decoration d = getItemOffsets(parent.getChildAdapterPosition(child));
            // A plain Decoration only reserves space; it paints nothing.
            if (!(d instanceof ColorDecoration)) continue;
            paint.setColor(((ColorDecoration) d).decorationColor);
            int l = child.getLeft(), t = child.getTop(), r = child.getRight(), b = child.getBottom();
            // The top and bottom bands span the full width, corners included, while the side bands
            // cover only the item's height, so no area is painted twice. For l=100, t=50, r=300
            // and 10 on every side, the top band is x 90–310, y 40–50.
            c.drawRect(l - d.left, t - d.top, r + d.right, t, paint);
            c.drawRect(l - d.left, b, r + d.right, b + d.bottom, paint);
            c.drawRect(l - d.left, t, l, b, paint);
            c.drawRect(r, t, r + d.right, b, paint);
        }
    }

    public static class Decoration {
        public int left, top, right, bottom;
    }

    public static class ColorDecoration extends Decoration {
        public int decorationColor;
    }
}
