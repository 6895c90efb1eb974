// Stand-in for the lottery wheel WheelSurfView (com.cretin.www.wheelsruflibrary.view): a disc of typeNum sectors in
// the given colours with their texts and icons, and a go button in the middle. A tap on go asks the listener
// (rotateBefore); startRotate(position) spins the disc for 3 s until sector position (0-based) is under the top,
// then tells the listener which one and its text.
package com.cretin.www.wheelsruflibrary.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cretin.www.wheelsruflibrary.listener.RotateListener;

import java.util.ArrayList;
import java.util.List;

public class WheelSurfView extends FrameLayout {
    public static class Builder {
        private Integer[] mColors = new Integer[0];
        private String[] mDeses = new String[0];
        private List<Bitmap> mIcons = new ArrayList<>();
        private int mType = 1;
        private int mTypeNum = 6;
        private int mHuanImgRes;

        public Builder setmColors(Integer[] colors) {
            mColors = colors;
            return this;
        }

        public Builder setmDeses(String[] deses) {
            mDeses = deses;
            return this;
        }

        public Builder setmIcons(List<Bitmap> icons) {
            mIcons = icons;
            return this;
        }

        public Builder setmType(int type) {
            mType = type;
            return this;
        }

        public Builder setmTypeNum(int typeNum) {
            mTypeNum = typeNum;
            return this;
        }

        public Builder setmHuanImgRes(int huanImgRes) {
            mHuanImgRes = huanImgRes;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    /** Turns icon i by i sectors' angle, so that drawn upright round the disc they face outwards. */
    public static List<Bitmap> rotateBitmaps(List<Bitmap> source) {
        List<Bitmap> rotated = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            Bitmap b = source.get(i);
            Matrix matrix = new Matrix();
            matrix.postRotate(i * 360f / source.size());
            rotated.add(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true));
        }
        return rotated;
    }

    private final Pan pan;
    private final ImageView goImg;
    private RotateListener rotateListener;
    private Builder config = new Builder();

    public WheelSurfView(Context context) {
        this(context, null);
    }

    public WheelSurfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pan = new Pan(context);
        addView(pan, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        goImg = new ImageView(context);
        GradientDrawable go = new GradientDrawable();
        go.setShape(GradientDrawable.OVAL);
        go.setColor(Color.RED);
        goImg.setImageDrawable(go);
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        addView(goImg, new LayoutParams(size, size, Gravity.CENTER));
        goImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rotateListener != null) {
                    rotateListener.rotateBefore(goImg);
                }
            }
        });
    }

    public void setRotateListener(RotateListener listener) {
        rotateListener = listener;
    }

    public void setConfig(Builder builder) {
        config = builder;
        if (builder.mHuanImgRes != 0) {
            setBackgroundResource(builder.mHuanImgRes);
        }
        pan.invalidate();
    }

    public void startRotate(final int position) {
        float sector = 360f / config.mTypeNum;
        float from = pan.getRotation() % 360;
        float to = 360 * 5 - (position + 0.5f) * sector;
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(3000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pan.setRotation((Float) animation.getAnimatedValue());
                if (rotateListener != null) {
                    rotateListener.rotating(animation);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rotateListener != null) {
                    rotateListener.rotateEnd(position,
                            position >= 0 && position < config.mDeses.length ? config.mDeses[position] : "");
                }
            }
        });
        animator.start();
    }

    private class Pan extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pan(Context context) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int n = config.mTypeNum;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(cx, cy) * 0.9f;
            float sector = 360f / n;
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            paint.setTextSize(r / 8);
            for (int i = 0; i < n; i++) {
                paint.setColor(config.mColors.length > 0 ? config.mColors[i % config.mColors.length] : Color.LTGRAY);
                canvas.drawArc(oval, -90 + i * sector, sector, true, paint);
                double middle = Math.toRadians(-90 + (i + 0.5) * sector);
                if (i < config.mIcons.size()) {
                    Bitmap icon = config.mIcons.get(i);
                    float x = cx + (float) Math.cos(middle) * r * 0.5f, y = cy + (float) Math.sin(middle) * r * 0.5f;
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
                }
                if (i < config.mDeses.length) {
                    canvas.save();
                    canvas.rotate((i + 0.5f) * sector, cx, cy);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(config.mDeses[i], cx, cy - r * 0.8f, paint);
                    canvas.restore();
                }
            }
        }
    }
}
