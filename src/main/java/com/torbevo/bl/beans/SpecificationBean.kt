/*
 * Gson model of a goods item's spec groups, each holding its options; both lists start empty, so
 * an answer that omits them reads as no groups or no options.
 */
package com.torbevo.bl.beans

/** A goods item's spec groups (user/merchantGoods/getGoodsSpec). */
class SpecificationBean {
    var data: List<DataBean> = ArrayList()

    class DataBean {
        var name: String? = null
        var goodsSpecList: List<GoodsSpecListBean> = ArrayList()
    }

    class GoodsSpecListBean {
        var parentPos: Int = 0
        var id: String? = null
        var specName: String? = null
        var img: String? = null
        var num: Int = 0
        var specPrice: Double = 0.0
    }
}
