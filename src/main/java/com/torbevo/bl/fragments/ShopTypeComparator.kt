package com.torbevo.bl.fragments

import com.torbevo.bl.beans.ShopType
import java.util.Comparator

class ShopTypeComparator<T> constructor(private val count:Int) : Comparator<T> {
    // Ids below count take the even positions, the rest the odd ones, interleaving both groups
    override fun compare(o1: T, o2: T): Int {
        // With count 3, ids 0,1,2 map to 0,2,4 and ids 3,4 map to 1,3, giving order 0,3,1,4,2.
        // Both arguments must be ShopType or the cast throws.
        val p1 = if ((o1 as ShopType).id.toInt() < count) (o1.id.toInt() *2) else (o1.id.toInt()-count)*2+1
        val p2 = if ((o2 as ShopType).id.toInt() < count) (o2.id.toInt() *2) else (o2.id.toInt()-count)*2+1
        return  compareValues(p1,p2)
    }
}
