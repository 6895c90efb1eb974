/*
 * Shows a bottom-anchored picker with day, hour and minute wheels for choosing a slot today or
 * tomorrow inside the hour window given by the BEGIN_TIME and END_TIME arguments. getDay fills the
 * day labels and their matching yyyy-MM-dd dates, getHours and getMinutes rebuild the shared hours
 * and minutes lists, and getCurrent limits the first day's wheels to the earliest slot at least
 * ten minutes ahead. The item listeners swap wheel adapters only when the selection moves onto or
 * off the first entries. The confirm button reads the selected labels back from the same lists and
 * passes two formatted strings to dialogListener.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.toTime
import com.torbevo.bl.R
import com.torbevo.bl.adapters.ArrayStringWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.util.Calendar

class ChooseTimeBetaDialog : BaseDialogFragment<ArrayList<String>>() {


    /**
     * Set in onDestroyView so wheel callbacks that arrive after the view is gone return before
     * calling requireView, which would throw.
     */
    private var isDestroy = false
    /**
     * Lets the day listener rebuild the hour and minute lists only when the selection crosses
     * between index 0 and any other index, not on every scroll.
     */
    private var oldDaySelectIdx = 0//原始选择日子索引
    /**
     * The hour listener compares this with 0 and 1 to decide whether the minute list must change;
     * getCurrent resets it to 0 together with the hour wheel.
     */
    private var oldHourSelectIdx = 0

    private val days = ArrayList<String>() //天
    /**
     * Parallel to days: the same index holds the yyyy-MM-dd date of that label, used for the
     * second confirmed string.
     */
    private val realDays = ArrayList<String>() //实际天
    /**
     * hours and minutes always hold the items of the adapters currently shown, because each
     * adapter is built from a fresh getHours or getMinutes call; the confirm button indexes them
     * with the wheels' current positions.
     */
    private val hours = ArrayList<String>() //小时
    private val minutes = ArrayList<String>() //分钟

    private val time: Int by lazy { arguments?.getInt("time", 0) ?: 0 }
    private val type by lazy { arguments?.getInt("type", 0) ?: 0 }
    private val beginTime by lazy { arguments?.getString("BEGIN_TIME") }
    private val endTime by lazy { arguments?.getString("END_TIME") }
    /**
     * Only the hour part of BEGIN_TIME and END_TIME bounds the lists, so both arguments must be
     * present and shaped like "HH:mm", or the !! or toInt throws on first use. endHour is
     * exclusive: 09:00 to 18:00 allows hours 09 to 17.
     */
    private val beginHour by lazy { beginTime!!.split(":")[0].toInt() }
    private val beginMinute by lazy { beginTime!!.split(":")[1].toInt() }
    private val endHour by lazy { endTime!!.split(":")[0].toInt() }
    private val endMinute by lazy { endTime!!.split(":")[1].toInt() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width, content height, anchored to the bottom edge; outside taps do not cancel.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_choose_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Non-cyclic wheels stop at the first and last item, so index 0 is always the earliest
        // entry the listeners test for.
        requireView().findViewById<WheelView>(R.id.wv_day).setCyclic(false)
        requireView().findViewById<WheelView>(R.id.wv_hour).setCyclic(false)
        requireView().findViewById<WheelView>(R.id.wv_minute).setCyclic(false)
        // getDay refills days and realDays before the adapter is built, so both lists are ready
        // before any selection.
        requireView().findViewById<WheelView>(R.id.wv_day).apply {
            adapter = ArrayStringWheelAdapter(getDay())
            currentItem = 0
        }
        requireView().findViewById<WheelView>(R.id.wv_hour).apply {
            currentItem = 0
        }
        // getCurrent fills the hour and minute wheels for the first day; it runs before the
        // listeners are attached, so no callback reacts to this setup.
        oldHourSelectIdx = 0
        minutes.clear()
        requireView().findViewById<WheelView>(R.id.wv_minute).apply {
            adapter = ArrayStringWheelAdapter(minutes)
        }
        getCurrent()

        requireView().findViewById<WheelView>(R.id.wv_day).setOnItemSelectedListener(object :
            OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                if (isDestroy)
                    return

                // Moving off index 0 swaps in the full window and all twelve minute slots, but
                // only when coming from index 0; moving back to 0 from elsewhere restores the
                // limited lists through getCurrent.
                if (0 != index) {
                    if (0 == oldDaySelectIdx) {
                        val wv_hour = requireView().findViewById<WheelView>(R.id.wv_hour)
                        val wv_minute = requireView().findViewById<WheelView>(R.id.wv_minute)
                        wv_hour.adapter = ArrayStringWheelAdapter(getHours())
                        wv_minute.adapter = ArrayStringWheelAdapter(getMinutes())
                        wv_hour.currentItem = 0
                        wv_minute.currentItem = 0
                    }
                } else {
                    if (0 != oldDaySelectIdx) {
                        getCurrent()
                    }
                }
                oldDaySelectIdx = index
            }
        })

        requireView().findViewById<WheelView>(R.id.wv_hour).setOnItemSelectedListener(object :
            OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                if (isDestroy)
                    return
                val wv_day = requireView().findViewById<WheelView>(R.id.wv_day)
                val wv_minute = requireView().findViewById<WheelView>(R.id.wv_minute)
                // On today, hour index 0 restores the minute list that starts at the earliest
                // allowed slot.
                if (0 == wv_day.currentItem && 0 == index) {
                    if (0 != oldHourSelectIdx) {
                        getCurrent()
                    }
                } else if (0 == wv_day.currentItem && 1 == index) {
                    if (0 == oldHourSelectIdx) {
                        wv_minute.adapter = ArrayStringWheelAdapter(getMinutes())
                        wv_minute.currentItem = 0
                    }
                } else {
                    if (1 == oldHourSelectIdx || 0 == oldHourSelectIdx) {
                        wv_minute.adapter = ArrayStringWheelAdapter(getMinutes())
                        wv_minute.currentItem = 0
                    }
                }
                oldHourSelectIdx = index
            }
        })


        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.tvSure).setOnClickListener {
            val data = ArrayList<String>()
            val wv_day = requireView().findViewById<WheelView>(R.id.wv_day)
            val wv_hour = requireView().findViewById<WheelView>(R.id.wv_hour)
            val wv_minute = requireView().findViewById<WheelView>(R.id.wv_minute)
            // With a minute list, "14点" plus "50分" becomes "14:50": data[0] reads like "今天 14:50",
            // and data[1] has the real date in place of the label.
            if (0 != minutes.size) {
                data.add(
                    (days[wv_day.currentItem] + " " + hours[wv_hour.currentItem] +
                            minutes[wv_minute.currentItem]
                            ).replace("点", ":")
                        .replace("分", "")
                )
                data.add(
                    (realDays[wv_day.currentItem] + " " + hours[wv_hour.currentItem] +
                            minutes[wv_minute.currentItem]
                            ).replace("点", ":")
                        .replace("分", "")
                )
            } else {
                // Without minutes, data[0] keeps the hour label as shown, and data[1] appends
                // "00", giving "yyyy-MM-dd 14:00".
                data.add(days[wv_day.currentItem] + " " + hours[wv_hour.currentItem])
                data.add(
                    (realDays[wv_day.currentItem] + " " + hours[wv_hour.currentItem] + "00")
                        .replace("点", ":")
                        .replace("分", "")

                )
            }
            // The listener receives the day index and both strings before the dialog closes.
            dialogListener?.onClick(wv_day.currentItem, data)
            dismissAllowingStateLoss()
        }
    }

    /**
     * 当天情况
     */
    private fun getCurrent() {
        // At 14:37, 37 + 10 = 47 rounds up to 50, so hours start at 14 and minutes at 50. At
        // 14:58, 68 rounds to 70, giving start hour 15 and minutes from 10 (70 % 60).
        val instance = Calendar.getInstance()
        val hour = instance[Calendar.HOUR_OF_DAY]
        var minute = instance[Calendar.MINUTE] + 10
        if (0 != minute % 5) {
            minute = 5 * (minute / 5 + 1)
        }
        // Adds the carried hour; % 24 wraps 23:55 (65 minutes, rounded to 65) to hour 0.
        val startHour = (hour + minute / 60) % 24
        // Outside the window the minute list starts at 00 rather than the computed offset.
        val inWindow = if (beginHour > endHour) (startHour < endHour || startHour >= beginHour) else (startHour in beginHour until endHour)
        val startMinute = if (inWindow) minute else 0
        (requireView().findViewById<WheelView>(R.id.wv_hour)).adapter =
            ArrayStringWheelAdapter(getHours(startHour))
        (requireView().findViewById<WheelView>(R.id.wv_minute)).adapter =
            ArrayStringWheelAdapter(getMinutes(startMinute % 60))

        (requireView().findViewById<WheelView>(R.id.wv_hour)).currentItem = 0
        // Reset here so the hour listener's next comparison starts from index 0.
        oldHourSelectIdx = 0
        (requireView().findViewById<WheelView>(R.id.wv_minute)).currentItem = 0
    }


    private fun getDay(): ArrayList<String> {
        days.clear()
        realDays.clear()

        val instance = Calendar.getInstance()
        val hour = instance[Calendar.HOUR_OF_DAY]
        // Same now-plus-ten-minutes rule as getCurrent: at 13:48 the total is 58, which is not a
        // multiple of 5 and is above 55, so it rounds into hour 14.
        val totalMinute = instance[Calendar.MINUTE] + 10
        var hours = hour + totalMinute / 60
        if (0 != totalMinute % 5 && totalMinute % 60 > 55) {
            hours++
        }

        // Today is listed only while that hour still exists today and, for a same-day window, is
        // before endHour; a window crossing midnight keeps today whenever hours <= 23. If today is
        // skipped, index 0 is tomorrow.
        if (hours <= 23 && (beginHour > endHour || hours < endHour)) {
            days.add("今天")
            realDays.add(toTime(instance.timeInMillis, "yyyy-MM-dd"))
        }

        // Calendar is lenient by default, so a DAY_OF_MONTH past the month's end rolls into the
        // next month. allDays has one label, so exactly one extra day is added.
        var maxDay = instance[Calendar.DAY_OF_MONTH]
        val allDays = arrayOf("明天")
        allDays.indices.forEach {
            maxDay += 1
            instance[Calendar.DAY_OF_MONTH] = maxDay
            val date = instance.timeInMillis
            days.add(allDays[it])
            realDays.add(toTime(date, "yyyy-MM-dd"))
            maxDay = instance[Calendar.DAY_OF_MONTH]
        }
        return days
    }

    /**
     * 小时可选项
     * @param hour 起始小时，传-1表示全部时段
     */
    private fun getHours(hour: Int = -1): ArrayList<String> {
        // Returns the shared hours field itself, so callers and the confirm button see the same
        // list.
        hours.clear()
        if ((-1) == hour) {
            // For a 22:00 to 06:00 window this gives 00点 to 05点, then 22点 and 23点; for 09:00 to
            // 18:00 it gives 09点 to 17点.
            if (beginHour > endHour) {
                for (i in 0 until endHour) {
                    hours.add(String.format("%02d点", i))
                }
                for (i in beginHour until 24) {
                    hours.add(String.format("%02d点", i))
                }
            } else {
                for (i in beginHour until endHour) {
                    hours.add(String.format("%02d点", i))
                }
            }
        } else {
            if (beginHour > endHour) {
                //跨天
                if (hour > beginHour) {
                    for (i in hour until 24)
                        hours.add(String.format("%02d点", i))
                } else {
                    // Early-morning hours still left today come first, then the evening ones.
                    for (i in hour until endHour)
                        hours.add(String.format("%02d点", i))
                    for (i in beginHour until 24)
                        hours.add(String.format("%02d点", i))
                }
            } else {
                // A start strictly inside the window trims the front. A start at or before
                // beginHour, or at or after endHour, falls back to the whole window.
                if (hour > beginHour && hour < endHour) {
                    for (i in hour until endHour) {
                        hours.add(String.format("%02d点", i))
                    }
                } else {
                    for (i in beginHour until endHour) {
                        hours.add(String.format("%02d点", i))
                    }
                }
            }
        }
        return hours
    }

    /**
     * 分钟可选项，每5分钟一项
     */
    private fun getMinutes(minute: Int = 0): ArrayList<String> {
        minutes.clear()
        // Twelve slots, 0 to 55 in steps of five, keeping those >= minute: 50 gives 50分 and 55分,
        // and 0 gives all twelve.
        repeat(11 + 1) {
            if (5 * it >= minute) {
                minutes.add(String.format("%02d分", (5 * it)))
            }
        }
        return minutes
    }

    override fun onDestroyView() {
        // Set before the view is torn down, so listener callbacks after this point return early.
        isDestroy = true
        super.onDestroyView()
    }

}
