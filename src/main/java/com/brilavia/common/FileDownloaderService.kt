/*
 * Global entry that posts messages to one FileDownloadHandler; setHandler must run first and that
 * handler's thread must be started.
 */
package com.brilavia.common

import android.os.Message

object FileDownloaderService {
    /**
     * setHandler must run first, or the calls below throw.
     */
    private lateinit var fileDownloader: FileDownloadHandler

    fun setHandler(handler: FileDownloadHandler) {
        fileDownloader = handler
    }

    fun downloadFile() {
        val msg = Message.obtain()
        msg.what = FileDownloadHandler.DOWNLOAD_FILE

        fileDownloader.handler!!.sendMessage(msg)
    }

    /**
     * Sends DOWNLOAD_AND_PARSE, so a stale cache is also downloaded again.
     */
    fun parseFile() {
        val msg = Message.obtain()
        msg.what = FileDownloadHandler.DOWNLOAD_AND_PARSE

        fileDownloader.handler!!.sendMessage(msg)
    }
}
