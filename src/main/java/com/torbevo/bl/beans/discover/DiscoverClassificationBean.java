/*
 * Gson model of the shop category list; num is kept as text, and isEarly defaults to 0 when
 * absent.
 */
package com.torbevo.bl.beans.discover;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

/** The shop categories (user/userCoupon/getTypeList). */
public class DiscoverClassificationBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        public String num;
        public String merchantName;
        public String icon;
        public String activityIcon;
        public int isEarly;
    }
}
