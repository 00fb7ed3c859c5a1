package com.caldevo.droidutil.store

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object QStore {
    /** The app's files dir, or its sub folder [type]. */
    fun getFilesDirPath(context: Context, type: String?): String =
        (if (type == null) context.filesDir else File(context.filesDir, type)).absolutePath

    /** A content URI for [file] through the manifest's FileProvider. */
    fun getUriForFile(file: File, context: Context): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
