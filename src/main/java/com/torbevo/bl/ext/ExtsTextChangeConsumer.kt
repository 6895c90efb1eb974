/*
 * Lets a plain lambda act as an RxJava Consumer of RxBinding after-text-change events by passing
 * each event's editable text to changed.
 */
package com.torbevo.bl.ext

import android.text.Editable
import com.jakewharton.rxbinding3.widget.TextViewAfterTextChangeEvent
import io.reactivex.functions.Consumer

class ExtsTextChangeConsumer<T>(private val changed: ((text: Editable?) -> Unit)) :
    Consumer<TextViewAfterTextChangeEvent> {
    override fun accept(t: TextViewAfterTextChangeEvent) {
        changed.invoke(t.editable)
    }
}
