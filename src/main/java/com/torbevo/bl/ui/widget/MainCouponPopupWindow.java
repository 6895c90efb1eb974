/*
 * Shows a coupon prompt popup 100 pixels narrower than the screen and as tall as its content, with
 * a go view and a close view. Both views dismiss the popup, and go also opens
 * CollarCouponsActivity from the activity kept at construction. Dismissal resets the activity
 * background alpha to 1.0 through OtherTool.
 */
package com.torbevo.bl.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torbevo.bl.R;
import com.torbevo.bl.ui.nearby.CollarCouponsActivity;
import com.torbevo.bl.utils.OtherTool;

import me.jessyan.autosize.utils.ScreenUtils;

public class MainCouponPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Kept so that onClick can start the coupon activity after init has returned.
     */
    private Activity mContext;

    public MainCouponPopupWindow(Activity mContext) {
        this.mContext = mContext;
        init(mContext);
    }

    private void init(Activity mContext) {
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.main_coupon_popup_window, null, false);
        setContentView(inflate);
        int[] screenSize = ScreenUtils.getScreenSize(mContext);
        setWidth(screenSize[0] - 100);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setTouchable(true);

        setAnimationStyle(R.style.take_photo_anim);
        inflate.findViewById(R.id.v_go).setOnClickListener(this);
        inflate.findViewById(R.id.v_close).setOnClickListener(this);
        setOnDismissListener(() -> OtherTool.setBackgroundAlpha(1.0f,mContext));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.v_close:
                dismiss();
                break;
            case R.id.v_go:
                // The popup is dismissed first, which also runs the alpha reset, before the new
                // activity starts.
                dismiss();
                Intent intent = new Intent(mContext, CollarCouponsActivity.class);
                mContext.startActivity(intent);
                break;
            default:
                break;
        }
    }
}
