/*
 * Shows a list of image categories once a download, reported over the EventBus, has finished, and
 * summarizes the current screensaver settings read from shared preferences. onCreate hides the
 * settings views and calls FileDownloaderService.downloadFile. onResume registers for events and
 * refreshes the settings summary. onDownloadCompleted stores the category count, rebuilds
 * listItems, hands them to the RecyclerView adapter, and reveals the hidden views once. The
 * "TOTAL_ITEMS" value written on completion is what setupUI compares the selected category set
 * against when it decides whether to show "all categories".
 */
package com.brilavia.awesome4k

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.brilavia.common.FileDownloaderService
import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.events.DownloadStarted
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.fabric.sdk.android.Fabric
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import java.util.HashSet

class MainActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MainActivity"
    }

    /**
     * Set by the first completed download that reveals the settings views and click listener, so
     * that later completions skip that step.
     */
    var isSetup = false
    /**
     * Replaced with a new list on each completed download, and the adapter is then given that new
     * list.
     */
    var listItems = ArrayList<DisplayItem>()

    /**
     * One card holds the category name, the URL of the category's first image (used as its
     * thumbnail), and the number of images in the category.
     */
    class DisplayItem(var category: String, var url: String, var count: Int)

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Glide loads the thumbnail into the card's image view, center-cropped to fill it, and the
        // count is formatted through image_count_str.
        fun bindView(item: DisplayItem) {
            Glide.with(itemView.findViewById<ImageView>(R.id.imageview))
                    .load(item.url)
                    .centerCrop()
                    .into(itemView.findViewById<ImageView>(R.id.imageview))

            itemView.findViewById<TextView>(R.id.category_name).text = item.category
            itemView.findViewById<TextView>(R.id.category_count).text = itemView.context
                    .getString(R.string.image_count_str, item.count)
        }
    }

    class CategoryAdapter : RecyclerView.Adapter<CategoryViewHolder>() {
        /**
         * Stays null until setListItem is called, and getItemCount returns 0 while it is null, so
         * onBindViewHolder's non-null assertion is not reached.
         */
        var items: ArrayList<DisplayItem>? = null

        /**
         * Replaces the whole list and reports a full data change, with no per-item diffing.
         */
        fun setListItem(newItems: ArrayList<DisplayItem>) {
            this.items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.category_card, parent, false)
            return CategoryViewHolder(view)
        }

        override fun getItemCount(): Int {
            return if (items != null) items!!.size else 0
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bindView(items!![position])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.current_settings_title).visibility = View.GONE
        findViewById<TextView>(R.id.current_settings_title).text = getString(R.string.app_settings_desc, getString(R.string.app_name))
        findViewById<TextView>(R.id.current_settings)?.let {
            it.text = getString(R.string.current_settings_heading)
        }
        findViewById<TextView>(R.id.current_settings)?.visibility = View.GONE
        findViewById<TextView>(R.id.screensaver_cat).visibility = View.GONE
        findViewById<TextView>(R.id.show_date_time).visibility = View.GONE
        FileDownloaderService.downloadFile()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the register in onResume, so non-sticky events are only received while the
        // activity is in the foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Registering also delivers any DownloadComplete that is still sticky, so a download that
        // finished while paused is handled here.
        EventBus.getDefault().register(this)
        // Runs on every resume, so changes made in SettingsActivity show up when the user comes
        // back.
        setupUI()
    }

    @Subscribe
    fun onDownloadStart(event: DownloadStarted) {
        Log.e(TAG, "Download started")
    }

    @Subscribe(sticky = true)
    fun onDownloadCompleted(event: DownloadComplete) {
        Log.e(TAG, "Download complete")
        // Clears the sticky copy, which reaches this activity even when posted before onResume
        // registered it, so it is not replayed to subscribers that register later.
        EventBus.getDefault().removeStickyEvent(event)
        // A null list leaves the preferences and cards untouched, but the views below are still
        // revealed. Each element destructures into a name and its images, and items[0] needs at
        // least one image; for example, ("Nature", 12 images) becomes DisplayItem("Nature", first
        // image URL, 12).
        event.list?.let { list ->
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("TOTAL_ITEMS", list.size).apply()
            listItems = ArrayList(list.map { (name, items) -> DisplayItem(name, items[0].url, items.size) })
            loadList()
        }
        // A default @Subscribe is called on the poster's thread, which may not be the UI thread,
        // so view changes are routed through runOnUiThread.
        runOnUiThread {
            if (!isSetup) {
                isSetup = true

                findViewById<View>(R.id.settings).visibility = View.VISIBLE
                findViewById<TextView>(R.id.current_settings_title).visibility = View.VISIBLE
                findViewById<TextView>(R.id.current_settings)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.screensaver_cat).visibility = View.VISIBLE
                findViewById<TextView>(R.id.show_date_time).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.settings).setOnClickListener {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                }
            }
        }
    }

    private fun setupUI() {
        // Runs after 500 ms and skips all work if the activity is finishing, so it does not touch
        // views that are being torn down.
        Handler().postDelayed({
            if (!isFinishing) {
                findViewById<View>(R.id.settings)?.requestFocus()
                val sp = PreferenceManager.getDefaultSharedPreferences(this)
                val cat = sp.getStringSet(getString(R.string.key_scroll_category), HashSet<String>())
                val output = StringBuilder()
                val totalItems = sp.getInt("TOTAL_ITEMS", 0)
                // Matching sizes mean every category is selected. Before the first download, an
                // empty set (size 0) equals the default of 0, which also shows "all categories".
                if (cat != null && cat.size == totalItems) {
                    output.append(getString(R.string.all_categories))
                } else {
                    cat?.let {
                        for (str in cat) {
                            output.append(str)
                            output.append(", ")
                        }
                    }

                    // no items selected. reset to ALL
                    if (output.isEmpty()) {
                        output.append(getString(R.string.all_categories))
                    } else {
                        // Removes the trailing ", " left by the loop, so "A, B, " becomes "A, B".
                        output.deleteCharAt(output.length - 1)
                        output.deleteCharAt(output.length - 1)
                    }
                }
                // Shows "yes" when the preference has never been set.
                val showTime = sp.getBoolean(getString(R.string.key_show_time), true)

                findViewById<TextView>(R.id.screensaver_cat)?.apply {
                    text = getString(R.string.screensaver_settings, output)
                }

                findViewById<TextView>(R.id.show_date_time)?.apply {
                    text = getString(R.string.screensaver_datetime, if (showTime) getString(R.string.yes) else getString(R.string.no))
                }
            }
        }, 500)
    }

    private fun loadList() {
        val rv = findViewById<RecyclerView>(R.id.category_list)
        // Both branches post to the RecyclerView, because loadList can be called off the UI
        // thread. The first call creates the adapter, and later calls reuse it.
        if (rv.adapter == null) {
            rv.post {
                val adapter = CategoryAdapter()
                adapter.setListItem(listItems)
                rv.adapter = adapter
            }
        } else {
            rv.post { (rv.adapter as CategoryAdapter).setListItem(listItems) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("ISSETUP", isSetup)
    }
}
