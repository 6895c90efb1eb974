/*
 * Wraps a RecyclerView row view and finds child views by id, caching each one so that the text,
 * image and click setters reuse it. Every setter looks its view up through bind.
 */
package cn.kt.baselib.adapter.util

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val mConvertView: View = view

    // Looked-up views are cached in a SparseArray kept in the convert view's tag.
    fun <T : View> bind(viewId: Int): T {
        // The tag must be unset or already hold this SparseArray; any other tag object makes the
        // cast throw.
        val array: SparseArray<View> = if (mConvertView.tag == null) {
            SparseArray<View>().also {
                mConvertView.tag = it
            }
        } else {
            mConvertView.tag as SparseArray<View>
        }
        var view = array[viewId]
        // An id that is not found stores null, so later calls for that id search the view tree
        // again.
        if (view == null) {
            view = mConvertView.findViewById(viewId)
            array.put(viewId, view)
        }
        return view as T
    }

    fun setText(resId: Int, text: CharSequence?) {
        // A view that is not a TextView is left unchanged, with no error.
        if (bind<View>(resId) is TextView) {
            (bind<View>(resId) as TextView).text = text
        }
    }

    fun setText(resId: Int, text: CharSequence?, type: TextView.BufferType?) {
        if (bind<View>(resId) is TextView) {
            (bind<View>(resId) as TextView).setText(text, type)
        }
    }

    fun setImageURI(resId: Int, url: String?) {
        val simpleDraweeView = bind<View>(resId)
        // A view that is not a SimpleDraweeView is ignored, so the URL is dropped.
        if (simpleDraweeView is SimpleDraweeView) {
            simpleDraweeView.setImageURI(url)
        }
    }

    fun setOnClickListener(resId: Int, l: View.OnClickListener) {
        bind<View>(resId).setOnClickListener(l)
    }
}
