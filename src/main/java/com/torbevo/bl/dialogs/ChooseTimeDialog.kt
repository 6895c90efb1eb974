/*
 * Shows a bottom-anchored dialog with three wheels (day, hour, minute) for choosing a time at
 * least 30 minutes from now, rounded up to 5 minutes. The day wheel offers today, if a slot is
 * still left before midnight, and tomorrow. For today, the hour wheel starts with a "现在" entry
 * followed by hours from the earliest slot. The two selection listeners track the previous indices
 * in oldDaySelectIdx and oldHourSelectIdx, so the wheels are rebuilt only when the selection
 * crosses between "now", the earliest hour and the other hours. On confirm, the chosen day index
 * and the formatted strings go to dialogListener.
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
import java.util.Calendar
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChooseTimeDialog : BaseDialogFragment<ArrayList<String>>() {

    private var isDestroy: Boolean = false
    private var oldDaySelectIdx = 0
    private var oldHourSelectIdx = 0
    private val days = ArrayList<String>()
    private val realDays = ArrayList<String>()
    private val hours = ArrayList<String>()
    private val minutes = ArrayList<String>()
    private val time by lazy {
        arguments?.getInt("time") ?: 0
    }
    private val type by lazy {
        arguments?.getInt("type") ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width at the bottom of the screen; a touch outside does not close it, so only the
        // two buttons end it.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_choose_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WheelView>(R.id.wv_day).isCyclic = false
        requireView().findViewById<WheelView>(R.id.wv_hour).isCyclic = false
        requireView().findViewById<WheelView>(R.id.wv_minute).isCyclic = false

        requireView().findViewById<WheelView>(R.id.wv_day).adapter = ArrayStringWheelAdapter(getDay())
        requireView().findViewById<WheelView>(R.id.wv_day).currentItem = 0
        // getCurrent() sets the hour wheel to index 1, the earliest hour. The next lines then move
        // it to index 0 ("现在") and empty the minute wheel, so the dialog opens with "now" selected
        // and no minutes.
        getCurrent()
        requireView().findViewById<WheelView>(R.id.wv_hour).currentItem = 0
        oldHourSelectIdx = 0
        minutes.clear()
        requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(minutes)
        requireView().findViewById<WheelView>(R.id.wv_day).setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // requireView() throws once the view is destroyed, so late wheel callbacks are
                // ignored.
                if (isDestroy) return
                if (index == 0) {
                    // Returning to today rebuilds the shortened hour and minute lists; switching
                    // between other days keeps the full lists already shown.
                    if (oldDaySelectIdx != 0) {
                        getCurrent()
                    }
                } else {
                    if (oldDaySelectIdx == 0) {
                        requireView().findViewById<WheelView>(R.id.wv_hour).adapter = ArrayStringWheelAdapter(getHours())
                        requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes())
                        requireView().findViewById<WheelView>(R.id.wv_hour).currentItem = 0
                        requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
                    }
                }
                oldDaySelectIdx = index
            }
        })

        requireView().findViewById<WheelView>(R.id.wv_hour).setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                if (isDestroy) return
                // On today, index 0 is "现在", which has no minutes. Index 1 is the earliest hour,
                // whose minutes start after the 30-minute offset. Every other hour gets the full
                // 00 to 55 list.
                if (requireView().findViewById<WheelView>(R.id.wv_day).currentItem == 0 && index == 0) {
                    if (oldHourSelectIdx != 0) {
                        minutes.clear()
                        requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(minutes)
                    }
                } else if (requireView().findViewById<WheelView>(R.id.wv_day).currentItem == 0 && index == 1) {
                    if (oldHourSelectIdx != 1) {
                        getCurrent()
                    }
                } else {
                    // Full minutes are needed only when leaving "now" or the earliest hour,
                    // because only those two show an empty or shortened minute list.
                    if (oldHourSelectIdx == 1 || oldHourSelectIdx == 0) {
                        requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes())
                        requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
                    }
                }
                oldHourSelectIdx = index
            }
        })

        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.tvSure).setOnClickListener {
            val list = ArrayList<String>()
            // An empty minute list means "现在" is selected. hours[0] is "现在", because getCurrent
            // inserted it into the same list that getHours returns, so the result is that label
            // plus "1".
            if (minutes.isEmpty()) {
                list.add(hours[requireView().findViewById<WheelView>(R.id.wv_hour).currentItem])
                list.add("1")
            } else {
                // Builds a display string such as "今天 14:40" from the labels. The next entry uses
                // the yyyy-MM-dd date in place of the day label. Removing "点" and "分" turns
                // "14点40分" into "14:40".
                list.add(
                    "${days[requireView().findViewById<WheelView>(R.id.wv_day).currentItem]} ${hours[requireView().findViewById<WheelView>(R.id.wv_hour).currentItem]}${minutes[requireView().findViewById<WheelView>(R.id.wv_minute).currentItem]}".replace(
                        "点",
                        ":"
                    ).replace("分", "")
                )
                list.add(
                    "${realDays[requireView().findViewById<WheelView>(R.id.wv_day).currentItem]} ${hours[requireView().findViewById<WheelView>(R.id.wv_hour).currentItem]}${minutes[requireView().findViewById<WheelView>(R.id.wv_minute).currentItem]}".replace(
                        "点",
                        ":"
                    ).replace("分", "")
                )
            }
            // The listener gets the day wheel index, where 0 is the first listed day, together
            // with the one or two result strings.
            dialogListener?.onClick(requireView().findViewById<WheelView>(R.id.wv_day).currentItem, list)
            dismissAllowingStateLoss()
        }
    }

    /**
     * Rebuilds today's wheels from the clock. At 14:07, 37 rounds to 40, giving hours 14 to 23 and
     * minutes 40 to 55. At 14:33, 63 rounds to 65, so the hour becomes 15 and the minutes run from
     * 05.
     */
    private fun getCurrent() {
        val calendar = Calendar.getInstance()
        var hour = calendar[Calendar.HOUR_OF_DAY]
        var minute = calendar[Calendar.MINUTE]
        minute += 30
        if (minute % 5 != 0) minute = (minute / 5 + 1) * 5
        hour += minute / 60
        val list = getHours(hour % 24)
        list.add(0, "现在")
        requireView().findViewById<WheelView>(R.id.wv_hour).adapter = ArrayStringWheelAdapter(list)
        requireView().findViewById<WheelView>(R.id.wv_minute).adapter = ArrayStringWheelAdapter(getMinutes(minute % 60))
        requireView().findViewById<WheelView>(R.id.wv_hour).currentItem = 1
        // Set by hand, because assigning currentItem here does not go through the hour listener's
        // bookkeeping.
        oldHourSelectIdx = 1
        requireView().findViewById<WheelView>(R.id.wv_minute).currentItem = 0
    }

    private fun getDay(): ArrayList<String> {
        days.clear()
        realDays.clear()
        val calendar = Calendar.getInstance()
        val hour = calendar[Calendar.HOUR_OF_DAY]
        var minute = calendar[Calendar.MINUTE]
        minute += 30
        var hour1 = hour + minute / 60

        // "Today" is only offered if now plus 30 minutes, rounded up to 5, still falls before
        // midnight. For example, 23:32 gives 62, so hour1 is 24 and only the second day is listed.
        if (minute % 5 != 0) {
            // Mirrors the rounding in getCurrent. At 23:27, 57 would round up to 60, so hour1
            // becomes 24 and today is dropped.
            if (minute % 60 > 55) {
                hour1++
            }

        }

        if (hour1 <= 23) {
            days.add("今天")
            // days holds the labels shown on the wheel. realDays holds the matching dates at the
            // same indices, which the confirm button reads.
            realDays.add(toTime(calendar.timeInMillis, "yyyy-MM-dd"))
        }

        var currentDay = calendar[Calendar.DAY_OF_MONTH]

        val temp = arrayOf("明天")

        for (i in temp.indices) {
            currentDay += 1
            // A lenient Calendar carries a day past the month's end into the next month, so the
            // last day of a month still yields the right following date.
            calendar[Calendar.DAY_OF_MONTH] = currentDay
            val tomorrow = calendar.timeInMillis
            days.add(temp[i])
            realDays.add(toTime(tomorrow, "yyyy-MM-dd"))
            currentDay = calendar[Calendar.DAY_OF_MONTH]
        }

        return days

    }

    /**
     * Clears and refills the shared hours field and returns that same list, so callers and the
     * confirm button see one instance.
     */
    private fun getHours(hour: Int = 0): ArrayList<String> {
        hours.clear()
        for (i in hour..23) {
            hours.add(String.format("%02d点", i))
        }
        return hours

    }

    /**
     * Only multiples of 5 from minFrom are kept. minFrom 40 gives 40, 45, 50 and 55, and minFrom 0
     * gives all twelve. The shared minutes field is returned, so its emptiness signals "now" on
     * confirm.
     */
    private fun getMinutes(minFrom: Int = 0): ArrayList<String> {
        minutes.clear()
        for (i in 0 until 60 step 5) {
            if (i >= minFrom) {
                minutes.add(String.format("%02d分", i))
            }
        }

        return minutes

    }

    override fun onDestroyView() {
        // Set before the view is torn down, so any wheel callback that arrives afterwards returns
        // early.
        isDestroy = true
        super.onDestroyView()
    }
}
