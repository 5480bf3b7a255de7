/*
 * Holds the names of the cached feed file and its temp download file; its work method does
 * nothing.
 */
package com.brilavia.common

import android.content.Intent
import androidx.core.app.JobIntentService

class FileDownloader : JobIntentService() {
    companion object {
        const val fileName = "wallpaper.xml"
        const val fileNameTemp = "wallpaper.tmp.xml"
    }

    override fun onHandleWork(intent: Intent) {}
}
