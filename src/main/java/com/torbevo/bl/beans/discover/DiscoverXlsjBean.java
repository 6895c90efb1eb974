package com.torbevo.bl.beans.discover;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

/** Best-selling shops (user/merchantRecommend/getMerchantRecommend, type 2). */
public class DiscoverXlsjBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        public String merchantId;
        public String coverPlan;
        public String merchantLogo;
        public String merchantName;
        public double goodsPrice;
        public double originalPrice;
    }
}
