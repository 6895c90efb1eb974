/*
 * Gson model of the best-selling shops list, each row with its cover, logo, name and two prices.
 */
package com.torbevo.bl.beans.discover;

import com.torbevo.bl.beans.BaseBean;

import com.google.gson.annotations.JsonAdapter;

import java.util.List;

/** Best-selling shops (user/merchantRecommend/getMerchantRecommend, type 2). */
public class DiscoverXlsjBean extends BaseBean {
    /**
     * Records unwraps the page object; a bare array is read as the list directly.
     */
    @JsonAdapter(DiscoverTjbpBean.Records.class) // data.records, as for DiscoverTjbpBean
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
