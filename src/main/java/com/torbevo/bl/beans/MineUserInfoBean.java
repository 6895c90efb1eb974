package com.torbevo.bl.beans;

/** user/getById as read by the home page. */
public class MineUserInfoBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        /**
         * 0 when the answer does not include it.
         */
        public int terraceLottery;
    }
}
