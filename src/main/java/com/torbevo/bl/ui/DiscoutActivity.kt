/*
 * Coupon screen started through the companion's open with an "id" extra. onCreate closes the
 * activity at once when that id is null or empty, and otherwise keeps it in the id field.
 */
package com.torbevo.bl.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import cn.kt.baselib.activity.BaseActivity
import com.torbevo.bl.R

class DiscoutActivity : BaseActivity() {
    private var id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discout)
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbar.title = "优惠券"
        // This local value shadows the field, and the field is set only after the check passes.
        val id = intent.getStringExtra("id")
        if (id == null || id.isEmpty()) {
            finish()
            return
        }
        this.id = id
    }

    companion object {
        /**
         * A null id is passed through unchanged, and the started activity then finishes itself.
         */
        fun open(context: Context, id: String?) {
            val intent = Intent(context, DiscoutActivity::class.java)
            intent.putExtra("id", id)
            context.startActivity(intent)
        }
    }

}
