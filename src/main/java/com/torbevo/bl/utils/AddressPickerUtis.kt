package com.torbevo.bl.utils

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.torbevo.bl.ui.user.AreaBean

/** Lets the user pick an area: its name goes to tvLabel, its id to tvId. */
object AddressPickerUtis {
    fun initAddressOptionPicker(activity: Activity, areas: ArrayList<*>, root: View, tvLabel: TextView, tvId: TextView) {
        // The list comes as AreaBean, or as plain JSON maps when read untyped.
        val items = areas.map {
            // Any other item shows its text with an empty id.
            when (it) {
                is AreaBean -> (it.id ?: "") to (it.name ?: "")
                is Map<*, *> -> idText(it["id"]) to (it["name"]?.toString() ?: "")
                else -> "" to it.toString()
            }
        }
        AlertDialog.Builder(activity)
            .setItems(items.map { it.second }.toTypedArray()) { _, which ->
                tvLabel.text = items[which].second
                // Label and id come from the same entry, so they always match.
                tvId.text = items[which].first
            }
            .show()
    }

    /**
     * Untyped JSON numbers come as Double: id 12 arrives as 12.0 and is shown as "12", while 12.5
     * stays "12.5".
     */
    private fun idText(id: Any?): String =
        if (id is Double && id == Math.floor(id)) id.toLong().toString() else id?.toString() ?: ""
}
