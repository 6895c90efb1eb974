// Stand-in for youth Banner's ImageLoaderInterface (com.youth.banner.loader, banner 1.4): makes and fills the view
// of each banner image.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public interface ImageLoaderInterface<T extends View> {
    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
