/*
 * Checks FileDownloaderService against the feed server: a full download with parsing and caching,
 * reuse of the cached file, an error with a later retry, and a parse request on a broken cache.
 * Results arrive as DownloadComplete events collected by DownloadEvents, which is registered
 * before each test and unregistered after it. tearDown starts the server again because some tests
 * stop it, and FeedServer.start does nothing when the server is already running.
 */
package com.brilavia.common

import com.brilavia.awesome4k.DownloadEvents
import com.brilavia.awesome4k.clearEventBus
import com.brilavia.awesome4k.waitUntil
import com.brilavia.common.model.ImageItem
import feed.FeedServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileDownloaderServiceTest {
    private val events = DownloadEvents()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = (app as ApplicationInterface).moduleSettings

    @Before
    fun setUp() {
        FeedServer.start()
        EventBus.getDefault().register(events)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(events)
        clearEventBus()
        FeedServer.start()
    }

    @Test
    fun downloadParsesEveryItemCachesTheFileAndReusesItWithin30Minutes() {
        FileDownloaderService.downloadFile()
        val fresh = events.next()
        assertFalse(fresh.isError)
        assertEquals(mapOf("nature" to 2, "city" to 2, "ocean" to 3), fresh.list!!.mapValues { it.value.size })
        assertEquals(
            ImageItem(3, "city", "http://localhost:8089/images/city1.png", "A grey street"),
            fresh.list!!["city"]!![0],
        )
        assertTrue(File(app.filesDir, "wallpaper.xml").exists())
        assertFalse(File(app.filesDir, "wallpaper.tmp.xml").exists())

        // With the server gone, only the cached file can bring the list.
        FeedServer.stop()
        FileDownloaderService.downloadFile()
        val cached = events.next()
        assertFalse(cached.isError)
        assertEquals(fresh.list, cached.list)
    }

    @Test
    fun failedDownloadPostsErrorResetsDateAndRetriesAfter15Seconds() {
        FeedServer.stop()
        FileDownloaderService.downloadFile()
        val failed = events.next()
        assertTrue(failed.isError)
        assertNull(failed.list)
        assertEquals(0L, settings.downloadDate)

        FeedServer.start()
        // Looper steps of one second move Robolectric's clock past the 15 second retry delay in
        // about 15 rounds, and the cache file appears once the retry succeeds.
        waitUntil(stepMs = 1000) { File(app.filesDir, "wallpaper.xml").exists() }
        val retried = events.next()
        assertFalse(retried.isError)
        assertEquals(3, retried.list!!.size)
    }

    @Test
    fun parseRequestPostsMalformedCacheAsNoListThenDownloads() {
        // A truncated cache first gives a null list, and the test then expects a second event from
        // a real download that holds all three categories.
        File(app.filesDir, "wallpaper.xml").writeText("<wallpapers><item><id>1</id>")
        FileDownloaderService.parseFile()
        assertNull(events.next().list)
        assertEquals(3, events.next().list!!.size)
    }
}
