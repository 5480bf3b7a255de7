/*
 * Runs a screensaver that shows a slideshow of random downloaded images and can show a quiz
 * caption after a delay. When attached, it registers for EventBus, shows a default image and asks
 * FileDownloaderService to parse. The first DownloadComplete fills imagesList and starts the
 * cycle. Each cycle picks a URL and loads it with Glide into a custom target, which stores the
 * drawable and posts UpdateImage; the handler for that event cross-fades the image in and
 * schedules the caption. A Timer then starts the next cycle. When dreaming stops, both timers are
 * cancelled and mHandler is nulled, which ends the cycle.
 */
package com.brilavia.common

import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Handler
import android.service.dreams.DreamService
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextClock
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.events.UpdateImage
import com.brilavia.common.model.ImageItem
import com.brilavia.common.model.ModuleSettings
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.Transition
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

const val TAG: String = "WallpaperService"

class WallpaperService : DreamService() {
    /**
     * onListParsed fills this list, and a failed load removes the failing item from it.
     */
    private var imagesList: ArrayList<ImageItem> = ArrayList()
    private var mBackgroundTimer: Timer? = null
    var mHandler: Handler? = Handler()
    /**
     * Holds the URL chosen for the next load, or null when none has been chosen yet.
     */
    var nextImageUrl: String? = null
    /**
     * Holds the quiz text of the pending image; onResourceReady moves it to prevTitle, so the
     * caption shown matches the image on screen.
     */
    var nextTitle: String = ""
    var prevTitle: String = ""
    private var isRunning: Boolean = false
    /**
     * An empty set selects every category; if this is null, onListParsed leaves imagesList
     * unchanged.
     */
    private var categorySet: Set<String>? = null
    private lateinit var drawableCrossFadeFactory: DrawableCrossFadeFactory
    var prevDrawable: Drawable? = null
    private lateinit var sharedPreferences: SharedPreferences
    var settings: ModuleSettings? = null
    private var quizTimer: Timer? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        settings = (application as ApplicationInterface).moduleSettings
        settings!!.logger?.logDebug(TAG, "Registering EventBus")
        // Non-sticky EventBus events posted before registration are lost, so registering before
        // parseFile lets this service receive the resulting DownloadComplete.
        EventBus.getDefault().register(this)
        isInteractive = true
        isFullscreen = true
        setContentView(R.layout.daydream_layout)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        categorySet = sharedPreferences.getStringSet(getString(R.string.key_scroll_category), HashSet())
        drawableCrossFadeFactory =
            DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build()
        findViewById<TextClock>(R.id.date).setFormat12Hour(settings!!.dateFormat)
        findViewById<TextClock>(R.id.date).setFormat24Hour(settings!!.dateFormat)

        // Android never uses resource id 0, so 0 means no drawable is set and defaultUrl is loaded
        // instead.
        if (settings!!.defaultDrawable != 0) {
            Glide.with(findViewById<View>(R.id.screensaverImage)).load(settings!!.defaultDrawable)
                .into(findViewById<ImageView>(R.id.screensaverImage))
        } else {
            Glide.with(findViewById<View>(R.id.screensaverImage)).load(settings!!.defaultUrl)
                .into(findViewById<ImageView>(R.id.screensaverImage))
        }

        settings!!.logger?.logDebug(TAG, "Requesting FileParse operation")
        FileDownloaderService.parseFile()

