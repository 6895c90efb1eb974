package com.torbevo.bl.beans;

import java.util.List;

/** The prizes of the lottery panel (user/userActivity/getPrizeList). */
public class LotteryListBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        /**
         * 0 when absent; the price is text, not a number.
         */
        public int level;
        public String discountsPrice;
        public String discountUrl;
    }
}
