package com.caldevo.base.ext

import android.widget.Toast
import com.caldevo.droidutil.AppCache

/** Shows the error's message in a toast. */
fun Throwable.toastError() {
    Toast.makeText(AppCache.getContext(), message ?: toString(), Toast.LENGTH_SHORT).show()
}
