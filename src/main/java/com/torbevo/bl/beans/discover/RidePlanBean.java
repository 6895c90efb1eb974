package com.torbevo.bl.beans.discover;

import java.util.List;

/** The route service's bicycling answer: {errcode, errdetail, data: {paths: [{distance, duration}]}}. */
public class RidePlanBean {
    /**
     * Not a BaseBean: the outcome is in errcode, and BaseBean's code and isSuccess do not apply.
     */
    public int errcode;
    public String errdetail;
    public DataBean data;

    public static class DataBean {
        public List<PathsBean> paths;
    }

    public static class PathsBean {
        /** metres */
        public int distance;
        /** seconds */
        public int duration;
    }
}
