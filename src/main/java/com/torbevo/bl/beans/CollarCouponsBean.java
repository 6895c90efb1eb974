package com.torbevo.bl.beans;

import java.util.List;

/** The coupons a user can take (user/activityUser/userConpons). */
public class CollarCouponsBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        public String id;
        public int type;
        /**
         * Amounts read 0.0 when absent; istrue is text, so compare with "0" as a string.
         */
        public double moneyOne;
        public double fullMoney;
        public String startTime;
        public String endTime;
        public String remark;
        /** "0" not taken yet */
        public String istrue;
    }
}
