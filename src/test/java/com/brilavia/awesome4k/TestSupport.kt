/*
 * Shared helpers for the Robolectric tests. waitUntil polls a condition while advancing the main
 * looper, DownloadEvents queues DownloadComplete events from EventBus, clearEventBus drops sticky
 * events, and startDream brings up WallpaperService as a dream with its own window. Tests with
 * background threads rely on the real sleeps in waitUntil and the blocking wait in DownloadEvents,
 * because advancing the looper only runs main-thread work.
 */
package com.brilavia.awesome4k

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IRemoteCallback
import android.os.Looper
import android.service.dreams.DreamActivity
import android.service.dreams.DreamService
import android.service.dreams.IDreamService
import com.brilavia.common.WallpaperService
import com.brilavia.common.events.DownloadComplete
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Runs the main looper, moving Robolectric's clock by [stepMs] a round, until [done] holds. */
fun waitUntil(stepMs: Long = 100, done: () -> Boolean) {
    // The 20 second limit is wall-clock time, so a condition that never holds fails with timed
    // out; a condition that holds at once returns without any idling.
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        // The short real sleep gives background threads time to post their work to the main looper
        // before the next round.
        Thread.sleep(20)
    }
}

/** Collects the DownloadComplete events that FileDownloadHandler posts. */
class DownloadEvents {
    /**
     * Subscribers run on the posting thread by default, so a blocking queue hands each event over
     * to the test thread.
     */
    private val events = LinkedBlockingQueue<DownloadComplete>()

    @Subscribe
    fun onDownloadComplete(event: DownloadComplete) {
        events.add(event)
    }

    fun next(): DownloadComplete = events.poll(20, TimeUnit.SECONDS) ?: error("no DownloadComplete")
}

fun clearEventBus() = EventBus.getDefault().removeAllStickyEvents()

/**
 * The host's part of a dream: binds WallpaperService as the system does and opens the framework's
 * DreamActivity for it, so that the service gets its window. IDreamManager is a stand-in proxy.
 */
fun startDream(): WallpaperService {
    val service = Robolectric.buildService(WallpaperService::class.java).create().get()
    var dreamIntent: Intent? = null
    val managerType = Class.forName("android.service.dreams.IDreamManager")
    // Only startDreamActivity is recorded; any other call returns false where a boolean is
    // expected and null otherwise, so the service's other manager calls do nothing.
    val manager = Proxy.newProxyInstance(managerType.classLoader, arrayOf(managerType)) { _, method, args ->
        if (method.name == "startDreamActivity") dreamIntent = args[0] as Intent
        if (method.returnType == java.lang.Boolean.TYPE) false else null
    }
    // The private field is replaced by reflection so that the service calls this proxy.
    DreamService::class.java.getDeclaredField("mDreamManager").apply { isAccessible = true }.set(service, manager)
    IDreamService.Stub.asInterface(service.onBind(Intent(DreamService.SERVICE_INTERFACE)))
        .attach(Binder(), false, false, object : IRemoteCallback.Stub() {
            override fun sendResult(data: Bundle?) {}
        })
    // Idling runs the attach work posted to the main looper, and dreamIntent is expected to be
    // captured by then for the activity built next.
    shadowOf(Looper.getMainLooper()).idle()
    Robolectric.buildActivity(DreamActivity::class.java, dreamIntent).setup()
    return service
}
