/*
 * Carries the second form of the price quote: the same fee figures as
 * FindCalculateThePriceBean.DataBean, plus member discount and new-user reduction fields. The
 * full-reduction amount is kept as text. Every DataBean field is private and reached through a
 * getter and setter. getFullSub and getUserCouponId are the only getters that do more than return
 * their field. There is no Full record or fullData field here, so the reduction arrives only
 * through the fullSub string.
 */
package com.torbevo.bl.beans.find;

import android.text.TextUtils;

import com.torbevo.bl.beans.BaseBean;

public class FindCalculateThePriceBean2 extends BaseBean {

    /**
     * Null until setData is called, and getData does not guard against that.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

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
         * "fullSub":2//全场满减
         */

        private double weightCost;
        private double kilometreCost;
        private double distance;
        private double totalPrice;
        private double runBeforeCost;
        private double merchantMinCost;
        private double goodsAmount;
        private double packingPrice;
        private double paymentPrice;
        /**
         * Holds the raw text passed to setFullSub. getFullSub parses it again on every call, so
         * the parse and its error handling repeat on each read.
         */
        private String fullSub;//满减
        private int times;//全场满减次数
        private double runCost;//配送费用
        private String userCouponId;
        private double discountAmount;
        private double discountPrice;//会员折扣
        /**
         * Kept as a float while the other money fields are doubles; in a sum with them it is
         * widened to double.
         */
        private float newUserSub;//新用户下单减
        private int newUserSubTimes;//是否要新用户下单减的状态值

        public int getNewUserSubTimes() {
            return newUserSubTimes;
        }

        public void setNewUserSubTimes(int newUserSubTimes) {
            this.newUserSubTimes = newUserSubTimes;
        }

        public float getNewUserSub() {
            return newUserSub;
        }

        public void setNewUserSub(float newUserSub) {
            this.newUserSub = newUserSub;
        }

        public double getDiscountPrice() {
            return discountPrice;
        }

        public void setDiscountPrice(double discountPrice) {
            this.discountPrice = discountPrice;
        }

        /**
         * Parses fullSub into a double and returns 0 in every failing case. Null or "" skip the
         * parse and give 0. Text such as "abc" throws NumberFormatException, which is printed and
         * swallowed, so the result is 0 again. "2" gives 2.0. Double.parseDouble trims surrounding
         * whitespace, so " 2 " also gives 2.0, while a string of only spaces passes the empty
         * check, trims to nothing and lands in the catch.
         */
        public double getFullSub() {
            double num = 0;
            try{
                if (fullSub != null && !fullSub.equals(""))num = Double.parseDouble(fullSub);
            }catch (NumberFormatException e){
                e.printStackTrace();
                num = 0;
            }
            return num ;
        }

        /**
         * Accepts any text without checking it; a malformed value shows up only later, as 0 from
         * getFullSub.
         */
        public void setFullSub(String fullSub) {
            this.fullSub = fullSub;
        }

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
         * Returns "" for a null or empty id because TextUtils.isEmpty treats both as empty; any
         * other value passes through unchanged.
         */
        public String getUserCouponId() {
            return TextUtils.isEmpty(userCouponId)? "" : userCouponId;
        }
        public void setUserCouponId(String userCouponId) {
            this.userCouponId = userCouponId;
        }

        public double getWeightCost() {
            return weightCost;
        }
        public void setWeightCost(double weightCost) {
            this.weightCost = weightCost;
        }
    }

}
