/*
 * Gson model of the activity page answer: the page's title texts and rules, then its sessions,
 * each with the coupons offered in it. Sessions and coupons are Serializable, so they can be put
 * into an Intent or Bundle. Only their status fields have setters, letting a caller update a
 * session's state or a coupon's taken flag in place without loading the page again.
 */
package com.torbevo.bl.beans;

import java.io.Serializable;
import java.util.List;

/** The activity page (user/activityUser/getUserActivityForHome): its sessions and their coupons. */
public class ActivityForHome extends BaseBean {
    /**
     * Gson leaves this null when the answer has no data field.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String titleName;
        private String twoName;
        private String guize;
        /**
         * The sessions in the order the server sends them; null when the field is absent.
         */
        private List<AqzListBean> aqzList;

        public String getTitleName() {
            return titleName;
        }

        public String getTwoName() {
            return twoName;
        }

        public String getGuize() {
            return guize;
        }

        public List<AqzListBean> getAqzList() {
            return aqzList;
        }

        /** One session: "HH:mm-HH:mm", and isNextStart 2 not started, 1 running, 0 ended. */
        public static class AqzListBean implements Serializable {
            private int id;
            private String timeStr;
            private String timesName;
            /**
             * The state codes are given on the class; 0 is also the value Gson leaves when the
             * field is missing, and it reads as ended.
             */
            private int isNextStart;
            private List<CouponsListBean> couponsList;

            public int getId() {
                return id;
            }

            public String getTimeStr() {
                return timeStr;
            }

            public String getTimesName() {
                return timesName;
            }

            public int getIsNextStart() {
                return isNextStart;
            }

            public void setIsNextStart(int isNextStart) {
                this.isNextStart = isNextStart;
            }

            public List<CouponsListBean> getCouponsList() {
                return couponsList;
            }

            /** A coupon of the session: category 10 is for any shop; isStatus 1 taken. */
            public static class CouponsListBean implements Serializable {
                private int id;
                /**
                 * A boxed Double, so an absent price stays null rather than 0.0; unboxing it
                 * without a check throws NullPointerException.
                 */
                private Double couponPrice;
                private int category;
                private int sum;
                private int num;
                /**
                 * Only 1 is described as taken, and a missing field reads as 0.
                 */
                private int isStatus;

                public int getId() {
                    return id;
                }

                public Double getCouponPrice() {
                    return couponPrice;
                }

                public int getCategory() {
                    return category;
                }

                public int getSum() {
                    return sum;
                }

                public int getNum() {
                    return num;
                }

                public int getIsStatus() {
                    return isStatus;
                }

                public void setIsStatus(int isStatus) {
                    this.isStatus = isStatus;
                }

                @Override
                public String toString() {
                    // Lists every field for logging; the price prints as null when it is absent.
                    return "CouponsListBean{id=" + id + ", couponPrice=" + couponPrice + ", category=" + category
                            + ", sum=" + sum + ", num=" + num + ", isStatus=" + isStatus + '}';
                }
            }
        }
    }
}
