/*
 * Presents a full-screen, top-anchored list of open cities fetched from the server, and shows the
 * user's district in a label above it. onViewCreated binds the RecyclerView to the shared mCities
 * list, then either starts a location request through the application or shows the stored district
 * at once, and finally shows progress and calls getData. The network callback refills mCities in
 * place, so the adapter built earlier sees the new rows. Picking a city passes its position and
 * object to dialogListener and closes the dialog; the location listener registered on the
 * application is removed in onDestroy.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.torbevo.bl.R
import com.torbevo.bl.adapters.OpenCityAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.City
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber

import org.jetbrains.anko.dip

/**
 * 选择开放城市
 */
class SelectOpenCityDialog : BaseDialogFragment<City>(), AMapLocationListener {

    /**
     * Same instance handed to OpenCityAdapter, so getData refills it in place and only has to
     * notify the adapter.
     */
    val mCities = ArrayList<City>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadePopup)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setGravity(Gravity.TOP)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_city, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(context)
        val adapter = OpenCityAdapter(mCities)
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter
        // The position indexes mCities directly, which lines up because the adapter renders that
        // same list.
        adapter.setOnItemClickListener { _, _, position ->
            val city = mCities[position]
            dialogListener?.onClick(position, city)
            dismissAllowingStateLoss()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_root).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_tip).setOnClickListener {

        }
        requireView().findViewById<TextView>(R.id.tv_location).setOnClickListener {

        }

        // With no district known yet, this dialog registers with the application and starts
        // locating, and onLocationChanged fills the label later; otherwise the stored district is
        // shown right away.
        if (MApplication.district.isNullOrEmpty()) {
            (activity?.application as? MApplication)?.apply {
                addLocationListener(this@SelectOpenCityDialog)
                startLocation()
            }
        } else {
            setGeoLocation()
        }
        showPD()

        getData()
    }

    private fun getData() {
        val params = emptyMap<String, String>()
        Api.get().post("user/tOpenArea/getList", params)
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<City>>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(t: ArrayList<City>?, msg: String) {
                        mCities.clear()
                        // A null or empty response leaves the list cleared, so the dialog shows no
                        // rows rather than the previous ones.
                        t?.takeIf { it.isNotEmpty() }?.let {
                            mCities.addAll(it)
                        }
                        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
                        // Caps the list at six visible rows of 44dp each: for example 10 cities
                        // give a height of 6 × dip(44) and the rest scroll, while 6 or fewer keep
                        // the layout's own height.
                        if (mCities.size > 6) {
                            requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutParams.height = 6 * requireActivity().dip(44)
                            requireView().findViewById<RecyclerView>(R.id.mRecyclerView).requestLayout()
                        }
                    }

                    override fun onError(err: Int, msg: String) {
                        super.onError(err, msg)
                    }
                })
    }

    private fun setGeoLocation() {
        val textView = requireView().findViewById<TextView>(R.id.tv_location)
        textView.text = getString(R.string.geo_location, MApplication.district)
    }

    /**
     * Stops further updates after this callback and shows MApplication.district; the passed
     * location itself is not read here.
     */
    override fun onLocationChanged(p0: AMapLocation?) {
        (activity?.application as? MApplication)?.apply {
            stopLocation()
        }
        setGeoLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so the application no longer calls back into this dialog after it is
        // destroyed; any exception from the lookup or removal is ignored.
        try {
            (activity?.application as? MApplication)?.apply {
                removeLocationListener(this@SelectOpenCityDialog)
            }
        } catch (e: Exception) {
        }
    }
}
