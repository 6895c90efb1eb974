package com.torbevo.bl.beans;

/** The answer to taking an activity coupon; only its message is shown. */
public class GetCoupon extends BaseBean {
}
