/*
 * Builds a dialog's view from the subclass's view-binding type. onCreateView reads the binding
 * class from the generic superclass, calls its static inflate(inflater, container, false), and
 * keeps the result until onDestroyView drops it, so binding throws outside that span. Gravity from
 * setDialogStyle reaches the window in onStart, and setLoading changes the live window and the
 * cancel flag.
 */
package com.caldevo.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/** A dialog whose view is the binding [VB], inflated through the binding class's own inflate. */
abstract class BaseBindingDialogFragment<VB : ViewBinding> : DialogFragment() {
    private var _binding: VB? = null
    val binding: VB get() = _binding!!
    var dialogInterface: DialogInterface? = null
    private var gravity = Gravity.CENTER

    fun interface DialogInterface {
        fun onConfirm(dialog: DialogFragment)
    }

    fun setDialogStyle(gravity: Int) {
        this.gravity = gravity
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The subclass must extend this class directly with a concrete binding type, or these
        // casts fail.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VB>
        _binding = type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            .invoke(null, inflater, container, false) as VB
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setGravity(gravity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** While loading, the dialog takes no touches and cannot be cancelled. */
    fun setLoading(loading: Boolean) {
        isCancelable = !loading
        // Before the dialog has a window, only cancelability changes.
        dialog?.window?.run {
            if (loading) addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) else clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
}
