package com.torbevo.bl.shop

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.shop.ShopHarness.waitUntil
import com.torbevo.bl.ui.ShopDetailActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The stand-in server with the app pointed at it (MMKV "config"), the seeded user signed in. */
object ShopHarness {
    /**
     * Set by start; reading it before start throws, and each test's tearDown stops the server held
     * here.
     */
    lateinit var server: StubServer

    /**
     * privacyPolicies is always written true. With login false, a userId already in MMKV stays as
     * it was.
     */
    fun start(login: Boolean = true): StubServer {
        server = com.torbevo.bl.start.Harness.startServer()
        val kv = MMKV.defaultMMKV()
        kv.encode("privacyPolicies", true)
        if (login) kv.encode("userId", StubServer.SEED_USER_ID)
        return server
    }

    /** A call to the stand-in server as the app makes it (form POST under user/). */
    fun post(path: String, form: String) = com.torbevo.bl.start.Harness.post(server, path, form)

    /** Runs the main looper until [done] holds; answers come back on other threads. */
    fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) = com.torbevo.bl.start.Harness.waitUntil(timeoutMs, done)

    /**
     * Only String, Int, Double, Boolean, Parcelable and Serializable values are put in; other
     * values and nulls are dropped. Parcelable is tried before Serializable, so a value that is
     * both goes in as a Parcelable.
     */
    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any?>): T {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls)
        extras.forEach { (k, v) ->
            when (v) {
                is String -> intent.putExtra(k, v); is Int -> intent.putExtra(k, v); is Double -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v); is android.os.Parcelable -> intent.putExtra(k, v)
                is java.io.Serializable -> intent.putExtra(k, v)
            }
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Opens the activity the given one started last, with the same intent. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        // Started intents without a component are passed over, so the wait ends only on one naming
        // an activity class.
        waitUntil { next = shadowOf(from).nextStartedActivity; next?.component != null }
        // The activity is built from the intent it was started with, so it gets the same extras.
        return Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
    }

    /**
     * A hidden view yields nothing, and neither do its children. Texts come depth-first in child
     * order, so the list follows the layout.
     */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

/** What the shop tests share: the server with an empty cart and a saved address, shop 101 open, goods added. */
abstract class ShopTestBase {
    @Before
    fun setUp() {
        ShopHarness.start()
        // The cart is emptied so each test's expected cart lines start from nothing.
        ShopHarness.post("shoppingcar/emptyShoppingCar", "userId=1&merchandId=101")
        // The address is added only when the server returns none, so setup never adds a second
        // one.
        if (!ShopHarness.post("userAddress/getAddress", "userId=1").contains("userAddressId"))
            ShopHarness.post("userAddress/add", "userId=1&name=%E5%BC%A0%E4%B8%89&telephoneNumber=13800000001&locationAddress=%E5%8C%97%E5%9F%8E%E8%B7%AF,%E6%B1%9F%E5%8C%97&detailedAddress=8%E5%8F%B7&latitude=29.58&longitude=106.54")
    }

    @After
    fun tearDown() {
        // Cleared so a paid answer set by one test cannot reach the next.
        com.alipay.sdk.app.PayTask.answerForTest = null
        ShopHarness.server.stop()
    }

    /**
     * The main looper keeps running while waiting, unlike Thread.sleep, so answers that arrive
     * meanwhile are delivered.
     */
    protected fun pause(ms: Long = 1200) { val end = System.currentTimeMillis() + ms; waitUntil { System.currentTimeMillis() > end } }

    protected fun row(rv: RecyclerView, name: String): View {
        // Only attached children can be searched, so each position is scrolled into view and given
        // 50 ms to lay out. Throws when no row shows [name].
        for (i in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(i); pause(50)
            (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { name in ShopHarness.texts(it) }?.let { return it }
        }
        throw AssertionError("no row $name")
    }

    protected fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /**
     * Empty until the cart has loaded. One 小面 gives "小面x1".
     */
    protected fun lines(shop: ShopDetailActivity) = shop.shopCartData?.data?.shoppingList?.map { "${it.goodsName}x${it.num}" } ?: emptyList()

    /** Shop 101 open on its goods tab (起送 15). */
    protected fun shop(): Pair<ShopDetailActivity, RecyclerView> {
        val shop = ShopHarness.open(ShopDetailActivity::class.java, "id" to "101")
        val rv = shop.findViewById<RecyclerView>(R.id.rvGoodsList)
        // Rows appear only after the goods answer has come back.
        waitUntil { rv.childCount > 0 }
        return shop to rv
    }

    protected fun addPlain(shop: ShopDetailActivity, rv: RecyclerView, name: String, expect: List<String>) {
        row(rv, name).findViewById<View>(R.id.iv_add).performClick()
        // Waits until the whole cart equals [expect] in order, not just until the added line
        // shows.
        waitUntil { lines(shop) == expect }
    }

    /** Adds 牛肉面 through the spec picker with its first size preselected ([check] sees the picker first). */
    protected fun addWithSpec(shop: ShopDetailActivity, rv: RecyclerView, check: (View) -> Unit = {}) {
        row(rv, "牛肉面").findViewById<View>(R.id.iv_add).performClick()
        // The spec picker is a PopupWindow, so it is found through the application's latest popup.
        waitUntil { popup()?.isShowing == true }
        check(popup()!!.contentView)
        popup()!!.contentView.findViewById<View>(R.id.tv_sure).performClick()
    }
}
