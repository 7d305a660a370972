package com.zaldera.mail.render.jcef

import com.zaldera.mail.render.RemoteImageFetcher
import com.zaldera.mail.render.ViewerDocument

/**
 * Global pool of reusable [JcefBrowserHost] instances, so a native browser doesn't have to be
 * created and torn down for every use. At most [MAX_IDLE] released hosts are kept for reuse; the
 * rest are disposed. All access is synchronized on this object.
 */
object JcefPool {
    private val idle = ArrayDeque<JcefBrowserHost>()

    // Every host created by this pool that hasn't been disposed yet, idle or on loan, so
    // disposeAll() can tear all of them down.
    private val all = mutableSetOf<JcefBrowserHost>()

    val fetcher: RemoteImageFetcher
        get() = ViewerDocument.fetcher

    fun acquire(): JcefBrowserHost? {
        // Idle hosts are reused oldest-first; a new native browser is created only when none is
        // idle.
        synchronized(this) { idle.removeFirstOrNull()?.let { return it } }
        // Callers get null, not an exception, when JCEF can't start, and must handle having no
        // host.
        val app = JcefRuntime.app() ?: return null // JCEF runtime unavailable
        return synchronized(this) { JcefBrowserHost(app, fetcher).also { all += it } }
    }

    @Synchronized
    fun release(host: JcefBrowserHost) {
        if (host !in all) return
        if (idle.size < MAX_IDLE) {
            host.recycle()
            idle.addLast(host)
        } else {
            // Dropped from all first, so a later disposeAll() doesn't dispose this host again.
            all -= host
            host.dispose()
        }
    }

    /** Disposes every browser created by this pool (idle or currently on loan) and empties the
     * pool so nothing is reused afterwards. */
    @Synchronized
    fun disposeAll() {
        all.forEach { it.dispose() }
        all.clear()
        idle.clear()
    }

    private const val MAX_IDLE = 4
}
