// Written by hand as the view-binding generator would write it for layout/dialog_bind_dev.xml.
package com.caldevo.watchdog.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.caldevo.watchdog.R

/**
 * Holds the root of dialog_bind_dev with its code button, code input and five code text views, all
 * found once at bind time.
 */
class DialogBindDevBinding private constructor(
    private val rootView: View,
    val btnCode: Button,
    val etCode: EditText,
    val tvCodeEdit1: TextView,
    val tvCodeEdit2: TextView,
    val tvCodeEdit3: TextView,
    val tvCodeEdit4: TextView,
    val tvCodeEdit5: TextView,
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        /**
         * JvmStatic makes inflate a real static method, which the getMethod and invoke(null, ...)
         * call in BaseBindingDialogFragment needs.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogBindDevBinding =
            bind(inflater.inflate(R.layout.dialog_bind_dev, parent, attachToParent))

        /**
         * Each lookup is non-null asserted, so a layout that lacks any of these ids throws at bind
         * time.
         */
        @JvmStatic
        fun bind(view: View) = DialogBindDevBinding(
            view, view.findViewById(R.id.btn_code)!!, view.findViewById(R.id.et_code)!!,
            view.findViewById(R.id.tv_code_edit1)!!, view.findViewById(R.id.tv_code_edit2)!!,
            view.findViewById(R.id.tv_code_edit3)!!, view.findViewById(R.id.tv_code_edit4)!!,
            view.findViewById(R.id.tv_code_edit5)!!,
        )
    }
}
