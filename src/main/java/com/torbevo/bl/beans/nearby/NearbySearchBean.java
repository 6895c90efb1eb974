/*
 * Gson model of a shop-name search: each hit has its id, name, address, distance and whether it is
 * online.
 */
package com.torbevo.bl.beans.nearby;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

/** Shops found by name (user/merchantGoods/searchMerchants). */
public class NearbySearchBean extends BaseBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String merchantId;
        private String name;
        private String detailAddress;
        /**
         * The distance is text as the server sends it, with no unit fixed here.
         */
        private String distance;
        private boolean isOnline;

        public String getMerchantId() {
            return merchantId;
        }

        public String getName() {
            return name;
        }

        public String getDetailAddress() {
            return detailAddress;
        }

        public String getDistance() {
            return distance;
        }

        /**
         * A missing isOnline reads as false.
         */
        public boolean getIsOnline() {
            return isOnline;
        }
    }
}
