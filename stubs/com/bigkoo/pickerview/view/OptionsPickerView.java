// Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo.pickerview.view, 4.x): a one-wheel picker laid
// over its decor view, with 取消 and 确定; 确定 tells the listener the chosen index and closes it.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.view.WheelView;

import java.util.List;

/**
 * One wheel only: the second and third indices handed to the listener are always 0, while the
 * library's picker can link up to three wheels.
 */
public class OptionsPickerView<T> {
    private final ViewGroup decorView;
    private final FrameLayout layer;
    private final WheelView wheel;

    public OptionsPickerView(Context context, final OnOptionsSelectListener listener, ViewGroup decorView) {
        this.decorView = decorView != null ? decorView
                : (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        layer = new FrameLayout(context);
        layer.setBackgroundColor(0x60000000);
        layer.setClickable(true);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        final TextView cancel = button(context, "取消");
        final TextView submit = button(context, "确定");
        View gap = new View(context);
        bar.addView(cancel);
        bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(submit);
        wheel = new WheelView(context);
        wheel.setCyclic(false);
        panel.addView(bar);
        panel.addView(wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layer.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptionsSelect(wheel.getCurrentItem(), 0, 0, submit);
                }
                dismiss();
            }
        });
        // A tap on the dimmed backdrop always closes the picker here; the library lets
        // setOutSideCancelable turn that off.
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private static TextView button(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public void setPicker(final List<T> optionsItems) {
        wheel.setAdapter(new WheelAdapter<T>() {
            @Override
            public int getItemsCount() {
                return optionsItems.size();
            }

            @Override
            public T getItem(int index) {
                return optionsItems.get(index);
            }

            @Override
            public int indexOf(T o) {
                return optionsItems.indexOf(o);
            }
        });
        wheel.setCurrentItem(0);
    }

    public void show() {
        if (layer.getParent() == null) {
            decorView.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Removes the layer at once, without the library's slide-out animation or its dismiss
     * listener.
     */
    public void dismiss() {
        decorView.removeView(layer);
    }
}
