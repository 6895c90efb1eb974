/*
 * Handles the pay dialog result for an order. Type 1 opens the success screen with the shop id,
 * order id, canLottery and full, then finishes the settlement activity after one second. Any other
 * type calls getDetail instead.
 */
package com.torbevo.bl.ui

import com.torbevo.bl.beans.Order
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.startActivity

class DiscoverSettlementActivityPayDialogListener(private val activity: DiscoverSettlementActivity, private val order: Order) :
    (Int, String?) -> Unit {
    override fun invoke(type: Int, orderId: String?) {
        if (type == 1) {
            // shop!! throws if the activity has no shop when payment reports success.
            activity.startActivity<NearbySuccessfullyOrderedActivity>(
                "BUSINESS_ID" to activity.shop!!.id,
                "ORDER_ID" to order.id,
                "CAN_LOTTERY" to activity.canLottery,
                "FULL" to activity.full
            )
            // The timer subscription is handed to activity.addDisposable before it fires.
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { activity.addDisposable(it) }
                .subscribe {
                    activity.finish()
                }
        } else activity.getDetail()
    }
}
