/*
 * Response model whose data field holds a list of address entries, each with a contact name and
 * phone, text addresses, coordinates, a type code and an id.
 */
package com.torbevo.bl.beans.mine;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

public class MineAddressListBean extends BaseBean {

    public List<DataBean> data;

    public static class DataBean {

        public int addressType;
        public String detailedAddress;
        public double latitude;
        public String locationAddress;
        public double longitude;
        public String name;
        public String telephoneNumber;
        public String userAddressId;
    }
}
