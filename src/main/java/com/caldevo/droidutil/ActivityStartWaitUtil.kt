/*
 * Suspends on the main thread until a started activity returns, by registering a one-off result
 * launcher with the activity's registry and resuming with its ActivityResult.
 */
package com.caldevo.droidutil

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

object ActivityStartWaitUtil {
    /** Starts [intent] and suspends until the started activity finishes. */
    suspend fun startActivityAndWait(activity: FragmentActivity, intent: Intent) = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val key = "start-wait-${System.nanoTime()}"
            val launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.StartActivityForResult()) {
                if (cont.isActive) cont.resume(it)
            }
            cont.invokeOnCancellation { launcher.unregister() }
            launcher.launch(intent)
        }
    }
}
