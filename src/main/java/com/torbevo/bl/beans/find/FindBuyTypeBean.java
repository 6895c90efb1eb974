/*
 * Holds one purchase-type option: display name, numeric id and a checked flag.
 */
package com.torbevo.bl.beans.find;

/*
 * 购买商品的类型
 * */
public class FindBuyTypeBean {
    //显示的文字
    public String name;
    //类型标识
    public int id;

    public boolean check;
}
