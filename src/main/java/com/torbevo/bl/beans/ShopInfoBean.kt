/*
 * Response bean carrying one Shop, which outside code can read but not assign.
 */
package com.torbevo.bl.beans

class ShopInfoBean: BaseBean() {

    var data: Shop? = null
        private set
}
