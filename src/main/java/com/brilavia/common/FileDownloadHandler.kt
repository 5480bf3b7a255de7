/*
 * Downloads an XML feed on a background HandlerThread, caches it in the files directory and parses
 * it into images grouped by category. The message code picks the work: DOWNLOAD_FILE downloads
 * when the last download is over 30 minutes old and otherwise parses the cache, while
 * DOWNLOAD_AND_PARSE queues a cache parse and then a download. A download is written to a temp
 * file that replaces the cached file only when it parses, and a failed download retries after 15
 * seconds. Each path ends with a sticky DownloadComplete carrying the map or null. The thread must
 * be started before handler is read.
 */
package com.brilavia.common

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.events.DownloadStarted
import com.brilavia.common.model.ImageItem
import com.brilavia.common.model.ModuleSettings
import org.greenrobot.eventbus.EventBus
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.net.URL

class FileDownloadHandler(
    name: String?,
    private val settings: ModuleSettings,
) :
    HandlerThread(name) {
    companion object {
        /**
         * Message codes read by handleMessage; they must stay distinct.
         */
        const val DOWNLOAD_FILE = 1
        const val PARSE_FILE = 2
        const val DOWNLOAD_AND_PARSE = 3
    }

    /**
     * Made on first use; getLooper() waits after start() until the thread has prepared its looper.
     */
    val handler: Handler? by lazy { getHandler(looper) }

    private fun getHandler(looper: Looper): Handler {
        return object : Handler(looper) {
            override fun handleMessage(msg: Message?) {
                when (msg?.what) {
                    DOWNLOAD_FILE -> {
                        // Download again only if the last download is older than 30 minutes
                        if (System.currentTimeMillis() - settings.downloadDate > 1800000) {
                            // Stamped before downloading so another DOWNLOAD_FILE queued meanwhile
                            // only parses; a failed download resets it to 0 so the retry
                            // downloads.
                            settings.downloadDate = System.currentTimeMillis()
                            downloadFile()
                        } else {
                            sendEmptyMessage(PARSE_FILE)
                        }
                    }
                    PARSE_FILE -> {
                        Log.e("DownloadThread:: ", "PARSING XML FILE")

                        // Reads the cached file, never the temp one; if it is absent the event
                        // carries a null list.
                        val newFile = File(settings.filesDir, FileDownloader.fileName)

                        var retList: HashMap<String, ArrayList<ImageItem>>? = null

                        if (newFile.exists()) {
                            retList = parseFile(newFile)
                        }

                        // isError is false here even when nothing parsed, so subscribers see only
                        // a null list.
                        EventBus.getDefault().postSticky(DownloadComplete(false, retList))
                    }

                    DOWNLOAD_AND_PARSE -> {
                        // Both go to the same queue, so the cached data is posted before the
                        // possibly slow download starts.
                        sendEmptyMessage(PARSE_FILE)
                        sendEmptyMessage(DOWNLOAD_FILE)
                    }
                }

                super.handleMessage(msg)
            }
        }
    }

    /**
     * Streams the feed in 1 KB chunks into the temp file, then validates it by parsing before
     * promoting it.
     */
    private fun downloadFile() {
        var input: InputStream? = null
        var buff: BufferedInputStream? = null
        var fos: FileOutputStream? = null
        var isError = false

        try {
            val url = URL(settings.xmlUrl)

            input = url.openStream()
            buff = BufferedInputStream(input)

            val data = ByteArray(1024)
            var read: Int
            fos = FileOutputStream(File(settings.filesDir, FileDownloader.fileNameTemp))

            // Posted only after the stream and temp file are open, so a connection failure posts
            // no DownloadStarted.
            EventBus.getDefault().post(DownloadStarted())

            read = buff.read(data)
            // read returns -1 at end of stream, ending the loop.
            while (read > 0) {
                Log.e("FileDownloader", "Downloading.....")
                fos.write(data, 0, read)
                read = buff.read(data)
            }

            Log.e("FileDownloader", "Download complete")
        } catch (e: IOException) {
            isError = true
            e.printStackTrace()
        } finally {
            fos?.close()
            buff?.close()
            input?.close()
        }

        // If the download succeeds but does not parse, the cached file stays and downloadDate
        // keeps the value set before downloading.
        var retList: HashMap<String, ArrayList<ImageItem>>? = null
        if (!isError) {
            val newFile = File(settings.filesDir, FileDownloader.fileNameTemp)

            if (newFile.exists()) {
                retList = parseFile(newFile)
            }
            if (retList != null) {
                // The temp file becomes the cached file only after the copy finished without an
                // IOException and it parsed.
                val oldFile = File(settings.filesDir, FileDownloader.fileName)
                if (oldFile.exists()) {
                    oldFile.delete()
                }

                File(settings.filesDir, FileDownloader.fileNameTemp).renameTo(oldFile)

                settings.downloadDate = System.currentTimeMillis()
            }
        } else {
            // Zero makes the age check pass, so the DOWNLOAD_FILE sent 15 seconds later downloads
            // again.
            settings.downloadDate = 0L
            handler?.sendEmptyMessageDelayed(DOWNLOAD_FILE, 15000)
        }

        EventBus.getDefault().postSticky(DownloadComplete(isError, retList))
    }

    /**
     * Each item start tag begins a new ImageItem; non-blank text under title, cat, id or source
     * fills its fields, and the item end tag files it under its category. Returns null on an IO or
     * XML error or when no item was found; a non-numeric id throws NumberFormatException, which is
     * not caught here.
     */
    private fun parseFile(downloadFile: File): HashMap<String, ArrayList<ImageItem>>? {
        var img: ImageItem? = null
        var text = ""
        // Holds the latest start tag, so text is assigned by the tag that most recently opened.
        var name = ""
        val retMap: HashMap<String, ArrayList<ImageItem>> = HashMap<String, ArrayList<ImageItem>>()
        var reader: FileReader? = null

        try {
            val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance()
            val xpp: XmlPullParser = factory.newPullParser()
            reader = FileReader(downloadFile)
            xpp.setInput(reader)
            var eventType: Int = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName: String? = xpp.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        name = xpp.name
                        if (xpp.name == "item")
                            img = ImageItem()
                    }

                    XmlPullParser.TEXT -> {
                        text = xpp.text
                        if (!text.trim().isEmpty()) {
                            when (name) {
                                "title" -> img!!.quizText = text
                                "cat" -> img!!.category = text
                                "id" -> img!!.id = text.toInt()
                                "source" -> img!!.url = text
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        if (tagName == "item") {
                            // e.g. items with cat city, nature, city give city with the first and
                            // third items and nature with the second.
                            if (retMap.containsKey(img!!.category)) {
                                retMap[img.category]?.add(img)
                            } else {
                                val list: ArrayList<ImageItem> = ArrayList<ImageItem>()
                                list.add(img)
                                retMap[img.category] = list
                            }
                        }
                    }
                }

                eventType = xpp.next()
            }
        } catch (ioE: IOException) {
            ioE.printStackTrace()
            return null
        } catch (xmlE: XmlPullParserException) {
            xmlE.printStackTrace()
            return null
        } finally {
            reader?.close()
        }

        return if (retMap.isEmpty()) null else retMap
    }
}
