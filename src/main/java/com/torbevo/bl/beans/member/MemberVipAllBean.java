package com.torbevo.bl.beans.member;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

/**
 * Carries VIP purchase data: a list of equity texts and a list of VIP plans, each with prices, an
 * equity text and a renewal flag.
 */
public class MemberVipAllBean extends BaseBean {

    public DataBean data;

    public static class DataBean {
        public List<EquityListBean> equityList;
        public List<VipListBean> vipList;

        public static class EquityListBean {
            public String equity;//会员所有权限
        }

        public static class VipListBean {
            public String vipName;//vip名称
            public float originalPrice;//原价
            public float discountPrice;//优惠价格
            public String remark;//添加备注
            public String id;//vipid
            public String equity;
            public int type;
            public int orderType; //续费提示，0：立即购买所选VIP，1：续费当前VIP
            /**
             * Defaults to false. Nothing in this class keeps at most one plan checked at a time.
             */
            public boolean check;
        }
    }

}
