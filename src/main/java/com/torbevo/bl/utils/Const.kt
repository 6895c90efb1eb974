package com.torbevo.bl.utils

import com.torbevo.bl.R

/**
 * Eight entries, one per category; an index beyond 7 throws.
 */
object Const {
    /** The small icon of each shop category, in the order of R.array.shop_category. */
    val categorySmallIcons = IntArray(8) { R.drawable.ic_category_small }
}
