package com.torbevo.bl.beans;

/** user/tAppSet/cqapi: the request-signing flag. */
public class AtcBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        /**
         * Read directly; 0 when the answer has no such field.
         */
        public int fdl;
    }
}
