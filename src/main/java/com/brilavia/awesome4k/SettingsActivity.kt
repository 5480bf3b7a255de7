/*
 * Shows the settings screen only after the downloaded category list arrives. onCreate asks
 * FileDownloaderService for a download, and onResume registers for the sticky DownloadComplete;
 * when its list is non-null, the keys go into the shared categories array and the preference
 * fragment is attached once. SettingsFragment reads that array to fill the category picker, so
 * categories must be set before the fragment is created. Nested preference screens open through
 * onPreferenceStartFragment onto the back stack, and the title is kept across recreation.
 */
package com.brilavia.awesome4k

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.brilavia.common.ApplicationInterface
import com.brilavia.common.FileDownloaderService
import com.brilavia.common.events.DownloadComplete
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

private const val TITLE_TAG = "settingsActivityTitle"

class SettingsActivity : AppCompatActivity(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Guards setupView so repeated DownloadComplete deliveries attach the fragment and back-stack
     * listener once per activity instance.
     */
    private var isSetupComplete = false

    companion object {
        /**
         * Set from the downloaded map's keys in onDownloadCompleted; SettingsFragment throws an
         * uninitialized-property error if it reads this first.
         */
        lateinit var categories: Array<String>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Posts DOWNLOAD_FILE; whether it downloads or only parses the cache, a sticky
        // DownloadComplete is posted afterwards.
        FileDownloaderService.downloadFile()

        if (savedInstanceState != null) {
            // Restores the title of a nested preference screen after recreation.
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG))
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Because the event is sticky, one posted while the activity was paused is delivered on
        // this register.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(TITLE_TAG, title)
    }

    override fun onSupportNavigateUp(): Boolean {
        @Suppress("DEPRECATION")
        onBackPressed()
        return true
    }

    /**
     * Attaches the root SettingsFragment.
     */
    private fun setupView() {
        if (isSetupComplete) {
            return
        }

        isSetupComplete = true
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()

        // Once Back has popped every nested screen, the title reverts to the top-level settings
        // title.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                setTitle(R.string.pref_title_settings)
            }
        }
    }

    /**
     * With the default thread mode this runs on the posting thread, which may be the download
     * handler thread, hence runOnUiThread below.
     */
    @Subscribe(sticky = true)
    fun onDownloadCompleted(downloadComplete: DownloadComplete) {
        Log.e("MainActivity", "Download complete")

        // This clears the sticky copy, which also arrives when posted before onResume, so it is
        // not delivered again later.
        EventBus.getDefault().removeStickyEvent(downloadComplete)

        // Only a non-null list builds the view; e.g. a map keyed city and nature gives a two-name
        // array in the map's iteration order.
        downloadComplete.list?.let {
            categories = it.keys.toTypedArray()
            runOnUiThread {
                setupView()
            }
        }
    }

    /**
     * Builds the fragment class named by the clicked preference, passes its extras, and adds the
     * replace to the back stack so Back returns to the caller screen.
     */
    override fun onPreferenceStartFragment(
        caller: PreferenceFragmentCompat,
        pref: Preference
    ): Boolean {
        // Instantiate the new Fragment
        val args: Bundle? = pref.extras
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref.fragment
        ).apply {
            arguments = args
            setTargetFragment(caller, 0)
        }
        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit()

        setTitle(pref.title)

        return true
    }

    /**
     * Inflates app_settings, then fills two lists at runtime; it needs an attached activity whose
     * application implements ApplicationInterface, or the cast fails.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.app_settings, rootKey)

            val moduleSettings =
                (activity!!.application as ApplicationInterface).moduleSettings

            val categoryPref: MultiSelectListPreference? =
                findPreference<MultiSelectListPreference>(getString(R.string.key_scroll_category))
            categoryPref?.apply {
                val modifiedCategories: MutableList<String> = SettingsActivity.categories.toMutableList()
                entryValues = modifiedCategories.toTypedArray()
                // Only labels are capitalized; stored values stay raw, e.g. "nature" is shown as
                // "Nature" but saved as "nature".
                entries = modifiedCategories.map { it.capitalize() }.toTypedArray()
                // With no saved selection, every raw name is added to values, so all
                // categories start selected.
                if (values.isEmpty()) {
                    entryValues.forEach { values.add(it.toString()) }
                }
            }

            val timeOutPref = findPreference<ListPreference>(getString(R.string.key_scroll_time))
            timeOutPref?.apply {
                entries = moduleSettings.timeOutOptions
                entryValues = moduleSettings.timeOutValues
                setDefaultValue(moduleSettings.defaultTimeOut)
                // The module default applies only while nothing has been chosen.
                if (value == null) value = moduleSettings.defaultTimeOut
                // The timeout choice is hidden in quiz mode.
                isVisible = !moduleSettings.isQuizMode
            }
        }
    }
}
