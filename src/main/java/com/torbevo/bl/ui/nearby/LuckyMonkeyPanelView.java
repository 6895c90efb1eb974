package com.torbevo.bl.ui.nearby;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torbevo.bl.beans.LotteryListBean;

/**
 * The 3x3 lottery panel of the order-success screen: 8 PanelItemViews around an empty centre.
 * Prize i of the list sits in the i-th cell in reading order; the focus runs clockwise from the
 * middle-left cell, and tryToStop takes a position on that ring.
 */
public class LuckyMonkeyPanelView extends LinearLayout {
    private static final int STEP_MS = 100;
    private final PanelItemView[] cells = new PanelItemView[8];   // reading order
    private final ItemView[] ring = new ItemView[8];              // clockwise from middle-left
    private int current = 0;
    private int stopIndex = -1;
    private boolean running = false;

    public LuckyMonkeyPanelView(Context context) {
        this(context, null);
    }

    public LuckyMonkeyPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int n = 0;
        for (int r = 0; r < 3; r++) {
            LinearLayout row = new LinearLayout(context);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            for (int c = 0; c < 3; c++) {
                // The centre is a bare View and is not counted, so cells[n] fills 0..7 in reading
                // order, skipping the centre.
                View cell = r == 1 && c == 1 ? new View(context) : (cells[n++] = new PanelItemView(context));
                row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
        // Ring position to cell: middle-left 3, top row 0,1,2, middle-right 4, then the bottom row
        // right to left 7,6,5.
        int[] order = {3, 0, 1, 2, 4, 7, 6, 5};
        for (int i = 0; i < 8; i++) ring[i] = cells[order[i]];
        // The focus starts on ring position 0, matching current = 0.
        ring[0].setFocus(true);
    }

    public void setDefaultData(LotteryListBean bean) {
        if (bean == null || bean.data == null) return;
        // Prizes past the eighth are ignored; with fewer prizes the remaining cells keep what they
        // had.
        for (int i = 0; i < cells.length && i < bean.data.size(); i++) {
            cells[i].setDefault(bean.data.get(i).discountsPrice, bean.data.get(i).discountUrl);
        }
    }

    public boolean isGameRunning() {
        return running;
    }

    public void startGame() {
        if (running) return;
        running = true;
        // A stop left from a previous run is cleared; until tryToStop is called, the focus keeps
        // turning.
        stopIndex = -1;
        postDelayed(step, STEP_MS);
    }

    /** Keeps turning until the focus reaches the given ring position, then stops there. */
    public void tryToStop(int index) {
        // The check comes after each step, so an index equal to the current position stops only
        // after a full lap. An index outside 0..7 never stops the turning.
        stopIndex = index;
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            ring[current].setFocus(false);
            // Wraps after the eighth cell back to middle-left.
            current = (current + 1) % ring.length;
            ring[current].setFocus(true);
            if (current == stopIndex) {
                running = false;
            } else {
                postDelayed(this, STEP_MS);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // The pending step is dropped with the view and the game counts as stopped; the focus
        // keeps its position.
        removeCallbacks(step);
        running = false;
        super.onDetachedFromWindow();
    }
}
