/*
 * Carries a member's coupons as two lists under data: commonCoupon for general coupons and
 * memberCoupon for free coupons.
 */
package com.torbevo.bl.beans.member;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

public class MemberCouponsBean extends BaseBean {
    public DataBean data;
    
    /**
     * Either list stays null when unset. Both element types share effectiveTime, useScopeCode,
     * freeKilometer and couponMaxNum; only the common coupons add a merchant and a money amount.
     */
    public static class DataBean {
        public List<CommonCouponBean> commonCoupon;//优惠券
        public List<MemberCouponBean> memberCoupon;//免费券

        public static class CommonCouponBean {
            public String effectiveTime;//有效时间
            public int useScopeCode;
            public String merchantName;
            public String merchantId;
            public String freeKilometer;
            public double money;
            public int couponMaxNum;
        }

        public static class MemberCouponBean {
            public String effectiveTime;//有效时间
            public int useScopeCode;//使用类型
            public String freeKilometer;//免费公里数
            public int couponMaxNum;//免费次数
        }
    }
}
