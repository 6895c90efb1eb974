package com.torbevo.bl.beans.discover;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

/** Recommended shops (user/merchantRecommend/getMerchantRecommend, type 1). */
public class DiscoverTjbpBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        public String merchantId;
        public String coverPlan;
    }
}
