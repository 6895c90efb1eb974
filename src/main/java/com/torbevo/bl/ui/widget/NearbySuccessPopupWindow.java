/*
 * Shows a success popup 100 pixels narrower than the screen with a browse button and an optional
 * again button. After dismissing, it reports which button was tapped to an OnMenuClickListener.
 * The byte flag againVisible controls the again button: (byte) 0x80, which is -128, hides it, and
 * any other value shows it. Dismissal resets the activity background alpha to 1.0.
 */
package com.torbevo.bl.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbevo.bl.R;
import com.torbevo.bl.utils.OtherTool;

import me.jessyan.autosize.utils.ScreenUtils;

public class NearbySuccessPopupWindow extends PopupWindow implements View.OnClickListener {

    private TextView tvAgain;
    private OnMenuClickListener mListener;
    /**
     * Starts at (byte) 0x80, so the again button stays hidden until setAgainVisible passes another
     * value.
     */
    private byte againVisible = (byte) 0x80;


    public NearbySuccessPopupWindow(Activity mContext) {
        init(mContext);
    }

    private void init(Activity mContext) {
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.nearby_success_popup_window, null, false);
        setContentView(inflate);
        int[] screenSize = ScreenUtils.getScreenSize(mContext);
        setWidth(screenSize[0] - 100);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setTouchable(true);

        setAnimationStyle(R.style.take_photo_anim);
        tvAgain = (TextView) inflate.findViewById(R.id.tv_again);

        inflate.findViewById(R.id.tv_browse).setOnClickListener(this);
        tvAgain.setOnClickListener(this);

        if (againVisible == (byte) 0x80) {
            tvAgain.setVisibility(View.GONE);
        } else {
            tvAgain.setVisibility(View.VISIBLE);
        }
        setOnDismissListener(() -> OtherTool.setBackgroundAlpha(1.0f,mContext));


    }

    @Override
    public void onClick(View v) {
        // The listener gets (byte) 0x80 for browse and (byte) 0x7F, which is 127, for again, boxed
        // as Byte; with no listener the tap only dismisses.
        switch (v.getId()) {
            case R.id.tv_browse:
                dismiss();
                if (mListener != null) {
                    mListener.click((byte) 0x80);
                }
                break;
            case R.id.tv_again:
                dismiss();
                if (mListener != null) {
                    mListener.click((byte) 0x7F);
                }
                break;
            default:
                break;
        }
    }

    public interface OnMenuClickListener {
        void click(Byte data);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mListener = listener;
    }

    /**
     * Can be called any time after construction to toggle the again button, whether the popup is
     * open or not yet shown.
     */
    public void setAgainVisible(byte data) {
        againVisible = data;
        if (tvAgain == null) return;
        if (againVisible == (byte) 0x80) {
            tvAgain.setVisibility(View.GONE);
        } else {
            tvAgain.setVisibility(View.VISIBLE);
        }
    }

}
