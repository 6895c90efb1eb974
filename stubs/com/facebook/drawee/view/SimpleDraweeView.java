// Stand-in for Fresco's SimpleDraweeView (com.facebook.drawee.view, fresco 1.x): an ImageView that loads the image
// of a uri (network, file or resource) through Glide, since Fresco cannot start under Robolectric, and fits it as
// its hierarchy says.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class SimpleDraweeView extends ImageView {
    private GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchy();

    public SimpleDraweeView(Context context) {
        this(context, null);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(hierarchy.getActualImageScaleType().imageViewScaleType);
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(GenericDraweeHierarchy hierarchy) {
        this.hierarchy = hierarchy;
        setScaleType(hierarchy.getActualImageScaleType().imageViewScaleType);
    }

    public void setImageURI(String uriString) {
        setImageURI(uriString == null ? null : Uri.parse(uriString));
    }

    @Override
    public void setImageURI(Uri uri) {
        Glide.with(getContext().getApplicationContext()).load(uri).into(this);
    }
}
