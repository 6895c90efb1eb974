/*
 * Runs the launch screen. While it shows, a setting from user/tAppSet/cqapi is stored in
 * MApplication, runtime permissions are requested and the start banner is fetched. Whether the
 * banner request succeeds or fails, startTimer counts off three seconds, and goMain then opens
 * GuideActivity or MainActivity and finishes this activity. The skip button calls goMain at once.
 * If navigation falls due while the activity is paused, shouldGoMain records it and onResume
 * carries it out.
 */
package com.torbevo.bl.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.AtcBean
import com.torbevo.bl.beans.Banner
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.HttpSubscriber
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.GlideUtils
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_launcher.*

import org.jetbrains.anko.startActivity

class LauncherActivity : BaseActivity() {
    /**
     * Read once, on first use in goMain. A missing "isFirst" key counts as true, so a store
     * without it leads to GuideActivity.
     */
    private val isFirst:Boolean by lazy {
        MMKV.defaultMMKV().decodeBool("isFirst",true)
    }
    private var mAd: Banner? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        getAtc()

        // When the activity is not the task root and was started by a launcher MAIN intent, the
        // app already has a running task, so this copy finishes and the existing screens stay in
        // front.
        if (!isTaskRoot) {
            val mainIntent = intent
            val action = mainIntent.action
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                finish()
                return
            }
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // RxPermissions emits false if any of the four permissions is refused. The user then only
        // sees a short toast and launching goes on.
        val disposable = RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(Consumer<Boolean> { aBoolean ->
                    if (!aBoolean!!) {
                        val toast = Toast.makeText(this@LauncherActivity, "未同意运行所需权限，部分功能可能无法正常使用", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                })
        disposable.bind(this)
        // Clicks on the splash image are swallowed
        imageView.setOnClickListener {
        }
        tv_skip.setOnClickListener{
            goMain()
        }
        getAppSetting()
    }

    /**
     * Set by onPause and cleared by onResume. Together with shouldGoMain it defers goMain, so no
     * screen is opened while this activity is in the background.
     */
    var isPause = false
    var shouldGoMain = false

    override fun onResume() {
        super.onResume()
        isPause = false
        if (shouldGoMain) {
            goMain()
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }


    private fun getAppSetting() {
        getData()
    }

    private fun getData() {
        Api.get()
                .post<Banner>("user/tBanner/getStartBanner")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Banner>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }
                    // Disposes the lazily created subscriber before the countdown starts. A null
                    // banner leaves the image and skip button as they were but still starts the
                    // timer.
                    override fun onSuccess(data: Banner?, msg: String?) {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                        mAd = data
                        data?.let {
                            GlideUtils.showImageView5(this@LauncherActivity, it.picUrl, imageView)
                            tv_skip.visible()
                        }
                        startTimer()
                    }
                    // Calling startTimer here too keeps a failed banner request from leaving the
                    // user stuck on this screen.
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        startTimer()
                    }
                })
    }

    // Goes on to the next screen when a value arrives, or defers it while paused
    private val disposable: HttpSubscriber<String> by lazy {
        object : HttpSubscriber<String>(this@LauncherActivity) {
            override fun onNext(t: String?) {
                super.onNext(t)
                if (isPause){
                    shouldGoMain = true
                    return
                }
                goMain()
            }
        }
    }

    /**
     * Runs alongside the banner request. The result is used only when the body reports success,
     * and then its fdl value is handed to MApplication.
     */
    private fun getAtc() {
        OkGo.post<AtcBean>(Api.BASE_URL + "user/tAppSet/cqapi").execute(object : JsonCallback<AtcBean>() {
            override fun onSuccess(response: Response<AtcBean>?) {
                if (response!!.body().isSuccess) {
                    MApplication.setAtc(response.body().data.fdl)
                }
            }
        })
    }

    fun startTimer() {
        // Emits 0, 1, 2 and 3 at one-second steps, starting at once, so navigation falls due three
        // seconds after the start.
        val disposable = Flowable.intervalRange(0, 4, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (mAd != null) {
                        // With a banner, the label shows 3 minus the tick: 3s at tick 0, counting
                        // down to 0s at tick 3.
                        tv_skip.text = (3 - it).toString() + "s 跳过"
                    }
                    it?.let {
                        if (it == 3L) {
                            if (isPause) {
                                shouldGoMain = true
                                return@subscribe
                            }
                            goMain()
                            return@subscribe
                        }
                    }
                }
        disposable.bind(this)
    }

    /**
     * Reached from the skip button, the countdown or onResume. It picks the next screen from
     * isFirst and then finishes this activity.
     */
    fun goMain(){
        if (isFirst) {
            startActivity<GuideActivity>()
        } else {
            startActivity<MainActivity>()
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Accessing the lazy property here creates it if it was never used. Any exception from
        // disposing is only logged, so teardown goes on.
        try {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
