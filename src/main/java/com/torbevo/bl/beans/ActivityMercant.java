/*
 * Gson model of the goods of a session's shops. Each row carries both its shop's id, name and logo
 * and one goods item's picture, name, sales and prices.
 */
package com.torbevo.bl.beans;

import java.util.List;

/** The goods of a session's shops (user/activityUser/getUserActivityForHomeMerchantId). */
public class ActivityMercant extends BaseBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String merchantId;
        private String name;
        private String merchantLogo;
        private String goodsImg;
        private String goodsName;
        /**
         * Kept as the server's text; using it as a number needs parsing first.
         */
        private String saleNumberOrder;
        private double sendingPrice;
        private double goodsPrice;
        private double originalPrice;
        /**
         * The shop's full-reduction texts; null when absent, unlike the primitive prices, which
         * default to 0.
         */
        private List<String> fullSubMap;

        public String getMerchantId() {
            return merchantId;
        }

        public String getName() {
            return name;
        }

        public String getMerchantLogo() {
            return merchantLogo;
        }

        public String getGoodsImg() {
            return goodsImg;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public String getSaleNumberOrder() {
            return saleNumberOrder;
        }

        public double getSendingPrice() {
            return sendingPrice;
        }

        public double getGoodsPrice() {
            return goodsPrice;
        }

        public double getOriginalPrice() {
            return originalPrice;
        }

        public List<String> getFullSubMap() {
            return fullSubMap;
        }
    }
}
