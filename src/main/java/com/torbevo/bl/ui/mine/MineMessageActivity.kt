/*
 * Hosts two message panes in fl_message and shows one at a time, switched by clicks on fl_tz and
 * fl_xx. Each click goes through changeFragment. It resets the current tab's colours and hides its
 * fragment, then highlights the new tab and adds that tab's fragment the first time or shows it
 * after that, all in one transaction. init first picks up fragments the fragment manager already
 * holds under the tags "tz" and "xx", then selects the TZ pane.
 */
package com.torbevo.bl.ui.mine

import android.support.v4.content.ContextCompat
import android.view.View
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseBackActivity
import kotlinx.android.synthetic.main.mine_message_activity.*

class MineMessageActivity : BaseBackActivity(), View.OnClickListener {

    private var mineTzFragment: MineTzFragment? = null
    private var mineXxFragment: MineXxFragment? = null
    private val FRAGMENT_TYPE_TZ: Byte = 1
    private val FRAGMENT_TYPE_XX: Byte = 2
    // Starts at Byte.MIN_VALUE, which matches neither type, so the first changeFragment call is
    // not skipped. That first call goes through the XX reset branch, and there mineXxFragment may
    // still be null.
    private var fragmentType: Byte = Byte.MIN_VALUE

    override fun initLayout(): Int? = R.layout.mine_message_activity
    override fun initTitle(): String = ""

    override fun initView() {
        fl_tz.setOnClickListener(this)
        fl_xx.setOnClickListener(this)
    }

    override fun init() {
        // The tags looked up here are the same ones changeFragment uses when it adds each
        // fragment. Fragments the manager still holds are reused instead of being added again.
        mineTzFragment = supportFragmentManager.findFragmentByTag("tz") as? MineTzFragment
        mineXxFragment = supportFragmentManager.findFragmentByTag("xx") as? MineXxFragment
        changeFragment(FRAGMENT_TYPE_TZ)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_tz -> changeFragment(FRAGMENT_TYPE_TZ)
            R.id.fl_xx -> changeFragment(FRAGMENT_TYPE_XX)
        }
    }


    private fun changeFragment(type: Byte) {
        // Clicking the tab that is already selected does nothing and commits no transaction.
        if (fragmentType == type)
            return

        val transaction = supportFragmentManager.beginTransaction()

        // Only runs while TZ is current, which means the TZ branch below has already assigned
        // mineTzFragment, so the !! has a value.
        if (FRAGMENT_TYPE_TZ == fragmentType) {
            tv_tz.setTextColor(ContextCompat.getColor(mContext, R.color.b_3))
            v_tz.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent))
            transaction.hide(mineTzFragment!!)
        } else {
            tv_message.setTextColor(ContextCompat.getColor(mContext, R.color.b_3))
            v_message.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent))
            // On the first call this branch runs even if XX was never shown, so the hide is
            // skipped when no XX fragment exists yet.
            mineXxFragment?.let { transaction.hide(it) }
        }

        fragmentType = type
        if (FRAGMENT_TYPE_TZ == fragmentType) {
            tv_tz.setTextColor(ContextCompat.getColor(mContext, R.color.orange))
            v_tz.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange))
            // The first selection creates the fragment and adds it under its tag; later selections
            // only show it again.
            if (mineTzFragment == null) {
                mineTzFragment = MineTzFragment()
                transaction.add(R.id.fl_message, mineTzFragment!!, "tz")
            } else {
                transaction.show(mineTzFragment!!)
            }
        } else {
            tv_message.setTextColor(ContextCompat.getColor(mContext, R.color.orange))
            v_message.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange))
            if (mineXxFragment == null) {
                mineXxFragment = MineXxFragment()
                transaction.add(R.id.fl_message, mineXxFragment!!, "xx")
            } else {
                transaction.show(mineXxFragment!!)
            }
        }
        transaction.commit()
    }
}
