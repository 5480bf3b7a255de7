/*
 * Checks WallpaperService as a dream: which images it keeps for the saved category, what happens
 * when images fail to load, and how the show-time preference hides the clock and date. Each test
 * saves preferences with commit before startDream, so that they are in place when the dream
 * starts. tearDown ends the dream and clears sticky events. images reads the private imagesList by
 * reflection to see which items the service still keeps.
 */
package com.brilavia.common

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.brilavia.awesome4k.DownloadEvents
import com.brilavia.awesome4k.R
import com.brilavia.awesome4k.clearEventBus
import com.brilavia.awesome4k.startDream
import com.brilavia.awesome4k.waitUntil
import com.brilavia.common.model.ImageItem
import com.bumptech.glide.Glide
import feed.FeedServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.greenrobot.eventbus.EventBus
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private var dream: WallpaperService? = null

    @Before
    fun setUp() = FeedServer.start()

    @After
    fun tearDown() {
        dream?.onDreamingStopped()
        clearEventBus()
    }

    @Suppress("UNCHECKED_CAST")
    private fun images(service: WallpaperService) =
        WallpaperService::class.java.getDeclaredField("imagesList").apply { isAccessible = true }
            .get(service) as ArrayList<ImageItem>

    @Test
    fun showsImagesOfTheSavedCategoryAndDropsOneThatFailsToLoad() {
        prefs.edit().putStringSet(app.getString(R.string.key_scroll_category), setOf("ocean"))
            .putString(app.getString(R.string.key_scroll_time), "100").commit()
        val service = startDream().also { dream = it }
        val image = service.window.findViewById<ImageView>(R.id.screensaverImage)
        assertEquals(View.VISIBLE, service.window.findViewById<View>(R.id.clock).visibility)
        assertEquals(View.GONE, service.window.findViewById<View>(R.id.quizText).visibility)

        // The feed has three ocean items, so keeping two means one is expected to be dropped after
        // failing to load.
        waitUntil { images(service).size == 2 && service.prevDrawable != null }
        assertEquals(setOf("ocean1.png", "ocean2.png"), images(service).map { it.url.substringAfterLast('/') }.toSet())
        // Alpha is masked off, so only the RGB part is compared with the two colours the remaining
        // images may show.
        val colour = (service.prevDrawable as BitmapDrawable).bitmap.getPixel(0, 0) and 0xFFFFFF
        assertTrue(colour in setOf(0x0277bd, 0x4fc3f7))
        // The default background is a BitmapDrawable, as the next test checks, so a drawable of
        // another type means a loaded image has replaced it.
        waitUntil { image.drawable != null && image.drawable !is BitmapDrawable }
    }

    @Test
    fun keepsTheDefaultBackgroundWhenEveryImageFailsToLoad() {
        prefs.edit().putStringSet(app.getString(R.string.key_scroll_category), setOf("ocean"))
            .putString(app.getString(R.string.key_scroll_time), "100").commit()
        val events = DownloadEvents().also { EventBus.getDefault().register(it) }
        // The download caches the feed first, so the dream still finds items after the server is
        // stopped and every image request fails.
        FileDownloaderService.downloadFile()
        events.next()
        EventBus.getDefault().unregister(events)
        FeedServer.stop()
        // Glide outlives a test; its caches would still hold images that earlier tests loaded.
        Glide.tearDown()

        val service = startDream().also { dream = it }
        val running = WallpaperService::class.java.getDeclaredField("isRunning").apply { isAccessible = true }
        // A running service with an empty list means every image failed to load and was dropped.
        waitUntil { running.get(service) == true && images(service).isEmpty() }
        // The last failure's timer task still runs, and must find no image to load.
        Thread.sleep(300)
        // After the real sleep, idle runs whatever the timer task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val image = service.window.findViewById<ImageView>(R.id.screensaverImage)
        // A BitmapDrawable here means the default background was never replaced.
        assertTrue(image.drawable is BitmapDrawable)
    }

    @Test
    fun showTimeOffHidesClockAndDate() {
        // No waiting is needed after startDream, because the test expects the visibility to be set
        // while the dream starts.
        prefs.edit().putBoolean(app.getString(R.string.key_show_time), false).commit()
        val window = startDream().also { dream = it }.window
        assertEquals(View.GONE, window.findViewById<View>(R.id.clock).visibility)
        assertEquals(View.GONE, window.findViewById<View>(R.id.date).visibility)
    }
}
