/*
 * Drives the app under Robolectric with native graphics and prints a text dump of one screen,
 * chosen by the screen system property. It starts the feed server, then either opens the
 * screensaver through startDream or launches MainActivity, and polls with waitUntil until the
 * content has loaded. For the settings screen it clicks the settings button, stops the main
 * activity and builds SettingsActivity from the intent the click started. show then walks the
 * visible views, printing their texts and one pixel colour per image.
 */
package com.brilavia.awesome4k

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import feed.FeedServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: runs the app as Android would, with the feed stand-in serving stubs/feed,
 * and prints what the chosen screen shows. `mvn -q test -Dtest=AppStart -Dscreen=main|settings|dream`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        FeedServer.start()
        val app = RuntimeEnvironment.getApplication()
        // Any value other than main or dream falls through to the settings path.
        val screen = System.getProperty("screen", "main")
        if (screen == "dream") {
            val dream = startDream()
            // The dream counts as ready only once the screensaver image holds a
            // TransitionDrawable, not merely any drawable.
            waitUntil { dream.window.findViewById<ImageView>(R.id.screensaverImage).drawable is TransitionDrawable }
            show("Screensaver (dream)", dream.window.decorView)
            return
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        val main = controller.setup().get()
        val list = main.findViewById<ViewGroup>(R.id.category_list)
        waitUntil {
            // Main counts as ready when the category summary has text and every category row has a
            // drawable, so the dump includes the loaded images.
            main.findViewById<TextView>(R.id.screensaver_cat).text.isNotEmpty() && list.childCount > 0 &&
                (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(R.id.imageview).drawable != null }
        }
        if (screen == "main") return show(main.title, main.window.decorView)
        main.findViewById<View>(R.id.settings).performClick()
        // The main activity is paused and stopped before SettingsActivity is built, the order
        // Android uses when a new activity covers the old one.
        controller.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Settings counts as ready when the container's first child has at least one row; a
        // missing child, or one that is not a ViewGroup, counts as zero.
        waitUntil { (settings.findViewById<ViewGroup>(R.id.settings).getChildAt(0) as? ViewGroup)?.childCount ?: 0 > 0 }
        show(settings.title, settings.window.decorView)
    }

    private fun show(title: CharSequence, root: View) {
        println("== $title")
        fun walk(view: View) {
            // Views that are hidden or gone are skipped, together with all their children.
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is TextView -> if (view.text.isNotEmpty()) println("  ${view.text}")
                is ImageView -> (view.drawable.let { if (it is TransitionDrawable) it.getDrawable(1) else it } as? BitmapDrawable)?.bitmap?.let { println("  [image #%06x]".format(it.getPixel(0, 0) and 0xFFFFFF)) }
                is ViewGroup -> (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
        }
        walk(root)
    }
}
