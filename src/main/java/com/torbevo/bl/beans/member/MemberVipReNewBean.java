/*
 * Carries a list of VIP renewal options, each with an original price, a discounted price and a
 * name.
 */
package com.torbevo.bl.beans.member;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

public class MemberVipReNewBean extends BaseBean {

    public List<DataBean> data;

    public static class DataBean {
        public float originalPrice;//原价
        public float discountPrice;//优惠价格
        public String vipName;//vip名
    }
}
