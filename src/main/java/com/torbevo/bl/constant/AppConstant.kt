package com.torbevo.bl.constant

/**
 * 常量
 */
object AppConstant {
    /**
     * These values start at 0 and rise by one with no gaps, so they can serve as tab or page
     * indices. Keep them distinct when adding more.
     */
    const val FRAGMENT_ZBS = 0//找帮手
    const val FRAGMENT_BWS = 1//电商
    const val FRAGMENT_BWM = 2//商家
    const val FRAGMENT_BWQ = 3//动态

    //外卖订单
    const val ORDER_TYPE_SHOP = 4

    const val RONG_IM_APP_KEY = "YOUR_RONG_IM_APP_KEY"
}
