/*
 * Holds one coupon row for display; typeStr turns its numeric code into a text label.
 */
package com.torbevo.bl.beans.member;

public class MemberCouponItemBean {
    public String money;
    public int code;//0找帮手,1帮我取,2帮我送,3帮我买,4到店使用,6~9免费券,10新用户优惠券,11配送券,12跑腿券,13指定商家券
    public String date;
    public String merchantId;
    public String merchantName;
    public String freeKilometer;
    public String lowestPrice;
    public int count;

    /**
     * Maps code to a label through a switch. Codes 6 to 9 fall through to one shared free-coupon
     * label; for example, code 7 reaches the case 9 assignment. Code 5, negative codes and codes
     * above 13 match no case, so the method returns "".
     */
    public String typeStr(){
        String str = "";
        switch (code){
            case 0:str = "找帮手";break;
            case 1:str = "帮我取";break;
            case 2:str = "帮我送";break;
            case 3:str = "帮我买";break;
            case 4:str = "到店使用";break;
            case 6:
            case 7:
            case 8:
            case 9:str = "免费券";break;
            case 10:str="新用户优惠券";break;
            case 11:str = "配送券";break;
            case 12:str = "跑腿券";break;
            case 13:str = "指定商家券";break;
        }
        return str;
    }
}
