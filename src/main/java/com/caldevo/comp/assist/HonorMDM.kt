/*
 * Streams a bundled asset into a file path, closing both streams; an existing file there is
 * overwritten.
 */
package com.caldevo.comp.assist

import android.content.Context
import java.io.FileOutputStream

object HonorMDM {
    /** Copies the asset [assetName] to [path]. */
    fun writeApkFile(context: Context, assetName: String, path: String) {
        context.assets.open(assetName).use { input ->
            FileOutputStream(path).use { input.copyTo(it) }
        }
    }
}
