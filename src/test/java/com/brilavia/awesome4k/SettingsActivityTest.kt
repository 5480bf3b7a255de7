/*
 * Checks SettingsActivity as it is reached from the main screen: the categories offered by the
 * feed and the scroll interval preference. Before each test the main activity is opened and its
 * settings button clicked, only to capture the intent it starts, and then everything is closed.
 * openSettings closes whatever is open, builds a new SettingsActivity from the captured intent,
 * waits for the preference fragment and returns the preference under the given string resource
 * key. Each call therefore sees the values saved by the previous one.
 */
package com.brilavia.awesome4k

import android.content.Intent
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.PreferenceFragmentCompat
import com.brilavia.common.ApplicationInterface
import feed.FeedServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<*>>()
    private lateinit var settingsIntent: Intent

    @Before
    fun openMainScreenAndPressSettings() {
        FeedServer.start()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).also { started.add(it) }.setup().get()
        val button = main.findViewById<View>(R.id.settings)
        // waitUntil advances the looper until the button is visible; the click then records the
        // next started activity on the shadow.
        waitUntil { button.visibility == View.VISIBLE }
        button.performClick()
        settingsIntent = shadowOf(main).nextStartedActivity
        closeAll()
    }

    @After
    fun closeAll() {
        started.forEach { it.pause().stop().destroy() }
        // Clearing the list lets closeAll run both from openSettings and after each test without
        // closing any controller twice.
        started.clear()
        clearEventBus()
    }

    private fun <T : androidx.preference.Preference> openSettings(key: Int): T {
        closeAll()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).also { started.add(it) }
        val activity = controller.setup().get()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.settings) != null }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // findPreference gives null for an unknown key, and the !! turns that into a test failure
        // here.
        return fragment.findPreference(app.getString(key))!!
    }

    @Test
    fun categoriesComeFromTheFeedCapitalizedAndAllChosenAtFirst() {
        val categories = openSettings<MultiSelectListPreference>(R.string.key_scroll_category)
        val names = categories.entryValues.map { it.toString() }
        assertEquals(setOf("nature", "city", "ocean"), names.toSet())
        // Each label is its value capitalized, in the same order, so city shows as City.
        assertArrayEquals(names.map { it.capitalize() }.toTypedArray(), categories.entries.map { it.toString() }.toTypedArray())
        // Nothing is saved beforehand, so every category starts out chosen.
        assertEquals(names.toSet(), categories.values)
    }

    @Test
    fun chosenIntervalSurvivesReopeningAndIsHiddenInQuizMode() {
        val interval = openSettings<ListPreference>(R.string.key_scroll_time)
        assertEquals("30000", interval.value)
        interval.value = "60000"
        // A fresh activity reads the saved 60000, which shows the value outlives the activity.
        assertEquals("60000", openSettings<ListPreference>(R.string.key_scroll_time).value)

        (app as ApplicationInterface).moduleSettings.isQuizMode = true
        assertFalse(openSettings<ListPreference>(R.string.key_scroll_time).isVisible)
    }
}
