/*
 * Checks MainActivity against the feed server's data: the settings summary, three category rows
 * with image counts, the settings button, the category summary after a resume, and the screen when
 * the feed result arrives before the activity resumes. Each activity's controller is recorded in
 * started so that tearDown can pause, stop and destroy it. tearDown then clears sticky EventBus
 * events so that one test's feed result cannot leak into the next. waitForSettings polls until the
 * screen has left its loading state.
 */
package com.brilavia.awesome4k

import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.brilavia.common.events.DownloadComplete
import feed.FeedServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    private val started = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun setUp() = FeedServer.start()

    @After
    fun tearDown() {
        started.forEach { it.pause().stop().destroy() }
        clearEventBus()
    }

    private fun open(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).also { started.add(it) }
        // setup runs create, start and resume, and the wait then lets background loading finish
        // before any assertion runs.
        return controller.setup().get().also { waitForSettings(it) }
    }

    private fun waitForSettings(activity: MainActivity) = waitUntil {
        // Loaded means the progress view is gone, exactly three category rows are laid out and the
        // summary has text; with any other number of rows waitUntil times out.
        activity.findViewById<View>(R.id.progress).visibility == View.GONE &&
            activity.findViewById<RecyclerView>(R.id.category_list).childCount == 3 &&
            text(activity, R.id.screensaver_cat).isNotEmpty()
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun feedShowsSettingsAndCategoriesAndButtonOpensSettings() {
        val activity = open()
        assertEquals("Categories: all", text(activity, R.id.screensaver_cat))
        assertEquals("Show date and time: yes", text(activity, R.id.show_date_time))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.current_settings_title).visibility)

        val list = activity.findViewById<RecyclerView>(R.id.category_list)
        // Rows are keyed by category name, so the check does not depend on row order.
        val rows = (0 until 3).associate {
            val row = list.getChildAt(it)
            text(row, R.id.category_name) to text(row, R.id.category_count)
        }
        assertEquals(mapOf("nature" to "2 images", "city" to "2 images", "ocean" to "3 images"), rows)

        activity.findViewById<View>(R.id.settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun savedCategoriesAreNamedUnlessEveryOneIsSaved() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, so the activity built next already reads the two saved
        // categories.
        prefs.edit().putStringSet(app.getString(R.string.key_scroll_category), setOf("city", "ocean")).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).also { started.add(it) }
        val activity = controller.setup().get()
        waitForSettings(activity)
        val shown = text(activity, R.id.screensaver_cat)
        // Named categories may appear in any order, so the text after the prefix is split and
        // compared as a set.
        assertEquals(setOf("city", "ocean"), shown.removePrefix("Categories: ").split(", ").toSet())

        prefs.edit().putStringSet(app.getString(R.string.key_scroll_category), setOf("city", "ocean", "nature")).commit()
        // The test expects the activity to reread the saved categories on resume; with all three
        // saved, the summary turns back to all.
        controller.pause().resume()
        waitUntil { text(activity, R.id.screensaver_cat) == "Categories: all" }
    }

    @Test
    fun cachedFeedPostedBeforeResumeStillRevealsTheScreen() {
        open()
        // After the first run the feed is cached; the new activity is only created, and the test
        // waits for the sticky DownloadComplete before resuming, so the event is already posted
        // when the activity first resumes.
        started.removeAt(0).pause().stop().destroy()
        clearEventBus()
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).also { started.add(it) }
        controller.create()
        waitUntil { EventBus.getDefault().getStickyEvent(DownloadComplete::class.java) != null }
        waitForSettings(controller.start().resume().visible().get())
    }
}
