/*
 * Carries a price quote as a BaseBean subclass. Its single data field holds a DataBean of fee
 * figures, and a nested Full record describes a store-wide full-reduction offer. DataBean exposes
 * most figures through getters and setters, but full and fullData are public fields that are read
 * and written directly. No method computes or checks a total; each figure is stored exactly as
 * given. Full declares Serializable and DataBean does not.
 */
package com.torbevo.bl.beans.find;

import android.text.TextUtils;

import com.torbevo.bl.beans.BaseBean;

import java.io.Serializable;

public class FindCalculateThePriceBean extends BaseBean {

    /**
     * Null until setData is called, and getData returns it as is, so callers must check for null
     * before reading any fee.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Every money and distance field is a primitive double, so a figure that is never set reads as
     * 0.0 rather than null.
     */
    public static class DataBean {
        /**
         * runCost : 225
         * goodsAmount : 0
         * discountAmount : 0
         * packingPrice : 3.99
         * paymentPrice : 228.99
         * userCouponId :
         *  "weightCost":0,//超重费用
         *  "kilometreCost":0,//每千米费用
         *  "distance":0,//超出公里数
         *  "totalPrice":0//配送费用
         *  "runBeforeCost":0,//半程费用
         *  "merchantMinCost":0,//商家是否有起步格数的费用
         * "times":1//全场满减次数
         */

        private double weightCost;
        private double kilometreCost;
        private double distance;
        private double totalPrice;
        private double runBeforeCost;
        private double merchantMinCost;
        private double goodsAmount;
        private double packingPrice;
        /**
         * In the sample above, runCost 225 plus packingPrice 3.99 gives paymentPrice 228.99, but
         * this class never derives one value from the others; all three are stored separately.
         */
        private double paymentPrice;
        //全场满减金额
        public String full;
        private int times;//全场满减次数
        private double runCost;//配送费用
        private String userCouponId;
        private double discountAmount;
        /**
         * Like the String field full declared above it, this offer record is public with no
         * accessor. Callers assign and read it directly, and it stays null until something sets
         * it.
         */
        public Full fullData;//全场满减

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }

        public double getRunCost() {
            return runCost;
        }
        public void setRunCost(double runCost) {
            this.runCost = runCost;
        }


        public double getKilometreCost() {
            return kilometreCost;
        }
        public void setKilometreCost(double kilometreCost) {
            this.kilometreCost = kilometreCost;
        }

        public double getDistance() {
            return distance;
        }
        public void setDistance(double distance) {
            this.distance = distance;
        }

        public double getTotalPrice() {
            return totalPrice;
        }
        public void setTotalPrice(double totalPrice) {
            this.totalPrice = totalPrice;
        }

        public double getRunBeforeCost() {
            return runBeforeCost;
        }
        public void setRunBeforeCost(double runBeforeCost) {
            this.runBeforeCost = runBeforeCost;
        }

        public double getMerchantMinCost() {
            return merchantMinCost;
        }
        public void setMerchantMinCost(double merchantMinCost) {
            this.merchantMinCost = merchantMinCost;
        }

        public double getGoodsAmount() {
            return goodsAmount;
        }
        public void setGoodsAmount(double goodsAmount) {
            this.goodsAmount = goodsAmount;
        }

        public double getDiscountAmount() {
            return discountAmount;
        }
        public void setDiscountAmount(double discountAmount) {
            this.discountAmount = discountAmount;
        }

        public double getPackingPrice() {
            return packingPrice;
        }
        public void setPackingPrice(double packingPrice) {
            this.packingPrice = packingPrice;
        }

        public double getPaymentPrice() {
            return paymentPrice;
        }
        public void setPaymentPrice(double paymentPrice) {
            this.paymentPrice = paymentPrice;
        }

        /**
         * TextUtils.isEmpty is true for both null and "", so this getter never returns null: a
         * null id comes back as "", and any other value comes back unchanged.
         */
        public String getUserCouponId() {
            return TextUtils.isEmpty(userCouponId)? "" : userCouponId;
        }
        public void setUserCouponId(String userCouponId) {
            // Stores the value as passed, null included; the empty-string substitution happens
            // only on read.
            this.userCouponId = userCouponId;
        }

        public double getWeightCost() {
            return weightCost;
        }
        public void setWeightCost(double weightCost) {
            this.weightCost = weightCost;
        }
    }


    //全场满减
    public static class Full implements Serializable {
        /**
         * Every field is public with no accessor. The String fields default to null and the
         * numeric ones to 0, and toString prints them as they are.
         */
        public String couponName;
        public String createTime;
        public double moneyOne;
        public double fullMoney;
        public String remark;
        public String startTime;
        public String merchantLogo;
        public String id;
        public int time;//可用次数
        public String fullReturn;
        public String name;
        public String endTime;
        public int type;
        public int status;

        @Override
        public String toString() {
            // Builds a one-line dump of all fields in declaration order. String concatenation
            // turns null into the text null, so an unset name prints as couponName='null'.
            return "Full{" +
                    "couponName='" + couponName + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", moneyOne=" + moneyOne +
                    ", fullMoney=" + fullMoney +
                    ", remark='" + remark + '\'' +
                    ", startTime='" + startTime + '\'' +
                    ", merchantLogo='" + merchantLogo + '\'' +
                    ", id='" + id + '\'' +
                    ", time=" + time +
                    ", fullReturn='" + fullReturn + '\'' +
                    ", name='" + name + '\'' +
                    ", endTime='" + endTime + '\'' +
                    ", type=" + type +
                    ", status=" + status +
                    '}';
        }
    }
}
