package com.torbevo.bl.fragments

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import cn.kt.baselib.utils.format
import java.math.BigDecimal
import java.math.RoundingMode

/** Metres as kilometres, rounded half up (四舍五入) to one decimal: 1250 gives "1.3". */
fun formatFourKeep(meters: Int): String =
    BigDecimal(meters).divide(BigDecimal(1000), 1, RoundingMode.HALF_UP).toPlainString()

/** A number given as text, without trailing zeros ("350.0" gives "350"); other text as it is. */
fun formatWeight(value: String): String = value.toDoubleOrNull()?.let { format(it, "#0.##") } ?: value

/** The fragment of class [F] already in [fm], else a new one. */
inline fun <reified F : Fragment> findOrCreateFragment(fm: FragmentManager): F =
    fm.fragments.firstOrNull { it is F } as? F ?: F::class.java.newInstance()
