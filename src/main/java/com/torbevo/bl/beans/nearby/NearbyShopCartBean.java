/*
 * Response model for a shopping cart: totals in AllBean, a packing fee, two offer strings and the
 * list of cart lines. Only AllBean is Parcelable, so it alone can be passed through a Bundle or
 * Intent. The other types are plain holders with toString for logging.
 */
package com.torbevo.bl.beans.nearby;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

public class NearbyShopCartBean extends BaseBean {

    public DataBean data;

    public static class DataBean {

        public AllBean all;
        public double packingPrice;
        public String full;
        public String fullSub;
        public List<ShoppingListBean> shoppingList;

        @Override
        public String toString() {
            return "DataBean{" +
                    "all=" + all +
                    ", packingPrice=" + packingPrice +
                    ", full='" + full + '\'' +
                    ", fullSub='" + fullSub + '\'' +
                    ", shoppingList=" + shoppingList +
                    '}';
        }

        /**
         * Totals of the cart: original price, item count and summed price.
         */
        public static class AllBean implements Parcelable {

            public double originalPrice;
            public int sumNum;
            public double sumPrice;


            /**
             * Reads the fields in the exact order writeToParcel writes them (sumPrice, sumNum,
             * originalPrice), which differs from the declaration order. Changing one method
             * without the other would shift every value.
             */
            protected AllBean(Parcel in) {
                sumPrice = in.readDouble();
                sumNum = in.readInt();
                originalPrice = in.readDouble();
            }

            /**
             * Android rebuilds AllBean from a Parcel through this static CREATOR field; without
             * it, unparcelling fails.
             */
            public static final Creator<AllBean> CREATOR = new Creator<AllBean>() {
                @Override
                public AllBean createFromParcel(Parcel in) {
                    return new AllBean(in);
                }

                @Override
                public AllBean[] newArray(int size) {
                    return new AllBean[size];
                }
            };

            @Override
            public int describeContents() {
                // Zero means the parcel holds no file descriptors.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The write order here must match the read order in the Parcel constructor.
                dest.writeDouble(sumPrice);
                dest.writeInt(sumNum);
                dest.writeDouble(originalPrice);
            }
        }

        /**
         * One cart line: ids, name, image, spec, quantity, three prices and a quota.
         */
        public static class ShoppingListBean {

            public String cardId;
            public String goodsId;
            public String goodsImg;
            public String goodsName;
            public double goodsPrice;
            public int num;
            public double originalPrice;
            public double price;
            public int quota;
            public String specId;
            public String specName;

            @Override
            public String toString() {
                return "ShoppingListBean{" +
                        "goodsImg='" + goodsImg + '\'' +
                        ", goodsId='" + goodsId + '\'' +
                        ", originalPrice=" + originalPrice +
                        ", specName='" + specName + '\'' +
                        ", price=" + price +
                        ", goodsPrice=" + goodsPrice +
                        ", num=" + num +
                        ", goodsName='" + goodsName + '\'' +
                        ", quota=" + quota +
                        ", specId='" + specId + '\'' +
                        ", cardId='" + cardId + '\'' +
                        '}';
            }
        }
    }
}
