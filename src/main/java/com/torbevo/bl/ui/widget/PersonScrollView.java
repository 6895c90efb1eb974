/*
 * Scroll view that intercepts every ACTION_MOVE, so child views never see move events; the
 * non-short-circuit | still lets the parent track each event.
 */
package com.torbevo.bl.ui.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;

public class PersonScrollView extends NestedScrollView {

    public PersonScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
       return super.onInterceptTouchEvent(ev) | ev.getAction()==MotionEvent.ACTION_MOVE;
    }
}
