/*
 * Response model for one item's detail: name, image, introduction, id, original and current price,
 * and a quota count.
 */
package com.torbevo.bl.beans.nearby;

import com.torbevo.bl.beans.BaseBean;

public class NearbyCommodityDetailBean extends BaseBean{

    public DataBean data;

    public static class DataBean {

        public String goodsImg;
        public String goodsIntroduce;
        public String goodsName;
        public String merchantGoodsId;
        public double originalPrice = 0.0;
        public double goodsPrice = 0.0;
        public int quota;
    }
}
