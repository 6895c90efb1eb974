/*
 * Wraps each subclass layout in a vertical LinearLayout built in code, replacing the setLayout
 * that BaseActivity's onCreate calls before setAfterContent and initView. initTitle is read here,
 * so it must already give its answer during onCreate. A non-empty title adds a 48dp white bar with
 * the title text centred in #333333 at 17sp.
 */
package com.torbevo.bl.base;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbevo.bl.R;

/**
 * A screen with a title bar (back button and initTitle()) above its layout; an empty title shows
 * no bar.
 */
public abstract class BaseBackActivity extends BaseActivity {

    @Override
    protected void setLayout(Integer layout) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        String title = initTitle();
        if (!TextUtils.isEmpty(title)) {
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            FrameLayout bar = new FrameLayout(this);
            bar.setBackgroundColor(Color.WHITE);
            ImageView back = new ImageView(this);
            back.setImageResource(R.mipmap.ic_back);
            back.setScaleType(ImageView.ScaleType.CENTER);
            back.setOnClickListener(v -> finish());
            // The back button is a square as tall as the bar, pinned to the start edge, and its
            // click finishes the screen.
            bar.addView(back, new FrameLayout.LayoutParams(height, height, Gravity.CENTER_VERTICAL | Gravity.START));
            TextView tvTitle = new TextView(this);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.parseColor("#333333"));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            bar.addView(tvTitle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        if (layout != null) {
            View content = getLayoutInflater().inflate(layout, root, false);
            // Height 0 with weight 1 gives the content all the height below the bar, or the whole
            // screen when there is no bar.
            root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        setContentView(root);
    }
}
