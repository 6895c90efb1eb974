/*
 * Carries two surcharge settings, up_flor_price_set and up_mountain_price_set, as doubles inside
 * data, with toString output at both levels.
 */
package com.torbevo.bl.beans.find;

import com.torbevo.bl.beans.BaseBean;

public class FindUphillBean extends BaseBean {
    /**
     * msg : 查询成功
     * code : 200
     * data : {"up_flor_price_set":12,"up_mountain_price_set":12}
     */

    public DataBean data;

    @Override
    public String toString() {
        // Concatenation calls DataBean.toString when data is set and prints data=null when it is
        // unset, so this method does not throw on a missing payload.
        return "FindUphillBean{" +
                "data=" + data +
                '}';
    }

    public static class DataBean {
        /**
         * up_flor_price_set : 12
         * up_mountain_price_set : 12
         */

        public double up_mountain_price_set;
        public double up_flor_price_set;

        @Override
        public String toString() {
            return "DataBean{" +
                    "up_mountain_price_set=" + up_mountain_price_set +
                    ", up_flor_price_set=" + up_flor_price_set +
                    '}';
        }
    }
}
