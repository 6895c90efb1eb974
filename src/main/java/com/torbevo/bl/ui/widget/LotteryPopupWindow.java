/*
 * Shows a full-screen prize wheel in a popup and runs one draw per opening. setNewData fills the
 * wheel with eight sectors of descriptions and icons. A tap on the wheel's start button reaches
 * rotateBefore, which calls the listener's start once while canClick is set. The caller then
 * passes the winning sector to setEndPosAndStart. When the spin ends, the landed sector's
 * description is toasted, clicking is re-enabled and the popup closes.
 */
package com.torbevo.bl.ui.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.torbevo.bl.R;
import com.torbevo.bl.utils.OtherTool;
import com.cretin.www.wheelsruflibrary.listener.RotateListener;
import com.cretin.www.wheelsruflibrary.view.WheelSurfView;

import java.util.ArrayList;
import java.util.List;

public class LotteryPopupWindow extends PopupWindow {

    private WheelSurfView wsvLottery;
    String[] des;
    /**
     * Eight alternating colours, one per sector, matching the sector count of eight given in
     * setNewData.
     */
    Integer[] colors = new Integer[]{Color.parseColor("#FFB537"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#FFB537"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#FFB537"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#FFB537"),
            Color.parseColor("#FFFFFF")};
    List<Bitmap> mListBitmap = new ArrayList<>();
    private OnLotteryListener mListener;
    /**
     * Cleared when a spin is requested and set again only in rotateEnd, so repeated taps during a
     * spin do not call start twice.
     */
    private boolean canClick = true;

    public LotteryPopupWindow(Activity context) {
        init(context);
    }


    private void init(Activity context) {
        View view = LayoutInflater.from(context).inflate(R.layout.lottery_popup_window, null, false);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);

        setAnimationStyle(R.style.take_photo_anim);
        setOnDismissListener(() -> OtherTool.setBackgroundAlpha(1.0f, context));


        wsvLottery = view.findViewById(R.id.wsv_lottery);

        wsvLottery.setRotateListener(new RotateListener() {
            @Override
            public void rotating(ValueAnimator valueAnimator) {

            }

            @Override
            public void rotateEnd(int position, String des) {
                canClick = true;
                Toast.makeText(context, des, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            public void rotateBefore(ImageView imgGo) {
                if (mListener != null && canClick) {
                    mListener.start();
                    canClick = false;
                }
            }
        });

        view.findViewById(R.id.iv_close).setOnClickListener(v-> dismiss());


    }

    /**
     * The field ends up holding the list returned by WheelSurfView.rotateBitmaps, and that list,
     * with des and the colours, configures the wheel.
     */
    public void setNewData(String[] des, List<Bitmap> mListBitmap) {
        this.des = des;
        this.mListBitmap = mListBitmap;
        this.mListBitmap = WheelSurfView.rotateBitmaps(this.mListBitmap);
        WheelSurfView.Builder  builder= new WheelSurfView.Builder().setmColors(colors).setmDeses(des).setmIcons(this.mListBitmap).setmType(
                1).setmTypeNum(8).setmHuanImgRes(R.mipmap.ic_yuanhuan).build();
        wsvLottery.setConfig(builder);
    }
    /**
     * Spins the wheel to the given sector; rotateEnd fires when it stops.
     */
    public void setEndPosAndStart(int position) {
        wsvLottery.startRotate(position);
    }


    public interface OnLotteryListener {
        void start();
    }

    public void setOnLotteryListener(OnLotteryListener listener) {
        mListener = listener;
    }
}
