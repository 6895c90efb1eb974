/*
 * Response model holding one location record. Its nested DataBean stores raw numbers but returns
 * distance and min as formatted strings, while the other fields pass through unchanged.
 */
package com.torbevo.bl.beans.mine;

import com.torbevo.bl.beans.BaseBean;

public class MineHelperLocationBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private double distance;
        private String isHaveGoods;
        private double latitude;
        private double longitude;
        private double min;
        private String outTime;
        private int type;

        /**
         * Formats min with two decimals, so 3.456 becomes "3.46"; String.format uses the default
         * locale, so the decimal separator can differ by device.
         */
        public String getMin() {
            return String.format("%.2f", min);
        }

        public void setMin(double min) {
            this.min = min;
        }

        /**
         * Distance is in metres. Values above 1000 are divided by 1000 and shown in kilometres, so
         * 1500 gives "1.50" with the kilometre suffix, while exactly 1000 stays "1000.00" with the
         * metre suffix.
         */
        public String getDistance() {  //(米)
            String s = "";
            if ( distance> 1000){
                s =  String.format("%.2f公里", distance/1000);
            }else {
                s =  String.format("%.2f米", distance);
            }
            return s;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public String getIsHaveGoods() {
            return isHaveGoods;
        }

        public void setIsHaveGoods(String isHaveGoods) {
            this.isHaveGoods = isHaveGoods;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getOutTime() {
            return outTime;
        }

        public void setOutTime(String outTime) {
            this.outTime = outTime;
        }
    }
}
