/*
 * Carries a list of recommended errand-runner profiles, each a DataBean of public fields that are
 * read directly.
 */
package com.torbevo.bl.beans.find;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

public class FindRecommendBean extends BaseBean {

    public List<DataBean> data;

    public static class DataBean {

        public String name;
        public String endServeTime; //截止服务时间
        public int ranking;//评分
        public int workTime;//服务时长
        public int age;//年龄
        public String contactNumber;//联系方式
        public String headPic;//头像
        /**
         * A float kept apart from the int ranking field; nothing in this class relates the two.
         */
        public float score;
        public int gender;//性别(男|女)
        public String roun;//学历(大专,本科,硕士)
        public String startServeTime;//开始服务时间
        public String id;//跑腿id

    }
}
