/*
 * Fills the ModuleSettings instance with this app's resource values when the process starts, then
 * builds a FileDownloadHandler from those settings, starts it, and registers it with
 * FileDownloaderService. Application.onCreate runs before any activity, so the registration
 * happens before MainActivity calls downloadFile.
 */
package com.brilavia.awesome4k

import android.app.Application
import android.util.Log
import com.brilavia.common.ApplicationInterface
import com.brilavia.common.FileDownloadHandler
import com.brilavia.common.FileDownloaderService
import com.brilavia.common.model.ModuleSettings

class ScreenSaverApplication : Application(), ApplicationInterface {
    /**
     * A single instance for the life of the process, exposed through ApplicationInterface.
     */
    override val moduleSettings = ModuleSettings()

    override fun onCreate() {
        super.onCreate()
        Log.e("MobileApplication", "App Initialized. Set module defaults")
        with(moduleSettings) {
            defaultUrl = getString(R.string.default_image_url)
            timeOutOptions = resources.getStringArray(R.array.change_duration_entry)
            timeOutValues = resources.getStringArray(R.array.change_duration_values)
            xmlUrl = getString(R.string.xml_url)
            dateFormat = getString(R.string.date_format)
            defaultTimeOut = getString(R.string.default_scroll_time)
            defaultDrawable = R.drawable.default_background
            filesDir = this@ScreenSaverApplication.filesDir
            isQuizMode = resources.getBoolean(R.bool.isQuizMode)
        }
        val handler = FileDownloadHandler("FileDownloader", moduleSettings)
        // Started before it is handed to FileDownloaderService.
        handler.start()
        FileDownloaderService.setHandler(handler)
    }
}
