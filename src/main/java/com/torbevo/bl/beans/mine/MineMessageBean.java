/*
 * Response model for a list of notices, each with a title, content, image, read flag and creation
 * time.
 */
package com.torbevo.bl.beans.mine;

import com.torbevo.bl.beans.BaseBean;

import cn.kt.baselib.utils.StringUtilsKt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MineMessageBean extends BaseBean {

    public List<DataBean> data;

    public static class DataBean {

        public String content;
        public int count;
        public String createTime;
        public String image;
        public int isRead;
        public String tNoticeId;
        public String title;

        /**
         * Converts createTime with StringUtilsKt.parserTime, uses the result as epoch
         * milliseconds, and formats it as "yyyy-MM-dd HH:mm" in the default time zone.
         */
        public String parseTime() {
            long timeInMillis = Calendar.getInstance().getTimeInMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return dateFormat.format(new Date(StringUtilsKt.parserTime(createTime)));
        }
    }
}
