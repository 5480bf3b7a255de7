/*
 * Checks that the application, which Robolectric creates before the test, has filled its module
 * settings from resources and fixed values, and that it leaves a running downloader that answers a
 * parse request. DownloadEvents is registered only for the second part, and tearDown unregisters
 * it and drops sticky events.
 */
package com.brilavia.awesome4k

import com.brilavia.common.FileDownloaderService
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenSaverApplicationTest {
    private val events = DownloadEvents()

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(events)
        clearEventBus()
    }

    @Test
    fun startFillsModuleSettingsAndHandsOnRunningDownloader() {
        val app = RuntimeEnvironment.getApplication() as ScreenSaverApplication
        with(app.moduleSettings) {
            assertEquals("http://localhost:8089/wallpaper.xml", xmlUrl)
            assertEquals("http://localhost:8089/images/nature1.png", defaultUrl)
            assertArrayEquals(app.resources.getStringArray(R.array.change_duration_entry), timeOutOptions)
            assertArrayEquals(app.resources.getStringArray(R.array.change_duration_values), timeOutValues)
            assertEquals("30000", defaultTimeOut)
            assertEquals(app.getString(R.string.date_format), dateFormat)
            assertEquals(R.drawable.default_background, defaultDrawable)
            assertEquals(app.filesDir, filesDir)
            assertFalse(isQuizMode)
        }
        // The handed-on downloader thread answers a parse request: no cache yet, so no list.
        EventBus.getDefault().register(events)
        FileDownloaderService.parseFile()
        // next waits at most 20 seconds, so a downloader that is not running fails the test with
        // no DownloadComplete instead of hanging.
        assertEquals(null, events.next().list)
    }
}
