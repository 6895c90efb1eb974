/*
 * Response model for item comments: a total count kept as a String, plus a list of user records.
 * Each record has author details, text, an images string, a score, a VIP flag and a nested list of
 * merchant records that hold only text.
 */
package com.torbevo.bl.beans.nearby;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

public class NearbyCommodityCommentBean extends BaseBean {

    public DataBean data;

    public static class DataBean {

        public String sum;
        public List<UserRecordListBean> userRecordList;

        public static class UserRecordListBean {

            public String alias;
            public String comtent;
            public String createTime;
            public String headPic;
            public String id;
            public String images;
            public int isVIP;
            public List<MerchantRecordBean> merchantRecord;
            public int score;

            public static class MerchantRecordBean {

                public String comtent;
            }
        }
    }
}
