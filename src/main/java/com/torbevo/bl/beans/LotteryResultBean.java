package com.torbevo.bl.beans;

/** A draw's prize (user/userActivity/luckyDraw). */
public class LotteryResultBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        /**
         * level and isKind read 0 when absent, so 0 is not a physical prize.
         */
        public int level;
        /** 1: a physical prize, sent to an address */
        public int isKind;
        public String discountUrl;
        /** the coupon id */
        public String insertCoupon;
        public String discountsPrice;
        public String discountsName;
    }
}
