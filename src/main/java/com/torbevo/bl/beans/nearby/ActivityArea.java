/*
 * Response model carrying a single area id inside its data object, with a toString method on both
 * levels for logging.
 */
package com.torbevo.bl.beans.nearby;

import com.torbevo.bl.beans.BaseBean;

public class ActivityArea extends BaseBean{

    private DataBean data;

    /**
     * Delegates to DataBean.toString, so a null data prints as "data=null" and a present one shows
     * its areaId.
     */
    @Override
    public String toString() {
        return "ActivityArea{" +
                "data=" + data +
                '}';
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private String areaId;

        @Override
        public String toString() {
            return "DataBean{" +
                    "areaId='" + areaId + '\'' +
                    '}';
        }

        public String getAreaId() {
            return areaId;
        }

        public void setAreaId(String areaId) {
            this.areaId = areaId;
        }
    }
}
