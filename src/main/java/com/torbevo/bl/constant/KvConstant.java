/*
 * Key names for stored key-value pairs, grouped into six sets of six keys; each value is the same
 * text as its constant's name. Every set has name, detailed, telephone, location, latitude and
 * longitude keys, the same six pieces that MineAddressListBean.DataBean holds for an address.
 */
package com.torbevo.bl.constant;

/**
 * 键值对的键名
 */
public class KvConstant {

    /**
     * Start-point keys for the bws group. The end-point set below uses the same suffixes, so code
     * that saves one end can follow the same pattern for the other.
     */
    public static final String bws_start_address_name = "bws_start_address_name";
    public static final String bws_start_address_detailed = "bws_start_address_detailed";
    public static final String bws_start_address_telephone = "bws_start_address_telephone";
    public static final String bws_start_address_location = "bws_start_address_location";
    public static final String bws_start_latitude = "bws_start_latitude";
    public static final String bws_start_longitude = "bws_start_longitude";

    public static final String bws_end_address_name = "bws_end_address_name";
    public static final String bws_end_address_detailed = "bws_end_address_detailed";
    public static final String bws_end_address_telephone = "bws_end_address_telephone";
    public static final String bws_end_address_location = "bws_end_address_location";
    public static final String bws_end_latitude = "bws_end_latitude";
    public static final String bws_end_longitude = "bws_end_longitude";

    /**
     * The sj and zbs sets have no start or end part and each holds a single address.
     */
    public static final String sj_address_name = "sj_address_name";
    public static final String sj_address_detailed = "sj_address_detailed";
    public static final String sj_address_telephone = "sj_address_telephone";
    public static final String sj_address_location = "sj_address_location";
    public static final String sj_latitude = "sj_latitude";
    public static final String sj_longitude = "sj_longitude";

    public static final String zbs_address_name = "zbs_address_name";
    public static final String zbs_address_detailed = "zbs_address_detailed";
    public static final String zbs_address_telephone = "zbs_address_telephone";
    public static final String zbs_address_location = "zbs_address_location";
    public static final String zbs_latitude = "zbs_latitude";
    public static final String zbs_longitude = "zbs_longitude";

    //baowq-start
    public static final String bwq_start_address_name = "bwq_start_address_name";
    /**
     * The bwq set repeats the start and end layout of the bws set under a different prefix. The
     * prefixes must stay distinct so the two sets' stored values do not overwrite each other.
     */
    public static final String bwq_start_address_detailed = "bwq_start_address_detailed";
    public static final String bwq_start_address_telephone = "bwq_start_address_telephone";
    public static final String bwq_start_address_location = "bwq_start_address_location";
    public static final String bwq_start_latitude = "bwq_start_latitude";
    public static final String bwq_start_longitude = "bwq_start_longitude";

    //baowq-end
    public static final String bwq_end_address_name = "bwq_end_address_name";
    public static final String bwq_end_address_detailed = "bwq_end_address_detailed";
    public static final String bwq_end_address_telephone = "bwq_end_address_telephone";
    public static final String bwq_end_address_location = "bwq_end_address_location";
    public static final String bwq_end_latitude = "bwq_end_latitude";
    public static final String bwq_end_longitude = "bwq_end_longitude";

    /**
     * The private constructor keeps the class from being instantiated, since it only supplies
     * constants.
     */
    private KvConstant() {
    }
}
