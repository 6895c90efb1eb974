package com.torbevo.bl.beans;

/** A draw (user/userActivity/luckyDraw): the level won. */
public class LotteryStartBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        /**
         * 0 when the answer has no level.
         */
        public int level;
    }
}
