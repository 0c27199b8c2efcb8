/*
 * Reads the current display's width and height in pixels from the context's resources.
 */
package io.flutter.plugins.exoplayer.util

import android.content.Context

object Utils {
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
