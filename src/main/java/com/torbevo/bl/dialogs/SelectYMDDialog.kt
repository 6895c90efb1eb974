/*
 * Bottom-sheet date picker that returns the chosen day as a zero-padded year-month-day string.
 * onViewCreated styles the MDatePicker, then applies optional arguments: "content" as the preset
 * date string, and "min" and "max" as long bounds, each only when its key is present. Sure formats
 * the picker's fields and sends them to dialogListener before dismissing; Cancel just dismisses.
 */
package com.torbevo.bl.dialogs

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.widget.MDatePicker

import com.torbevo.bl.R

import org.jetbrains.anko.dip

/**
 * 通用-选择YMD
 */
class SelectYMDDialog : BaseDialogFragment<String>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_ymd_layout, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Divider colour, divider height, text size and margin are fixed for every caller and do
        // not depend on arguments.
        requireView().findViewById<MDatePicker>(R.id.mDatePicker)
                .setDividerColor(Color.parseColor("#eaeaea"))
        requireView().findViewById<MDatePicker>(R.id.mDatePicker)
                .setDividerHeight(requireActivity().dip(1))
        requireView().findViewById<MDatePicker>(R.id.mDatePicker).setTextSize(16f)
        requireView().findViewById<MDatePicker>(R.id.mDatePicker).setPickerMargin(0)

        arguments?.let {
            if (it.containsKey("content")) {
                // The !! means a "content" key that is present but mapped to null throws here.
                requireView().findViewById<MDatePicker>(R.id.mDatePicker).setDate(it.getString("content")!!)
            }
        }


        arguments?.let {
            // The "min" and "max" keys are checked separately, so a caller may bound only one
            // side.
            if (it.containsKey("min")) {
                val min = arguments?.getLong("min") ?: 0L
                requireView().findViewById<MDatePicker>(R.id.mDatePicker).setMinDate(min)
            }
            if (it.containsKey("max")) {
                val max = arguments?.getLong("max") ?: 0L
                requireView().findViewById<MDatePicker>(R.id.mDatePicker).setMaxDate(max)
            }
        }


        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tvSure).setOnClickListener {
            // The +1 turns the picker's month value into a 1-based number, so a month of 0 is
            // written as 01; the pattern pads year to four digits and month and day to two.
            val value = String.format("%04d-%02d-%02d"
                    , requireView().findViewById<MDatePicker>(R.id.mDatePicker).year
                    , requireView().findViewById<MDatePicker>(R.id.mDatePicker).month + 1
                    , requireView().findViewById<MDatePicker>(R.id.mDatePicker).dayOfMonth)
            // The position argument is always 0 here.
            dialogListener?.onClick(0, value)
            dismissAllowingStateLoss()
        }

    }
}
