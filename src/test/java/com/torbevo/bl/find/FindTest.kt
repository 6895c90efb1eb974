package com.torbevo.bl.find

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.torbevo.bl.R
import com.torbevo.bl.beans.Order
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.OrderSuccessActivity
import com.torbevo.bl.ui.find.FindRecommendActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The 找帮手 tab's errand pieces (issue 10) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FindTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Harness.startServer()
        Harness.loginSeedUser(server)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        Harness.waitUntil(ms + 2000) { System.currentTimeMillis() > end }
    }

    @Test
    fun recommendedHelperHiredThenOrderShown() {
        val intent = Intent().setClassName("com.torbevo.bl", FindRecommendActivity::class.java.name)
            .putExtra("BUY_TYPE", "1").putExtra("LAT", "29.57").putExtra("LNG", "106.55")
            .putExtra("REMARK", "帮我排队").putExtra("END_ADDRESS", "解放碑").putExtra("END_ADDRESS_DETAIL", "1号")
            .putExtra("END_CONTACT_PERSON", "张三").putExtra("END_TELEPHONE_NUMBER", "13800000009")
            .putExtra("HELP_TIME", "1").putExtra("ESTIMATED_COST", "20")
        val recommend = Robolectric.buildActivity(FindRecommendActivity::class.java, intent).setup().get()
        val list = recommend.findViewById<RecyclerView>(R.id.rv_recommend)
        Harness.waitUntil(20000) { list.childCount == 2 } // the helpers of type 1
        assertEquals("张帮手", list.getChildAt(0).findViewById<TextView>(R.id.tv_helperName).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.tv_helperOrder).performClick()
        Harness.waitUntil { recommend.supportFragmentManager.findFragmentByTag("gybs") != null }
        (recommend.supportFragmentManager.findFragmentByTag("gybs") as ConfirmDialog).dialogListener!!.onClick(1, null)
        val success = Harness.nextStarted(recommend)
        assertEquals(OrderSuccessActivity::class.java.name, success.component!!.className)
        val order = success.getParcelableExtra<Order>("data")!!
        assertNotEquals("", order.id)
        // the success screen reads the same order: after the countdown its button opens the detail
        val done = Robolectric.buildActivity(OrderSuccessActivity::class.java, success).setup().get()
        val button = done.findViewById<TextView>(R.id.tvOrderDetail)
        Harness.waitUntil(8000) { button.hasOnClickListeners() && button.text.toString() == "查看订单详情" }
        button.performClick()
        val detail = Harness.nextStarted(done)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(order.id, detail.getParcelableExtra<Order>("data")!!.id)
    }

    private fun timeDialog(): Pair<ChooseTimeDialog, MutableList<ArrayList<String>>> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val picked = mutableListOf<ArrayList<String>>()
        val dialog = ChooseTimeDialog().apply { arguments = android.os.Bundle().apply { putInt("type", 0) } }
        dialog.setDialogListener { _, data -> if (data != null) picked.add(data) }
        dialog.show(host.supportFragmentManager, "time")
        Harness.waitUntil { dialog.view != null }
        return dialog to picked
    }

    @Test
    fun timeNowByDefault() {
        val (dialog, picked) = timeDialog()
        dialog.requireView().findViewById<TextView>(R.id.tvSure).performClick()
        assertEquals(listOf("现在", "1"), picked.single())
    }

    @Test
    fun timeSlotChosen() {
        val (dialog, picked) = timeDialog()
        val hour = dialog.requireView().findViewById<WheelView>(R.id.wv_hour)
        hour.currentItem = 1
        val listener = WheelView::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(hour) as OnItemSelectedListener
        listener.onItemSelected(1)
        dialog.requireView().findViewById<TextView>(R.id.tvSure).performClick()
        val slot = picked.single()
        // shown text and the value sent: a day and a 5-minute time at least 30 minutes ahead
        assertTrue(slot[1], Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}").matches(slot[1]))
        val chosen = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(slot[1])!!.time
        assertTrue(chosen >= System.currentTimeMillis() + 29 * 60_000L)
        assertEquals(0, slot[1].substring(15).toInt() % 5)
    }
}
