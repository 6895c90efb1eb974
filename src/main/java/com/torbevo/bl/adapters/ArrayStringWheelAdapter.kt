package com.torbevo.bl.adapters

import com.contrarywind.adapter.WheelAdapter

/**
 * Exposes a fixed list to the wheel picker. getItem returns null for any index outside 0 until
 * size instead of throwing.
 */
class ArrayStringWheelAdapter<T>(val mData:List<T>): WheelAdapter<T>{

    override fun indexOf(o: T): Int { return mData.indexOf(o) }

    override fun getItemsCount(): Int { return mData.size }

    override fun getItem(index: Int): T? { if (index>=0&&index<mData.size) return mData[index];else return null }
}
