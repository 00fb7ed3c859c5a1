/*
 * A centered dialog that takes a five-character SMS code and binds the device with it. Typing goes
 * into etCode, and a text watcher copies each character into one of five boxes. The button sends
 * the code with device info to UserApi.bindingDevice, saves the returned login, notifies
 * dialogInterface and dismisses the dialog, or shows an error toast on failure.
 */
package com.caldevo.watchdog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.caldevo.base.BaseBindingDialogFragment
import com.caldevo.base.ext.toastError
import com.caldevo.watchdog.databinding.DialogBindDevBinding
import com.caldevo.watchdog.entity.DInfo
import com.caldevo.watchdog.entity.req.BindingDeviceReq
import com.caldevo.watchdog.net.api.UserApi
import kotlinx.coroutines.launch

class BindDevEditDialog : BaseBindingDialogFragment<DialogBindDevBinding>() {

    init {
        setDialogStyle(Gravity.CENTER)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // List order is character order, so index 0 shows the first character of the code.
        val listEditCode: List<TextView> = mutableListOf(
            binding.tvCodeEdit1,
            binding.tvCodeEdit2,
            binding.tvCodeEdit3,
            binding.tvCodeEdit4,
            binding.tvCodeEdit5,
        )
        binding.etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Shows each typed character in its own box
            override fun afterTextChanged(s: Editable?) {
                val code = s?.toString() ?: ""
                val len = code.length
                // Example: "12" fills boxes 1–2 and selects them, while boxes 3–5 are cleared and
                // unselected; characters past the fifth are never shown.
                listEditCode.forEachIndexed { index, textView ->
                    if (index < len) {
                        textView.text = code[index].toString()
                        textView.isSelected = true
                    } else {
                        textView.text = ""
                        textView.isSelected = false
                    }
                }
            }

        })

        binding.btnCode.setOnClickListener {
            val code = binding.etCode.text.toString().trim()
            // Only exactly five characters after trimming are sent; any other length makes the tap
            // do nothing, with no message.
            if (code.length != 5) {
                return@setOnClickListener
            }
            lifecycleScope.launch {
                setLoading(true)
                try {
                    val req = BindingDeviceReq(
                        dInfo = FamilyWatchDog.fillDeviceInfo(DInfo()),
                        smsCode = code,
                    )
                    val user = UserApi.bindingDevice(req)
                    // The login is stored before the listener is notified and the dialog
                    // dismissed.
                    UserManager.saveLoginResp(user)
                    dialogInterface?.onConfirm(this@BindDevEditDialog)
                    this@BindDevEditDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                    e.toastError()
                } finally {
                    // Runs on both success and failure, so loading is always turned off.
                    setLoading(false)
                }
            }
        }
    }
}
