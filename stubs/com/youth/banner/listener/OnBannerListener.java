// Stand-in for youth Banner's OnBannerListener (com.youth.banner.listener, banner 1.4).
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
