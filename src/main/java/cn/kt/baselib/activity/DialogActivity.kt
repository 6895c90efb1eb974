package cn.kt.baselib.activity

import android.os.Bundle

/** A screen shown as a dialog window over the previous one. */
open class DialogActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog)
        super.onCreate(savedInstanceState)
    }

    override fun useImmersionBar(): Boolean = false
}