        // The clock and date are shown unless the preference is explicitly false.
        if (!sharedPreferences.getBoolean(getString(R.string.key_show_time), true)) {
            findViewById<View>(R.id.date).visibility = View.GONE
            findViewById<View>(R.id.clock).visibility = View.GONE
        }
        findViewById<View>(R.id.quizText).visibility = if (settings!!.isQuizMode) View.VISIBLE else View.GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        settings!!.logger?.logDebug(TAG, "Unregistering EventBus")
        EventBus.getDefault().unregister(this)
        // Pending posts are removed so none touches views after detach, and with mHandler null
        // every later mHandler?.post does nothing.
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null
    }

    override fun onDreamingStopped() {
        super.onDreamingStopped()
        mBackgroundTimer?.cancel()
        quizTimer?.cancel()
        mHandler?.removeCallbacksAndMessages(null)
        // With mHandler null, startBackgroundTimer returns at once, so a load that finishes later
        // does not continue the slideshow.
        mHandler = null
    }

    internal fun startBackgroundTimer() {
        settings!!.logger?.logDebug(TAG, "startBackgroundTimer()")
        // A load that ends after dreaming stopped starts no timer that nothing would cancel.
        if (mHandler == null) return
        getNextImageUrl()
        // The old timer is cancelled so only one next-image task is ever pending.
        mBackgroundTimer?.cancel()
        mBackgroundTimer = Timer()
        // The stored string is used as a delay in milliseconds: "10000" gives ten seconds. A value
        // that is not a number makes toLong throw NumberFormatException.
        val timeDelay =
            sharedPreferences.getString(getString(R.string.key_scroll_time), settings!!.defaultTimeOut)!!.toLong()
        // The task runs on the Timer's thread and only posts the real work to mHandler.
        mBackgroundTimer?.schedule(UpdateScreenSaverTask(), timeDelay)
    }

    internal fun getNextImageUrl() {
        // A chosen URL stays pending until a load consumes it, so repeated calls return the same
        // image rather than picking a new one. With no images left it stays null.
        if (nextImageUrl == null && imagesList.isNotEmpty()) {
            val imageItem: ImageItem =
                imagesList[Random.nextInt(0, imagesList.size)]
            nextImageUrl = imageItem.url
            nextTitle = imageItem.quizText
        }
        settings!!.logger?.logDebug(TAG, "Next image url to load = $nextImageUrl")
    }

    internal fun updateBackground(backgroundUri: String) {
        if (window == null) {
            return
        }

        Glide
            .with(findViewById<View>(R.id.screensaverImage))
            .load(backgroundUri)
            .addListener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean,
                ): Boolean {

                    settings!!.logger?.logError(
                        TAG,
                        "Failed to load url $model, removing it from the list",
                    )
                    // model is the string passed to load(), so it matches an item's url; only the
                    // first matching item is removed.
                    val foundItem: ImageItem? = imagesList.firstOrNull { it.url == model }
                    if (foundItem != null) {
                        imagesList.remove(foundItem)
                    }

                    // Returning false lets Glide also call the target's onLoadFailed, which
                    // restarts the timer.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean,
                ): Boolean {
                    return false
                }
            })
            .into(
                object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?,
                    ) {
                        // mutate() gives this drawable its own state, so changes to it do not
                        // reach other users of the same cached resource.
                        prevDrawable = resource.mutate()
                        prevTitle = nextTitle
                        nextTitle = ""
                        // Clears the old caption so it does not stay over the new image.
                        mHandler?.post(
                            object : Runnable {
                                override fun run() {
                                    findViewById<TextView>(R.id.quizText).text = ""
                                }
                            },
                        )
                        // updateImage uses the default thread mode, so it runs on the thread that
                        // posts this event and reads the prevDrawable set above.
                        EventBus.getDefault().post(UpdateImage())
                        startBackgroundTimer()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // Clearing prevTitle stops an old caption from returning, and restarting
                        // the timer lets the slideshow go on after a bad URL.
                        prevTitle = ""
                        startBackgroundTimer()
                    }
                },
            )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListParsed(event: DownloadComplete) {
        settings!!.logger?.logDebug(
            TAG,
            "Download complete event received,listSize = ${event.list?.size}",
        )
        // A null list is ignored and does not start the slideshow.
        if (event.list != null) {
            if (categorySet != null) {
                val keys = event.list!!.keys
                // With categorySet {"a"} and keys {a, b}, only the images under a are kept.
                val filteredKeys: List<String> = if (categorySet!!.isNotEmpty()) {
                    keys.filter { it in categorySet!! }
                } else {
                    keys.toList()
                }

                imagesList.clear()
                for (key in filteredKeys) {
                    imagesList.addAll(event.list!![key]!!)
                }
                settings!!.logger?.logDebug(
                    TAG,
                    "Added images from ${filteredKeys.size} categories : ${imagesList.size} images",
                )
            }
            // Only the first DownloadComplete starts the slideshow. Later events only replace the
            // images in the list.
            if (!isRunning) {
                isRunning = true
                // Choosing the URL here means the task below finds it already pending and loads it
                // without choosing again.
                getNextImageUrl()
                // Runs on the main thread, as do the reads and removals of imagesList.
                UpdateScreenSaverTask().run()
            }
        }
    }

    @Subscribe
    fun updateImage(event: UpdateImage) {
        settings!!.logger?.logDebug(TAG, "Update image event received")
        findViewById<View>(R.id.progress).visibility = View.GONE
        // The cross-fade blends the currently shown image into the new prevDrawable.
        Glide.with(this).load(prevDrawable).centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade(drawableCrossFadeFactory))
            .into(findViewById<ImageView>(R.id.screensaverImage))
        // Cancelling the previous timer means only the caption for the latest image is shown.
        quizTimer?.cancel()
        quizTimer = Timer()
        // Show the quiz text of the displayed image after a delay
        quizTimer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on a background thread, so the view changes are posted to the
                // main handler.
                mHandler?.post(object : Runnable {
                    override fun run() {
                        Log.e(TAG, "Title to display = $prevTitle")
                        findViewById<TextView>(R.id.quizText).text = prevTitle
                        // If quiz mode is off, the view stays hidden, as set in
                        // onAttachedToWindow, even though its text is updated.
                        if (settings!!.isQuizMode) {
                            findViewById<TextView>(R.id.quizText).visibility = View.VISIBLE
                        } else {
                            Log.e(TAG, "QuizMode is false")
                        }
                    }
                })
            }
        }, 25000L)
    }

    inner class UpdateScreenSaverTask : TimerTask() {
        override fun run() {
            settings!!.logger?.logDebug(TAG, "UpdateScreenSaverTask hit")
            mHandler?.post(
                object : Runnable {
                    override fun run() {
                        // Returns the pending URL, or picks one if none is pending.
                        getNextImageUrl()
                        if (nextImageUrl == null) {
                            settings!!.logger?.logError(TAG, "nextImageURL returned here is NULL")
                            // No URL means the list is empty; nothing is scheduled from here, so
                            // the slideshow stops.
                            return
                        }
                        updateBackground(nextImageUrl!!)
                        // Resetting the URL after starting the load lets the next cycle pick a new
                        // random image.
                        nextImageUrl = null
                    }
                },
            )
        }
    }
}
