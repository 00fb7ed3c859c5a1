package com.caldevo.droidutil

import android.content.Context

/** Holds the application context, set once by the Application at start. */
object AppCache {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context
}
