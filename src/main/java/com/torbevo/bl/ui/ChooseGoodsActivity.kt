/*
 * Shows the goods picked from a shop. The shop extra supplies the name at the top, and the data
 * extra supplies the goods, which are copied into mGoods and shown by the settlement adapter.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import com.torbevo.bl.R
import com.torbevo.bl.adapters.SettlementGoodsAdapter
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Shop
import kotlinx.android.synthetic.main.activity_choose_goods.*

class ChooseGoodsActivity : TitleActivity() {

    // The list belongs to this screen and is shared with the adapter, so it is changed in place
    // rather than replaced.
    private val mGoods = ArrayList<Goods>()

    private val goodsAdapter by lazy { SettlementGoodsAdapter(mGoods) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_goods)
        setTitle("选购商品")
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = goodsAdapter

        if (intent.hasExtra("shop")) {
            val shop = intent.getParcelableExtra<Shop>("shop")
            tvShopName.text = shop.name
            val count = shop.category ?: 0
        }

        if (intent.hasExtra("data")) {
            val data = intent.getParcelableArrayListExtra<Goods>("data")
            // Clearing before addAll replaces anything already there. notifyDataSetChanged is
            // needed because the adapter has held this list since it was attached above.
            mGoods.clear()
            mGoods.addAll(data)
            goodsAdapter.notifyDataSetChanged()
        }
    }

}
