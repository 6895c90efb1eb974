/*
 * Builds a popup from find_send_popup_window that is 40 pixels narrower than the screen and fills
 * the height, closes on outside touch, takes focus and animates with take_photo_anim. On dismissal
 * it sets the activity's background alpha back to 1.0 through OtherTool.
 */
package com.torbevo.bl.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torbevo.bl.R;
import com.torbevo.bl.utils.OtherTool;

import me.jessyan.autosize.utils.ScreenUtils;

public class FindSendPopupWindow extends PopupWindow {


    public FindSendPopupWindow(Activity mContext) {
        init(mContext);
    }

    private void init(Activity mContext) {
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.find_send_popup_window, null, false);
        setContentView(inflate);
        int[] screenSize = ScreenUtils.getScreenSize(mContext);
        setWidth(screenSize[0] - 40);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A non-null background drawable is what lets outside touches dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);

        setAnimationStyle(R.style.take_photo_anim);
        setOnDismissListener(() -> OtherTool.setBackgroundAlpha(1.0f,mContext));

    }


}
