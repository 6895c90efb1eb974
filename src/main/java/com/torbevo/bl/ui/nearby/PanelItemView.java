/*
 * A panel tile showing a name and an image, with an overlay that is hidden while the tile has
 * focus. The three-argument constructor inflates view_panel_item into this FrameLayout and looks
 * up the overlay, name and image children. setFocus and setDefault then update those children,
 * skipping any the layout does not provide.
 */
package com.torbevo.bl.ui.nearby;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbevo.bl.R;
import com.torbevo.bl.utils.ImgLoadUtil;

public class PanelItemView extends FrameLayout implements ItemView {
    private Context mContext;
    private View overlay;
    private TextView tvPresentName;
    private ImageView ivPresent;

    public PanelItemView(Context context) {
        this(context, null);
    }

    public PanelItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        inflate(context, R.layout.view_panel_item, this);
        overlay = findViewById(R.id.overlay);
        tvPresentName = findViewById(R.id.tv_presentName);
        ivPresent = findViewById(R.id.iv_present);
    }

    @Override
    public void setFocus(boolean hasFocus) {
        // A focused tile shows its content uncovered; an unfocused one is dimmed by the overlay.
        // INVISIBLE keeps the overlay's space in the layout.
        if (overlay != null)
            overlay.setVisibility(hasFocus ? INVISIBLE : VISIBLE);
    }

    public void setDefault(String name, String imgUrl) {
        if (tvPresentName != null)
            tvPresentName.setText(name);
        // The image is loaded through ImgLoadUtil using the context saved in the constructor.
        if (ivPresent != null)
            ImgLoadUtil.getInstance().display(mContext, ivPresent, imgUrl);
    }
}
